import javax.microedition.lcdui.Image;

public final class GameScreens {
    // Adds amount to progress[0], capped at progress[1]; returns true once the cap is reached.
    private static boolean advanceCapped(int[] progress, int amount) {
        // A zero or negative amount counts as finishing at once, so progress jumps straight to the
        // cap and reports done.
        if (amount <= 0) {
            progress[0] = progress[1];
            return true;
        }
        // Example: progress {70, 100} plus 40 gives 110, which is clamped to 100 and returns true.
        // Plus 20 instead gives 90 and returns false.
        progress[0] += amount;
        if (progress[0] >= progress[1]) {
            progress[0] = progress[1];
            return true;
        }
        return false;
    }

    // Draws the selected tab with its options and stats, and handles tab navigation, selection and purchases.
    private static void updateMenu() {
        // selectedTab equal to categoryIcons.length selects the results tab handled in the else branch.
        // Every other value indexes the per-tab arrays.
        if (GameState.selectedTab != GameState.categoryIcons.length) {
            byte slot = GameState.gameSettings[0];
            int rowY = Layout.swatchTop;
            byte optionCount = GameState.tabSizes[GameState.selectedTab];
            drawResultsList(GameState.selectedTab);
            // A key counts as pressed when its entry is negative. Moving left from tab 0 wraps to
            // the results tab.
            if (GameState.keys[13] < 0 || GameState.keys[5] < 0) {
                GameState.skipLeftInput = true;
                GameState.autoScrollPending = true;
                if (GameState.selectedTab < 1) {
                    GameState.selectedTab = GameState.categoryIcons.length;
                } else {
                    GameState.selectedTab--;
                }

                GameFlow.leaveSubmenu();
            }

            if (GameState.keys[14] < 0 || GameState.keys[7] < 0) {
                GameState.forceRightInput = true;
                GameState.autoScrollPending = true;
                if (GameState.selectedTab >= GameState.categoryIcons.length) {
                    GameState.selectedTab = 0;
                } else {
                    GameState.selectedTab++;
                }

                GameFlow.leaveSubmenu();
            }

            // On a fresh draw, the current choice for tabs 0 and 1 is stored. The cancel key can
            // then restore it after the cursor has previewed other swatches.
            if (GameState.stateEntered) {
                if (GameState.selectedTab == 0) {
                    GameState.savedValue = GameState.carConfig[GameState.gameSettings[0]][0];
                }

                if (GameState.selectedTab == 1) {
                    GameState.savedValue = GameState.carConfig[GameState.gameSettings[0]][1];
                }
            }

            if (GameState.menuDirty[GameState.menuDepth] || GameState.stateEntered || !GameState.tabScreenDrawn) {
                if (GameState.stateEntered) {
                    // A full redraw puts the cursor back on the option currently assigned to this
                    // slot.
                    GameState.menuSelection[GameState.menuDepth] = GameState.carConfig[slot][GameState.selectedTab];
                }

                if (GameState.selectedTab != 0 && GameState.selectedTab != 1) {
                    GameState.drawPanel(Layout.optionPanelX, Layout.optionPanelY, Layout.optionPanelWidth, Layout.optionPanelHeight, 0, 0, 0, 0, 8974079, 294843, 0);
                } else {
                    GameState.drawPanel(Layout.optionPanelX, Layout.optionPanelY + 12, Layout.optionPanelWidth, Layout.optionPanelHeight, 0, 0, 0, 0, 8974079, 294843, 0);
                }

                if (GameState.selectedTab == 0) {
                    rowY += 10;
                    int swatchLeft = Layout.swatchX;
                    GameState.drawPanel(Layout.optionPanelX, Layout.optionPanelY + 12, Layout.optionPanelWidth, Layout.optionPanelHeight, 0, 0, 0, 0, 8974079, 294843, 0);

                    for(int index = 0; index < GameState.carColors[slot].length; ++index) {
                        if (index == GameState.menuSelection[GameState.menuDepth]) {
                            GameState.graphics.setColor(5560319);
                            GameState.graphics.fillRect(swatchLeft - Layout.swatchBorder, rowY - Layout.swatchBorder, Layout.swatchWidth + (Layout.swatchBorder << 1), Layout.swatchHeight + (Layout.swatchBorder << 1));
                        }

                        GameState.graphics.setColor(GameState.carColors[slot][index]);
                        GameState.graphics.fillRect(swatchLeft, rowY, Layout.swatchWidth, Layout.swatchHeight);
                        rowY += Layout.swatchPitch - 4;
                    }
                } else if (GameState.selectedTab == 1) {
                    rowY += 10;
                    int swatchLeft = Layout.swatchX;
                    GameState.drawPanel(Layout.optionPanelX, Layout.optionPanelY + 12, Layout.optionPanelWidth, Layout.optionPanelHeight, 0, 0, 0, 0, 8974079, 294843, 0);

                    for(int index = 0; index < Palette.palette.length; ++index) {
                        if (index == GameState.menuSelection[GameState.menuDepth]) {
                            GameState.graphics.setColor(5560319);
                            GameState.graphics.fillRect(swatchLeft - Layout.swatchBorder, rowY - Layout.swatchBorder, Layout.swatchWidth + (Layout.swatchBorder << 1), Layout.swatchHeight + (Layout.swatchBorder << 1));
                        }

                        GameState.graphics.setColor(Palette.palette[index]);
                        GameState.graphics.fillRect(swatchLeft, rowY, Layout.swatchWidth, Layout.swatchHeight);
                        rowY += Layout.swatchPitch - 4;
                    }
                } else if (GameState.selectedTab != GameState.categoryIcons.length && !GameState.autoScrollPending) {
                    for(int index = 0; index < optionCount; ++index) {
                        int rowCenterY = Layout.optionPanelY + (Layout.optionPanelHeight >> 1) + 2;
                        if (GameState.menuSelection[GameState.menuDepth] == index) {
                            if (GameState.selectedTab != 0 && GameState.selectedTab != 1) {
                                String label;
                                if (GameState.menuSelection[GameState.menuDepth] == 0) {
                                    label = Text.getString(386);
                                } else if (GameState.selectedTab == 1) {
                                    label = Text.getString(GameState.categoryTexts[GameState.selectedTab][index]) + " " + index;
                                } else {
                                    label = Text.getString(GameState.categoryTexts[GameState.selectedTab][index]);
                                }

                                GameState.drawPanel(Layout.optionPanelX, Layout.optionPanelY, Layout.optionPanelWidth, Layout.optionPanelHeight, 0, 0, 0, 0, 8974079, 294843, 0);
                                GameState.fonts[0].setCurrentPalette(1);
                                // The label is drawn in the other style when the default option is
                                // assigned and under the cursor, or when the option's state is
                                // anything other than 0 or 1.
                                if (GameState.carConfig[slot][GameState.selectedTab] == 0 && GameState.menuSelection[GameState.menuDepth] == 0 || GameState.unlockStates[GameState.selectedTab][GameState.menuSelection[GameState.menuDepth]][GameState.gameSettings[0]] != 0 && GameState.unlockStates[GameState.selectedTab][GameState.menuSelection[GameState.menuDepth]][GameState.gameSettings[0]] != 1) {
                                    GameState.drawString(label, 0, 160, rowCenterY, 3);
                                } else {
                                    GameState.drawString(label, 0, Layout.optionTextX, rowCenterY, 6);
                                }

                                // State 1 marks an option that can be bought, so its price is
                                // shown. Stored costs are in thousands: a cost of 25 shows as
                                // 25000.
                                if (GameState.unlockStates[GameState.selectedTab][index][GameState.gameSettings[0]] == 1) {
                                    GameState.drawString(formatMoney(GameState.costs[GameState.selectedTab][index][0] * 1000), 0, Layout.priceX, rowCenterY, 10);
                                }
                            }

                            // Option 0 of a tab never gets a lock or price marker. State 0 shows
                            // the lock frame, and state 1 shows a marker that blinks five frames
                            // on and five frames off.
                            if (index > 0 && GameState.selectedTab > 1) {
                                if (GameState.unlockStates[GameState.selectedTab][index][GameState.gameSettings[0]] == 0) {
                                    GameState.sprites[30].drawFrame(GameState.graphics, 18, Layout.lockIconX, rowCenterY + Layout.iconOffsetY, 0);
                                } else if (GameState.unlockStates[GameState.selectedTab][index][GameState.gameSettings[0]] == 1 && GameState.frameCount % 10 < 5) {
                                    GameState.sprites[30].drawFrame(GameState.graphics, 22, Layout.lockIconX, rowCenterY - 6, 0);
                                }
                            }
                        }
                    }
                }

                if (!GameState.buyDialogOpen) {
                    GameState.sprites[47].drawFrame(GameState.graphics, 9, 15, Layout.tabArrowY, 0);
                    GameState.sprites[47].drawFrame(GameState.graphics, 11, 283, Layout.tabArrowY, 0);
                }

                if (GameState.selectedTab != 0 && GameState.selectedTab != 1) {
                    if (!GameState.buyDialogOpen) {
                        GameState.sprites[47].drawFrame(GameState.graphics, 15, Layout.optionPanelX - 20, Layout.optionPanelY + (Layout.optionPanelHeight >> 1) - 6, 0);
                        GameState.sprites[47].drawFrame(GameState.graphics, 15, Layout.optionPanelX + 20 + Layout.optionPanelWidth, Layout.optionPanelY + (Layout.optionPanelHeight >> 1) - 6, 1);
                    }
                } else if (GameState.gameSettings[0] != 3 || GameState.selectedTab != 0) {
                    GameState.sprites[47].drawFrame(GameState.graphics, 19, Layout.centerX, Layout.optionPanelY + 2, 2);
                    GameState.sprites[47].drawFrame(GameState.graphics, 19, Layout.centerX, Layout.optionPanelY + 15 + Layout.optionPanelHeight, 0);
                }

                GameFlow.restoreGraphics();
                GameState.menuDirty[GameState.menuDepth] = false;
                GameState.tabScreenDrawn = false;
            }

            if (!GameState.autoScrollPending) {
                for(int index = 0; index < optionCount; ++index) {
                    if (GameState.menuSelection[GameState.menuDepth] == index) {
                        int rowCenterY = Layout.optionPanelY + (Layout.optionPanelHeight >> 1) + 2;
                        if (index > 0 && GameState.selectedTab > 1 && GameState.unlockStates[GameState.selectedTab][index][GameState.gameSettings[0]] == 1) {
                            if (GameState.frameCount % 10 < 5) {
                                GameState.sprites[30].drawFrame(GameState.graphics, 22, Layout.lockIconX, rowCenterY - 6, 0);
                            } else {
                                GameState.graphics.setColor(294843);
                                GameState.graphics.fillRect(Layout.lockIconX, rowCenterY - 6, 17, 10);
                            }
                        }
                    }
                }
            }

            // The stats box is repainted on the first pass, while navigating, or when a redraw is
            // forced. Otherwise the earlier drawing stays on screen.
            if (!GameState.tabScreenDrawn || GameState.autoScrollPending || GameState.stateEntered || GameState.forceRedraw) {
                if (GameState.menuDirty[GameState.menuDepth] || GameState.stateEntered || GameState.forceRedraw || !GameState.tabScreenDrawn) {
                    GameFlow.drawBackBuffer();
                }

                GameState.graphics.setColor(294843);
                GameState.graphics.fillRect(Layout.statsPanelX + 115, Layout.statsPanelY + 4, Layout.statsPanelWidth - 130, Layout.statsPanelHeight - 8);
                int tabCount = GameState.categoryIcons.length + 1;
                int iconX = Layout.menuStartX + GameState.resultScrollOffset;
                int firstTab = GameState.selectedTab - 2;

                for(int tab = firstTab; tab < firstTab + 5; ++tab) {
                    // The list holds one extra tab past the last entry of categoryIcons, which shows the
                    // results list. The modulo wraps the five visible icons around both ends.
                    // Example: with 6 tabs, tabCount is 7, and selectedTab 0 gives firstTab -2, so
                    // the first icon is tab 5.
                    int tabIndex = (tabCount + tab) % tabCount;
                    if (GameState.carInfo[slot][5] < 0 && tabIndex == 1) {
                        // Skipping tab 1 pushes firstTab forward. The loop bound is read again on
                        // each pass, so five icons are still drawn.
                        ++firstTab;
                    } else {
                        if (tabIndex > 1 && tabIndex < GameState.unlockStates.length) {
                            for(int option = 1; option < GameState.unlockStates[tabIndex].length; ++option) {
                                // The blinking "available" marker is only drawn on the frame where
                                // timer equals 30. Only one marker is drawn per tab, because of
                                // the break.
                                if (GameState.unlockStates[tabIndex][option][GameState.gameSettings[0]] == 1 && GameState.timer == 30) {
                                    GameState.sprites[30].drawFrame(GameState.graphics, 22, iconX + Layout.tabIconOffsetX, Layout.tabIconY, 0);
                                    break;
                                }
                            }
                        }

                        iconX += Layout.slotSpacing;
                    }
                }

                short[] levels = GameState.carStats[GameState.gameSettings[0]];
                // previewBonuses is built from the last previewed choices and currentBonuses from the assigned
                // ones. Each bar then compares the current value with the previewed one.
                Renderer.computeStats(GameState.previewBonuses, GameState.displayConfig);
                Renderer.computeStats(GameState.currentBonuses, GameState.carConfig[GameState.gameSettings[0]]);
                int statY = Layout.statsStartY;

                for(int stat = 0; stat < 4; ++stat) {
                    GameState.fonts[0].setCurrentPalette(1);
                    // statValue takes a 1-based stat number, so stat index 0 is passed as 1.
                    int oldValue = Renderer.statValue(levels[stat], stat + 1, GameState.currentBonuses);
                    int newValue = Renderer.statValue(levels[stat], stat + 1, GameState.previewBonuses);
                    drawBar(oldValue, newValue, stat, Layout.statBarX, statY);
                    int textId;
                    if (stat == 0) {
                        textId = GameState.metricUnits ? 23 : 24;
                        // Non-metric display converts by 1000/1609 using integer division.
                        // Example: 100 becomes 62.
                        int shown = !GameState.metricUnits ? newValue * 1000 / 1609 : newValue;
                        GameState.drawString(shown + " " + Text.getString(textId), 0, Layout.statValueX, statY, 20, false);
                        if (oldValue != newValue) {
                            // The palette picks the text style for the changed number: one
                            // style for an increase, the other for a decrease.
                            GameState.fonts[0].setCurrentPalette(oldValue < newValue ? 3 : 4);
                            GameState.drawString(shown + "", 0, Layout.statValueX, statY, 20, false);
                        }
                    } else if (stat == 2) {
                        textId = 24;
                        // This stat is stored in tenths. Example: 57 is shown as "5.7".
                        String valueText = newValue / 10 + "." + newValue % 10;
                        GameState.drawString(valueText + " " + Text.getString(stat + textId), 0, Layout.statValueX, statY, 20, false);
                        if (oldValue != newValue) {
                            // The mapping is reversed here compared with the other stats, so a
                            // smaller value gets the style the others use for a larger one.
                            GameState.fonts[0].setCurrentPalette(oldValue < newValue ? 4 : 3);
                            GameState.drawString(valueText, 0, Layout.statValueX, statY, 20, false);
                        }
                    } else if (stat == 1) {
                        textId = 28;
                        String valueText = Format.formatFixed(Format.toFixedPoint(newValue)).toString();
                        GameState.drawString(valueText + " " + Text.getString(textId), 0, Layout.statValueX, statY, 20, false);
                        if (oldValue != newValue) {
                            GameState.fonts[0].setCurrentPalette(oldValue < newValue ? 3 : 4);
                            GameState.drawString(valueText + "", 0, Layout.statValueX, statY, 20, false);
                        }
                    } else {
                        textId = 24;
                        GameState.drawString(newValue + " " + Text.getString(stat + textId), 0, Layout.statValueX, statY, 20, false);
                        if (oldValue != newValue) {
                            GameState.fonts[0].setCurrentPalette(oldValue < newValue ? 3 : 4);
                            GameState.drawString(newValue + "", 0, Layout.statValueX, statY, 20, false);
                        }
                    }

                    statY += Layout.statRowSpacing;
                }
            }

            if (GameState.buyDialogOpen) {
                String message = "";
                int buttonMode = 1;
                int option = GameState.menuSelection[GameState.menuDepth];
                // Prices are stored in thousands, as in the list display.
                int price = GameState.costs[GameState.selectedTab][option][0] * 1000;
                if (GameState.unlockStates[GameState.selectedTab][option][GameState.gameSettings[0]] == 1) {
                    // Only options in state 1 get a purchase prompt. If money is short, a
                    // different message is shown and buttonMode stays 1.
                    if (GameState.money >= price) {
                        message = Text.getString(9);
                        buttonMode = 0;
                        GameState.setDialogSoftKeys(true, true);
                        GameState.menuActive = false;
                        GameState.hudVisible = false;
                    } else {
                        message = Text.getString(14);
                        GameState.setDialogSoftKeys(false, true);
                        GameState.menuActive = false;
                        GameState.hudVisible = true;
                    }
                }

                int choice = GameFlow.drawMessageBox(message, buttonMode, Layout.dialogY, Layout.dialogWidth, Layout.dialogHeight);
                if (buttonMode == 0) {
                    GameState.fonts[0].setCurrentPalette(2);
                    GameState.drawString(formatMoney(price), 0, Layout.dialogPriceX, Layout.dialogPriceY + 2, 17, false);
                }

                if (choice == 1) {
                    // The steps run in this order. If any step throws, the ones already done
                    // remain and the exception is swallowed.
                    try {
                        // State 2 marks the option as owned, so it is no longer offered for sale.
                        GameState.unlockStates[GameState.selectedTab][option][GameState.gameSettings[0]] = 2;
                        GameState.carConfig[slot][GameState.selectedTab] = (byte)GameState.menuSelection[GameState.menuDepth];
                        // The price comes off the balance and is added to the running total spent.
                        GameState.money -= price;
                        GameState.moneySpent += price;
                        Renderer.saveGame();
                        // Marking the tab dirty forces a full repaint that shows the new owned
                        // state; the frame is drawn again too, with the money left.
                        GameState.menuDirty[GameState.menuDepth] = true;
                        GameState.forceRedraw = true;
                        if (GameState.soundOn) {
                            GameState.playSound(24, 0, 1);
                        }
                    } catch (Exception e) {
                    }
                }

                if (choice == 2) {
                    GameState.menuDirty[GameState.menuDepth] = true;
                }
            } else {
                GameState.hudVisible = true;
                GameState.menuActive = true;
                // Tab 0 is sized by the slot's own color list. Other tabs use tabSizes.
                if (GameState.selectedTab != GameState.categoryIcons.length && GameFlow.handleMenuInput(GameState.menuDepth, GameState.selectedTab == 0 ? GameState.carColors[slot].length : GameState.tabSizes[GameState.selectedTab], 11, 12, true)) {
                    GameState.tabScreenDrawn = false;
                    // Confirming an option in state 1 opens the purchase dialog instead of
                    // assigning it. Tab 0 never goes through purchase.
                    if (GameState.selectedTab != 0 && GameState.menuSelection[GameState.menuDepth] > 0 && GameState.unlockStates[GameState.selectedTab][GameState.menuSelection[GameState.menuDepth]][GameState.gameSettings[0]] == 1) {
                        GameState.buyDialogOpen = true;
                        GameState.buttonFocus = 1;
                    } else if (GameState.unlockStates[GameState.selectedTab][GameState.menuSelection[GameState.menuDepth]][GameState.gameSettings[0]] != 0) {
                        GameState.carConfig[slot][GameState.selectedTab] = (byte)GameState.menuSelection[GameState.menuDepth];
                        if (GameState.soundOn) {
                            GameState.playSound(24, 0, 1);
                        }

                        GameFlow.enterSubmenu(0);
                        Renderer.saveGame();
                    }
                }

                if (GameState.keys[11] < 0 || GameState.keys[3] < 0 || GameState.keys[12] < 0 || GameState.keys[9] < 0) {
                    // Moving the cursor records it as the previewed choice that previewBonuses is computed
                    // from.
                    GameState.displayConfig[GameState.selectedTab] = (byte)GameState.menuSelection[GameState.menuDepth];
                }

                // The cancel key restores the value saved at redraw for tabs 0 and 1. It then
                // resets the cursor to the assigned option before leaving.
                if (GameState.keys[18] < 0) {
                    if (GameState.selectedTab == 0 && GameState.savedValue != (byte)GameState.menuSelection[GameState.menuDepth]) {
                        GameState.carConfig[GameState.gameSettings[0]][0] = GameState.savedValue;
                    }

                    if (GameState.selectedTab == 1 && GameState.savedValue != (byte)GameState.menuSelection[GameState.menuDepth]) {
                        GameState.carConfig[GameState.gameSettings[0]][1] = GameState.savedValue;
                    }

                    GameState.menuSelection[GameState.menuDepth] = GameState.carConfig[slot][GameState.selectedTab];
                    if (GameState.soundOn) {
                        GameState.playSound(15, 0, 1);
                    }

                    GameFlow.leaveSubmenu();
                }
            }
        } else {
            drawResultsList(GameState.selectedTab);
            GameFlow.drawBackBuffer();
            if (!GameState.buyDialogOpen) {
                GameState.sprites[47].drawFrame(GameState.graphics, 9, 15, Layout.tabArrowY, 0);
                GameState.sprites[47].drawFrame(GameState.graphics, 11, 283, Layout.tabArrowY, 0);
            }

            int choice = GameFlow.drawMessageBox(Text.getString(324), 1, Layout.dialogY + 8, Layout.optionPanelWidth, Layout.optionPanelHeight);
            if (choice == 2) {
                GameState.autoScrollPending = false;
                GameState.advanceOnConfirm = false;
                if (GameState.soundOn) {
                    GameState.playSound(15, 0, 1);
                }

                GameFlow.leaveSubmenu();
            }

            // Any of these keys requests going back from the results tab.
            if (GameState.keys[15] < 0 || GameState.keys[19] < 0 || GameState.keys[6] < 0) {
                GameState.advanceOnConfirm = true;
                GameState.autoScrollPending = true;
                GameFlow.leaveSubmenu();
            }

            if (GameState.keys[13] < 0 || GameState.keys[5] < 0) {
                GameState.skipLeftInput = true;
                GameState.autoScrollPending = true;
                if (GameState.selectedTab < 1) {
                    GameState.selectedTab = GameState.categoryIcons.length;
                } else {
                    GameState.selectedTab--;
                }

                GameFlow.leaveSubmenu();
            }

            if (GameState.keys[14] < 0 || GameState.keys[7] < 0) {
                GameState.forceRightInput = true;
                GameState.autoScrollPending = true;
                // From the results tab, this check compares selectedTab + 1 with the tab count.
                if (GameState.selectedTab + 1 >= GameState.categoryIcons.length) {
                    GameState.selectedTab = 0;
                } else {
                    GameState.selectedTab++;
                }

                GameFlow.leaveSubmenu();
            }
        }

        // After a full pass the flag is set, so the next frame only updates the changing parts
        // unless navigation or a forced redraw clears it.
        if (!GameState.tabScreenDrawn || GameState.autoScrollPending || GameState.stateEntered || GameState.forceRedraw) {
            GameState.tabScreenDrawn = true;
        }

    }

    static void tick() {
        try {
            if (GameState.stateInit) {
                // On the first frame of a state, elapsedMs may cover loading time, so a fixed step
                // of 273 (about 67 ms at 4096 per second) is used instead.
                GameState.frameDelta = 273;
            } else {
                // Converts the frame's elapsed milliseconds to seconds in 12-bit fixed point, so
                // 4096 stands for one second; 50 ms gives (50 << 12) / 1000 = 204.
                GameState.frameDelta = (GameState.elapsedMs << 12) / 1000;
            }
            // The in-race states pause when entered, or when key 19 goes negative, unless the race
            // has already finished; the current state is kept in resumeState so state 44 can
            // return to it.
            if ((GameState.state == 49 || GameState.state == 59 || GameState.state == 50 || GameState.state == 53
                    || GameState.state == 52) && !GameState.raceFinished
                    && (GameState.stateInit || GameState.keys[19] < 0)) {
                // Stopping channel 0 and sleeping 100 ms lets the player release before the pause
                // music starts.
                if (Text.isPlaying(0)) {
                    Text.stop(0);
                }
                Thread.sleep(100L);
                if (GameState.resumeMusic) {
                    try {
                        if (!Text.isPlaying(0) && GameState.soundOn) {
                            Text.play(16, 0, 1);
                        }
                    } catch (Exception ex) {
                    }
                }
                // resumeState must be saved before setState(45) changes GameState.state.
                GameState.resumeState = GameState.state;
                Renderer.setState(45);
                Renderer.resetKeys();
            }
            // One branch runs per tick, chosen by the current state; subStep, stateInit and
            // stateEntered let a state spread its work over several frames.
            switch (GameState.state) {
                case 0:
                    if (GameState.subStep == 0) {
                        GameState.graphics.setColor(0);
                        GameState.graphics.fillRect(0, 0, 320, 240);
                        // Sounds are loaded once; soundIds[0] below 16 is the code's test that
                        // they are not loaded yet.
                        if (Text.soundIds[0] < 16) {
                            Text.loadSounds();
                        }
                        GameState.subStep++;
                    } else if (GameState.subStep == 1) {
                        Renderer.flushInput();
                        GameState.subStep++;
                    } else if (GameState.subStep == 2) {
                        // Waits until channel 0 falls silent before the final step calls
                        // setState(-1).
                        if (!Text.isPlaying(0)) {
                            GameState.subStep++;
                        }
                    } else {
                        Renderer.setState(-1);
                    }
                    break;
                case 1:
                    GameState.graphics.setColor(0);
                    GameState.graphics.fillRect(0, 0, 320, 240);
                    // subStep 0 only clears the screen, so one black frame is shown before loading
                    // blocks the thread.
                    if (GameState.subStep == 1) {
                        Renderer.freeResources();
                        Text.openPack("/3");
                        // This Layer is replaced on the next line by loadSprite's result.
                        GameState.splashSprite = new Layer();
                        GameState.splashSprite = GameCore.loadSprite(0, false, 0, -1);
                        // The pack is closed right after the sprite loads, so only one pack is
                        // open at a time.
                        Text.closePack();
                        GameState.loadTimer = 0;
                        GameState.loaded = true;
                        Renderer.setState(2);
                    }
                    GameState.subStep++;
                    break;
                case 2:
                    if (GameState.stateInit || GameState.needRedraw) {
                        GameCore.setClip(0, 0, 320, 240);
                        GameState.graphics.setColor(0);
                        Renderer.fillRect(0, 0, 320, 240);
                        GameState.splashSprite.drawFrame(GameState.graphics, 0, 160, 120, 0);
                        GameState.needRedraw = false;
                    }
                    // One loading step per frame
                    switch (GameState.loadStep) {
                        case 1:
                            // Display setup must come before anything that draws text or uses the
                            // buffer.
                            Device.init(GloftASP6.instance, GloftASP6.game, 320, 240);
                            Renderer.initDisplay();
                            GameState.tickCounter = 0;
                            break;
                        case 2:
                            Text.openPack("/0");
                            break;
                        case 3:
                            Text.loadData(0, -1, -1);
                            break;
                        case 4:
                            GameCore.loadTextures();
                            // Textures are read from pack "/0", which step 2 opened; the pack is
                            // closed only after both loads.
                            Text.closePack();
                            break;
                        case 5:
                            Text.openPack("/2");
                            break;
                        case 6:
                            Text.loadSection(2);
                            Text.closePack();
                            break;
                        case 7:
                            // The off-screen buffer matches the 320x240 screen used everywhere in
                            // this class.
                            GameState.bufferImage = Image.createImage(320, 240);
                            GameState.bufferGraphics = GameState.bufferImage.getGraphics();
                            break;
                        case 8:
                            // Pack "/4" stays open across steps 9 and 10 so loadPlayerSprite in step 11
                            // can read from it.
                            Text.openPack("/4");
                            break;
                        case 11:
                            GameFlow.loadPlayerSprite();
                            break;
                        case 12:
                            Text.openPack("/6");
                            // The sound is prepared while "/6" is open and preloaded after it is
                            // closed.
                            Text.prepareSound(16);
                            Text.closePack();
                            Text.preloadSound(16, 0);
                            break;
                        default:
                            break;
                    }
                    // loadTimer keeps growing while loadStep is past 13, so the splash stays up
                    // for a minimum time.
                    GameState.loadTimer += GameState.frameDelta;
                    // After the last step, the code waits until loadTimer exceeds 12288, three
                    // seconds at 4096 per second, and counts from when the splash state began.
                    if (GameState.loadStep > 13) {
                        if (GameState.loadTimer > 12288) {
                            GameState.titleIndex = 0;
                            GameState.titleText = Text.getText(2 + GameState.titleIndex);
                            // changeState(12, 14) passes through the loading screen of state 12
                            // before state 14.
                            GameState.changeState(12, 14);
                        }
                    } else {
                        GameState.loadStep++;
                    }
                    break;
                case 4:
                case 7: {
                    // Maps key slot indices to the key codes expected by Device.handleKey; a slot
                    // left unset maps to 0.
                    GameState.keyCodeMap = new byte[20];
                    GameState.keyCodeMap[0] = 0;
                    GameState.keyCodeMap[11] = 21;
                    GameState.keyCodeMap[12] = 32;
                    GameState.keyCodeMap[13] = 23;
                    GameState.keyCodeMap[14] = 24;
                    GameState.keyCodeMap[15] = 25;
                    GameState.keyCodeMap[3] = 21;
                    GameState.keyCodeMap[5] = 23;
                    GameState.keyCodeMap[6] = 25;
                    GameState.keyCodeMap[7] = 24;
                    GameState.keyCodeMap[9] = 32;
                    GameState.keyCodeMap[16] = 0;
                    GameState.keyCodeMap[18] = 26;
                    GameState.keyCodeMap[19] = 25;
                    String text = Text.getString(296);
                    // State 7 is the intro and does not stop what is already playing; state 4
                    // stops all sound first.
                    if (GameState.state != 7) {
                        GameCore.stopAll();
                    }
                    int next;
                    // State 4 shows text input and goes on to state 6; state 7 shows the intro and
                    // goes on to state 8.
                    if (GameState.state == 4) {
                        Device.showText(text, 0);
                        next = 6;
                        GameState.textInputActive = true;
                        // Input is flushed so the key that opened this screen is not typed into
                        // the text field.
                        Renderer.flushInput();
                    } else {
                        Device.showIntro();
                        next = 8;
                    }
                    Renderer.setState(next);
                    break;
                }
                case 6:
                case 8: {
                    byte keyCode = 0;
                    // The last slot with keys[i] == 1 wins; if no key is newly pressed, keyCode stays 0.
                    for (int i = 0; i != GameState.keyCodeMap.length; i++) {
                        if (GameState.keys[i] == 1) {
                            keyCode = GameState.keyCodeMap[i];
                        }
                    }
                    Device.paint(GameState.graphics);
                    if (Device.handleKey(keyCode)) {
                        // The map is only needed while the Device screen is shown, so it is
                        // dropped once handleKey reports done.
                        GameState.keyCodeMap = null;
                        if (GameState.state == 8) {
                            // the key that ended the page is not released into the main menu
                            Renderer.resetKeys();
                            Renderer.setState(16);
                        } else {
                            GameState.changeState(12, 16);
                        }
                    }
                    break;
                }
                // State 12 is the loading screen used between screens; nextState says where it
                // goes, and splashMode draws the splash sprite instead of the menu background.
                case 12:
                    if (GameState.stateInit) {
                        GameState.menuSelection[0] = 0;
                        if (!GameState.splashMode) {
                            GameFlow.drawLoadingScreen();
                        } else {
                            GameCore.setClip(0, 0, 320, 240);
                            GameState.graphics.setColor(0);
                            Renderer.fillRect(0, 0, 320, 240);
                            GameState.splashSprite.drawFrame(GameState.graphics, 0, 160, 120, 0);
                        }
                    }
                    if (GameState.subStep == 0) {
                        // With no menu data yet, subStep 1 loads it; otherwise subStep 1 is
                        // skipped.
                        if (GameState.playerLayer == null) {
                            GameState.subStep = 1;
                        } else {
                            if (!GameState.splashMode) {
                                GameFlow.drawLoadingScreen();
                            } else {
                                GameCore.setClip(0, 0, 320, 240);
                                GameState.graphics.setColor(0);
                                Renderer.fillRect(0, 0, 320, 240);
                                GameState.splashSprite.drawFrame(GameState.graphics, 0, 160, 120, 0);
                            }
                            GameState.subStep = 2;
                        }
                    } else if (GameState.subStep == 1) {
                        // The menu is loaded from pack "/4" in one frame, and the pack is closed
                        // straight away.
                        if (GameState.playerLayer == null) {
                            Text.openPack("/4");
                            GameFlow.loadPlayerSprite();
                            Text.closePack();
                        }
                        if (!GameState.splashMode) {
                            GameFlow.drawLoadingScreen();
                        } else {
                            GameCore.setClip(0, 0, 320, 240);
                            GameState.graphics.setColor(0);
                            Renderer.fillRect(0, 0, 320, 240);
                            GameState.splashSprite.drawFrame(GameState.graphics, 0, 160, 120, 0);
                        }
                        GameState.animTimer = 0;
                        GameState.subStep++;
                    } else if (GameState.subStep == 2) {
                        if (!GameState.splashMode) {
                            // Coming from state 43, the end of a race, the loader also draws the
                            // chosen character; a negative gameSettings[4] falls back to character
                            // 0.
                            if (GameState.state == 12 && GameState.prevState == 43) {
                                GameFlow.drawProgressStripes(Layout.stripesX, Layout.loadingY, GameState.loadStep, 39);
                                int charIdx = 0;
                                if (GameState.gameSettings[4] >= 0) {
                                    charIdx = GameState.gameSettings[4];
                                }
                                int sprite = Entries.characters[charIdx][1];
                                GameState.sprites[sprite].setCurrentPalette(0);
                                GameCore.setClip(0, Layout.characterRowY - 10, 320, 30);
                                // Character 1 is drawn at a different x than the others.
                                if (charIdx == 1) {
                                    GameState.sprites[sprite].drawFrame(GameState.graphics, 1, Layout.iconXA,
                                            Layout.iconYA, 0);
                                } else {
                                    GameState.sprites[sprite].drawFrame(GameState.graphics, 1, Layout.iconXB,
                                            Layout.iconYA, 0);
                                }
                                GameCore.setClip(0, 0, 320, 240);
                            } else {
                                // The bar is centred: 160 is half the screen width, minus half the
                                // bar width, plus 20.
                                GameFlow.drawProgressStripes(160 - (Layout.loadingWidth >> 1) + 20, Layout.loadingY,
                                        GameState.loadStep, 39);
                            }
                        }

                        if (GameState.splashMode) {
                            if (GameCore.splashDone()) {
                                Renderer.resetKeys();
                                Renderer.restoreState();
                            }
                        } else if (GameCore.loadingDone()) {
                            // nextState 37 starts no music here, because state 37 handles its own.
                            if (GameState.nextState != 37) {
                                if (GameState.nextState == 36) {
                                    if (GameState.soundOn) {
                                        Text.play(0, 0, 1);
                                        GameState.titleMusicPlaying = true;
                                    }
                                } else if (GameState.nextState == 25) {
                                    // For state 25, resetLevel handles the transition itself, so
                                    // restoreState is skipped below.
                                    resetLevel();
                                } else if (GameState.nextState == 22) {
                                    if (Text.soundIds[0] < 16) {
                                        Text.loadSounds();
                                    }
                                    // For state 22, the menu is opened here on state 16 instead of
                                    // going through restoreState, and is skipped in career mode.
                                    Renderer.setState(16);
                                    if (!GameState.careerMode) {
                                        if (Device.hasExtraContent() && Device.useAltMenu()) {
                                            GameFlow.resetMenu(26);
                                        } else if (Device.hasExtraContent()) {
                                            GameFlow.resetMenu(0);
                                        } else {
                                            GameFlow.resetMenu(25);
                                        }
                                        GameFlow.enterSubmenu(1);
                                    }
                                } else if (GameState.nextState != 14 && GameState.nextState != 18
                                        && GameState.soundOn) {
                                    GameState.idleTicks = 0;
                                    GameState.idleMusicPending = true;
                                }
                            }
                            // State 14 is the sound choice itself, so resumeMusic is not set
                            // before going there.
                            if (GameState.nextState != 14) {
                                GameState.resumeMusic = true;
                            }
                            Renderer.resetKeys();
                            // States 25 and 22 have already set their next state above;
                            // restoreState would override that.
                            if (GameState.nextState != 25 && GameState.nextState != 22) {
                                Renderer.restoreState();
                            }
                        }
                    }
                    break;
                case 13:
                    // This state waits until channel 0 is silent, then on subStep 1 stops
                    // everything and returns to the saved state.
                    if (GameState.subStep == 1) {
                        GameCore.stopAll();
                        Renderer.restoreState();
                    } else if (!Text.isPlaying(0)) {
                        GameState.subStep++;
                    }
                    break;
                case 14:
                    // The sound on/off question is drawn in full once; after that only the button
                    // box is redrawn while menuDirty[0] is set.
                    if (GameState.stateInit || GameState.stateEntered) {
                        GameState.splashSprite = null;
                        // The outer test already guarantees this is true, so the default is always
                        // option 2.
                        if (GameState.stateEntered || GameState.stateInit) {
                            GameState.menuSelection[0] = 2;
                        }
                        GameFlow.redirectToBuffer();
                        GameState.graphics.setColor(0);
                        Renderer.fillRect(0, 0, 320, 240);
                        GameState.graphics.setColor(1399159);
                        GameState.graphics.fillRect(Layout.bandX, Layout.bandY, Layout.bandW, Layout.bandH);
                        GameState.fonts[1].currentPalette = 1;
                        Renderer.drawLines(Renderer.wrap(Text.getText(15), 1, 320), 1, 160, Layout.questionY, 3);
                        GameState.graphics.setColor(294843);
                        GameState.graphics.fillRect(Layout.boxX, Layout.boxY, Layout.boxW + 1, Layout.boxH + 1);
                        GameState.graphics.setColor(8974079);
                        GameState.graphics.drawRect(Layout.boxX, Layout.boxY, Layout.boxW, Layout.boxH);
                        GameFlow.restoreGraphics();
                        GameState.menuDirty[0] = true;
                        GameFlow.drawBackBuffer();
                    }
                    if (GameState.menuDirty[0]) {
                        if (!GameState.stateEntered) {
                            GameCore.setClip(Layout.boxX, Layout.boxY, Layout.boxW + 1, Layout.boxH);
                            GameFlow.drawBackBuffer();
                            GameCore.setClip(0, 0, 320, 240);
                        }
                        // Two buttons sit side by side around x = 160: i = 0 is 100 + gap/2 to the
                        // left, and i = 1 starts gap/2 to the right.
                        for (int i = 0; i < 2; i++) {
                            int buttonY = Layout.buttonY + Layout.buttonOffset;
                            GameState.drawButton(100, 26, 160 + (i - 1) * (100 + (Layout.buttonGap >> 1))
                                    + i * (Layout.buttonGap >> 1), buttonY - 14, 2181814, 217477);
                            // The selected button is drawn again over the plain one with the
                            // highlight colour, and its label uses palette 0.
                            if (i == GameState.menuSelection[0]) {
                                GameState.drawButton(100, 26, 160 + (i - 1) * (100 + (Layout.buttonGap >> 1))
                                        + i * (Layout.buttonGap >> 1), buttonY - 14, 2181814, 9099241);
                                GameState.fonts[1].setCurrentPalette(0);
                            } else {
                                GameState.fonts[1].setCurrentPalette(1);
                            }
                            // Labels are centred on their buttons: the half-width 50 replaces the
                            // width 100 in the button formula.
                            GameState.drawTextId(i + 16, 1, 160 + (i - 1) * (50 + (Layout.buttonGap >> 1))
                                    + i * ((Layout.buttonGap >> 1) + 50), buttonY, 3, false);
                        }
                        GameState.menuDirty[0] = false;
                    }
                    if (GameFlow.handleMenuInput(0, 2, 11, 12, true)) {
                        // Option 0 turns sound on; any other choice turns it off, and both music
                        // flags follow.
                        GameState.soundOn = GameState.menuSelection[0] == 0;

                        if (GameState.soundOn) {
                            GameState.musicOn = true;
                            GameState.altMusicOn = false;
                            try {
                                // Errors from starting the music are ignored, so the choice is
                                // still applied.
                                if (!Text.isPlaying(0) && GameState.soundOn) {
                                    Text.play(16, 0, 1);
                                }
                            } catch (Exception ex) {
                            }
                        } else {
                            GameState.musicOn = false;
                            GameState.altMusicOn = false;
                        }
                        GameState.resumeMusic = true;
                        // Going through the loading state to 15; splashMode is cleared so state 12
                        // draws the menu background and no longer the splash sprite.
                        GameState.changeState(12, 15);
                        GameState.splashMode = false;
                    }
                    break;
                case 15:
                    if (GameState.needRedraw) {
                        GameState.needRedraw = false;
                    }
                    if (!GameState.stateInit && !GameState.stateEntered) {
                        // After the first frame, only the prompt band is repainted, which is
                        // enough to clear the blinking text.
                        GameCore.setClip(0, Layout.promptY - Layout.promptOffset, 320, Layout.promptHeight);
                        GameFlow.drawBackBuffer();
                        GameCore.setClip(0, 0, 320, 240);
                    } else {
                        GameCore.setClip(0, 0, 320, 240);
                        GameFlow.drawBackBuffer();
                    }
                    // Blinking prompt
                    if ((GameState.elapsed & 0x2ffL) <= 255L) {
                        GameState.fonts[0].currentPalette = 4;
                        GameState.drawBlinkPrompt(Layout.promptY, 4, 1);
                    }
                    // Stays here until key 15 or key 6 reports a negative value.
                    if (GameState.keys[15] >= 0 && GameState.keys[6] >= 0) {
                        break;
                    }
                    if (GameState.soundOn && !Text.isPlaying(0)) {
                        Text.play(16, 0, 1);
                    }
                    Renderer.setState(16);
                    break;
                case 16:
                    // The selection is reset only when both flags are set.
                    if (GameState.stateInit && GameState.stateEntered) {
                        GameState.menuSelection[0] = 0;
                    }
                    GameState.gameMode = 0;
                    // The saved screen is released on entering the main menu.
                    if (GameState.savedScreen != null) {
                        GameState.savedScreen = null;
                    }
                    updateSelection();
                    break;
                case 17:
                    if (GameFlow.confirmDialog(1)) {
                        GameFlow.enterSubmenu(GameState.menuSelection[1]);
                    }
                    break;
                case 18:
                    // When reached from the pause screen (state 45), the code skips to the in-race
                    // sound options below.
                    if (GameState.prevState != 45) {
                        int listY = Layout.optionsMenuY;
                        if (Device.useAltMenu()) {
                            GameState.menuItemCount = (byte) GameState.optionItemsAlt.length;
                        } else {
                            GameState.menuItemCount = (byte) GameState.optionItems.length;
                        }
                        // Both branches have the same effect: with no progress, one item is
                        // dropped and the list moves by menuShortOffset, whatever playerName
                        // holds.
                        if (GameState.completionPoints() <= 0
                                && (GameState.playerName == null || GameState.playerName.trim().equals(""))) {
                            GameState.menuItemCount--;
                            listY += Layout.menuShortOffset;
                        } else if (GameState.completionPoints() <= 0) {
                            GameState.menuItemCount--;
                            listY += Layout.menuShortOffset;
                        } else {
                            listY += Layout.menuOffset;
                        }
                        if (GameState.stateInit || GameState.stateEntered) {
                            // On stateInit the selection is kept; on a plain re-entry it is first
                            // set to 0 and then, like stateInit, to -1 a few lines below.
                            if (!GameState.stateInit) {
                                GameState.menuSelection[1] = 0;
                            }
                            GameFlow.redirectToBuffer();
                            GameState.graphics.setColor(16777215);
                            Renderer.fillRect(0, 0, 320, 240);
                            GameCore.setClip(0, 0, 320, 240);
                            GameFlow.drawMenuScreen(GameState.graphics, Text.getString(291), 12, false, false);
                            GameState.drawCarBadge(Layout.optionsBadgeX, Layout.optionsBadgeY);
                            GameState.drawPanel(160 - Layout.frameW / 2, Layout.frameY, Layout.frameW,
                                    Layout.frameH, 160 - Layout.innerW / 2, Layout.innerY - 30, Layout.innerW,
                                    Layout.innerH + 30, 0, 294843, 8974079);
                            GameState.setSoftKeys(Text.getString(2), null);
                            GameFlow.restoreGraphics();
                            // -1 means no item is highlighted until input moves the cursor.
                            GameState.menuSelection[1] = -1;
                            GameState.needRedraw = false;
                            GameState.menuDirty[1] = true;
                            GameFlow.drawBackBuffer();
                        }
                        if (GameState.menuDirty[1]) {
                            if (!GameState.stateEntered) {
                                GameCore.setClip(160 - Layout.frameW / 2, Layout.innerY - 30, Layout.frameW,
                                        Layout.innerH + 30);
                                GameFlow.drawBackBuffer();
                                GameCore.setClip(0, 0, 320, 240);
                            }
                            // The 10-pixel shift applies only while the list is being drawn,
                            // because listY is recomputed every frame.
                            listY += 10;
                            for (int i = 0; i < GameState.menuItemCount; i++) {
                                GameState.drawButton(162, 26, 79, listY + i * Layout.menuSpacing - 14, 2181814,
                                        217477);
                                if (GameState.menuSelection[1] == i) {
                                    GameState.drawButton(162, 26, 79, listY + i * Layout.menuSpacing - 14,
                                            2181814, 9099241);
                                    GameState.fonts[1].setCurrentPalette(0);
                                } else {
                                    GameState.fonts[1].setCurrentPalette(1);
                                }
                                // Items 0 and 1 have text that changes, drawn by the second loop;
                                // their fixed labels are skipped here.
                                if (i != 0) {
                                    if (i != 1) {
                                        if (Device.useAltMenu()) {
                                            Renderer.drawTextId(GameState.optionItemsAlt[i], 1, 160,
                                                    listY + i * Layout.menuSpacing, 3);
                                        } else {
                                            Renderer.drawTextId(GameState.optionItems[i], 1, 160,
                                                    listY + i * Layout.menuSpacing, 3);
                                        }
                                    }
                                    // itemWidths records a width for every item except 0, which is
                                    // stored as 0.
                                    GameState.itemWidths[i] = Layer.textWidth + GameState.fonts[1].metrics[3];
                                } else {
                                    GameState.itemWidths[i] = 0;
                                }
                            }
                            for (int i = 0; i < GameState.menuItemCount; i++) {
                                if (GameState.menuSelection[1] == i) {
                                    GameState.fonts[1].setCurrentPalette(0);
                                } else {
                                    GameState.fonts[1].setCurrentPalette(1);
                                }
                                int textId = -1;
                                String text = "";
                                if (i == 0) {
                                    // The music line shows one of three states: musicOn wins over
                                    // altMusicOn, and if neither is set the off text is used.
                                    if (GameState.musicOn) {
                                        text = Text.getString(19) + " " + Text.getString(18);
                                    } else if (GameState.altMusicOn) {
                                        text = Text.getString(19) + " " + Text.getString(20);
                                    } else {
                                        text = Text.getString(19) + " " + Text.getString(22);
                                    }
                                } else if (i == 1) {
                                    // Only item 1 gets a textId; it picks the units text.
                                    textId = GameState.metricUnits ? 23 : 24;
                                }
                                if (textId != -1) {
                                    if (i == 1) {
                                        if (GameState.metricUnits) {
                                            GameState.drawString(new StringBuffer()
                                                    .append(Text.getString(GameState.optionItems[i])).append(" ")
                                                    .append(Text.getString(23)).toString(), 1, 160,
                                                    listY + i * Layout.menuSpacing, 3);
                                        } else {
                                            GameState.drawString(new StringBuffer()
                                                    .append(Text.getString(GameState.optionItems[i])).append(" ")
                                                    .append(Text.getString(24)).toString(), 1, 160,
                                                    listY + i * Layout.menuSpacing, 3);
                                        }
                                    }
                                } else if (i == 0) {
                                    GameState.drawString(text, 1, 160, listY + i * Layout.menuSpacing, 3);
                                }
                            }
                            GameState.menuDirty[1] = false;
                        }
                        // menuDirty[1] is recomputed from the selection after the draw, so moving the
                        // cursor causes a redraw on the next frame.
                        GameState.menuDirty[1] = GameFlow.toggleOption(GameState.menuSelection[1]);
                        if (GameFlow.handleMenuInput(1, GameState.menuItemCount, 11, 12, true)) {
                            Renderer.flushInput();
                            // The alternate menu has one item more, so the save option is at index
                            // 3 there and at index 2 in the plain menu.
                            if (Device.useAltMenu()) {
                                if (GameState.menuSelection[1] == 3) {
                                    Renderer.setState(34);
                                }
                                if (GameState.menuSelection[1] == 2) {
                                    GameFlow.enterSubmenu(0);
                                }
                            } else if (GameState.menuSelection[1] == 2) {
                                Renderer.setState(34);
                            }
                        }
                        if (GameState.keys[18] < 0) {
                            // The back sound interrupts the current one only if the current
                            // sound's priority is at least as high as that of sound 15.
                            if (Text.isPlaying(0)
                                    && GameState.soundPriority[Text.soundIds[0]] >= GameState.soundPriority[15]) {
                                Text.stop(0);
                            }
                            if (!Text.isPlaying(0) && GameState.soundOn) {
                                Text.play(15, 0, 1);
                            }
                            GameFlow.leaveSubmenu();
                        }
                        break;
                    }
                    // Sound options opened from the pause screen
                    if (GameState.needRedraw || GameState.stateInit) {
                        GameState.drawScene();
                        if (GameState.tutorialMode) {
                            // While tutorialStep is below 8, the tutorial scene takes the place of
                            // the HUD.
                            if (GameState.tutorialStep < 8) {
                                GameState.drawTutorialScene();
                            } else {
                                GameCore.drawHud();
                            }
                        } else {
                            GameCore.drawHud();
                        }
                        if (!GameState.stateInit) {
                            GameState.menuSelection[1] = -1;
                        }
                        GameState.needRedraw = false;
                    }
                    if (GameState.menuDirty[1] || GameState.stateInit || GameState.stateEntered) {
                        GameCore.setClip(0, 0, 320, 240);
                        GameCore.drawBackdrop(4, 0, 2, 1);
                        int listY = 40 + (LayoutConstants.lineHeight + LayoutConstants.headerGap);
                        GameState.fonts[1].setCurrentPalette(1);
                        // A menuSelection[0] of -1 falls back to the title at index 2.
                        if (GameState.menuSelection[0] != -1) {
                            Renderer.drawTextId(GameState.menuTitles[GameState.menuSelection[0]], 1, 160, listY, 3);
                        } else {
                            Renderer.drawTextId(GameState.menuTitles[2], 1, 160, listY, 3);
                        }
                        listY += LayoutConstants.lineHeight;
                        // menuItemCount is set to the sound option count before the loop and before
                        // handleMenuInput below.
                        GameState.menuItemCount = (byte) GameState.soundOptionItems.length;
                        for (int i = 0; i < GameState.menuItemCount; i++) {
                            GameState.drawButton(162, 26, 79, listY + LayoutConstants.lineHeight * i - 13, 2181814,
                                    217477);
                            if (i == GameState.menuSelection[1]) {
                                GameState.drawButton(162, 26, 79, listY + LayoutConstants.lineHeight * i - 13,
                                        2181814, 9099241);
                                GameState.fonts[1].setCurrentPalette(0);
                            } else {
                                GameState.fonts[1].setCurrentPalette(1);
                            }
                            if (i != 0) {
                                if (i != 1) {
                                    Renderer.drawTextId(GameState.soundOptionItems[i], 1, 85,
                                            listY + LayoutConstants.lineHeight * i, 6);
                                }
                                GameState.itemWidths[i] = Layer.textWidth + GameState.fonts[1].metrics[3];
                            } else {
                                GameState.itemWidths[i] = 0;
                            }
                        }
                        for (int i = 0; i < GameState.menuItemCount; i++) {
                            if (GameState.menuSelection[1] == i) {
                                GameState.fonts[1].setCurrentPalette(0);
                            } else {
                                GameState.fonts[1].setCurrentPalette(1);
                            }
                            int textId = -1;
                            String text = "";
                            if (i == 0) {
                                if (GameState.musicOn) {
                                    text = Text.getString(19) + " " + Text.getString(18);
                                } else if (GameState.altMusicOn) {
                                    text = Text.getString(19) + " " + Text.getString(20);
                                } else {
                                    text = Text.getString(19) + " " + Text.getString(22);
                                }
                            } else if (i == 1) {
                                textId = GameState.metricUnits ? 34 : 35;
                            }
                            if (textId != -1) {
                                if (i == 1) {
                                    if (GameState.metricUnits) {
                                        GameState.drawString(new StringBuffer()
                                                .append(Text.getString(GameState.soundOptionItems[i])).append(" ")
                                                .append(Text.getString(34)).toString(), 1, 160,
                                                listY + i * LayoutConstants.lineHeight, 3);
                                    } else {
                                        GameState.drawString(new StringBuffer()
                                                .append(Text.getString(GameState.soundOptionItems[i])).append(" ")
                                                .append(Text.getString(35)).toString(), 1, 160,
                                                listY + i * LayoutConstants.lineHeight, 3);
                                    }
                                }
                            } else if (i == 0) {
                                GameState.drawString(text, 1, 160, listY + i * LayoutConstants.lineHeight, 3);
                            }
                        }
                        GameState.menuDirty[1] = false;
                    }
                    GameState.menuDirty[1] = GameFlow.toggleOption(GameState.menuSelection[1]);
                    if (GameState.keys[18] < 0) {
                        if (Text.isPlaying(0)
                                && GameState.soundPriority[Text.soundIds[0]] >= GameState.soundPriority[15]) {
                            Text.stop(0);
                        }
                        if (!Text.isPlaying(0) && GameState.soundOn) {
                            Text.play(15, 0, 1);
                        }
                        // Back returns to the pause screen, not to the main menu.
                        Renderer.setState(45);
                        break;
                    }
                    if (GameFlow.handleMenuInput(1, GameState.menuItemCount, 11, 12, true)) {
                        Renderer.flushInput();
                    }
                    break;
                case 19: {
                    if (GameState.stateInit || GameState.needRedraw) {
                        GameState.needRedraw = false;
                        GameCore.setClip(0, 0, 320, 240);
                        GameState.helpClosed = false;
                    }
                    if (GameState.stateEntered) {
                        GameState.menuSelection[0] = 0;
                    }
                    if (GameState.stateInit || GameState.stateEntered) {
                        GameFlow.redirectToBuffer();
                        GameCore.setClip(0, 0, 320, 240);
                        GameState.graphics.setColor(0);
                        GameState.graphics.fillRect(0, 0, 320, 240);
                        GameFlow.drawMenuScreen(GameState.graphics, Text.getString(292), 26, false, false);
                        GameState.drawPanel(Layout.helpX, Layout.helpY, Layout.helpW, Layout.helpH,
                                Layout.helpInnerX, Layout.helpInnerY, Layout.helpInnerW, Layout.helpInnerH, 0,
                                294843, 8974079);
                        GameFlow.restoreGraphics();
                        GameState.menuDirty[0] = true;
                        GameFlow.drawBackBuffer();
                    }
                    if (GameState.menuDirty[0]) {
                        if (!GameState.stateEntered) {
                            GameCore.setClip(Layout.helpInnerX, Layout.helpInnerY, Layout.helpInnerW,
                                    Layout.helpInnerH);
                            GameFlow.drawBackBuffer();
                            GameCore.setClip(0, 0, 320, 240);
                        }
                        int ty = Layout.helpTextY;
                        GameState.fonts[0].currentPalette = 3;
                        // Help pages 419 to 425 have a header line, and their body text moves down
                        // to helpTextAltY; other pages start at helpTextY.
                        switch (GameState.helpPages[GameState.menuSelection[0]]) {
                            case 419:
                                GameState.drawString(Text.getText(360), 0, 160, Layout.helpHeaderY, 17);
                                ty = Layout.helpTextAltY;
                                break;
                            case 420:
                                GameState.drawString(Text.getText(361), 0, 160, Layout.helpHeaderY, 17);
                                ty = Layout.helpTextAltY;
                                break;
                            case 421:
                                GameState.drawString(Text.getText(364), 0, 160, Layout.helpHeaderY, 17);
                                ty = Layout.helpTextAltY;
                                break;
                            case 422:
                                GameState.drawString(Text.getText(362), 0, 160, Layout.helpHeaderY, 17);
                                ty = Layout.helpTextAltY;
                                break;
                            case 423:
                                GameState.drawString(Text.getText(363), 0, 160, Layout.helpHeaderY, 17);
                                ty = Layout.helpTextAltY;
                                break;
                            case 424:
                                GameState.drawString(Text.getText(365), 0, 160, Layout.helpHeaderY, 17);
                                ty = Layout.helpTextAltY;
                                break;
                            case 425:
                                GameState.drawString(Text.getText(366), 0, 160, Layout.helpHeaderY, 17);
                                ty = Layout.helpTextAltY;
                                break;
                            default:
                                break;
                        }
                        GameState.fonts[0].currentPalette = 1;
                        // The body is wrapped to helpTextWidth each time the page changes.
                        Renderer.drawLines(Renderer.wrap(Text.getText(GameState.helpPages[GameState.menuSelection[0]]),
                                0, Layout.helpTextWidth), 0, 160, ty, 3);
                        GameState.menuDirty[0] = false;
                    }
                    GameState.graphics.setColor(294843);
                    Renderer.fillRect(Layout.pageBoxX, Layout.pageBoxY, Layout.pageBoxW, Layout.pageBoxH);
                    GameState.fonts[0].currentPalette = 1;
                    // The page counter is shown 1-based, for example "3/7".
                    GameState.drawString("" + (GameState.menuSelection[0] + 1) + "/" + GameState.helpPages.length,
                            0, 160, Layout.pageTextY, 3);
                    if (GameState.menuSelection[0] != 0) {
                        drawScrollArrow(false, Layout.arrowLeftX, Layout.sideArrowY);
                    }
                    // Each arrow is hidden at its end of the page range.
                    if (GameState.menuSelection[0] != GameState.helpPages.length - 1) {
                        drawScrollArrow(true, Layout.arrowRightX, Layout.sideArrowY);
                    }
                    // The return value is unused; keys 13 and 14 change the page and nothing
                    // confirms.
                    GameFlow.handleMenuInput(0, GameState.helpPages.length, 13, 14, false);
                    if (GameState.keys[18] < 0) {
                        GameState.helpClosed = true;
                        if (Text.isPlaying(0)
                                && GameState.soundPriority[Text.soundIds[0]] >= GameState.soundPriority[15]) {
                            Text.stop(0);
                        }
                        if (!Text.isPlaying(0) && GameState.soundOn) {
                            Text.play(15, 0, 1);
                        }
                        GameFlow.leaveSubmenu();
                    }
                    break;
                }
                case 20:
                    if (GameState.stateInit || GameState.stateEntered) {
                        GameFlow.redirectToBuffer();
                        GameCore.setClip(0, 0, 320, 240);
                        GameState.graphics.setColor(294843);
                        Renderer.fillRect(0, 0, 320, 240);
                        GameFlow.drawMenuScreen(GameState.graphics, Text.getString(293), 13, false, false);
                        GameState.drawPanel(Layout.creditsX, Layout.creditsY, Layout.creditsW, Layout.creditsH,
                                Layout.creditsInnerX, Layout.creditsInnerY, Layout.creditsInnerW,
                                Layout.creditsInnerH, 0, 294843, 8974079);
                        GameCore.setClip(0, 0, 320, 240);
                        GameFlow.restoreGraphics();
                        GameFlow.drawBackBuffer();
                        // On stateInit the scroll position and line table are kept; they are
                        // rebuilt only on a fresh entry.
                        if (!GameState.stateInit) {
                            GameState.scrollOffset = 0;
                            GameState.scrollSpeed = 2;
                            GameState.wrappedLineCount = 0;
                            int length = GameState.creditsText.length();
                            // Room for 500 offsets: one per newline plus the end of the text, so
                            // the text can have at most 499 newlines.
                            GameState.wrappedLineEnds = new int[500];
                            for (int i = 0; i < length; i++) {
                                if (GameState.creditsText.charAt(i) == '\n') {
                                    GameState.wrappedLineEnds[GameState.wrappedLineCount++] = i;
                                }
                            }
                            GameState.wrappedLineEnds[GameState.wrappedLineCount++] = length;
                        }
                    }
                    GameCore.setClip(Layout.scrollClipX, Layout.scrollClipY, Layout.scrollClipW, Layout.scrollClipH);
                    GameState.graphics.setColor(294843);
                    Renderer.fillRect(Layout.scrollFillX, Layout.scrollClipY, Layout.scrollFillW, Layout.scrollClipH);
                    // A negative offset is drawn from scrollEndY with a different anchor (33
                    // instead of 17).
                    if (GameState.scrollOffset < 0) {
                        GameState.fonts[0].drawWrapped(GameState.graphics, GameState.creditsText, 160,
                                Layout.scrollEndY - GameState.scrollOffset, 33, Layout.scrollClipY,
                                Layout.scrollClipH);
                    } else if (GameState.dragging) {
                        // While dragging, the text follows the pointer from dragBase, and
                        // scrollOffset is derived from it below.
                        GameState.fonts[0].drawWrapped(GameState.graphics, GameState.creditsText, 160,
                                GameState.dragBase - (GameState.dragCurrent - GameState.dragStart), 17,
                                Layout.scrollClipY, Layout.scrollClipH);
                    } else {
                        GameState.fonts[0].drawWrapped(GameState.graphics, GameState.creditsText, 160,
                                Layout.scrollStartY - GameState.scrollOffset, 17, Layout.scrollClipY,
                                Layout.scrollClipH);
                    }
                    if (!GameState.dragging) {
                        GameState.scrollOffset += GameState.scrollSpeed;
                    } else {
                        GameState.scrollOffset = Layout.scrollStartY
                                - (GameState.dragBase - (GameState.dragCurrent - GameState.dragStart));
                    }
                    // Past 6100 the scroll wraps to the top; below -6100 it is set to -1 and drawn
                    // from the end.
                    if (GameState.scrollOffset > 6100) {
                        GameState.scrollOffset = 0;
                    } else if (GameState.scrollOffset < -6100) {
                        GameState.scrollOffset = -1;
                    }
                    GameCore.setClip(0, 0, 320, 240);
                    // Keys 11/3 scroll back at -10, keys 12/9 scroll forward at 10, and with
                    // neither held the speed is 1.
                    if (GameState.keys[11] <= 0 && GameState.keys[3] <= 0) {
                        if (GameState.keys[12] <= 0 && GameState.keys[9] <= 0) {
                            GameState.scrollSpeed = 1;
                        } else {
                            GameState.scrollSpeed = 10;
                        }
                    } else {
                        GameState.scrollSpeed = -10;
                    }
                    // When opened from the intro, any of keys 15, 19 or 6 moves on instead of
                    // back.
                    if (GameState.fromIntro) {
                        if (GameState.keys[15] >= 0 && GameState.keys[19] >= 0 && GameState.keys[6] >= 0) {
                            break;
                        }
                        GameState.fromIntro = false;
                        if (Device.hasExtraContent()) {
                            Renderer.setState(56);
                            break;
                        }
                        Renderer.setState(16);
                        break;
                    }
                    if (GameState.keys[18] < 0) {
                        // The line table is freed before leaving.
                        GameState.wrappedLineEnds = null;
                        if (Text.isPlaying(0)
                                && GameState.soundPriority[Text.soundIds[0]] >= GameState.soundPriority[15]) {
                            Text.stop(0);
                        }
                        if (!Text.isPlaying(0) && GameState.soundOn) {
                            Text.play(15, 0, 1);
                        }
                        GameFlow.leaveSubmenu();
                    }
                    break;
                case 21:
                    updateNameEntry();
                    break;
                case 22:
                    drawProgressScreen();
                    break;
                case 23:
                    drawStatsScreen();
                    break;
                case 25:
                    runLevelScreen(0);
                    break;
                case 26:
                    // Title music starts on every tick where prevState is 39; Text.play is given
                    // no check for music already playing.
                    if (GameState.soundOn && GameState.prevState == 39) {
                        Text.play(0, 0, 1);
                        GameState.titleMusicPlaying = true;
                    }
                    handleMenuSelect(0);
                    break;
                case 27:
                    drawTurnPanel();
                    break;
                case 29:
                    updateMovement();
                    break;
                case 30:
                    updateMenu();
                    break;
                case 31:
                    drawStatusScreen();
                    break;
                case 33:
                    drawItemSelect();
                    break;
                case 34:
                    if (GameFlow.confirmDialog(2)) {
                        if (GameState.menuSelection[2] == 0) {
                            Renderer.resetProgress();
                            Renderer.saveGame();
                            Renderer.flushInput();
                            Renderer.setState(35);
                            break;
                        }
                        Renderer.setState(18);
                    }
                    break;
                case 35: {
                    if (GameState.stateInit || GameState.stateEntered) {
                        GameFlow.redirectToBuffer();
                        GameCore.setClip(0, 0, 320, 240);
                        GameFlow.drawMenuBackground(false, false);
                        GameFlow.drawBackground();
                        GameState.drawCarBadge(Layout.optionsBadgeX, Layout.optionsBadgeY);
                        showSoftKeys(-1, 1, 0);
                        GameFlow.restoreGraphics();
                        GameFlow.drawBackBuffer();
                    }
                    GameState.graphics.setColor(1399159);
                    GameState.graphics.fillRect(Layout.bandX, Layout.frameY, Layout.bandW, Layout.frameH);
                    GameState.fonts[1].setCurrentPalette(1);
                    GameState.drawWrappedText(Text.getString(374), 1, Layout.saveTextX, 120, 3);
                    showSoftKeys(-1, 1, 0);
                    if (GameState.keys[15] >= 0 && GameState.keys[19] >= 0 && GameState.keys[6] >= 0) {
                        break;
                    }
                    Renderer.setState(18);
                    if (GameState.soundOn) {
                        GameState.playSound(16, 0, 1);
                    }
                    break;
                }
                case 36:
                    drawRankings();
                    break;
                case 37:
                    if (GameState.stateEntered) {
                        GameState.creditsMusicStarted = false;
                        GameState.titleMusicPlaying = false;
                    }
                    if (!GameState.titleMusicPlaying && !GameState.creditsMusicStarted) {
                        if (Text.isPlaying(0)
                                && GameState.soundPriority[Text.soundIds[0]] >= GameState.soundPriority[22]
                                && Text.soundIds[0] != 22) {
                            Text.stop(0);
                        }
                        if (!Text.isPlaying(0) && GameState.soundOn) {
                            Text.play(22, 0, 1);
                            GameState.creditsMusicStarted = true;
                        }
                    } else if (GameState.creditsMusicStarted && !GameState.titleMusicPlaying
                            && Text.soundIds[0] == 22 && !Text.isPlaying(0) && Text.states[0] != 2
                            && Text.states[0] != 0 && GameState.soundOn) {
                        Text.play(0, 0, 1);
                        GameState.titleMusicPlaying = true;
                    }
                    GameState.updateWinScreen();
                    break;
                case 38:
                    drawResultScreen();
                    break;
                case 39:
                    drawResultsScreen();
                    break;
                case 40:
                    // State 40 sets up a career mission from progress: the stage and mission
                    // indices go into gameSettings 1, 2 and 7.
                    GameState.careerMode = true;
                    GameState.menuItemCount = 0;
                    GameState.careerStage = GameState.currentStageIndex();
                    GameState.gameSettings[1] = (byte) GameState.careerStage;
                    GameState.careerMission = GameState.currentMissionIndex();
                    // Column 7 + mission of careerTable holds the mission type; a value of 5 opens
                    // menu 1 instead of menu 0 below.
                    GameState.gameSettings[7] = (byte) GameState.careerTable[GameState.careerStage][7
                            + GameState.careerMission];
                    GameState.gameSettings[2] = (byte) GameState.careerMission;
                    // Mission state 1 is moved to 2 on selection; other values are left as they
                    // are.
                    if (GameState.missionState[GameState.careerStage][GameState.careerMission] == 1) {
                        GameState.missionState[GameState.careerStage][GameState.careerMission] = 2;
                    }
                    // An empty or blank name is replaced by the default name.
                    if (GameState.playerName == null || GameState.playerName.trim().equals("")) {
                        GameState.playerName = GameState.defaultPlayerName;
                    }
                    if (GameState.careerTable[GameState.careerStage][7 + GameState.careerMission] == 5) {
                        GameFlow.enterSubmenu(1);
                    } else {
                        GameFlow.enterSubmenu(0);
                    }
                    break;
                case 41:
                    try {
                        // In career mode, careerTable columns 2+mission and 7+mission give the
                        // stage and mission; otherwise gameSettings 6 and 7 are used.
                        int stage = GameState.careerMode
                                ? GameState.careerTable[GameState.careerStage][2 + GameState.careerMission]
                                : GameState.gameSettings[6];
                        int mission = GameState.careerMode
                                ? GameState.careerTable[GameState.careerStage][7 + GameState.careerMission]
                                : GameState.gameSettings[7];
                        // The tutorial always uses stage 4, mission 5.
                        if (GameState.tutorialMode) {
                            stage = 4;
                            mission = 5;
                        }
                        // In mode 1, gameSettings 1 and 2 replace 6 and 7 outside career mode.
                        if (GameState.gameMode == 1) {
                            stage = GameState.careerMode
                                    ? GameState.careerTable[GameState.careerStage][2 + GameState.careerMission]
                                    : GameState.gameSettings[1];
                            mission = GameState.careerMode
                                    ? GameState.careerTable[GameState.careerStage][7 + GameState.careerMission]
                                    : GameState.gameSettings[2];
                        }
                        GameState.raceStage = stage;
                        // By operator precedence this is soundIds[0] == 0, or (not playing and sound
                        // on).
                        if (Text.soundIds[0] == 0 || !Text.isPlaying(0) && GameState.soundOn) {
                            Text.stop(0);
                        }
                        // Mode 0 takes the music ids from stageTable columns 11 and 13; mode 1 and
                        // the tutorial take them from bonusStageTable columns 14 and 16.
                        if (GameState.gameMode == 0) {
                            GameState.gameSettings[5] = (byte) GameState.stageTable[stage][11];
                            GameState.gameSettings[8] = (byte) GameState.stageTable[stage][13];
                        } else if (GameState.gameMode == 1 || GameState.tutorialMode) {
                            GameState.gameSettings[5] = (byte) GameState.bonusStageTable[stage][14];
                            GameState.gameSettings[8] = (byte) GameState.bonusStageTable[stage][16];
                        }
                        if (GameState.gameMode == 1) {
                            // In mode 1, missionData is indexed by the set in bonusStageTable
                            // column 13, not by the stage.
                            int set = GameState.bonusStageTable[stage][13];
                            GameState.goals[0] = GameState.missionData[set][mission][6];
                            GameState.goals[1] = GameState.missionData[set][mission][7];
                            GameState.goals[2] = GameState.missionData[set][mission][8];
                            GameState.totalLaps = GameState.missionData[set][mission][9];
                            GameState.missionType = GameState.missionData[set][mission][0];
                        } else {
                            GameState.goals[0] = GameState.missionData[stage][mission][6];
                            GameState.goals[1] = GameState.missionData[stage][mission][7];
                            GameState.goals[2] = GameState.missionData[stage][mission][8];
                            GameState.totalLaps = GameState.missionData[stage][mission][9];
                            GameState.missionType = GameState.missionData[stage][mission][0];
                        }
                        int j = 0;
                        // Tips 43 to 50 fill the eight slots in order, so tipIds[k] = 43 + k.
                        GameState.tipIds = new byte[8];
                        for (byte i = 43; i <= 50; i++) {
                            GameState.tipIds[j] = i;
                            j++;
                        }
                        // The time limit reads the same missionData row as the goals.
                        GameState.timeLimitSec = GameState.missionData[GameState.gameMode == 1 ? GameState.bonusStageTable[stage][13] : stage][mission][5];
                        GameFlow.prepareLoadingText();
                        if (GameState.gameMode == 0) {
                            GameState.setupCareerRace();
                        }
                        GameFlow.drawLoadingScreen();
                        GameState.animTimer = 0;
                    } catch (Exception ex) {
                    }
                    GameState.changeState(13, 42);
                    break;
                case 42: {
                    if (GameState.stateInit) {
                        GameFlow.drawLoadingScreen();
                    }
                    // subStep 0 waits for a frame where animTimer is 0, then draws the background
                    // once and begins the loading display.
                    if (GameState.subStep == 0) {
                        if (GameState.animTimer == 0) {
                            GameFlow.drawLoadingScreen();
                            GameState.subStep++;
                            GameState.animTimer = 0;
                        }
                        break;
                    }
                    GameFlow.drawProgressStripes(Layout.stripesX, Layout.loadingY, GameState.loadStep, 28);
                    int charIdx = 0;
                    if (GameState.gameSettings[4] >= 0) {
                        charIdx = GameState.gameSettings[4];
                    }
                    int sprite = Entries.characters[charIdx][1];
                    GameState.sprites[sprite].setCurrentPalette(0);
                    GameCore.setClip(0, Layout.characterRowY - 10, 320, 30);
                    if (charIdx == 1) {
                        // During this loading screen, character 1 is drawn 10 pixels further right
                        // than in state 12.
                        GameState.sprites[sprite].drawFrame(GameState.graphics, 1, Layout.iconXA + 10,
                                Layout.iconYA, 0);
                    } else {
                        GameState.sprites[sprite].drawFrame(GameState.graphics, 1, Layout.iconXB, Layout.iconYA, 0);
                    }
                    GameCore.setClip(0, 0, 320, 240);
                    // Once the race is loaded, the tutorial goes to state 59 and any other race
                    // goes to the countdown in state 52.
                    if (GameCore.raceLoaded()) {
                        if (GameState.tutorialMode) {
                            Renderer.setState(59);
                            break;
                        }
                        Renderer.setState(52);
                    }
                    break;
                }
                case 43:
                    if (GameState.stateInit) {
                        GameFlow.drawLoadingScreen();
                    }
                    GameFlow.drawLoadingScreen();
                    // endRace runs every tick this state is active; each path below leaves it
                    // through changeState on the same tick.
                    GameCore.endRace();
                    GameState.tipIds = null;
                    if (GameState.gameMode == 0) {
                        // An unfinished race (abandoned from the pause menu) goes back to the main
                        // menu and clears the tutorial flags.
                        if (!GameState.raceFinished) {
                            if (GameState.tutorialMode) {
                                GameState.tutorialMode = false;
                                GameState.tutorialOffer = false;
                                if (GameState.tutorialFromMenu) {
                                    GameState.tutorialFromMenu = false;
                                }
                            }
                            GameState.changeState(12, 16);
                            GameState.menuDepth = 0;
                            GameState.currentMenu = 0;
                            GameState.menuStack[0] = 0;
                            break;
                        }
                        // A finished tutorial goes back to state 22 when started from the menu;
                        // otherwise it goes to the tutorial list in state 58.
                        if (GameState.tutorialMode) {
                            GameState.tutorialMode = false;
                            if (GameState.tutorialFromMenu) {
                                GameState.tutorialFromMenu = false;
                                GameState.changeState(12, 22);
                                break;
                            }
                            GameState.tutorialOffer = false;
                            GameState.changeState(12, 58);
                            GameState.menuDepth = 1;
                            GameState.currentMenu = GameState.menuStack[GameState.menuDepth];
                            break;
                        }
                        // In mode 0, a finished race goes to the win screen (37) or the fail
                        // screen (25).
                        if (GameState.raceWon) {
                            GameState.changeState(12, 37);
                            break;
                        }
                        GameState.changeState(12, 25);
                        break;
                    }
                    if (GameState.gameMode == 1) {
                        // In mode 1, a win goes to the rankings with menu cursor 27; a loss goes
                        // to the main menu.
                        if (GameState.raceWon) {
                            GameState.changeState(12, 36);
                            GameState.menuDepth = 1;
                            GameState.currentMenu = 27;
                            break;
                        }
                        GameState.changeState(12, 16);
                        GameState.menuDepth = 0;
                        GameState.currentMenu = 0;
                        GameState.menuStack[0] = 0;
                    }
                    break;
                case 44: {
                    // A pause on its first frame goes straight to state 45 and does not resume.
                    if (GameState.stateInit) {
                        Renderer.setState(45);
                        Renderer.resetKeys();
                        break;
                    }
                    // finishTimer between 0 and 8192 (two seconds) means the finish jingle was
                    // still playing, so it is played again: 28 after a win, 2 after a loss.
                    if (GameState.finishTimer > 0L && GameState.finishTimer < 8192L) {
                        Text.preloadSound(GameState.raceWon ? 28 : 2, 0);
                    }
                    // resume stays true when nothing is played; if Text.play returns false, the
                    // state is kept and the resume is tried again next tick.
                    boolean resume = true;
                    if (Text.isPlaying(0)) {
                        Text.stop(0);
                    }
                    if (!Text.isPlaying(0) && GameState.soundOn) {
                        if (GameState.finishTimer > 0L && GameState.finishTimer < 8192L) {
                            resume = Text.play(GameState.raceWon ? 28 : 2, 0, 1);
                        } else if (!GameState.raceFinished
                                && (GameState.resumeState == 49 || GameState.resumeState == 50)
                                && GameState.altMusicOn) {
                            resume = Text.play(GameState.gameSettings[5], 0, 0);
                            GameState.levelMusicPlaying = true;
                        }
                    }
                    if (resume) {
                        Renderer.setState(GameState.resumeState);
                        Renderer.resetKeys();
                    }
                    break;
                }
                case 45:
                    GameState.titleMusicPlaying = false;
                    // Sounds 14, 15 and 16, the menu sounds, are allowed to keep playing in the
                    // pause menu; everything else stops.
                    if (Text.isPlaying(0) && Text.soundIds[0] != 16 && Text.soundIds[0] != 14
                            && Text.soundIds[0] != 15) {
                        Text.stop(0);
                    }
                    updateFrame();
                    break;
                case 46: {
                    // The dialog title is the text id of the pause item chosen in
                    // menuSelection[0].
                    int titleId = GameState.menuTitles[GameState.menuSelection[0]];
                    if (GameState.needRedraw || GameState.stateInit || GameState.stateEntered) {
                        GameState.graphics.setColor(145510);
                        GameCore.setClip(0, 0, 320, 240);
                        Renderer.fillRect(0, 0, 320, 240);
                        GameState.menuSelection[1] = -1;
                        GameState.menuDirty[1] = true;
                        GameState.needRedraw = false;
                    }
                    if (GameState.menuDirty[1]) {
                        GameState.graphics.setColor(294843);
                        Renderer.fillRect(0, Layout.dialogBandY, 320, Layout.dialogBandH);
                        GameState.graphics.setColor(8974079);
                        GameState.graphics.drawRoundRect(Layout.dialogX, Layout.dialogY, Layout.dialogW,
                                Layout.dialogH, 6, 6);
                        GameState.fonts[0].setCurrentPalette(1);
                        Renderer.drawTextId(titleId, 0, Layout.dialogCenterX, Layout.dialogTitleY, 3);
                        GameState.fonts[1].setCurrentPalette(1);
                        Renderer.drawTextId(42, 1, Layout.dialogCenterX, Layout.dialogTextY, 3);
                        for (int i = 0; i < 2; i++) {
                            GameState.drawButton(100, 26, 160 + (i - 1) * (100 + (Layout.buttonGap >> 1))
                                    + i * (Layout.buttonGap >> 1), Layout.dialogButtonY + Layout.dialogButtonGap - 14,
                                    2181814, 217477);
                            if (i == GameState.menuSelection[1]) {
                                GameState.drawButton(100, 26, 160 + (i - 1) * (100 + (Layout.buttonGap >> 1))
                                        + i * (Layout.buttonGap >> 1),
                                        Layout.dialogButtonY + Layout.dialogButtonGap - 14, 2181814, 9099241);
                                GameState.fonts[1].setCurrentPalette(0);
                            } else {
                                GameState.fonts[1].setCurrentPalette(1);
                            }
                            Renderer.drawTextId(i == 0 ? 21 : 22, 1, 160 + (i - 1) * (50 + (Layout.buttonGap >> 1))
                                    + i * ((Layout.buttonGap >> 1) + 50),
                                    Layout.dialogButtonY + Layout.dialogButtonGap, 3);
                        }
                        GameState.menuDirty[1] = false;
                    }
                    if (GameState.stateEntered) {
                        GameState.musicPending = true;
                        // A menu sound is queued only when channel 0 is idle and states[0] is
                        // neither 2 nor 0.
                        if (!Text.isPlaying(0) && Text.states[0] != 2 && Text.states[0] != 0) {
                            GameState.pendingMenuSound = true;
                        }
                        if (GameState.soundOn && GameState.pendingMenuSound) {
                            GameState.playSound(24, 0, 1);
                            GameState.musicPending = false;
                            GameState.pendingMenuSound = false;
                        }
                    }
                    // resumeMusic is cleared only while item 1 is being confirmed with the cursor
                    // off 0; confirming sets it again.
                    if (GameState.menuSelection[0] == 1 && GameState.menuSelection[1] != 0) {
                        GameState.resumeMusic = false;
                    } else {
                        GameState.resumeMusic = true;
                    }
                    if (GameFlow.handleMenuInput(1, 2, 11, 12, true)) {
                        GameState.resumeMusic = true;
                        // Option 1 is "no" and returns to the pause menu; option 0 applies the
                        // action chosen on the pause menu.
                        if (GameState.menuSelection[1] == 1) {
                            Renderer.setState(45);
                            if (GameState.soundOn) {
                                GameState.playSound(15, 0, 1);
                            }
                            break;
                        }
                        // Before quitting (4), going to the title (5) or restarting (1), the
                        // result flags and score are cleared.
                        GameState.raceWon = false;
                        GameState.raceFinished = false;
                        GameState.player.score = 0;
                        if (GameState.menuSelection[0] == 4) {
                            Renderer.setState(43);
                            break;
                        }
                        if (GameState.menuSelection[0] == 5) {
                            Renderer.setState(0);
                            break;
                        }
                        if (GameState.menuSelection[0] == 1) {
                            GameFlow.initRace();
                            if (GameState.tutorialMode) {
                                Renderer.setState(59);
                                break;
                            }
                            Renderer.setState(52);
                        }
                    }
                    break;
                }
                case 47:
                    if (GameState.stateEntered && GameState.soundOn) {
                        if (Text.isPlaying(0)) {
                            Text.stop(0);
                        }
                        GameState.playSound(2, 0, 1);
                    }
                    if (GameState.stateInit || GameState.needRedraw || GameState.stateEntered) {
                        GameState.drawScene();
                        GameCore.drawHud();
                        GameCore.clearEffects();
                        GameState.menuSelection[1] = -1;
                        GameState.menuDirty[1] = true;
                        GameState.needRedraw = false;
                    }
                    if (GameState.menuDirty[1]) {
                        GameState.graphics.setColor(8991361);
                        // The band is widened upward by 38 pixels times Mode.scale.
                        Renderer.fillRect(0, Layout.dialogBandY - (int) (Mode.scale * 38.0F), 320,
                                Layout.dialogBandH + (int) (Mode.scale * 38.0F));
                        GameState.graphics.setColor(294843);
                        GameState.graphics.fillRoundRect(Layout.dialogX, Layout.dialogY, Layout.dialogW + 1,
                                Layout.dialogH + 1, 6, 6);
                        GameState.graphics.setColor(8974079);
                        GameState.graphics.drawRoundRect(Layout.dialogX, Layout.dialogY, Layout.dialogW,
                                Layout.dialogH, 6, 6);
                        GameState.graphics.setColor(GameState.backgroundColor);
                        Renderer.fillRect(0, Mode.hudTop, 320, 240 - Mode.hudTop);
                        GameState.fonts[1].setCurrentPalette(0);
                        Renderer.drawTextId(72, 1, 160, LayoutConstants.messageY, 3);
                        GameState.fonts[0].setCurrentPalette(1);
                        // The line height is 7/4 of a font 1 frame; for example, a height of 16
                        // gives 28.
                        int h = GameState.fonts[1].getFrameBottom(0) * 7 >> 2;
                        // gameSettings[7] is the mission type, which picks the message and its
                        // argument; column 6 of missionTypeInfo holds the text id.
                        switch (GameState.gameSettings[7]) {
                            case 0:
                                GameState.drawWrappedText(GameState.wrapText(Text.format(Text.getString(
                                        GameState.missionTypeInfo[GameState.gameSettings[7]][6]),
                                        String.valueOf(GameState.finishPosition + 1)), 0, 320), 0, 160,
                                        LayoutConstants.messageY + h, 3);
                                break;
                            case 1:
                                // For type 1, text id + 1 is used when collected is 0 or 1.
                                GameState.drawWrappedText(GameState.collected > 1
                                        ? GameState.wrapText(Text.format(Text.getString(
                                                GameState.missionTypeInfo[GameState.gameSettings[7]][6]),
                                                String.valueOf(GameState.collected)), 0, 320)
                                        : GameState.wrapText(Text.format(Text.getString(
                                                GameState.missionTypeInfo[GameState.gameSettings[7]][6] + 1),
                                                String.valueOf(GameState.collected)), 0, 320),
                                        0, 160, LayoutConstants.messageY + h, 3);
                                break;
                            case 2:
                                GameState.drawWrappedText(GameState.wrapText(Text.format(Text.getString(
                                        GameState.missionTypeInfo[GameState.gameSettings[7]][6]), ""), 0, 320), 0,
                                        160, LayoutConstants.messageY + h, 3);
                                break;
                            case 3:
                                GameState.drawWrappedText(GameState.wrapText(Text.format(Text.getString(
                                        GameState.missionTypeInfo[GameState.gameSettings[7]][6]), ""), 0, 320), 0,
                                        160, LayoutConstants.messageY + h, 3);
                                break;
                            case 4:
                                GameState.drawWrappedText(GameState.wrapText(Text.format(Text.getString(
                                        GameState.missionTypeInfo[GameState.gameSettings[7]][6]),
                                        String.valueOf(GameState.strikes)), 0, 320), 0, 160,
                                        LayoutConstants.messageY + h, 3);
                                break;
                            case 5:
                                GameState.drawWrappedText(GameState.wrapText(Text.format(Text.getString(
                                        GameState.missionTypeInfo[GameState.gameSettings[7]][6]), ""), 0, 320), 0,
                                        160, LayoutConstants.messageY + h, 3);
                                break;
                            case 6:
                                GameState.drawWrappedText(GameState.wrapText(Text.format(Text.getString(
                                        GameState.missionTypeInfo[GameState.gameSettings[7]][6]),
                                        String.valueOf(GameState.goals[0])), 0, 320), 0, 160,
                                        LayoutConstants.messageY + h, 3);
                                break;
                            default:
                                break;
                        }
                        GameState.fonts[1].setCurrentPalette(1);
                        Renderer.drawLines(Renderer.wrap(Text.getText(33), 1, 320), 1, Layout.dialogCenterX,
                                Layout.dialogTextY, 3);
                        for (int i = 0; i < 2; i++) {
                            GameState.drawButton(100, 26, 160 + (i - 1) * (100 + (Layout.buttonGap >> 1))
                                    + i * (Layout.buttonGap >> 1), Layout.dialogButtonY + Layout.dialogButtonGap - 14,
                                    2181814, 217477);
                            if (i == GameState.menuSelection[1]) {
                                GameState.drawButton(100, 26, 160 + (i - 1) * (100 + (Layout.buttonGap >> 1))
                                        + i * (Layout.buttonGap >> 1),
                                        Layout.dialogButtonY + Layout.dialogButtonGap - 14, 2181814, 9099241);
                                GameState.fonts[1].setCurrentPalette(0);
                            } else {
                                GameState.fonts[1].setCurrentPalette(1);
                            }
                            Renderer.drawTextId(i == 0 ? 21 : 22, 1, 160 + (i - 1) * (50 + (Layout.buttonGap >> 1))
                                    + i * ((Layout.buttonGap >> 1) + 50),
                                    Layout.dialogButtonY + Layout.dialogButtonGap, 3);
                        }
                        GameState.menuDirty[1] = false;
                    }
                    // Retry (0) keeps resumeMusic; confirming either choice sets it again.
                    GameState.resumeMusic = GameState.menuSelection[1] == 0;
                    if (GameFlow.handleMenuInput(1, 2, 11, 12, true)) {
                        GameState.resumeMusic = true;
                        // Option 1 stops the sound and ends the race through state 43; option 0
                        // restarts and goes to the countdown in state 52.
                        if (GameState.menuSelection[1] == 1) {
                            if (Text.isPlaying(0)) {
                                Text.stop(0);
                            }
                            Renderer.setState(43);
                            break;
                        }
                        GameFlow.initRace();
                        Renderer.setState(52);
                    }
                    break;
                case 48: {
                    if (GameState.needRedraw || GameState.stateInit || GameState.stateEntered) {
                        if (GameState.stateEntered) {
                            GameState.menuSelection[1] = 0;
                        }
                        GameState.drawScene();
                        if (GameState.tutorialMode) {
                            if (GameState.tutorialStep < 8) {
                                GameState.drawTutorialScene();
                            } else {
                                GameCore.drawHud();
                            }
                        } else {
                            GameCore.drawHud();
                        }
                        GameState.menuDirty[1] = true;
                        GameState.needRedraw = false;
                    }
                    if (GameState.menuDirty[1] || GameState.stateInit) {
                        // menuSelection[1] must stay within 0 to tipIds.length - 1; the arrow keys
                        // below enforce this.
                        byte[] tipText = Renderer.wrap(Text.getText(GameState.tipIds[GameState.menuSelection[1]]), 0,
                                Layout.tipWidth);
                        GameState.needRedraw = false;
                        GameCore.setClip(0, 0, 320, 240);
                        GameState.graphics.setColor(0);
                        if (GameState.hudBottom) {
                            Renderer.fillRect(0, 240 - LayoutConstants.bottomBarHeight, 320, LayoutConstants.bottomBarHeight);
                        } else {
                            Renderer.fillRect(0, Mode.hudTop, 320, 240 - Mode.hudTop);
                        }
                        GameState.drawPanel(160 - (Layout.tipBoxW >> 1), Layout.tipBoxY, Layout.tipBoxW,
                                Layout.tipBoxH + Layout.tipBoxExtra, 160 - (Layout.tipBoxW - 20 >> 1),
                                Layout.tipBoxY + 10, Layout.tipBoxW - 20, Layout.tipBoxH - 20, 0, 294843, 8974079);
                        GameState.graphics.setColor(GameState.backgroundColor);
                        showSoftKeys(2, -1, 0);
                        GameState.fonts[1].setCurrentPalette(1);
                        Renderer.drawTextId(GameState.menuTitles[GameState.menuSelection[0]], 1, 160,
                                Layout.tipTitleY, 3);
                        GameState.fonts[0].setCurrentPalette(1);
                        Renderer.drawLines(tipText, 0, 160, 120, 3);
                        GameState.menuDirty[1] = false;
                    }
                    // Bouncing page arrows
                    int swing = GameState.frameCount % 6 - 3;
                    int arrowHeight = GameState.sprites[47].getFrameBottom(15);
                    int arrowWidth = GameState.sprites[47].getFrameRight(15);
                    int bounce = swing > 0 ? swing : -swing;
                    GameState.graphics.setColor(294843);
                    if (GameState.menuSelection[1] > 0) {
                        GameState.graphics.fillRect(Layout.tipArrowLeftX - (arrowWidth >> 1),
                                Layout.tipArrowY - (arrowHeight >> 1) + 3, arrowWidth << 1, (arrowHeight << 1) - 3);
                        if (GameState.leftArrowPressed) {
                            GameState.sprites[47].drawFrame(GameState.graphics, 16, Layout.tipArrowLeftX - bounce,
                                    Layout.tipArrowY, 0);
                        } else {
                            GameState.sprites[47].drawFrame(GameState.graphics, 15, Layout.tipArrowLeftX - bounce,
                                    Layout.tipArrowY, 0);
                        }
                    }
                    if (GameState.menuSelection[1] < GameState.tipIds.length - 1) {
                        GameState.graphics.fillRect(Layout.tipArrowRightX - (arrowWidth << 1) + 5,
                                Layout.tipArrowY - (arrowHeight >> 1) + 3, arrowWidth << 1, (arrowHeight << 1) - 3);
                        if (GameState.rightArrowPressed) {
                            GameState.sprites[47].drawFrame(GameState.graphics, 16, Layout.tipArrowRightX,
                                    Layout.tipArrowY, 1);
                        } else {
                            GameState.sprites[47].drawFrame(GameState.graphics, 15, Layout.tipArrowRightX + bounce,
                                    Layout.tipArrowY, 1);
                        }
                    }
                    GameState.fonts[0].setCurrentPalette(1);
                    GameState.drawString((GameState.menuSelection[1] + 1) + "/" + GameState.tipIds.length, 0, 160,
                            Layout.tipPageY, 17);
                    // Left (13 or 5) and right (14 or 7) change page only inside the range; each
                    // change marks the page for redraw.
                    if ((GameState.keys[13] < 0 || GameState.keys[5] < 0) && GameState.menuSelection[1] > 0) {
                        if (GameState.soundOn) {
                            GameState.playSound(14, 0, 1);
                        }
                        GameState.menuSelection[1]--;
                        GameState.menuDirty[1] = true;
                    }
                    if ((GameState.keys[14] < 0 || GameState.keys[7] < 0)
                            && GameState.menuSelection[1] < GameState.tipIds.length - 1) {
                        if (GameState.soundOn) {
                            GameState.playSound(14, 0, 1);
                        }
                        GameState.menuSelection[1]++;
                        GameState.menuDirty[1] = true;
                    }
                    if (GameState.keys[18] < 0) {
                        if (Text.isPlaying(0)
                                && GameState.soundPriority[Text.soundIds[0]] >= GameState.soundPriority[15]) {
                            Text.stop(0);
                        }
                        if (!Text.isPlaying(0) && GameState.soundOn) {
                            Text.play(15, 0, 1);
                        }
                        Renderer.goBack();
                    }
                    break;
                }
                case 49: {
                    // With altMusicOn, the level track loops again when it has stopped, but only
                    // while soundIds[0] still holds that track.
                    if (GameState.altMusicOn && !GameState.stateEntered && !Text.isPlaying(0)
                            && Text.soundIds[0] == GameState.gameSettings[5]) {
                        Text.play(GameState.gameSettings[5], 0, 0);
                    }
                    // Race music is chosen only when the race starts after the countdown
                    // (prevState 52).
                    if (GameState.stateEntered && GameState.prevState == 52) {
                        GameState.musicPending = true;
                        if (GameState.musicOn) {
                            if (Text.soundIds[0] != 13 && !Text.isPlaying(0) && Text.states[0] != 2
                                    && Text.states[0] != 0) {
                                GameState.raceMusicStarted = false;
                                if (GameState.altMusicOn) {
                                    Text.preloadSound(GameState.gameSettings[5], 0);
                                } else if (GameState.musicOn) {
                                    Text.preloadSound(GameState.gameSettings[8], 0);
                                }
                            }
                        } else {
                            GameState.raceMusicStarted = false;
                            if (GameState.altMusicOn) {
                                Text.preloadSound(GameState.gameSettings[5], 0);
                            }
                        }
                        // altMusicOn plays gameSettings[5] looped (last argument 0); musicOn plays
                        // gameSettings[8] once, except after a respawn from state 53.
                        if (!GameState.raceMusicStarted) {
                            if (GameState.altMusicOn) {
                                Text.play(GameState.gameSettings[5], 0, 0);
                                GameState.levelMusicPlaying = true;
                            } else if (GameState.musicOn && GameState.prevState != 53) {
                                Text.play(GameState.gameSettings[8], 0, 1);
                                GameState.levelMusicPlaying = false;
                            }
                            GameState.musicPending = false;
                        }
                    }
                    // Each counter goes up by one per negative reading of its key; reaching
                    // cheatSequence.length forces an end of the race.
                    if (GameState.cheatsEnabled) {
                        if (GameState.keys[8] < 0) {
                            GameState.cheatCounters[1]++;
                        }
                        if (GameState.keys[10] < 0) {
                            GameState.cheatCounters[2]++;
                        }
                        // Counter 1 forces a finish with both objectives met and a random rank of
                        // 0 to 2; mission 1 also fills collected up to goals[0].
                        if (GameState.cheatCounters[1] == GameState.cheatSequence.length) {
                            GameState.cheatCounters[1] = 0;
                            GameState.player.lap = GameState.totalLaps + 1;
                            GameState.objectiveDone[0] = 1;
                            GameState.objectiveDone[1] = 1;
                            if (GameState.missionType == 2 || GameState.missionType == 6
                                    || GameState.missionType == 1) {
                                GameState.raceTime = 0;
                            }
                            if (GameState.missionType == 0 || GameState.missionType == 3
                                    || GameState.missionType == 2 || GameState.missionType == 6) {
                                GameState.finishPosition = (byte) Text.randomInRange(0, 3);
                            } else if (GameState.missionType == 5) {
                                GameState.finishPosition = 0;
                            } else if (GameState.missionType == 1) {
                                GameState.finishPosition = 0;
                                GameState.collected = GameState.goals[0];
                            } else if (GameState.missionType == 4) {
                                GameState.strikes = (byte) Text.randomInRange(0, 3);
                            }
                        }
                        // Counter 2 forces a finish that fails: rank 4, or rank 1 for type 5, no
                        // items collected, or three strikes.
                        if (GameState.cheatCounters[2] == GameState.cheatSequence.length) {
                            GameState.cheatCounters[2] = 0;
                            GameState.player.lap = GameState.totalLaps + 1;
                            if (GameState.missionType == 2 || GameState.missionType == 6) {
                                GameState.raceTime = 0;
                            }
                            if (GameState.missionType == 0 || GameState.missionType == 3
                                    || GameState.missionType == 2 || GameState.missionType == 6) {
                                GameState.finishPosition = 4;
                            } else if (GameState.missionType == 5) {
                                GameState.finishPosition = 1;
                            } else if (GameState.missionType == 1) {
                                GameState.collected = 0;
                            } else if (GameState.missionType == 4) {
                                GameState.strikes = 3;
                            }
                        }
                    }

                    // Types 2 and 6 count the time down and can also end early: type 2 when
                    // stats[8] reaches goals[2], type 6 when stats[2] does.
                    if (GameState.missionType == 2 || GameState.missionType == 6) {
                        GameState.raceFinished = !(GameState.raceTime > 0);
                        if (GameState.missionType == 2) {
                            GameState.raceFinished = !(GameState.raceTime > 0
                                    && GameState.stats[8] < GameState.goals[2]);
                        } else {
                            GameState.raceFinished = !(GameState.raceTime > 0
                                    && GameState.stats[2] < GameState.goals[2]);
                        }
                    } else if (GameState.missionType == 1) {
                        // Type 1 ends when time runs out or collected reaches goals[0].
                        GameState.raceFinished = !(GameState.raceTime > 0 && GameState.collected < GameState.goals[0]);
                    } else {
                        // The other types end after totalLaps laps; type 4 also ends at three
                        // strikes.
                        GameState.raceFinished = !(GameState.player.lap <= GameState.totalLaps);
                        GameState.raceFinished = (GameState.raceFinished
                                | (GameState.missionType == 4 && GameState.strikes == 3));
                    }

                    if (!GameState.raceFinished) {
                        // A player in mode -1 does not advance raceTime; types 0, 3, 4 and 5
                        // count up (their records keep the lowest time), and 2, 6 and 1 count down.
                        if (GameState.player.mode != -1) {
                            if (GameState.missionType == 0 || GameState.missionType == 3 || GameState.missionType == 4
                                    || GameState.missionType == 5) {
                                GameState.raceTime += GameState.elapsedMs;
                            } else if (GameState.missionType == 2 || GameState.missionType == 6
                                    || GameState.missionType == 1) {
                                GameState.raceTime -= GameState.elapsedMs;
                            }
                        }
                    }
                    if (GameState.messageTimer >= 0) {
                        GameState.messageTimer -= GameState.frameDelta;
                    }
                    if (GameState.slowMotionTimer > 0) {
                        // During slow motion, frameDelta is divided by 3 for everything after this
                        // point in the tick; the redraw when it ends clears leftover frames.
                        if ((GameState.slowMotionTimer -= GameState.frameDelta) > 0 && !GameState.raceFinished) {
                            GameState.frameDelta /= 3;
                            GameState.slowMotion = true;
                        } else {
                            GameState.slowMotionTimer = 0;
                            GameState.needRedraw = true;
                            GameState.slowMotion = false;
                        }
                    }
                    Renderer.updateEffects();
                    // Pay out the combo once its timer runs out
                    if (GameState.comboTimer > 0 && (GameState.comboTimer -= GameState.frameDelta) <= 0) {
                        int i = 0;
                        boolean doubled = GameState.bonusItem.active;
                        // i becomes the first level that comboScore does not exceed, capped at the
                        // last index; the payout is that level minus the score, plus the full
                        // level when bonusItem is active.
                        for (; GameState.comboScore > GameState.comboLevels[i]
                                && i < GameState.comboLevels.length - 1; i++) {
                        }
                        GameState.money += GameState.comboLevels[i] - GameState.comboScore;
                        GameState.moneyStats[13] += GameState.comboLevels[i] - GameState.comboScore;
                        if (doubled) {
                            GameState.money += GameState.comboLevels[i];
                            GameState.moneyStats[13] += GameState.comboLevels[i];
                        }
                        // Bit 0x40 of eventFlags marks a combo payout.
                        GameState.eventFlags |= 0x40;
                        Renderer.showReward(i, doubled);
                        GameState.comboCount = 0;
                        GameState.comboScore = 0;
                    }
                    if (!GameState.slowMotion && GameState.boostTimer > 0) {
                        GameState.boostTimer -= GameState.frameDelta;
                    }
                    if (GameState.shake > 0
                            && (GameState.shake -= Mode.shakeDecay * GameState.frameDelta >> 12) < 0) {
                        GameState.shake = 0;
                    }

                    int stage, mission;
                    if (GameState.careerMode) {
                        stage = GameState.careerStage;
                        mission = GameState.careerMission;
                    } else {
                        stage = GameState.gameSettings[1];
                        mission = GameState.gameSettings[2];
                    }

                    // Objectives are checked only in mode 0, each one first compared to its target
                    // in objectiveTable.
                    if (GameState.gameMode == 0) {
                        int val = GameState.stats[GameState.objectiveTable[stage][mission][0]];
                        // Stat 8 is divided by 1000 before the comparison.
                        if (GameState.objectiveTable[stage][mission][0] == 8) {
                            val = val / 1000;
                        }
                        // Stat 5 is scaled by 1609/1000 when metricUnits is false; for example 100
                        // becomes 160.
                        if (GameState.objectiveTable[stage][mission][0] == 5) {
                            if (!GameState.metricUnits) {
                                val = (val * 1609) / 1000;
                            }
                        }
                        // Stat 6 is a cap and counts only once the race is finished; the other
                        // stats count once they reach the target during the race.
                        if (GameState.objectiveTable[stage][mission][0] != 6) {
                            if (val >= GameState.objectiveTable[stage][mission][2] && GameState.objectiveDone[0] == -1) {
                                GameState.objectiveDone[0] = 1;
                                // The reward pop-up shows only when this objective had no earlier
                                // result.
                                if (GameState.objectiveResults[stage][mission][0] == -1) {
                                    Renderer.showReward(1111, false);
                                }
                            }
                        } else {
                            if (val <= GameState.objectiveTable[stage][mission][2] && GameState.raceFinished
                                    && GameState.objectiveDone[0] == -1) {
                                GameState.objectiveDone[0] = 1;
                                if (GameState.objectiveResults[stage][mission][0] == -1) {
                                    Renderer.showReward(1111, false);
                                }
                            }
                        }
                        int val2 = GameState.stats[GameState.objectiveTable[stage][mission][1]];
                        if (GameState.objectiveTable[stage][mission][1] == 8) {
                            val2 = val2 / 1000;
                        }
                        if (GameState.objectiveTable[stage][mission][1] == 5) {
                            if (!GameState.metricUnits) {
                                val2 = (val2 * 1609) / 1000;
                            }
                        }
                        if (GameState.objectiveTable[stage][mission][1] != 6) {
                            if (val2 >= GameState.objectiveTable[stage][mission][3] && GameState.objectiveDone[1] == -1) {
                                GameState.objectiveDone[1] = 1;
                                if (GameState.objectiveResults[stage][mission][1] == -1) {
                                    Renderer.showReward(2222, false);
                                }
                            }
                        } else {
                            if (val2 <= GameState.objectiveTable[stage][mission][3] && GameState.raceFinished
                                    && GameState.objectiveDone[1] == -1) {
                                GameState.objectiveDone[1] = 1;
                                if (GameState.objectiveResults[stage][mission][1] == -1) {
                                    Renderer.showReward(2222, false);
                                }
                            }
                        }
                    }

                    // The game update runs with frameDelta after any slow-motion scaling.
                    GameCore.update(GameState.frameDelta);
                    updateCars();

                    // Once finished, the gauge's low, high and target all snap to the target.
                    if (GameState.raceFinished) {
                        GameState.gaugeLevel = GameState.gaugeTarget;
                        GameState.gaugeLow = GameState.gaugeTarget;
                        GameState.gaugeHigh = GameState.gaugeTarget;
                    } else if (!GameState.slowMotion && Entity.boostTimer <= 0) {
                        // The full-gauge sound plays once each time the target reaches 4096, and
                        // is armed again when it falls below.
                        if (GameState.gaugeTarget == 4096 && !GameState.gaugeFullSoundPlayed) {
                            if (Text.isPlaying(0)
                                    && GameState.soundPriority[Text.soundIds[0]] >= GameState.soundPriority[30]) {
                                Text.stop(0);
                            }
                            if (!Text.isPlaying(0)) {
                                if (GameState.soundOn) {
                                    Text.play(30, 0, 1);
                                }
                                GameState.gaugeFullSoundPlayed = true;
                            }
                        } else if (GameState.gaugeTarget < 4096) {
                            GameState.gaugeFullSoundPlayed = false;
                        }
                        // In player mode 0, the target follows gaugeHigh.
                        if (GameState.player.mode == 0) {
                            GameState.gaugeTarget = GameState.gaugeHigh;
                        }
                        if (GameState.gaugeLevel != GameState.gaugeTarget) {
                            GameState.gaugeLevel = GameState.gaugeTarget;
                        } else {
                            GameState.gaugeLow = GameState.gaugeLevel;
                        }
                        GameState.gaugeHigh = GameState.gaugeLevel;
                    } else {
                        GameState.gaugeLevel = GameState.gaugeTarget;
                        if (GameState.player.mode == 0) {
                            GameState.gaugeTarget = GameState.gaugeHigh;
                        }
                        if (GameState.slowMotion) {
                            int dif;
                            if ((dif = GameState.gaugeLevel - GameState.gaugeLow) > 0) {
                                // During slow motion, gaugeLow rises toward the level in
                                // proportion to frameDelta / slowMotionTimer and never passes it.
                                GameState.gaugeLow += GameState.frameDelta * dif / GameState.slowMotionTimer;
                            }
                            if (GameState.gaugeLow > GameState.gaugeLevel) {
                                GameState.gaugeLow = GameState.gaugeLevel;
                            }
                        } else {
                            GameState.gaugeLow = GameState.gaugeLevel;
                        }
                        if (Entity.boostTimer > 0) {
                            int dif;
                            if ((dif = GameState.gaugeHigh - GameState.gaugeLevel) > 0) {
                                // During a boost, gaugeHigh falls toward the level at a
                                // rate of dif / boostTimer per unit of time, in 12-bit fixed point.
                                int inc = (dif << 12) / Entity.boostTimer;
                                GameState.gaugeHigh -= inc * GameState.frameDelta >> 12;
                            }
                            if (GameState.gaugeHigh < GameState.gaugeLevel) {
                                GameState.gaugeHigh = GameState.gaugeLevel;
                            }
                        } else if (GameState.player.mode != 0) {
                            GameState.gaugeHigh = GameState.gaugeLevel;
                        }
                    }
                    GameState.drawScene();
                    GameCore.drawHud();
                    // Blend the camera towards the values of the current mode
                    if (GameState.cameraBlend > 0) {
                        if ((GameState.cameraBlend -= GameState.frameDelta) < 0) {
                            GameState.cameraBlend = 0;
                        }
                        int targetDistance, targetHeight, targetAngle;
                        GameState.cameraDistance = (targetDistance = GameState.cameraDistances[GameState.player.mode])
                                + (GameState.cameraDistance - targetDistance) * GameState.cameraBlend / 6144;
                        GameState.cameraHeight = (targetHeight = GameState.cameraHeights[GameState.player.mode])
                                + (GameState.cameraHeight - targetHeight) * GameState.cameraBlend / 6144;
                        GameState.focalLength = (targetAngle = GameState.focalLengths[GameState.player.mode])
                                + (GameState.focalLength - targetAngle) * GameState.cameraBlend / 6144;
                    }
                    if (GameState.raceFinished) {
                        GameState.raceWon = false;
                        // The win rule depends on the mission type: 5 needs rank 0, 0 needs a rank
                        // of 2 or better, 3, 2 and 6 need a rank below 3, 1 needs collected to
                        // reach goals[2], and 4 needs fewer than 3 strikes.
                        if (GameState.missionType == 5) {
                            GameState.raceWon = (GameState.finishPosition == 0);
                        } else if (GameState.missionType == 1) {
                            GameState.raceWon = !(GameState.collected < GameState.goals[2]);
                        } else if (GameState.missionType == 0) {
                            GameState.raceWon = (GameState.finishPosition <= 2);
                        } else if (GameState.missionType == 4) {
                            GameState.raceWon = (GameState.strikes < 3);
                            if (GameState.raceWon) {
                                GameState.finishPosition = GameState.strikes;
                            }
                        } else if (GameState.missionType == 3) {
                            GameState.elapsedRaceTime = 0L;
                            GameState.raceWon = (GameState.finishPosition < 3);
                        } else if (GameState.missionType == 2 || GameState.missionType == 6) {
                            GameState.raceWon = (GameState.finishPosition < 3);
                        }
                        GameCore.resetClip();
                        // Objective results are stored only for a win outside mode 1, and only
                        // into slots still at -1, so the first result is kept.
                        if (GameState.raceWon && GameState.gameMode != 1) {
                            if (GameState.objectiveResults[stage][mission][0] == -1) {
                                GameState.objectiveResults[stage][mission][0] = GameState.objectiveDone[0];
                            }
                            if (GameState.objectiveResults[stage][mission][1] == -1) {
                                GameState.objectiveResults[stage][mission][1] = GameState.objectiveDone[1];
                            }
                        }
                        // The finish jingle plays once per race; state 52 sets the flag again.
                        if (GameState.finishJinglePending) {
                            if (GameState.musicOn) {
                                Text.play(28, 0, 1);
                            }
                            GameState.finishJinglePending = false;
                        }
                        if (GameState.player.control == 0) {
                            // This reduces to finishTimer > 8192: results come two seconds after
                            // the finish, state 54 after a win and state 47 after a loss.
                            if (!Text.isPlaying(0) && GameState.finishTimer > 8192L
                                    || GameState.finishTimer > 8192L) {
                                if (GameState.raceWon) {
                                    GameState.resultsSaved = false;
                                    Renderer.setState(54);
                                    break;
                                }
                                Renderer.setState(47);
                                break;
                            }
                            GameState.finishTimer += GameState.frameDelta;
                        }
                    }
                    GameState.needRedraw = false;
                    break;
                }
                case 50:
                    GameCore.updateCrash();
                    GameState.drawScene();
                    GameCore.drawHud();
                    GameState.sprites[25].drawFrame(GameState.graphics, 23, Layout.tutorialIconX, Layout.tutorialIconY, 0);
                    // When crashTimer runs out, the streak is reset (or a strike is added for type
                    // 4), the camera recentres, and state 53 respawns the player.
                    if ((GameState.crashTimer -= GameState.frameDelta) <= 0) {
                        GameState.keys[15] = 0;
                        if (GameState.missionType != 4) {
                            GameState.streak = 0;
                        } else {
                            GameState.strikes++;
                        }
                        Entity.clearMessage();
                        Entity.recenter();
                        GameState.crashEffect.active = false;
                        GameState.hudBottom = false;
                        GameState.respawnTimer = 819;
                        GameState.changeState(53, 49);
                        int loss;
                        // The crash costs a quarter of the money with character 0, half with any
                        // other; for example 1000 loses 250 or 500.
                        if (GameState.gameSettings[4] == 0) {
                            loss = GameState.money / 4;
                        } else {
                            loss = GameState.money / 2;
                        }
                        Renderer.showReward(-loss, GameState.bonusItem.active);
                        GameState.money -= loss;
                        GameState.moneyStats[14] -= loss;
                        GameState.moneyStats[15]++;
                    }
                    break;
                case 52: {
                    GameState.finishJinglePending = true;
                    GameState.hideHud = false;
                    // The HUD is hidden on the frame the state is entered.
                    if (GameState.stateEntered) {
                        GameState.hideHud = true;
                    }
                    GameState.titleMusicPlaying = false;
                    if (GameState.stateEntered && GameState.prevState == 42
                            && (GameState.soundOn || GameState.musicOn)) {
                        Text.preloadSound(13, 0);
                    }
                    if (GameState.introStep >= 5) {
                        GameCore.drawHud();
                    }
                    if (GameState.introStep >= 3) {
                        GameState.introTimer += GameState.frameDelta;
                    }
                    Entity.tickMessage(GameState.frameDelta);
                    int f = -1;
                    GameState.messageTimer = 0;
                    if (GameState.missionType == 5) {
                        GameState.player.maxSpeed = 350;
                    } else {
                        GameState.player.maxSpeed = 200;
                    }
                    // Types 2, 3, 6 and 1 take control of the player during intro steps 5 to 7.
                    if ((GameState.missionType == 2 || GameState.missionType == 3 || GameState.missionType == 6
                            || GameState.missionType == 1) && GameState.introStep > 4 && GameState.introStep <= 7) {
                        GameState.player.control = 0;
                    }
                    // The labelled block lets steps 6 and 7 fall through to the shared code after
                    // the switch, while the other steps leave through "break introSteps".
                    introSteps: {
                        switch (GameState.introStep) {
                            case 0:
                                GameState.messageTimer = 0;
                                GameState.introStep++;
                                GameState.zoom = 1024;
                                break introSteps;
                            case 1:
                                GameState.countdownSoundPlayed = false;
                                GameState.introStep++;
                                break introSteps;
                            case 2:
                                GameState.introStep++;
                                GameState.introTimer = 0;
                                break introSteps;
                            case 3: {
                                GameState.cameraDistance = 400;
                                // Step 3 pulls the camera in over 6144 (1.5 s) with ease-out: t =
                                // introTimer/6144 is limited to 1, and the distance is 400 +
                                // 500*(1-t)^2; at t = 0.5 it is 525.
                                int ease = (GameState.introTimer << 12) / 6144;
                                if (ease > 4096) {
                                    ease = 4096;
                                }
                                ease = (4096 - ease) * (4096 - ease) >> 12;
                                if ((GameState.cameraDistance += ease * 500 >> 12) < 400) {
                                    GameState.cameraDistance = 400;
                                }
                                if (GameState.player.mode != -1) {
                                    GameState.player.mode = 0;
                                }
                                if (GameState.introTimer > 6144) {
                                    // With character 1, the gauge starts full.
                                    if (GameState.gameSettings[4] == 1) {
                                        GameState.gaugeLow = 4096;
                                        GameState.gaugeTarget = 4096;
                                    }
                                    GameState.introTimer = 0;
                                    GameState.introStep++;
                                }
                                break introSteps;
                            }
                            case 4:
                                GameState.cameraDistance = 400;
                                // A player in mode -1 leaves step 4 when reaching the last track
                                // segment; otherwise step 4 lasts 2457 (0.6 s).
                                if (GameState.player.mode == -1
                                        && GameState.player.segment == GameState.segmentCount - 1) {
                                    GameState.introTimer = 0;
                                    GameState.player.control = 0;
                                    GameState.introStep++;
                                    break introSteps;
                                }
                                if (GameState.player.mode != -1 && GameState.introTimer > 2457) {
                                    GameState.introTimer = 0;
                                    GameState.introStep++;
                                }
                                break introSteps;
                            case 5:
                                GameState.cameraDistance = 400;
                                if (GameState.gameSettings[4] == 1) {
                                    // With character 1, the countdown sound waits until introBlend
                                    // passes 4096, and the gauge fills at half of frameDelta
                                    // meanwhile.
                                    if (GameState.introBlend > 4096) {
                                        if (Text.isPlaying(0) && Text.soundIds[0] != 13) {
                                            Text.stop(0);
                                        }
                                        if (GameState.soundOn && !Text.isPlaying(0)
                                                && !GameState.countdownSoundPlayed) {
                                            GameState.countdownSoundPlayed = true;
                                            Text.play(13, 0, 1);
                                        }
                                    }
                                } else {
                                    if (Text.isPlaying(0) && Text.soundIds[0] != 13) {
                                        Text.stop(0);
                                    }
                                    if (GameState.soundOn && !Text.isPlaying(0) && !GameState.countdownSoundPlayed) {
                                        GameState.countdownSoundPlayed = true;
                                        Text.play(13, 0, 1);
                                    }
                                }
                                // f is the countdown sprite frame: 10 in step 5, 11 in step 6, 12
                                // in step 7; -1 draws nothing.
                                f = 10;
                                if (GameState.gameSettings[4] == 1 && GameState.introBlend < 4096) {
                                    f = -1;
                                    GameState.introTimer = 0;
                                    if (GameState.gaugeLevel < GameState.gaugeLow) {
                                        GameState.introTimer = 0;
                                        if ((GameState.gaugeLevel += GameState.frameDelta >> 1) > GameState.gaugeLow) {
                                            GameState.gaugeLevel = GameState.gaugeLow;
                                        }
                                        GameState.gaugeHigh = GameState.gaugeLevel;
                                    }
                                    GameState.introBlend += GameState.frameDelta >> 1;
                                }
                                if (GameState.introTimer > 6144) {
                                    GameState.introTimer = 0;
                                    GameState.introStep++;
                                }
                                break introSteps;
                            case 6:
                                GameState.cameraDistance = 400;
                                f = 11;
                                if (GameState.introTimer > 6144) {
                                    GameState.introTimer = 0;
                                    GameState.introStep++;
                                    // This break leaves only the switch, so step 6 also runs the
                                    // code shared with step 7.
                                    break;
                                }
                                break introSteps;
                            case 7:
                                break;
                            case 8: {
                                f = -1;
                                GameState.player.mode = 1;
                                GameState.player.control = 0;
                                GameState.messageTimer = 3000;
                                // A launchSpeed of 1536 or more (1024 + 512) puts the player in
                                // mode 6 at the start.
                                if ((GameState.launchSpeed - 1024 << 12) / 512 >= 4096) {
                                    GameState.player.mode = 6;
                                    GameState.player.setMode(6);
                                }
                                // By precedence, sound 13 is always stopped here; another sound
                                // stops only when its priority is at least that of 17 and it is
                                // not 17 itself.
                                if (Text.isPlaying(0)
                                        && GameState.soundPriority[Text.soundIds[0]] >= GameState.soundPriority[17]
                                        && Text.soundIds[0] != 17 || Text.soundIds[0] == 13) {
                                    Text.stop(0);
                                }
                                if (!Text.isPlaying(0) && GameState.musicOn) {
                                    Text.play(17, 0, 1);
                                    GameState.raceMusicStarted = true;
                                }
                                Renderer.setState(49);
                                // Bit 0x40000 of eventFlags marks the start of the race.
                                GameState.eventFlags |= 0x40000;
                                break introSteps;
                            }
                            default:
                                break introSteps;
                        }
                        // Reached from steps 6 and 7
                        f = 12;
                        if (GameState.introTimer > 6144) {
                            GameState.introTimer = 0;
                            GameState.introStep++;
                            f = -1;
                        }
                    }
                    // These types keep the world moving during the countdown.
                    if (GameState.missionType == 6 || GameState.missionType == 1 || GameState.missionType == 2
                            || GameState.missionType == 3) {
                        GameCore.update(GameState.frameDelta);
                    }
                    GameState.drawScene();
                    GameCore.drawHud();
                    GameCore.resetClip();
                    if (f != -1) {
                        GameState.countdownSprite.drawFrame(GameState.graphics, f, 160, 120, 0);
                    }
                    // With none of keys 15, 11, 6 or 3 held, zoom eases back to 1024; holding one
                    // steers and eases zoom toward 1792.
                    if (GameState.keys[15] <= 0 && GameState.keys[11] <= 0 && GameState.keys[6] <= 0
                            && GameState.keys[3] <= 0) {
                        // The easing factor is 3*frameDelta limited to 0..4096, so one 273 frame
                        // moves zoom 819/4096, about a fifth, of the way.
                        GameState.zoom += Math.min(Math.max(GameState.frameDelta * 3, 0), 4096)
                                * (1024 - GameState.zoom) >> 12;
                        break;
                    }
                    if (GameState.keys[15] == 1 || GameState.keys[11] == 1 || GameState.keys[6] == 1
                            || GameState.keys[3] == 1) {
                        Entity.queueMessage(18, 4096, false, 10);
                    }
                    GameState.player.revEngine(GameState.frameDelta);
                    GameState.zoom += Math.min(Math.max(GameState.frameDelta * 3, 0), 4096)
                            * (1792 - GameState.zoom) >> 12;
                    break;
                }
                case 53:
                    GameState.hideHud = true;
                    GameState.graphics.setColor(0);
                    GameCore.setClip(0, 0, 320, 240);
                    GameState.graphics.fillRect(0, 0, 320, 240);
                    // After respawnTimer runs out, the player is placed again and moved forward
                    // while the segment's top flag nibble is 0x8000.
                    if ((GameState.respawnTimer -= GameState.frameDelta) < 0) {
                        GameState.player.placeAt(GameState.player.lap, GameState.player.segment,
                                GameState.player.position, 0);
                        while ((GameState.trackSegments[GameState.player.segment] & 0xf000) == 32768) {
                            GameState.player.advance(512);
                        }
                        GameState.playerMaxSpeed = GameState.player.maxSpeed;
                        GameState.player.crashed = false;
                        GameState.player.airborne = false;
                        GameState.player.velocity = 0;
                        Entity.boostTimer = 0;
                        Entity.skidIcon = -1;
                        Entity.snap();
                        // The rival is placed 10240 ahead of the player except in types 2 and 3.
                        if (GameState.missionType != 2 && GameState.missionType != 3 && GameState.rival.active) {
                            GameState.rival.placeAt(GameState.player.lap, GameState.player.segment,
                                    GameState.player.position, 10240);
                            GameState.rival.control = 0;
                            GameState.rival.maxSpeed = 0;
                            GameState.rival.lane = 0;
                            GameState.rival.resetState();
                        }
                        // Type 5 adds 30 to bonusTime for a crash during the first lap.
                        if (GameState.missionType == 5 && GameState.player.lap < 2) {
                            GameState.bonusTime += 30;
                            GameState.showBonusMessage(15);
                        }
                        if (GameState.missionType != 2 && GameState.missionType != 3) {
                            GameState.opponent.active = false;
                        }
                        GameState.viewDistance = 16384;
                        Renderer.resetKeys();
                        if (GameState.tutorialMode) {
                            Renderer.setState(59);
                            break;
                        }
                        Renderer.restoreState();
                    }
                    break;
                case 54:
                    if (GameState.stateEntered) {
                        enterResults();
                        GameState.resultMusicStarted = false;
                    }
                    if (!GameState.resultMusicStarted) {
                        if (Text.isPlaying(0)) {
                            Text.stop(0);
                        }
                        if (!Text.isPlaying(0) && GameState.soundOn) {
                            Text.play(1, 0, 1);
                            GameState.resultMusicStarted = true;
                        }
                    }
                    // Results are saved only once per visit; resultsSaved is cleared before state
                    // 54 is entered.
                    if (!GameState.resultsSaved) {
                        if (GameState.gameMode == 0) {
                            int stage = GameState.careerMode ? GameState.careerStage : GameState.gameSettings[1];
                            int mission = GameState.careerMode ? GameState.careerMission : GameState.gameSettings[2];
                            // Types 2, 6 and 1 keep the highest score; types 0, 3, 4 and 5 keep
                            // the lowest raceTime; -1 means no record.
                            if (GameState.missionType != 0 && GameState.missionType != 4
                                    && GameState.missionType != 3 && GameState.missionType != 5) {
                                if (GameState.missionType == 2) {
                                    if (GameState.bestRecords[stage][mission] == -1
                                            || GameState.stats[8] > GameState.bestRecords[stage][mission]) {
                                        GameState.bestRecords[stage][mission] = GameState.stats[8];
                                    }
                                } else if (GameState.missionType == 6) {
                                    if (GameState.bestRecords[stage][mission] == -1
                                            || GameState.stats[2] > GameState.bestRecords[stage][mission]) {
                                        GameState.bestRecords[stage][mission] = GameState.stats[2];
                                    }
                                } else if (GameState.missionType == 1 && (GameState.bestRecords[stage][mission] == -1
                                        || GameState.collected > GameState.bestRecords[stage][mission])) {
                                    GameState.bestRecords[stage][mission] = GameState.collected;
                                }
                            } else if (GameState.bestRecords[stage][mission] == -1
                                    || GameState.raceTime < GameState.bestRecords[stage][mission]) {
                                GameState.bestRecords[stage][mission] = GameState.raceTime;
                            }
                            if (GameState.missionType == 5) {
                                GameState.money += Entries.prices[GameState.gameSettings[3]] << 1;
                                GameState.scoreBreakdown[9][1] = Entries.prices[GameState.gameSettings[3]] << 1;
                            } else if (GameState.missionType == 1) {
                                if (GameState.collected >= GameState.goals[0]) {
                                    GameState.finishPosition = 0;
                                } else if (GameState.collected >= GameState.goals[1]) {
                                    GameState.finishPosition = 1;
                                } else if (GameState.collected >= GameState.goals[2]) {
                                    GameState.finishPosition = 2;
                                }
                            } else if (GameState.missionType == 4 && GameState.raceWon) {
                                GameState.finishPosition = GameState.strikes;
                            }
                            GameState.moneyStats[16] = GameState.money;
                            // The first result on a mission adds 2 career points; after that only
                            // a better (lower) rank replaces the stored one.
                            if (GameState.bestRanks[stage][mission] == -1) {
                                GameState.careerPoints += 2;
                                GameState.bestRanks[stage][mission] = (byte) GameState.finishPosition;
                            } else if (GameState.bestRanks[stage][mission] > (byte) GameState.finishPosition) {
                                GameState.bestRanks[stage][mission] = (byte) GameState.finishPosition;
                            }
                            awardExperience();
                        } else if (GameState.gameMode == 1 && GameState.missionType == 5) {
                            GameState.money += Entries.prices[GameState.gameSettings[3]] << 1;
                            GameState.scoreBreakdown[9][1] = Entries.prices[GameState.gameSettings[3]] << 1;
                        }
                        updateScore();
                        Renderer.saveGame();
                        Renderer.flushInput();
                        GameState.resultsSaved = true;
                    }
                    GameState.drawResults(GameState.finishPosition);
                    if ((GameState.elapsed & 0x2ffL) <= 255L) {
                        GameState.fonts[0].setCurrentPalette(1);
                        // The first setCurrentPalette is overridden at once; palette 4 draws a shadow one
                        // pixel right and down, under the main text.
                        GameState.fonts[0].setCurrentPalette(4);
                        GameState.drawWrappedText(GameState.wrapText(Text.getString(113), 0, 300), 0, 161,
                                Layout.promptY + 1, 17);
                        GameState.fonts[0].setCurrentPalette(1);
                        GameState.drawWrappedText(GameState.wrapText(Text.getString(113), 0, 300), 0, 160,
                                Layout.promptY, 17);
                    }
                    // Any touch on the screen also leaves the results.
                    if (GameState.keys[15] >= 0 && GameState.keys[6] >= 0 && !GameState.hitTest(0, 0, 320, 240)) {
                        break;
                    }
                    if (Text.isPlaying(0)) {
                        Text.stop(0);
                    }
                    Renderer.setState(43);
                    break;
                case 55:
                    if (!GameState.stateInit && !GameState.stateEntered) {
                        GameCore.setClip(0, Layout.promptY - Layout.promptOffset, 320, Layout.promptHeight);
                        GameFlow.drawBackBuffer();
                        GameCore.setClip(0, 0, 320, 240);
                    } else {
                        // fromIntro makes the credits (state 20) go forward instead of back.
                        GameState.fromIntro = true;
                        GameFlow.redirectToBuffer();
                        GameCore.setClip(0, 0, 320, 240);
                        GameState.graphics.setColor(296898);
                        Renderer.fillRect(0, 0, 320, 240);
                        GameState.fonts[1].currentPalette = 1;
                        Renderer.drawTextId(495, 1, Layout.endTitleX, Layout.endTitleY, 17);
                        GameState.fonts[1].currentPalette = 0;
                        Renderer.drawTextId(409, 1, Layout.endTextX, Layout.endTextY, 17);
                        GameState.sprites[46].drawFrame(GameState.graphics, 4, Layout.endIconX, Layout.endIconY, 0);
                        GameState.sprites[Entries.characters[0][1]].setCurrentPalette(0);
                        GameState.sprites[Entries.characters[0][1]].drawFrame(GameState.graphics, 1, Layout.endCharacter1X,
                                Layout.iconYA, 0);
                        GameState.sprites[Entries.characters[1][1]].setCurrentPalette(0);
                        GameState.sprites[Entries.characters[1][1]].drawFrame(GameState.graphics, 0, Layout.endCharacter2X,
                                Layout.iconYA, 0);
                        GameState.sprites[Entries.characters[2][1]].setCurrentPalette(0);
                        GameState.sprites[Entries.characters[2][1]].drawFrame(GameState.graphics, 1, Layout.endCharacter3X,
                                Layout.iconYA, 0);
                        GameFlow.restoreGraphics();
                        GameFlow.drawBackBuffer();
                    }
                    if ((GameState.elapsed & 0x2ffL) <= 255L) {
                        GameState.fonts[0].setCurrentPalette(4);
                        GameState.drawWrappedText(GameState.wrapText(Text.getString(442), 0, 300), 0, 161,
                                Layout.promptY + 1, 17);
                        GameState.fonts[0].setCurrentPalette(1);
                        GameState.drawWrappedText(GameState.wrapText(Text.getString(442), 0, 300), 0, 160,
                                Layout.promptY, 17);
                    }
                    if (GameState.keys[15] >= 0 && GameState.keys[6] >= 0) {
                        break;
                    }
                    Renderer.setState(20);
                    break;
                case 56:
                    if (GameState.stateInit || GameState.stateEntered) {
                        GameFlow.redirectToBuffer();
                        GameCore.setClip(0, 0, 320, 240);
                        GameState.graphics.setColor(294843);
                        Renderer.fillRect(0, 0, 320, 240);
                        GameState.drawPanel(Layout.creditsX, Layout.creditsY, Layout.creditsW, Layout.creditsH,
                                Layout.creditsInnerX, Layout.creditsInnerY, Layout.creditsInnerW,
                                Layout.creditsInnerH, 0, 294843, 8974079);
                        GameState.fonts[0].currentPalette = 1;
                        Renderer.drawLines(Renderer.wrap(Text.getText(496), 0, Layout.helpTextWidth), 0, 160,
                                Layout.helpTextAltY, 3);
                        GameFlow.restoreGraphics();
                        GameFlow.drawBackBuffer();
                    }
                    // Repainted every frame, so the blinking prompt is cleared when it is off.
                    GameFlow.drawBackBuffer();
                    if ((GameState.elapsed & 0x2ffL) <= 255L) {
                        GameState.fonts[0].setCurrentPalette(1);
                        GameState.drawWrappedText(GameState.wrapText(Text.getString(442), 0, 300), 0, 160,
                                Layout.promptY, 17);
                    }
                    if (GameState.keys[15] >= 0 && GameState.keys[19] >= 0 && GameState.keys[6] >= 0) {
                        break;
                    }
                    // Leaves for state 4 after releasing the saved screen.
                    GameState.savedScreen = null;
                    Renderer.setState(4);
                    break;
                case 58: {
                    int menuY = Layout.tutorialMenuY;
                    if (GameState.stateInit || GameState.stateEntered) {
                        GameFlow.redirectToBuffer();
                        GameCore.setClip(0, 0, 320, 240);
                        GameFlow.drawMenuScreen(GameState.graphics, Text.getString(292), 26, false, false);
                        GameState.drawPanel(Layout.frameX, Layout.frameY, Layout.frameW, Layout.frameH,
                                Layout.innerX, Layout.innerY - 35, Layout.innerW, Layout.innerH + 35, 0, 294843,
                                8974079);
                        GameState.fonts[1].currentPalette = 1;
                        GameFlow.restoreGraphics();
                        GameState.needRedraw = false;
                        GameState.menuDirty[1] = true;
                        GameFlow.drawBackBuffer();
                        GameState.menuSelection[1] = -1;
                    }
                    if (GameState.menuDirty[1]) {
                        if (!GameState.stateEntered) {
                            GameCore.setClip(Layout.frameX, Layout.innerY, Layout.frameW, Layout.innerH);
                            GameFlow.drawBackBuffer();
                            GameCore.setClip(0, 0, 320, 240);
                        }
                        // The list starts 40 pixels above tutorialMenuY, matching the frame raised
                        // by 35.
                        menuY -= 40;
                        for (int i = 0; i < GameState.tutorialItems.length; i++) {
                            GameState.drawButton(162, 26, 79, menuY + i * Layout.tutorialMenuSpacing - 14, 2181814,
                                    217477);
                            if (i == GameState.menuSelection[1]) {
                                GameState.fonts[1].setCurrentPalette(0);
                                GameState.drawButton(162, 26, 79, menuY + i * Layout.tutorialMenuSpacing - 14,
                                        2181814, 9099241);
                            } else {
                                GameState.fonts[1].setCurrentPalette(1);
                            }
                            Renderer.drawTextId(GameState.tutorialItems[i], 1, 160,
                                    menuY + i * Layout.tutorialMenuSpacing, 3);
                        }
                    }
                    if (GameFlow.handleMenuInput(1, GameState.tutorialItems.length, 11, 12, true)) {
                        // enterSubmenu is called before tutorialMode is set; item 1 is the tutorial
                        // race, item 0 the help pages.
                        GameFlow.enterSubmenu(GameState.menuSelection[1]);
                        GameState.tutorialMode = GameState.menuSelection[1] == 1;
                    }
                    if (GameState.keys[18] < 0) {
                        if (Text.isPlaying(0)
                                && GameState.soundPriority[Text.soundIds[0]] >= GameState.soundPriority[15]) {
                            Text.stop(0);
                        }
                        if (!Text.isPlaying(0) && GameState.soundOn) {
                            Text.play(15, 0, 1);
                        }
                        GameFlow.leaveSubmenu();
                    }
                    break;
                }
                case 59:
                    if (GameState.stateEntered) {
                        if (GameState.altMusicOn) {
                            Text.play(GameState.gameSettings[5], 0, 0);
                        } else if (GameState.musicOn && GameState.prevState != 53 && GameState.prevState != 44) {
                            Text.play(GameState.gameSettings[8], 0, 1);
                        }
                    }
                    // The camera stays at 400 during the text steps and the steps that go back.
                    if (GameState.tutorialStep < 8 || GameState.stateEntered || GameState.tutorialStep == 11
                            || GameState.tutorialStep == 25) {
                        GameState.cameraDistance = 400;
                    }
                    GameState.tutorialControlsVisible = false;
                    if (GameState.stateEntered || GameState.stateInit) {
                        GameState.tutorialRedraw = true;
                    }
                    // Any unexpected sound is stopped; the menu sounds and level music
                    // gameSettings[8] are left to play.
                    if (!GameState.stateEntered && !GameState.tutorialRedraw && GameState.musicOn
                            && Text.isPlaying(0) && Text.soundIds[0] != 16
                            && Text.soundIds[0] != GameState.gameSettings[8] && Text.soundIds[0] != 14
                            && Text.soundIds[0] != 15) {
                        Text.stop(0);
                        Thread.sleep(100L);
                    }
                    // Tutorial steps: text pages alternate with timed practice steps
                    switch (GameState.tutorialStep) {
                        case 0:
                            if (GameState.tutorialRedraw) {
                                GameState.drawScene();
                                GameState.showTutorialText(119, true);
                                GameState.tutorialRedraw = false;
                            }
                            if (GameState.keys[15] >= 0 && GameState.keys[19] >= 0 && GameState.keys[6] >= 0) {
                                break;
                            }
                            GameState.tutorialStep++;
                            GameState.tutorialRedraw = true;
                            break;
                        case 1:
                            if (GameState.tutorialRedraw) {
                                GameState.drawScene();
                                GameState.showTutorialText(120, true);
                                GameState.tutorialRedraw = false;
                            }
                            if (GameState.keys[15] >= 0 && GameState.keys[19] >= 0 && GameState.keys[6] >= 0) {
                                break;
                            }
                            GameState.tutorialStep++;
                            GameState.tutorialRedraw = true;
                            break;
                        case 2:
                            if (GameState.tutorialRedraw) {
                                GameState.drawScene();
                                GameState.showTutorialText(121, true);
                                GameState.tutorialRedraw = false;
                            }
                            if (GameState.keys[15] >= 0 && GameState.keys[19] >= 0 && GameState.keys[6] >= 0) {
                                break;
                            }
                            GameState.tutorialStep++;
                            GameState.tutorialRedraw = true;
                            break;
                        case 3:
                            if (GameState.tutorialRedraw) {
                                GameState.drawScene();
                                GameState.showTutorialText(122, true);
                                GameState.tutorialRedraw = false;
                            }
                            if (GameState.keys[15] >= 0 && GameState.keys[19] >= 0 && GameState.keys[6] >= 0) {
                                break;
                            }
                            GameState.tutorialStep++;
                            GameState.tutorialRedraw = true;
                            break;
                        case 4:
                            if (GameState.tutorialRedraw) {
                                GameState.drawScene();
                                GameState.showTutorialText(123, true);
                                GameState.tutorialRedraw = false;
                            }
                            if (GameState.keys[15] >= 0 && GameState.keys[19] >= 0 && GameState.keys[6] >= 0) {
                                break;
                            }
                            GameState.tutorialStep++;
                            GameState.tutorialRedraw = true;
                            break;
                        case 5:
                            if (GameState.tutorialRedraw) {
                                GameState.drawScene();
                                GameState.showTutorialText(124, true);
                                GameState.tutorialRedraw = false;
                            }
                            if (GameState.keys[15] >= 0 && GameState.keys[19] >= 0 && GameState.keys[6] >= 0) {
                                break;
                            }
                            GameState.tutorialStep++;
                            GameState.tutorialRedraw = true;
                            break;
                        case 6:
                            if (GameState.tutorialRedraw) {
                                GameState.drawScene();
                                GameState.showTutorialText(125, true);
                                GameState.tutorialRedraw = false;
                            }
                            if (GameState.keys[15] >= 0 && GameState.keys[19] >= 0 && GameState.keys[6] >= 0) {
                                break;
                            }
                            GameState.tutorialStep++;
                            GameState.tutorialRedraw = true;
                            break;
                        case 7:
                            if (GameState.tutorialRedraw) {
                                GameState.drawScene();
                                GameState.showTutorialText(126, true);
                                GameState.tutorialRedraw = false;
                            }
                            if (GameState.keys[15] >= 0 && GameState.keys[19] >= 0 && GameState.keys[6] >= 0) {
                                break;
                            }
                            GameState.tutorialStep++;
                            GameState.tutorialStepTime = System.currentTimeMillis();
                            GameState.tutorialRedraw = true;
                            break;
                        case 8:
                            GameState.drawTutorialPanel();
                            if (System.currentTimeMillis() - GameState.tutorialStepTime > 5000L) {
                                GameState.tutorialStep++;
                            }
                            break;
                        case 9:
                            if (GameState.tutorialRedraw) {
                                GameState.drawScene();
                                GameCore.drawHud();
                                GameState.showTutorialText(127, true);
                                GameState.tutorialRedraw = false;
                            }
                            if (GameState.keys[15] >= 0 && GameState.keys[19] >= 0 && GameState.keys[6] >= 0) {
                                break;
                            }
                            GameState.tutorialStep++;
                            GameState.tutorialStepTime = System.currentTimeMillis();
                            GameState.tutorialRedraw = true;
                            break;
                        case 10:
                            GameState.drawTutorialPanel();
                            if (GameState.player.control == 0
                                    && System.currentTimeMillis() - GameState.tutorialStepTime < 5000L) {
                                GameState.tutorialStep += 2;
                                break;
                            }
                            if (System.currentTimeMillis() - GameState.tutorialStepTime > 5000L) {
                                GameState.tutorialStep++;
                            }
                            break;
                        case 11:
                            if (GameState.tutorialRedraw) {
                                GameState.drawScene();
                                GameState.showTutorialText(128, true);
                                GameState.tutorialRedraw = false;
                            }
                            if (GameState.keys[15] >= 0 && GameState.keys[19] >= 0 && GameState.keys[6] >= 0) {
                                break;
                            }
                            GameState.tutorialStep--;
                            GameState.tutorialStepTime = System.currentTimeMillis();
                            GameState.tutorialRedraw = true;
                            break;
                        case 12:
                            if (GameState.tutorialRedraw) {
                                GameState.drawScene();
                                GameCore.drawHud();
                                GameState.showTutorialText(129, true);
                                GameState.tutorialRedraw = false;
                            }
                            if (GameState.keys[15] >= 0 && GameState.keys[19] >= 0 && GameState.keys[6] >= 0) {
                                break;
                            }
                            GameState.tutorialStep++;
                            GameState.tutorialStepTime = System.currentTimeMillis();
                            GameState.tutorialRedraw = true;
                            break;
                        case 13:
                            GameState.drawTutorialPanel();
                            if (System.currentTimeMillis() - GameState.tutorialStepTime > 7000L) {
                                GameState.tutorialStep++;
                            }
                            break;
                        case 14:
                            if (GameState.tutorialRedraw) {
                                GameState.drawScene();
                                GameCore.drawHud();
                                GameState.showTutorialText(130, true);
                                GameState.tutorialRedraw = false;
                            }
                            if (GameState.keys[15] >= 0 && GameState.keys[19] >= 0 && GameState.keys[6] >= 0) {
                                break;
                            }
                            GameState.tutorialStep++;
                            GameState.tutorialRedraw = true;
                            break;
                        case 15:
                            if (GameState.tutorialRedraw) {
                                GameState.drawScene();
                                GameCore.drawHud();
                                GameState.showTutorialText(131, true);
                                GameState.tutorialRedraw = false;
                            }
                            if (GameState.keys[15] >= 0 && GameState.keys[19] >= 0 && GameState.keys[6] >= 0) {
                                break;
                            }
                            GameState.tutorialStep++;
                            GameState.tutorialStepTime = System.currentTimeMillis();
                            GameState.tutorialRedraw = true;
                            break;
                        case 16:
                            GameState.drawTutorialPanel();
                            // Step 16 passes when stats[8] reaches 5000 within 8 s; if not, step
                            // 17 shows a hint and goes back.
                            if (GameState.stats[8] >= 5000
                                    && System.currentTimeMillis() - GameState.tutorialStepTime < 8000L) {
                                GameState.tutorialStep += 2;
                                break;
                            }
                            if (System.currentTimeMillis() - GameState.tutorialStepTime > 8000L) {
                                GameState.tutorialStep++;
                            }
                            break;
                        case 17:
                            if (GameState.tutorialRedraw) {
                                GameState.drawScene();
                                GameCore.drawHud();
                                GameState.showTutorialText(142, true);
                                GameState.tutorialRedraw = false;
                            }
                            if (GameState.keys[15] >= 0 && GameState.keys[19] >= 0 && GameState.keys[6] >= 0) {
                                break;
                            }
                            GameState.tutorialStep--;
                            GameState.tutorialStepTime = System.currentTimeMillis();
                            GameState.tutorialRedraw = true;
                            break;
                        case 18:
                            if (GameState.tutorialRedraw) {
                                GameState.drawScene();
                                GameCore.drawHud();
                                GameState.showTutorialText(132, true);
                                GameState.tutorialRedraw = false;
                            }
                            if (GameState.keys[15] >= 0 && GameState.keys[19] >= 0 && GameState.keys[6] >= 0) {
                                break;
                            }
                            GameState.tutorialStep++;
                            GameState.tutorialRedraw = true;
                            break;
                        case 19:
                            GameState.tutorialStep++;
                            break;
                        case 20:
                            if (GameState.tutorialRedraw) {
                                GameState.drawScene();
                                GameCore.drawHud();
                                GameState.showTutorialText(134, true);
                                GameState.tutorialRedraw = false;
                            }
                            if (GameState.keys[15] >= 0 && GameState.keys[19] >= 0 && GameState.keys[6] >= 0) {
                                break;
                            }
                            GameState.tutorialStep++;
                            GameState.tutorialStepTime = System.currentTimeMillis();
                            GameState.tutorialRedraw = true;
                            break;
                        case 21:
                            GameState.drawTutorialPanel();
                            if (System.currentTimeMillis() - GameState.tutorialStepTime > 7000L) {
                                GameState.tutorialStep++;
                            }
                            break;
                        case 22:
                            if (GameState.tutorialRedraw) {
                                GameState.drawScene();
                                GameCore.drawHud();
                                GameState.showTutorialText(135, true);
                                GameState.tutorialRedraw = false;
                            }
                            if (GameState.keys[15] >= 0 && GameState.keys[19] >= 0 && GameState.keys[6] >= 0) {
                                break;
                            }
                            GameState.tutorialStep++;
                            GameState.tutorialRedraw = true;
                            break;
                        case 23:
                            if (GameState.tutorialRedraw) {
                                GameState.drawScene();
                                GameCore.drawHud();
                                GameState.showTutorialText(136, true);
                                GameState.tutorialRedraw = false;
                            }
                            if (GameState.keys[15] >= 0 && GameState.keys[19] >= 0 && GameState.keys[6] >= 0) {
                                break;
                            }
                            GameState.tutorialStep++;
                            GameState.tutorialStepTime = System.currentTimeMillis();
                            GameState.tutorialRedraw = true;
                            break;
                        case 24:
                            GameState.drawTutorialPanel();
                            // Steps 24 and 32 go forward two on a key press before the timeout,
                            // and one when they time out.
                            if (GameState.keys[15] >= 0 && GameState.keys[19] >= 0 && GameState.keys[6] >= 0
                                    || System.currentTimeMillis() - GameState.tutorialStepTime >= 5000L) {
                                if (System.currentTimeMillis() - GameState.tutorialStepTime > 5000L) {
                                    GameState.tutorialStep++;
                                }
                                break;
                            }
                            GameState.tutorialStep += 2;
                            GameState.tutorialStepTime = System.currentTimeMillis();
                            break;
                        case 25:
                            if (GameState.tutorialRedraw) {
                                GameState.drawScene();
                                GameState.showTutorialText(143, true);
                                GameState.tutorialRedraw = false;
                            }
                            if (GameState.keys[15] >= 0 && GameState.keys[19] >= 0 && GameState.keys[6] >= 0) {
                                break;
                            }
                            GameState.tutorialStep--;
                            GameState.tutorialStepTime = System.currentTimeMillis();
                            GameState.tutorialRedraw = true;
                            break;
                        case 26:
                            GameState.drawTutorialPanel();
                            if (System.currentTimeMillis() - GameState.tutorialStepTime > 5000L) {
                                GameState.tutorialStep++;
                            }
                            break;
                        case 27:
                            if (GameState.tutorialRedraw) {
                                GameState.drawScene();
                                GameCore.drawHud();
                                GameState.showTutorialText(137, true);
                                GameState.tutorialRedraw = false;
                            }
                            if (GameState.keys[15] >= 0 && GameState.keys[19] >= 0 && GameState.keys[6] >= 0) {
                                break;
                            }
                            GameState.tutorialStep++;
                            GameState.tutorialStepTime = System.currentTimeMillis();
                            GameState.tutorialRedraw = true;
                            break;
                        case 28:
                            GameState.drawTutorialPanel();
                            // Step 28 passes when the gauge is full within 6 s.
                            if (GameState.gaugeTarget == 4096
                                    && System.currentTimeMillis() - GameState.tutorialStepTime < 6000L) {
                                GameState.tutorialStep += 2;
                                break;
                            }
                            if (System.currentTimeMillis() - GameState.tutorialStepTime > 6000L) {
                                GameState.tutorialStep++;
                            }
                            break;
                        case 29:
                            if (GameState.tutorialRedraw) {
                                GameState.drawScene();
                                GameCore.drawHud();
                                GameState.showTutorialText(144, true);
                                GameState.tutorialRedraw = false;
                            }
                            if (GameState.keys[15] >= 0 && GameState.keys[19] >= 0 && GameState.keys[6] >= 0) {
                                break;
                            }
                            GameState.tutorialStep--;
                            GameState.tutorialStepTime = System.currentTimeMillis();
                            GameState.tutorialRedraw = true;
                            break;
                        case 30:
                            if (GameState.tutorialRedraw) {
                                GameState.drawScene();
                                GameCore.drawHud();
                                GameState.showTutorialText(138, true);
                                GameState.tutorialRedraw = false;
                            }
                            if (GameState.keys[15] >= 0 && GameState.keys[19] >= 0 && GameState.keys[6] >= 0) {
                                break;
                            }
                            GameState.tutorialStep++;
                            GameState.tutorialRedraw = true;
                            break;
                        case 31:
                            if (GameState.tutorialRedraw) {
                                GameState.drawScene();
                                GameCore.drawHud();
                                GameState.showTutorialText(139, true);
                                GameState.tutorialRedraw = false;
                            }
                            if (GameState.keys[15] >= 0 && GameState.keys[19] >= 0 && GameState.keys[6] >= 0) {
                                break;
                            }
                            GameState.tutorialStep++;
                            GameState.tutorialStepTime = System.currentTimeMillis();
                            GameState.tutorialRedraw = true;
                            break;
                        case 32:
                            GameState.drawTutorialPanel();
                            if (GameState.keys[15] >= 0 && GameState.keys[19] >= 0 && GameState.keys[6] >= 0
                                    || System.currentTimeMillis() - GameState.tutorialStepTime >= 6000L) {
                                if (System.currentTimeMillis() - GameState.tutorialStepTime > 6000L) {
                                    GameState.tutorialStep++;
                                }
                                break;
                            }
                            GameState.tutorialStep += 2;
                            break;
                        case 33:
                            if (GameState.tutorialRedraw) {
                                GameState.drawScene();
                                GameCore.drawHud();
                                GameState.showTutorialText(145, true);
                                GameState.tutorialRedraw = false;
                            }
                            if (GameState.keys[15] >= 0 && GameState.keys[19] >= 0 && GameState.keys[6] >= 0) {
                                break;
                            }
                            GameState.tutorialStep--;
                            GameState.tutorialStepTime = System.currentTimeMillis();
                            GameState.tutorialRedraw = true;
                            break;
                        case 34:
                            GameState.drawTutorialPanel();
                            if (System.currentTimeMillis() - GameState.tutorialStepTime > 6000L) {
                                GameState.tutorialStep++;
                            }
                            break;
                        case 35:
                            if (GameState.tutorialRedraw) {
                                GameState.drawScene();
                                GameCore.drawHud();
                                GameState.showTutorialText(140, true);
                                GameState.tutorialRedraw = false;
                            }
                            if (GameState.keys[15] >= 0 && GameState.keys[19] >= 0 && GameState.keys[6] >= 0) {
                                break;
                            }
                            GameState.tutorialStep++;
                            GameState.tutorialRedraw = true;
                            break;
                        case 36:
                            if (GameState.tutorialRedraw) {
                                GameState.drawScene();
                                GameCore.drawHud();
                                GameState.showTutorialText(141, true);
                                GameState.tutorialRedraw = false;
                            }
                            if (GameState.keys[15] >= 0 && GameState.keys[19] >= 0 && GameState.keys[6] >= 0) {
                                break;
                            }
                            // The last text pages end the tutorial as a finished race through
                            // state 43.
                            GameState.raceFinished = true;
                            Renderer.setState(43);
                            break;
                        case 37:
                            if (GameState.tutorialRedraw) {
                                GameState.drawScene();
                                GameCore.drawHud();
                                GameState.showTutorialText(146, true);
                                GameState.tutorialRedraw = false;
                            }
                            if (GameState.keys[15] >= 0 && GameState.keys[19] >= 0 && GameState.keys[6] >= 0) {
                                break;
                            }
                            GameState.raceFinished = true;
                            Renderer.setState(43);
                            break;
                        default:
                            break;
                    }
                    // The controls and icon are drawn only while no pause has been triggered
                    // during this tick.
                    if (GameState.state != 45) {
                        GameState.sprites[25].drawFrame(GameState.graphics, 23, Layout.tutorialIconX,
                                Layout.tutorialIconY, 0);
                        if (GameState.tutorialStep != 25 && GameState.tutorialControlsVisible) {
                            GameState.sprites[25].drawFrame(GameState.graphics, 21, Layout.tutorialLeftX,
                                    Layout.tutorialLeftY, 0);
                        } else {
                            GameState.graphics.setColor(GameState.backgroundColor);
                            GameState.graphics.fillRect(Layout.tutorialLeftX, Layout.tutorialLeftY, 40, 40);
                        }
                        if (GameState.tutorialStep != 11 && GameState.tutorialControlsVisible) {
                            GameState.sprites[25].drawFrame(GameState.graphics, 19, Layout.tutorialRightX,
                                    Layout.tutorialRightY, 0);
                        } else {
                            GameState.graphics.setColor(GameState.backgroundColor);
                            GameState.graphics.fillRect(Layout.tutorialRightX, Layout.tutorialRightY, 65, 31);
                        }
                    }
                    // The tutorial scene is drawn only before step 8, on entry, and on hint steps
                    // 11 and 25.
                    if (GameState.tutorialStep >= 8 && !GameState.stateEntered && GameState.tutorialStep != 11
                            && GameState.tutorialStep != 25) {
                        break;
                    }
                    GameState.drawTutorialScene();
                    break;
                case 60:
                    // State 60 redirects by prevState, then handles the tutorial offer in menu 1
                    // if there is one.
                    if (GameState.prevState == 22) {
                        GameFlow.leaveSubmenu();
                    } else if (GameState.prevState == 16 && !GameState.tutorialOffer) {
                        GameFlow.enterSubmenu(0);
                    }
                    if (GameState.tutorialOffer && GameFlow.confirmDialog(1)) {
                        // Accepting the tutorial starts a race setup in state 41 with the tutorial
                        // flags set.
                        if (GameState.menuSelection[1] == 0) {
                            GameState.tutorialMode = true;
                            GameState.tutorialFromMenu = true;
                            GameState.tutorialOffer = false;
                            Renderer.flushInput();
                            Renderer.setState(41);
                            break;
                        }
                        GameState.tutorialOffer = false;
                        Renderer.flushInput();
                        GameFlow.enterSubmenu(0);
                    }
                    break;
                case 61:
                    GameState.gameMode = 1;
                    runLevelScreen(1);
                    break;
                case 62:
                    handleMenuSelect(1);
                    break;
                case 63:
                    // The car choice comes only before a race picked in the stage and event
                    // selects or in quick race, never after Play (40): the race set-up then takes
                    // the event from gameSettings, not Play's mission.
                    GameState.careerMode = false;
                    drawTurnPanel();
                    break;
                default:
                    break;
            }
            GameState.updateCount++;
            // idleTicks counts ticks since it was last cleared; the title music starts once it
            // passes idleLimit while a start is pending.
            if (++GameState.idleTicks > GameState.idleLimit && GameState.idleMusicPending) {
                Text.play(0, 0, 1);
                GameState.titleMusicPlaying = true;
                GameState.idleMusicPending = false;
            }
        } catch (Throwable undeclared) {
            // Errors, including checked exceptions such as the one from Thread.sleep, are thrown
            // again through rethrow, so tick declares none.
            throw rethrow(undeclared);
        }
    }

    /**
     * Gives back t as an unchecked throwable, so tick can pass it on without declaring it.
     */
    private static RuntimeException rethrow(Throwable t) {
        if (t instanceof Error) {
            throw (Error) t;
        }
        if (t instanceof RuntimeException) {
            return (RuntimeException) t;
        }
        return new RuntimeException(t.toString());
    }

    /**
     * The race's per-frame car update in state 49 (and in the tutorial drills), after
     * GameCore.update: the track items and hit timers of the player, the contacts of the other
     * cars and pickups with the player, enemies placed ahead, the race statistics, the boost gauge
     * filling in slides and jumps, the finishing position by mission type, and a crash of the
     * player leading to state 50.
     */
    static void updateCars() {
        int dt = GameState.frameDelta;
        Entity player = GameState.player;
        player.checkTrackItems();
        meet(GameState.rival, dt);
        meet(GameState.opponent, dt);
        for (int i = 0; i < GameState.opponents.length; i++) {
            meet(GameState.opponents[i], dt);
        }
        if (GameState.dropA.active) {
            GameState.dropA.checkCollision();
        }
        if (GameState.dropB.active) {
            GameState.dropB.checkCollision();
        }
        player.coastDown(dt);
        // An enemy is placed 8 segments ahead every 3 s in the types with traffic; one more than
        // 2 segments behind the player leaves.
        if (GameState.missionType != 2 && GameState.missionType != 3 && (Entity.spawnTimer -= dt) <= 0) {
            Entity.spawnTimer = 12288;
            for (int i = 0; i < GameState.opponents.length; i++) {
                Entity enemy = GameState.opponents[i];
                if (!enemy.active) {
                    enemy.placeAt(player.lap, player.segment, player.position, 4096);
                    enemy.lane = Text.randomInRange(-GameState.halfWidth / 2, GameState.halfWidth / 2 + 1);
                    enemy.velocity = player.velocity >> 1;
                    enemy.active = true;
                    break;
                }
            }
        }
        for (int i = 0; i < GameState.opponents.length; i++) {
            if (GameState.opponents[i].active && GameState.opponents[i].depthTo(player) < -1024) {
                GameState.opponents[i].active = false;
            }
        }
        // stats[5] top speed in km/h, stats[8] the points of the race (the others, boosts,
        // slides, takedowns, jumps, overtakes, crashes and the best combo, are counted where they
        // happen).
        if (player.velocity >> 10 > GameState.stats[5]) {
            GameState.stats[5] = player.velocity >> 10;
        }
        GameState.stats[8] = player.score;
        if (!GameState.raceFinished) {
            if (player.height > 0 || player.turnDir == 2 || player.turnDir == -2) {
                if ((GameState.gaugeTarget += dt >> 1) > 4096) {
                    GameState.gaugeTarget = 4096;
                }
            }
            // The finishing position: behind or ahead of the rival's slot in a race, by the
            // goals (best first) for time, points and takedowns, against the par time goals[0]
            // plus penalties in type 5 (type 4 takes its strikes at the finish).
            switch (GameState.missionType) {
                case 0:
                    GameState.finishPosition = !GameState.rival.active ? 0
                            : GameState.rival.slotIndex + (GameState.rival.depthTo(player) > 0 ? 1 : 0);
                    break;
                case 3:
                    GameState.finishPosition = GameState.raceTime <= GameState.goals[0] * 1000 ? 0
                            : GameState.raceTime <= GameState.goals[1] * 1000 ? 1
                            : GameState.raceTime <= GameState.goals[2] * 1000 ? 2 : 3;
                    break;
                case 2:
                case 6: {
                    int value = GameState.stats[GameState.missionType == 2 ? 8 : 2];
                    GameState.finishPosition = value >= GameState.goals[2] ? 0 : value >= GameState.goals[1] ? 1
                            : value >= GameState.goals[0] ? 2 : 3;
                    break;
                }
                case 5:
                    GameState.finishPosition = GameState.raceTime / 1000 + GameState.bonusTime > GameState.goals[0] ? 1 : 0;
                    break;
                default:
                    break;
            }
        }
        if (player.crashed && GameState.state != 50) {
            GameState.crashTimer = 16384;
            GameState.crashEffect.active = true;
            GameState.hudBottom = true;
            GameState.stats[6]++;
            Renderer.setState(50);
        }
    }

    /**
     * An active car other than the player: the player passing it, its contact with the player,
     * its track items and its hit timer.
     */
    private static void meet(Entity car, int dt) {
        if (car.active) {
            car.checkOvertake();
            car.checkCollision();
            car.checkTrackItems();
            car.coastDown(dt);
        }
    }

    /**
     * Prepares the results that states 54, 36, 38 and 39 show, once on entering state 54 after a
     * won race: the announcements of an earlier visit are dropped, and the amounts this race sets
     * start at nothing (tally row 0 the race prize, row 9 the duel payout, prizeMoney what
     * updateScore adds to the money, the experience that awardExperience gives in a career race).
     */
    private static void enterResults() {
        GameState.unlocks = null;
        GameState.hasStageResult = GameState.raceWon;
        GameState.scoreBreakdown[0][1] = 0;
        GameState.scoreBreakdown[9][1] = 0;
        GameState.prizeMoney = 0;
        GameState.experienceGain = 0;
        GameState.experienceBonus = 0;
    }

    static void updateProgress() {
        int previousLevel = GameState.level;
        // Sets leveledUp only when the recomputed level is strictly above the previous one, so a
        // call with unchanged experience clears the flag.
        GameState.leveledUp = (GameState.level = GameState.levelForExperience(GameState.experience)) > previousLevel;
        int barSpan = 320 - Layout.meterLeft;
        // Level 30 is the cap; the bar keeps using the 29-to-30 band there, so levelThresholds
        // needs at least 30 entries and level must be at least 1 for tier - 1 to be a valid index.
        int tier = GameState.level < 30 ? GameState.level : 29;
        // Fraction of the current band filled, scaled to the bar span. Example: meterLeft
        // 120 gives a span of 200; thresholds 100 and 300 with experience 150 give 200 * 50 / 200
        // = 50 pixels.
        GameState.progressBarWidth = barSpan * (GameState.experience - GameState.levelThresholds[tier - 1])
                / (GameState.levelThresholds[tier] - GameState.levelThresholds[tier - 1]);
        // Rank is the index of the first rank level still above the current level; at the cap it
        // is one past the last index.
        if (GameState.level != 30) {
            // If level reaches or passes every rank level below 30, no entry matches and rank
            // keeps its old value.
            for (int i = 0; i < GameState.rankLevels.length; i++) {
                if (GameState.level < GameState.rankLevels[i]) {
                    GameState.rankIndex = i;
                    break;
                }
            }
        } else {
            GameState.rankIndex = GameState.rankLevels.length;
        }

        checkTrophies();
        GameState.unlockByLevel();
    }

    // Stat bar: the span between the two values is coloured, the rest past the larger value is blacked out.
    private static void drawBar(int firstValue, int secondValue, int stat, int x, int y) {
        short[] stats;
        // The upgrade entries are offset by one from the stat index. Most stats scale by percent,
        // for example base 200 with 3 steps of 5 gives 200 * 115 / 100 = 230.
        int maxValue = (stats = GameState.carStats[GameState.gameSettings[0]])[stat]
                * (100 + GameState.upgradeLevels[stat + 1] * GameState.upgradeSteps[stat + 1]) / 100;
        // Stat 1 adds its upgrade steps as a flat amount instead of a percentage.
        if (stat == 1) {
            maxValue = stats[stat] + GameState.upgradeLevels[stat + 1] * GameState.upgradeSteps[stat + 1];
        }

        int startOffset;
        int endOffset;
        int color;
        // Which value is larger picks the colour: green (51200) when the second value is higher,
        // red (16711680) when it is lower. Stat 2 swaps the two colours.
        if (firstValue < secondValue) {
            startOffset = Layout.statBarWidth * firstValue / maxValue;
            endOffset = Layout.statBarWidth * secondValue / maxValue;
            color = stat == 2 ? 16711680 : 51200;
        } else {
            startOffset = Layout.statBarWidth * secondValue / maxValue;
            endOffset = Layout.statBarWidth * firstValue / maxValue;
            color = stat == 2 ? 51200 : 16711680;
        }

        int startX = x + startOffset;
        int endX = x + endOffset;
        int barRight = x + Layout.statBarWidth;
        // Blacks out the part of the bar past the larger value so that the white background drawn
        // by the caller shows only up to it.
        if (endX < barRight) {
            GameState.graphics.setColor(0);
            GameState.graphics.fillRect(endX, y + 1, barRight - endX, Layout.statBarHeight - 1);
        }

        // Equal values leave no coloured span, and no zero-width rect is drawn.
        if (startOffset < endOffset) {
            GameState.graphics.setColor(color);
            GameState.graphics.fillRect(startX, y + 1, endX - startX, Layout.statBarHeight - 1);
        }
    }

    /**
     * Advances the experience bar by 4 pixels per call and returns true once it reaches the target
     * width for the current experience.
     */
    private static boolean advanceAnimation() {
        int barSpan = 320 - Layout.meterLeft;
        int tier = GameState.level < 30 ? GameState.level : 29;
        int targetWidth = barSpan * (GameState.experience - GameState.levelThresholds[tier - 1])
                / (GameState.levelThresholds[tier] - GameState.levelThresholds[tier - 1]);
        // experienceShown follows the bar width back into experience units inside the current
        // band, so the shown number counts up together with the bar.
        GameState.progressBarWidth += 4;
        GameState.experienceShown = (GameState.progressBarWidth * (GameState.levelThresholds[tier] - GameState.levelThresholds[tier - 1])) / barSpan;
        // The bar overran the span on the previous step, so the animation rolls over into the next
        // level. At level 30 the bar is left full rather than reset.
        if (GameState.progressBarWidth - 4 >= barSpan && GameState.level < 30) {
            GameState.level++;
            GameState.levelChanged = true;
            if (GameState.level < 30) {
                GameState.progressBarWidth = 0;
            }

            GameState.leveledUp = true;
        }

        // Clamping to the target stops the animation on the exact computed width and shows the
        // real experience in place of the rounded one.
        if (GameState.progressBarWidth >= targetWidth) {
            GameState.progressBarWidth = targetWidth;
            GameState.experienceShown = GameState.experience - GameState.levelThresholds[tier - 1];
            // A target that fills the span exactly counts as a level-up here, because no later
            // call would pass the overrun check above; the new level's band starts empty.
            if (GameState.progressBarWidth == barSpan && GameState.level < 30) {
                GameState.level++;
                GameState.levelChanged = true;
                if (GameState.level < 30) {
                    GameState.progressBarWidth = 0;
                    GameState.experienceShown = 0;
                }

                GameState.leveledUp = true;
            }

            return true;
        } else {
            return false;
        }
    }

    private static void drawStatusScreen() {
        if (GameState.needRedraw || GameState.stateEntered || GameState.menuDirty[GameState.menuDepth]) {
            if (GameState.stateEntered) {
                // A negative stored selection means nothing has been chosen yet, so the cursor
                // starts at the first item.
                if (GameState.gameSettings[4] < 0) {
                    GameState.menuSelection[GameState.menuDepth] = 0;
                } else {
                    GameState.menuSelection[GameState.menuDepth] = GameState.gameSettings[4];
                }
            }

            GameFlow.redirectToBuffer();
            GameFlow.drawMenuScreen(GameState.graphics, Text.getString(307), 10, true, true);
            GameState.drawPanel(Layout.itemPanelX, Layout.itemPanelY - 5, Layout.itemPanelWidth, Layout.itemPanelHeight, Layout.itemInnerX,
                    Layout.itemInnerY - 5, Layout.itemInnerWidth, Layout.itemInnerHeight, 294843, 294843, 8974079);
            GameState.fonts[1].setCurrentPalette(0);
            Renderer.drawTextId(Entries.characters[GameState.menuSelection[GameState.menuDepth]][0], 1, 160, Layout.itemNameY, 17);
            int spriteIndex = Entries.characters[GameState.menuSelection[GameState.menuDepth]][1];
            int imageX = 220 - (GameState.sprites[spriteIndex].getFrameRight(0) >> 1) - 30;
            GameState.sprites[spriteIndex].setCurrentPalette(0);
            // An item whose state is 0 draws with palette 1 and shows the unlock requirement in
            // place of its description.
            if (GameState.characterStates[GameState.menuSelection[GameState.menuDepth]] == 0) {
                GameState.sprites[spriteIndex].setCurrentPalette(1);
            }

            // The clip keeps the item image inside the panel area; the full 320x240 clip is
            // restored right after.
            GameCore.setClip(0, 0, 320, Layout.itemClipHeight);
            GameState.sprites[spriteIndex].drawFrame(GameState.graphics, 0, imageX, Layout.itemImageY, 0);
            GameCore.setClip(0, 0, 320, 240);
            GameState.fonts[1].setCurrentPalette(2);
            if (GameState.characterStates[GameState.menuSelection[GameState.menuDepth]] == 0) {
                GameState.itemLocked = true;
                GameState.fonts[0].setCurrentPalette(1);
                GameState.drawString(new StringBuffer()
                        .append(Text.getString(402)).append(" ")
                        .append(Entries.characters[GameState.menuSelection[GameState.menuDepth]][3]).toString(),
                        0, 160, Layout.itemInfoY, 3);
            } else {
                GameState.itemLocked = false;
                GameState.fonts[0].setCurrentPalette(1);
                Renderer.drawLines(Renderer.wrap(Text.getText(Entries.characters[GameState.menuSelection[GameState.menuDepth]][2]),
                        0, Layout.itemInfoWidth), 0, 160, Layout.itemInfoY, 3);
            }

            GameState.menuDirty[GameState.menuDepth] = false;
            GameFlow.restoreGraphics();
            GameFlow.drawBackBuffer();
        }

        // Runs every frame, apart from the full redraw above, so the arrows can animate.
        GameFlow.drawBackBuffer();
        int arrowShift = (int) (Mode.scale * 8.0F);
        drawScrollArrow(false, Layout.leftArrowX - arrowShift, Layout.sideArrowY);
        drawScrollArrow(true, Layout.rightArrowX - arrowShift, Layout.sideArrowY);
        if (GameFlow.handleMenuInput(GameState.menuDepth, Entries.characters.length, 13, 14, true)) {
            int selected = GameState.menuSelection[GameState.menuDepth];
            // Only items whose state is not 0 can be picked. Choosing one records it, marks its
            // state as 2 and saves before leaving the screen.
            if (GameState.characterStates[selected] != 0) {
                GameState.gameSettings[4] = (byte) selected;
                GameState.characterStates[selected] = 2;
                Renderer.saveGame();
                GameFlow.leaveSubmenu();
            }
        }

        if (GameState.keys[18] < 0) {
            if (GameState.soundOn) {
                GameState.playSound(15, 0, 1);
            }

            GameFlow.leaveSubmenu();
        }
    }

    private static void updateScore() {
        // Course 5 pays a prize only for first place; other courses pay for the top three.
        // Otherwise row 0 keeps the 0 that enterResults set.
        if (GameState.missionType == 5) {
            if (GameState.finishPosition == 0) {
                GameState.scoreBreakdown[0][1] = GameState.prizeTable[GameState.missionType][GameState.finishPosition];
            }
        } else if (GameState.finishPosition < 3) {
            GameState.scoreBreakdown[0][1] = GameState.prizeTable[GameState.missionType][GameState.finishPosition];
        }

        GameState.prizeMoney += GameState.scoreBreakdown[0][1];
        // Money is capped at 999999.
        if ((GameState.money += GameState.prizeMoney) > 999999) {
            GameState.money = 999999;
        }
    }

    private static void drawScrollArrow(boolean right, int x, int y) {
        int frame = right ? 11 : 9;
        if (GameState.atRightEnd) {
            frame = right ? 12 : 9;
        }

        if (GameState.atLeftEnd) {
            frame = right ? 11 : 10;
        }

        int bounce;
        // frameCount % 6 - 3 runs -3..2, and flipping the non-positive values gives a bounce of
        // 3,2,1,0,1,2 pixels.
        if ((bounce = GameState.frameCount % 6 - 3) <= 0) {
            bounce = -bounce;
        }

        // The arrow at the end of the list in its own direction stays still; the left arrow moves
        // right and the right arrow moves left.
        if (right) {
            if (GameState.atRightEnd) {
                bounce = 0;
            }

            GameState.sprites[47].drawFrame(GameState.graphics, frame, x - (bounce + GameState.arrowOffset), y, 0);
        } else {
            if (GameState.atLeftEnd) {
                bounce = 0;
            }

            GameState.sprites[47].drawFrame(GameState.graphics, frame, x + (bounce + GameState.arrowOffset), y, 0);
        }
    }

    /**
     * Only image, imagePixels, stride, width and height are used. imagePixels must hold at least
     * stride * height entries.
     */
    static void shiftImagePixels(Image image, int[] imagePixels, int unusedX, int stride,
                                  int unusedY, int unusedAnchor, int width, int height) {
        image.getRGB(imagePixels, 0, width, 0, 0, width, height);

        int rowGap;
        int shift;
        // When the stride equals the width, the rows are already in place.
        if ((shift = (rowGap = stride - width) * height) == 0) {
            return;
        }

        // Spread the tightly packed rows out to the wider stride, bottom row first; row 0 stays
        // where it is.
        for (int y = height - 1; y > 0; y--) {
            shift -= rowGap;
            int rowOffset = y * width;
            for (int x = width - 1; x >= 0; x--) {
                imagePixels[rowOffset + shift + x] = imagePixels[rowOffset + x];
                imagePixels[rowOffset + x] = 0;
            }
        }
    }

    private static void checkUnlocks() {
        // Tabs below 2 and option 0 are never unlocked here.
        for (int tab = 2; tab < GameState.unlockStates.length; tab++) {
            for (int option = 1; option < GameState.unlockStates[tab].length; option++) {
                for (int car = 0; car < GameState.unlockStates[tab][option].length; car++) {
                    // An option unlocks only once the level is strictly greater than its unlock
                    // level. All cars open together, but the unlock is recorded and counted once,
                    // on car 0.
                    if (GameState.level > GameState.unlockLevels[tab][option]) {
                        if (GameState.unlockStates[tab][option][car] == 0) {
                            GameState.unlockStates[tab][option][car] = 1;
                            if (car == 0) {
                                // The key packs tab into the high 16 bits and option into the low bits,
                                // so option must fit in 16 bits.
                                addUnlock(3, (tab << 16) + option);
                                GameState.unlockCount++;
                            }
                        }
                    }
                }
            }
        }
    }

    private static void drawResultsList(int selectedIndex) {
        int car = GameState.gameSettings[0];
        if (GameState.stateEntered || GameState.forceRedraw) {
            GameFlow.redirectToBuffer();
            int slotX = Layout.menuStartX - 15;
            if (GameState.state != 29) {
                GameFlow.drawMenuScreen(GameState.graphics, Text.getString(308), 12, false, true);
            } else {
                GameState.headerSprite.drawFrame(GameState.graphics, 5, Layout.iconX1, Layout.iconY1, 0);
                GameState.frameSprite.drawFrame(GameState.graphics, 4, 0, Layout.arrowY, 0);
            }

            for (int i = 0; i < 5; i++) {
                GameState.drawPanel(slotX, Layout.slotY, 40, Layout.slotHeight, 0, 0, 0, 0, 8974079, 294843, 0);
                slotX += Layout.slotSpacing;
            }

            // A selectedIndex equal to categoryIcons.length is the extra last entry, and it shows no
            // stats panel.
            if (selectedIndex != GameState.categoryIcons.length && GameState.state != 29) {
                GameState.drawPanel(Layout.statsPanelX, Layout.statsPanelY, Layout.statsPanelWidth, Layout.statsPanelHeight,
                        0, 0, 0, 0, 8974079, 294843, 0);
                GameState.drawPanel(Layout.captionPanelX, Layout.captionPanelY, Layout.captionPanelWidth, Layout.captionPanelHeight,
                        0, 0, 0, 0, 8974079, 16777215, 0);
                short[] stats = GameState.carStats[GameState.gameSettings[0]];
                Renderer.computeStats(GameState.previewBonuses, GameState.displayConfig);
                Renderer.computeStats(GameState.currentBonuses, GameState.carConfig[car]);
                int rowY = Layout.statsStartY;
                GameState.fonts[1].setCurrentPalette(1);
                GameState.drawString(formatMoney(GameState.money), 1, 160, Layout.statY, 17);

                for (int stat = 0; stat < 4; stat++) {
                    GameState.fonts[0].setCurrentPalette(1);
                    // With metric units, stat 2 uses its own label text.
                    if (GameState.metricUnits && stat == 2) {
                        GameState.drawTextId(355, 0, Layout.statLabelX, rowY, 24, false);
                    } else {
                        GameState.drawTextId(Entries.statLabelIds[stat], 0, Layout.statLabelX, rowY, 24, false);
                    }

                    GameState.graphics.setColor(16777215);
                    // White background for the bar; drawBar then covers it with the coloured
                    // difference and black.
                    GameState.graphics.fillRect(Layout.statBarX, rowY + 1, Layout.statBarWidth, Layout.statBarHeight - 1);
                    GameState.drawString(":", 0, Layout.statLabelX + 1, rowY, 20);
                    if (GameState.state == 29) {
                        int oldValue = Renderer.statValue(stats[stat], stat + 1, GameState.currentBonuses);
                        int newValue = Renderer.statValue(stats[stat], stat + 1, GameState.previewBonuses);
                        drawBar(oldValue, newValue, stat, Layout.statBarX, rowY);
                        String display;
                        if (stat == 0) {
                            int unitKey = GameState.metricUnits ? 23 : 24;
                            // Non-metric values are converted with * 1000 / 1609, for example 200
                            // becomes 124. The highlighted overlay prints the unconverted newValue.
                            int shown = !GameState.metricUnits ? newValue * 1000 / 1609 : newValue;
                            GameState.drawString(new StringBuffer()
                                    .append(shown).append(" ")
                                    .append(Text.getString(unitKey)).toString(),
                                    0, Layout.statValueX, rowY, 20, false);
                            if (oldValue != newValue) {
                                // A changed value is drawn again in a highlight palette. Stat 2
                                // swaps the two palettes because a lower value counts as better
                                // there, which matches drawBar.
                                GameState.fonts[0].setCurrentPalette(oldValue < newValue ? 3 : 4);
                                GameState.drawString(new StringBuffer()
                                        .append(newValue).append("").toString(),
                                        0, Layout.statValueX, rowY, 20, false);
                            }
                        } else if (stat == 2) {
                            // Stat 2 is stored in tenths, for example 57 shows as 5.7. Negative
                            // values would print oddly.
                            display = new StringBuffer()
                                    .append(newValue / 10).append(".")
                                    .append(newValue % 10).toString();
                            GameState.drawString(new StringBuffer()
                                    .append(display).append(" ")
                                    .append(Text.getString(stat + 24)).toString(),
                                    0, Layout.statValueX, rowY, 20, false);
                            if (oldValue != newValue) {
                                GameState.fonts[0].setCurrentPalette(oldValue < newValue ? 4 : 3);
                                GameState.drawString(display,
                                        0, Layout.statValueX, rowY, 20, false);
                            }
                        } else if (stat == 1) {
                            display = Format.formatFixed(Format.toFixedPoint(newValue)).toString();
                            GameState.drawString(new StringBuffer()
                                    .append(display).append(" ")
                                    .append(Text.getString(28)).toString(),
                                    0, Layout.statValueX, rowY, 20, false);
                            if (oldValue != newValue) {
                                GameState.fonts[0].setCurrentPalette(oldValue < newValue ? 3 : 4);
                                GameState.drawString(new StringBuffer()
                                        .append(display).append("").toString(),
                                        0, Layout.statValueX, rowY, 20, false);
                            }
                        } else {
                            GameState.drawString(new StringBuffer()
                                    .append(newValue).append(" ")
                                    .append(Text.getString(stat + 24)).toString(),
                                    0, Layout.statValueX, rowY, 20, false);
                            if (oldValue != newValue) {
                                GameState.fonts[0].setCurrentPalette(oldValue < newValue ? 3 : 4);
                                GameState.drawString(new StringBuffer()
                                        .append(newValue).append("").toString(),
                                        0, Layout.statValueX, rowY, 20, false);
                            }
                        }
                    }

                    rowY += Layout.statRowSpacing;
                }
            }

            GameFlow.restoreGraphics();
        }

        if ((GameState.menuDirty[GameState.menuDepth] && GameState.state == 30 || GameState.stateEntered) && GameState.state != 29) {
            GameFlow.redirectToBuffer();
            GameState.drawCarBadge(Layout.carPreviewX, Layout.carPreviewY);
            GameCore.setClip(Layout.previewClipX, Layout.previewClipY, Layout.previewClipWidth, Layout.previewClipHeight);
            GameState.drawCarBadge(Layout.carPreviewX, Layout.carPreviewY);
            GameCore.setClip(0, 0, 320, 240);
            GameFlow.restoreGraphics();
        }

        if (GameState.state == 30 && (GameState.menuDirty[GameState.menuDepth] || GameState.stateEntered)) {
            GameFlow.redirectToBuffer();
        } else if (!GameState.tabScreenDrawn || GameState.overlayDirty || GameState.stateEntered || GameState.needRedraw) {
            GameFlow.drawBackBuffer();
        }

        if (GameState.state != 30 || GameState.stateEntered || GameState.forceRedraw) {
            int totalItems = GameState.categoryIcons.length + 1;
            int startX = Layout.menuStartX + GameState.resultScrollOffset;
            int firstItem;

            // Five visible slots around the selection; a hidden entry widens the range by one.
            for (int curItem = firstItem = selectedIndex - 2; curItem < firstItem + 5; curItem++) {
                // Wraps the index so that the slots before the first entry show the last ones.
                int displayIdx = (totalItems + curItem) % totalItems;
                // When carInfo[car][5] is negative, entry 1 is skipped and the window slides
                // forward one so five slots are still filled.
                if (GameState.carInfo[car][5] < 0 && displayIdx == 1) {
                    firstItem++;
                } else {
                    int itemId;
                    // The last index is the extra entry, which has no icon in categoryIcons and draws
                    // frame 21 in its place.
                    if (displayIdx == totalItems - 1) {
                        // The highlight is shown only once the scroll has settled.
                        if (selectedIndex == displayIdx && GameState.resultScrollOffset == 0) {
                            GameState.sprites[31].setCurrentPalette(0);
                        } else {
                            GameState.sprites[31].setCurrentPalette(1);
                        }

                        GameState.sprites[31].drawFrame(GameState.graphics, 21, startX, Layout.menuIconY, 0);
                    } else {
                        itemId = GameState.categoryIcons[displayIdx];
                        if (selectedIndex == displayIdx && GameState.resultScrollOffset == 0) {
                            GameState.sprites[31].setCurrentPalette(0);
                        } else {
                            GameState.sprites[31].setCurrentPalette(1);
                        }

                        GameState.sprites[31].drawFrame(GameState.graphics, itemId, startX, Layout.menuIconY, 0);
                    }

                    startX += Layout.slotSpacing;
                }
            }

            GameState.fonts[1].setCurrentPalette(0);
            if (selectedIndex != totalItems - 1) {
                GameState.drawString(Text.getString(GameState.categoryNames[selectedIndex]), 1, 160, Layout.captionY, 17);
            } else {
                GameState.drawPanel(Layout.captionPanelX, Layout.captionPanelY, Layout.captionPanelWidth, Layout.captionPanelHeight,
                        0, 0, 0, 0, 8974079, 16777215, 0);
                Renderer.drawTextId(314, 1, 160, Layout.captionY, 17);
            }
        }

        GameState.forceRedraw = false;
        if (GameState.state == 29) {
            GameState.menuDirty[GameState.menuDepth] = false;
        }
    }

    static void handleMenuSelect(int mode) {
        GameState.confirmPending = false;
        if (GameState.stateEntered) {
            // Coming back from screen 33 puts the cursor on entry 4.
            if (GameState.prevState == 33) {
                GameState.menuSelection[GameState.menuDepth] = 4;
            } else if (mode == 1) {
                GameState.menuSelection[GameState.menuDepth] = 0;
            } else {
                GameState.menuSelection[GameState.menuDepth] = GameState.currentMissionIndex();
            }
        }

        GameState.drawEventPreview(GameState.menuSelection[GameState.menuDepth], mode);
        GameState.graphics.setColor(0);
        // Clears behind the side arrows so their animation leaves no traces.
        GameState.graphics.fillRect(Layout.sideArrowMargin - 4, 80, 18, 16);
        GameState.graphics.fillRect(320 - Layout.sideArrowMargin - 15, 80, 18, 16);
        drawScrollArrow(false, Layout.sideArrowMargin, 80);
        drawScrollArrow(true, 320 - Layout.sideArrowMargin - 15, 80);
        if (mode == 0) {
            if (GameFlow.handleMenuInput(GameState.menuDepth, 5, 13, 14, true)
                    && GameState.missionState[GameState.gameSettings[1]][GameState.menuSelection[GameState.menuDepth]] != 0) {
                GameState.gameSettings[2] = (byte) GameState.menuSelection[GameState.menuDepth];
                if (GameState.gameSettings[7] == 5) {
                    GameFlow.enterSubmenu(1);
                } else {
                    GameFlow.enterSubmenu(0);
                }

                GameState.missionState[GameState.gameSettings[1]][GameState.gameSettings[2]] = 2;
            }
        } else if (mode == 1 && GameFlow.handleMenuInput(GameState.menuDepth, 7, 13, 14, true)) {
            GameState.gameSettings[2] = (byte) GameState.menuSelection[GameState.menuDepth];
            // In mode 1, picking entry 5 goes down the other branch.
            if (GameState.gameSettings[2] == 5) {
                GameFlow.enterSubmenu(1);
            } else {
                GameFlow.enterSubmenu(0);
            }
        }

        if (GameState.keys[18] < 0) {
            if (GameState.soundOn) {
                GameState.playSound(15, 0, 1);
            }

            GameFlow.leaveSubmenu();
        }
    }

    private static void findNextSlot(int dir) {
        // Acts only when the current slot is empty. It steps in direction dir, wrapping, to the
        // next filled slot in the row; if every other slot is empty, the column stays put.
        if (GameState.keyboardKeys[GameState.cursorRow][GameState.cursorCol] == null) {
            int numSlots = GameState.keyboardKeys[0].length;
            // Adding numSlots keeps the modulo non-negative when dir is -1.
            int next = (GameState.cursorCol + numSlots + dir) % numSlots;

            while (next != GameState.cursorCol) {
                if (GameState.keyboardKeys[GameState.cursorRow][next] != null) {
                    GameState.cursorCol = next;
                    return;
                }

                next = (next + numSlots + dir) % numSlots;
            }
        }
    }

    private static void drawItemSelect() {
        byte group = GameState.gameSettings[1];
        byte eventIndex = GameState.gameSettings[2];
        if (GameState.stateEntered) {
            if (GameState.stateEntered) {
                GameState.menuSelection[GameState.menuDepth] = 0;
            }

            GameState.notEnoughMoney = false;
            // Returning from screen 63 refunds the last purchase so it can be bought again without
            // paying twice.
            if (GameState.stateEntered && GameState.prevState == 63) {
                GameState.money += GameState.lastPurchasePrice;
            }

            if (GameState.prevState == 40) {
                GameFlow.redirectToBuffer();
            } else if (GameState.gameMode == 0) {
                GameState.drawEventPreview(eventIndex, 0);
            } else if (GameState.gameMode == 1) {
                GameState.drawEventPreview(eventIndex, 1);
            }

            GameState.sprites[30].drawFrame(GameState.graphics, 2, 160, Layout.shopIconY, 2);
            if (GameState.prevState == 40) {
                GameState.headerSprite.drawFrame(GameState.graphics, 7, Layout.iconX1, Layout.iconY1, 0);
                GameState.frameSprite.drawFrame(GameState.graphics, 4, 0, Layout.arrowY, 0);
                GameState.frameSprite.drawFrame(GameState.graphics, 1, 0, Layout.arrowY2, 0);
                GameState.fonts[1].setCurrentPalette(1);
                GameState.drawString(Text.getString(365), 1, Layout.hintX, Layout.hintY, 17);
                GameState.setSoftKeys(Text.getString(2), Text.getString(1));
            }

            GameState.drawPanel(Layout.dialogX, Layout.dialogY, Layout.dialogWidth, Layout.dialogHeight, Layout.dialogX + 4,
                    Layout.dialogY + 4, Layout.dialogWidth - 8, Layout.dialogHeight - 8, 0, 294843, 8974079);
            GameState.sprites[30].drawFrame(GameState.graphics, 20, Layout.shopFrameX, Layout.shopCursorY, 0);
            GameState.fonts[1].setCurrentPalette(1);
            GameState.drawString(Text.getString(309), 1, 160, Layout.dialogY + Layout.shopTitleOffset, 17);
            GameFlow.restoreGraphics();
            GameState.menuDirty[GameState.menuDepth] = false;
        }

        GameFlow.drawBackBuffer();
        int itemX = Layout.shopItemsX;

        for (int item = 0; item < Entries.prices.length; item++) {
            if (item == GameState.menuSelection[GameState.menuDepth]) {
                GameState.sprites[43].setCurrentPalette(0);
            } else {
                GameState.sprites[43].setCurrentPalette(1);
            }

            GameState.sprites[43].drawFrame(GameState.graphics, item, itemX, Layout.shopItemsY, 0);
            itemX += Layout.shopItemSpacing;
        }

        GameState.fonts[1].setCurrentPalette(1);
        GameState.drawString(formatMoney(Entries.prices[GameState.menuSelection[GameState.menuDepth]]), 1, 160, Layout.shopPriceY, 17);
        GameState.sprites[30].drawFrame(GameState.graphics, 21, Layout.shopItemSpacing * GameState.menuSelection[GameState.menuDepth] + Layout.shopItemsX,
                Layout.shopCursorY, 0);
        if (GameState.notEnoughMoney) {
            GameState.drawPanel(Layout.dialogX, Layout.dialogY, Layout.dialogWidth, Layout.dialogHeight, Layout.dialogX + 4,
                    Layout.dialogY + 4, Layout.dialogWidth - 8, Layout.dialogHeight - 8, 0, 294843, 8974079);
            GameState.fonts[1].setCurrentPalette(1);
            GameState.drawWrappedText(GameState.wrapText(Text.getString(14), 1, Layout.dialogWidth - (int) (Mode.scale * 5.0F)),
                    1, 160, Layout.dialogY + (Layout.dialogHeight >> 1), 3);
        }

        // Confirming while the warning is shown only dismisses it. A purchase needs money at least
        // equal to the price.
        if (GameFlow.handleMenuInput(0, Entries.prices.length, 13, 14, true)) {
            if (GameState.notEnoughMoney) {
                GameState.notEnoughMoney = false;
                GameState.menuSelection[GameState.menuDepth] = 0;
            } else if (GameState.money < Entries.prices[GameState.menuSelection[GameState.menuDepth]]) {
                GameState.notEnoughMoney = true;
            } else {
                GameState.gameSettings[3] = (byte) GameState.menuSelection[GameState.menuDepth];
                GameState.lastPurchasePrice = Entries.prices[GameState.menuSelection[GameState.menuDepth]];
                GameState.money -= GameState.lastPurchasePrice;
                // In mode 0, an event in state 1 is moved to state 2 once something is bought for
                // it.
                if (GameState.gameMode == 0 && GameState.missionState[group][eventIndex] == 1) {
                    GameState.missionState[group][eventIndex] = 2;
                }

                if (GameState.prevState != 40) {
                    GameFlow.enterSubmenu(0);
                } else {
                    GameFlow.enterSubmenu(1);
                }
            }
        }

        // Any of keys 13 or 5 moves back; otherwise keys 14 or 7 move forward. Both wrap, and a
        // one-item list never changes.
        if (GameState.keys[13] >= 0 && GameState.keys[5] >= 0) {
            int next;
            if ((GameState.keys[14] < 0 || GameState.keys[7] < 0)
                    && (next = (GameState.menuSelection[GameState.menuDepth] + 1) % Entries.prices.length) != GameState.menuSelection[GameState.menuDepth]) {
                GameState.menuSelection[GameState.menuDepth] = next;
                GameState.menuDirty[GameState.menuDepth] = true;
            }
        } else {
            int previous;
            if ((previous = (GameState.menuSelection[GameState.menuDepth] + Entries.prices.length - 1) % Entries.prices.length)
                    != GameState.menuSelection[GameState.menuDepth]) {
                GameState.menuSelection[GameState.menuDepth] = previous;
                GameState.menuDirty[GameState.menuDepth] = true;
            }
        }

        // Back is ignored while the warning is open. From screen 40 it also pops a menu level.
        if (GameState.keys[18] < 0 && !GameState.notEnoughMoney) {
            if (GameState.prevState == 40) {
                --GameState.menuDepth;
            }

            GameFlow.leaveSubmenu();
        }

        if (GameState.notEnoughMoney) {
            GameState.headerSprite.drawFrame(GameState.graphics, 12, 0, 208, 0);
        }

    }

    // Stats screen, name entry, unlock checks and mode reset.


    /**
     * Rebuilds the medal, car and trophy tallies and redraws the whole panel only when a redraw
     * is requested or the screen was just entered; the back key is polled every frame.
     */
    private static void drawStatsScreen() {
        if ((GameState.needRedraw || GameState.stateEntered)) {
            // Counts are zeroed first because the loops below only increment, so a second redraw
            // would otherwise double them.
            for (int i = 0; i < GameState.statCounts.length; i++) {
                GameState.statCounts[i] = 0;
            }
            // Count medals of each kind over all levels
            for (int row = 0; row < GameState.bestRanks.length; row++) {
                for (int col = 0; col < GameState.bestRanks[row].length; col++) {
                    // Medal values other than 0, 1 or 2 are not counted in any slot.
                    if (GameState.bestRanks[row][col] == 0) {
                        GameState.statCounts[0]++;
                    } else if (GameState.bestRanks[row][col] == 1) {
                        GameState.statCounts[1]++;
                    } else if (GameState.bestRanks[row][col] == 2) {
                        GameState.statCounts[2]++;
                    }
                }
            }
            for (int i = 0; i < GameState.carState.length; i++) {
                // Only cars in state 2 (owned) count toward the figure shown over 11.
                if (GameState.carState[i] == 2) {
                    GameState.statCounts[3]++;
                }
            }
            for (int i = 0; i < GameState.trophiesUnlocked.length; i++) {
                if (GameState.trophiesUnlocked[i] != 0) {
                    GameState.statCounts[4]++;
                }
            }
            GameFlow.redirectToBuffer();
            GameFlow.drawMenuScreen(GameState.graphics, Text.getString(313), 13, false, true);
            GameState.drawPanel(Layout.playerPanelX, Layout.playerPanelY, Layout.playerPanelWidth, Layout.playerPanelHeight + 12, Layout.playerInnerX, Layout.playerInnerY + 7, Layout.playerInnerWidth, Layout.playerInnerHeight + 12, 0, 294843, 8974079);
            if (GameState.playerName != null) {
                GameState.fonts[1].setCurrentPalette(1);
                GameState.drawString(GameState.playerName, 1, Layout.nameX, Layout.nameY, 17);
            }
            GameState.graphics.setColor(16777215);
            GameState.graphics.fillRect(Layout.rankBoxX, Layout.rankBoxY, Layout.rankBoxW, Layout.rankBoxH);
            GameState.fonts[1].setCurrentPalette(0);
            Renderer.drawTextId(435 + GameState.rankIndex, 1, Layout.rankX, Layout.rankY, 17);
            GameState.fonts[0].setCurrentPalette(1);
            // Completion points run to 200, so halving gives a percentage; for example 137 points
            // shows as 68%.
            GameState.drawString(new StringBuffer().append(String.valueOf(GameState.completionPoints() / 2)).append("%").toString(), 0, Layout.percentX, Layout.percentY, 20);
            GameState.drawString(Text.getString(316), 0, Layout.percentLabelX, Layout.percentLabelY, 20);
            GameState.fonts[0].setCurrentPalette(1);
            int offsetX = 0;
            for (int i = 0; i < 5; i++) {
                String label = String.valueOf(GameState.statCounts[i]);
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
                    GameState.drawString(label, 0, Layout.statsX + offsetX, Layout.statsRow1Y, 17);
                    offsetX += Layout.statsColStep;
                    if (i == 2) {
                        offsetX = 0;
                    }
                } else {
                    GameState.drawString(label, 0, Layout.statsX + offsetX, Layout.statsRow2Y, 17);
                    offsetX += Layout.statsColStep;
                }
            }
            // offsetX has kept moving past the two second-row entries, so this total lands in the
            // third column of that row.
            GameState.drawString(new StringBuffer().append(GameState.openPartCount()).append("/21").toString(), 0, Layout.statsX + offsetX, Layout.statsRow2Y, 17);
            GameState.sprites[46].drawFrame(GameState.graphics, 3, Layout.statsX - 3, Layout.medalIconY, 0);
            GameState.sprites[46].drawFrame(GameState.graphics, 3, Layout.statsX - (int) (4.000000F * Layout.scaleX), Layout.medalIconY + (int) (2.000000F * Layout.scaleY), 0);
            GameState.sprites[46].drawFrame(GameState.graphics, 3, Layout.statsX - (int) (8.000000F * Layout.scaleX), Layout.medalIconY + (int) (4.000000F * Layout.scaleY), 0);
            GameState.fonts[0].setCurrentPalette(2);
            GameState.drawString(GameScreens.formatMoney(GameState.money), 0, Layout.statsX + 2 * Layout.statsColStep, Layout.statsRow3Y, 17);
            GameState.fonts[0].setCurrentPalette(1);
            GameState.drawString(new StringBuffer().append(GameState.completionPoints()).append("/200").toString(), 0, Layout.statsX, Layout.statsRow3Y, 17);
            // Half the centre width is taken off the screen centre of 160 so the item count sits
            // centred.
            GameState.drawString(new StringBuffer().append(GameState.countCompleted()).append("/").append(40).toString(), 0, 160 - (Layout.statsCenterWidth >> 1), Layout.statsRow3Y, 17);
            GameState.fonts[1].setCurrentPalette(0);
            GameState.drawString("$$$", 1, Layout.statsX + 2 * Layout.statsColStep, Layout.currencyY, 17);
            GameState.sprites[46].drawFrame(GameState.graphics, 4, Layout.statsX, Layout.iconRowY, 0);
            GameState.sprites[46].drawFrame(GameState.graphics, 5, 160, Layout.iconRowY, 0);
            GameState.sprites[46].drawFrame(GameState.graphics, 6, Layout.statsX + 2 * Layout.statsColStep, Layout.iconRowY, 0);
            GameState.sprites[30].drawFrame(GameState.graphics, 5, Layout.statsX + Layout.iconOffsetX, Layout.badgeRowY, 0);
            GameState.sprites[30].drawFrame(GameState.graphics, 10, 160 + Layout.iconOffsetX, Layout.badgeRowY, 0);
            GameState.sprites[30].drawFrame(GameState.graphics, 12, Layout.statsX + 2 * Layout.statsColStep + Layout.iconOffsetX, Layout.badgeRowY, 0);
            GameState.drawShape(160 - Layout.statsCenterWidth, Layout.backButtonY, 15, 0, 3);
            GameFlow.restoreGraphics();
            GameFlow.drawBackBuffer();
        }
        // A negative key state means the key was pressed
        if (GameState.keys[18] < 0) {
            if (Text.isPlaying(0)) {
                // The sound playing is stopped only when its priority is not below that of the
                // back sound 15, so that sound 15 can play in its place below.
                if (GameState.soundPriority[Text.soundIds[0]] >= GameState.soundPriority[15]) {
                    Text.stop(0);
                }
            }
            // The back sound plays only when channel 0 is free and sound is on.
            if ((!Text.isPlaying(0) && GameState.soundOn)) {
                Text.play(15, 0, 1);
            }
            GameFlow.leaveSubmenu();
        }
    }

    private static void updateNameEntry() {
        int rows = GameState.keyboardKeys.length;
        int cols = GameState.keyboardKeys[0].length;
        if (GameState.stateEntered) {
            // Returning to screen 16 without a confirmed name discards the old name, so the entry
            // keyboard is shown again.
            if (!GameState.nameConfirmed) if (GameState.prevState == 16) {
                GameState.playerName = null;
            }
            // When a non-empty name already exists the keyboard is skipped: for screen 16 the code
            // goes on to the tutorial offer (60, which shows it only while tutorialOffer is set)
            // or follows the link to the hub, and for any other screen it goes back.
            if ((null != GameState.playerName) && (GameState.playerName.length() > 0)) {
                if (GameState.prevState == 16) {
                    if (GameState.tutorialOffer) {
                        Renderer.setState(60);
                    } else {
                        GameFlow.enterSubmenu(0);
                    }
                } else {
                    GameFlow.leaveSubmenu();
                }
                return;
            }
            GameState.cursorRow = 0;
            GameState.cursorCol = 0;
            GameState.playerName = new String();
            // This cell, second row from the bottom, holds the same text that the delete branch
            // below compares against.
            GameState.keyboardKeys[rows - 2][2] = Text.getString(2);
            GameFlow.redirectToBuffer();
            GameState.drawPanel(Layout.playerPanelX, Layout.playerPanelY + 10, Layout.playerPanelWidth, Layout.playerPanelHeight, Layout.playerInnerX, Layout.playerInnerY, Layout.playerInnerWidth, Layout.playerInnerHeight + 12, 0, 294843, 8974079);
            GameState.fonts[1].setCurrentPalette(1);
            GameState.drawString(Text.getString(310), 1, Layout.nameTitleX, Layout.nameTitleY, 17);
            GameState.graphics.setColor(16777215);
            GameState.graphics.fillRect(Layout.nameBoxX, Layout.nameBoxY, Layout.nameBoxW, Layout.nameBoxH + 3);
            GameFlow.restoreGraphics();
        }
        if (GameState.stateEntered) {
            GameFlow.drawBackBuffer();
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
        if (GameState.keyboardDirty || GameState.stateEntered) {
            // Keys are laid out right to left; an empty cell widens the key left of it
            for (int row = 0; row < rows; row++) {
                for (int col = cols - 1; col >= 0; col--) {
                    if (GameState.keyboardKeys[row][col] != null) {
                        GameState.graphics.setColor(23946);
                        GameState.graphics.fillRect(keyX, keyY, keyWidth, keyHeight);
                        GameState.fonts[0].setCurrentPalette(0);
                        if ((GameState.cursorRow == row && GameState.cursorCol == col)) {
                            // The highlight is painted only on redraws caused by a blink; when the
                            // caret is hidden the dirty flag is cleared so the key is redrawn
                            // plain.
                            if (GameState.cursorVisible && GameState.keyboardDirty) {
                                GameState.graphics.setColor(1585208);
                                GameState.graphics.fillRect(keyX, keyY, keyWidth, keyHeight);
                                GameState.fonts[0].setCurrentPalette(1);
                            }
                            if (!GameState.cursorVisible) {
                                GameState.keyboardDirty = false;
                            }
                        }
                        GameState.graphics.setColor(16777215);
                        GameState.graphics.drawRect(keyX, keyY, keyWidth - 1, keyHeight - 1);
                        GameState.drawString(GameState.keyboardKeys[row][col], 0, keyX + (keyWidth >> 1), keyY + (keyHeight >> 1), 3);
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
        GameState.graphics.setColor(16777215);
        GameState.graphics.fillRect(Layout.nameBoxX, Layout.nameBoxY, Layout.nameBoxW, Layout.nameBoxH + 3);
        GameState.fonts[1].setCurrentPalette(0);
        GameState.drawString(GameState.playerName, 1, 160, Layout.nameTextY, 17);
        // Blinking caret after the name while there is room for more letters
        if (GameState.playerName.length() < 6) if ((GameState.frameCount % 10) < 5) {
            GameState.fonts[1].layoutText(GameState.playerName, 0, GameState.playerName.length());
            int textWidth = Layer.textWidth;
            // The caret sits 2 pixels right of the centred name; with an empty name the measured
            // width is 0, so it is centred at 160 instead.
            int caretX = textWidth + (320 - textWidth >> 1) + 2;
            int anchor = 20;
            if (textWidth <= 0) {
                caretX = 160;
                anchor = 17;
            }
            GameState.drawString("_", 1, caretX, Layout.nameTextY + 4, anchor);
        }
        GameState.setSoftKeys(Text.getString(2), Text.getString(1));
        // Three different keys all press the highlighted on-screen key.
        if ((((GameState.keys[19] < 0) || (GameState.keys[15] < 0)) || (GameState.keys[6] < 0))) {
            String key = GameState.keyboardKeys[GameState.cursorRow][GameState.cursorCol];
            int nameLength = GameState.playerName.length();
            // The delete key removes the last character and does nothing on an empty name; any
            // other key appends its text while fewer than 6 characters are in use.
            if (key.equals(Text.getString(2))) {
                if (nameLength > 0) {
                    GameState.playerName = GameState.playerName.substring(0, nameLength - 1);
                }
            } else if (nameLength < 6) {
                GameState.playerName = new StringBuffer().append(GameState.playerName).append(key).toString();
            }
        }
        // Only one direction is handled per frame, checked in the order up, down, left, right;
        // rows and columns wrap around, and findNextSlot moves the cursor off empty cells.
        if ((GameState.keys[11] >= 0) && (GameState.keys[3] >= 0)) {
            if ((GameState.keys[12] >= 0) && (GameState.keys[9] >= 0)) {
                if ((GameState.keys[13] >= 0) && (GameState.keys[5] >= 0)) {
                    if ((GameState.keys[14] < 0) || (GameState.keys[7] < 0)) {
                        GameState.cursorCol = (GameState.cursorCol + 1) % cols;
                        findNextSlot(1);
                    }
                } else {
                    GameState.cursorCol = (GameState.cursorCol + cols - 1) % cols;
                    findNextSlot(-1);
                }
            } else {
                GameState.cursorRow = (GameState.cursorRow + 1) % rows;
                findNextSlot(-1);
            }
        } else {
            GameState.cursorRow = (GameState.cursorRow + rows - 1) % rows;
            findNextSlot(-1);
        }
        if (GameState.keys[18] < 0) {
            GameFlow.leaveSubmenu();
            // The name is cleared after going back, so the next visit starts the entry again.
            GameState.playerName = null;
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
     * A negative id passes null for that text, and any exception from showing the soft keys is
     * discarded.
     */
    private static void showSoftKeys(int leftId, int rightId, int mode) {
        try {
            GameState.setSoftKeys(leftId < 0 ? null : Text.getString(leftId), rightId < 0 ? null : Text.getString(rightId));
        } catch (Exception ignored) {
        }
    }

    private static void awardExperience() {
        int current = GameState.experience;
        GameState.experienceGain = 0;
        GameState.experienceBonus = 0;
        // No experience is awarded once the cap in levelThresholds[29] is reached; any gain that crosses
        // the cap is clamped to it and counts as one new unlock.
        if (current < GameState.levelThresholds[29]) {
            // In mission type 5 only first place earns experience; in other types places 0 to 2 do.
            if (GameState.missionType == 5) {
                if (GameState.finishPosition == 0) {
                    GameState.experienceGain = GameState.gainTable[GameState.missionType][GameState.finishPosition];
                }
            } else if (GameState.finishPosition < 3) {
                GameState.experienceGain = GameState.gainTable[GameState.missionType][GameState.finishPosition];
            }
            if (GameState.gameSettings[4] == 2) {
                // The bonus is a fifth of the base gain from the table, worked out before the flat
                // +10 per objective met is added; for example a gain of 50 gives a bonus of 10.
                GameState.experienceBonus = GameState.experienceGain / 5;
            }
            // Each objective met in this race adds 10.
            int extra = 0;
            if (GameState.objectiveDone[0] == 1) {
                extra += 10;
            }
            if (GameState.objectiveDone[1] == 1) {
                extra += 10;
            }
            GameState.experienceGain += extra;
            current = (current + GameState.experienceGain) + GameState.experienceBonus;
            GameState.experience = current;
            if (current >= GameState.levelThresholds[29]) {
                GameState.newUnlocks++;
                GameState.experience = GameState.levelThresholds[29];
            }
            for (int group = 0; group < GameState.missionState.length; group++) {
                for (int level = 0; level < GameState.missionState[group].length; level++) {
                    // Each reward unlocks once, when experience reaches its threshold; the id sent
                    // packs the group into the high 16 bits and the level into the low bits.
                    if ((GameState.experience >= GameState.rewardThresholds[group][level]) && (GameState.missionState[group][level] == 0)) {
                        GameState.missionState[group][level] = 1;
                        addUnlock(1, (group << 16) + level);
                        if (level == 0) {
                            addUnlock(0, group);
                        }
                    }
                }
            }
        }
    }

    private static void checkTrophies() {
        for (int i = 0; i < GameState.trophiesUnlocked.length; i++) {
            // Requirement column 3 is compared with career points, and a trophy that is already
            // unlocked is never announced again.
            if (GameState.trophiesUnlocked[i] == 0) if (GameState.careerPoints >= Entries.trophies[i][3]) {
                GameState.trophiesUnlocked[i] = 1;
                addUnlock(4, i);
                GameState.newUnlocks++;
            }
        }
    }

    private static void resetLevel() {
        GameFlow.resetMenu(3);
        GameState.menuDepth = 3;
        GameState.menuStack[0] = 0;
        GameState.menuStack[1] = 14;
        GameState.menuStack[2] = 15;
        GameState.activeLevel = GameState.startLevel;
        Renderer.setState(25);
        GameState.menuSelection[GameState.menuDepth] = GameState.gameSettings[1];
        GameFlow.enterSubmenu(0);
    }

    static void runLevelScreen(int mode) {
        GameState.redrawNeeded = true;
        // -1 means no stage has been remembered yet; the default stage is stored so the change check
        // below has a value to compare with.
        if (GameState.suggestedStage == -1) {
            GameState.suggestedStage = GameState.currentStageIndex();
        }
        // In mode 1 the done flags are rebuilt from scratch: every level starts done, and any
        // level still used by a filled slot is then reopened.
        if (GameState.stateEntered && mode == 1) {
            for (int level = 0; level < GameState.bonusStageTable.length; level++) {
                GameState.levelDone[level] = true;
            }
            // every level referenced by a filled slot is still open
            for (int row = 0; row < GameState.missionState.length && GameState.missionState[row][0] != 0; row++) {
                for (int col = 0; col < GameState.missionState[row].length; col++) {
                    if (GameState.missionState[row][col] != 0) {
                        GameState.levelDone[GameState.stageTable[GameState.careerTable[row][col + 2]][14]] = false;
                    }
                }
            }
        }
        // The panel is redrawn only on entry or when a redraw was requested through the
        // flag after menuDepth; that flag is cleared at the end of this block, so each request
        // redraws once.
        if (GameState.stateEntered || GameState.menuDirty[GameState.menuDepth + 1]) {
            if (mode == 0) {
                if (GameState.stateEntered) {
                    GameState.menuDirty[GameState.menuDepth] = true;
                    // State 26 restores the stage kept in gameSettings[1]; other states start from the
                    // default stage and write it back so the saved byte stays in step.
                    if (GameState.prevState == 26) {
                        GameState.menuSelection[GameState.menuDepth] = GameState.gameSettings[1];
                    } else {
                        GameState.menuSelection[GameState.menuDepth] = GameState.currentStageIndex();
                        GameState.gameSettings[1] = (byte) GameState.menuSelection[GameState.menuDepth];
                    }
                    // When the default stage has changed since it was remembered, the selection
                    // follows it, except in view mode 1.
                    if (GameState.gameMode != 1 && GameState.suggestedStage != GameState.currentStageIndex()) {
                        GameState.suggestedStage = GameState.currentStageIndex();
                        GameState.menuSelection[GameState.menuDepth] = GameState.currentStageIndex();
                        GameState.gameSettings[1] = (byte) GameState.menuSelection[GameState.menuDepth];
                    }
                }
                GameFlow.redirectToBuffer();
                GameFlow.drawMenuScreen(GameState.graphics, Text.getString(459), 13, true, true);
                GameState.drawPanel(Layout.panelX, Layout.panelY, Layout.panelWidth, Layout.panelHeight - 8, Layout.panelTabX, Layout.panelTabY, Layout.panelTabWidth, Layout.panelTabHeight, 8974079, 294843, 8974079);
                GameState.graphics.setColor(16777215);
                GameState.graphics.fillRect(Layout.infoBoxX, Layout.infoBoxY + 2, Layout.infoBoxWidth, Layout.infoBoxHeight + 1);
                GameState.graphics.setColor(8982912);
                GameState.graphics.fillRect(Layout.barX, Layout.barY, Layout.barWidth, Layout.barHeight);
                GameState.graphics.setColor(8134024);
                GameState.graphics.fillRect(Layout.barX - 10, Layout.barY, 10, Layout.barHeight);
                GameState.graphics.setColor(6239893);
                GameState.graphics.fillRect(Layout.barX - 15, Layout.barY, 5, Layout.barHeight);
                GameState.graphics.setColor(5194909);
                GameState.graphics.fillRect(Layout.barX - 20, Layout.barY, 5, Layout.barHeight);
                GameState.graphics.setColor(2713264);
                GameState.graphics.fillRect(Layout.barX - 25, Layout.barY, 5, Layout.barHeight);
                GameState.graphics.setColor(427457);
                GameState.graphics.fillRect(Layout.barX - 30, Layout.barY, 5, Layout.barHeight);
                for (int level = 0; level < GameState.levelCount; level++) {
                    int frame;

                    if (level == GameState.menuSelection[GameState.menuDepth]) {
                        frame = 4;
                    } else {
                        frame = 15;
                    }
                    GameState.menuSprites.drawFrame(GameState.graphics, frame, Layout.dotsX + Layout.dotSpacing * level, Layout.dotsY, 0);
                }
                // The top row shows slots 0 to 2 and the bottom row slots 3 and 4. In careerTable,
                // columns 2 to 6 hold stage indexes and columns 7 to 11 hold mission types for those
                // five slots.
                for (int slot = 0; slot < 3; slot++) {
                    if (GameState.missionState[GameState.menuSelection[GameState.menuDepth]][slot] != 0) {
                        GameState.drawPanel(Layout.slotsX + Layout.slotStep * slot - 2, Layout.slotsY - 2, Layout.slotBoxWidth, Layout.slotBoxHeight, 0, 0, 0, 0,
                                GameState.missionTypeInfo[GameState.careerTable[GameState.menuSelection[GameState.menuDepth]][slot + 7]][4], GameState.missionTypeInfo[GameState.careerTable[GameState.menuSelection[GameState.menuDepth]][slot + 7]][3], 0);
                    } else {
                        GameState.drawPanel(Layout.slotsX + Layout.slotStep * slot - 2, Layout.slotsY - 2, Layout.slotBoxWidth, Layout.slotBoxHeight, 0, 0, 0, 0, 0, 8982912, 0);
                    }
                    GameState.iconSprites.drawFrame(GameState.graphics, GameState.stageTable[GameState.careerTable[GameState.menuSelection[GameState.menuDepth]][slot + 2]][2], Layout.slotsX + Layout.slotStep * slot, Layout.slotsY - 2, 0);
                    GameState.sprites[31].setCurrentPalette(1);
                    GameState.sprites[31]
                            .drawFrame(GameState.graphics, GameState.missionTypeInfo[GameState.careerTable[GameState.menuSelection[GameState.menuDepth]][slot + 7]][1], Layout.slotsX + Layout.slotStep * slot + Layout.slotIconOffset + 14,
                                    Layout.slotsY - (Layout.slotRowStep >> 2) + (int) (Layout.scaleY * 9.0F), 0);
                    if (GameState.missionState[GameState.menuSelection[GameState.menuDepth]][slot] == 0) {
                        // This ends up holding only the state of the last top-row slot that was
                        // drawn, slot 2.
                        GameState.slotEmpty = true;
                        GameState.sprites[31].setCurrentPalette(1);
                        GameState.sprites[31].drawFrame(GameState.graphics, 25, Layout.slotsX + Layout.slotStep * slot + Layout.slotIconOffset, Layout.slotsY, 0);
                    } else {
                        GameState.slotEmpty = false;
                    }
                }
                for (int slot = 0; slot < 2; slot++) {
                    if (GameState.missionState[GameState.menuSelection[GameState.menuDepth]][slot + 3] != 0) {
                        GameState.drawPanel(Layout.slotsX + Layout.slotStep * slot + (Layout.slotStep >> 1) - 2, Layout.slotsY + Layout.slotRowStep - 2, Layout.slotBoxWidth, Layout.slotBoxHeight, 0, 0, 0, 0,
                                GameState.missionTypeInfo[GameState.careerTable[GameState.menuSelection[GameState.menuDepth]][slot + 10]][4], GameState.missionTypeInfo[GameState.careerTable[GameState.menuSelection[GameState.menuDepth]][slot + 10]][3], 0);
                    } else {
                        GameState.drawPanel(Layout.slotsX + Layout.slotStep * slot + (Layout.slotStep >> 1) - 2, Layout.slotsY + Layout.slotRowStep - 2, Layout.slotBoxWidth, Layout.slotBoxHeight, 0, 0, 0, 0, 0, 8982912, 0);
                    }
                    GameState.iconSprites.drawFrame(GameState.graphics, GameState.stageTable[GameState.careerTable[GameState.menuSelection[GameState.menuDepth]][slot + 5]][2], Layout.slotsX + Layout.slotStep * slot + (Layout.slotStep >> 1),
                            Layout.slotsY + Layout.slotRowStep - 2, 0);
                    GameState.sprites[31].setCurrentPalette(1);
                    GameState.sprites[31]
                            .drawFrame(GameState.graphics, GameState.missionTypeInfo[GameState.careerTable[GameState.menuSelection[GameState.menuDepth]][slot + 10]][1], Layout.slotsX + Layout.slotStep * slot + Layout.slotStep + 8,
                                    Layout.slotsY + Layout.slotRowStep + 3, 0);
                    if (GameState.missionState[GameState.menuSelection[GameState.menuDepth]][slot + 3] == 0) {
                        GameState.sprites[31].setCurrentPalette(1);
                        GameState.sprites[31].drawFrame(GameState.graphics, 25, Layout.slotsX + Layout.slotStep * slot + Layout.slotStep, Layout.slotsY + Layout.slotRowStep, 0);
                    }
                }
                GameState.fonts[1].setCurrentPalette(0);
                Renderer.drawTextId(GameState.careerTable[GameState.menuSelection[GameState.menuDepth]][1], 1, 160, Layout.levelNameY, 17);
            } else if (mode == 1) {
                if (GameState.stateEntered) {
                    GameState.menuDirty[GameState.menuDepth] = true;
                    GameState.menuSelection[GameState.menuDepth] = GameState.pendingLevel;
                }
                GameFlow.redirectToBuffer();
                GameFlow.drawMenuScreen(GameState.graphics, Text.getString(302), 4, true, true);
                int shiftX = (int) (Layout.scaleX * 10.0F);
                int shiftY = (int) (Layout.scaleY * 11.0F);
                int growWidth = (int) (Layout.scaleX * 18.0F);
                GameState.drawPanel(Layout.panelX - shiftX, Layout.panelY + shiftY, Layout.panelWidth + growWidth, Layout.panelHeight, 0, 0, 0, 0, 8974079, 294843, 8974079);
                int titleWidth = GameState.menuSprites.getFrameRight(14);
                GameState.menuSprites.drawFrame(GameState.graphics, 14, 160 - (titleWidth >> 1), Layout.panelY, 0);
            }
            boolean ready = false;
            // The two modes read the test the opposite way. With mode 0 this block treats an
            // empty first slot as ready, while the selection test further down needs a filled
            // first slot. With mode 1 a level marked done is ready here, but only a level not
            // yet done can be chosen below.
            if (mode == 0) {
                if (GameState.missionState[GameState.menuSelection[GameState.menuDepth]][0] == 0) {
                    ready = true;
                } else {
                    ready = false;
                }
            } else if (mode == 1) {
                ready = GameState.levelDone[GameState.menuSelection[GameState.menuDepth]];
            }
            if (ready) {
                if (mode == 0) {
                    GameState.fonts[1].setCurrentPalette(0);
                    GameState.drawString(Text.getString(371), 1, Layout.statusTextX, Layout.statusTextY, 20);
                    GameState.levelSprites.drawFrame(GameState.graphics, GameState.menuSelection[GameState.menuDepth], Layout.thumbX, Layout.thumbY, 0);
                    GameState.fonts[0].setCurrentPalette(1);
                    GameState.drawString(Text.getString(402) + GameState.formatRequiredLevel(GameState.rewardThresholds[GameState.menuSelection[GameState.menuDepth]][0]), 0, Layout.infoTextX, Layout.infoTextY, 17);
                } else if (mode == 1) {
                    int textShift = (int) (Layout.scaleY * 13.0F);
                    GameState.iconSprites.drawFrame(GameState.graphics, GameState.bonusStageTable[GameState.menuSelection[GameState.menuDepth]][4], 160 - (GameState.iconSprites.getFrameBottom(GameState.bonusStageTable[GameState.menuSelection[GameState.menuDepth]][4]) >> 2) + Layout.itemIconShiftX,
                            Layout.itemIconY + Layout.itemIconShiftY, 0);
                    GameState.fonts[1].setCurrentPalette(0);
                    GameState.drawString(Text.getString(371), 1, Layout.infoTextX, Layout.infoTextY + textShift + Layout.infoTextShiftY, 17);
                }
            } else {
                if (mode == 0) {
                    GameState.levelSprites.drawFrame(GameState.graphics, GameState.menuSelection[GameState.menuDepth], Layout.thumbX, Layout.thumbY, 0);
                    // Progress appears to be counted out of 25, so 5 gives 5 * 100 / 25 = 20%.
                    // Integer division rounds down.
                    int percent = GameState.progressOf(GameState.menuSelection[GameState.menuDepth]) * 100 / 25;
                    GameState.fonts[0].setCurrentPalette(1);
                    GameState.drawString(new StringBuffer().append(percent).append("%").toString(), 0, 160, Layout.barY + 2, 17);
                } else if (mode == 1) {
                    int textShift = (int) (Layout.scaleY * 13.0F);
                    GameState.fonts[1].setCurrentPalette(0);
                    GameState.iconSprites.drawFrame(GameState.graphics, GameState.bonusStageTable[GameState.menuSelection[GameState.menuDepth]][4], 160 - (GameState.iconSprites.getFrameBottom(GameState.bonusStageTable[GameState.menuSelection[GameState.menuDepth]][4]) >> 2) + Layout.itemIconShiftX, Layout.itemIconY + Layout.itemIconShiftY,
                            0);
                    Renderer.drawTextId(GameState.bonusStageTable[GameState.menuSelection[GameState.menuDepth]][1], 1, Layout.infoTextX, Layout.infoTextY + textShift + Layout.infoTextShiftY, 17);
                }
            }
            if (mode == 0) {
                GameFlow.restoreGraphics();
            } else if (mode == 1) {
                GameFlow.restoreGraphics();
            }
            GameState.menuDirty[GameState.menuDepth + 1] = false;
        }
        if (GameState.menuDirty[GameState.menuDepth] || GameState.needRedraw) {
            GameState.menuDirty[GameState.menuDepth] = false;
            // Each level takes four frames in the map sprite sheet, starting at frame 7, so level
            // 2 maps to (2 << 2) + 7 = 15. The map loop below steps the frame by 4 for the same
            // reason.
            GameState.mapFrame = (GameState.menuSelection[GameState.menuDepth] << 2) + 7;
            GameFlow.drawBackBuffer();
        }
        if (GameState.gameMode == 0) {
            // Each arrow area is flushed under its own clip, and the full 320x240 clip is restored
            // before anything else is drawn, so the flush does not reach the rest of the screen.
            GameCore.setClip(Layout.leftArrowClipX, Layout.arrowsY + Layout.arrowsShiftY, 26, 26);
            GameFlow.drawBackBuffer();
            GameCore.setClip(0, 0, 320, 240);
            GameCore.setClip(Layout.rightArrowClipX, Layout.arrowsY + Layout.arrowsShiftY, 26, 26);
            GameFlow.drawBackBuffer();
            GameCore.setClip(0, 0, 320, 240);
            drawScrollArrow(false, Layout.leftArrowX, Layout.arrowsY + Layout.arrowsShiftY);
            drawScrollArrow(true, Layout.rightArrowX, Layout.arrowsY + Layout.arrowsShiftY);
        } else if (GameState.gameMode == 1) {
            GameCore.setClip(110, 70, 140, 54);
            GameFlow.drawBackBuffer();
            GameCore.setClip(0, 0, 320, 240);
            int mapX = (int) (Layout.scaleX * 23.0F) + 30;
            int mapY = (int) (Layout.scaleY * 29.0F);
            int frame = 7;
            for (int level = 0; level < GameState.bonusStageTable.length; level++) {
                if (GameState.levelDone[level]) {
                    GameState.menuSprites.drawEntry(GameState.graphics, frame + 3, 0, mapX, mapY, 0);
                } else {
                    GameState.menuSprites.drawEntry(GameState.graphics, frame + 2, 0, mapX, mapY, 0);
                }
                frame += 4;
            }
            if (GameState.levelDone[GameState.menuSelection[GameState.menuDepth]]) {
                // Alternating frameCount % 2 makes the selected level's marker blink between two
                // frames.
                GameState.menuSprites.drawEntry(GameState.graphics, GameState.mapFrame + 1, GameState.frameCount % 2, mapX, mapY, 0);
            } else {
                GameState.menuSprites.drawEntry(GameState.graphics, GameState.mapFrame, GameState.frameCount % 2, mapX, mapY, 0);
            }
            int arrowShiftY = (int) (Layout.scaleY * 15.0F);
            int arrowInset = (int) (Layout.scaleX * 16.0F);
            GameState.graphics.setColor(294843);
            GameState.graphics.fillRect(258, Layout.arrowsY + Layout.arrowsShiftY + arrowShiftY, 26, 26);
            GameState.graphics.fillRect(25, Layout.arrowsY + Layout.arrowsShiftY + arrowShiftY, 30, 26);
            drawScrollArrow(false, Layout.leftArrowX + arrowInset - 10, Layout.arrowsY + Layout.arrowsShiftY + arrowShiftY);
            drawScrollArrow(true, Layout.rightArrowX - arrowInset, Layout.arrowsY + Layout.arrowsShiftY + arrowShiftY);
        }
        boolean ready = false;
        if (mode == 0) {
            if (GameState.missionState[GameState.menuSelection[GameState.menuDepth]][0] == 0) {
                ready = false;
            } else {
                ready = true;
            }
        } else if (mode == 1) {
            // pendingLevel remembers an unfinished selection so the next mode 1 redraw reopens
            // it; 0 is stored when the selected level is already done.
            if (!(ready = GameState.levelDone[GameState.menuSelection[GameState.menuDepth]])) {
                GameState.pendingLevel = (byte) GameState.menuSelection[GameState.menuDepth];
            } else {
                GameState.pendingLevel = 0;
            }
        }
        if (mode == 0) {
            // A selection is confirmed only when a slot is filled; the chosen level is written to
            // gameSettings[1] before the link is followed.
            if (GameFlow.handleMenuInput(GameState.menuDepth, GameState.careerTable.length, 13, 14, true) && ready) {
                GameState.gameSettings[1] = (byte) GameState.menuSelection[GameState.menuDepth];
                GameFlow.enterSubmenu(0);
            }
        } else if (mode == 1 && GameFlow.handleMenuInput(GameState.menuDepth, GameState.bonusStageTable.length, 13, 14, true) && !ready) {
            GameState.gameSettings[1] = (byte) GameState.menuSelection[GameState.menuDepth];
            GameFlow.enterSubmenu(0);
        }
        // Any navigation key marks the panel for a redraw on the next call.
        if (GameState.keys[13] < 0 || GameState.keys[5] < 0 || GameState.keys[14] < 0 || GameState.keys[7] < 0) {
            GameState.menuDirty[GameState.menuDepth + 1] = true;
            System.gc();
        }
        // Back plays a sound only when sound is on; the return itself always happens.
        if (GameState.keys[18] < 0) {
            if (GameState.soundOn) {
                GameState.playSound(15, 0, 1);
            }
            GameFlow.leaveSubmenu();
        }
    }

    private static void drawResultsScreen() {
        // The frame and panel are drawn once into the swapped buffer, and the jingle is armed
        // here; it plays at most once, when the first entry is drawn below.
        if (GameState.stateEntered) {
            GameFlow.redirectToBuffer();
            GameFlow.drawMenuScreen(GameState.graphics, Text.getString(390), 13, false, true);
            GameState.drawPanel(160 - (Layout.resultPanelWidth >> 1), Layout.resultPanelY, Layout.resultPanelWidth, Layout.resultPanelHeight, 0, 0, 0, 0, 8974079, 294843, 0);
            GameFlow.restoreGraphics();
            GameState.jinglePending = true;
        }
        // With no unlocks recorded at all there is nothing to show, so the screen is left right
        // away.
        if (GameState.unlocks == null) {
            if (GameState.completionPoints() == 200) {
                Renderer.setState(55);
                return;
            }
            resetLevel();
            return;
        }
        // An empty category is skipped one call at a time: the category advances and the page
        // resets, and nothing is drawn this call. Category 4 is the last, so an empty category 4
        // leaves the screen instead.
        if (GameState.unlocks[GameState.unlockCategory] == null) {
            if (GameState.unlockCategory == 4) {
                if (GameState.completionPoints() == 200) {
                    Renderer.setState(55);
                    return;
                }
                resetLevel();
                return;
            }
            GameState.unlockCategory++;
            GameState.unlockPosition = 0;
            return;
        }
        GameFlow.drawBackBuffer();
        String name = null;
        String detail = null;
        int detailX = 0;
        int detailY = 0;
        int detailAnchor = 0;
        int spriteSet = 0;
        int frame = 0;
        int iconX = 0;
        int iconY = 0;
        int shown = 0;
        int total = 0;
        GameState.fonts[1].setCurrentPalette(1);
        GameState.drawString(Text.getString(403), 1, 160, Layout.resultTitleY, 17);
        GameState.drawWrappedText(GameState.wrapText(Text.getString(404 + GameState.unlockCategory), 1, 320), 1, 160, Layout.resultSubtitleY, 17);
        if (GameState.unlockCategory != 2 && GameState.unlockCategory != 4) {
            GameState.drawCarBadge(Layout.backdropX, Layout.backdropY);
        }
        // Entries are filled front to back by addUnlock, so the first -1 marks the end of the list;
        // a full list of 10 has no -1 and the loop stops at the array length instead.
        for (int entry = 0; entry < GameState.unlocks[GameState.unlockCategory].length && GameState.unlocks[GameState.unlockCategory][entry] != -1; entry++) {
            // Only the entry at unlockPosition is drawn, one per page; every valid entry is still
            // counted in total so the page arrows know whether a next page exists.
            if (entry >= GameState.unlockPosition && entry < GameState.unlockPosition + 1) {
                // each entry packs a group index in the high half and an index in the low half
                int group = GameState.unlocks[GameState.unlockCategory][entry] >> 16;
                int index = GameState.unlocks[GameState.unlockCategory][entry] & 0xffff;
                if (GameState.unlockCategory == 0) {
                    name = Text.getString(GameState.careerTable[index][1]);
                    detail = "";
                    spriteSet = 25;
                    frame = index + 0;
                    detailX = 160;
                    detailY = Layout.levelTextY;
                    detailAnchor = 17;
                    iconX = 160;
                    iconY = Layout.levelIconY;
                } else if (GameState.unlockCategory == 1) {
                    name = Text.getString(GameState.stageTable[GameState.careerTable[group][index + 2]][1]);
                    detail = Text.getString(GameState.missionTypeInfo[GameState.careerTable[group][index + 7]][0]);
                    detailX = Layout.detailTextX;
                    detailY = Layout.itemRowY + shown * Layout.rowStep;
                    detailAnchor = 20;
                    spriteSet = 33;
                    frame = GameState.stageTable[GameState.careerTable[group][index + 2]][3];
                    iconX = Layout.unlockIconX;
                    iconY = detailY + Layout.unlockIconShiftY;
                } else if (GameState.unlockCategory == 2) {
                    String wrapped;
                    // Text wrapped to the layout width is split at its first newline (character
                    // 10): the first line becomes the name and the rest the detail.
                    if ((wrapped = GameState.wrapText(Text.getString(GameState.carInfo[index][3]), 0, Layout.labelWidth)).indexOf(10) > -1) {
                        detail = wrapped.substring(wrapped.indexOf(10) + 1, wrapped.length());
                        name = wrapped.substring(0, wrapped.indexOf(10));
                    } else {
                        detail = "";
                        name = wrapped;
                    }
                    detailX = 160;
                    detailY = Layout.unlockNameY + Layout.lineGap;
                    detailAnchor = 17;
                    spriteSet = GameState.carInfo[index][2];
                    frame = 0;
                    iconX = 160;
                    iconY = Layout.backdropY;
                } else if (GameState.unlockCategory == 3) {
                    name = Text.getString(GameState.categoryNames[group]);
                    detail = Text.getString(GameState.categoryTexts[group][index]);
                    detailX = Layout.detailTextX;
                    detailY = Layout.categoryRowY + shown * Layout.rowStep;
                    detailAnchor = 20;
                    spriteSet = 31;
                    frame = GameState.categoryIcons[group];
                    iconX = Layout.categoryIconX;
                    iconY = detailY + Layout.categoryIconShiftY;
                } else if (GameState.unlockCategory == 4) {
                    name = Text.getString(Entries.trophies[index][0]);
                    detail = "";
                    detailX = 160;
                    detailY = Layout.awardTextY;
                    detailAnchor = 17;
                    spriteSet = Entries.trophies[index][1];
                    frame = 0;
                    // Centres the sprite horizontally; subtraction binds tighter than the shift,
                    // so a 40-pixel-wide frame gives (320 - 40) >> 1 = 140.
                    iconX = 320 - GameState.sprites[spriteSet].getFrameRight(0) >> 1;
                    iconY = Layout.awardIconY;
                }
                GameState.fonts[0].setCurrentPalette(1);
                GameState.fonts[0].setCurrentPalette(0);
                GameCore.setClip(0, 0, 320, Layout.contentClipHeight);
                if (GameState.unlockCategory == 0) {
                    GameState.levelSprites.drawFrame(GameState.graphics, frame, iconX, iconY, 0);
                } else if (GameState.unlockCategory == 1) {
                    GameCore.setClip(0, 0, 320, Layout.iconClipHeight);
                    GameState.iconSprites.drawFrame(GameState.graphics, frame, iconX, iconY - 12, 0);
                } else if (GameState.unlockCategory == 3) {
                    GameCore.setClip(0, 0, 320, Layout.iconClipHeight);
                    GameState.sprites[spriteSet].setCurrentPalette(1);
                    GameState.sprites[spriteSet].drawFrame(GameState.graphics, frame, iconX, iconY, 0);
                } else if (GameState.unlockCategory == 4) {
                    GameState.sprites[spriteSet].drawFrame(GameState.graphics, frame, iconX + 27, iconY + 15, 0);
                } else {
                    GameState.sprites[spriteSet].drawFrame(GameState.graphics, frame, iconX + 10, iconY, 0);
                }
                GameState.graphics.setColor(16777215);
                // A category 2 entry that fits on one short line (no detail, under 11 characters)
                // gets its label box and name moved down to sit centred, instead of leaving a
                // blank detail row.
                if (detail.length() <= 0 && name.length() < 11 && GameState.unlockCategory == 2) {
                    GameState.graphics.fillRect(160 - (Layout.labelWidth >> 1), Layout.labelY + 16, Layout.labelWidth, Layout.labelHeight);
                } else {
                    GameState.graphics.fillRect(160 - (Layout.labelWidth >> 1), Layout.labelY, Layout.labelWidth, Layout.labelHeight);
                }
                if (detail.length() <= 0 && name.length() < 11 && GameState.unlockCategory == 2) {
                    GameState.fonts[1].setCurrentPalette(0);
                    GameState.drawString(name, 1, 160, Layout.unlockNameY + 5, 17);
                } else {
                    GameState.fonts[1].setCurrentPalette(0);
                    GameState.drawString(name, 1, 160, Layout.unlockNameY - 12, 17);
                }
                if (GameState.unlockCategory == 2 && detail.length() > 0) {
                    GameState.graphics.setColor(16777215);
                    GameState.graphics.fillRect(160 - (Layout.labelWidth >> 1), Layout.labelY + Layout.lineGap + 2, Layout.labelWidth, Layout.labelHeight);
                    GameState.drawString(detail, 1, detailX, detailY - 9, detailAnchor);
                } else {
                    GameState.drawString(detail, 0, detailX, detailY, detailAnchor);
                }
                GameCore.setClip(0, 0, 320, 240);
                shown++;
            }
            total++;
        }
        if (GameState.jinglePending && GameState.soundOn) {
            GameState.playSound(23, 0, 1);
            GameState.jinglePending = false;
        }
        if (GameState.unlockPosition > 0) {
            drawScrollArrow(false, Layout.pageArrowLeftX, Layout.pageArrowY);
        }
        if (GameState.unlockPosition + 1 < total) {
            drawScrollArrow(true, 315, Layout.pageArrowY);
        }
        // Confirm keys move on to the next category, and after the last category (4) leave the
        // results screen; the target depends on the view mode and the current screen id.
        if (GameState.keys[15] < 0 || GameState.keys[19] < 0 || GameState.keys[6] < 0) {
            if (GameState.unlockCategory == 4) {
                if (GameState.gameMode == 1) {
                    Renderer.setState(61);
                    GameState.menuDepth = 1;
                    GameState.currentMenu = 27;
                } else if (GameState.completionPoints() == 200) {
                    Renderer.setState(55);
                } else {
                    resetLevel();
                }
            } else {
                GameState.unlockCategory++;
                GameState.unlockPosition = 0;
            }
        }
        // Left keys step back one page and never go below 0; otherwise right keys step forward
        // only while another entry remains, so unlockPosition stays within 0 to total - 1.
        if (!(GameState.keys[11] < 0 || GameState.keys[3] < 0)) {
            if ((!(GameState.keys[12] < 0 || GameState.keys[9] < 0)) || GameState.unlockPosition + 1 >= total) {
                return;
            } else GameState.unlockPosition++;
        } else {
            if (GameState.unlockPosition > 0) {
                GameState.unlockPosition--;
                return;
            }
            return;
        }
    }

    static final void randomizeOffsets() {
        // Every one of the five offset rows gets a fresh value in each column, one drawn from 0 to
        // 2048 and one from 0 to 50.
        for (int i = 0; i < 5; i++) {
            GameState.offsets[i][0] = Text.randomInRange(0, 2048);
            GameState.offsets[i][1] = Text.randomInRange(0, 50);
        }
    }

    static void addUnlock(int category, int value) {
        // The five category lists are created lazily. A new list has 10 entries, all set to -1,
        // and -1 means free.
        if (GameState.unlocks == null) {
            GameState.unlocks = new int[5][];
        }
        if (GameState.unlocks[category] == null) {
            GameState.unlocks[category] = new int[10];
            for (int i = 0; i < GameState.unlocks[category].length; i++) {
                GameState.unlocks[category][i] = -1;
            }
        }
        // store in the first free (-1) entry; a full list drops the value
        for (int i = 0; i < GameState.unlocks[category].length; i++) {
            if (GameState.unlocks[category][i] == -1) {
                GameState.unlocks[category][i] = value;
                return;
            }
        }
    }

    private static void drawTurnPanel() {

        // Snapshot of the highlighted car index; refreshed on entry because the selection is
        // reset there.
        int shownCar = GameState.menuSelection[GameState.menuDepth];
        if (GameState.stateEntered) {
            // Any open purchase prompt is closed whenever this screen is entered, so a prompt
            // never survives leaving and returning.
            GameState.buyDialogOpen = false;
            Renderer.loadCar(GameState.gameSettings[0]);
        }
        // The full panel is redrawn only on entry, return, an explicit refresh or a dirty car or
        // colour selection; other frames only redraw the scrolling car and arrows.
        if (GameState.stateEntered || GameState.menuDirty[GameState.menuDepth] || GameState.menuDirty[GameState.menuDepth + 1] || GameState.refreshRequested || GameState.stateInit) {

            // Forces the car sprite to be drawn this frame even when no scroll is in progress.
            GameState.scrollAnimating = true;
            if (GameState.refreshRequested) GameState.refreshRequested = false;

            //SETUP VIEW WHEN TURN PANEL LOADS
            if (GameState.stateEntered) {
                // On entry the highlighted car starts at the player's current car and the colour
                // row at that car's saved colour (carConfig[car][0]).
                GameState.menuSelection[GameState.menuDepth] = GameState.gameSettings[0];
                GameState.menuSelection[GameState.menuDepth + 1] = GameState.carConfig[GameState.menuSelection[GameState.menuDepth]][0];
                GameState.carScrollOffset = 0;
                shownCar = GameState.menuSelection[GameState.menuDepth];
            }

            //SET UP THE TILE IMAGES UNDER THE CHARACTERS AND ITEMS
            if (GameState.carState[GameState.menuSelection[GameState.menuDepth]] != 0)
                GameFlow.ensureLayerFrame(shownCar, GameState.menuSelection[GameState.menuDepth+1]);
            else
                GameFlow.ensureLayerFrame(shownCar, 0);

            // Panel drawing goes into the swapped buffer until restoreGraphics; drawBackBuffer
            // later copies clipped areas to the screen.
            GameFlow.redirectToBuffer();

            //WHITE BOARD
            if (!GameState.stateEntered)
                GameCore.setClip(0,Layout.portraitY,320,240-Layout.portraitY);
            else
                GameCore.setClip(0,0,320,240);

            // Previous screen 62 selects a different header string (304 instead of 301).
            GameFlow.drawMenuScreen(GameState.graphics, (GameState.prevState == 62 ? Text.getString(304) : Text.getString(301)), 5, true, true);

            GameCore.setClip(0,0,320,240);

            GameState.drawPanel(Layout.infoPanelX, Layout.infoPanelY, Layout.infoPanelWidth, Layout.infoPanelHeight, Layout.infoPanelInnerX, Layout.infoPanelInnerY, Layout.infoPanelInnerWidth, Layout.infoPanelInnerHeight, 294843, 294843, 8974079);

            //CHARACTER PORTRAIT
            short[] statsP = GameState.carStats[GameState.menuSelection[GameState.menuDepth]];
            // currentBonuses must be filled from this car's config before statValue reads it in the
            // stats loop.
            Renderer.computeStats(GameState.currentBonuses, GameState.carConfig[shownCar]);

            //STATS
            GameState.fonts[0].setCurrentPalette(1);
            // carState 0 shows only a description line and no stats, name or colour swatches.
            if (GameState.carState[shownCar] == 0) {
                //ITEM INFO
                GameState.fonts[1].setCurrentPalette(0);
                GameState.drawString(GameState.wrapText(Text.getString(402)+" "+GameState.carInfo[shownCar][1], 1, Layout.descWrapWidth), 1, Layout.descX, Layout.descY, 3);
            } else {

                int drawY = Layout.statsY;
                for (int i = 0; i < 4; i++) {
                    // In metric mode the third stat uses label 355 instead of the shared label
                    // table.
                    if (GameState.metricUnits && i==2)
                        GameState.drawString(Text.getString(355)+":", 0, Layout.carStatLabelX, drawY, 24, false);
                    else
                        GameState.drawString(Text.getString(Entries.statLabelIds[i])+":", 0, Layout.carStatLabelX, drawY, 24, false);
                    int drawStat = Renderer.statValue(statsP[i], i+1, GameState.currentBonuses);

                    if (i == 0) {
                        // Text 23 is the metric unit and 24 the imperial one for the first stat.
                        int unitTextId = (GameState.metricUnits ? 23 : 24);
                        // convert to imperial units
                        if (!GameState.metricUnits)
                            drawStat = (drawStat*1000)/1609;

                        GameState.drawString(drawStat + " " +Text.getString(unitTextId), 0, Layout.carStatValueX, drawY, 20, false);
                    } else {
                        if (i == 2) {
                            // The third stat is stored in tenths: 57 is shown as "5.7".
                            String decimals = (drawStat/10)+"."+(drawStat%10);
                            GameState.drawString(decimals+" "+Text.getString(i+24), 0, Layout.carStatValueX, drawY, 20, false);
                        } else if (i == 1) {
                            String decimals = Format.formatFixed(Format.toFixedPoint(drawStat)).toString();
                            GameState.drawString(decimals+" "+Text.getString(28), 0, Layout.carStatValueX, drawY, 20, false);
                        } else {
                            GameState.drawString(drawStat + " " + Text.getString(i+24), 0, Layout.carStatValueX, drawY, 20, false);
                        }
                    }
                    // Each stat row moves down by a fixed line height; four rows are always drawn.
                    drawY+=Layout.statLineHeight;
                }
            }

            //THICK BORDER AROUND PORTRAIT
            GameState.graphics.setColor(0xFFFFFF);
            GameState.drawPanel(Layout.portraitX, Layout.portraitY, Layout.portraitWidth, Layout.portraitHeight, 0, 0, 0, 0, 8974079, 0xFFFFFF, 0);

            //NAME
            GameState.fonts[1].setCurrentPalette(1);

            if (GameState.carState[shownCar] == 0) {
                Renderer.drawTextId(371, 1, 160, Layout.nameY, 17);
            } else {
                Renderer.drawLines(Renderer.wrap(Text.getText(GameState.carInfo[GameState.menuSelection[GameState.menuDepth]][3]), 1, 320), 1, 160, Layout.nameY, 17);
            }

            // Cleared here, then set again below whenever this frame was a full redraw, so the
            // next frame's input handling sees it.
            GameState.menuDirty[GameState.menuDepth] = false;

            //COLOR BOX SPRITE
            if (GameState.carState[shownCar] != 0 && GameState.carState[GameState.menuSelection[GameState.menuDepth]] != 1) {
                int dx=Layout.carSwatchX;
                int dy=Layout.swatchY;
                for (int i=0; i<GameState.carColors[GameState.menuSelection[GameState.menuDepth]].length; i++) {
                    // The selected colour gets an extra 2-pixel highlight frame beneath its white
                    // border.
                    if (i == GameState.menuSelection[GameState.menuDepth+1]) {
                        GameState.graphics.setColor(0x54D7FF);
                        GameState.graphics.fillRect(dx-2, dy-2, Layout.swatchSize+4,Layout.swatchSize+4);
                    }
                    GameState.graphics.setColor(0xFFFFFF);
                    GameState.graphics.fillRect(dx-1, dy-1, Layout.swatchSize+2,Layout.swatchSize+2);
                    GameState.graphics.setColor(GameState.carColors[GameState.menuSelection[GameState.menuDepth]][i]);
                    GameState.graphics.fillRect(dx, dy, Layout.swatchSize,Layout.swatchSize);
                    // Swatches stack vertically, one gap plus one pixel apart.
                    dy += Layout.swatchGap+1;
                }
            }


            GameFlow.restoreGraphics();

        }

        // The colour-row dirty flag lasts one frame; navigation may set it again below.
        GameState.menuDirty[GameState.menuDepth+1] = false;
        if (GameState.stateEntered || GameState.menuDirty[GameState.menuDepth] || GameState.refreshRequested || GameState.stateInit || GameState.scrollAnimating) {
            GameFlow.drawBackBuffer();
            GameState.sprites[45].drawFrame(GameState.graphics, GameState.carInfo[GameState.menuSelection[GameState.menuDepth]][4], Layout.badgeX, Layout.badgeY, 0);
        }

        // Each flush is limited to one arrow area and the clip is reset to the full 320x240 screen
        // right after, so later draws are not clipped.
        GameCore.setClip(Layout.leftArrowX+30,Layout.arrowBaseY+Layout.arrowOffsetY,30,7+20);
        GameFlow.drawBackBuffer();
        GameCore.setClip(0,0,320,240);
        GameCore.setClip(Layout.rightArrowX-35,Layout.arrowBaseY+Layout.arrowOffsetY,30,7+20);
        GameFlow.drawBackBuffer();
        GameCore.setClip(0,0,320,240);

        if (GameState.carState[shownCar] == 0) {
            // For locked cars the swatch column is restored from the buffer, erasing swatches left
            // by the previous car.
            GameCore.setClip(Layout.carSwatchX-2,Layout.swatchY-2, Layout.swatchSize+4,77);
            GameFlow.drawBackBuffer();
            GameCore.setClip(0,0,320,240);
        }

        drawScrollArrow(false, Layout.leftArrowX,Layout.arrowBaseY+Layout.arrowOffsetY);
        drawScrollArrow(true, Layout.rightArrowX,Layout.arrowBaseY+Layout.arrowOffsetY);

        //TURN SCROLLING AREA
        int carX = Layout.carBaseX+GameState.carScrollOffset;
        int selectedCar = GameState.menuSelection[GameState.menuDepth];
        int carSprite = GameState.carInfo[selectedCar][2];
        //FRAME
        GameState.sprites[carSprite].setCurrentPalette((GameState.carState[selectedCar] != 0) ? GameState.menuSelection[GameState.menuDepth+1] : 0);

        //SPRITE
        if (carX+Layout.carOffsetX >= 0 && carX+Layout.carOffsetX <= 320) {
            if (GameState.scrollAnimating) GameState.sprites[carSprite].drawFrame(GameState.graphics, 0, carX + Layout.carOffsetX, Layout.carY , 0);
        }

        // A positive carInfo[car][5] selects an extra frame from sprite 8, drawn to the right of
        // the car using carConfig[car][1] as palette.
        if (GameState.carInfo[selectedCar][5] > 0) {
            int curY = GameState.sprites[carSprite].getPartY(0,0);
            int curX = GameState.sprites[carSprite].getPartX(0,0);
            curX = carX+Layout.carOffsetX+curX;

            GameState.sprites[8].setCurrentPalette(GameState.carConfig[selectedCar][1]);
            if (GameState.scrollAnimating) GameState.sprites[8].drawFrame(GameState.graphics, GameState.carInfo[selectedCar][5], curX + 30, Layout.carY + curY, 0);
        }

        // scrollAnimating stays true while an offset remains so the sprite keeps redrawing each
        // frame.
        if (GameState.carScrollOffset == 0) {
            GameState.scrollAnimating = false;
        } else {
            GameState.scrollAnimating = true;
        }
        // The offset moves 10 pixels per frame toward zero and is clamped so it never overshoots:
        // 25 goes 15, 5, 0.
        if (GameState.carScrollOffset < 0) {
            GameState.carScrollOffset+=10;
            if (GameState.carScrollOffset > 0) GameState.carScrollOffset = 0;
        } else if (GameState.carScrollOffset > 0) {
            GameState.carScrollOffset-=10;
            if (GameState.carScrollOffset < 0) GameState.carScrollOffset = 0;
        }

        // Price and action hints appear only once the car has finished sliding in.
        if (GameState.carScrollOffset == 0) {

            if (GameState.carState[GameState.menuSelection[GameState.menuDepth]] == 1) {
                GameState.sprites[47].drawFrame(GameState.graphics, 32, 260, 150, 0);
                GameState.fonts[0].setCurrentPalette(4);
                // The price is drawn twice, one pixel apart in two palettes, to give a shadow.
                GameState.drawString("$ "+GameState.carInfo[GameState.menuSelection[GameState.menuDepth]][7], 0, 285, 185, 17);
                GameState.fonts[0].setCurrentPalette(1);
                GameState.drawString("$ "+GameState.carInfo[GameState.menuSelection[GameState.menuDepth]][7], 0, 286, 186, 17);

                // Blinks with a period of 15 frames, visible for 10 of them.
                if (GameState.frameCount % 15 < 10 && !GameState.buyDialogOpen) {
                    GameState.fonts[0].setCurrentPalette(4);
                    GameState.fonts[0].setCurrentPalette(1);
                    GameState.fonts[0].setCurrentPalette(1);
                }
            } else {
                // Screen 63 uses buyHintVisible instead of the sprite hint.
                if (GameState.state != 63 && GameState.carState[shownCar] != 0) {
                    GameState.sprites[47].drawFrame(GameState.graphics, 34, 260, 150, 0);
                }
                if (GameState.state == 63) {
                    if (GameState.carState[shownCar] == 0) GameState.buyHintVisible = false;
                    else GameState.buyHintVisible = true;
                }
            }
        }

        // Keeps the full-redraw condition visible to the dirty checks below in the same frame.
        if (GameState.stateEntered || GameState.menuDirty[GameState.menuDepth] || GameState.refreshRequested || GameState.stateInit) GameState.menuDirty[GameState.menuDepth] = true;

        if (GameState.buyDialogOpen) {

            int offeredCar = GameState.menuSelection[GameState.menuDepth];
            int cost = GameState.carInfo[offeredCar][7];
            String message = Text.getString(9);
            int buttonMode = 0;
            // With too little money the caption becomes the wrapped text 14 and a different style.
            if (GameState.money < cost) {
                message = GameState.wrapText(Text.getString(14), 0, Layout.dialogWidth);
                buttonMode=1;
            } else {
                GameState.buyHintVisible = false;
                GameState.buyHintBlink = false;
            }

            // drawMessageBox returns 1 to confirm and 2 for the other choice, as handled below.
            int result = GameFlow.drawMessageBox(message, buttonMode, Layout.dialogY, Layout.dialogWidth, Layout.dialogHeight);
            if (result == 1) {

                GameState.menuDirty[GameState.menuDepth] = true;
                try {
                    // Buying marks the car owned (state 2), makes it the current car with the
                    // shown colour, debits the price and adds to moneySpent before saving.
                    GameState.carState[offeredCar] = 2;
                    GameState.gameSettings[0] = (byte)GameState.menuSelection[GameState.menuDepth];
                    GameState.carConfig[GameState.menuSelection[GameState.menuDepth]][0] = (byte)GameState.menuSelection[GameState.menuDepth+1];
                    GameState.money -= cost;
                    GameState.moneySpent += cost;

                    Renderer.saveGame();
                    // Requests a full redraw next frame so the panel reflects ownership.
                    GameState.refreshRequested = true;

                } catch (Exception e) {
                }
            }
            if (result == 2) GameState.menuDirty[GameState.menuDepth] = true;

            // The price line is shown only when the car is affordable.
            if (GameState.money >= cost)
                GameState.drawString(formatMoney(cost), 0, Layout.dialogPriceX, Layout.priceY, 17, false);

        } else {

            // Confirm on a locked car (state 0) does nothing; state 1 opens the buy prompt with
            // its second choice preselected.
            if (GameFlow.handleMenuInput(GameState.menuDepth, GameState.carInfo.length, 13, 14, true) && GameState.carState[GameState.menuSelection[GameState.menuDepth]] != 0) {
                if (GameState.carState[GameState.menuSelection[GameState.menuDepth]] == 1) {
                    GameState.buyDialogOpen = true;
                    GameState.buttonFocus = 1;
                } else {
                    // Selecting an owned car stores it with its current colour, saves, and follows
                    // link 0.
                    GameState.gameSettings[0] = (byte)GameState.menuSelection[GameState.menuDepth];
                    GameState.carConfig[GameState.menuSelection[GameState.menuDepth]][0] = (byte)GameState.menuSelection[GameState.menuDepth+1];
                    Renderer.saveGame();

                    GameFlow.enterSubmenu(0);
                }
            } else if (GameState.carScrollOffset == 0 && GameState.carState[GameState.menuSelection[GameState.menuDepth]] == 2 && GameFlow.handleMenuInput(GameState.menuDepth+1, GameState.carColors[GameState.menuSelection[GameState.menuDepth]].length, 11, 12, true)) {
                // Each colour change is saved at once.
                GameState.carConfig[GameState.menuSelection[GameState.menuDepth]][0] = (byte)GameState.menuSelection[GameState.menuDepth+1];
                Renderer.saveGame();
            }

            // A changed car starts a slide: from the right unless left (13 or 5) is held, else
            // from the left; a negative key state counts as pressed throughout.
            if (GameState.menuDirty[GameState.menuDepth]) {
                if (GameState.keys[13] >= 0 && GameState.keys[5] >= 0) {
                    if (GameState.keys[14] < 0 || GameState.keys[7] < 0) GameState.carScrollOffset = Layout.carScrollDistance;
                } else {
                    GameState.carScrollOffset = -Layout.carScrollDistance;
                }
                // The colour row resets to the new car's saved colour.
                GameState.menuSelection[GameState.menuDepth+1] = GameState.carConfig[GameState.menuSelection[GameState.menuDepth]][0];
            }

            if (GameState.menuDirty[GameState.menuDepth] || GameState.menuDirty[GameState.menuDepth+1]) {

                // Tiles for the current car are released before a new one is built for a changed
                // colour.
                GameFlow.releaseLayerFrames(shownCar);
                if (GameState.menuDirty[GameState.menuDepth+1]) {
                    GameFlow.ensureLayerFrame(shownCar, GameState.menuSelection[GameState.menuDepth+1]);
                }

            }

            // Key 18 goes back, releasing tiles first.
            if (GameState.keys[18] < 0) {

                GameFlow.releaseLayerFrames(shownCar);

                if (GameState.soundOn) GameState.playSound(15, 0, 1);
                GameFlow.leaveSubmenu();

            }
        }
    }

    static void applyVolume() {
        Text.setVolume(0, GameState.soundOn ? 100 : 0);
    }

    public static String formatMoney(int costStart) {

        // Inserts a comma before every third digit counted from the right: 1234567 becomes
        // "$1,234,567", 0 becomes "$0", and -1500 becomes "-$1,500".
        String res = "";
        String SEP_STR = ",";

        int cost = costStart;
        boolean neg = false;
        if (cost < 0) neg = true;

        int absCost = Math.abs(cost);
        cost = absCost;
        String moneyNumberString = "";
        int digitCounter = 0;
        while (cost > 9) {

            int dig = cost%10;
            // The cost != absCost test stops a separator being placed after the last digit.
            moneyNumberString = dig+ ((digitCounter%3==0 && cost != absCost ? SEP_STR:""))+moneyNumberString;
            cost /= 10;
            digitCounter++;
        }
        // The leading digit is added after the loop with the same separator rule.
        moneyNumberString = cost+((digitCounter%3==0 && cost != absCost ? SEP_STR:""))+moneyNumberString;

        res = (neg ? "-":"")+"$"+moneyNumberString;
        return res;
    }

    private static void updateSelection() {

        //CENTER LIST
        int drawX = Layout.menuX;
        int drawY = Layout.menuY;

        GameState.playerName = "PLAYER";
        // cheat code entry: any other key pressed restarts the sequence
        if (GameState.keys[GameState.cheatSequence[GameState.cheatCounters[0]]] >= 0) {
            boolean otherKeyPressed = false;
            for (int i=1; i<20; i++) {
                if (GameState.keys[i] < 0) {
                    otherKeyPressed = true;
                    break;
                }
            }
            if (otherKeyPressed) GameState.cheatCounters[0] = 0;
        } else {
            GameState.cheatCounters[0]++;
        }
        // Completing the sequence toggles the cheat and restarts progress.
        if (GameState.cheatCounters[0] == GameState.cheatSequence.length) {
            GameState.cheatCounters[0] = 0;
            GameState.cheatActive = !GameState.cheatActive;
        }

        // cheat: unlock everything
        if (GameState.cheatActive && GameState.keys[4] < 0) {

            GameState.money = 999999;
            GameState.cheatUsed = true;

            // Car 0 is skipped here, as is index 0 of each upgrade's second dimension below.
            for (int i = 1; i < GameState.carState.length; i++) {
                if (GameState.carState[i] == 0) GameState.carState[i] = 1;
            }

            for (int i = 0; i < GameState.characterStates.length; i++) {
                if (GameState.characterStates[i] == 0) GameState.characterStates[i] = 1;
            }

            for (int i = 0; i < GameState.missionState.length; i++) {
                for (int j = 0; j < GameState.missionState[i].length; j++) {
                    if (GameState.missionState[i][j] == 0) {
                        GameState.missionState[i][j] = 1;
                    }
                }
            }
            for (int i=0; i<GameState.unlockStates.length; i++) {
                for (int j=1; j<GameState.unlockStates[i].length; j++) {
                    for (int k=0; k<GameState.unlockStates[i][j].length; k++) {
                        if (GameState.unlockStates[i][j][k] == 0) GameState.unlockStates[i][j][k] = 1;
                    }
                }
            }
            Renderer.saveGame();
        }

        int[] curMenu;
        // Menu choice depends on both device capabilities; resetMenu below follows the same three
        // cases.
        if (Device.useAltMenu() && Device.hasExtraContent()) {
            curMenu = GameState.fullMenuItems;
        } else if (Device.hasExtraContent()) {
            curMenu = GameState.extendedMenuItems;
        } else {
            curMenu = GameState.basicMenuItems;
        }

        // Swaps item 287 for 288 in place once progress exists, and back when it does not; the
        // shared array itself is changed.
        if (GameState.completionPoints() > 0) {
            for (int i=0; i<curMenu.length; i++) {
                if (curMenu[i] == 287) {
                    curMenu[i] = 288;
                    break;
                }
            }
        } else {
            for (int i=0; i<curMenu.length; i++) {
                if (curMenu[i] == 288) {
                    curMenu[i] = 287;
                    break;
                }
            }
        }

        if (GameState.stateInit || GameState.stateEntered) {

            GameState.scrollUpShown = false;
            GameState.scrollDownShown = false;
            GameState.menuScrollTop = 0;

            // At most five items are visible at once.
            if (curMenu.length > 5) GameState.menuVisibleCount = 5;
            else GameState.menuVisibleCount = curMenu.length;

            if (Device.useAltMenu() && Device.hasExtraContent())
                GameFlow.resetMenu(26);
            else if (Device.hasExtraContent())
                GameFlow.resetMenu(0);
            else
                GameFlow.resetMenu(25);

            //CHECK FOR SCROLLING
            if (GameState.stateInit && GameState.menuSelection[0] > GameState.menuVisibleCount-1) {
                GameState.menuScrollTop = curMenu.length-GameState.menuVisibleCount;
            }

            // -1 means no item is highlighted.
            if (GameState.stateInit || GameState.cheatUsed) GameState.menuSelection[0] = -1;

            GameState.menuAnimFrame = 0;
            GameFlow.redirectToBuffer();
            GameCore.setClip(0,0,320,240);
            GameFlow.drawMenuBackground(true, true);
            GameFlow.drawBackground();
            GameState.drawCarBadge(Layout.titleX, Layout.titleY);

            GameState.sprites[47].drawFrame(GameState.graphics, 28, Layout.softKeyLeftX, 200,0);
            GameState.sprites[47].drawFrame(GameState.graphics, 30, 280, 200,0);

            // Item backgrounds go into the buffer first; labels are drawn over them after
            // restoreGraphics.
            for (int i=GameState.menuScrollTop; i<GameState.menuScrollTop+GameState.menuVisibleCount; i++) {

                int itemY = drawY+(i-GameState.menuScrollTop)*Layout.menuLineHeight;

                // Items 295 and 298 use a different colour scheme and plain font style.
                if (curMenu[i] == 295 || curMenu[i] == 298) {
                    GameState.drawButton(Layout.menuItemWidth, 26, drawX-15, itemY-14, 4785152, 11937057);
                } else {
                    GameState.drawButton(Layout.menuItemWidth, 26, drawX-15, itemY-14, 2181814, 217477);
                }

            }

            GameFlow.restoreGraphics();

            GameState.fonts[1].setCurrentPalette(1);

            for (int i=GameState.menuScrollTop; i<GameState.menuScrollTop+GameState.menuVisibleCount; i++) {

                int itemY = drawY+(i-GameState.menuScrollTop)*Layout.menuLineHeight;

                if (curMenu[i] == 295 || curMenu[i] == 298) {
                    GameState.fonts[1].currentPalette = 0;
                } else {
                    GameState.fonts[1].currentPalette = 1;
                }

                //Draw the overlay labels
                GameState.drawTextId(curMenu[i], 1, drawX, itemY, 6, false);

                if (curMenu[i] == 295) {
                    GameState.markerX = drawX+Layer.textWidth+Layout.markerOffsetX;
                    GameState.markerY = itemY+Layout.markerOffsetY;
                }
            }

            GameState.menuDirty[GameState.menuDepth] = true;
            GameCore.setClip(0,0,320,240);
            GameFlow.drawBackBuffer();

        }
        if (GameState.menuDirty[GameState.menuDepth]) {
            GameState.menuDirty[GameState.menuDepth] = false;
            GameCore.setClip(0,0,320,240);
            // Restores the menu area from the buffer before drawing the highlight, erasing the old
            // one.
            GameCore.setClip(drawX-15,Layout.menuTopY-22, Layout.menuItemWidth,168);
            GameFlow.drawBackBuffer();
            GameCore.setClip(0,0,320,240);

            for (int i=GameState.menuScrollTop; i<GameState.menuScrollTop+GameState.menuVisibleCount; i++) {

                int itemY = drawY+(i-GameState.menuScrollTop)*Layout.menuLineHeight;

                if (i == GameState.menuSelection[0]) {
                    if (curMenu[i] == 295 || curMenu[i] == 298) {
                        GameState.drawButton(Layout.menuItemWidth, 26, drawX-15, itemY-14, 8945429, 13416233);
                    } else {
                        GameState.drawButton(Layout.menuItemWidth, 26, drawX-15, itemY-14, 2181814, 9099241);
                    }
                }

            }

            GameCore.setClip(Layout.titleClipX,Layout.titleClipY,Layout.titleClipWidth,Layout.titleClipHeight);
            GameState.drawCarBadge(Layout.titleX, Layout.titleY);
            GameCore.setClip(0,0,320,240);

            for (int i=GameState.menuScrollTop; i<GameState.menuScrollTop+GameState.menuVisibleCount; i++) {

                int itemY = drawY+(i-GameState.menuScrollTop)*Layout.menuLineHeight;

                //Draw the overlay labels
                GameState.fonts[1].setCurrentPalette(1);

                if (curMenu[i] == 295 || curMenu[i] == 298) {
                    GameState.fonts[1].currentPalette = 0;
                }
                if (i == GameState.menuSelection[0]) {
                    GameState.fonts[1].currentPalette = 0;
                }

                GameState.drawTextId(curMenu[i], 1, drawX-11, itemY, 6, false);

                if (curMenu[i] == 289) {
                    // Progress is halved for display as a percentage.
                    GameState.drawString((GameState.completionPoints()/2)+"%", 1, drawX+Layout.percentOffsetX, itemY, 10, false);
                }

                if (curMenu[i] == 295) {
                    GameState.markerX = Layout.markerOffsetX;
                    GameState.markerY = itemY+Layout.markerOffsetY;
                }
            }
        }

        // Only the small marker area beside item 295 is refreshed every frame.
        GameCore.setClip(GameState.markerX,GameState.markerY, 25, 9);
        GameFlow.drawBackBuffer();

        // Redraws the highlight over the marker refresh for items 295 and 298 in the first four
        // positions.
        if (GameState.menuSelection[0] > -1 && GameState.menuSelection[0] < 4) {
            if (curMenu[GameState.menuSelection[0]] == 295 || curMenu[GameState.menuSelection[0]] == 298) {
                GameState.drawButton(Layout.menuItemWidth, 26, Layout.menuX-15, Layout.menuY+(GameState.menuSelection[0]-GameState.menuScrollTop)*Layout.menuLineHeight-14, 8945429, 13416233);
            }
        }

        GameCore.setClip(0,0,320,240);
        if (GameFlow.handleMenuInput(0, curMenu.length, 11, 12, true)) {
            GameFlow.enterSubmenu(GameState.menuSelection[0]);
        }

        // After navigation, keeps the selection inside the visible window and handles wrap-around
        // to first or last item.
        if (GameState.keys[11] >= 0 && GameState.keys[3] >= 0) {//DOWN
            if (GameState.keys[12] < 0 || GameState.keys[9] < 0) {
                if (GameState.menuSelection[0] >= GameState.menuScrollTop+GameState.menuVisibleCount && GameState.menuScrollTop+GameState.menuVisibleCount < curMenu.length) GameState.menuScrollTop++;
                if (GameState.menuSelection[0] == 0) GameState.menuScrollTop = 0;
            }
        } else {//UP
            if (GameState.menuSelection[0] < GameState.menuScrollTop && GameState.menuScrollTop > 0) GameState.menuScrollTop--;
            if (GameState.menuSelection[0] == curMenu.length-1) {
                GameState.menuScrollTop = curMenu.length-GameState.menuVisibleCount;
                return;
            }
        }
    }

    private static void updateMovement() {

        if (GameState.stateEntered) {

            // Coming from screens 22, 27 or 63 starts at entry 0 and auto-confirms it below;
            // otherwise the last result selection is restored.
            if (GameState.prevState == 22 || GameState.prevState == 27 || GameState.prevState == 63) {
                GameState.menuSelection[GameState.menuDepth] = 0;
            } else {
                GameState.menuSelection[GameState.menuDepth] = GameState.selectedTab;
            }
            Renderer.loadCar(GameState.gameSettings[0]);
        }

        byte selectedCar = GameState.gameSettings[0];

        //RESULTS LIST IF MOVING
        if (GameState.prevState != 22) {
            GameCore.setClip(0,Layout.resultsClipY,320,Layout.resultsClipHeight);
            drawResultsList(GameState.menuSelection[GameState.menuDepth]);
            GameCore.setClip(0,0,320,240);
        }

        if (GameState.prevState == 30 && !GameState.autoScrollPending && !GameState.autoConfirm) { //AUTO MOVE
            GameFlow.leaveSubmenu();
        }

        // The list has one extra entry after the results; choosing it uses link 1 once if
        // advanceOnConfirm is set.
        if (GameFlow.handleMenuInput(GameState.menuDepth, (GameState.categoryIcons.length+1), 13, 14, true) ||
            GameState.autoConfirm ||
            ((GameState.prevState == 22 || GameState.prevState == 27 || GameState.prevState == 63) && !GameState.autoScrollPending)) {

            if (GameState.menuSelection[GameState.menuDepth] != GameState.categoryIcons.length) {
                GameState.selectedTab = GameState.menuSelection[GameState.menuDepth];
                GameFlow.enterSubmenu(0);
            } else {
                GameState.selectedTab = GameState.categoryIcons.length;

                if (GameState.advanceOnConfirm) {
                    GameFlow.enterSubmenu(1);
                    GameState.advanceOnConfirm = false;
                } else {
                    GameFlow.enterSubmenu(0);
                }
            }
            GameState.autoConfirm = false;
        }

        if (GameState.keys[13] >= 0 && GameState.keys[5] >= 0 && !GameState.skipLeftInput) {
            if (GameState.keys[14] < 0 || GameState.keys[7] < 0 || GameState.forceRightInput) {
                GameState.resultScrollOffset = Layout.slotSpacing;
                if (GameState.menuSelection[GameState.menuDepth] != GameState.categoryIcons.length) {
                    int curSelection = GameState.menuSelection[GameState.menuDepth];
                    // The previous entry wraps over nine slots: from 0 it is 8.
                    int adjacentSelection = (curSelection+9-1) % 9;

                    // With a negative carInfo[car][5], slot 1 is skipped in the direction of
                    // movement.
                    if (GameState.carInfo[selectedCar][5] < 0 && curSelection == 1) {
                        GameState.menuSelection[GameState.menuDepth] = (GameState.menuSelection[GameState.menuDepth]+1) % 9;
                        curSelection = GameState.menuSelection[GameState.menuDepth];
                    }

                    // Copies the saved config for the current and neighbouring slot into the
                    // display config.
                    GameState.displayConfig[curSelection] = GameState.carConfig[selectedCar][curSelection];
                    GameState.displayConfig[adjacentSelection] = GameState.carConfig[selectedCar][adjacentSelection];
                }

                GameState.forceRightInput = false;
            }
        } else {
            GameState.resultScrollOffset = -Layout.slotSpacing;
            if (GameState.menuSelection[GameState.menuDepth] != GameState.categoryIcons.length) {
                int curSelection = GameState.menuSelection[GameState.menuDepth];

                int adjacentSelection = (curSelection+1) % 9;

                if (GameState.carInfo[selectedCar][5] < 0 && curSelection == 1) {
                    GameState.menuSelection[GameState.menuDepth] = (GameState.menuSelection[GameState.menuDepth]+9-1) % 9;
                    curSelection = GameState.menuSelection[GameState.menuDepth];
                }

                GameState.displayConfig[curSelection] = GameState.carConfig[selectedCar][curSelection];
                GameState.displayConfig[adjacentSelection] = GameState.carConfig[selectedCar][adjacentSelection];
            }

            GameState.skipLeftInput = false;
        }
        // A pending auto-scroll turns into a confirm on the frame after the slide ends.
        if (GameState.autoScrollPending && GameState.resultScrollOffset == 0) {
            GameState.autoScrollPending = false;
            GameState.autoConfirm = true;
        }
        // Same 10-pixel step toward zero as the car slide, clamped at zero.
        if (GameState.resultScrollOffset > 0) {
            GameState.resultScrollOffset-=10;
            if (GameState.resultScrollOffset < 0) GameState.resultScrollOffset = 0;
        } else if (GameState.resultScrollOffset < 0) {
            GameState.resultScrollOffset+=10;
            if (GameState.resultScrollOffset > 0) GameState.resultScrollOffset = 0;
        }

        if (GameState.keys[18] < 0) {
            if (GameState.soundOn) GameState.playSound(15, 0, 1);

            GameFlow.leaveSubmenu();
        }
    }

    private static void updateFrame()
    {
        GameState.menuActive = true;
        if(GameState.menuVisible && (GameState.stateEntered || GameState.stateInit))
        {
            // On entry the selection is set to -1, so no button starts highlighted and the first
            // key press picks the first or the last option.
            GameState.menuSelection[0] = -1;
            GameState.menuSelection[1] = -1;
        }
        try
        {
            Thread.sleep(50L);
        }
        catch(Exception exception) { }
        if(GameState.menuVisible || GameState.needRedraw || GameState.stateEntered)
        {
            if(GameState.needRedraw || GameState.stateEntered)
            {
                GameState.drawScene();
                if(GameState.tutorialMode)
                {
                    if(GameState.tutorialStep < 8)
                        GameState.drawTutorialScene();
                    else
                        GameCore.drawHud();
                } else
                {
                    GameCore.drawHud();
                }
            }
            if(GameState.menuDirty[0] || GameState.needRedraw || GameState.stateEntered)
            {
                GameCore.setClip(0, 0, 320, 240);
                GameCore.drawBackdrop(4, GameState.menuPanelStyle, 2, 1);
                int y = 40 + (LayoutConstants.headerHeight + 15);
                GameState.fonts[1].setCurrentPalette(1);
                Renderer.drawTextId(3, 1, 160, y, 3);
                y += LayoutConstants.lineHeight + LayoutConstants.headerGap;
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
                    y += LayoutConstants.lineHeight;
                }

                GameState.menuDirty[0] = false;
            }
        }
        // The flag is recorded before input is handled, so it reflects the selection from the last
        // frame.
        GameState.transitionFlag = GameState.menuSelection[0] != 0;
        GameState.inputConsumed = false;
        // Cases 1, 4 and 5 all lead to state 46.
        if(GameFlow.handleMenuInput(0, GameState.menuTitles.length, 11, 12, true))
            switch(GameState.menuSelection[0])
            {
            case 0:
                GameState.transitionFlag = true;
                Renderer.setState(44);
            break;

            case 1:
                Renderer.setState(46);
            break;

            case 2:
                Renderer.setState(18);
            break;

            case 3:
                Renderer.setState(48);
            break;

            case 4:
                Renderer.setState(46);
            break;

            case 5:
                Renderer.setState(46);
            break;
            }
        // A negative key state means the key is pressed; here it returns the same way as option 0.
        if(GameState.keys[18] < 0)
        {
            GameState.transitionFlag = true;
            Renderer.setState(44);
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
        if(GameState.metricUnits)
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
            GameState.fonts[1].setCurrentPalette(0);
        } else
        {
            GameState.drawButton(125, 26, x, y - 13, 2181814, 217477);
            GameState.fonts[1].setCurrentPalette(1);
        }
        Renderer.drawTextId(GameState.menuTitles[index], 1, x + 62, y, 3);
    }

    private static void drawProgressScreen()
    {
        if(GameState.stateEntered)
        {
            GameState.menuSelection[GameState.menuDepth] = 0;
            // This second write overrides the first, so entering the screen starts with no entry
            // highlighted.
            GameState.menuSelection[GameState.menuDepth] = -1;
        }
        if(GameState.needRedraw || GameState.stateEntered)
        {
            GameFlow.redirectToBuffer();
            if(GameState.stateEntered)
            {
                for(int i = 0; i < GameState.newItemMarkers.length; i++)
                    GameState.newItemMarkers[i] = -1;

                for(int i = 0; i < GameState.missionState.length; i++)
                {
                    for(int k = 0; k < GameState.missionState[i].length; k++)
                    {
                        if(GameState.missionState[i][k] != 1)
                            continue;
                        // This break only leaves the inner loop. The outer loop keeps scanning but
                        // can only set the same marker again.
                        GameState.newItemMarkers[0] = 0;
                        break;
                    }

                }

                // This scan starts at index 1, so element 0 never marks the second section as new.
                // The third-section scan below skips inner index 0 in the same way.
                for(int i = 1; i < GameState.carState.length; i++)
                    if(GameState.carState[i] == 1)
                    {
                        GameState.newItemMarkers[1] = 0;
                        break;
                    }

                for(int i = 0; i < GameState.unlockStates.length; i++)
                {
                    for(int k = 1; k < GameState.unlockStates[i].length; k++)
                    {
                        // Only flags for the car selected in gameSettings[0] count here.
                        if(GameState.unlockStates[i][k][GameState.gameSettings[0]] != 1)
                            continue;
                        GameState.newItemMarkers[2] = 0;
                        break;
                    }

                }

                for(int i = 0; i < GameState.characterStates.length; i++)
                    if(GameState.characterStates[i] == 1)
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
                GameFlow.drawMenuScreen(GameState.graphics, (new StringBuffer()).append(Text.getString(299)).append(" ").append(name).toString(), 11, false, true);
                GameState.drawPanel(Layout.panelX - 20, Layout.panelY - (int)(10F * Layout.scaleY), Layout.panelWidth + (int)(2.0F * Layout.scaleX), Layout.panelHeight, Layout.listInnerX - (int)(5F * Layout.scaleX) - 20, Layout.listInnerY - (int)(10F * Layout.scaleY), Layout.innerWidth + (int)(10F * Layout.scaleX), Layout.innerHeight, 0, 294843, 8974079);
                int barWidth = 320 - Layout.meterLeft;
                GameState.graphics.setColor(8425345);
                GameState.graphics.fillRect((Layout.meterLeft >> 1) - Layout.meterOffset, Layout.meterTop, barWidth, Layout.meterHeight);
                GameState.graphics.setColor(0);
                GameState.graphics.fillRect((Layout.meterLeft >> 1) + 1 - Layout.meterOffset, Layout.meterInnerTop, barWidth - 2, Layout.meterInnerHeight);
                GameState.graphics.setColor(0xffffff);
                // progressBarWidth must be at least 2, or the width passed here is negative.
                GameState.graphics.fillRect((Layout.meterLeft >> 1) + 1 - Layout.meterOffset, Layout.meterInnerTop, GameState.progressBarWidth - 2, Layout.meterInnerHeight);
                for(int segment = 1; segment < 8; segment++)
                {
                    GameState.graphics.setColor(8425345);
                    GameState.graphics.fillRect((Layout.meterLeft >> 1) + segment * Layout.tickSpacing - Layout.meterOffset, Layout.meterInnerTop, 1, Layout.meterInnerHeight);
                }

                GameState.drawCarBadge(Layout.iconX1, Layout.iconY1);
                int top = Layout.listTop;
                for(int i = 0; i < Entries.labelIds.length; i++)
                {
                    GameState.sprites[30].drawFrame(GameState.graphics, Entries.iconFrames[i], Layout.entryIconX - 20, top - Layout.entryIconOffsetY, 0);
                    top += Layout.rowSpacing;
                }

            }
            GameFlow.restoreGraphics();
            // After a full redraw the entry list is marked dirty so that the buttons are drawn on
            // top of the fresh background in the same frame.
            GameState.menuDirty[GameState.menuDepth] = true;
            GameFlow.drawBackBuffer();
        }
        if(GameState.menuDirty[GameState.menuDepth])
        {
            // On later frames only the panel area is restored from the buffer before the buttons
            // are redrawn. The clip rectangle is then reset to the full 320x240 screen.
            if(!GameState.stateEntered)
            {
                GameCore.setClip(Layout.panelX, Layout.panelY - (int)(10F * Layout.scaleY), Layout.panelWidth + (int)(2.0F * Layout.scaleX), Layout.panelHeight);
                GameFlow.drawBackBuffer();
                GameCore.setClip(0, 0, 320, 240);
            }
            int top = Layout.listTop;
            for(int i = 0; i < Entries.labelIds.length; i++)
            {
                int palette = 1;
                if(GameState.menuSelection[GameState.menuDepth] == i)
                    palette = 0;
                if(GameState.menuSelection[GameState.menuDepth] == i)
                    GameState.drawButton(135, 18, Layout.entryButtonX - 10 - 20, top - 10, 2181814, 9099241);
                else
                    GameState.drawButton(135, 18, Layout.entryButtonX - 10 - 20, top - 10, 2181814, 217477);
                GameState.fonts[1].setCurrentPalette(palette);
                Renderer.drawTextId(Entries.labelIds[i], 1, Layout.entryButtonX - 25, top, 6);
                top += Layout.rowSpacing;
            }

            GameState.menuDirty[GameState.menuDepth] = false;
            if(GameState.state == 22)
            {
                // A negative character shows no preview. Otherwise the character indexes
                // Entries.characters, so it must stay within that table.
                byte character = GameState.gameSettings[4];
                if(character >= 0)
                {
                    int sprite = Entries.characters[character][1];
                    GameState.sprites[sprite].setCurrentPalette(0);
                    if(character == 1)
                        GameState.sprites[sprite].drawFrame(GameState.graphics, 1, Layout.previewX + Layout.previewWidth + 20, Layout.previewY + 36, 0);
                    else
                    if(character == 2)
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
                if(GameState.frameCount % 10 < 5)
                {
                    GameState.sprites[30].drawFrame(GameState.graphics, 22, Layout.markerX - 20, Layout.listTop + i * Layout.rowSpacing + Layout.markerOffsetY, 0);
                } else
                {
                    GameCore.setClip(Layout.markerX - 20, Layout.listTop + i * Layout.rowSpacing + Layout.markerOffsetY, GameState.sprites[30].getFrameRight(22), GameState.sprites[30].getFrameBottom(22));
                    GameFlow.drawBackBuffer();
                    GameCore.setClip(0, 0, 320, 240);
                }

        if(GameFlow.handleMenuInput(GameState.menuDepth, Entries.labelIds.length, 11, 12, true))
            GameFlow.enterSubmenu(GameState.menuSelection[GameState.menuDepth]);
        if(GameState.keys[18] < 0)
        {
            // The current sound on channel 0 is stopped only when its priority is at least that of
            // sound 15, and then sound 15 plays.
            if(Text.isPlaying(0) && GameState.soundPriority[Text.soundIds[0]] >= GameState.soundPriority[15])
                Text.stop(0);
            if(!Text.isPlaying(0) && GameState.soundOn)
                Text.play(15, 0, 1);
            GameFlow.leaveSubmenu();
        }
    }

    private static void drawRankings()
    {
        if(GameState.stateEntered)
        {
            GameState.rowDirtyMask = -1;
            GameState.rankingsFinished = false;
            GameState.bannerTimer = 0L;
            GameState.scoreBreakdown[0][0] = 0;
            // Rows 1 to 8 count up to the prize for the entry in that position. Row 0 and row 9
            // keep whatever target is already stored in them. The total is the sum of the rows
            // shown.
            GameState.totalMoney = GameState.scoreBreakdown[0][1];
            if(GameState.missionType == 5 && GameState.hasStageResult)
                GameState.totalMoney += GameState.scoreBreakdown[9][1];
            for(int i = 1; i <= 8; i++)
            {
                GameState.scoreBreakdown[i][0] = 0;
                GameState.scoreBreakdown[i][1] = GameState.moneyStats[GameState.entryTable[i][2]];
                GameState.totalMoney += GameState.scoreBreakdown[i][1];
            }

            GameFlow.redirectToBuffer();
            GameFlow.drawMenuScreen(GameState.graphics, Text.getString(312), 13, false, true);
            GameState.drawPanel(Layout.resultPanelX, Layout.resultPanelY, Layout.resultPanelWidth, Layout.resultPanelHeight, 0, 0, 0, 0, 8974079, 294843, 0);
            int titleId = 410;
            int subtitleY = LayoutConstants.subtitleY;
            if(GameState.hasStageResult)
            {
                titleId = 409;
                if(GameState.missionType != 5)
                {
                    int placement = GameState.finishPosition;
                    GameState.fonts[2].getFrameRight(placement + 2);
                    GameState.graphics.setColor(0xffffff);
                    GameState.graphics.fillRect(160 - (Layout.titleBarWidth >> 1), LayoutConstants.titleBarY + 2, Layout.titleBarWidth, Layout.titleBarHeight);
                    GameState.fonts[1].setCurrentPalette(0);
                    Renderer.drawTextId(placement + 444, 1, 160, LayoutConstants.titleBarY, 17);
                    subtitleY = LayoutConstants.subtitleYLow;
                } else
                {
                    GameState.graphics.setColor(0xffffff);
                    GameState.graphics.fillRect(160 - (Layout.titleBarWidth >> 1), LayoutConstants.titleBarY + 2, Layout.titleBarWidth, Layout.titleBarHeight);
                    GameState.fonts[1].setCurrentPalette(0);
                    Renderer.drawTextId(365, 1, 160, LayoutConstants.titleBarY, 17);
                    subtitleY = LayoutConstants.subtitleYLow;
                }
            }
            GameState.fonts[1].setCurrentPalette(1);
            GameState.drawString(Text.getString(titleId), 1, 160, subtitleY, 17);
            GameFlow.restoreGraphics();
        }
        GameFlow.drawBackBuffer();
        GameState.fonts[0].setCurrentPalette(1);
        // Rows count up one after another; the last row is shown only for stage type 5
        for(int row = 0; row < 10; row++)
        {
            // Row 9 is only processed when the stage type is 5 and there is a stage result.
            // Otherwise the loop still reaches row 9 and marks the rankings as finished.
            if(row != 9 || GameState.missionType == 5 && GameState.hasStageResult)
            {
                // The low 16 bits of rowDirtyMask flag row labels that still need drawing. Bits 16
                // and up flag value cells. Setting the mask to -1 on entry marks every row dirty.
                if((GameState.rowDirtyMask & 1 << row) != 0)
                {
                    GameFlow.redirectToBuffer();
                    GameState.drawTextId(row + 448, 0, LayoutConstants.rankLabelX, LayoutConstants.rankTop + row * LayoutConstants.rankSpacing, 20, false);
                    GameFlow.restoreGraphics();
                    GameState.rowDirtyMask &= ~(1 << row);
                }
                if((GameState.rowDirtyMask & 1 << row + 16) != 0)
                    GameState.drawString(formatMoney(GameState.scoreBreakdown[row + 0][0]), 0, LayoutConstants.rankValueX, LayoutConstants.rankTop + row * LayoutConstants.rankSpacing, 24, false);
                // The step size is one twentieth of the row's target, so a row reaches its target
                // in about 20 frames. The loop stops at the first row that is still counting,
                // which makes the rows fill in order. A target below 20 gives a step of 0; what
                // that does depends on advanceCapped.
                if(!advanceCapped(GameState.scoreBreakdown[row + 0], GameState.scoreBreakdown[row + 0][1] / 20))
                    break;
                GameFlow.redirectToBuffer();
                GameState.drawString(formatMoney(GameState.scoreBreakdown[row + 0][0]), 0, LayoutConstants.rankValueX, LayoutConstants.rankTop + row * LayoutConstants.rankSpacing, 24, false);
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
            GameState.fonts[1].setCurrentPalette(1);
            GameState.drawString(Text.getString(376), 1, LayoutConstants.totalLabelX, LayoutConstants.totalY - 3, 20);
            GameState.drawString(formatMoney(GameState.totalMoney), 1, LayoutConstants.totalValueX, LayoutConstants.totalY - 3, 24);
        }
        // The code continues only when key 15, 19 or 6 is pressed; a negative key state means
        // pressed.
        if(GameState.keys[15] >= 0 && GameState.keys[19] >= 0 && GameState.keys[6] >= 0)
            return;
        if(GameState.rankingsFinished)
        {
            Renderer.flushInput();
            if(GameState.gameMode == 0)
            {
                if(GameState.experienceGain > 0)
                {
                    Renderer.setState(38);
                } else
                {
                    Renderer.setState(39);
                    GameState.unlockPosition = 0;
                    GameState.unlockCategory = 0;
                }
            } else
            if(GameState.gameMode == 1)
            {
                Renderer.setState(61);
                GameState.menuDepth = 1;
                GameState.currentMenu = 27;
            }
        } else
        {
            // Skip the count-up and show the final values at once
            if(GameState.soundOn)
                GameState.playSound(16, 0, 1);
            // A step of 0 is passed for every row here so that each row shows its final value at
            // once, and the next key press can then leave the screen.
            for(int row = 0; row < 10; row++)
                advanceCapped(GameState.scoreBreakdown[row + 0], 0);

            GameState.rankingsFinished = true;
        }
    }

    private static void drawResultScreen()
    {
        if(GameState.stateEntered || GameState.resultDirty)
        {
            if(GameState.musicOn && GameState.stateEntered)
                GameState.playSound(32, 0, 1);
            GameState.resultDirty = false;
            GameFlow.redirectToBuffer();
            GameState.bannerTimer = 0L;
            GameState.bonusSlideX = 0;
            GameState.countingUp = true;
            GameFlow.drawMenuScreen(GameState.graphics, Text.getString(312), 13, false, true);
            GameState.drawPanel(Layout.resultPanelX, Layout.resultPanelY, Layout.resultPanelWidth, Layout.resultPanelHeight, 0, 0, 0, 0, 8974079, 294843, 0);
            int subtitleY;
            if(GameState.missionType != 5)
            {
                int placement = GameState.finishPosition;
                GameState.fonts[2].getFrameRight(placement + 2);
                GameState.graphics.setColor(0xffffff);
                GameState.graphics.fillRect(160 - (Layout.titleBarWidth >> 1), LayoutConstants.titleBarY + 2, Layout.titleBarWidth, Layout.titleBarHeight);
                GameState.fonts[1].setCurrentPalette(0);
                Renderer.drawTextId(placement + 444, 1, 160, LayoutConstants.titleBarY, 17);
                subtitleY = LayoutConstants.subtitleYLow;
            } else
            {
                GameState.graphics.setColor(0xffffff);
                GameState.graphics.fillRect(160 - (Layout.titleBarWidth >> 1), LayoutConstants.titleBarY + 2, Layout.titleBarWidth, Layout.titleBarHeight);
                GameState.fonts[1].setCurrentPalette(0);
                Renderer.drawTextId(365, 1, 160, LayoutConstants.titleBarY, 17);
                subtitleY = LayoutConstants.subtitleYLow;
            }
            GameState.fonts[1].setCurrentPalette(1);
            GameState.drawString(Text.getString(409), 1, 160, subtitleY, 17);
            GameState.fonts[0].setCurrentPalette(1);
            Renderer.drawTextId(431, 0, Layout.pointsLabelX, Layout.pointsLabelY, 17);
            int hundreds = GameState.experienceGain / 100;
            int tens = GameState.experienceGain % 100 / 10;
            int ones = GameState.experienceGain % 10;
            int hundredsWidth = GameState.fonts[2].getFrameRight(hundreds + 1);
            int tensWidth = GameState.fonts[2].getFrameRight(tens + 1);
            int onesWidth = GameState.fonts[2].getFrameRight(ones + 1);
            GameState.fonts[2].setCurrentPalette(0);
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
            GameState.fonts[0].setCurrentPalette(1);
            if(GameState.gameSettings[4] == 2)
                GameState.drawString((new StringBuffer()).append("+(").append(GameState.experienceBonus).append(")").toString(), 0, onesX + GameState.fonts[2].getFrameRight(ones + 1), Layout.digitY + GameState.fonts[2].getFrameBottom(ones + 1), 32);
            int plusX = startX - Layout.digitSpacing;
            GameState.fonts[0].setCurrentPalette(1);
            GameState.drawString("+", 0, plusX, Layout.plusY, 24);
            GameFlow.restoreGraphics();
        }
        GameFlow.drawBackBuffer();
        GameState.drawString(String.valueOf(GameState.level), 1, Layout.levelNumberX, Layout.levelNumberY, 17);
        // The level index is capped at 29, so a level of 30 or more reuses the last threshold pair
        // and the bar stays inside the table.
        int levelIndex = GameState.level >= 30 ? 29 : GameState.level;
        int barWidth = 320 - Layout.meterLeft;
        // The bar is sized by progress inside the current level: the fill is proportional to
        // experience minus the previous threshold, over the gap between the two thresholds. With a
        // bar of 280 pixels, thresholds of 100 and 200, and 150 experience, the fill is 280 * 50 /
        // 100 = 140. This needs level to be at least 1, or the index goes to -1. Two equal
        // thresholds would divide by zero.
        int fillWidth = (barWidth * (GameState.experience - GameState.levelThresholds[levelIndex - 1])) / (GameState.levelThresholds[levelIndex] - GameState.levelThresholds[levelIndex - 1]);
        GameState.graphics.setColor(8425345);
        GameState.graphics.fillRect((Layout.meterLeft >> 1) - Layout.meterOffset, Layout.meterTop, barWidth, Layout.meterHeight);
        GameState.graphics.setColor(0);
        GameState.graphics.fillRect((Layout.meterLeft >> 1) + 1 - Layout.meterOffset, Layout.meterInnerTop, barWidth - 2, Layout.meterInnerHeight);
        GameState.graphics.setColor(0xffffff);
        GameState.graphics.fillRect((Layout.meterLeft >> 1) + 1 - Layout.meterOffset, Layout.meterInnerTop, GameState.progressBarWidth - 2, Layout.meterInnerHeight);
        if(GameState.progressBarWidth < fillWidth && GameState.countingUp)
        {
            int frameCount = GameState.sprites[30].getSeqCount(0);
            GameState.sprites[30].drawEntry(GameState.graphics, 0, GameState.animationTick % frameCount, GameState.progressBarWidth, Layout.meterInnerTop, 0);
        }
        for(int segment = 1; segment < 8; segment++)
        {
            GameState.graphics.setColor(8425345);
            GameState.graphics.fillRect((Layout.meterLeft >> 1) + segment * Layout.tickSpacing - Layout.meterOffset, Layout.meterInnerTop, 1, Layout.meterInnerHeight);
        }

        if(GameState.gameSettings[4] == 2)
        {
            GameState.sprites[29].setCurrentPalette(0);
            GameState.sprites[29].drawFrame(GameState.graphics, 0, GameState.bonusSlideX - 195, Layout.bonusY, 0);
        }
        GameState.fonts[0].setCurrentPalette(0);
        int shownLevel = GameState.level >= 30 ? 29 : GameState.level;
        int current = GameState.levelThresholds[shownLevel - 1] + GameState.experienceShown;
        int target = GameState.levelThresholds[shownLevel];
        String progressText;
        if(GameState.gameSettings[4] != 2)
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
                if(GameState.musicOn)
                    GameState.playSound(32, 0, 1);
                GameState.countingUp = false;
                GameState.bannerTimer = 4096L;
            }
        } else
        if(GameState.bannerTimer >= 0L)
        {
            GameState.graphics.setColor(0);
            GameState.drawPanel(Layout.bannerX, Layout.bannerY, Layout.bannerWidth, Layout.bannerHeight, 0, 0, 0, 0, 8974079, 294843, 0);
            GameState.fonts[0].setCurrentPalette(1);
            Renderer.drawTextId(432, 0, 160, Layout.bannerTextY, 17);
            if(GameState.level >= 10)
            {
                // Two-digit levels draw the tens digit to the left of centre and the ones digit
                // from x=162. Font frames are offset by 1 from the digit value.
                int digit = 1 + GameState.level / 10;
                int x = 160 - GameState.fonts[2].getFrameRight(digit) - 2;
                GameState.fonts[2].drawFrame(GameState.graphics, digit, x, Layout.bannerDigitY, 0);
                digit = 1 + GameState.level % 10;
                GameState.fonts[2].drawFrame(GameState.graphics, digit, 162, Layout.bannerDigitY, 0);
            } else
            {
                int digit = 1 + GameState.level;
                int x = 320 - GameState.fonts[2].getFrameRight(digit) >> 1;
                GameState.fonts[2].drawFrame(GameState.graphics, digit, x, Layout.bannerDigitY, 0);
            }
            // The timer is clamped at 0 instead of going negative, so the banner stays until a key
            // press moves on.
            if(GameState.bannerTimer - GameState.frameDelta > 0L)
                GameState.bannerTimer -= GameState.frameDelta;
            else
                GameState.bannerTimer = 0L;
        }
        if(GameState.keys[15] >= 0 && GameState.keys[19] >= 0 && GameState.keys[6] >= 0)
            return;
        updateProgress();
        advanceAnimation();
        // Without a level-up, a key press saves and leaves at once.
        if(GameState.leveledUp)
        {
            // The first press completes the count and the bonus slide, a second press clears the
            // banner, and a third press saves and leaves.
            if(GameState.countingUp || GameState.gameSettings[4] == 2 && GameState.bonusSlideX < Layout.bonusTargetX)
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
                // Progress is saved after the unlock checks, so the parts they open survive a
                // restart.
                checkUnlocks();
                checkTrophies();
                Renderer.saveGame();
                Renderer.flushInput();
                Renderer.setState(39);
                GameState.unlockPosition = 0;
                GameState.unlockCategory = 0;
                if(GameState.soundOn)
                    GameState.playSound(16, 0, 1);
            }
        } else
        {
            checkUnlocks();
            checkTrophies();
            Renderer.saveGame();
            Renderer.flushInput();
            Renderer.setState(39);
            GameState.unlockPosition = 0;
            GameState.unlockCategory = 0;
            if(GameState.soundOn)
                GameState.playSound(16, 0, 1);
        }
    }
}
