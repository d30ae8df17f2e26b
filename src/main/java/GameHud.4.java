/**
 * Draws and drives a statistics screen and a name entry screen, and updates race points, unlocks
 * and achievements, all through static state kept in GameCanvas. Each screen paints its fixed
 * parts only when it is entered or a redraw is requested: it draws between
 * ScreenFlow.swapDrawTarget and restoreDrawTarget, then copies the back buffer to the display.
 * Every frame it then polls keyStates, where a value of 1 at index 18 confirms and at index 19
 * goes back. Score and achievement updates record each new unlock through addEntry and raise
 * newUnlockCount. formatTime and showMessage are small text helpers.
 */
public final class GameHud {

    /**
     * Repaints only on entry or a redraw request, but checks the back key on every frame.
     * statCounts must hold at least five slots: 0 to 2 count stage ratings of 0, 1 and 2, 3 counts
     * bonuses in state 2, and 4 counts achievement flags that are set.
     */
    private static void drawStats() {
        if (GameCanvas.redrawRequested || GameCanvas.screenEntered) {
            // The tallies add on top of the old values, so they are cleared first; without this
            // each repaint would inflate the numbers.
            for (int i = 0; i < GameCanvas.statCounts.length; i++) {
                GameCanvas.statCounts[i] = 0;
            }

            for (int i = 0; i < GameCanvas.stageRatings.length; i++) {
                for (int j = 0; j < GameCanvas.stageRatings[i].length; j++) {
                    // Ratings other than 0, 1 and 2 are not counted in any slot.
                    if (GameCanvas.stageRatings[i][j] == 0) {
                        GameCanvas.statCounts[0]++;
                    } else if (GameCanvas.stageRatings[i][j] == 1) {
                        GameCanvas.statCounts[1]++;
                    } else if (GameCanvas.stageRatings[i][j] == 2) {
                        GameCanvas.statCounts[2]++;
                    }
                }
            }

            for (int i = 0; i < GameCanvas.bonusStates.length; i++) {
                if (GameCanvas.bonusStates[i] == 2) {
                    GameCanvas.statCounts[3]++;
                }
            }

            for (int i = 0; i < GameCanvas.achievementFlags.length; i++) {
                if (GameCanvas.achievementFlags[i] != 0) {
                    GameCanvas.statCounts[4]++;
                }
            }

            // Everything up to restoreDrawTarget goes to the off-screen target, and drawBackBuffer
            // then shows the finished picture.
            ScreenFlow.swapDrawTarget();
            ScreenFlow.drawResultScreen(GameCanvas.graphics, Assets.getText(312), 13, Assets.getText(2), null, false, true);
            GameCanvas.drawPanel(Layout.statsOuterX, Layout.statsOuterY, Layout.statsOuterW, Layout.statsOuterH,
                    Layout.statsInnerX, Layout.statsInnerY, Layout.statsInnerW, Layout.statsInnerH, 0, 294843, 8974079);
            if (GameCanvas.playerName != null) {
                GameCanvas.fonts[1].setStyle(1);
                GameCanvas.drawText(GameCanvas.playerName, 1, Layout.statsNameX, Layout.statsNameY, 17);
            }

            GameCanvas.graphics.setColor(16777215);
            GameCanvas.graphics.fillRect(Layout.statsBarX, Layout.statsBarY, Layout.statsBarW, Layout.statsBarH);

            GameCanvas.fonts[1].setStyle(0);
            GameFlow.drawTextId(436 + GameCanvas.rank, 1, Layout.rankX, Layout.rankY, 17);
            GameCanvas.fonts[0].setStyle(1);
            // The percentage is half of completionPoints, using integer division. The label below
            // uses 200 as the maximum, so 150 points shows 75% and 151 also shows 75%.
            GameCanvas.drawText(new StringBuffer().append(String.valueOf(GameCanvas.completionPoints() / 2)).append("%").toString(), 0, Layout.percentX, Layout.percentY, 20);
            GameCanvas.drawText(Assets.getText(315), 0, Layout.percentLabelX, Layout.percentLabelY, 20);

            GameCanvas.fonts[0].setStyle(1);
            int columnOffset = 0;

            // first three counters share one row, the rest continue on the next
            for (int counter = 0; counter < 5; counter++) {
                String text = String.valueOf(GameCanvas.statCounts[counter]);
                if (counter == 3) {
                    text = new StringBuffer().append(text).append("/11").toString();
                } else if (counter == 4) {
                    text = new StringBuffer().append(text).append("/3").toString();
                }

                // columnOffset goes back to 0 after the third counter, so the second row starts in
                // the first column. After the loop columnOffset holds two steps: 0 for counter 3,
                // one step for counter 4, then 2 * statsColumnStep.
                if (counter < 3) {
                    GameCanvas.drawText(text, 0, Layout.statsColumnX + columnOffset, Layout.statsRow1Y, 17);
                    columnOffset += Layout.statsColumnStep;
                    if (counter == 2) {
                        columnOffset = 0;
                    }
                } else {
                    GameCanvas.drawText(text, 0, Layout.statsColumnX + columnOffset, Layout.statsRow2Y, 17);
                    columnOffset += Layout.statsColumnStep;
                }
            }

            // Because of columnOffset left by the loop, the collected count lands in the third
            // column of the second row.
            GameCanvas.drawText(new StringBuffer().append(String.valueOf(GameCanvas.countCollected())).append("/21").toString(), 0, Layout.statsColumnX + columnOffset, Layout.statsRow2Y, 17);

            GameCanvas.sprites[51].drawFrame(GameCanvas.graphics, 3, Layout.statsColumnX - 3, Layout.statsIconY, 0);
            // The three copies of frame 3 step down and to the left, with scaled offsets. With
            // scaleX 1.5 the x offsets are 3 (not scaled), 6 and 12.
            GameCanvas.sprites[51].drawFrame(GameCanvas.graphics, 3, Layout.statsColumnX - ((int) (4.0f * Layout.scaleX)), Layout.statsIconY + ((int) (2.0f * Layout.scaleY)), 0);
            GameCanvas.sprites[51].drawFrame(GameCanvas.graphics, 3, Layout.statsColumnX - ((int) (8.0f * Layout.scaleX)), Layout.statsIconY + ((int) (4.0f * Layout.scaleY)), 0);

            GameCanvas.fonts[0].setStyle(2);
            GameCanvas.drawText(formatMoney(GameCanvas.money), 0, Layout.statsColumnX + (2 * Layout.statsColumnStep), Layout.statsRow3Y, 17);

            GameCanvas.fonts[0].setStyle(1);
            GameCanvas.drawText(new StringBuffer().append(String.valueOf(GameCanvas.completionPoints())).append("/200").toString(), 0, Layout.statsColumnX, Layout.statsRow3Y, 17);
            // This value is centred around x 160, half of the 320-pixel width used on these
            // screens.
            GameCanvas.drawText(new StringBuffer().append(String.valueOf(GameCanvas.countMedals())).append("/40").toString(), 0, 160 - (Layout.statsCenterSpan >> 1), Layout.statsRow3Y, 17);

            GameCanvas.fonts[1].setStyle(0);
            GameCanvas.drawText("$$$", 1, Layout.statsColumnX + (2 * Layout.statsColumnStep), Layout.statsRow4Y, 17);

            GameCanvas.sprites[51].drawFrame(GameCanvas.graphics, 4, Layout.statsColumnX, Layout.statsIcon2Y, 0);
            GameCanvas.sprites[51].drawFrame(GameCanvas.graphics, 5, 160, Layout.statsIcon2Y, 0);
            GameCanvas.sprites[51].drawFrame(GameCanvas.graphics, 6, Layout.statsColumnX + (2 * Layout.statsColumnStep), Layout.statsIcon2Y, 0);

            GameCanvas.sprites[34].drawFrame(GameCanvas.graphics, 5, Layout.statsColumnX + Layout.statsIconOffsetX, Layout.statsIcon3Y, 0);
            GameCanvas.sprites[34].drawFrame(GameCanvas.graphics, 10, 160 + Layout.statsIconOffsetX, Layout.statsIcon3Y, 0);
            GameCanvas.sprites[34].drawFrame(GameCanvas.graphics, 12, Layout.statsColumnX + (2 * Layout.statsColumnStep) + Layout.statsIconOffsetX, Layout.statsIcon3Y, 0);

            GameCanvas.drawIcon(160 - Layout.statsCenterSpan, Layout.statsCenterIconY, 15, 0, 3);
            ScreenFlow.restoreDrawTarget();
            ScreenFlow.drawBackBuffer();
        }

        // Runs on every frame, whether or not anything was repainted.
        if (GameCanvas.keyStates[19] == 1) {
            if (GameCanvas.soundEnabled) {
                GameCanvas.playSound(15, 0, 1);
            }

            ScreenFlow.popNode();
        }
    }

    /**
     * On entry the name is cleared when returnScreen is 16 and nothing was saved yet. If a name
     * remains, the screen leaves at once: from 16 it goes to state 60 when a submit is pending,
     * otherwise to node 0; from any other screen it pops back. Otherwise it draws the empty form
     * once, and each frame shows the name, the cursor and the soft keys, then handles confirm, one
     * letter, delete and back.
     */
    private static void updateNameEntry() {
        if (GameCanvas.screenEntered) {
            GameCanvas.typingTimer = 0;
            if (!GameCanvas.nameSaved && GameCanvas.returnScreen == 16) {
                GameCanvas.playerName = null;
            }

            if (GameCanvas.playerName == null || GameCanvas.playerName.length() <= 0) {
                // An empty, non-null string lets the per-frame code below call length() and append
                // to it.
                GameCanvas.playerName = new String();
                ScreenFlow.swapDrawTarget();
                GameCanvas.entryPanelSprite.drawFrame(GameCanvas.graphics, 2, Layout.entryPanelX, Layout.entryPanelY, 0);
                GameCanvas.entryIconSprite.drawFrame(GameCanvas.graphics, 1, Layout.entryIconX, Layout.entryIconY, 0);
                ScreenFlow.drawOverlay();
                GameCanvas.drawPanel(Layout.nameOuterX, Layout.nameOuterY, Layout.nameOuterW, Layout.nameOuterH,
                        Layout.nameInnerX, Layout.nameInnerY, Layout.nameInnerW, Layout.nameInnerH, 0, 294843, 8974079);
                GameCanvas.fonts[1].setStyle(1);
                GameCanvas.drawWrappedText(GameCanvas.wrapText(Assets.getText(309), 1, 320 - ((int) (Layout.scaleX * 10.0f))), 1, Layout.entryTitleX, Layout.entryTitleY, 3);
                GameCanvas.graphics.setColor(16777215);
                GameCanvas.graphics.fillRect(Layout.entryFieldX, Layout.entryFieldY, Layout.entryFieldW, Layout.entryFieldH);
                GameCanvas.fonts[1].setStyle(1);
                GameCanvas.drawWrappedText(GameCanvas.wrapText(Assets.getText(444), 1, Layout.nameOuterW - ((int) (Layout.scaleX * 5.0f))), 1, Layout.entryHintX, Layout.entryHintY, 3);
                ScreenFlow.restoreDrawTarget();
            } else if (GameCanvas.returnScreen == 16) {
                if (GameCanvas.pendingSubmit) {
                    GameFlow.changeState(60);
                } else {
                    ScreenFlow.moveToNode(0);
                }

                return;
            } else {
                ScreenFlow.popNode();
                return;
            }
        }

        ScreenFlow.drawBackBuffer();
        if (GameCanvas.playerName.length() > 0) {
            GameCanvas.fonts[1].measure(GameCanvas.playerName, 0, GameCanvas.playerName.length());
            GameCanvas.fonts[1].setStyle(0);
            // Centres the name on the 320-pixel width plus entryTextOffsetX. A 60-pixel name
            // starts at 130 + entryTextOffsetX.
            int nameX = ((320 - BitmapFont.lastWidth) >> 1) + Layout.entryTextOffsetX;
            String nameWithoutLast = GameCanvas.playerName.substring(0, GameCanvas.playerName.length() - 1);
            // while a letter was just typed, the last character blinks
            if (GameCanvas.typingTimer <= 0 || GameCanvas.frameCount % 10 >= 5) {
                GameCanvas.drawText(GameCanvas.playerName, 1, nameX, Layout.entryTextY, 20);
            } else if (nameWithoutLast.length() > 0) {
                GameCanvas.drawText(nameWithoutLast, 1, nameX, Layout.entryTextY, 20);
            }
        }

        // The cursor blinks five frames on and five frames off. It shows while fewer than five
        // letters are typed, or while typingTimer is still running.
        if ((GameCanvas.playerName.length() < 5 || GameCanvas.typingTimer > 0) && GameCanvas.frameCount % 10 < 5) {
            GameCanvas.fonts[1].measure(GameCanvas.playerName, 0, GameCanvas.playerName.length());
            int nameWidth = BitmapFont.lastWidth;
            // cursorX starts at the right edge of the centred name: a 60-pixel name gives 190.
            int cursorX = ((320 - nameWidth) >> 1) + nameWidth;
            if (GameCanvas.typingTimer > 0) {
                // While typingTimer runs, the cursor moves back by the average letter width. Three
                // letters 60 pixels wide move it from 190 to 170.
                cursorX -= nameWidth / GameCanvas.playerName.length();
            }
            int anchor = 20;
            // With nothing typed the cursor is centred at x 160, using anchor 17 instead of 20.
            if (nameWidth <= 0) {
                cursorX = 160;
                anchor = 17;
            }

            GameCanvas.fonts[1].setStyle(0);
            GameCanvas.drawText("_", 1, cursorX, Layout.entryTextY + 3, anchor);
        }

        // The right soft key only gets a label when there is at least one letter, the same
        // condition that the confirm check below uses.
        GameCanvas.setSoftKeys(Assets.getText(2), GameCanvas.playerName.length() > 0 ? Assets.getText(1) : null);
        if (GameCanvas.typingTimer > 0) {
            GameCanvas.typingTimer--;
        }

        // Errors from sound and saving are caught and ignored, so confirming always leaves the
        // screen. nameSaved keeps the name on the next entry from screen 16.
        if (GameCanvas.keyStates[18] == 1 && GameCanvas.playerName.length() > 0) {
            try {
                if (!Assets.isSoundPlaying(0) && GameCanvas.soundEnabled) {
                    Assets.playSound(16, 0, 1);
                }
            } catch (Exception e) {
            }

            try {
                GameCanvas.nameSaved = true;
                GameFlow.saveRecord();
            } catch (Exception e2) {
            }

            if (GameCanvas.pendingSubmit) {
                GameFlow.changeState(60);
            } else {
                ScreenFlow.moveToNode(0);
            }
        }

        // letter keys are mapped to key states 20..45
        int letter = 0;
        // Only the first letter key found with a negative state is taken, so at most one letter is
        // added per frame. Once five letters exist, a pressed letter still ends the scan but adds
        // nothing. letterTable is read at index 0 to 25.
        while (true) {
            if (letter < 26) {
                if (GameCanvas.keyStates[letter + 20] < 0) {
                    try {
                        if (!Assets.isSoundPlaying(0) && GameCanvas.soundEnabled) {
                            Assets.playSound(14, 0, 1);
                        }
                    } catch (Exception e3) {
                    }

                    if (GameCanvas.playerName.length() < 5) {
                        GameCanvas.playerName = new StringBuffer().append(GameCanvas.playerName).append(GameCanvas.letterTable[letter]).toString();
                    }
                    break;
                } else {
                    letter++;
                }
            } else {
                break;
            }
        }

        // Key 13 deletes the last letter only while key 5 is not negative. Clearing typingTimer
        // ends the blink on the new last letter.
        if (GameCanvas.keyStates[13] < 0 && GameCanvas.keyStates[5] >= 0 && GameCanvas.playerName.length() > 0) {
            GameCanvas.playerName = GameCanvas.playerName.substring(0, GameCanvas.playerName.length() - 1);
            GameCanvas.typingTimer = 0;
        }

        if (GameCanvas.keyStates[19] == 1) {
            // Stops a sound on channel 0 only if its priority is at least that of sound 15, so the
            // back sound can play in its place.
            if (Assets.isSoundPlaying(0) && GameCanvas.soundPriority[Assets.playingSounds[0]] >= GameCanvas.soundPriority[15]) {
                Assets.stopSound(0);
            }

            if (!Assets.isSoundPlaying(0) && GameCanvas.soundEnabled) {
                Assets.playSound(15, 0, 1);
            }

            ScreenFlow.popNode();
            // Clearing the name makes the next entry start with an empty form.
            GameCanvas.playerName = null;
        }
    }

    // flag bits: 1 minutes, 2 seconds, 4 milliseconds, 8 hundredths, 16 tenths; 0 gives the raw value
    public static String formatTime(long time, int flag) {
        String str = "";
        // Whole values here: minutes, totalSeconds, totalHundredths and totalTenths. Values within
        // a unit: seconds within the minute, and millis, hundredths and tenths within the second.
        // For 83456 with flag 11, the result is 01:23.45.
        int minutes = (int) (time / 60000);
        int seconds = (int) ((time % 60000) / 1000);
        int totalSeconds = (int) (time / 1000);
        int totalHundredths = (int) time / 10;
        int totalTenths = (int) time / 100;
        int millis = (int) (time % 1000);
        int hundredths = millis / 10;
        int tenths = millis / 100;
        if (flag == 0) {
            str = new StringBuffer().append(str).append(String.valueOf(time)).toString();
        } else {
            if ((flag & 1) != 0) {
                str = new StringBuffer().append(minutes < 10 ? "0" : "").append(String.valueOf(minutes)).toString();
            }

            // Without the minutes bit this replaces str with total seconds, so 83456 gives 83.
            if ((flag & 2) != 0) {
                if ((flag & 1) != 0) {
                    str = new StringBuffer().append(str).append(":").append(seconds < 10 ? "0" : "").append(String.valueOf(seconds)).toString();
                } else {
                    str = new StringBuffer().append("").append(String.valueOf(totalSeconds)).toString();
                }
            }

            // Only one fraction flag applies, checked in the order 4, 8, 16. Without bit 2 the
            // fraction branch replaces str with a raw total, so flag 8 alone on 83456 gives 8345,
            // and flag 1|4 gives the full time.
            if ((flag & 4) != 0) {
                if ((flag & 2) != 0) {
                    // Pads milliseconds to three digits: 7 becomes 007 and 45 becomes 045.
                    str = new StringBuffer().append(str).append(".").append(millis < 10 ? "00" : millis < 100 ? "0" : "").append(String.valueOf(millis)).toString();
                } else {
                    str = new StringBuffer().append("").append(String.valueOf(time)).toString();
                }
            } else if ((flag & 8) != 0) {
                if ((flag & 2) != 0) {
                    str = new StringBuffer().append(str).append(".").append(hundredths < 10 ? "0" : "").append(String.valueOf(hundredths)).toString();
                } else {
                    str = new StringBuffer().append("").append(String.valueOf(totalHundredths)).toString();
                }
            } else if ((flag & 16) != 0) {
                if ((flag & 2) != 0) {
                    str = new StringBuffer().append(str).append(".").append(String.valueOf(tenths)).toString();
                } else {
                    str = new StringBuffer().append("").append(String.valueOf(totalTenths)).toString();
                }
            }
        }

        return str;
    }

    /**
     * A negative id passes null for that line. Any exception from the text lookup or showPopup is
     * caught and ignored.
     */
    static void showMessage(int id, int id2, int time) {
        try {
            GameCanvas.showPopup(id >= 0 ? Assets.getText(id) : null, id2 >= 0 ? Assets.getText(id2) : null);
        } catch (Exception e) {
        }
    }

    /**
     * Does nothing once progressPoints has reached the cap in limits[29]. In mode 5 only first
     * place scores from pointsTable; other modes score for the first three places.
     */
    private static void updateProgressPoints() {
        int previousPoints = GameCanvas.progressPoints;
        GameCanvas.pointsGained = 0;
        GameCanvas.bonusPoints = 0;
        if (previousPoints < GameCanvas.limits[29]) {
            if (GameCanvas.gameMode == 5) {
                if (GameCanvas.finishPosition == 0) {
                    GameCanvas.pointsGained = GameCanvas.pointsTable[GameCanvas.gameMode][GameCanvas.finishPosition];
                }
            } else if (GameCanvas.finishPosition < 3) {
                GameCanvas.pointsGained = GameCanvas.pointsTable[GameCanvas.gameMode][GameCanvas.finishPosition];
            }

            if (GameCanvas.options[4] == 2) {
                // The bonus is a fifth of the table points, taken before the perks are added. It
                // goes into progressPoints but not into pointsGained.
                GameCanvas.bonusPoints = GameCanvas.pointsGained / 5;
            }

            int perkPoints = 0;
            if (GameCanvas.perks[0] == 1) {
                perkPoints += 10;
            }

            if (GameCanvas.perks[1] == 1) {
                perkPoints += 10;
            }

            // With table points of 50, options[4] at 2 and both perks, pointsGained is 70, the
            // bonus is 10 and progress rises by 80.
            GameCanvas.pointsGained += perkPoints;
            int newPoints = previousPoints + GameCanvas.pointsGained;
            GameCanvas.progressPoints = newPoints;
            GameCanvas.progressPoints = newPoints + GameCanvas.bonusPoints;
            // Reaching the cap counts as one new unlock, and the value is clamped to the cap.
            if (GameCanvas.progressPoints >= GameCanvas.limits[29]) {
                GameCanvas.newUnlockCount++;
                GameCanvas.progressPoints = GameCanvas.limits[29];
            }

            for (int group = 0; group < GameCanvas.unlockFlags.length; group++) {
                for (int item = 0; item < GameCanvas.unlockFlags[group].length; item++) {
                    // The flag check means each threshold is reported only once. Entry type 1
                    // packs group and item as (group << 16) + item, so group 2, item 3 gives
                    // 131075. The first item of a group also adds a type 0 entry for the group.
                    if (GameCanvas.progressPoints >= GameCanvas.unlockThresholds[group][item] && GameCanvas.unlockFlags[group][item] == 0) {
                        GameCanvas.unlockFlags[group][item] = 1;
                        addEntry(1, (group << 16) + item);
                        if (item == 0) {
                            addEntry(0, group);
                        }
                    }
                }
            }
        }
    }

    /**
     * Sets each unset achievement whose threshold, column 3 of achievementData, is at or below
     * careerScore. It reports the achievement as an entry of type 4 and counts it as a new unlock.
     * Achievements already set are skipped, so none is reported twice.
     */
    private static void checkAchievements() {
        for (int i = 0; i < GameCanvas.achievementFlags.length; i++) {
            if (GameCanvas.achievementFlags[i] == 0 && GameCanvas.careerScore >= GameData.achievementData[i][3]) {
                GameCanvas.achievementFlags[i] = 1;
                addEntry(4, i);
                GameCanvas.newUnlockCount++;
            }
        }
    }

    /**
     * Resets the flow to node 3 and selects category 3 with the fixed menu path 0, 14, 15. It
     * keeps the current selection in savedSelection, switches to state 25, loads the category
     * selection from options[1], and moves to node 0.
     */
    private static void resetState() {
        ScreenFlow.resetToNode(3);
        GameCanvas.currentCategory = 3;
        GameCanvas.menuPath[0] = 0;
        GameCanvas.menuPath[1] = 14;
        GameCanvas.menuPath[2] = 15;
        GameCanvas.savedSelection = GameCanvas.currentSelection;
        GameFlow.changeState(25);
        GameCanvas.categorySelections[GameCanvas.currentCategory] = GameCanvas.options[1];
        ScreenFlow.moveToNode(0);
    }

}
