/**
 * Draws and runs the main menu, the stage results list, the score tally table and the level
 * summary with its experience bar, plus a value scaler for display. Each draw method runs once per
 * frame. On Game.stateEntered or Game.fullRedraw it draws the static part once, then draws the
 * changing parts on top each frame. Most of those static parts sit between MenuPanel.begin and
 * MenuPanel.end and are shown again with MenuPanel.flush. At the end it reads Game.keys or
 * Game.handleMenuInput and switches screens through Screens.setState. State carries between frames
 * only in Game's static fields: selection, menuDirty, tallyRows, rowRedrawMask, bannerTimer,
 * progressFill, progressAnimating and slideOffset.
 */
public final class GameHud {

    /**
     * The background, logo and list are drawn only on entry, full redraw or a dirty flag, so on
     * other frames this method only reads input. While an intro plays, its first eight frames
     * replace the logo.
     */
    private static void drawMainMenu() {
        // Both selection slots are reset before the dirty check, so a freshly entered or resumed
        // menu highlights the first item in the same frame.
        if (Game.menuVisible && (Game.stateEntered || Game.stateResumed)) {
            Game.selection[0] = 0;
            Game.selection[1] = 0;
        }
        if (Game.menuVisible) {
            if (Game.fullRedraw || Game.stateEntered) {
                Game.graphics.setColor(Game.backgroundColor);
                Renderer.prepare();
                // 320 by 240 is the screen size that every full clip in this class uses; this
                // strip clears the backdrop band before the menu background is drawn over it.
                Game.graphics.fillRect(0, Backdrop.top, 320, Backdrop.height);
                Game.drawMenuBackground();
                if (Game.introPlaying) {
                    if (Game.introFrame < 8) {
                        Game.drawIntro();
                    } else {
                        Renderer.drawLogo();
                    }
                } else {
                    Renderer.drawLogo();
                }
            }
            if (Game.menuDirty[0] || Game.fullRedraw || Game.stateEntered) {
                Renderer.setClip(0, 0, 320, 240);
                // The title sits one line height plus titleGap below the bottom returned by
                // drawHeader. For example, a header ending at 20 with lineHeight 12 and titleGap 4
                // puts the title at 36.
                int y = Renderer.drawHeader(6, 0, 2, 1) + (Layout.lineHeight + Layout.titleGap);
                Game.fonts[1].setPalette(1);
                Screens.drawTextId(3, 1, 160, y, 3);
                // The first row starts one line height plus itemGap below the title, and each
                // later row is lineHeight + 3 further down.
                int rowY = y + (Layout.lineHeight + Layout.itemGap);
                for (int i = 0; i < 6; i++) {
                    int rowTop = rowY;
                    if (Game.selection[0] == i) {
                        // highlight bar behind the selected entry
                        int width = Layout.highlightWidth;
                        // The bar is centred by its nominal width, then drawn from left + 6 with
                        // width - 10. A highlightWidth of 200 gives left 60, so the bar spans x 66
                        // to 256.
                        int left = (320 - Layout.highlightWidth) / 2;
                        Game.graphics.setColor(0x00FFFFFF);
                        Game.graphics.fillRect(left + 5 + 1, rowTop + Metrics.highlightOffset, width - 10 - 1 + 1, Metrics.highlightHeight);
                        // Palette 0 draws the selected entry over the white bar and palette 1
                        // draws the rest, so swapping these changes which row reads as selected.
                        Game.fonts[1].setPalette(0);
                    } else {
                        Game.fonts[1].setPalette(1);
                    }
                    Screens.drawTextId(Game.mainMenuItems[i], 1, 160, rowTop, 3);
                    rowY += Layout.lineHeight + 3;
                }
                // The list is not redrawn again until menuDirty[0] is set elsewhere or a full
                // redraw happens.
                Game.menuDirty[0] = false;
            }
        }
        // This is recomputed every frame from the current selection before input is handled; the
        // confirm and back paths below may then force it true.
        Game.menuExitFlag = (Game.selection[0] != 0);
        Game.menuInputLocked = false;
        // A true result means the entry in selection[0] was chosen. Items 1, 4 and 5 all go to
        // state 46, and only item 0 also raises menuExitFlag.
        if (Game.handleMenuInput(0, Game.mainMenuItems.length, 11, 12, true)) {
            switch (Game.selection[0]) {
                case 0:
                    Game.menuExitFlag = true;
                    Screens.setState(44);
                    break;
                case 1:
                    Screens.setState(46);
                    break;
                case 2:
                    Screens.setState(18);
                    break;
                case 3:
                    Screens.setState(48);
                    break;
                case 4:
                    Screens.setState(46);
                    break;
                case 5:
                    Screens.setState(46);
                    break;
            }
        }
        // This runs after the switch, so in the same frame it overrides any state the chosen item
        // set and always goes to state 44 with the exit flag raised.
        if (Game.keys[19] == 1) {
            Game.menuExitFlag = true;
            Screens.setState(44);
        }
    }

    /**
     * The input is treated as fixed point with 12 fraction bits. It is scaled by 3.6 when metric
     * units are on and by 2.237 otherwise, then shifted down, and the sign is dropped. For
     * example, 40960 gives 147456 >> 12 = 36 in metric and 91627 >> 12 = 22 otherwise. The product
     * stays in int range only while |value| is below about 960000.
     */
    static final int toDisplayUnits(int value) {
        if (value == 0) {
            return 0;
        }
        int scaled;
        if (Game.metricUnits) {
            scaled = (value * 36 / 10) >> 12;
        } else {
            scaled = (value * 2237 / 1000) >> 12;
        }
        return Math.abs(scaled);
    }

    /**
     * On entry this resets the selection for the current menu level, works out which entries get a
     * "new" marker, and draws the frame, badge and progress bar. It then redraws the list when
     * dirty, blinks the markers and passes a confirm to MenuPanel.select or a back key to
     * MenuPanel.back.
     */
    private static void drawStageResults() {
        if (Game.stateEntered) {
            Game.selection[Game.menuLevel] = 0;
        }
        if (Game.fullRedraw || Game.stateEntered) {
            MenuPanel.begin();
            if (Game.stateEntered) {
                // mark the entries that have something new to show
                for (int i = 0; i < Game.newItemMarkers.length; i++) {
                    // A marker of -1 means no marker and 0 means show one. Only slots 0 to 3 are
                    // set below, so any further slots stay at -1.
                    Game.newItemMarkers[i] = -1;
                }
                for (int i = 0; i < Game.itemFlags.length; i++) {
                    for (int k = 0; k < Game.itemFlags[i].length; k++) {
                        if (Game.itemFlags[i][k] == 1) {
                            Game.newItemMarkers[0] = 0;
                            // This break leaves only the inner loop; later rows of itemFlags may
                            // set the same marker to 0 again, with no other effect.
                            break;
                        }
                    }
                }
                // Entry 0 of trackFlags is never checked because the loop starts at 1.
                for (int i = 1; i < Game.trackFlags.length; i++) {
                    if (Game.trackFlags[i] == 1) {
                        Game.newItemMarkers[1] = 0;
                        break;
                    }
                }
                for (int i = 0; i < Game.upgradeFlags.length; i++) {
                    // The first upgrade of each group is skipped (k starts at 1), and only the
                    // column chosen by settings[0] is read.
                    for (int k = 1; k < Game.upgradeFlags[i].length; k++) {
                        if (Game.upgradeFlags[i][k][Game.settings[0]] == 1) {
                            Game.newItemMarkers[2] = 0;
                            break;
                        }
                    }
                }
                for (int i = 0; i < Game.bonusFlags.length; i++) {
                    if (Game.bonusFlags[i] == 1) {
                        Game.newItemMarkers[3] = 0;
                        break;
                    }
                }
                // With no profile name the title is text 298 followed by a lone space.
                String label = "";
                if (Game.profileName != null && Game.profileName.length() > 0) {
                    label = Game.profileName;
                }
                MenuPanel.drawFrame(Game.graphics, new StringBuffer().append(Texts.get(298)).append(" ").append(label).toString(), 11, Texts.get(2), Texts.get(1), false, true);
                Game.drawPanelBox(Metrics.panelLeft, Metrics.panelTop - (int) (Metrics.scaleHeight * 10.0F), Metrics.panelWidth + (int) (Metrics.scaleWidth * 2.0F), Metrics.panelHeight, Metrics.frameLeft - (int) (Metrics.scaleWidth * 5.0F), Metrics.frameTop - (int) (Metrics.scaleHeight * 10.0F), Metrics.frameWidth + (int) (Metrics.scaleWidth * 10.0F), Metrics.frameHeight, 0, 294843, 8974079);
                byte badge;
                // A negative settings[4] means no badge is drawn. Otherwise its value picks a row
                // of MenuData.badgeSprites, whose column 1 is the sprite index, and badge 1 is
                // moved right by badgeShift.
                if ((badge = Game.settings[4]) >= 0) {
                    int badgeSprite = MenuData.badgeSprites[badge][1];
                    Game.sprites[badgeSprite].setPalette(0);
                    if (badge == 1) {
                        Game.sprites[badgeSprite].drawFrame(Game.graphics, 1, Metrics.badgeX + Metrics.badgeShift, Metrics.badgeY, 0);
                    } else {
                        Game.sprites[badgeSprite].drawFrame(Game.graphics, 1, Metrics.badgeX, Metrics.badgeY, 0);
                    }
                }
                // The bar is 320 - barMargin wide, starts barMargin/2 - barShift from the left,
                // and has a black inner area inset by 1 pixel. It is filled white to progressFill
                // - 2 and split by seven 1-pixel ticks barTickSpacing apart. For example,
                // barMargin 40 gives a 280-wide bar at x 20 - barShift.
                int barWidth = 320 - Metrics.barMargin;
                Game.graphics.setColor(8425345);
                Game.graphics.fillRect((Metrics.barMargin >> 1) - Metrics.barShift, Metrics.barY, barWidth, Metrics.barHeight);
                Game.graphics.setColor(0);
                Game.graphics.fillRect((Metrics.barMargin >> 1) + 1 - Metrics.barShift, Metrics.barInnerY, barWidth - 2, Metrics.barInnerHeight);
                Game.graphics.setColor(0x00FFFFFF);
                Game.graphics.fillRect((Metrics.barMargin >> 1) + 1 - Metrics.barShift, Metrics.barInnerY, Game.progressFill - 2, Metrics.barInnerHeight);
                for (int i = 1; i < 8; i++) {
                    Game.graphics.setColor(8425345);
                    Game.graphics.fillRect((Metrics.barMargin >> 1) + i * Metrics.barTickSpacing - Metrics.barShift, Metrics.barInnerY, 1, Metrics.barInnerHeight);
                }
                Game.drawSoftkeys(Texts.get(2), Texts.get(1));
                Game.drawArrows(Metrics.arrowX, Metrics.arrowY);
            }
            MenuPanel.end();
            // The list is marked dirty so it is drawn in this same frame, on top of the panel that
            // was just flushed.
            Game.menuDirty[Game.menuLevel] = true;
            MenuPanel.flush();
        }
        if (Game.menuDirty[Game.menuLevel]) {
            if (!Game.stateEntered) {
                // On later frames only the list area is restored from the panel before redrawing,
                // which erases the old highlight row. On entry this is skipped because the whole
                // panel was just flushed.
                Renderer.setClip(Metrics.panelLeft, Metrics.panelTop - (int) (Metrics.scaleHeight * 10.0F), Metrics.panelWidth + (int) (Metrics.scaleWidth * 2.0F), Metrics.panelHeight);
                MenuPanel.flush();
                Renderer.setClip(0, 0, 320, 240);
            }
            Game.graphics.setColor(0x00FFFFFF);
            // The highlight y is listTop + selection × listRowHeight - listHighlightLift. For
            // example, 60 + 2 × 24 - 3 = 105.
            Game.graphics.fillRect(Metrics.listHighlightX, Metrics.listTop + Game.selection[Game.menuLevel] * Metrics.listRowHeight - Metrics.listHighlightLift, Metrics.listHighlightWidth + (int) (Metrics.scaleWidth * 10.0F) + 1, Metrics.listHighlightHeight);
            int rowTop = Metrics.listTop;
            for (int i = 0; i < MenuData.itemTexts.length; i++) {
                int shade = 1;
                if (Game.selection[Game.menuLevel] == i) {
                    shade = 0;
                }
                Game.fonts[1].setPalette(shade);
                Screens.drawTextId(MenuData.itemTexts[i], 1, Metrics.listTextX, rowTop, 6);
                Game.sprites[34].drawFrame(Game.graphics, MenuData.itemIcons[i], Metrics.listIconX, rowTop - Metrics.listIconLift, 0);
                rowTop += Metrics.listRowHeight;
            }
            Game.menuDirty[Game.menuLevel] = false;
        }
        // blink the "new" marker next to entries that have one
        int rowTop = Metrics.listTop;
        for (int i = 0; i < MenuData.itemTexts.length; i++) {
            if (Game.newItemMarkers[i] > -1) {
                if ((Game.frameCounter % 10) < 5) {
                    Game.sprites[34].drawFrame(Game.graphics, 22, Metrics.markerX, Metrics.listTop + i * Metrics.listRowHeight + Metrics.markerOffset, 0);
                } else {
                    Renderer.setClip(Metrics.markerX, Metrics.listTop + i * Metrics.listRowHeight + Metrics.markerOffset, Game.sprites[34].frameWidth(22), Game.sprites[34].frameHeight(22));
                    MenuPanel.flush();
                    Game.graphics.setColor(0x00FFFFFF);
                    Game.graphics.fillRect(Metrics.listHighlightX, Metrics.listTop + Game.selection[Game.menuLevel] * Metrics.listRowHeight - Metrics.listHighlightLift, Metrics.listHighlightWidth + (int) (Metrics.scaleWidth * 10.0F), Metrics.listHighlightHeight);
                    Game.sprites[34].drawFrame(Game.graphics, MenuData.itemIcons[i], Metrics.listIconX, rowTop - Metrics.listIconLift, 0);
                    Renderer.setClip(0, 0, 320, 240);
                }
            }
            rowTop += Metrics.listRowHeight;
        }
        // A confirm opens the highlighted entry through MenuPanel.select. A back key plays sound
        // 15, but only when sound is on, and returns through MenuPanel.back.
        if (Game.handleMenuInput(Game.menuLevel, MenuData.itemTexts.length, 11, 12, true)) {
            MenuPanel.select(Game.selection[Game.menuLevel]);
        }
        if (Game.keys[19] == 1) {
            if (Game.soundEnabled) {
                Game.playSound(15, 0, 1);
            }
            MenuPanel.back();
        }
    }

    /**
     * Each row has a label bit (bit i) and a value bit (bit i + 16) in rowRedrawMask.
     * tallyRows[i][0] is the shown value and tallyRows[i][1] is its target. On entry all bits are
     * set by -1 and rows 1 to 8 get targets from rewardValues via rewardTable column 2.
     */
    private static void drawScoreTable() {
        if (Game.stateEntered) {
            Game.rowRedrawMask = -1;
            Game.tallyDone = false;
            Game.bannerTimer = 0L;
            Game.tallyRows[0][0] = 0;
            for (int i = 1; i <= 8; i++) {
                Game.tallyRows[i][0] = 0;
                Game.tallyRows[i][1] = Game.rewardValues[Game.rewardTable[i][2]];
            }
            MenuPanel.begin();
            MenuPanel.drawFrame(Game.graphics, Texts.get(311), 13, null, Texts.get(0), false, true);
            Game.drawPanelBox(Metrics.summaryX, Metrics.summaryY, Metrics.summaryWidth, Metrics.summaryHeight, 0, 0, 0, 0, 8974079, 294843, 0);
            // Text 409 is the default heading and 408 is used when the stage was cleared. Only a
            // cleared stage shows the white place box: text 445 + placeIndex in most modes, or
            // text 364 in mode 5, with the heading moved down to headerYWithPlace.
            int textId = 409;
            int textY = Layout.headerY;
            if (Game.stageCleared) {
                textId = 408;
                if (Game.gameMode != 5) {
                    int place = Game.placeIndex;
                    Game.fonts[2].frameWidth(place + 2);
                    Game.graphics.setColor(0x00FFFFFF);
                    Game.graphics.fillRect(Metrics.placeBoxX, Layout.placeY, Metrics.placeBoxWidth, Metrics.placeBoxHeight);
                    Game.fonts[1].setPalette(0);
                    Screens.drawTextId(place + 445, 1, 160, Layout.placeY, 17);
                    textY = Layout.headerYWithPlace;
                } else {
                    Game.graphics.setColor(0x00FFFFFF);
                    Game.graphics.fillRect(Metrics.placeBoxX, Layout.placeY, Metrics.placeBoxWidth, Metrics.placeBoxHeight);
                    Game.fonts[1].setPalette(0);
                    Screens.drawTextId(364, 1, 160, Layout.placeY, 17);
                    textY = Layout.headerYWithPlace;
                }
            }
            Game.fonts[1].setPalette(1);
            Game.drawText(Texts.get(textId), 1, 160, textY - 1, 17);
            MenuPanel.end();
        }
        MenuPanel.flush();
        Game.fonts[0].setPalette(1);
        // count each row up in turn; the last row only shows in mode 5 after a cleared stage
        for (int i = 0; i < 10; i++) {
            if (i != 9 || (Game.gameMode == 5 && Game.stageCleared)) {
                if ((Game.rowRedrawMask & (1 << i)) != 0) {
                    MenuPanel.begin();
                    Game.drawTextById(i + 449, 0, Layout.rowLabelX, Layout.rowTop + i * Layout.rowHeight, 20, false);
                    MenuPanel.end();
                    Game.rowRedrawMask &= ~(1 << i);
                }
                if ((Game.rowRedrawMask & (1 << i + 16)) != 0 && !Game.tallyDone) {
                    Game.drawLabel(formatMoney(Game.tallyRows[i][0]), 0, Layout.rowValueX, Layout.rowTop + i * Layout.rowHeight, 24, false);
                }
                if (advanceClamped(Game.tallyRows[i], Game.tallyRows[i][1] / 20)) {
                    MenuPanel.begin();
                    Game.drawLabel(formatMoney(Game.tallyRows[i][0]), 0, Layout.rowValueX, Layout.rowTop + i * Layout.rowHeight, 24, false);
                    MenuPanel.end();
                    // Clearing the value bit stops the per-frame redraw above, so a finished row
                    // is drawn only once inside MenuPanel.begin and end.
                    Game.rowRedrawMask &= ~(1 << i + 16);
                } else {
                    break;
                }
            }
            // This check is outside the row-9 test, so when row 9 is hidden the tally still
            // completes as soon as rows 0 to 8 finish without a break.
            if (i == 9) {
                Game.tallyDone = true;
            }
        }
        if (Game.tallyDone) {
            Game.fonts[1].setPalette(1);
            Game.drawText(Texts.get(375), 1, Layout.totalLabelX, Layout.totalY, 20);
            Game.drawText(formatMoney(Game.totalMoney), 1, Layout.totalValueX, Layout.totalY, 24);
        }
        // Keys 15, 18 and 6 all act as confirm. Once the tally is done, resultsTarget 0 goes to
        // state 38 if points were earned, or otherwise to state 39 with scrolling reset.
        // resultsTarget 1 goes to state 61 at menu level 1 with return state 27. Any other value
        // only clears input.
        if (Game.keys[15] == 1 || Game.keys[18] == 1 || Game.keys[6] == 1) {
            if (Game.tallyDone) {
                Screens.resetInput();
                if (Game.resultsTarget == 0) {
                    if (Game.pointsEarned > 0) {
                        Screens.setState(38);
                        return;
                    } else {
                        Screens.setState(39);
                        Game.scrollOffset = 0;
                        Game.scrollTarget = 0;
                        return;
                    }
                } else if (Game.resultsTarget == 1) {
                    Screens.setState(61);
                    Game.menuLevel = 1;
                    Game.returnState = 27;
                    return;
                }
            } else {
                // skip the count-up and show the final values
                for (int i = 0; i < 10; i++) {
                    // All ten rows are stepped here, row 9 included, even in modes where it is
                    // hidden; the total then shows from the next frame on.
                    advanceClamped(Game.tallyRows[i], 0);
                }
                Game.tallyDone = true;
            }
        }
    }

    /**
     * In the side layout (settings[4] == 2) the content is moved right by sideOffset and a slide
     * sprite is added. The static panel is rebuilt on entry or when summaryDirty is set, and that
     * rebuild restarts the bar animation. Each frame then redraws the experience bar, the label
     * and, once the animation stops, the level-up banner. Confirm presses move on in stages.
     */
    private static void drawLevelSummary() {
        int offset = (Game.settings[4] == 2) ? Metrics.sideOffset : 0;
        if (Game.stateEntered || Game.summaryDirty) {
            if (Game.musicEnabled && Game.stateEntered) {
                Game.playSound(32, 0, 1);
            }
            Game.summaryDirty = false;
            MenuPanel.begin();
            // A rebuild restarts the sequence: the banner timer is cleared, the slide goes back to
            // 0 (so the sprite is drawn at -200), and the bar starts animating again.
            Game.bannerTimer = 0L;
            Game.slideOffset = 0;
            Game.progressAnimating = true;
            MenuPanel.drawFrame(Game.graphics, Texts.get(311), 13, null, Texts.get(0), false, true);
            Game.drawPanelBox(Metrics.summaryX, Metrics.summaryY, Metrics.summaryWidth, Metrics.summaryHeight, 0, 0, 0, 0, 8974079, 294843, 0);
            int textY;
            if (Game.gameMode != 5) {
                int place = Game.placeIndex;
                Game.fonts[2].frameWidth(place + 2);
                Game.graphics.setColor(0x00FFFFFF);
                Game.graphics.fillRect(Metrics.placeBoxX, Layout.placeY, Metrics.placeBoxWidth, Metrics.placeBoxHeight);
                Game.fonts[1].setPalette(0);
                Screens.drawTextId(place + 445, 1, 160, Layout.placeY, 17);
                textY = Layout.headerYWithPlace;
            } else {
                Game.graphics.setColor(0x00FFFFFF);
                Game.graphics.fillRect(Metrics.placeBoxX, Layout.placeY, Metrics.placeBoxWidth, Metrics.placeBoxHeight);
                Game.fonts[1].setPalette(0);
                Screens.drawTextId(364, 1, 160, Layout.placeY, 17);
                textY = Layout.headerYWithPlace;
            }
            Game.fonts[1].setPalette(1);
            Game.drawText(Texts.get(408), 1, 160, textY - 1, 17);
            if (Game.settings[4] == 2) {
                Renderer.setClip(0, 0, 320, Metrics.slideClipHeight);
                Game.sprites[33].setPalette(0);
                Game.sprites[33].drawFrame(Game.graphics, 0, Game.slideOffset - 200, Metrics.slideY, 0);
                Renderer.setClip(0, 0, 320, 240);
            }
            Game.fonts[0].setPalette(1);
            Screens.drawTextId(432, 0, Metrics.pointsLabelX + offset, Metrics.pointsLabelY, 17);
            // points are drawn as up to three digit glyphs, centred
            int hundreds = Game.pointsEarned / 100;
            int tens = (Game.pointsEarned % 100) / 10;
            int ones = Game.pointsEarned % 10;
            int hundredsWidth = Game.fonts[2].frameWidth(hundreds + 1);
            int tensWidth = Game.fonts[2].frameWidth(tens + 1);
            int onesWidth = Game.fonts[2].frameWidth(ones + 1);
            Game.fonts[2].setPalette(0);
            int startX;
            if (hundreds > 0) {
                startX = (320 - (hundredsWidth + tensWidth + onesWidth + (Metrics.digitGap << 1)) >> 1) + offset;
                Game.fonts[2].drawFrame(Game.graphics, hundreds + 1, startX, Metrics.digitY, 0);
            } else {
                startX = (320 - (tensWidth + onesWidth + Metrics.digitGap) >> 1) + offset;
                hundredsWidth = -Metrics.digitGap;
            }
            int tensX;
            int onesX = (tensX = startX + hundredsWidth + Metrics.digitGap) + tensWidth + Metrics.digitGap;
            Game.fonts[2].drawFrame(Game.graphics, tens + 1, tensX, Metrics.digitY, 0);
            Game.fonts[2].drawFrame(Game.graphics, ones + 1, onesX, Metrics.digitY, 0);
            Game.fonts[0].setPalette(1);
            if (Game.settings[4] == 2) {
                // In the side layout the bonus "+(n)" sits just right of the ones glyph, at that
                // glyph's bottom edge.
                Game.drawText(new StringBuffer().append("+(").append(Game.bonusPoints).append(")").toString(), 0, onesX + Game.fonts[2].frameWidth(ones + 1), Metrics.digitY + Game.fonts[2].frameHeight(ones + 1), 32);
            }
            int plusX = startX - Metrics.digitGap;
            Game.fonts[0].setPalette(1);
            // The plus sign is drawn one digit gap left of the first drawn digit.
            Game.drawText("+", 0, plusX, Metrics.plusY, 24);
            MenuPanel.end();
        }
        MenuPanel.flush();
        // The level is capped at 29 so the threshold pair stays in range; playerLevel must be at
        // least 1 for index levelIdx - 1. For example, bar width 280, thresholds 100 and 300 and
        // experience 200 give a target fill of 140.
        int levelIdx = Game.playerLevel < 30 ? Game.playerLevel : 29;
        int barWidth;
        int fillWidth = (barWidth = 320 - Metrics.barMargin) * (Game.experience - Game.levelThresholds[levelIdx - 1]) / (Game.levelThresholds[levelIdx] - Game.levelThresholds[levelIdx - 1]);
        Game.graphics.setColor(8425345);
        Game.graphics.fillRect((Metrics.barMargin >> 1) - Metrics.barShift, Metrics.barY, barWidth, Metrics.barHeight);
        Game.graphics.setColor(0);
        Game.graphics.fillRect((Metrics.barMargin >> 1) + 1 - Metrics.barShift, Metrics.barInnerY, barWidth - 2, Metrics.barInnerHeight);
        Game.graphics.setColor(0x00FFFFFF);
        Game.graphics.fillRect((Metrics.barMargin >> 1) + 1 - Metrics.barShift, Metrics.barInnerY, Game.progressFill - 2, Metrics.barInnerHeight);
        // The drawn fill comes from progressFill; fillWidth only decides whether the running
        // sprite is shown at the fill's end, cycling animation 0 by animationTick.
        if (Game.progressFill < fillWidth && Game.progressAnimating) {
            int frames = Game.sprites[34].frameCount(0);
            Game.sprites[34].drawAnimationFrame(Game.graphics, 0, Game.animationTick % frames, Game.progressFill, Metrics.barInnerY, 0);
        }
        for (int i = 1; i < 8; i++) {
            Game.graphics.setColor(8425345);
            Game.graphics.fillRect((Metrics.barMargin >> 1) + i * Metrics.barTickSpacing - Metrics.barShift, Metrics.barInnerY, 1, Metrics.barInnerHeight);
        }
        Game.fonts[0].setPalette(0);
        int level = Game.playerLevel < 30 ? Game.playerLevel : 29;
        // The lower number is the level's start threshold plus levelExperience, and the upper one
        // is the next threshold. The side layout breaks the line after the colon.
        int floor = Game.levelThresholds[level - 1] + Game.levelExperience;
        int ceiling = Game.levelThresholds[level];
        String label;
        if (Game.settings[4] != 2) {
            label = new StringBuffer().append(Texts.get(432)).append(": ").append(floor).append("/").append(ceiling).toString();
        } else {
            label = new StringBuffer().append(Texts.get(432)).append(":\n").append(floor).append("/").append(ceiling).toString();
        }
        Game.drawMultilineText(label, 0, Metrics.experienceX + offset, Metrics.experienceY, 17);
        if (Game.progressAnimating) {
            // Only a step that reports completion together with a level-up stops the animation,
            // plays sound 32 when music is on and starts the banner at 4096.
            if (advanceProgress() && Game.leveledUp) {
                if (Game.musicEnabled) {
                    Game.playSound(32, 0, 1);
                }
                Game.progressAnimating = false;
                Game.bannerTimer = 4096L;
            }
        } else if (Game.bannerTimer >= 0L) {
            // level-up banner with the new level number
            Game.graphics.setColor(0);
            Game.drawPanelBox(Metrics.levelBoxX + offset, Metrics.levelBoxY, Metrics.levelBoxWidth, Metrics.levelBoxHeight, 0, 0, 0, 0, 8974079, 294843, 0);
            Game.fonts[0].setPalette(1);
            Screens.drawTextId(433, 0, offset + 160, Metrics.levelLabelY, 17);
            // Two-digit levels end the tens glyph 2 pixels left of centre and start the ones glyph
            // at 162; level 12 uses glyphs 2 and 3. Single digits are centred alone.
            if (Game.playerLevel >= 10) {
                int levelTens = 1 + Game.playerLevel / 10;
                int levelTensX = 160 - Game.fonts[2].frameWidth(levelTens) - 2;
                Game.fonts[2].drawFrame(Game.graphics, levelTens, levelTensX + offset, Metrics.levelDigitsY, 0);
                int levelOnes = 1 + Game.playerLevel % 10;
                Game.fonts[2].drawFrame(Game.graphics, levelOnes, offset + 162, Metrics.levelDigitsY, 0);
            } else {
                int levelDigit = 1 + Game.playerLevel;
                int levelX = 320 - Game.fonts[2].frameWidth(levelDigit) >> 1;
                Game.fonts[2].drawFrame(Game.graphics, levelDigit, levelX + offset, Metrics.levelDigitsY, 0);
            }
            if (Game.bannerTimer - Game.frameDelta > 0L) {
                Game.bannerTimer -= Game.frameDelta;
            } else {
                Game.bannerTimer = 0L;
            }
        }
        // Confirm first brings the progress up to date. After a level-up it takes up to three
        // presses. The first, while the bar or side slide is still moving, jumps the slide to
        // slideEnd, stops the animation and starts the banner. The second, while the timer is
        // above 0, zeroes it. The third saves, checks unlocks and achievements, and goes to state
        // 39. Without a level-up one press does that last step.
        if (Game.keys[15] == 1 || Game.keys[18] == 1 || Game.keys[6] == 1) {
            updateProgress();
            advanceProgress();
            if (Game.leveledUp) {
                if (Game.progressAnimating || (Game.settings[4] == 2 && Game.slideOffset < Metrics.slideEnd)) {
                    Game.slideOffset = Metrics.slideEnd;
                    Game.progressAnimating = false;
                    if (Game.leveledUp) {
                        Game.bannerTimer = 4096L;
                        return;
                    } else {
                        Game.bannerTimer = -1L;
                        return;
                    }
                } else if (Game.bannerTimer > 0L) {
                    Game.bannerTimer = 0L;
                    return;
                } else if (Game.bannerTimer <= 0L && !Game.progressAnimating) {
                    Game.saveProgress();
                    checkUnlocks();
                    checkAchievements();
                    Screens.resetInput();
                    Screens.setState(39);
                    Game.scrollOffset = 0;
                    Game.scrollTarget = 0;
                    return;
                }
            } else {
                Game.saveProgress();
                checkUnlocks();
                checkAchievements();
                Screens.resetInput();
                Screens.setState(39);
                Game.scrollOffset = 0;
                Game.scrollTarget = 0;
                return;
            }
        }
    }
}
