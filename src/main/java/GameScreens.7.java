public final class GameScreens
{
    private static void updateFrame()
    {
        GameState.menuActive = true;
        int unusedRow = 0;
        int unusedColumn = 0;
        if(GameState.menuVisible && (GameState.stateEntered || GameState.stateResumed))
        {
            // On entry the selection is set to 6, one past the six options, so no button starts
            // highlighted.
            GameState.menuSelection[0] = 6;
            GameState.menuSelection[1] = 6;
        }
        try
        {
            Thread.sleep(50L);
        }
        catch(Exception exception) { }
        if(GameState.menuVisible || GameState.redrawAll || GameState.stateEntered)
        {
            if(GameState.redrawAll || GameState.stateEntered)
            {
                GameState.prepareScreen();
                if(GameState.gameInProgress)
                {
                    if(GameState.sceneId < 8)
                        GameState.drawGameBackground();
                    else
                        GameCore.renderFrame();
                } else
                {
                    GameCore.renderFrame();
                }
            }
            if(GameState.panelDirty[0] || GameState.redrawAll || GameState.stateEntered)
            {
                GameCore.setClipRect(0, 0, 320, 240);
                GameCore.drawMenuPanel(4, GameState.menuPanelStyle, 2, 1);
                int y = 40 + (LayoutConstants.headerHeight + 15);
                GameState.fonts[1].setPalette(1);
                Renderer.drawText(3, 1, 160, y, 3);
                y += LayoutConstants.rowHeight + LayoutConstants.headerGap;
                // The cursor wraps within 0 to 2 in both directions.
                if(GameState.menuCursor > 2)
                    GameState.menuCursor = 0;
                if(GameState.menuCursor < 0)
                    GameState.menuCursor = 2;
                // Two columns of three options each
                for(int row = 0; row < 3; row++)
                {
                    drawOption(27, y, row);
                    drawOption(168, y, row + 3);
                    y += LayoutConstants.rowHeight;
                }

                GameState.panelDirty[0] = false;
            }
        }
        // The flag is recorded before input is handled, so it reflects the selection from the last
        // frame.
        GameState.transitionFlag = GameState.menuSelection[0] != 0;
        GameState.inputConsumed = false;
        // Cases 1, 4 and 5 all lead to state 46.
        if(GameState.handleMenuInput(0, GameState.menuTextIds.length, 11, 12, true))
            switch(GameState.menuSelection[0])
            {
            case 0:
                GameState.transitionFlag = true;
                Renderer.changeState(44);
            break;

            case 1:
                Renderer.changeState(46);
            break;

            case 2:
                Renderer.changeState(18);
            break;

            case 3:
                Renderer.changeState(48);
            break;

            case 4:
                Renderer.changeState(46);
            break;

            case 5:
                Renderer.changeState(46);
            break;
            }
        // A negative key state means the key is pressed; here it returns the same way as option 0.
        if(GameState.keyStates[18] < 0)
        {
            GameState.transitionFlag = true;
            Renderer.changeState(44);
        }
    }

    // Scales a 20.12 fixed-point value to a non-negative integer
    static final int toScaledAbs(int value)
    {
        if(value == 0)
            return 0;
        int scaled;
        // Both branches scale by a ratio before dropping 12 fractional bits. For example, 4096
        // (1.0) becomes 4096 * 36 / 10 >> 12 = 3, or 4096 * 2237 / 1000 >> 12 = 2. The
        // multiplication happens before the division, so a large input can overflow int before the
        // shift.
        if(GameState.alternateScale)
            scaled = (value * 36) / 10 >> 12;
        else
            scaled = (value * 2237) / 1000 >> 12;
        // The absolute value is taken after the shift, so a small negative input rounds toward
        // negative infinity before the sign is dropped. For example, -1 >> 12 is -1, which returns
        // 1.
        return Math.abs(scaled);
    }

    private static void drawOption(int x, int y, int index)
    {
        if(GameState.menuSelection[0] == index)
        {
            GameState.drawButton(125, 26, x, y - 13, 2181814, 9099241);
            GameState.fonts[1].setPalette(0);
        } else
        {
            GameState.drawButton(125, 26, x, y - 13, 2181814, 217477);
            GameState.fonts[1].setPalette(1);
        }
        Renderer.drawText(GameState.menuTextIds[index], 1, x + 62, y, 3);
    }

    private static void drawProgressScreen()
    {
        if(GameState.stateEntered)
        {
            GameState.menuSelection[GameState.menuLevel] = 0;
            // This second write overrides the first, so entering the screen starts with no entry
            // highlighted.
            GameState.menuSelection[GameState.menuLevel] = -1;
        }
        if(GameState.redrawAll || GameState.stateEntered)
        {
            GameFlow.swapGraphics();
            if(GameState.stateEntered)
            {
                for(int i = 0; i < GameState.newItemMarkers.length; i++)
                    GameState.newItemMarkers[i] = -1;

                for(int i = 0; i < GameState.firstSectionFlags.length; i++)
                {
                    for(int k = 0; k < GameState.firstSectionFlags[i].length; k++)
                    {
                        if(GameState.firstSectionFlags[i][k] != 1)
                            continue;
                        // This break only leaves the inner loop. The outer loop keeps scanning but
                        // can only set the same marker again.
                        GameState.newItemMarkers[0] = 0;
                        break;
                    }

                }

                // This scan starts at index 1, so element 0 never marks the second section as new.
                // The third-section scan below skips inner index 0 in the same way.
                for(int i = 1; i < GameState.secondSectionFlags.length; i++)
                    if(GameState.secondSectionFlags[i] == 1)
                    {
                        GameState.newItemMarkers[1] = 0;
                        break;
                    }

                for(int i = 0; i < GameState.thirdSectionFlags.length; i++)
                {
                    for(int k = 1; k < GameState.thirdSectionFlags[i].length; k++)
                    {
                        // Only flags for the profile selected in profileSettings[0] count here.
                        if(GameState.thirdSectionFlags[i][k][GameState.profileSettings[0]] != 1)
                            continue;
                        GameState.newItemMarkers[2] = 0;
                        break;
                    }

                }

                for(int i = 0; i < GameState.fourthSectionFlags.length; i++)
                    if(GameState.fourthSectionFlags[i] == 1)
                    {
                        GameState.newItemMarkers[3] = 0;
                        break;
                    }

                // The player name is overwritten just before the null and empty check, so the
                // check always passes here.
                GameState.playerName = "PLAYER";
                String name = "";
                if(GameState.playerName != null && GameState.playerName.length() > 0)
                    name = GameState.playerName;
                GameFlow.drawOverlay(GameState.graphics, (new StringBuffer()).append(Text.getString(299)).append(" ").append(name).toString(), 11, false, true);
                GameState.drawFramedPanel(Layout.panelX - 20, Layout.panelY - (int)(10F * Layout.scaleY), Layout.panelWidth + (int)(2.0F * Layout.scaleX), Layout.panelHeight, Layout.innerX - (int)(5F * Layout.scaleX) - 20, Layout.innerY - (int)(10F * Layout.scaleY), Layout.innerWidth + (int)(10F * Layout.scaleX), Layout.innerHeight, 0, 294843, 8974079);
                int barWidth = 320 - Layout.barMargin;
                GameState.graphics.setColor(8425345);
                GameState.graphics.fillRect((Layout.barMargin >> 1) - Layout.barOffsetX, Layout.barY, barWidth, Layout.barHeight);
                GameState.graphics.setColor(0);
                GameState.graphics.fillRect((Layout.barMargin >> 1) + 1 - Layout.barOffsetX, Layout.barInnerY, barWidth - 2, Layout.barInnerHeight);
                GameState.graphics.setColor(0xffffff);
                // progressBarWidth must be at least 2, or the width passed here is negative.
                GameState.graphics.fillRect((Layout.barMargin >> 1) + 1 - Layout.barOffsetX, Layout.barInnerY, GameState.progressBarWidth - 2, Layout.barInnerHeight);
                for(int segment = 1; segment < 8; segment++)
                {
                    GameState.graphics.setColor(8425345);
                    GameState.graphics.fillRect((Layout.barMargin >> 1) + segment * Layout.barSegmentWidth - Layout.barOffsetX, Layout.barInnerY, 1, Layout.barInnerHeight);
                }

                GameState.drawHeader(Layout.headerX, Layout.headerY);
                int top = Layout.listTop;
                for(int i = 0; i < Entries.labelIds.length; i++)
                {
                    GameState.sprites[30].drawFrame(GameState.graphics, Entries.iconFrames[i], Layout.iconX - 20, top - Layout.iconOffsetY, 0);
                    top += Layout.rowSpacing;
                }

            }
            GameFlow.restoreGraphics();
            // After a full redraw the entry list is marked dirty so that the buttons are drawn on
            // top of the fresh background in the same frame.
            GameState.panelDirty[GameState.menuLevel] = true;
            GameFlow.flushBuffer();
        }
        if(GameState.panelDirty[GameState.menuLevel])
        {
            // On later frames only the panel area is restored from the buffer before the buttons
            // are redrawn. The clip rectangle is then reset to the full 320x240 screen.
            if(!GameState.stateEntered)
            {
                GameCore.setClipRect(Layout.panelX, Layout.panelY - (int)(10F * Layout.scaleY), Layout.panelWidth + (int)(2.0F * Layout.scaleX), Layout.panelHeight);
                GameFlow.flushBuffer();
                GameCore.setClipRect(0, 0, 320, 240);
            }
            int top = Layout.listTop;
            for(int i = 0; i < Entries.labelIds.length; i++)
            {
                int palette = 1;
                if(GameState.menuSelection[GameState.menuLevel] == i)
                    palette = 0;
                if(GameState.menuSelection[GameState.menuLevel] == i)
                    GameState.drawButton(135, 18, Layout.buttonX - 10 - 20, top - 10, 2181814, 9099241);
                else
                    GameState.drawButton(135, 18, Layout.buttonX - 10 - 20, top - 10, 2181814, 217477);
                GameState.fonts[1].setPalette(palette);
                Renderer.drawText(Entries.labelIds[i], 1, Layout.buttonX - 25, top, 6);
                top += Layout.rowSpacing;
            }

            GameState.panelDirty[GameState.menuLevel] = false;
            if(GameState.currentState == 22)
            {
                // A negative mode shows no preview. Otherwise the mode indexes previewSprites, so
                // it must stay within that table.
                byte mode = GameState.profileSettings[4];
                if(mode >= 0)
                {
                    int sprite = Entries.previewSprites[mode][1];
                    GameState.sprites[sprite].setPalette(0);
                    if(mode == 1)
                        GameState.sprites[sprite].drawFrame(GameState.graphics, 1, Layout.previewX + Layout.previewWidth + 20, Layout.previewY + 36, 0);
                    else
                    if(mode == 2)
                        GameState.sprites[sprite].drawFrame(GameState.graphics, 1, Layout.previewX + Layout.previewInset - 60, Layout.previewY + 20, 0);
                    else
                        GameState.sprites[sprite].drawFrame(GameState.graphics, 1, Layout.previewX - 15, Layout.previewY + 30, 0);
                }
            }
            GameState.setSoftKeys(Text.getString(2), null);
            GameState.softKeysDrawn = true;
        }
        // Blink the marker next to entries that have something new
        for(int i = 0; i < Entries.labelIds.length; i++)
            if(GameState.newItemMarkers[i] > -1)
                if(GameState.frameCounter % 10 < 5)
                {
                    GameState.sprites[30].drawFrame(GameState.graphics, 22, Layout.markerX - 20, Layout.listTop + i * Layout.rowSpacing + Layout.markerOffsetY, 0);
                } else
                {
                    GameCore.setClipRect(Layout.markerX - 20, Layout.listTop + i * Layout.rowSpacing + Layout.markerOffsetY, GameState.sprites[30].getFrameWidth(22), GameState.sprites[30].getFrameHeight(22));
                    GameFlow.flushBuffer();
                    GameCore.setClipRect(0, 0, 320, 240);
                }

        if(GameState.handleMenuInput(GameState.menuLevel, Entries.labelIds.length, 11, 12, true))
            GameFlow.followLink(GameState.menuSelection[GameState.menuLevel]);
        if(GameState.keyStates[18] < 0)
        {
            // The current sound on channel 0 is stopped only when its priority is at least that of
            // sound 15, and then sound 15 plays.
            if(Text.isChannelPlaying(0) && GameState.soundPriorities[Text.channelSounds[0]] >= GameState.soundPriorities[15])
                Text.stopChannel(0);
            if(!Text.isChannelPlaying(0) && GameState.musicEnabled)
                Text.playSound(15, 0, 1);
            GameFlow.goBack();
        }
    }

    private static void drawRankings()
    {
        if(GameState.stateEntered)
        {
            GameState.rowDirtyMask = -1;
            GameState.rankingsFinished = false;
            GameState.bannerTimer = 0L;
            GameState.countUpValues[0][0] = 0;
            // Rows 1 to 8 count up to the prize for the entry in that position. Row 0 and row 9
            // keep whatever target is already stored in them.
            for(int i = 1; i <= 8; i++)
            {
                GameState.countUpValues[i][0] = 0;
                GameState.countUpValues[i][1] = GameState.prizeAmounts[GameState.entryTable[i][2]];
            }

            GameFlow.swapGraphics();
            GameFlow.drawOverlay(GameState.graphics, Text.getString(312), 13, false, true);
            GameState.drawFramedPanel(Layout.resultPanelX, Layout.resultPanelY, Layout.resultPanelWidth, Layout.resultPanelHeight, 0, 0, 0, 0, 8974079, 294843, 0);
            int titleId = 410;
            int subtitleY = LayoutConstants.subtitleY;
            if(GameState.hasStageResult)
            {
                titleId = 409;
                if(GameState.stageType != 5)
                {
                    int placement = GameState.placement;
                    GameState.fonts[2].getFrameWidth(placement + 2);
                    GameState.graphics.setColor(0xffffff);
                    GameState.graphics.fillRect(160 - (Layout.titleBarWidth >> 1), LayoutConstants.titleBarY + 2, Layout.titleBarWidth, Layout.titleBarHeight);
                    GameState.fonts[1].setPalette(0);
                    Renderer.drawText(placement + 444, 1, 160, LayoutConstants.titleBarY, 17);
                    subtitleY = LayoutConstants.subtitleYLow;
                } else
                {
                    GameState.graphics.setColor(0xffffff);
                    GameState.graphics.fillRect(160 - (Layout.titleBarWidth >> 1), LayoutConstants.titleBarY + 2, Layout.titleBarWidth, Layout.titleBarHeight);
                    GameState.fonts[1].setPalette(0);
                    Renderer.drawText(365, 1, 160, LayoutConstants.titleBarY, 17);
                    subtitleY = LayoutConstants.subtitleYLow;
                }
            }
            GameState.fonts[1].setPalette(1);
            GameState.drawString(Text.getString(titleId), 1, 160, subtitleY, 17);
            GameFlow.restoreGraphics();
        }
        GameFlow.flushBuffer();
        GameState.fonts[0].setPalette(1);
        // Rows count up one after another; the last row is shown only for stage type 5
        for(int row = 0; row < 10; row++)
        {
            // Row 9 is only processed when the stage type is 5 and there is a stage result.
            // Otherwise the loop still reaches row 9 and marks the rankings as finished.
            if(row != 9 || GameState.stageType == 5 && GameState.hasStageResult)
            {
                // The low 16 bits of rowDirtyMask flag row labels that still need drawing. Bits 16
                // and up flag value cells. Setting the mask to -1 on entry marks every row dirty.
                if((GameState.rowDirtyMask & 1 << row) != 0)
                {
                    GameFlow.swapGraphics();
                    GameState.drawTextById(row + 448, 0, LayoutConstants.rankLabelX, LayoutConstants.rankTop + row * LayoutConstants.rankSpacing, 20, false);
                    GameFlow.restoreGraphics();
                    GameState.rowDirtyMask &= ~(1 << row);
                }
                if((GameState.rowDirtyMask & 1 << row + 16) != 0)
                    GameState.drawStringBuffered(formatMoney(GameState.countUpValues[row + 0][0]), 0, LayoutConstants.rankValueX, LayoutConstants.rankTop + row * LayoutConstants.rankSpacing, 24, false);
                // The step size is one twentieth of the row's target, so a row reaches its target
                // in about 20 frames. The loop stops at the first row that is still counting,
                // which makes the rows fill in order. A target below 20 gives a step of 0; what
                // that does depends on advanceCapped.
                if(!advanceCapped(GameState.countUpValues[row + 0], GameState.countUpValues[row + 0][1] / 20))
                    break;
                GameFlow.swapGraphics();
                GameState.drawStringBuffered(formatMoney(GameState.countUpValues[row + 0][0]), 0, LayoutConstants.rankValueX, LayoutConstants.rankTop + row * LayoutConstants.rankSpacing, 24, false);
                GameFlow.restoreGraphics();
                GameState.rowDirtyMask &= ~(1 << row + 16);
            }
            // This is only reached when every earlier row has finished counting, because an
            // unfinished row breaks out of the loop first.
            if(row == 9)
                GameState.rankingsFinished = true;
        }

        if(GameState.rankingsFinished)
        {
            GameState.fonts[1].setPalette(1);
            GameState.drawString(Text.getString(376), 1, LayoutConstants.totalLabelX, LayoutConstants.totalY - 3, 20);
            GameState.drawString(formatMoney(GameState.totalMoney), 1, LayoutConstants.totalValueX, LayoutConstants.totalY - 3, 24);
        }
        // The code continues only when key 15, 19 or 6 is pressed; a negative key state means
        // pressed.
        if(GameState.keyStates[15] >= 0 && GameState.keyStates[19] >= 0 && GameState.keyStates[6] >= 0)
            return;
        if(GameState.rankingsFinished)
        {
            Renderer.clearInput();
            if(GameState.resultMode == 0)
            {
                if(GameState.earnedPoints > 0)
                {
                    Renderer.changeState(38);
                } else
                {
                    Renderer.changeState(39);
                    GameState.listOffset = 0;
                    GameState.listCursor = 0;
                }
            } else
            if(GameState.resultMode == 1)
            {
                Renderer.changeState(61);
                GameState.menuLevel = 1;
                GameState.returnState = 27;
            }
        } else
        {
            // Skip the count-up and show the final values at once
            if(GameState.musicEnabled)
                GameState.playEffect(16, 0, 1);
            // A step of 0 is passed for every row here so that each row shows its final value at
            // once, and the next key press can then leave the screen.
            for(int row = 0; row < 10; row++)
                advanceCapped(GameState.countUpValues[row + 0], 0);

            GameState.rankingsFinished = true;
        }
    }

    private static void drawResultScreen()
    {
        if(GameState.stateEntered || GameState.resultDirty)
        {
            if(GameState.jingleEnabled && GameState.stateEntered)
                GameState.playEffect(32, 0, 1);
            GameState.resultDirty = false;
            GameFlow.swapGraphics();
            GameState.bannerTimer = 0L;
            GameState.bonusSlideX = 0;
            GameState.countingUp = true;
            GameFlow.drawOverlay(GameState.graphics, Text.getString(312), 13, false, true);
            GameState.drawFramedPanel(Layout.resultPanelX, Layout.resultPanelY, Layout.resultPanelWidth, Layout.resultPanelHeight, 0, 0, 0, 0, 8974079, 294843, 0);
            int subtitleY;
            if(GameState.stageType != 5)
            {
                int placement = GameState.placement;
                GameState.fonts[2].getFrameWidth(placement + 2);
                GameState.graphics.setColor(0xffffff);
                GameState.graphics.fillRect(160 - (Layout.titleBarWidth >> 1), LayoutConstants.titleBarY + 2, Layout.titleBarWidth, Layout.titleBarHeight);
                GameState.fonts[1].setPalette(0);
                Renderer.drawText(placement + 444, 1, 160, LayoutConstants.titleBarY, 17);
                subtitleY = LayoutConstants.subtitleYLow;
            } else
            {
                GameState.graphics.setColor(0xffffff);
                GameState.graphics.fillRect(160 - (Layout.titleBarWidth >> 1), LayoutConstants.titleBarY + 2, Layout.titleBarWidth, Layout.titleBarHeight);
                GameState.fonts[1].setPalette(0);
                Renderer.drawText(365, 1, 160, LayoutConstants.titleBarY, 17);
                subtitleY = LayoutConstants.subtitleYLow;
            }
            GameState.fonts[1].setPalette(1);
            GameState.drawString(Text.getString(409), 1, 160, subtitleY, 17);
            GameState.fonts[0].setPalette(1);
            Renderer.drawText(431, 0, Layout.pointsLabelX, Layout.pointsLabelY, 17);
            int hundreds = GameState.earnedPoints / 100;
            int tens = GameState.earnedPoints % 100 / 10;
            int ones = GameState.earnedPoints % 10;
            int hundredsWidth = GameState.fonts[2].getFrameWidth(hundreds + 1);
            int tensWidth = GameState.fonts[2].getFrameWidth(tens + 1);
            int onesWidth = GameState.fonts[2].getFrameWidth(ones + 1);
            GameState.fonts[2].setPalette(0);
            int startX;
            int tensX;
            int onesX;
            // Center the digits; the hundreds digit is left out when zero
            if(hundreds > 0)
            {
                // When the hundreds digit is shown, the three digit widths plus two gaps are
                // centred in the 320-pixel width. The subtraction binds before the shift, so this
                // is (320 - total) / 2.
                startX = 320 - (hundredsWidth + tensWidth + onesWidth + (Layout.digitSpacing << 1)) >> 1;
                GameState.fonts[2].drawFrame(GameState.graphics, hundreds + 1, startX, Layout.digitY, 0);
            } else
            {
                startX = (320 - (tensWidth + onesWidth + Layout.digitSpacing)) >> 1;
                // A negative width cancels the gap that follows it, so tensX falls on startX when
                // there is no hundreds digit.
                hundredsWidth = -Layout.digitSpacing;
            }
            tensX = startX + hundredsWidth + Layout.digitSpacing;
            onesX = tensX + tensWidth + Layout.digitSpacing;
            GameState.fonts[2].drawFrame(GameState.graphics, tens + 1, tensX, Layout.digitY, 0);
            GameState.fonts[2].drawFrame(GameState.graphics, ones + 1, onesX, Layout.digitY, 0);
            GameState.fonts[0].setPalette(1);
            if(GameState.profileSettings[4] == 2)
                GameState.drawString((new StringBuffer()).append("+(").append(GameState.bonusPoints).append(")").toString(), 0, onesX + GameState.fonts[2].getFrameWidth(ones + 1), Layout.digitY + GameState.fonts[2].getFrameHeight(ones + 1), 32);
            int plusX = startX - Layout.digitSpacing;
            GameState.fonts[0].setPalette(1);
            GameState.drawString("+", 0, plusX, Layout.plusY, 24);
            GameFlow.restoreGraphics();
        }
        GameFlow.flushBuffer();
        GameState.drawString(String.valueOf(GameState.level), 1, Layout.levelTextX, Layout.levelTextY, 17);
        // The level index is capped at 29, so a level of 30 or more reuses the last threshold pair
        // and the bar stays inside the table.
        int levelIndex = GameState.level >= 30 ? 29 : GameState.level;
        int barWidth = 320 - Layout.barMargin;
        // The bar is sized by progress inside the current level: the fill is proportional to
        // experience minus the previous threshold, over the gap between the two thresholds. With a
        // bar of 280 pixels, thresholds of 100 and 200, and 150 experience, the fill is 280 * 50 /
        // 100 = 140. This needs level to be at least 1, or the index goes to -1. Two equal
        // thresholds would divide by zero.
        int fillWidth = (barWidth * (GameState.experience - GameState.levelThresholds[levelIndex - 1])) / (GameState.levelThresholds[levelIndex] - GameState.levelThresholds[levelIndex - 1]);
        GameState.graphics.setColor(8425345);
        GameState.graphics.fillRect((Layout.barMargin >> 1) - Layout.barOffsetX, Layout.barY, barWidth, Layout.barHeight);
        GameState.graphics.setColor(0);
        GameState.graphics.fillRect((Layout.barMargin >> 1) + 1 - Layout.barOffsetX, Layout.barInnerY, barWidth - 2, Layout.barInnerHeight);
        GameState.graphics.setColor(0xffffff);
        GameState.graphics.fillRect((Layout.barMargin >> 1) + 1 - Layout.barOffsetX, Layout.barInnerY, GameState.progressBarWidth - 2, Layout.barInnerHeight);
        if(GameState.progressBarWidth < fillWidth && GameState.countingUp)
        {
            int frameCount = GameState.sprites[30].getFrameCount(0);
            GameState.sprites[30].drawAnimationFrame(GameState.graphics, 0, GameState.animationTick % frameCount, GameState.progressBarWidth, Layout.barInnerY, 0);
        }
        for(int segment = 1; segment < 8; segment++)
        {
            GameState.graphics.setColor(8425345);
            GameState.graphics.fillRect((Layout.barMargin >> 1) + segment * Layout.barSegmentWidth - Layout.barOffsetX, Layout.barInnerY, 1, Layout.barInnerHeight);
        }

        if(GameState.profileSettings[4] == 2)
        {
            GameState.sprites[29].setPalette(0);
            GameState.sprites[29].drawFrame(GameState.graphics, 0, GameState.bonusSlideX - 195, Layout.bonusY, 0);
        }
        GameState.fonts[0].setPalette(0);
        int shownLevel = GameState.level >= 30 ? 29 : GameState.level;
        int current = GameState.levelThresholds[shownLevel - 1] + GameState.experienceShown;
        int target = GameState.levelThresholds[shownLevel];
        String progressText;
        if(GameState.profileSettings[4] != 2)
            progressText = (new StringBuffer()).append(Text.getString(431)).append(": ").append(current).append("/").append(target).toString();
        else
            progressText = (new StringBuffer()).append(Text.getString(431)).append(":\n").append(current).append("/").append(target).toString();
        GameState.drawString(progressText, 0, Layout.progressTextX, Layout.progressTextY, 17);
        if(GameState.countingUp)
        {
            // A level-up stops the count only when the animation has finished, and then a 4096
            // banner timer starts.
            if(advanceAnimation() && GameState.leveledUp)
            {
                if(GameState.jingleEnabled)
                    GameState.playEffect(32, 0, 1);
                GameState.countingUp = false;
                GameState.bannerTimer = 4096L;
            }
        } else
        if(GameState.bannerTimer >= 0L)
        {
            GameState.graphics.setColor(0);
            GameState.drawFramedPanel(Layout.bannerX, Layout.bannerY, Layout.bannerWidth, Layout.bannerHeight, 0, 0, 0, 0, 8974079, 294843, 0);
            GameState.fonts[0].setPalette(1);
            Renderer.drawText(432, 0, 160, Layout.bannerTextY, 17);
            if(GameState.level >= 10)
            {
                // Two-digit levels draw the tens digit to the left of centre and the ones digit
                // from x=162. Font frames are offset by 1 from the digit value.
                int digit = 1 + GameState.level / 10;
                int x = 160 - GameState.fonts[2].getFrameWidth(digit) - 2;
                GameState.fonts[2].drawFrame(GameState.graphics, digit, x, Layout.bannerDigitY, 0);
                digit = 1 + GameState.level % 10;
                GameState.fonts[2].drawFrame(GameState.graphics, digit, 162, Layout.bannerDigitY, 0);
            } else
            {
                int digit = 1 + GameState.level;
                int x = 320 - GameState.fonts[2].getFrameWidth(digit) >> 1;
                GameState.fonts[2].drawFrame(GameState.graphics, digit, x, Layout.bannerDigitY, 0);
            }
            // The timer is clamped at 0 instead of going negative, so the banner stays until a key
            // press moves on.
            if(GameState.bannerTimer - (long)GameState.frameTime > 0L)
                GameState.bannerTimer -= GameState.frameTime;
            else
                GameState.bannerTimer = 0L;
        }
        if(GameState.keyStates[15] >= 0 && GameState.keyStates[19] >= 0 && GameState.keyStates[6] >= 0)
            return;
        updateProgress();
        advanceAnimation();
        // Without a level-up, a key press saves and leaves at once.
        if(GameState.leveledUp)
        {
            // The first press completes the count and the bonus slide, a second press clears the
            // banner, and a third press saves and leaves.
            if(GameState.countingUp || GameState.profileSettings[4] == 2 && GameState.bonusSlideX < Layout.bonusTargetX)
            {
                GameState.bonusSlideX = Layout.bonusTargetX;
                GameState.countingUp = false;
                if(GameState.leveledUp)
                    GameState.bannerTimer = 4096L;
                else
                    GameState.bannerTimer = -1L;
            } else
            if(GameState.bannerTimer > 0L)
                GameState.bannerTimer = 0L;
            else
            if(GameState.bannerTimer <= 0L && !GameState.countingUp)
            {
                // Progress is saved before the unlock checks and before the state change, so the
                // unlock checks see the saved values.
                GameState.saveProgress();
                checkUnlocks();
                checkUnlocks2();
                Renderer.clearInput();
                Renderer.changeState(39);
                GameState.listOffset = 0;
                GameState.listCursor = 0;
                if(GameState.musicEnabled)
                    GameState.playEffect(16, 0, 1);
            }
        } else
        {
            GameState.saveProgress();
            checkUnlocks();
            checkUnlocks2();
            Renderer.clearInput();
            Renderer.changeState(39);
            GameState.listOffset = 0;
            GameState.listCursor = 0;
            if(GameState.musicEnabled)
                GameState.playEffect(16, 0, 1);
        }
    }

}
