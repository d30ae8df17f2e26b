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
        // selectedTab equal to tabs.length selects the results tab handled in the else branch.
        // Every other value indexes the per-tab arrays.
        if (GameState.selectedTab != GameState.tabs.length) {
            byte slot = GameState.playerSlots[0];
            int rowY = Layout.listTop;
            byte optionCount = GameState.tabSizes[GameState.selectedTab];
            drawResultsList(GameState.selectedTab);
            // A key counts as pressed when its entry is negative. Moving left from tab 0 wraps to
            // the results tab.
            if (GameState.keys[13] < 0 || GameState.keys[5] < 0) {
                GameState.wrapLeft = true;
                GameState.navigating = true;
                if (GameState.selectedTab < 1) {
                    GameState.selectedTab = GameState.tabs.length;
                } else {
                    GameState.selectedTab--;
                }

                GameFlow.goBack();
            }

            if (GameState.keys[14] < 0 || GameState.keys[7] < 0) {
                GameState.wrapRight = true;
                GameState.navigating = true;
                if (GameState.selectedTab >= GameState.tabs.length) {
                    GameState.selectedTab = 0;
                } else {
                    GameState.selectedTab++;
                }

                GameFlow.goBack();
            }

            // On a fresh draw, the current choice for tabs 0 and 1 is stored. The cancel key can
            // then restore it after the cursor has previewed other swatches.
            if (GameState.redraw) {
                if (GameState.selectedTab == 0) {
                    GameState.savedValue = GameState.assignments[GameState.playerSlots[0]][0];
                }

                if (GameState.selectedTab == 1) {
                    GameState.savedValue = GameState.assignments[GameState.playerSlots[0]][1];
                }
            }

            if (GameState.dirty[GameState.menuIndex] || GameState.redraw || !GameState.needsRedraw) {
                if (GameState.redraw) {
                    // A full redraw puts the cursor back on the option currently assigned to this
                    // slot.
                    GameState.cursorIndex[GameState.menuIndex] = GameState.assignments[slot][GameState.selectedTab];
                }

                if (GameState.selectedTab != 0 && GameState.selectedTab != 1) {
                    GameState.drawPanel(Layout.panelX, Layout.panelY, Layout.panelWidth, Layout.panelHeight, 0, 0, 0, 0, 8974079, 294843, 0);
                } else {
                    GameState.drawPanel(Layout.panelX, Layout.panelY + 12, Layout.panelWidth, Layout.panelHeight, 0, 0, 0, 0, 8974079, 294843, 0);
                }

                if (GameState.selectedTab == 0) {
                    rowY += 10;
                    int swatchLeft = Layout.swatchX;
                    GameState.drawPanel(Layout.panelX, Layout.panelY + 12, Layout.panelWidth, Layout.panelHeight, 0, 0, 0, 0, 8974079, 294843, 0);

                    for(int index = 0; index < GameState.colors[slot].length; ++index) {
                        if (index == GameState.cursorIndex[GameState.menuIndex]) {
                            GameState.graphics.setColor(5560319);
                            GameState.graphics.fillRect(swatchLeft - Layout.swatchBorder, rowY - Layout.swatchBorder, Layout.swatchWidth + (Layout.swatchBorder << 1), Layout.swatchHeight + (Layout.swatchBorder << 1));
                        }

                        GameState.graphics.setColor(GameState.colors[slot][index]);
                        GameState.graphics.fillRect(swatchLeft, rowY, Layout.swatchWidth, Layout.swatchHeight);
                        rowY += Layout.rowSpacing - 4;
                    }
                } else if (GameState.selectedTab == 1) {
                    rowY += 10;
                    int swatchLeft = Layout.swatchX;
                    GameState.drawPanel(Layout.panelX, Layout.panelY + 12, Layout.panelWidth, Layout.panelHeight, 0, 0, 0, 0, 8974079, 294843, 0);

                    for(int index = 0; index < Palette.colors.length; ++index) {
                        if (index == GameState.cursorIndex[GameState.menuIndex]) {
                            GameState.graphics.setColor(5560319);
                            GameState.graphics.fillRect(swatchLeft - Layout.swatchBorder, rowY - Layout.swatchBorder, Layout.swatchWidth + (Layout.swatchBorder << 1), Layout.swatchHeight + (Layout.swatchBorder << 1));
                        }

                        GameState.graphics.setColor(Palette.colors[index]);
                        GameState.graphics.fillRect(swatchLeft, rowY, Layout.swatchWidth, Layout.swatchHeight);
                        rowY += Layout.rowSpacing - 4;
                    }
                } else if (GameState.selectedTab != GameState.tabs.length && !GameState.navigating) {
                    for(int index = 0; index < optionCount; ++index) {
                        int rowCenterY = Layout.panelY + (Layout.panelHeight >> 1) + 2;
                        if (GameState.cursorIndex[GameState.menuIndex] == index) {
                            if (GameState.selectedTab != 0 && GameState.selectedTab != 1) {
                                String label;
                                if (GameState.cursorIndex[GameState.menuIndex] == 0) {
                                    label = Text.get(386);
                                } else if (GameState.selectedTab == 1) {
                                    label = Text.get(GameState.levelNames[GameState.selectedTab][index]) + " " + index;
                                } else {
                                    label = Text.get(GameState.levelNames[GameState.selectedTab][index]);
                                }

                                GameState.drawPanel(Layout.panelX, Layout.panelY, Layout.panelWidth, Layout.panelHeight, 0, 0, 0, 0, 8974079, 294843, 0);
                                GameState.sounds[0].select(1);
                                // The label is drawn in the other style when the default option is
                                // assigned and under the cursor, or when the option's state is
                                // anything other than 0 or 1.
                                if (GameState.assignments[slot][GameState.selectedTab] == 0 && GameState.cursorIndex[GameState.menuIndex] == 0 || GameState.unlocked[GameState.selectedTab][GameState.cursorIndex[GameState.menuIndex]][GameState.playerSlots[0]] != 0 && GameState.unlocked[GameState.selectedTab][GameState.cursorIndex[GameState.menuIndex]][GameState.playerSlots[0]] != 1) {
                                    GameState.drawText(label, 0, 160, rowCenterY, 3);
                                } else {
                                    GameState.drawText(label, 0, Layout.optionTextX, rowCenterY, 6);
                                }

                                // State 1 marks an option that can be bought, so its price is
                                // shown. Stored costs are in thousands: a cost of 25 shows as
                                // 25000.
                                if (GameState.unlocked[GameState.selectedTab][index][GameState.playerSlots[0]] == 1) {
                                    GameState.drawText(formatMoney(GameState.costs[GameState.selectedTab][index][0] * 1000), 0, Layout.priceX, rowCenterY, 10);
                                }
                            }

                            // Option 0 of a tab never gets a lock or price marker. State 0 shows
                            // the lock frame, and state 1 shows a marker that blinks five frames
                            // on and five frames off.
                            if (index > 0 && GameState.selectedTab > 1) {
                                if (GameState.unlocked[GameState.selectedTab][index][GameState.playerSlots[0]] == 0) {
                                    GameState.sprites[30].drawFrame(GameState.graphics, 18, Layout.iconX, rowCenterY + Layout.iconOffsetY, 0);
                                } else if (GameState.unlocked[GameState.selectedTab][index][GameState.playerSlots[0]] == 1 && GameState.frameCount % 10 < 5) {
                                    GameState.sprites[30].drawFrame(GameState.graphics, 22, Layout.iconX, rowCenterY - 6, 0);
                                }
                            }
                        }
                    }
                }

                if (!GameState.showingDialog) {
                    GameState.sprites[47].drawFrame(GameState.graphics, 9, 15, Layout.tabArrowY, 0);
                    GameState.sprites[47].drawFrame(GameState.graphics, 11, 283, Layout.tabArrowY, 0);
                }

                if (GameState.selectedTab != 0 && GameState.selectedTab != 1) {
                    if (!GameState.showingDialog) {
                        GameState.sprites[47].drawFrame(GameState.graphics, 15, Layout.panelX - 20, Layout.panelY + (Layout.panelHeight >> 1) - 6, 0);
                        GameState.sprites[47].drawFrame(GameState.graphics, 15, Layout.panelX + 20 + Layout.panelWidth, Layout.panelY + (Layout.panelHeight >> 1) - 6, 1);
                    }
                } else if (GameState.playerSlots[0] != 3 || GameState.selectedTab != 0) {
                    GameState.sprites[47].drawFrame(GameState.graphics, 19, Layout.centerX, Layout.panelY + 2, 2);
                    GameState.sprites[47].drawFrame(GameState.graphics, 19, Layout.centerX, Layout.panelY + 15 + Layout.panelHeight, 0);
                }

                GameFlow.restoreGraphics();
                GameState.dirty[GameState.menuIndex] = false;
                GameState.needsRedraw = false;
            }

            if (!GameState.navigating) {
                for(int index = 0; index < optionCount; ++index) {
                    if (GameState.cursorIndex[GameState.menuIndex] == index) {
                        int rowCenterY = Layout.panelY + (Layout.panelHeight >> 1) + 2;
                        if (index > 0 && GameState.selectedTab > 1 && GameState.unlocked[GameState.selectedTab][index][GameState.playerSlots[0]] == 1) {
                            if (GameState.frameCount % 10 < 5) {
                                GameState.sprites[30].drawFrame(GameState.graphics, 22, Layout.iconX, rowCenterY - 6, 0);
                            } else {
                                GameState.graphics.setColor(294843);
                                GameState.graphics.fillRect(Layout.iconX, rowCenterY - 6, 17, 10);
                            }
                        }
                    }
                }
            }

            // The stats box is repainted on the first pass, while navigating, or when a redraw is
            // forced. Otherwise the earlier drawing stays on screen.
            if (!GameState.needsRedraw || GameState.navigating || GameState.redraw || GameState.forceRedraw) {
                if (GameState.dirty[GameState.menuIndex] || GameState.redraw || GameState.forceRedraw || !GameState.needsRedraw) {
                    GameFlow.flushBuffer();
                }

                GameState.graphics.setColor(294843);
                GameState.graphics.fillRect(Layout.statsBoxX + 115, Layout.statsBoxY + 4, Layout.statsBoxWidth - 130, Layout.statsBoxHeight - 8);
                int tabCount = GameState.tabs.length + 1;
                int iconX = Layout.tabStripX + GameState.scrollOffset;
                int firstTab = GameState.selectedTab - 2;

                for(int tab = firstTab; tab < firstTab + 5; ++tab) {
                    // The list holds one extra tab past the last entry of tabs, which shows the
                    // results list. The modulo wraps the five visible icons around both ends.
                    // Example: with 6 tabs, tabCount is 7, and selectedTab 0 gives firstTab -2, so
                    // the first icon is tab 5.
                    int tabIndex = (tabCount + tab) % tabCount;
                    if (GameState.flags[slot][5] < 0 && tabIndex == 1) {
                        // Skipping tab 1 pushes firstTab forward. The loop bound is read again on
                        // each pass, so five icons are still drawn.
                        ++firstTab;
                    } else {
                        if (tabIndex > 1 && tabIndex < GameState.unlocked.length) {
                            for(int option = 1; option < GameState.unlocked[tabIndex].length; ++option) {
                                // The blinking "available" marker is only drawn on the frame where
                                // timer equals 30. Only one marker is drawn per tab, because of
                                // the break.
                                if (GameState.unlocked[tabIndex][option][GameState.playerSlots[0]] == 1 && GameState.timer == 30) {
                                    GameState.sprites[30].drawFrame(GameState.graphics, 22, iconX + Layout.tabIconOffsetX, Layout.tabIconY, 0);
                                    break;
                                }
                            }
                        }

                        iconX += Layout.tabSpacing;
                    }
                }

                short[] levels = GameState.statLevels[GameState.playerSlots[0]];
                // statsB is built from the last previewed choices and statsA from the assigned
                // ones. Each bar then compares the current value with the previewed one.
                Renderer.computeStats(GameState.statsB, GameState.lastSelected);
                Renderer.computeStats(GameState.statsA, GameState.assignments[GameState.playerSlots[0]]);
                int statY = Layout.statTop;

                for(int stat = 0; stat < 4; ++stat) {
                    GameState.sounds[0].select(1);
                    // statValue takes a 1-based stat number, so stat index 0 is passed as 1.
                    int oldValue = Renderer.statValue(levels[stat], stat + 1, GameState.statsA);
                    int newValue = Renderer.statValue(levels[stat], stat + 1, GameState.statsB);
                    drawBar(oldValue, newValue, stat, Layout.statBarX, statY);
                    int textId;
                    if (stat == 0) {
                        textId = GameState.metric ? 23 : 24;
                        // Non-metric display converts by 1000/1609 using integer division.
                        // Example: 100 becomes 62.
                        int shown = !GameState.metric ? newValue * 1000 / 1609 : newValue;
                        GameState.drawText(shown + " " + Text.get(textId), 0, Layout.statTextX, statY, 20, false);
                        if (oldValue != newValue) {
                            // The sound selector picks the text style for the changed number: one
                            // style for an increase, the other for a decrease.
                            GameState.sounds[0].select(oldValue < newValue ? 3 : 4);
                            GameState.drawText(shown + "", 0, Layout.statTextX, statY, 20, false);
                        }
                    } else if (stat == 2) {
                        textId = 24;
                        // This stat is stored in tenths. Example: 57 is shown as "5.7".
                        String valueText = newValue / 10 + "." + newValue % 10;
                        GameState.drawText(valueText + " " + Text.get(stat + textId), 0, Layout.statTextX, statY, 20, false);
                        if (oldValue != newValue) {
                            // The mapping is reversed here compared with the other stats, so a
                            // smaller value gets the style the others use for a larger one.
                            GameState.sounds[0].select(oldValue < newValue ? 4 : 3);
                            GameState.drawText(valueText, 0, Layout.statTextX, statY, 20, false);
                        }
                    } else if (stat == 1) {
                        textId = 28;
                        String valueText = Camera.formatFixed(Camera.toFixedPoint(newValue)).toString();
                        GameState.drawText(valueText + " " + Text.get(textId), 0, Layout.statTextX, statY, 20, false);
                        if (oldValue != newValue) {
                            GameState.sounds[0].select(oldValue < newValue ? 3 : 4);
                            GameState.drawText(valueText + "", 0, Layout.statTextX, statY, 20, false);
                        }
                    } else {
                        textId = 24;
                        GameState.drawText(newValue + " " + Text.get(stat + textId), 0, Layout.statTextX, statY, 20, false);
                        if (oldValue != newValue) {
                            GameState.sounds[0].select(oldValue < newValue ? 3 : 4);
                            GameState.drawText(newValue + "", 0, Layout.statTextX, statY, 20, false);
                        }
                    }

                    statY += Layout.statSpacing;
                }
            }

            if (GameState.showingDialog) {
                String message = "";
                int buttonMode = 1;
                int option = GameState.cursorIndex[GameState.menuIndex];
                // Prices are stored in thousands, as in the list display.
                int price = GameState.costs[GameState.selectedTab][option][0] * 1000;
                if (GameState.unlocked[GameState.selectedTab][option][GameState.playerSlots[0]] == 1) {
                    // Only options in state 1 get a purchase prompt. If money is short, a
                    // different message is shown and buttonMode stays 1.
                    if (GameState.money >= price) {
                        message = Text.get(9);
                        buttonMode = 0;
                        GameState.setMenuOpen(true, true);
                        GameState.menuActive = false;
                        GameState.hudVisible = false;
                    } else {
                        message = Text.get(14);
                        GameState.setMenuOpen(false, true);
                        GameState.menuActive = false;
                        GameState.hudVisible = true;
                    }
                }

                int choice = GameFlow.drawButton(message, buttonMode, Layout.dialogY, Layout.dialogWidth, Layout.dialogHeight);
                if (buttonMode == 0) {
                    GameState.sounds[0].select(2);
                    GameState.drawText(formatMoney(price), 0, Layout.dialogPriceX, Layout.dialogPriceY + 2, 17, false);
                }

                if (choice == 1) {
                    // The steps run in this order. If any step throws, the ones already done
                    // remain and the exception is swallowed.
                    try {
                        // State 2 marks the option as owned, so it is no longer offered for sale.
                        GameState.unlocked[GameState.selectedTab][option][GameState.playerSlots[0]] = 2;
                        GameState.assignments[slot][GameState.selectedTab] = (byte)GameState.cursorIndex[GameState.menuIndex];
                        // The price comes off the balance and is added to the running total spent.
                        GameState.money -= price;
                        GameState.spent += price;
                        Renderer.rebuildModel();
                        // Marking the tab dirty forces a full repaint that shows the new owned
                        // state.
                        GameState.dirty[GameState.menuIndex] = true;
                        GameState.purchased = true;
                        if (GameState.soundOn) {
                            GameState.playEffect(24, 0, 1);
                        }
                    } catch (Exception e) {
                    }
                }

                if (choice == 2) {
                    GameState.dirty[GameState.menuIndex] = true;
                }
            } else {
                GameState.hudVisible = true;
                GameState.menuActive = true;
                // Tab 0 is sized by the slot's own color list. Other tabs use tabSizes.
                if (GameState.selectedTab != GameState.tabs.length && GameState.isSelectable(GameState.menuIndex, GameState.selectedTab == 0 ? GameState.colors[slot].length : GameState.tabSizes[GameState.selectedTab], 11, 12, true)) {
                    GameState.needsRedraw = false;
                    // Confirming an option in state 1 opens the purchase dialog instead of
                    // assigning it. Tab 0 never goes through purchase.
                    if (GameState.selectedTab != 0 && GameState.cursorIndex[GameState.menuIndex] > 0 && GameState.unlocked[GameState.selectedTab][GameState.cursorIndex[GameState.menuIndex]][GameState.playerSlots[0]] == 1) {
                        GameState.showingDialog = true;
                        GameState.dialogType = 1;
                    } else if (GameState.unlocked[GameState.selectedTab][GameState.cursorIndex[GameState.menuIndex]][GameState.playerSlots[0]] != 0) {
                        GameState.assignments[slot][GameState.selectedTab] = (byte)GameState.cursorIndex[GameState.menuIndex];
                        if (GameState.soundOn) {
                            GameState.playEffect(24, 0, 1);
                        }

                        GameFlow.followLink(0);
                        Renderer.rebuildModel();
                    }
                }

                if (GameState.keys[11] < 0 || GameState.keys[3] < 0 || GameState.keys[12] < 0 || GameState.keys[9] < 0) {
                    // Moving the cursor records it as the previewed choice that statsB is computed
                    // from.
                    GameState.lastSelected[GameState.selectedTab] = (byte)GameState.cursorIndex[GameState.menuIndex];
                }

                // The cancel key restores the value saved at redraw for tabs 0 and 1. It then
                // resets the cursor to the assigned option before leaving.
                if (GameState.keys[18] < 0) {
                    if (GameState.selectedTab == 0 && GameState.savedValue != (byte)GameState.cursorIndex[GameState.menuIndex]) {
                        GameState.assignments[GameState.playerSlots[0]][0] = GameState.savedValue;
                    }

                    if (GameState.selectedTab == 1 && GameState.savedValue != (byte)GameState.cursorIndex[GameState.menuIndex]) {
                        GameState.assignments[GameState.playerSlots[0]][1] = GameState.savedValue;
                    }

                    GameState.cursorIndex[GameState.menuIndex] = GameState.assignments[slot][GameState.selectedTab];
                    if (GameState.soundOn) {
                        GameState.playEffect(15, 0, 1);
                    }

                    GameFlow.goBack();
                }
            }
        } else {
            drawResultsList(GameState.selectedTab);
            GameFlow.flushBuffer();
            if (!GameState.showingDialog) {
                GameState.sprites[47].drawFrame(GameState.graphics, 9, 15, Layout.tabArrowY, 0);
                GameState.sprites[47].drawFrame(GameState.graphics, 11, 283, Layout.tabArrowY, 0);
            }

            String label;
            int choice = GameFlow.drawButton(label = Text.get(324), 1, Layout.dialogY + 8, Layout.panelWidth, Layout.panelHeight);
            if (choice == 2) {
                GameState.navigating = false;
                GameState.backRequested = false;
                if (GameState.soundOn) {
                    GameState.playEffect(15, 0, 1);
                }

                GameFlow.goBack();
            }

            // Any of these keys requests going back from the results tab.
            if (GameState.keys[15] < 0 || GameState.keys[19] < 0 || GameState.keys[6] < 0) {
                GameState.backRequested = true;
                GameState.navigating = true;
                GameFlow.goBack();
            }

            if (GameState.keys[13] < 0 || GameState.keys[5] < 0) {
                GameState.wrapLeft = true;
                GameState.navigating = true;
                if (GameState.selectedTab < 1) {
                    GameState.selectedTab = GameState.tabs.length;
                } else {
                    GameState.selectedTab--;
                }

                GameFlow.goBack();
            }

            if (GameState.keys[14] < 0 || GameState.keys[7] < 0) {
                GameState.wrapRight = true;
                GameState.navigating = true;
                // From the results tab, this check compares selectedTab + 1 with the tab count.
                if (GameState.selectedTab + 1 >= GameState.tabs.length) {
                    GameState.selectedTab = 0;
                } else {
                    GameState.selectedTab++;
                }

                GameFlow.goBack();
            }
        }

        // After a full pass the flag is set, so the next frame only updates the changing parts
        // unless navigation or a forced redraw clears it.
        if (!GameState.needsRedraw || GameState.navigating || GameState.redraw || GameState.forceRedraw) {
            GameState.needsRedraw = true;
        }

    }
}
