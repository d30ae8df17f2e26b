// Stats screen, name entry, unlock checks and mode reset.


public final class GameScreens
{

    /**
     * Rebuilds the medal, bonus and trophy tallies and redraws the whole panel only when a redraw
     * is requested or the screen was just entered; the back key is polled every frame.
     */
    private static void drawStatsScreen() {
        if ((Game.redrawRequested || Game.screenEntered)) {
            // Counts are zeroed first because the loops below only increment, so a second redraw
            // would otherwise double them.
            for (int i = 0; i < Game.statCounts.length; i++) {
                Game.statCounts[i] = 0;
            }
            // Count medals of each kind over all levels
            for (int row = 0; row < Game.levelMedals.length; row++) {
                for (int col = 0; col < Game.levelMedals[row].length; col++) {
                    // Medal values other than 0, 1 or 2 are not counted in any slot.
                    if (Game.levelMedals[row][col] == 0) {
                        Game.statCounts[0]++;
                    } else if (Game.levelMedals[row][col] == 1) {
                        Game.statCounts[1]++;
                    } else if (Game.levelMedals[row][col] == 2) {
                        Game.statCounts[2]++;
                    }
                }
            }
            for (int i = 0; i < Game.bonusStates.length; i++) {
                // Only bonus entries in state 2 count toward the figure shown over 11.
                if (Game.bonusStates[i] == 2) {
                    Game.statCounts[3]++;
                }
            }
            for (int i = 0; i < Game.trophiesUnlocked.length; i++) {
                if (Game.trophiesUnlocked[i] != 0) {
                    Game.statCounts[4]++;
                }
            }
            Screens.swapGraphics();
            Screens.drawOverlay(Game.graphics, GameData.text(313), 13, false, true);
            Game.drawPanel(Layout.panelX0, Layout.panelY0, Layout.panelX1, Layout.panelY1 + 12, Layout.panelX2, Layout.panelY2 + 7, Layout.panelX3, Layout.panelY3 + 12, 0, 294843, 8974079);
            if (Game.playerName != null) {
                Game.fonts[1].setPalette(1);
                Game.drawText(Game.playerName, 1, Layout.nameX, Layout.nameY, 17);
            }
            Game.graphics.setColor(16777215);
            Game.graphics.fillRect(Layout.rankBoxX, Layout.rankBoxY, Layout.rankBoxW, Layout.rankBoxH);
            Game.fonts[1].setPalette(0);
            Ui.drawTextId(435 + Game.rankIndex, 1, Layout.rankX, Layout.rankY, 17);
            Game.fonts[0].setPalette(1);
            // Completion points run to 200, so halving gives a percentage; for example 137 points
            // shows as 68%.
            Game.drawText(new StringBuffer().append(String.valueOf(Game.completionPoints() / 2)).append("%").toString(), 0, Layout.percentX, Layout.percentY, 20);
            Game.drawText(GameData.text(316), 0, Layout.percentLabelX, Layout.percentLabelY, 20);
            Game.fonts[0].setPalette(1);
            int offsetX = 0;
            for (int i = 0; i < 5; i++) {
                String label = String.valueOf(Game.statCounts[i]);
                switch (i) {
                    case 3:
                        label = new StringBuffer().append(label).append("/11").toString();
                        break;
                    case 4:
                        label = new StringBuffer().append(label).append("/3").toString();
                        break;
                }
                // The three medal counts fill the first row, the rest the second
                if (i < 3) {
                    Game.drawText(label, 0, Layout.statsX + offsetX, Layout.statsRow1Y, 17);
                    offsetX += Layout.statsColStep;
                    if (i == 2) {
                        offsetX = 0;
                    }
                } else {
                    Game.drawText(label, 0, Layout.statsX + offsetX, Layout.statsRow2Y, 17);
                    offsetX += Layout.statsColStep;
                }
            }
            // offsetX has kept moving past the two second-row entries, so this total lands in the
            // third column of that row.
            Game.drawText(new StringBuffer().append(Game.medalCount()).append("/21").toString(), 0, Layout.statsX + offsetX, Layout.statsRow2Y, 17);
            Game.sprites[46].drawFrame(Game.graphics, 3, Layout.statsX - 3, Layout.medalIconY, 0);
            Game.sprites[46].drawFrame(Game.graphics, 3, Layout.statsX - (int) (4.000000F * Layout.scaleX), Layout.medalIconY + (int) (2.000000F * Layout.scaleY), 0);
            Game.sprites[46].drawFrame(Game.graphics, 3, Layout.statsX - (int) (8.000000F * Layout.scaleX), Layout.medalIconY + (int) (4.000000F * Layout.scaleY), 0);
            Game.fonts[0].setPalette(2);
            Game.drawText(GameScreens.formatMoney(Game.money), 0, Layout.statsX + 2 * Layout.statsColStep, Layout.statsRow3Y, 17);
            Game.fonts[0].setPalette(1);
            Game.drawText(new StringBuffer().append(Game.completionPoints()).append("/200").toString(), 0, Layout.statsX, Layout.statsRow3Y, 17);
            // Half the centre width is taken off the screen centre of 160 so the item count sits
            // centred.
            Game.drawText(new StringBuffer().append(Game.itemCount()).append("/").append(40).toString(), 0, 160 - (Layout.statsCenterWidth >> 1), Layout.statsRow3Y, 17);
            Game.fonts[1].setPalette(0);
            Game.drawText("$$$", 1, Layout.statsX + 2 * Layout.statsColStep, Layout.currencyY, 17);
            Game.sprites[46].drawFrame(Game.graphics, 4, Layout.statsX, Layout.iconRowY, 0);
            Game.sprites[46].drawFrame(Game.graphics, 5, 160, Layout.iconRowY, 0);
            Game.sprites[46].drawFrame(Game.graphics, 6, Layout.statsX + 2 * Layout.statsColStep, Layout.iconRowY, 0);
            Game.sprites[30].drawFrame(Game.graphics, 5, Layout.statsX + Layout.iconOffsetX, Layout.badgeRowY, 0);
            Game.sprites[30].drawFrame(Game.graphics, 10, 160 + Layout.iconOffsetX, Layout.badgeRowY, 0);
            Game.sprites[30].drawFrame(Game.graphics, 12, Layout.statsX + 2 * Layout.statsColStep + Layout.iconOffsetX, Layout.badgeRowY, 0);
            Game.drawButton(160 - Layout.statsCenterWidth, Layout.backButtonY, 15, 0, 3);
            Screens.restoreGraphics();
            Screens.flushBuffer();
        }
        // A negative key state means the key was pressed
        if (Game.keyStates[18] < 0) {
            if (GameData.hasEntry(0)) {
                // The stored entry is dropped only when its score is not below slot 15's score, so
                // that a new entry can be added in its place below.
                if (Game.scores[GameData.entryIds[0]] >= Game.scores[15]) {
                    GameData.removeEntry(0);
                }
            }
            // A fresh entry is added only when no entry 0 exists and a record is waiting to be
            // shown.
            if ((!GameData.hasEntry(0) && Game.recordPending)) {
                GameData.addEntry(15, 0, 1);
            }
            Screens.goBack();
        }
    }

    private static void updateNameEntry() {
        int rows = Game.keyboardKeys.length;
        int cols = Game.keyboardKeys[0].length;
        if (Game.screenEntered) {
            // Returning to screen 16 without a confirmed name discards the old name, so the entry
            // keyboard is shown again.
            if (!Game.nameConfirmed) if (Game.returnScreen == 16) {
                Game.playerName = null;
            }
            // When a non-empty name already exists the keyboard is skipped: for screen 16 the code
            // goes on to submit or follow the link, and for any other screen it goes back.
            if ((null != Game.playerName) && (Game.playerName.length() > 0)) {
                if (Game.returnScreen == 16) {
                    if (Game.submitPending) {
                        Ui.setState(60);
                    } else {
                        Screens.followLink(0);
                    }
                } else {
                    Screens.goBack();
                }
                return;
            }
            Game.cursorRow = 0;
            Game.cursorCol = 0;
            Game.playerName = new String();
            // This cell, second row from the bottom, holds the same text that the delete branch
            // below compares against.
            Game.keyboardKeys[rows - 2][2] = GameData.text(2);
            Screens.swapGraphics();
            Game.drawPanel(Layout.panelX0, Layout.panelY0 + 10, Layout.panelX1, Layout.panelY1, Layout.panelX2, Layout.panelY2, Layout.panelX3, Layout.panelY3 + 12, 0, 294843, 8974079);
            Game.fonts[1].setPalette(1);
            Game.drawText(GameData.text(310), 1, Layout.nameTitleX, Layout.nameTitleY, 17);
            Game.graphics.setColor(16777215);
            Game.graphics.fillRect(Layout.nameBoxX, Layout.nameBoxY, Layout.nameBoxW, Layout.nameBoxH + 3);
            Screens.restoreGraphics();
        }
        if (Game.screenEntered) {
            Screens.flushBuffer();
        }
        // Each column takes 37 pixels, a 32-pixel key plus a 5-pixel gap, and the last gap is
        // removed; for example 8 columns gives 291.
        int rowWidth = cols * 37 - 5;
        // keyX begins at the left edge of the centred row plus the row width minus one key, which
        // is the rightmost key, because drawing goes right to left.
        int keyX = rowWidth + (320 - rowWidth >> 1) - 32;
        int startX = keyX;
        int keyY = 55;
        int keyWidth = 32;
        int keyHeight = 27;
        if (Game.keyboardDirty || Game.screenEntered) {
            // Keys are laid out right to left; an empty cell widens the key left of it
            for (int row = 0; row < rows; row++) {
                for (int col = cols - 1; col >= 0; col--) {
                    if (Game.keyboardKeys[row][col] != null) {
                        Game.graphics.setColor(23946);
                        Game.graphics.fillRect(keyX, keyY, keyWidth, keyHeight);
                        Game.fonts[0].setPalette(0);
                        if ((Game.cursorRow == row && Game.cursorCol == col)) {
                            // The highlight is painted only on redraws caused by a blink; when the
                            // caret is hidden the dirty flag is cleared so the key is redrawn
                            // plain.
                            if (Game.cursorVisible && Game.keyboardDirty) {
                                Game.graphics.setColor(1585208);
                                Game.graphics.fillRect(keyX, keyY, keyWidth, keyHeight);
                                Game.fonts[0].setPalette(1);
                            }
                            if (!Game.cursorVisible) {
                                Game.keyboardDirty = false;
                            }
                        }
                        Game.graphics.setColor(16777215);
                        Game.graphics.drawRect(keyX, keyY, keyWidth - 1, keyHeight - 1);
                        Game.drawText(Game.keyboardKeys[row][col], 0, keyX + (keyWidth >> 1), keyY + (keyHeight >> 1), 3);
                        // After a key is drawn the width goes back to 32 for the next key; null
                        // cells add 37 each so a wide key absorbs the empty cells to its right.
                        keyWidth = 0;
                    } else {
                        keyWidth += 5;
                    }
                    keyX -= 37;
                    keyWidth += 32;
                }
                keyX = startX;
                keyWidth = 32;
                keyY += 32;
            }
        }
        Game.graphics.setColor(16777215);
        Game.graphics.fillRect(Layout.nameBoxX, Layout.nameBoxY, Layout.nameBoxW, Layout.nameBoxH + 3);
        Game.fonts[1].setPalette(0);
        Game.drawText(Game.playerName, 1, 160, Layout.nameTextY, 17);
        // Blinking caret after the name while there is room for more letters
        if (Game.playerName.length() < 6) if ((Game.frameCounter % 10) < 5) {
            Game.fonts[1].measure(Game.playerName, 0, Game.playerName.length());
            int textWidth = TextMetrics.lastWidth;
            // The caret sits 2 pixels right of the centred name; with an empty name the measured
            // width is 0, so it is centred at 160 instead.
            int caretX = textWidth + (320 - textWidth >> 1) + 2;
            int anchor = 20;
            if (textWidth <= 0) {
                caretX = 160;
                anchor = 17;
            }
            Game.drawText("_", 1, caretX, Layout.nameTextY + 4, anchor);
        }
        Game.drawSoftKeys(GameData.text(2), GameData.text(1));
        // Three different keys all press the highlighted on-screen key.
        if ((((Game.keyStates[19] < 0) || (Game.keyStates[15] < 0)) || (Game.keyStates[6] < 0))) {
            String key = Game.keyboardKeys[Game.cursorRow][Game.cursorCol];
            int nameLength = Game.playerName.length();
            // The delete key removes the last character and does nothing on an empty name; any
            // other key appends its text while fewer than 6 characters are in use.
            if (key.equals(GameData.text(2))) {
                if (nameLength > 0) {
                    Game.playerName = Game.playerName.substring(0, nameLength - 1);
                }
            } else if (nameLength < 6) {
                Game.playerName = new StringBuffer().append(Game.playerName).append(key).toString();
            }
        }
        // Only one direction is handled per frame, checked in the order up, down, left, right;
        // rows and columns wrap around, and findNextSlot moves the cursor off empty cells.
        if ((Game.keyStates[11] >= 0) && (Game.keyStates[3] >= 0)) {
            if ((Game.keyStates[12] >= 0) && (Game.keyStates[9] >= 0)) {
                if ((Game.keyStates[13] >= 0) && (Game.keyStates[5] >= 0)) {
                    if ((Game.keyStates[14] < 0) || (Game.keyStates[7] < 0)) {
                        Game.cursorCol = (Game.cursorCol + 1) % cols;
                        findNextSlot(1);
                    }
                } else {
                    Game.cursorCol = (Game.cursorCol + cols - 1) % cols;
                    findNextSlot(-1);
                }
            } else {
                Game.cursorRow = (Game.cursorRow + 1) % rows;
                findNextSlot(-1);
            }
        } else {
            Game.cursorRow = (Game.cursorRow + rows - 1) % rows;
            findNextSlot(-1);
        }
        if (Game.keyStates[18] < 0) {
            Screens.goBack();
            // The name is cleared after going back, so the next visit starts the entry again.
            Game.playerName = null;
        }
    }

    // flags: 1 minutes, 2 seconds, 4 milliseconds, 8 hundredths, 16 tenths; 0 gives the raw value
    public static String formatTime(long timeMs, int flags) {
        // Minutes and seconds here are components within the total, while the "total" values are
        // used when the larger unit is not shown; for example 83456 ms with flags 1|2|8 gives
        // "01:23.45".
        int minutes = (int) (timeMs / 60000L);
        int seconds = (int) ((timeMs % 60000L) / 1000L);
        int totalSeconds = (int) (timeMs / 1000L);
        // The cast to int comes before the division, so very large millisecond values overflow.
        int totalHundredths = (int) timeMs / 10;
        int totalTenths = (int) timeMs / 100;
        int millis = (int) (timeMs % 1000L);
        int hundredths = millis / 10;
        int tenths = millis / 100;
        String result = "";
        if (flags == 0) {
            result = new StringBuffer().append(result).append(timeMs).toString();
        } else {
            if ((flags & 1) != 0) {
                result = new StringBuffer().append(minutes < 10 ? "0" : "").append(minutes).toString();
            }
            if ((flags & 2) != 0) {
                result = (flags & 1) != 0 ? new StringBuffer().append(result).append(":").append(seconds < 10 ? "0" : "").append(seconds).toString() : new StringBuffer().append("").append(totalSeconds).toString();
            }
            // At most one fraction is shown; milliseconds take priority over hundredths, and
            // hundredths over tenths. Without flag 2 the fraction is the whole time expressed in
            // that unit.
            if ((flags & 4) != 0) {
                result = (flags & 2) != 0 ? new StringBuffer().append(result).append(".").append(millis < 10 ? "00" : (millis < 100 ? "0" : "")).append(millis).toString() : new StringBuffer().append("").append(timeMs).toString();
            } else if ((flags & 8) != 0) {
                result = (flags & 2) != 0 ? new StringBuffer().append(result).append(".").append(hundredths < 10 ? "0" : "").append(hundredths).toString() : new StringBuffer().append("").append(totalHundredths).toString();
            } else if ((flags & 16) != 0) {
                result = (flags & 2) != 0 ? new StringBuffer().append(result).append(".").append(tenths).toString() : new StringBuffer().append("").append(totalTenths).toString();
            }
        }
        return result;
    }

    /**
     * A negative id passes null for that text, and any exception from showing the message is
     * discarded.
     */
    private static void showDialog(int titleId, int messageId, int mode) {
        try {
            Game.showMessage(titleId < 0 ? null : GameData.text(titleId), messageId < 0 ? null : GameData.text(messageId));
        } catch (Exception ignored) {
        }
    }

    private static void updateProgress2() {
        int current = Game.experience;
        Game.experienceGain = 0;
        Game.experienceBonus = 0;
        // No experience is awarded once the cap in limits[29] is reached; any gain that crosses
        // the cap is clamped to it and counts as one new unlock.
        if (current < Game.limits[29]) {
            // At stage 5 only first place earns experience; at other stages places 0 to 2 do.
            if (Game.stage == 5) {
                if (Game.placement == 0) {
                    Game.experienceGain = Game.gainTable[Game.stage][Game.placement];
                }
            } else if (Game.placement < 3) {
                Game.experienceGain = Game.gainTable[Game.stage][Game.placement];
            }
            if (Game.upgrades[4] == 2) {
                // The bonus is a fifth of the base gain from the table, worked out before the flat
                // +10 per active boost is added; for example a gain of 50 gives a bonus of 10.
                Game.experienceBonus = Game.experienceGain / 5;
            }
            int extra = 0;
            if (Game.boosts[0] == 1) {
                extra += 10;
            }
            if (Game.boosts[1] == 1) {
                extra += 10;
            }
            Game.experienceGain += extra;
            current = (current + Game.experienceGain) + Game.experienceBonus;
            Game.experience = current;
            if (current >= Game.limits[29]) {
                Game.newUnlocks++;
                Game.experience = Game.limits[29];
            }
            for (int group = 0; group < Game.rewardsUnlocked.length; group++) {
                for (int level = 0; level < Game.rewardsUnlocked[group].length; level++) {
                    // Each reward unlocks once, when experience reaches its threshold; the id sent
                    // packs the group into the high 16 bits and the level into the low bits.
                    if ((Game.experience >= Game.rewardThresholds[group][level]) && (Game.rewardsUnlocked[group][level] == 0)) {
                        Game.rewardsUnlocked[group][level] = 1;
                        notifyUnlock(1, (group << 16) + level);
                        if (level == 0) {
                            notifyUnlock(0, group);
                        }
                    }
                }
            }
        }
    }

    private static void checkUnlocks2() {
        for (int i = 0; i < Game.trophiesUnlocked.length; i++) {
            // Requirement column 3 is compared with career points, and a trophy that is already
            // unlocked is never announced again.
            if (Game.trophiesUnlocked[i] == 0) if (Game.careerPoints >= Tables.trophyRequirements[i][3]) {
                Game.trophiesUnlocked[i] = 1;
                notifyUnlock(4, i);
                Game.newUnlocks++;
            }
        }
    }

    private static void resetLevel() {
        Screens.resetTo(3);
        Game.gameMode = 3;
        Game.selection[0] = 0;
        Game.selection[1] = 14;
        Game.selection[2] = 15;
        Game.activeLevel = Game.startLevel;
        Ui.setState(25);
        // gameMode must be set before this line because it indexes modeSettings.
        Game.modeSettings[Game.gameMode] = Game.upgrades[1];
        Screens.followLink(0);
    }

}
