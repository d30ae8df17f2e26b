public final class GameScreens {

    static void runLevelScreen(int numSlots) {
        Game.redrawNeeded = true;
        // -1 means no slot has been remembered yet; the default slot is stored so the change check
        // below has a value to compare with.
        if (Game.savedRandom == -1) {
            Game.savedRandom = Game.defaultSlot();
        }
        // With one slot the done flags are rebuilt from scratch: every level starts done, and any
        // level still used by a filled slot is then reopened.
        if (Game.isHuman && numSlots == 1) {
            for (int level = 0; level < Game.levelRows.length; level++) {
                Game.levelDone[level] = true;
            }
            // every level referenced by a filled slot is still open
            for (int row = 0; row < Game.levelSlots.length && Game.levelSlots[row][0] != 0; row++) {
                for (int col = 0; col < Game.levelSlots[row].length; col++) {
                    if (Game.levelSlots[row][col] != 0) {
                        Game.levelDone[Game.tileTable[Game.slotTable[row][col + 2]][14]] = false;
                    }
                }
            }
        }
        // The panel is redrawn only for a human player or when a redraw was requested through the
        // flag after currentIndex; that flag is cleared at the end of this block, so each request
        // redraws once.
        if (Game.isHuman || Game.pendingFlags[Game.currentIndex + 1]) {
            if (numSlots == 0) {
                if (Game.isHuman) {
                    Game.pendingFlags[Game.currentIndex] = true;
                    // Mode 26 restores the slot kept in saveData[1]; other modes start from the
                    // default slot and write it back so the saved byte stays in step.
                    if (Game.mode == 26) {
                        Game.selectedSlot[Game.currentIndex] = Game.saveData[1];
                    } else {
                        Game.selectedSlot[Game.currentIndex] = Game.defaultSlot();
                        Game.saveData[1] = (byte) Game.selectedSlot[Game.currentIndex];
                    }
                    // When the default slot has changed since it was remembered, the selection
                    // follows it, except in view mode 1.
                    if (Game.viewMode != 1 && Game.savedRandom != Game.defaultSlot()) {
                        Game.savedRandom = Game.defaultSlot();
                        Game.selectedSlot[Game.currentIndex] = Game.defaultSlot();
                        Game.saveData[1] = (byte) Game.selectedSlot[Game.currentIndex];
                    }
                }
                Menu.swapGraphics();
                Menu.drawOverlay(Game.graphics, Util.text(459), 13, true, true);
                Game.drawPanel(Layout.panelX, Layout.panelY, Layout.panelWidth, Layout.panelHeight - 8, Layout.panelTabX, Layout.panelTabY, Layout.panelTabWidth, Layout.panelTabHeight, 8974079, 294843, 8974079);
                Game.graphics.setColor(16777215);
                Game.graphics.fillRect(Layout.infoBoxX, Layout.infoBoxY + 2, Layout.infoBoxWidth, Layout.infoBoxHeight + 1);
                Game.graphics.setColor(8982912);
                Game.graphics.fillRect(Layout.barX, Layout.barY, Layout.barWidth, Layout.barHeight);
                Game.graphics.setColor(8134024);
                Game.graphics.fillRect(Layout.barX - 10, Layout.barY, 10, Layout.barHeight);
                Game.graphics.setColor(6239893);
                Game.graphics.fillRect(Layout.barX - 15, Layout.barY, 5, Layout.barHeight);
                Game.graphics.setColor(5194909);
                Game.graphics.fillRect(Layout.barX - 20, Layout.barY, 5, Layout.barHeight);
                Game.graphics.setColor(2713264);
                Game.graphics.fillRect(Layout.barX - 25, Layout.barY, 5, Layout.barHeight);
                Game.graphics.setColor(427457);
                Game.graphics.fillRect(Layout.barX - 30, Layout.barY, 5, Layout.barHeight);
                for (int level = 0; level < Game.levelCount; level++) {
                    int frame;

                    if (level == Game.selectedSlot[Game.currentIndex]) {
                        frame = 4;
                    } else {
                        frame = 15;
                    }
                    Game.menuSprites.draw(Game.graphics, frame, Layout.dotsX + Layout.dotSpacing * level, Layout.dotsY, 0);
                }
                // The top row shows slots 0 to 2 and the bottom row slots 3 and 4. In slotTable,
                // columns 2 to 6 hold tile indexes and columns 7 to 11 hold item indexes for those
                // five slots.
                for (int slot = 0; slot < 3; slot++) {
                    if (Game.levelSlots[Game.selectedSlot[Game.currentIndex]][slot] != 0) {
                        Game.drawPanel(Layout.slotsX + Layout.slotStep * slot - 2, Layout.slotsY - 2, Layout.slotBoxWidth, Layout.slotBoxHeight, 0, 0, 0, 0,
                                Game.items[Game.slotTable[Game.selectedSlot[Game.currentIndex]][slot + 7]][4], Game.items[Game.slotTable[Game.selectedSlot[Game.currentIndex]][slot + 7]][3], 0);
                    } else {
                        Game.drawPanel(Layout.slotsX + Layout.slotStep * slot - 2, Layout.slotsY - 2, Layout.slotBoxWidth, Layout.slotBoxHeight, 0, 0, 0, 0, 0, 8982912, 0);
                    }
                    Game.iconSprites.draw(Game.graphics, Game.tileTable[Game.slotTable[Game.selectedSlot[Game.currentIndex]][slot + 2]][2], Layout.slotsX + Layout.slotStep * slot, Layout.slotsY - 2, 0);
                    Game.sprites[31].setPalette(1);
                    Game.sprites[31]
                            .draw(Game.graphics, Game.items[Game.slotTable[Game.selectedSlot[Game.currentIndex]][slot + 7]][1], Layout.slotsX + Layout.slotStep * slot + Layout.slotIconOffset + 14,
                                    Layout.slotsY - (Layout.slotRowStep >> 2) + (int) (Layout.scaleY * 9.0F), 0);
                    if (Game.levelSlots[Game.selectedSlot[Game.currentIndex]][slot] == 0) {
                        // This ends up holding only the state of the last top-row slot that was
                        // drawn, slot 2.
                        Game.slotEmpty = true;
                        Game.sprites[31].setPalette(1);
                        Game.sprites[31].draw(Game.graphics, 25, Layout.slotsX + Layout.slotStep * slot + Layout.slotIconOffset, Layout.slotsY, 0);
                    } else {
                        Game.slotEmpty = false;
                    }
                }
                for (int slot = 0; slot < 2; slot++) {
                    if (Game.levelSlots[Game.selectedSlot[Game.currentIndex]][slot + 3] != 0) {
                        Game.drawPanel(Layout.slotsX + Layout.slotStep * slot + (Layout.slotStep >> 1) - 2, Layout.slotsY + Layout.slotRowStep - 2, Layout.slotBoxWidth, Layout.slotBoxHeight, 0, 0, 0, 0,
                                Game.items[Game.slotTable[Game.selectedSlot[Game.currentIndex]][slot + 10]][4], Game.items[Game.slotTable[Game.selectedSlot[Game.currentIndex]][slot + 10]][3], 0);
                    } else {
                        Game.drawPanel(Layout.slotsX + Layout.slotStep * slot + (Layout.slotStep >> 1) - 2, Layout.slotsY + Layout.slotRowStep - 2, Layout.slotBoxWidth, Layout.slotBoxHeight, 0, 0, 0, 0, 0, 8982912, 0);
                    }
                    Game.iconSprites.draw(Game.graphics, Game.tileTable[Game.slotTable[Game.selectedSlot[Game.currentIndex]][slot + 5]][2], Layout.slotsX + Layout.slotStep * slot + (Layout.slotStep >> 1),
                            Layout.slotsY + Layout.slotRowStep - 2, 0);
                    Game.sprites[31].setPalette(1);
                    Game.sprites[31]
                            .draw(Game.graphics, Game.items[Game.slotTable[Game.selectedSlot[Game.currentIndex]][slot + 10]][1], Layout.slotsX + Layout.slotStep * slot + Layout.slotStep + 8,
                                    Layout.slotsY + Layout.slotRowStep + 3, 0);
                    if (Game.levelSlots[Game.selectedSlot[Game.currentIndex]][slot + 3] == 0) {
                        Game.sprites[31].setPalette(1);
                        Game.sprites[31].draw(Game.graphics, 25, Layout.slotsX + Layout.slotStep * slot + Layout.slotStep, Layout.slotsY + Layout.slotRowStep, 0);
                    }
                }
                Game.fonts[1].setPalette(0);
                Ui.drawText(Game.slotTable[Game.selectedSlot[Game.currentIndex]][1], 1, 160, Layout.levelNameY, 17);
            } else if (numSlots == 1) {
                if (Game.isHuman) {
                    Game.pendingFlags[Game.currentIndex] = true;
                    Game.selectedSlot[Game.currentIndex] = Game.pendingLevel;
                }
                Menu.swapGraphics();
                Menu.drawOverlay(Game.graphics, Util.text(302), 4, true, true);
                int shiftX = (int) (Layout.scaleX * 10.0F);
                int shiftY = (int) (Layout.scaleY * 11.0F);
                int growWidth = (int) (Layout.scaleX * 18.0F);
                Game.drawPanel(Layout.panelX - shiftX, Layout.panelY + shiftY, Layout.panelWidth + growWidth, Layout.panelHeight, 0, 0, 0, 0, 8974079, 294843, 8974079);
                int titleWidth = Game.menuSprites.frameWidth(14);
                Game.menuSprites.draw(Game.graphics, 14, 160 - (titleWidth >> 1), Layout.panelY, 0);
            }
            boolean ready = false;
            // The two modes read the test the opposite way. With numSlots 0 this block treats an
            // empty first slot as ready, while the selection test further down needs a filled
            // first slot. With numSlots 1 a level marked done is ready here, but only a level not
            // yet done can be chosen below.
            if (numSlots == 0) {
                if (Game.levelSlots[Game.selectedSlot[Game.currentIndex]][0] == 0) {
                    ready = true;
                } else {
                    ready = false;
                }
            } else if (numSlots == 1) {
                ready = Game.levelDone[Game.selectedSlot[Game.currentIndex]];
            }
            if (ready) {
                if (numSlots == 0) {
                    Game.fonts[1].setPalette(0);
                    Game.drawString(Util.text(371), 1, Layout.statusTextX, Layout.statusTextY, 20);
                    Game.levelSprites.draw(Game.graphics, Game.selectedSlot[Game.currentIndex], Layout.previewX, Layout.previewY, 0);
                    Game.fonts[0].setPalette(1);
                    Game.drawString(Util.text(402) + Game.formatRecord(Game.records[Game.selectedSlot[Game.currentIndex]][0]), 0, Layout.infoTextX, Layout.infoTextY, 17);
                } else if (numSlots == 1) {
                    int textShift = (int) (Layout.scaleY * 13.0F);
                    Game.iconSprites.draw(Game.graphics, Game.levelRows[Game.selectedSlot[Game.currentIndex]][4], 160 - (Game.iconSprites.frameHeight(Game.levelRows[Game.selectedSlot[Game.currentIndex]][4]) >> 2) + Layout.itemIconShiftX,
                            Layout.itemIconY + Layout.itemIconShiftY, 0);
                    Game.fonts[1].setPalette(0);
                    Game.drawString(Util.text(371), 1, Layout.infoTextX, Layout.infoTextY + textShift + Layout.infoTextShiftY, 17);
                }
            } else {
                if (numSlots == 0) {
                    Game.levelSprites.draw(Game.graphics, Game.selectedSlot[Game.currentIndex], Layout.thumbX, Layout.thumbY, 0);
                    // Progress appears to be counted out of 25, so 5 gives 5 * 100 / 25 = 20%.
                    // Integer division rounds down.
                    int percent = Game.progressOf(Game.selectedSlot[Game.currentIndex]) * 100 / 25;
                    Game.fonts[0].setPalette(1);
                    Game.drawString(new StringBuffer().append(percent).append("%").toString(), 0, 160, Layout.barY + 2, 17);
                } else if (numSlots == 1) {
                    int textShift = (int) (Layout.scaleY * 13.0F);
                    Game.fonts[1].setPalette(0);
                    Game.iconSprites.draw(Game.graphics, Game.levelRows[Game.selectedSlot[Game.currentIndex]][4], 160 - (Game.iconSprites.frameHeight(Game.levelRows[Game.selectedSlot[Game.currentIndex]][4]) >> 2) + Layout.itemIconShiftX, Layout.itemIconY + Layout.itemIconShiftY,
                            0);
                    Ui.drawText(Game.levelRows[Game.selectedSlot[Game.currentIndex]][1], 1, Layout.infoTextX, Layout.infoTextY + textShift + Layout.infoTextShiftY, 17);
                }
            }
            if (numSlots == 0) {
                Menu.restoreGraphics();
            } else if (numSlots == 1) {
                Menu.restoreGraphics();
            }
            Game.pendingFlags[Game.currentIndex + 1] = false;
        }
        if (Game.pendingFlags[Game.currentIndex] || Game.fullRedraw) {
            Game.pendingFlags[Game.currentIndex] = false;
            // Each level takes four frames in the map sprite sheet, starting at frame 7, so level
            // 2 maps to (2 << 2) + 7 = 15. The map loop below steps the frame by 4 for the same
            // reason.
            Game.mapFrame = (Game.selectedSlot[Game.currentIndex] << 2) + 7;
            Menu.flushBuffer();
        }
        if (Game.viewMode == 0) {
            // Each arrow area is flushed under its own clip, and the full 320x240 clip is restored
            // before anything else is drawn, so the flush does not reach the rest of the screen.
            Clip.set(Layout.leftArrowClipX, Layout.arrowsY + Layout.arrowsShiftY, 26, 26);
            Menu.flushBuffer();
            Clip.set(0, 0, 320, 240);
            Clip.set(Layout.rightArrowClipX, Layout.arrowsY + Layout.arrowsShiftY, 26, 26);
            Menu.flushBuffer();
            Clip.set(0, 0, 320, 240);
            drawScrollArrow(false, Layout.leftArrowX, Layout.arrowsY + Layout.arrowsShiftY);
            drawScrollArrow(true, Layout.rightArrowX, Layout.arrowsY + Layout.arrowsShiftY);
        } else if (Game.viewMode == 1) {
            Clip.set(110, 70, 140, 54);
            Menu.flushBuffer();
            Clip.set(0, 0, 320, 240);
            int mapX = (int) (Layout.scaleX * 23.0F) + 30;
            int mapY = (int) (Layout.scaleY * 29.0F);
            int frame = 7;
            for (int level = 0; level < Game.levelRows.length; level++) {
                boolean done;

                if (done = Game.levelDone[level]) {
                    Game.menuSprites.draw(Game.graphics, frame + 3, 0, mapX, mapY, 0);
                } else {
                    Game.menuSprites.draw(Game.graphics, frame + 2, 0, mapX, mapY, 0);
                }
                frame += 4;
            }
            if (Game.levelDone[Game.selectedSlot[Game.currentIndex]]) {
                // Alternating frameCounter % 2 makes the selected level's marker blink between two
                // frames.
                Game.menuSprites.draw(Game.graphics, Game.mapFrame + 1, Game.frameCounter % 2, mapX, mapY, 0);
            } else {
                Game.menuSprites.draw(Game.graphics, Game.mapFrame, Game.frameCounter % 2, mapX, mapY, 0);
            }
            int arrowShiftY = (int) (Layout.scaleY * 15.0F);
            int arrowInset = (int) (Layout.scaleX * 16.0F);
            Game.graphics.setColor(294843);
            Game.graphics.fillRect(258, Layout.arrowsY + Layout.arrowsShiftY + arrowShiftY, 26, 26);
            Game.graphics.fillRect(25, Layout.arrowsY + Layout.arrowsShiftY + arrowShiftY, 30, 26);
            drawScrollArrow(false, Layout.leftArrowX + arrowInset - 10, Layout.arrowsY + Layout.arrowsShiftY + arrowShiftY);
            drawScrollArrow(true, Layout.rightArrowX - arrowInset, Layout.arrowsY + Layout.arrowsShiftY + arrowShiftY);
        }
        boolean ready = false;
        if (numSlots == 0) {
            if (Game.levelSlots[Game.selectedSlot[Game.currentIndex]][0] == 0) {
                ready = false;
            } else {
                ready = true;
            }
        } else if (numSlots == 1) {
            // pendingLevel remembers an unfinished selection so the next numSlots 1 redraw reopens
            // it; 0 is stored when the selected level is already done.
            if (!(ready = Game.levelDone[Game.selectedSlot[Game.currentIndex]])) {
                Game.pendingLevel = (byte) Game.selectedSlot[Game.currentIndex];
            } else {
                Game.pendingLevel = 0;
            }
        }
        if (numSlots == 0) {
            // A selection is confirmed only when a slot is filled; the chosen level is written to
            // saveData[1] before the link is followed.
            if (Game.handleSelection(Game.currentIndex, Game.slotTable.length, 13, 14, true) && ready) {
                Game.saveData[1] = (byte) Game.selectedSlot[Game.currentIndex];
                Menu.followLink(0);
            }
        } else if (numSlots == 1 && Game.handleSelection(Game.currentIndex, Game.levelRows.length, 13, 14, true) && !ready) {
            Game.saveData[1] = (byte) Game.selectedSlot[Game.currentIndex];
            Menu.followLink(0);
        }
        // Any navigation key marks the panel for a redraw on the next call.
        if (Game.keys[13] < 0 || Game.keys[5] < 0 || Game.keys[14] < 0 || Game.keys[7] < 0) {
            Game.pendingFlags[Game.currentIndex + 1] = true;
            System.gc();
        }
        // Back plays a sound only when sound is on; the return itself always happens.
        if (Game.keys[18] < 0) {
            if (Game.soundEnabled) {
                Game.playSound(15, 0, 1);
            }
            Menu.goBack();
        }
    }

    private static void drawResultsScreen() {
        // The frame and panel are drawn once into the swapped buffer, and the jingle is armed
        // here; it plays at most once, when the first entry is drawn below.
        if (Game.isHuman) {
            Menu.swapGraphics();
            Menu.drawOverlay(Game.graphics, Util.text(390), 13, false, true);
            Game.drawPanel(160 - (Layout.resultPanelWidth >> 1), Layout.resultPanelY, Layout.resultPanelWidth, Layout.resultPanelHeight, 0, 0, 0, 0, 8974079, 294843, 0);
            Menu.restoreGraphics();
            Game.jinglePending = true;
        }
        // With no unlocks recorded at all there is nothing to show, so the screen is left right
        // away.
        if (Game.unlocks == null) {
            if (Game.screenId() == 200) {
                Ui.setState(55);
                return;
            }
            resetLevel();
            return;
        }
        // An empty category is skipped one call at a time: the category advances and the page
        // resets, and nothing is drawn this call. Category 4 is the last, so an empty category 4
        // leaves the screen instead.
        if (Game.unlocks[Game.unlockCategory] == null) {
            if (Game.unlockCategory == 4) {
                if (Game.screenId() == 200) {
                    Ui.setState(55);
                    return;
                }
                resetLevel();
                return;
            }
            Game.unlockCategory++;
            Game.unlockPosition = 0;
            return;
        }
        Menu.flushBuffer();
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
        Game.fonts[1].setPalette(1);
        Game.drawString(Util.text(403), 1, 160, Layout.resultTitleY, 17);
        Game.drawWrappedString(Game.wrapText(Util.text(404 + Game.unlockCategory), 1, 320), 1, 160, Layout.resultSubtitleY, 17);
        if (Game.unlockCategory != 2 && Game.unlockCategory != 4) {
            Game.drawBackground(Layout.backdropX, Layout.backdropY);
        }
        // Entries are filled front to back by addSlot, so the first -1 marks the end of the list;
        // a full list of 10 has no -1 and the loop stops at the array length instead.
        for (int entry = 0; entry < Game.unlocks[Game.unlockCategory].length && Game.unlocks[Game.unlockCategory][entry] != -1; entry++) {
            // Only the entry at unlockPosition is drawn, one per page; every valid entry is still
            // counted in total so the page arrows know whether a next page exists.
            if (entry >= Game.unlockPosition && entry < Game.unlockPosition + 1) {
                // each entry packs a group index in the high half and an index in the low half
                int group = Game.unlocks[Game.unlockCategory][entry] >> 16;
                int index = Game.unlocks[Game.unlockCategory][entry] & 0xffff;
                if (Game.unlockCategory == 0) {
                    name = Util.text(Game.slotTable[index][1]);
                    detail = "";
                    spriteSet = 25;
                    frame = index + 0;
                    detailX = 160;
                    detailY = Layout.levelTextY;
                    detailAnchor = 17;
                    iconX = 160;
                    iconY = Layout.levelIconY;
                } else if (Game.unlockCategory == 1) {
                    name = Util.text(Game.tileTable[Game.slotTable[group][index + 2]][1]);
                    detail = Util.text(Game.items[Game.slotTable[group][index + 7]][0]);
                    detailX = Layout.detailTextX;
                    detailY = Layout.itemRowY + shown * Layout.rowStep;
                    detailAnchor = 20;
                    spriteSet = 33;
                    frame = Game.tileTable[Game.slotTable[group][index + 2]][3];
                    iconX = Layout.unlockIconX;
                    iconY = detailY + Layout.unlockIconShiftY;
                } else if (Game.unlockCategory == 2) {
                    String wrapped;
                    // Text wrapped to the layout width is split at its first newline (character
                    // 10): the first line becomes the name and the rest the detail.
                    if ((wrapped = Game.wrapText(Util.text(Game.bonuses[index][3]), 0, Layout.wrapWidth)).indexOf(10) > -1) {
                        detail = wrapped.substring(wrapped.indexOf(10) + 1, wrapped.length());
                        name = wrapped.substring(0, wrapped.indexOf(10));
                    } else {
                        detail = "";
                        name = wrapped;
                    }
                    detailX = 160;
                    detailY = Layout.nameY + Layout.lineGap;
                    detailAnchor = 17;
                    spriteSet = Game.bonuses[index][2];
                    frame = 0;
                    iconX = 160;
                    iconY = Layout.backdropY;
                } else if (Game.unlockCategory == 3) {
                    name = Util.text(Game.categoryNames[group]);
                    detail = Util.text(Game.categoryTexts[group][index]);
                    detailX = Layout.detailTextX;
                    detailY = Layout.categoryRowY + shown * Layout.rowStep;
                    detailAnchor = 20;
                    spriteSet = 31;
                    frame = Game.categoryIcons[group];
                    iconX = Layout.categoryIconX;
                    iconY = detailY + Layout.categoryIconShiftY;
                } else if (Game.unlockCategory == 4) {
                    name = Util.text(Awards.table[index][0]);
                    detail = "";
                    detailX = 160;
                    detailY = Layout.awardTextY;
                    detailAnchor = 17;
                    spriteSet = Awards.table[index][1];
                    frame = 0;
                    // Centres the sprite horizontally; subtraction binds tighter than the shift,
                    // so a 40-pixel-wide frame gives (320 - 40) >> 1 = 140.
                    iconX = 320 - Game.sprites[spriteSet].frameWidth(0) >> 1;
                    iconY = Layout.awardIconY;
                }
                Game.fonts[0].setPalette(1);
                Game.fonts[0].setPalette(0);
                Clip.set(0, 0, 320, Layout.contentClipHeight);
                if (Game.unlockCategory == 0) {
                    Game.levelSprites.draw(Game.graphics, frame, iconX, iconY, 0);
                } else if (Game.unlockCategory == 1) {
                    Clip.set(0, 0, 320, Layout.iconClipHeight);
                    Game.iconSprites.draw(Game.graphics, frame, iconX, iconY - 12, 0);
                } else if (Game.unlockCategory == 3) {
                    Clip.set(0, 0, 320, Layout.iconClipHeight);
                    Game.sprites[spriteSet].setPalette(1);
                    Game.sprites[spriteSet].draw(Game.graphics, frame, iconX, iconY, 0);
                } else if (Game.unlockCategory == 4) {
                    Game.sprites[spriteSet].draw(Game.graphics, frame, iconX + 27, iconY + 15, 0);
                } else {
                    Game.sprites[spriteSet].draw(Game.graphics, frame, iconX + 10, iconY, 0);
                }
                Game.graphics.setColor(16777215);
                // A category 2 entry that fits on one short line (no detail, under 11 characters)
                // gets its label box and name moved down to sit centred, instead of leaving a
                // blank detail row.
                if (detail.length() <= 0 && name.length() < 11 && Game.unlockCategory == 2) {
                    Game.graphics.fillRect(160 - (Layout.labelWidth >> 1), Layout.labelY + 16, Layout.labelWidth, Layout.labelHeight);
                } else {
                    Game.graphics.fillRect(160 - (Layout.labelWidth >> 1), Layout.labelY, Layout.labelWidth, Layout.labelHeight);
                }
                if (detail.length() <= 0 && name.length() < 11 && Game.unlockCategory == 2) {
                    Game.fonts[1].setPalette(0);
                    Game.drawString(name, 1, 160, Layout.nameY + 5, 17);
                } else {
                    Game.fonts[1].setPalette(0);
                    Game.drawString(name, 1, 160, Layout.nameY - 12, 17);
                }
                if (Game.unlockCategory == 2 && detail.length() > 0) {
                    Game.graphics.setColor(16777215);
                    Game.graphics.fillRect(160 - (Layout.labelWidth >> 1), Layout.labelY + Layout.lineGap + 2, Layout.labelWidth, Layout.labelHeight);
                    Game.drawString(detail, 1, detailX, detailY - 9, detailAnchor);
                } else {
                    Game.drawString(detail, 0, detailX, detailY, detailAnchor);
                }
                Clip.set(0, 0, 320, 240);
                shown++;
            }
            total++;
        }
        if (Game.jinglePending && Game.soundEnabled) {
            Game.playSound(23, 0, 1);
            Game.jinglePending = false;
        }
        if (Game.unlockPosition > 0) {
            drawScrollArrow(false, Layout.pageArrowLeftX, Layout.pageArrowY);
        }
        if (Game.unlockPosition + 1 < total) {
            drawScrollArrow(true, 315, Layout.pageArrowY);
        }
        // Confirm keys move on to the next category, and after the last category (4) leave the
        // results screen; the target depends on the view mode and the current screen id.
        if (Game.keys[15] < 0 || Game.keys[19] < 0 || Game.keys[6] < 0) {
            if (Game.unlockCategory == 4) {
                if (Game.viewMode == 1) {
                    Ui.setState(61);
                    Game.currentIndex = 1;
                    Game.returnState = 27;
                } else if (Game.screenId() == 200) {
                    Ui.setState(55);
                } else {
                    resetLevel();
                }
            } else {
                Game.unlockCategory++;
                Game.unlockPosition = 0;
            }
        }
        // Left keys step back one page and never go below 0; otherwise right keys step forward
        // only while another entry remains, so unlockPosition stays within 0 to total - 1.
        if (!(Game.keys[11] < 0 || Game.keys[3] < 0)) {
            if ((!(Game.keys[12] < 0 || Game.keys[9] < 0)) || Game.unlockPosition + 1 >= total) {
                return;
            } else Game.unlockPosition++;
        } else {
            if (Game.unlockPosition > 0) {
                Game.unlockPosition--;
                return;
            }
            return;
        }
    }

    static final void randomizeOffsets() {
        // Every one of the five offset rows gets a fresh value in each column, one drawn from 0 to
        // 2048 and one from 0 to 50.
        for (int i = 0; i < 5; i++) {
            Game.offsets[i][0] = Util.randomRange(0, 2048);
            Game.offsets[i][1] = Util.randomRange(0, 50);
        }
    }

    static void addSlot(int category, int value) {
        // The five category lists are created lazily. A new list has 10 entries, all set to -1,
        // and -1 means free.
        if (Game.unlocks == null) {
            Game.unlocks = new int[5][];
        }
        if (Game.unlocks[category] == null) {
            Game.unlocks[category] = new int[10];
            for (int i = 0; i < Game.unlocks[category].length; i++) {
                Game.unlocks[category][i] = -1;
            }
        }
        // store in the first free (-1) entry; a full list drops the value
        for (int i = 0; i < Game.unlocks[category].length; i++) {
            if (Game.unlocks[category][i] == -1) {
                Game.unlocks[category][i] = value;
                return;
            }
        }
    }
}
