import javax.microedition.lcdui.Image;

public final class GameScreens {

    static void updateProgress() {
        int previousLevel = Game.level;
        // Sets levelUp only when the recomputed level is strictly above the previous one, so a
        // call with unchanged experience clears the flag.
        Game.levelUp = (Game.level = Game.levelForExperience(Game.experience)) > previousLevel;
        int barSpan = 320 - Layout.progressBarLeft;
        // Level 30 is the cap; the bar keeps using the 29-to-30 band there, so levelThresholds
        // needs at least 30 entries and level must be at least 1 for tier - 1 to be a valid index.
        int tier = Game.level < 30 ? Game.level : 29;
        int barWidth;
        // Fraction of the current band filled, scaled to the bar span. Example: progressBarLeft
        // 120 gives a span of 200; thresholds 100 and 300 with experience 150 give 200 * 50 / 200
        // = 50 pixels.
        Game.progressBarWidth = barWidth = barSpan * (Game.experience - Game.levelThresholds[tier - 1])
                / (Game.levelThresholds[tier] - Game.levelThresholds[tier - 1]);
        // Rank is the index of the first rank level still above the current level; at the cap it
        // is one past the last index.
        if (Game.level != 30) {
            // If level reaches or passes every rank level below 30, no entry matches and rank
            // keeps its old value.
            for (int i = 0; i < Game.rankLevels.length; i++) {
                if (Game.level < Game.rankLevels[i]) {
                    Game.rank = i;
                    break;
                }
            }
        } else {
            Game.rank = Game.rankLevels.length;
        }

        applyProgress();
        Game.refreshProgressDisplay();
    }

    // Stat bar: the span between the two values is coloured, the rest past the larger value is blacked out.
    private static void drawBar(int firstValue, int secondValue, int stat, int x, int y) {
        short[] stats;
        // The upgrade entries are offset by one from the stat index. Most stats scale by percent,
        // for example base 200 with 3 steps of 5 gives 200 * 115 / 100 = 230.
        int maxValue = (stats = Game.baseStats[Game.selection[0]])[stat]
                * (100 + Game.upgradeLevels[stat + 1] * Game.upgradeSteps[stat + 1]) / 100;
        // Stat 1 adds its upgrade steps as a flat amount instead of a percentage.
        if (stat == 1) {
            maxValue = stats[stat] + Game.upgradeLevels[stat + 1] * Game.upgradeSteps[stat + 1];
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
            Game.graphics.setColor(0);
            Game.graphics.fillRect(endX, y + 1, barRight - endX, Layout.statBarHeight - 1);
        }

        // Equal values leave no coloured span, and no zero-width rect is drawn.
        if (startOffset < endOffset) {
            Game.graphics.setColor(color);
            Game.graphics.fillRect(startX, y + 1, endX - startX, Layout.statBarHeight - 1);
        }
    }

    /**
     * Advances the experience bar by 4 pixels per call and returns true once it reaches the target
     * width for the current experience.
     */
    private static boolean advanceAnimation() {
        int barSpan = 320 - Layout.progressBarLeft;
        int tier = Game.level < 30 ? Game.level : 29;
        int targetWidth = barSpan * (Game.experience - Game.levelThresholds[tier - 1])
                / (Game.levelThresholds[tier] - Game.levelThresholds[tier - 1]);
        // progressExperience follows the bar width back into experience units inside the current
        // band, so the shown number counts up together with the bar.
        Game.progressBarWidth += 4;
        Game.progressExperience = (Game.progressBarWidth * (Game.levelThresholds[tier] - Game.levelThresholds[tier - 1])) / barSpan;
        // The bar overran the span on the previous step, so the animation rolls over into the next
        // level. At level 30 the bar is left full rather than reset.
        if (Game.progressBarWidth - 4 >= barSpan && Game.level < 30) {
            Game.level++;
            Game.levelChanged = true;
            if (Game.level < 30) {
                Game.progressBarWidth = 0;
            }

            Game.levelUp = true;
        }

        // Clamping to the target stops the animation on the exact computed width and shows the
        // real experience in place of the rounded one.
        if (Game.progressBarWidth >= targetWidth) {
            Game.progressBarWidth = targetWidth;
            Game.progressExperience = Game.experience - Game.levelThresholds[tier - 1];
            // A target that fills the span exactly counts as a level-up here, because no later
            // call would pass the overrun check above.
            if (Game.progressBarWidth == barSpan && Game.level < 30) {
                Game.level++;
                Game.levelChanged = true;
                if (Game.level < 30) {
                    Game.progressBarWidth = 0;
                }

                Game.levelUp = true;
            }

            return true;
        } else {
            return false;
        }
    }

    private static void drawStatusScreen() {
        if (Game.fullRedraw || Game.screenEntered || Game.menuDirty[Game.menuDepth]) {
            if (Game.screenEntered) {
                // A negative stored selection means nothing has been chosen yet, so the cursor
                // starts at the first item.
                if (Game.selection[4] < 0) {
                    Game.menuCursor[Game.menuDepth] = 0;
                } else {
                    Game.menuCursor[Game.menuDepth] = Game.selection[4];
                }
            }

            ScreenManager.beginRedraw();
            ScreenManager.drawTitle(Game.graphics, Texts.get(307), 10, true, true);
            Game.drawPanel(Layout.itemPanelX, Layout.itemPanelY - 5, Layout.itemPanelWidth, Layout.itemPanelHeight, Layout.itemInnerX,
                    Layout.itemInnerY - 5, Layout.itemInnerWidth, Layout.itemInnerHeight, 294843, 294843, 8974079);
            Game.fonts[1].setPalette(0);
            Ui.drawTextById(Tables.items[Game.menuCursor[Game.menuDepth]][0], 1, 160, Layout.itemNameY, 17);
            int spriteIndex = Tables.items[Game.menuCursor[Game.menuDepth]][1];
            int imageX = 220 - (Game.sprites[spriteIndex].getFrameWidth(0) >> 1) - 30;
            Game.sprites[spriteIndex].setPalette(0);
            // An item whose state is 0 draws with palette 1 and shows the unlock requirement in
            // place of its description.
            if (Game.itemStates[Game.menuCursor[Game.menuDepth]] == 0) {
                Game.sprites[spriteIndex].setPalette(1);
            }

            // The clip keeps the item image inside the panel area; the full 320x240 clip is
            // restored right after.
            Renderer.setClip(0, 0, 320, Layout.itemClipHeight);
            Game.sprites[spriteIndex].draw(Game.graphics, 0, imageX, Layout.itemImageY, 0);
            Renderer.setClip(0, 0, 320, 240);
            Game.fonts[1].setPalette(2);
            if (Game.itemStates[Game.menuCursor[Game.menuDepth]] == 0) {
                Game.itemLocked = true;
                Game.fonts[0].setPalette(1);
                Game.drawString(new StringBuffer()
                        .append(Texts.get(402)).append(" ")
                        .append(Tables.items[Game.menuCursor[Game.menuDepth]][3]).toString(),
                        0, 160, Layout.itemInfoY, 3);
            } else {
                Game.itemLocked = false;
                Game.fonts[0].setPalette(1);
                Ui.drawWrapped(Ui.wrap(Texts.getDescription(Tables.items[Game.menuCursor[Game.menuDepth]][2]),
                        0, Layout.itemInfoWidth), 0, 160, Layout.itemInfoY, 3);
            }

            Game.menuDirty[Game.menuDepth] = false;
            ScreenManager.endRedraw();
            ScreenManager.refresh();
        }

        // Runs every frame, apart from the full redraw above, so the arrows can animate.
        ScreenManager.refresh();
        int arrowShift = (int) (Layout.scale * 8.0F);
        drawScrollArrow(false, Layout.leftArrowX - arrowShift, Layout.arrowY);
        drawScrollArrow(true, Layout.rightArrowX - arrowShift, Layout.arrowY);
        if (Game.handleListKeys(Game.menuDepth, Tables.items.length, 13, 14, true)) {
            int selected = Game.menuCursor[Game.menuDepth];
            // Only items whose state is not 0 can be picked. Choosing one records it, marks its
            // state as 2 and saves before leaving the screen.
            if (Game.itemStates[selected] != 0) {
                Game.selection[4] = (byte) selected;
                Game.itemStates[selected] = 2;
                Ui.saveProgress();
                ScreenManager.goBack();
            }
        }

        if (Game.keyStates[18] < 0) {
            if (Game.soundEnabled) {
                Game.playSound(15, 0, 1);
            }

            ScreenManager.goBack();
        }
    }

    private static void updateScore() {
        // Course 5 pays a prize only for first place; other courses pay for the top three.
        // Otherwise the earlier raceResults value is added unchanged.
        if (Game.courseIndex == 5) {
            if (Game.finishPosition == 0) {
                Game.raceResults[0][1] = Game.prizeTable[Game.courseIndex][Game.finishPosition];
            }
        } else if (Game.finishPosition < 3) {
            Game.raceResults[0][1] = Game.prizeTable[Game.courseIndex][Game.finishPosition];
        }

        Game.prizeMoney += Game.raceResults[0][1];
        // Money is capped at 999999.
        if ((Game.money += Game.prizeMoney) > 999999) {
            Game.money = 999999;
        }
    }

    private static void drawScrollArrow(boolean right, int x, int y) {
        int frame = right ? 11 : 9;
        if (Game.atRightEnd) {
            frame = right ? 12 : 9;
        }

        if (Game.atLeftEnd) {
            frame = right ? 11 : 10;
        }

        int bounce;
        // frameCount % 6 - 3 runs -3..2, and flipping the non-positive values gives a bounce of
        // 3,2,1,0,1,2 pixels.
        if ((bounce = Game.frameCount % 6 - 3) <= 0) {
            bounce = -bounce;
        }

        // The arrow at the end of the list in its own direction stays still; the left arrow moves
        // right and the right arrow moves left.
        if (right) {
            if (Game.atRightEnd) {
                bounce = 0;
            }

            Game.sprites[47].draw(Game.graphics, frame, x - (bounce + Game.arrowOffset), y, 0);
        } else {
            if (Game.atLeftEnd) {
                bounce = 0;
            }

            Game.sprites[47].draw(Game.graphics, frame, x + (bounce + Game.arrowOffset), y, 0);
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

        // Spread the tightly packed rows out to the wider stride, bottom row first.
        for (int y = height - 1; y >= 0; y--) {
            shift -= rowGap;
            int rowOffset = y * width;
            for (int x = 0; x < width; x++) {
                imagePixels[rowOffset + shift + x] = imagePixels[rowOffset + x];
                imagePixels[rowOffset + x] = 0;
            }
        }
    }

    private static void checkUnlocks() {
        // Slots s below 2 and bf 0 are never unlocked here.
        for (int s = 2; s < Game.unlockStates.length; s++) {
            for (int bf = 1; bf < Game.unlockStates[s].length; bf++) {
                for (int mode = 0; mode < Game.unlockStates[s][bf].length; mode++) {
                    // A slot unlocks only once the level is strictly greater than its unlock
                    // level. All modes open together, but the unlock is recorded and counted once,
                    // on mode 0.
                    if (Game.level > Game.unlockLevels[s][bf]) {
                        if (Game.unlockStates[s][bf][mode] == 0) {
                            Game.unlockStates[s][bf][mode] = 1;
                            if (mode == 0) {
                                // The key packs s into the high 16 bits and bf into the low bits,
                                // so bf must fit in 16 bits.
                                recordUnlock(3, (s << 16) + bf);
                                Game.unlockCount++;
                            }
                        }
                    }
                }
            }
        }
    }

    private static void drawResultsList(int selectedIndex) {
        int subj = Game.selection[0];
        if (Game.screenEntered || Game.forceRedraw) {
            ScreenManager.beginRedraw();
            int slotX = Layout.menuStartX - 15;
            if (Game.screenId != 29) {
                ScreenManager.drawTitle(Game.graphics, Texts.get(308), 12, false, true);
            } else {
                Game.headerSprite.draw(Game.graphics, 5, Layout.headerX, Layout.headerY, 0);
                Game.frameSprite.draw(Game.graphics, 4, 0, Layout.frameTopY, 0);
            }

            for (int i = 0; i < 5; i++) {
                Game.drawPanel(slotX, Layout.slotY, 40, Layout.slotHeight, 0, 0, 0, 0, 8974079, 294843, 0);
                slotX += Layout.slotSpacing;
            }

            // A selectedIndex equal to menuIcons.length is the extra last entry, and it shows no
            // stats panel.
            if (selectedIndex != Game.menuIcons.length && Game.screenId != 29) {
                Game.drawPanel(Layout.statsPanelX, Layout.statsPanelY, Layout.statsPanelWidth, Layout.statsPanelHeight,
                        0, 0, 0, 0, 8974079, 294843, 0);
                Game.drawPanel(Layout.captionPanelX, Layout.captionPanelY, Layout.captionPanelWidth, Layout.captionPanelHeight,
                        0, 0, 0, 0, 8974079, 16777215, 0);
                short[] stats = Game.baseStats[Game.selection[0]];
                Ui.computeBonuses(Game.previewBonuses, Game.pendingUpgrades);
                Ui.computeBonuses(Game.currentBonuses, Game.upgrades[subj]);
                int rowY = Layout.statsStartY;
                Game.fonts[1].setPalette(1);
                Game.drawString(formatMoney(Game.money), 1, 160, Layout.moneyY, 17);

                for (int stat = 0; stat < 4; stat++) {
                    Game.fonts[0].setPalette(1);
                    // With metric units, stat 2 uses its own label text.
                    if (Game.metricUnits && stat == 2) {
                        Game.drawTextById(355, 0, Layout.statLabelX, rowY, 24, false);
                    } else {
                        Game.drawTextById(Tables.statLabelIds[stat], 0, Layout.statLabelX, rowY, 24, false);
                    }

                    Game.graphics.setColor(16777215);
                    // White background for the bar; drawBar then covers it with the coloured
                    // difference and black.
                    Game.graphics.fillRect(Layout.statBarX, rowY + 1, Layout.statBarWidth, Layout.statBarHeight - 1);
                    Game.drawString(":", 0, Layout.statLabelX + 1, rowY, 20);
                    if (Game.screenId == 29) {
                        int maxVal = Ui.applyBonus(stats[stat], stat + 1, Game.currentBonuses);
                        int curVal = Ui.applyBonus(stats[stat], stat + 1, Game.previewBonuses);
                        drawBar(maxVal, curVal, stat, Layout.statBarX, rowY);
                        String display;
                        if (stat == 0) {
                            int unitKey = Game.metricUnits ? 23 : 24;
                            // Non-metric values are converted with * 1000 / 1609, for example 200
                            // becomes 124. The highlighted overlay prints the unconverted curVal.
                            int mile = !Game.metricUnits ? curVal * 1000 / 1609 : curVal;
                            Game.drawLabel(new StringBuffer()
                                    .append(mile).append(" ")
                                    .append(Texts.get(unitKey)).toString(),
                                    0, Layout.statValueX, rowY, 20, false);
                            if (maxVal != curVal) {
                                // A changed value is drawn again in a highlight palette. Stat 2
                                // swaps the two palettes because a lower value counts as better
                                // there, which matches drawBar.
                                Game.fonts[0].setPalette(maxVal < curVal ? 3 : 4);
                                Game.drawLabel(new StringBuffer()
                                        .append(curVal).append("").toString(),
                                        0, Layout.statValueX, rowY, 20, false);
                            }
                        } else if (stat == 2) {
                            // Stat 2 is stored in tenths, for example 57 shows as 5.7. Negative
                            // values would print oddly.
                            display = new StringBuffer()
                                    .append(curVal / 10).append(".")
                                    .append(curVal % 10).toString();
                            Game.drawLabel(new StringBuffer()
                                    .append(display).append(" ")
                                    .append(Texts.get(stat + 24)).toString(),
                                    0, Layout.statValueX, rowY, 20, false);
                            if (maxVal != curVal) {
                                Game.fonts[0].setPalette(maxVal < curVal ? 4 : 3);
                                Game.drawLabel(display,
                                        0, Layout.statValueX, rowY, 20, false);
                            }
                        } else if (stat == 1) {
                            display = Format.formatValue(Format.splitValue(curVal)).toString();
                            Game.drawLabel(new StringBuffer()
                                    .append(display).append(" ")
                                    .append(Texts.get(28)).toString(),
                                    0, Layout.statValueX, rowY, 20, false);
                            if (maxVal != curVal) {
                                Game.fonts[0].setPalette(maxVal < curVal ? 3 : 4);
                                Game.drawLabel(new StringBuffer()
                                        .append(display).append("").toString(),
                                        0, Layout.statValueX, rowY, 20, false);
                            }
                        } else {
                            Game.drawLabel(new StringBuffer()
                                    .append(curVal).append(" ")
                                    .append(Texts.get(stat + 24)).toString(),
                                    0, Layout.statValueX, rowY, 20, false);
                            if (maxVal != curVal) {
                                Game.fonts[0].setPalette(maxVal < curVal ? 3 : 4);
                                Game.drawLabel(new StringBuffer()
                                        .append(curVal).append("").toString(),
                                        0, Layout.statValueX, rowY, 20, false);
                            }
                        }
                    }

                    rowY += Layout.statRowSpacing;
                }
            }

            ScreenManager.endRedraw();
        }

        if ((Game.menuDirty[Game.menuDepth] && Game.screenId == 30 || Game.screenEntered) && Game.screenId != 29) {
            ScreenManager.beginRedraw();
            Game.drawBackground(Layout.backgroundX, Layout.backgroundY);
            Renderer.setClip(Layout.previewClipX, Layout.previewClipY, Layout.previewClipWidth, Layout.previewClipHeight);
            Game.drawBackground(Layout.backgroundX, Layout.backgroundY);
            Renderer.setClip(0, 0, 320, 240);
            ScreenManager.endRedraw();
        }

        if (Game.screenId == 30 && (Game.menuDirty[Game.menuDepth] || Game.screenEntered)) {
            ScreenManager.beginRedraw();
        } else if (!Game.overlayActive || Game.overlayDirty || Game.screenEntered || Game.fullRedraw) {
            ScreenManager.refresh();
        }

        if (Game.screenId != 30 || Game.screenEntered || Game.forceRedraw) {
            int totalItems = Game.menuIcons.length + 1;
            int startX = Layout.menuStartX + Game.menuScroll;
            int firstItem;

            // Five visible slots around the selection; a hidden entry widens the range by one.
            for (int curItem = firstItem = selectedIndex - 2; curItem < firstItem + 5; curItem++) {
                // Wraps the index so that the slots before the first entry show the last ones.
                int displayIdx = (totalItems + curItem) % totalItems;
                // When carData[subj][5] is negative, entry 1 is skipped and the window slides
                // forward one so five slots are still filled.
                if (Game.carData[subj][5] < 0 && displayIdx == 1) {
                    firstItem++;
                } else {
                    int itemId;
                    // The last index is the extra entry, which has no icon in menuIcons and draws
                    // frame 21 in its place.
                    if (displayIdx == totalItems - 1) {
                        // The highlight is shown only once the scroll has settled.
                        if (selectedIndex == displayIdx && Game.menuScroll == 0) {
                            Game.sprites[31].setPalette(0);
                        } else {
                            Game.sprites[31].setPalette(1);
                        }

                        Game.sprites[31].draw(Game.graphics, 21, startX, Layout.menuIconY, 0);
                    } else {
                        itemId = Game.menuIcons[displayIdx];
                        if (selectedIndex == displayIdx && Game.menuScroll == 0) {
                            Game.sprites[31].setPalette(0);
                        } else {
                            Game.sprites[31].setPalette(1);
                        }

                        Game.sprites[31].draw(Game.graphics, itemId, startX, Layout.menuIconY, 0);
                    }

                    startX += Layout.slotSpacing;
                }
            }

            Game.fonts[1].setPalette(0);
            if (selectedIndex != totalItems - 1) {
                Game.drawString(Texts.get(Game.menuLabels[selectedIndex]), 1, 160, Layout.captionY, 17);
                // This branch is empty, so an upgrade count above 0 changes nothing here.
                if (selectedIndex != 0 && Game.upgrades[subj][selectedIndex] > 0) {
                }
            } else {
                Game.drawPanel(Layout.captionPanelX, Layout.captionPanelY, Layout.captionPanelWidth, Layout.captionPanelHeight,
                        0, 0, 0, 0, 8974079, 16777215, 0);
                Ui.drawTextById(314, 1, 160, Layout.captionY, 17);
            }
        }

        Game.forceRedraw = false;
        if (Game.screenId == 29) {
            Game.menuDirty[Game.menuDepth] = false;
        }
    }

    static void handleMenuSelect(int mode) {
        Game.confirmPending = false;
        if (Game.screenEntered) {
            // Coming back from screen 33 puts the cursor on entry 4.
            if (Game.previousScreenId == 33) {
                Game.menuCursor[Game.menuDepth] = 4;
            } else if (mode == 1) {
                Game.menuCursor[Game.menuDepth] = 0;
            } else {
                Game.menuCursor[Game.menuDepth] = Game.defaultEventIndex();
            }
        }

        Game.drawEventPreview(Game.menuCursor[Game.menuDepth], mode);
        Game.graphics.setColor(0);
        // Clears behind the side arrows so their animation leaves no traces.
        Game.graphics.fillRect(Layout.sideArrowMargin - 4, 80, 18, 16);
        Game.graphics.fillRect(320 - Layout.sideArrowMargin - 15, 80, 18, 16);
        Game.drawSideArrow(false, Layout.sideArrowMargin, 80);
        Game.drawSideArrow(true, 320 - Layout.sideArrowMargin - 15, 80);
        if (mode == 0) {
            if (Game.handleListKeys(Game.menuDepth, 5, 13, 14, true)
                    && Game.eventStates[Game.selection[1]][Game.menuCursor[Game.menuDepth]] != 0) {
                Game.selection[2] = (byte) Game.menuCursor[Game.menuDepth];
                if (Game.selection[7] == 5) {
                    ScreenManager.advance(1);
                } else {
                    ScreenManager.advance(0);
                }

                Game.eventStates[Game.selection[1]][Game.selection[2]] = 2;
            }
        } else if (mode == 1 && Game.handleListKeys(Game.menuDepth, 7, 13, 14, true)) {
            Game.selection[2] = (byte) Game.menuCursor[Game.menuDepth];
            // In mode 1, picking entry 5 goes down the other branch.
            if (Game.selection[2] == 5) {
                ScreenManager.advance(1);
            } else {
                ScreenManager.advance(0);
            }
        }

        if (Game.keyStates[18] < 0) {
            if (Game.soundEnabled) {
                Game.playSound(15, 0, 1);
            }

            ScreenManager.goBack();
        }
    }

    private static void findNextSlot(int dir) {
        // Acts only when the current slot is empty. It steps in direction dir, wrapping, to the
        // next filled slot in the row; if every other slot is empty, the column stays put.
        if (Game.slots[Game.slotRow][Game.slotColumn] == null) {
            int numSlots = Game.slots[0].length;
            // Adding numSlots keeps the modulo non-negative when dir is -1.
            int next = (Game.slotColumn + numSlots + dir) % numSlots;

            while (next != Game.slotColumn) {
                if (Game.slots[Game.slotRow][next] != null) {
                    Game.slotColumn = next;
                    return;
                }

                next = (next + numSlots + dir) % numSlots;
            }
        }
    }

    private static void drawItemSelect() {
        byte group = Game.selection[1];
        byte eventIndex = Game.selection[2];
        if (Game.screenEntered) {
            if (Game.screenEntered) {
                Game.menuCursor[Game.menuDepth] = 0;
            }

            Game.notEnoughMoney = false;
            // Returning from screen 63 refunds the last purchase so it can be bought again without
            // paying twice.
            if (Game.screenEntered && Game.previousScreenId == 63) {
                Game.money += Game.lastPurchasePrice;
            }

            if (Game.previousScreenId == 40) {
                ScreenManager.beginRedraw();
            } else if (Game.gameMode == 0) {
                byte previewEvent = eventIndex;
                Game.drawEventPreview(previewEvent, 0);
            } else if (Game.gameMode == 1) {
                Game.drawEventPreview(eventIndex, 1);
            }

            Game.sprites[30].draw(Game.graphics, 2, 160, Layout.shopIconY, 2);
            if (Game.previousScreenId == 40) {
                Game.headerSprite.draw(Game.graphics, 7, Layout.headerX, Layout.headerY, 0);
                Game.frameSprite.draw(Game.graphics, 4, 0, Layout.frameTopY, 0);
                Game.frameSprite.draw(Game.graphics, 1, 0, Layout.frameBottomY, 0);
                Game.fonts[1].setPalette(1);
                Game.drawString(Texts.get(365), 1, Layout.hintX, Layout.hintY, 17);
                Game.drawSoftKeys(Texts.get(2), Texts.get(1));
            }

            Game.drawPanel(Layout.dialogX, Layout.dialogY, Layout.dialogWidth, Layout.dialogHeight, Layout.dialogX + 4,
                    Layout.dialogY + 4, Layout.dialogWidth - 8, Layout.dialogHeight - 8, 0, 294843, 8974079);
            Game.sprites[30].draw(Game.graphics, 20, Layout.shopFrameX, Layout.shopCursorY, 0);
            Game.fonts[1].setPalette(1);
            Game.drawString(Texts.get(309), 1, 160, Layout.dialogY + Layout.shopTitleOffset, 17);
            ScreenManager.endRedraw();
            Game.menuDirty[Game.menuDepth] = false;
        }

        ScreenManager.refresh();
        int itemX = Layout.shopItemsX;

        for (int item = 0; item < Tables.prices.length; item++) {
            if (item == Game.menuCursor[Game.menuDepth]) {
                Game.sprites[43].setPalette(0);
            } else {
                Game.sprites[43].setPalette(1);
            }

            Game.sprites[43].draw(Game.graphics, item, itemX, Layout.shopItemsY, 0);
            itemX += Layout.shopItemSpacing;
        }

        Game.fonts[1].setPalette(1);
        Game.drawString(formatMoney(Tables.prices[Game.menuCursor[Game.menuDepth]]), 1, 160, Layout.shopPriceY, 17);
        Game.sprites[30].draw(Game.graphics, 21, Layout.shopItemSpacing * Game.menuCursor[Game.menuDepth] + Layout.shopItemsX,
                Layout.shopCursorY, 0);
        if (Game.notEnoughMoney) {
            Game.drawPanel(Layout.dialogX, Layout.dialogY, Layout.dialogWidth, Layout.dialogHeight, Layout.dialogX + 4,
                    Layout.dialogY + 4, Layout.dialogWidth - 8, Layout.dialogHeight - 8, 0, 294843, 8974079);
            Game.fonts[1].setPalette(1);
            Game.drawWrappedText(Game.wrapText(Texts.get(14), 1, Layout.dialogWidth - (int) (Layout.scale * 5.0F)),
                    1, 160, Layout.dialogY + (Layout.dialogHeight >> 1), 3);
        }

        // Confirming while the warning is shown only dismisses it. A purchase needs money at least
        // equal to the price.
        if (Game.handleListKeys(0, Tables.prices.length, 13, 14, true)) {
            if (Game.notEnoughMoney) {
                Game.notEnoughMoney = false;
                Game.menuCursor[Game.menuDepth] = 0;
            } else if (Game.money < Tables.prices[Game.menuCursor[Game.menuDepth]]) {
                Game.notEnoughMoney = true;
            } else {
                Game.selection[3] = (byte) Game.menuCursor[Game.menuDepth];
                Game.lastPurchasePrice = Tables.prices[Game.menuCursor[Game.menuDepth]];
                Game.money -= Game.lastPurchasePrice;
                // In mode 0, an event in state 1 is moved to state 2 once something is bought for
                // it.
                if (Game.gameMode == 0 && Game.eventStates[group][eventIndex] == 1) {
                    Game.eventStates[group][eventIndex] = 2;
                }

                if (Game.previousScreenId != 40) {
                    ScreenManager.advance(0);
                } else {
                    ScreenManager.advance(1);
                }
            }
        }

        // Any of keys 13 or 5 moves back; otherwise keys 14 or 7 move forward. Both wrap, and a
        // one-item list never changes.
        if (Game.keyStates[13] >= 0 && Game.keyStates[5] >= 0) {
            int next;
            if ((Game.keyStates[14] < 0 || Game.keyStates[7] < 0)
                    && (next = (Game.menuCursor[Game.menuDepth] + 1) % Tables.prices.length) != Game.menuCursor[Game.menuDepth]) {
                Game.menuCursor[Game.menuDepth] = next;
                Game.menuDirty[Game.menuDepth] = true;
            }
        } else {
            int previous;
            if ((previous = (Game.menuCursor[Game.menuDepth] + Tables.prices.length - 1) % Tables.prices.length)
                    != Game.menuCursor[Game.menuDepth]) {
                Game.menuCursor[Game.menuDepth] = previous;
                Game.menuDirty[Game.menuDepth] = true;
            }
        }

        // Back is ignored while the warning is open. From screen 40 it also pops a menu level.
        if (Game.keyStates[18] < 0 && !Game.notEnoughMoney) {
            if (Game.previousScreenId == 40) {
                --Game.menuDepth;
            }

            ScreenManager.goBack();
        }

        if (Game.notEnoughMoney) {
            Game.headerSprite.draw(Game.graphics, 12, 0, 208, 0);
        }

    }
}
