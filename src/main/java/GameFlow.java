import javax.microedition.lcdui.Graphics;

public final class GameFlow {

    /**
     * Sends all drawing through GameState.graphics into the back buffer, keeping the screen
     * graphics in savedGraphics. Each call has to be paired with restoreGraphics; a second call
     * before restoring would overwrite the saved screen graphics with the buffer graphics.
     */
    static void redirectToBuffer() {
        GameState.savedGraphics = GameState.graphics;
        GameState.graphics = GameState.bufferGraphics;
    }

    /**
     * Follows the child menu in column item + 3 of the current menu's row: a value of -1 pops back to
     * the parent instead, and otherwise the current menu is pushed onto menuStack before the child
     * becomes current. The push writes at menuDepth without a bounds check, so the nesting can
     * never go deeper than menuStack's length.
     */
    static void enterSubmenu(int item) {
        int child;
        // column item + 3 holds the child menu, -1 means go back
        if ((child = GameState.menuTable[GameState.currentMenu][item + 3]) == -1) {
            leaveSubmenu();
            return;
        }
        int childState = GameState.menuTable[child][0];
        // The parent has to be saved before currentMenu is overwritten, because leaveSubmenu
        // restores exactly this slot after decrementing menuDepth.
        GameState.menuStack[GameState.menuDepth] = GameState.currentMenu;
        Renderer.setState(childState);
        GameState.currentMenu = child;
        GameState.menuDepth++;
    }

    /**
     * Drops the first image of every loaded palette of the car's layer, which is found through
     * column 2 of carInfo. ensureLayerFrame notices a null first image and loads that palette again
     * on demand.
     */
    static void releaseLayerFrames(int car) {
        Layer layer;
        if ((layer = GameState.sprites[GameState.carInfo[car][2]]).rgbImages == null) {
            return;
        }
        for (int palette = 0; palette < layer.rgbImages.length; palette++)
            if (layer.rgbImages[palette] != null) {
                layer.rgbImages[palette][0] = null;
            }
    }

    /**
     * Picks the player's layer from the entry chosen in gameSettings[4], or layer 29 when nothing is
     * selected (a negative value). A layer that is already loaded is reused rather than loaded a
     * second time.
     */
    static void loadPlayerSprite() {
        int sprite;
        if (GameState.gameSettings[4] >= 0)
            sprite = Entries.characters[GameState.gameSettings[4]][1];
        else
            sprite = 29;
        if (GameState.sprites != null && GameState.sprites[sprite] != null) {
            GameState.playerLayer = GameState.sprites[sprite];
            return;
        } else {
            GameState.playerLayer = GameCore.loadSprite(sprite, false, 0, -1);
            return;
        }
    }

    /**
     * Yes/no dialog for menu slot. The static part (background, panel, message, and the extra label
     * on screen 17) is drawn once into the back buffer, either on the first frame after
     * stateEntered or whenever needRedraw is set. After that only the button strip is redrawn. The
     * return value comes from the shared menu key handler with two choices.
     */
    static boolean confirmDialog(int slot) {
        if (GameState.stateEntered || GameState.needRedraw) {
            // A freshly opened dialog starts with no button highlighted (-1). A full redraw keeps
            // whatever selection is current.
            if (GameState.stateEntered) {
                GameState.menuSelection[slot] = -1;
            }
            GameState.stateEntered = false;
            redirectToBuffer();
            GameCore.setClip(0, 0, 320, 240);
            drawMenuBackground(false, false);
            drawBackground();
            GameState.drawCarBadge(Layout.dialogArtX, Layout.dialogArtY);
            GameState.graphics.setColor(1399159);
            GameState.graphics.fillRect(Layout.bandX, Layout.bandY, Layout.bandW, Layout.bandH);
            GameState.graphics.setColor(294843);
            GameState.graphics.fillRoundRect(Layout.boxX, Layout.boxY, Layout.boxW, Layout.boxH, 5, 5);
            GameState.graphics.setColor(8974079);
            GameState.graphics.drawRoundRect(Layout.boxX, Layout.boxY, Layout.boxW, Layout.boxH, 5, 5);
            String question;
            if (GameState.state == 34)
                question = GameState.wrapText(Text.getString(372), 1, 320);
            else
            if (GameState.state == 60)
                question = GameState.wrapText(Text.getString(4), 1, 320);
            else
                question = GameState.wrapText(Text.getString(8), 1, 320);
            GameState.fonts[1].setCurrentPalette(1);
            GameState.drawWrappedText(question, 1, Layout.labelX, Layout.labelBaseY, 17);
            if (GameState.state == 17) {
                GameState.fonts[0].setCurrentPalette(1);
                Renderer.drawTextId(294, 0, Layout.labelX, Layout.bandY - 2, 33);
            }
            restoreGraphics();
            GameCore.setClip(0, 0, 320, 240);
            // Forces the buttons to be painted on this same frame, because the back buffer blit
            // does not contain them.
            GameState.menuDirty[slot] = true;
            drawBackBuffer();
        }
        if (GameState.menuDirty[slot]) {
            // During a full redraw the whole buffer has just been blitted. Otherwise only the
            // panel area is restored under the clip, so the old highlight gets wiped before the
            // buttons are drawn again.
            if (!GameState.needRedraw) {
                GameCore.setClip(Layout.boxX, Layout.boxY, Layout.boxW, Layout.boxH);
                drawBackBuffer();
                GameCore.setClip(0, 0, 320, 240);
            }
            for (int button = 0; button < 2; button++) {
                // The two buttons are 100 wide and sit around x = 160 with a gap of spacing. For
                // example, with spacing 20, button 0 starts at 160 - 110 = 50 and button 1 at 160
                // + 10 = 170, so the gap between them is 20 pixels.
                GameState.drawButton(100, 26, 160 + (button - 1) * (100 + (Layout.buttonGap >> 1)) + button * (Layout.buttonGap >> 1), Layout.buttonY - 14, 2181814, 217477);
                if (GameState.menuSelection[slot] == button) {
                    GameState.fonts[1].setCurrentPalette(0);
                    GameState.drawButton(100, 26, 160 + (button - 1) * (100 + (Layout.buttonGap >> 1)) + button * (Layout.buttonGap >> 1), Layout.buttonY - 14, 2181814, 9099241);
                } else {
                    GameState.fonts[1].setCurrentPalette(1);
                }
                // The labels are centred with anchor 3 at 160 - 60 = 100 and 160 + 60 = 220 (again
                // with spacing 20), which are the middles of the two buttons. Text 16 goes on the
                // left button and text 17 on the right.
                Renderer.drawTextId(button != 0 ? 17 : 16, 1, 160 + (button - 1) * (50 + (Layout.buttonGap >> 1)) + button * ((Layout.buttonGap >> 1) + 50), Layout.buttonY, 3);
            }

            // Clearing this flag makes later frames skip the button redraw until a key handler
            // marks the slot as changed again.
            GameState.menuDirty[slot] = false;
        }
        return GameFlow.handleMenuInput(slot, 2, 11, 12, true);
    }

    /**
     * Pops one level off the menu stack and reloads the parent's content from column 0 of its
     * table row. At depth 0 this does nothing, so calling it extra times is harmless.
     */
    static void leaveSubmenu() {
        if (GameState.menuDepth > 0) {
            GameState.menuDepth--;
            GameState.currentMenu = GameState.menuStack[GameState.menuDepth];
            GameState.menuChanged = true;
            Renderer.setState(GameState.menuTable[GameState.currentMenu][0]);
        }
    }

    /**
     * Draws a progress bar as white bow-tie stripes on every odd step. The number of steps filled
     * is progress / total of stripeCount; for example, with progress = 50, total = 100 and
     * stripeCount 44, 22 steps are covered and 11 of them are drawn. A value of progress <= 0 draws
     * nothing, and total must not be zero.
     */
    static final void drawProgressStripes(int x, int y, int progress, int total) {
        // Except on screen 12 when it was not reached from screen 43, the y argument is replaced
        // by the fixed line position.
        if (GameState.state != 12 || GameState.prevState == 43) {
            y = Layout.lineY;
        }
        if (progress > 0) {
            int offset = 0;
            int filled = progress * GameState.stripeCount / total;
            for (int step = 0; step < filled; step++) {
                if (step % 2 != 0) {
                    GameState.graphics.setColor(16777215);
                    GameState.graphics.fillTriangle(x + offset, y + (Layout.lineHeight >> 1), x + offset + Layout.stepWidth, y + (Layout.lineHeight >> 1), x + offset - Layout.slantX, y + (Layout.lineHeight >> 1) - Layout.slantY);
                    GameState.graphics.fillTriangle(x + offset, y + (Layout.lineHeight >> 1), x + offset + Layout.stepWidth, y + (Layout.lineHeight >> 1), x + offset - Layout.slantX, y + (Layout.lineHeight >> 1) + Layout.slantY);
                }
                offset += Layout.stepWidth;
            }

        }
    }

    static void drawBackground() {
        GameState.bgSet.drawFrame(GameState.graphics, 0, Layout.bgX, Layout.bgY, 0);
    }

    /**
     * Resets every menu slot's highlight and dirty flag and makes this menu the root with an empty
     * stack. Screen 16 with keepSelection set keeps its selected indices.
     */
    static void resetMenu(int menu) {
        for (int slot = 0; slot < 10; slot++) {
            if (GameState.state != 16 || !GameState.keepSelection) {
                GameState.menuSelection[slot] = 0;
            }
            GameState.menuDirty[slot] = false;
        }

        GameState.menuDepth = 0;
        GameState.currentMenu = menu;
        GameState.menuChanged = true;
    }

    /**
     * Files an active entity into the per-distance visible list for its segment offset ahead of
     * the camera. Slots 0 to 4 are always taken, and slot 5 only for entities before farRowLimit.
     */
    static void addVisible(Entity entity) {
        if (!entity.active) {
            return;
        }
        int distance;
        // segment offset from the camera, wrapped around the track
        if ((distance = entity.segment - GameState.cameraSegment[0]) < 0) {
            distance += GameState.segmentCount;
        }
        if (distance < 5 || distance == 5 && entity.position < GameState.farRowLimit) {
            if (entity.project(distance)) {
                short count = GameState.visibleCount[distance];
                Entity[] list = GameState.visibleLists[distance];
                int index = 0;
                // A full list silently drops the entity. The solid list below has no such check,
                // so it relies on solidLists[distance] being large enough for every type 0 or type 4
                // entity in that slot.
                if (count < list.length) {
                    // keep the list sorted by descending position
                    for (; index < count && list[index].position >= entity.position; index++) { }
                    // Shifts the tail right by one slot to make room at the insertion point.
                    // Entities with an equal position stay ahead of the newcomer.
                    for (int j = count; j > index; j--) {
                        list[j] = list[j - 1];
                    }

                    list[index] = entity;
                    GameState.visibleCount[distance]++;
                }
                if (entity.type == 0 || entity.type == 4) {
                    GameState.solidLists[distance][GameState.solidCount[distance]] = entity;
                    GameState.solidCount[distance]++;
                }
            }
        }
    }

    /**
     * Shared menu navigation for slot with count items. The values prevKeys and nextKeys name which
     * key pairs move the selection up or down; wrap makes the selection wrap around at both ends, and
     * without it the selection stops at the end. It returns true only when a confirm key arrives
     * while menuChanged is set and an item is highlighted (a screen that starts with nothing
     * highlighted, -1, waits for a move first), and in that case the movement keys are not
     * looked at.
     */
    static boolean handleMenuInput(int slot, int count, int prevKeys, int nextKeys, boolean wrap) {
        int[] labels;
        if (Device.useAltMenu() && Device.hasExtraContent())
            labels = GameState.fullMenuItems;
        else
        if (Device.hasExtraContent())
            labels = GameState.extendedMenuItems;
        else
            labels = GameState.basicMenuItems;
        if (GameState.menuChanged && GameState.menuSelection[slot] >= 0 && (GameState.keys[15] < 0 || GameState.keys[19] < 0 || GameState.keys[6] < 0)) {
            if (GameState.hintsEnabled) {
                try {
                    // Queues voice clip 16 only when sound is on, channel 0 is idle, and
                    // the selection is not one of the listed exceptions. Any exception thrown
                    // while checking is swallowed, so a bad index never blocks the confirm.
                    if (GameState.soundOn && !Text.isPlaying(0) && (GameState.state != 46 || GameState.menuSelection[0] != 4) && (GameState.state != 16 || GameState.menuSelection[0] != 0) && (GameState.state != 16 || labels[GameState.menuSelection[0]] != 295)) {
                        // This inner check can never pass, because the outer condition already
                        // requires channel 0 to be empty.
                        if (Text.isPlaying(0) && GameState.soundPriority[Text.soundIds[0]] >= GameState.soundPriority[16] && Text.soundIds[0] != 16) {
                            Text.stop(0);
                        }
                        Text.play(16, 0, 1);
                    }
                } catch(Exception exception) { }
            }
            return true;
        }
        if ((prevKeys == 11 || prevKeys == 3) && (GameState.keys[11] < 0 || GameState.keys[3] < 0)) {
            if (GameState.soundOn) {
                GameState.playSound(14, 0, 1);
            }
            // At index 0 the selection wraps to the last item (count - 1) only when wrapping is
            // allowed; otherwise it stays at 0. -1 (no item highlighted yet) wraps the same way.
            if (GameState.menuSelection[slot] <= 0) {
                if (wrap) {
                    GameState.menuSelection[slot] = count - 1;
                }
            } else {
                GameState.menuSelection[slot] = GameState.menuSelection[slot] - 1;
            }
            GameState.menuDirty[slot] = true;
        }
        if ((prevKeys == 13 || prevKeys == 5) && (GameState.keys[13] < 0 || GameState.keys[5] < 0)) {
            if (GameState.soundOn) {
                GameState.playSound(14, 0, 1);
            }
            if (GameState.menuSelection[slot] <= 0) {
                if (wrap) {
                    GameState.menuSelection[slot] = count - 1;
                }
            } else {
                GameState.menuSelection[slot] = GameState.menuSelection[slot] - 1;
            }
            GameState.menuDirty[slot] = true;
        }
        if ((nextKeys == 12 || nextKeys == 9) && (GameState.keys[12] < 0 || GameState.keys[9] < 0)) {
            if (GameState.soundOn) {
                GameState.playSound(14, 0, 1);
            }
            // At the last item the selection wraps back to 0 only when wrapping is allowed.
            if (GameState.menuSelection[slot] == count - 1) {
                if (wrap) {
                    GameState.menuSelection[slot] = 0;
                }
            } else {
                GameState.menuSelection[slot] = GameState.menuSelection[slot] + 1;
            }
            GameState.menuDirty[slot] = true;
        }
        if ((nextKeys == 14 || nextKeys == 7) && (GameState.keys[14] < 0 || GameState.keys[7] < 0)) {
            if (GameState.soundOn) {
                GameState.playSound(14, 0, 1);
            }
            if (GameState.menuSelection[slot] == count - 1) {
                if (wrap) {
                    GameState.menuSelection[slot] = 0;
                }
            } else {
                GameState.menuSelection[slot] = GameState.menuSelection[slot] + 1;
            }
            GameState.menuDirty[slot] = true;
        }
        return false;
    }

    /**
     * Clears the screen to the menu colour and draws the frame decoration; wide chooses the wider
     * layout, or the screen 58 variant. It also releases the cached background.
     */
    static void drawMenuBackground(boolean wide, boolean withMeter) {
        GameState.background = null;
        GameState.graphics.setColor(5747199);
        Renderer.fillRect(0, 0, 320, 240);
        if (wide) {
            if (GameState.state == 58) {
                GameState.headerSprite.drawFrame(GameState.graphics, 5, Layout.iconX1, Layout.iconY1, 0);
                GameState.frameSprite.drawFrame(GameState.graphics, 0, 0, Layout.arrowY, 0);
                GameState.frameSprite.drawFrame(GameState.graphics, 1, 0, Layout.arrowY2, 0);
            } else {
                GameState.frameSet.drawFrame(GameState.graphics, 0, Layout.frameX + 102, Layout.frameY, 0);
                GameState.headerSprite.drawFrame(GameState.graphics, 2, Layout.iconX2, Layout.iconY2, 0);
                GameState.frameSprite.drawFrame(GameState.graphics, 0, Layout.arrowX, Layout.arrowY3, 0);
                GameState.frameSprite.drawFrame(GameState.graphics, 1, Layout.arrowX2, Layout.arrowY4, 0);
            }
        } else {
            GameState.frameSet.drawFrame(GameState.graphics, 0, Layout.frameX, Layout.frameY, 0);
            GameState.headerSprite.drawFrame(GameState.graphics, 2, Layout.iconX2, Layout.iconY2, 0);
            GameState.frameSprite.drawFrame(GameState.graphics, 1, Layout.arrowX2, Layout.arrowY4, 0);
        }
        if (withMeter) {
            // The level index is capped at 29 so that levelThresholds[index] and [index - 1] stay in
            // range. A level of 0 would read index -1, and two equal neighbouring marks would divide by
            // zero.
            int index = GameState.level >= 30 ? 29 : GameState.level;
            int meterWidth;
            // This is the meter width scaled by how far experience lies between the two marks. For
            // example, with a width of 200, marks at 100 and 300 and experience at 200, the target
            // is 100 pixels. The blinking cursor is shown while progressBarWidth is still below that
            // target.
            int target = (meterWidth = 320 - Layout.meterLeft) * (GameState.experience - GameState.levelThresholds[index - 1]) / (GameState.levelThresholds[index] - GameState.levelThresholds[index - 1]);
            GameState.graphics.setColor(8425345);
            GameState.graphics.fillRect((Layout.meterLeft >> 1) - Layout.meterOffset, Layout.meterTop, meterWidth, Layout.meterHeight);
            GameState.graphics.setColor(0);
            GameState.graphics.fillRect((Layout.meterLeft >> 1) + 1 - Layout.meterOffset, Layout.meterInnerTop, meterWidth - 2, Layout.meterInnerHeight);
            GameState.graphics.setColor(16777215);
            GameState.graphics.fillRect((Layout.meterLeft >> 1) + 1 - Layout.meterOffset, Layout.meterInnerTop, GameState.progressBarWidth - 2, Layout.meterInnerHeight);
            if (GameState.progressBarWidth < target && GameState.countingUp) {
                GameState.sprites[30].drawEntry(GameState.graphics, 0, GameState.animationTick % GameState.sprites[30].getSeqCount(0), GameState.progressBarWidth, Layout.meterInnerTop, 0);
            }
            // Seven separator ticks split the meter into eight sections spaced tickSpacing apart.
            for (int tick = 1; tick < 8; tick++) {
                GameState.graphics.setColor(8425345);
                GameState.graphics.fillRect((Layout.meterLeft >> 1) + tick * Layout.tickSpacing - Layout.meterOffset, Layout.meterInnerTop, 1, Layout.meterInnerHeight);
            }

            GameState.fonts[1].setCurrentPalette(1);
            GameState.drawString(String.valueOf(GameState.level), 1, Layout.levelNumberX, Layout.levelNumberY, 17);
        }
    }

    /**
     * Draws the loading or intro screen for whichever screen and transition pair is current. Each
     * branch draws its own background, with the title art added only after prepareLoadingText has
     * built helpText. Branches 43 and 42 share the striped panel, and screen 12 on its own draws a
     * plain black layout.
     */
    static void drawLoadingScreen() {
        if (GameState.state == 43 && (GameState.prevState == 54 || GameState.prevState == 46 || GameState.prevState == 59 || GameState.prevState == 47)
                || GameState.state == 12 && GameState.prevState == 43) {
            GameState.drawPanel(0, 0, 320, 240, Layout.panelOutlineX, Layout.panelOutlineY, Layout.panelOutlineW, Layout.panelOutlineH, 296898, 296898, 8974079);
            GameState.graphics.setColor(8982912);
            GameState.graphics.fillRect(Layout.titleBandX, Layout.titleBandY, Layout.titleBandW, Layout.titleBandH);
            GameState.graphics.setColor(8134024);
            GameState.graphics.fillRect(Layout.titleBandX - Layout.fadeStep, Layout.titleBandY, Layout.fadeStep, Layout.titleBandH);
            GameState.graphics.setColor(6239893);
            GameState.graphics.fillRect(Layout.titleBandX - (Layout.fadeStep + (Layout.fadeStep >> 1)), Layout.titleBandY, Layout.fadeStep >> 1, Layout.titleBandH);
            GameState.graphics.setColor(5194909);
            GameState.graphics.fillRect(Layout.titleBandX - (Layout.fadeStep + 2 * (Layout.fadeStep >> 1)), Layout.titleBandY, Layout.fadeStep >> 1, Layout.titleBandH);
            GameState.graphics.setColor(2713264);
            GameState.graphics.fillRect(Layout.titleBandX - (Layout.fadeStep + 3 * (Layout.fadeStep >> 1)), Layout.titleBandY, Layout.fadeStep >> 1, Layout.titleBandH);
            GameState.graphics.setColor(427457);
            GameState.graphics.fillRect(Layout.titleBandX - (Layout.fadeStep + 4 * (Layout.fadeStep >> 1)), Layout.titleBandY, Layout.fadeStep >> 1, Layout.titleBandH);
            GameState.graphics.setColor(8974079);
            GameState.graphics.fillRect(Layout.titleLineX, Layout.titleLineY, Layout.titleLineW, Layout.titleLineH);
            drawStripeTrack(Layout.stripesX, Layout.progressY, Layout.progressMessageX, Layout.progressMessageY, true);
            GameState.fonts[0].currentPalette = 1;
            Renderer.drawLines(GameState.tipText, 0, Layout.tipTextX, Layout.tipTextY, 10);
            GameState.fonts[0].currentPalette = 1;
            if (GameState.helpText != null) {
                // A negative selection falls back to entry 0. Entry 1 uses a different icon x
                // position.
                byte character = GameState.gameSettings[4] >= 0 ? GameState.gameSettings[4] : 0;
                int sprite = Entries.characters[character][1];
                GameState.sprites[sprite].setCurrentPalette(0);
                if (character == 1) {
                    GameState.sprites[sprite].drawFrame(GameState.graphics, 1, Layout.iconXA, Layout.iconYA, 0);
                } else {
                    GameState.sprites[sprite].drawFrame(GameState.graphics, 1, Layout.iconXB, Layout.iconYA, 0);
                }
                Renderer.drawLines(GameState.helpText, 0, Layout.titleX, Layout.titleY, 3);
                GameState.fonts[1].currentPalette = 1;
                GameState.drawString(GameState.titleText, 1, 160, Layout.subtitleY, 33);
            }
        } else if (GameState.state == 12) {
            GameCore.setClip(0, 0, 320, 240);
            GameState.graphics.setColor(0);
            Renderer.fillRect(0, 0, 320, 240);
            GameState.fonts[0].currentPalette = 0;
            if (GameState.helpText != null) {
                byte character = GameState.gameSettings[4] >= 0 ? GameState.gameSettings[4] : 0;
                int sprite = Entries.characters[character][1];
                GameState.sprites[sprite].setCurrentPalette(0);
                if (character == 1) {
                    GameState.sprites[sprite].drawFrame(GameState.graphics, 1, Layout.iconXA, Layout.iconYA, 0);
                } else {
                    GameState.sprites[sprite].drawFrame(GameState.graphics, 1, Layout.iconXB, Layout.iconYA, 0);
                }
                Renderer.drawLines(GameState.helpText, 0, Layout.titleX, Layout.titleY, 3);
                GameState.fonts[1].currentPalette = 1;
                GameState.drawString(GameState.titleText, 1, 160, Layout.subtitleY, 33);
            }
            GameState.graphics.setColor(294843);
            GameState.graphics.fillRect(160 - (Layout.wellW >> 1), Layout.wellY, Layout.wellW, Layout.wellH);
            GameState.graphics.setColor(8974079);
            GameState.graphics.fillRect(160 - (Layout.wellW2 >> 1), Layout.wellY2, Layout.wellW2, Layout.wellH2);
            GameState.graphics.setColor(294843);
            GameState.graphics.fillRect(160 - (Layout.wellW3 >> 1), Layout.wellY3, Layout.wellW3, Layout.wellH3);
            drawStripeTrack(Layout.loadingX, Layout.loadingY, Layout.loadingMessageX, Layout.loadingMessageY, false);
        } else if (GameState.state == 13 && GameState.nextState == 42 || GameState.state == 42) {
            GameState.drawPanel(0, 0, 320, 240, Layout.panelOutlineX, Layout.panelOutlineY, Layout.panelOutlineW, Layout.panelOutlineH, 296898, 296898, 8974079);
            GameState.graphics.setColor(8982912);
            GameState.graphics.fillRect(Layout.titleBandX, Layout.titleBandY, Layout.titleBandW, Layout.titleBandH);
            GameState.graphics.setColor(8134024);
            GameState.graphics.fillRect(Layout.titleBandX - Layout.fadeStep, Layout.titleBandY, Layout.fadeStep, Layout.titleBandH);
            GameState.graphics.setColor(6239893);
            GameState.graphics.fillRect(Layout.titleBandX - (Layout.fadeStep + (Layout.fadeStep >> 1)), Layout.titleBandY, Layout.fadeStep >> 1, Layout.titleBandH);
            GameState.graphics.setColor(5194909);
            GameState.graphics.fillRect(Layout.titleBandX - (Layout.fadeStep + 2 * (Layout.fadeStep >> 1)), Layout.titleBandY, Layout.fadeStep >> 1, Layout.titleBandH);
            GameState.graphics.setColor(2713264);
            GameState.graphics.fillRect(Layout.titleBandX - (Layout.fadeStep + 3 * (Layout.fadeStep >> 1)), Layout.titleBandY, Layout.fadeStep >> 1, Layout.titleBandH);
            GameState.graphics.setColor(427457);
            GameState.graphics.fillRect(Layout.titleBandX - (Layout.fadeStep + 4 * (Layout.fadeStep >> 1)), Layout.titleBandY, Layout.fadeStep >> 1, Layout.titleBandH);
            GameState.graphics.setColor(8974079);
            GameState.graphics.fillRect(Layout.titleLineX, Layout.titleLineY, Layout.titleLineW, Layout.titleLineH);
            drawStripeTrack(Layout.stripesX, Layout.progressY, Layout.progressMessageX, Layout.progressMessageY, true);
            GameState.fonts[0].currentPalette = 1;
            if (GameState.helpText != null) {
                byte character = GameState.gameSettings[4] >= 0 ? GameState.gameSettings[4] : 0;
                int sprite = Entries.characters[character][1];
                GameState.sprites[sprite].setCurrentPalette(0);
                if (character == 1) {
                    GameState.sprites[sprite].drawFrame(GameState.graphics, 1, Layout.iconXA + 10, Layout.iconYA, 0);
                } else {
                    GameState.sprites[sprite].drawFrame(GameState.graphics, 1, Layout.iconXB, Layout.iconYA, 0);
                }
                Renderer.drawLines(GameState.helpText, 0, Layout.titleX, Layout.titleY, 3);
                GameState.fonts[1].currentPalette = 1;
                GameState.drawString(GameState.titleText, 1, 160, Layout.subtitleY, 33);
            }
            // The marker follows the free cursor when useCursor is set, and otherwise the chosen
            // grid cell. The path is drawn only when there is no wait and no demo running; in the
            // other cases the header text is shown instead.
            int column = GameState.useCursor ? GameState.cursorX : GameState.gameSettings[1];
            int row = GameState.useCursor ? GameState.cursorY : GameState.gameSettings[2];
            if (GameState.waitFrames == 0 && !GameState.demoMode) {
                GameState.drawPathMarker(column, row, Layout.pathX + 5, Layout.pathY + 5, GameState.pathStart[0], GameState.pathStart[1], GameState.pathTable[column][row][0], GameState.pathTable[column][row][1], false, Layout.pathW);
            } else {
                Renderer.drawLines(GameState.tipText, 0, Layout.tipTextX, Layout.tipTextY, 10);
            }
        }
    }

    /**
     * Loads this palette of the car's layer when the layer's image array, the palette's entry or
     * its first image is missing. Returns true only when a load happened, so the caller can tell a
     * frame was just brought in.
     */
    static boolean ensureLayerFrame(int car, int palette) {
        boolean loaded = false;
        Layer layer;
        if ((layer = GameState.sprites[GameState.carInfo[car][2]]).rgbImages == null || layer.rgbImages[palette] == null || layer.rgbImages[palette][0] == null) {
            layer.buildPaletteImages(palette, 0, 0, -1);
            loaded = true;
        }
        return loaded;
    }

    /**
     * Undoes redirectToBuffer. savedGraphics is cleared, so calling this twice in a row leaves
     * graphics null.
     */
    static void restoreGraphics() {
        GameState.graphics = GameState.savedGraphics;
        GameState.savedGraphics = null;
    }

    /**
     * Resets all race state for the current missionType. The order matters: the start position must
     * be set before startSeg and farRowLimit are taken from it; the per-mode block later moves the
     * player again; and Entity.init and GameCore.resetCamera run after every field they might read
     * has been set.
     */
    static void initRace() {
        GameState.clockStart = Tuning.clockStart;
        GameState.timeLimit = 900;
        GameState.raceElapsed = 0;
        GameState.ready = false;
        GameState.paused2 = false;
        for (int i = 0; i < 5; i++)
            GameState.opponents[i].active = false;

        // Modes 2 and 3 keep these pickups active, while dropD is always turned off.
        if (GameState.missionType != 2 && GameState.missionType != 3)
            GameState.dropA.active = false;
        if (GameState.missionType != 2 && GameState.missionType != 3)
            GameState.dropB.active = false;
        if (GameState.missionType != 2 && GameState.missionType != 3)
            GameState.dropC.active = false;
        GameState.dropD.active = false;
        if (GameState.missionType != 2 && GameState.missionType != 3)
            GameState.dropE.active = false;
        GameState.player.placeAt(0, GameState.segmentCount - 2, 511, 0);
        GameState.player.speed = 0;
        GameState.player.steer = 0;
        GameState.player.active = true;
        Entity.hitCount = 0;
        Entity.lastHit = -1;
        GameState.scrollStepA = 0;
        GameState.scrollStepB = 0;
        GameState.startSeg = GameState.player.segment;
        // farRowLimit is 500 units behind the player inside a 512-unit segment. When that goes
        // negative it borrows one segment; for example, with position 300 the result is -200 + 512
        // = 312 one segment back, wrapping below segment 0.
        GameState.farRowLimit = GameState.player.position - 500;
        GameState.laneY = GameState.player.lane;
        GameState.laneX = 0;
        GameState.tickA = 0;
        if (GameState.farRowLimit < 0) {
            GameState.farRowLimit += 512;
            if (--GameState.startSeg < 0) {
                GameState.startSeg += GameState.segmentCount;
            }
        }
        GameState.tickB = 0;
        GameState.tickC = 0;
        GameState.musicMode = Tuning.defaultMode;
        GameState.timer = 0;
        Entity.scaleX = 4096;
        Entity.scaleY = 4096;
        short baseSpeed;
        // This is the fixed-point top speed ratio for the chosen car. Base stat 3 is raised by
        // currentBonuses[4] percent, shifted down by 12, and speedN holds base / boosted in 12-bit fixed
        // point. For example, with base 8192 and a boost of 0, speedN = 4096, which is 1.0.
        int boostedSpeed = (baseSpeed = GameState.carStats[GameState.gameSettings[0]][3]) + (baseSpeed * GameState.currentBonuses[4] / 100 >> 12);
        GameState.speedN = (baseSpeed << 12) / boostedSpeed;
        GameState.speedM = 512;
        GameState.counterJ = 0;
        GameState.boostCount = 0;
        GameState.boostTime = 0;
        if (GameState.demoMode)
            GameState.demoCounter = 0;
        GameState.comboCount = 0;
        GameState.raceFlag = false;
        for (int j = 0; j < GameState.counterCount; j++)
            GameState.counters[j] = 0;

        GameState.targetIds[0] = -1;
        GameState.targetIds[1] = -1;
        GameState.laneY = GameState.player.lane;
        GameState.hitTimer = 0;
        GameState.lastLane = -1;
        GameState.laneTimer = 0;
        GameState.currentBonus = GameState.baseBonus;
        GameState.speedMul = 16384;
        if (GameState.missionType == 1)
            GameState.defaultLives = 13;
        else
            GameState.defaultLives = 7;
        int slots;
        if (GameState.missionType == 1)
            slots = 13;
        else
            slots = 7;
        // Only the first slots entries of the speed table are refreshed, 13 in mode 1 and 7 otherwise.
        // Slots 0 to 2 get the faster value, 30 rather than 20 scaled by scaleBase over 128.
        for (int slot = 0; slot < slots; slot++) {
            if (slot < 3)
                Entity.durability[slot][1] = 30 * GameState.scaleBase >> 7;
            else
                Entity.durability[slot][1] = 20 * GameState.scaleBase >> 7;
            Entity.durability[slot][0] = Entity.durability[slot][1];
        }

        // Modes 2 and 3 skip the entity reset, the same as the pickups kept above.
        if (GameState.missionType != 2 && GameState.missionType != 3)
            Entity.reset();
        // The starting lives depend on the mode. Modes without a special rule start with defaultLives
        // lives, which is 7.
        if (GameState.missionType == 5)
            GameState.startLives = 1;
        else
        if (GameState.missionType == 3)
            GameState.startLives = 0;
        else
        if (GameState.missionType == 2)
            GameState.startLives = 3;
        else
        if (GameState.missionType == 6)
            GameState.startLives = 3;
        else
        if (GameState.missionType == 1)
            GameState.startLives = 3;
        else
            GameState.startLives = GameState.defaultLives;
        if (GameState.missionType == 6)
            GameState.maxLives = GameState.defaultLives;
        GameScreens.randomizeOffsets();
        GameState.finishTimer = 0L;
        for (int i = 0; i < GameState.counters2.length; i++)
            GameState.counters2[i] = 0;

        GameState.player.mode = 0;
        Entity.racerCount = 1;
        if (GameState.missionType == 5 && !GameState.demoMode)
            GameState.targetCount = 20;
        else
        if (GameState.missionType == 4) {
            GameState.timer = 100;
            GameState.damage = 0;
        } else
        if (GameState.missionType == 3) {
            GameState.player.placeAt(0, GameState.segmentCount - 1, -3584, 0);
            GameState.player.velocity = 68266;
            GameState.elapsedRaceTime = 0L;
            GameState.player.mode = -1;
        } else
        if (GameState.missionType == 2) {
            GameState.player.placeAt(0, GameState.segmentCount - 1, -3584, 0);
            GameState.player.velocity = 68266;
            GameState.trickScore = 0;
            GameState.trickCount = 0;
            GameState.trickName = "";
            GameState.trickCombo = 0;
            GameState.player.mode = -1;
        } else
        if (GameState.missionType == 6) {
            GameState.player.placeAt(0, GameState.segmentCount - 1, -3584, 0);
            GameState.player.velocity = 68266;
            GameState.player.mode = -1;
        } else
        if (GameState.missionType == 1) {
            GameState.player.placeAt(0, GameState.segmentCount - 1, -3584, 0);
            GameState.player.velocity = 68266;
            GameState.player.mode = -1;
        }
        // Only modes 2, 6 and 1 race against a countdown, set from timeLimitSec in milliseconds.
        // The other modes start it at 0.
        if (GameState.missionType == 2 || GameState.missionType == 6 || GameState.missionType == 1)
            GameState.raceTime = GameState.timeLimitSec * 1000;
        else
            GameState.raceTime = 0;
        GameState.started = false;
        GameState.checkpoint = 0;
        GameState.lastCheckpoint = -1;
        GameState.nextCheckpoint = -1;
        GameState.checkpointTime = 0;
        for (int i = 0; i < 1; i++)
            GameState.lapTimes[i] = 0;

        GameState.bestLap = 0;
        GameState.lapTime = 0;
        GameState.totalTime = 0;
        GameState.fuel = GameState.fuelMax;
        GameState.gaugeTarget = GameState.startGauge;
        GameState.tickB = 0;
        GameState.tickC = 0;
        Entity.init();
        GameState.driftTime = 0;
        GameState.drifting = false;
        GameState.steerInput = 0;
        GameState.targetSpeed = GameState.speedM;
        GameState.topSpeed = GameState.speedM;
        GameState.currentSpeed = GameState.speedM;
        GameState.brake = 0;
        GameState.grip = 4096;
        GameState.lives = GameState.startLives;
        GameState.turnRate = 1024;
        GameState.spinTime = 0;
        GameCore.resetCamera();
        GameState.animationTick = 0;
        GameState.shakeX = 0;
        GameState.shakeY = 0;
        Entity.spawnTimer = 0;
        Entity.spawnCount = 0;
        GameState.raceFinished = false;
        // The replay frames are released and the array is dropped, so every race starts with no
        // replay.
        if (GameState.replayFrames != null) {
            for (int i = 0; i < GameState.replayFrames.length; i++)
                GameState.replayFrames[i] = null;

            GameState.replayFrames = null;
        }
    }

    /**
     * Builds the loading screen texts: a mode title (text 419 plus the mode) and a random header
     * tip from 392 to 399. The tip is drawn again whenever its id equals the title's id. In demo
     * mode the title and subtitle are replaced afterwards.
     */
    static void prepareLoadingText() {
        GameState.helpText = null;
        GameState.tipText = null;
        GameState.titleText = null;
        GameState.fonts[0].setCurrentPalette(1);
        int titleId;
        GameState.helpText = Renderer.wrap(Text.getText(titleId = 419 + GameState.missionType), 0, Layout.titleWrapWidth);
        GameState.titleText = Text.getText(GameState.missionTypeInfo[GameState.missionType][0]);
        // The random result here is thrown away; only the roll inside the loop is used.
        Text.randomInRange(392, 399);
        int tipId;
        do
            GameState.tipText = Renderer.wrap(Text.getText(tipId = Text.randomInRange(392, 399)), 0, Layout.tipWrapBase + GameState.sprites[46].getFrameRight(3));
        while (tipId == titleId);
        if (GameState.demoMode) {
            GameState.helpText = Renderer.wrap(Text.getText(427), 0, Layout.titleWrapWidth);
            GameState.titleText = Text.getText(367);
        }
    }

    /**
     * Draws a centred message box width wide and height high at y. Type 0 has two buttons and type
     * 1 has only a corner button. It returns 0 while waiting, 1 for the left or confirm button, and
     * 2 for the right button, the cancel key or the corner tap. A press only counts while
     * confirmed is set. An answer closes the buy dialog (buyDialogOpen).
     */
    static int drawMessageBox(String message, int type, int y, int width, int height) {
        // On screen 30 the two-button box gets 30 extra pixels of height so the buttons fit.
        if (type == 0 && GameState.state == 30)
            height += 30;
        GameState.drawPanel(320 - width >> 1, y, width, height, 0, 0, 0, 0, 8974079, 294843, 8974079);
        GameState.fonts[0].setCurrentPalette(1);
        if (type == 1)
            GameState.drawWrappedText(message, 0, Layout.messageTextX, y + height / 2, 3);
        else
            GameState.drawWrappedText(message, 0, Layout.messageTextX, y + Layout.messageTextOffset, 17);
        int buttonY = y + height - Layout.buttonBottom;
        GameState.fonts[0].setCurrentPalette(1);
        if (type == 0) {
            buttonY += Layout.buttonExtra;
            GameState.drawHighlightButton(70, 26, Layout.buttonX - 35, buttonY - 14, 2181814, 217477, 9099241);
            Renderer.drawTextId(16, 0, Layout.buttonX, buttonY - 3, 17);
            // The second button is placed 70 + 12 pixels to the right of the first: a 70-pixel
            // button followed by a 12-pixel gap.
            GameState.drawHighlightButton(70, 26, (Layout.buttonX - 35) + 70 + 12, buttonY - 14, 2181814, 217477, 9099241);
            Renderer.drawTextId(17, 0, Layout.buttonX + 70 + 12, buttonY - 3, 17);
        } else if (type == 1) {
            buttonY += Layout.buttonExtra2;
        }
        // The right button is tested first, so a frame with both inputs gives 2.
        if ((GameState.keys[18] < 0 || type != 1 && GameState.hitTest((Layout.buttonX - 35) + 70 + 12, buttonY - 14, 70, 26)) && GameState.confirmed) {
            GameState.buyDialogOpen = false;
            return 2;
        }
        if (type != 1 && (GameState.keys[15] < 0 || GameState.keys[19] < 0 || GameState.keys[6] < 0 || GameState.hitTest(Layout.buttonX - 35, buttonY - 14, 70, 26)) && GameState.confirmed) {
            GameState.buyDialogOpen = false;
            return type != 1 ? 1 : 2;
        }
        if (type == 1) {
            if (GameState.hitTest(0, 212, 60, 28)) {
                GameState.sprites[47].drawFrame(GameState.graphics, 3, Layout.cornerX, Layout.cornerY, 0);
                if (GameState.confirmed) {
                    GameState.sprites[47].drawFrame(GameState.graphics, 2, Layout.cornerX, Layout.cornerY, 0);
                    GameState.buyDialogOpen = false;
                    GameState.confirmed = false;
                    return 2;
                }
            } else
                GameState.sprites[47].drawFrame(GameState.graphics, 2, Layout.cornerX, Layout.cornerY, 0);
        }
        // switches the focus between the two buttons
        if (type == 0 && (GameState.keys[11] < 0 || GameState.keys[3] < 0) || (GameState.keys[12] < 0 || GameState.keys[9] < 0))
            GameState.buttonFocus = 3 - GameState.buttonFocus;
        return 0;
    }

    /**
     * Generic screen frame: a background, icons chosen by state, the title, and an optional mark
     * from layer 30 when mark >= 0 (mark also picks the arrow variant). withStatus adds either the
     * money line or the level meter. At the end the soft key labels are set for each screen.
     */
    static void drawMenuScreen(Graphics graphics, String title, int mark, boolean flag, boolean withStatus) {
        GameState.graphics.setColor(5747199);
        GameState.graphics.fillRect(0, 0, 320, 240);
        if (GameState.state == 27 || GameState.state == 23 || GameState.state == 31 || GameState.state == 29 || GameState.state == 20 || GameState.state == 58 || GameState.state == 19 || GameState.state == 30 || GameState.state == 63) {
            GameState.headerSprite.drawFrame(GameState.graphics, 5, Layout.iconX1, Layout.iconY1, 0);
            if (mark >= 0) {
                GameState.frameSprite.drawFrame(GameState.graphics, 4, 0, Layout.arrowY, 0);
            } else {
                GameState.frameSprite.drawFrame(GameState.graphics, 0, 0, Layout.arrowY, 0);
            }
            GameState.frameSprite.drawFrame(GameState.graphics, 1, 0, Layout.arrowY2, 0);
        } else if (!(GameState.state == 25 || GameState.state == 26 || GameState.state == 37 || GameState.state == 33)) {
            if (GameState.state == 36 || GameState.state == 38) {
                GameState.frameSprite.drawFrame(GameState.graphics, 1, 0, Layout.arrowY2, 0);
                GameState.headerSprite.drawFrame(GameState.graphics, 11, Layout.iconX1, Layout.iconY1, 0);
                if (mark >= 0) {
                    GameState.frameSprite.drawFrame(GameState.graphics, 4, 0, Layout.arrowY, 0);
                } else {
                    GameState.frameSprite.drawFrame(GameState.graphics, 8, 0, Layout.arrowY, 0);
                }
            } else if (GameState.state == 39) {
                GameState.headerSprite.drawFrame(GameState.graphics, 11, Layout.iconX1, Layout.iconY1, 0);
                GameState.frameSprite.drawFrame(GameState.graphics, 1, 0, Layout.arrowY2, 0);
                if (mark >= 0) {
                    GameState.frameSprite.drawFrame(GameState.graphics, 4, 0, Layout.arrowY, 0);
                } else {
                    GameState.frameSprite.drawFrame(GameState.graphics, 8, 0, Layout.arrowY, 0);
                }
            } else {
                if (!(GameState.state == 61 || GameState.state == 62)) {
                    GameState.frameSet.drawFrame(GameState.graphics, 0, Layout.frameX + 102, Layout.frameY, 0);
                    GameState.headerSprite.drawFrame(GameState.graphics, 2, Layout.iconX2, Layout.iconY2, 0);
                } else {
                    GameState.headerSprite.drawFrame(GameState.graphics, 11, Layout.iconX1, Layout.iconY1, 0);
                }
                if (mark >= 0) {
                    GameState.frameSprite.drawFrame(GameState.graphics, 4, 0, Layout.arrowY, 0);
                } else {
                    GameState.frameSprite.drawFrame(GameState.graphics, 0, 0, Layout.arrowY, 0);
                }
                GameState.frameSprite.drawFrame(GameState.graphics, 1, 0, Layout.arrowY2, 0);
            }
        } else {
            if (GameState.state == 25) {
                GameState.frameSet.drawFrame(GameState.graphics, 0, Layout.frameX + 102, Layout.frameY, 0);
                GameState.headerSprite.drawFrame(GameState.graphics, 2, Layout.iconX1, Layout.iconY1, 0);
            } else {
                GameState.headerSprite.drawFrame(GameState.graphics, 7, Layout.iconX1, Layout.iconY1, 0);
            }
            if (mark >= 0) {
                GameState.frameSprite.drawFrame(GameState.graphics, 4, 0, Layout.arrowY, 0);
            } else {
                GameState.frameSprite.drawFrame(GameState.graphics, 8, 0, Layout.arrowY, 0);
            }
            GameState.frameSprite.drawFrame(GameState.graphics, 1, 0, Layout.arrowY2, 0);
        }
        GameState.fonts[1].setCurrentPalette(1);
        GameState.drawString(title, 1, Layout.titleX, Layout.titleY2, 17);
        if (mark >= 0) {
            GameState.sprites[30].drawFrame(GameState.graphics, mark, Layout.markX, Layout.markY, 0);
        }
        if (withStatus) {
            if (GameState.state != 31) {
                if (GameState.state == 36 || GameState.state == 27 || GameState.state == 63 || GameState.state == 29 || GameState.state == 30) {
                    GameState.fonts[1].setCurrentPalette(1);
                    GameState.drawString(GameScreens.formatMoney(GameState.money), 1, 160, Layout.statY, 17);
                } else {
                    int index;
                    if (GameState.level >= 30) {
                        index = 29;
                    } else {
                        index = GameState.level;
                    }
                    int meterWidth;
                    // This is the same meter target as in drawMenuBackground, with level capped
                    // at 29. It needs level >= 1 and distinct neighbouring marks.
                    int target = (meterWidth = 320 - Layout.meterLeft) * (GameState.experience - GameState.levelThresholds[index - 1]) / (GameState.levelThresholds[index] - GameState.levelThresholds[index - 1]);
                    GameState.graphics.setColor(8425345);
                    GameState.graphics.fillRect((Layout.meterLeft >> 1) - Layout.meterOffset, Layout.meterTop, meterWidth, Layout.meterHeight);
                    GameState.graphics.setColor(0);
                    GameState.graphics.fillRect((Layout.meterLeft >> 1) + 1 - Layout.meterOffset, Layout.meterInnerTop, meterWidth - 2, Layout.meterInnerHeight);
                    GameState.graphics.setColor(16777215);
                    GameState.graphics.fillRect((Layout.meterLeft >> 1) + 1 - Layout.meterOffset, Layout.meterInnerTop, GameState.progressBarWidth - 2, Layout.meterInnerHeight);
                    if (GameState.progressBarWidth < target && GameState.countingUp) {
                        GameState.sprites[30].drawEntry(GameState.graphics, 0, GameState.animationTick % GameState.sprites[30].getSeqCount(0), GameState.progressBarWidth, Layout.meterInnerTop, 0);
                    }
                    for (int tick = 1; tick < 8; tick++) {
                        // These ticks go through the graphics passed in, while everything else in
                        // the meter uses GameState.graphics.
                        graphics.setColor(8425345);
                        graphics.fillRect((Layout.meterLeft >> 1) + tick * Layout.tickSpacing - Layout.meterOffset, Layout.meterInnerTop, 1, Layout.meterInnerHeight);
                    }

                    if (GameState.state != 38) {
                        GameState.drawString(String.valueOf(GameState.level), 1, Layout.levelNumberX, Layout.levelNumberY, 17);
                    }
                }
            }
            GameState.fonts[1].setCurrentPalette(1);
        }
        if (GameState.state != 18) {
            if (GameState.state == 58 || GameState.state == 19 || GameState.state == 23 || GameState.state == 22 || GameState.state == 20) {
                if (!GameState.exitPending) {
                    GameState.setSoftKeys("back", null);
                    return;
                }
            } else if (GameState.state == 27 || GameState.state == 63) {
                if (GameState.state != 63) {
                    GameState.setSoftKeys("back", null);
                    return;
                } else {
                    GameState.setSoftKeys("back", null);
                    return;
                }
            } else if (GameState.state == 25) {
                if (GameState.missionState[GameState.menuSelection[GameState.menuDepth]][0] == 0) {
                    GameState.setSoftKeys("back", null);
                    return;
                } else {
                    GameState.setSoftKeys("back", "null");
                    return;
                }
            } else if (GameState.state == 31) {
                if (GameState.characterStates[GameState.menuSelection[GameState.menuDepth]] == 0) {
                    GameState.setSoftKeys("back", null);
                    return;
                } else {
                    GameState.setSoftKeys("back", "null");
                    return;
                }
            } else if (GameState.state == 26 || GameState.state == 62) {
                ;
            } else if (GameState.state == 61) {
                if (GameState.levelDone[GameState.menuSelection[GameState.menuDepth]]) {
                    GameState.setSoftKeys("back", null);
                    return;
                } else {
                    GameState.setSoftKeys("back", "null");
                    return;
                }
            } else if (GameState.state == 37 || GameState.state == 38 || GameState.state == 39 || GameState.state == 36) {
                GameState.setSoftKeys(null, "null");
                return;
            } else if (GameState.state != 62) {
                GameState.setSoftKeys("softKey_cancel", "softKey_ok");
                return;
            }
        }
    }

    /**
     * Blits the whole back buffer at the origin through the current clip. Any exception from the
     * draw is swallowed.
     */
    static void drawBackBuffer() {
        try {
            GameState.graphics.drawImage(GameState.bufferImage, 0, 0, 0);
        } catch(Exception exception) { }
    }

    /**
     * Option 0 cycles the sound setting through three states: both flags off, then musicOn,
     * then altMusicOn, then back to off. The settings are saved only when the state reaches on or
     * off. Option 1 flips the units flag and reapplies the settings. It returns true when a
     * confirm key was handled.
     */
    static boolean toggleOption(int option) {
        boolean handled = false;
        boolean soundToggled = false;
        if (option == 0) {
            if (GameState.keys[15] < 0 || GameState.keys[19] < 0 || GameState.keys[6] < 0) {
                if (!GameState.musicOn && !GameState.altMusicOn) {
                    GameState.musicOn = true;
                    GameState.altMusicOn = false;
                    GameState.soundOn = true;
                    soundToggled = true;
                } else if (GameState.musicOn) {
                    GameState.musicOn = false;
                    GameState.altMusicOn = true;
                    GameState.soundOn = true;
                } else if (GameState.altMusicOn) {
                    GameState.musicOn = false;
                    GameState.altMusicOn = false;
                    GameState.titleMusicPlaying = false;
                    GameState.soundOn = false;
                    soundToggled = true;
                }
                if (!GameState.altMode) {
                    // A queued clip with priority at least equal to clip 16 is cut short, unless
                    // it is clip 16 or clip 0 itself.
                    if (Text.isPlaying(0) && GameState.soundPriority[Text.soundIds[0]] >= GameState.soundPriority[16] && Text.soundIds[0] != 16 && Text.soundIds[0] != 0) {
                        Text.stop(0);
                    }
                    if (!Text.isPlaying(0)) {
                        if (GameState.altMusicOn && !GameState.titleMusicPlaying) {
                            Text.stop(0);
                            Text.play(0, 0, 1);
                            GameState.titleMusicPlaying = true;
                        }
                        if (GameState.soundOn && !Text.isPlaying(0) && !GameState.titleMusicPlaying && GameState.state != 46) {
                            if (Text.isPlaying(0) && GameState.soundPriority[Text.soundIds[0]] >= GameState.soundPriority[16] && Text.soundIds[0] != 16) {
                                Text.stop(0);
                            }
                            Text.play(16, 0, 1);
                        }
                    }
                } else {
                    if (Text.isPlaying(0) && GameState.soundPriority[Text.soundIds[0]] >= GameState.soundPriority[16] && Text.soundIds[0] != 16 && Text.soundIds[0] != GameState.gameSettings[5]) {
                        Text.stop(0);
                    }
                    if (!Text.isPlaying(0)) {
                        if (!GameState.altMusicOn || GameState.queuedFlag) {
                            if (GameState.musicOn) {
                                GameState.queuedFlag = false;
                            }
                        }
                        if (GameState.soundOn && !Text.isPlaying(0) && !GameState.queuedFlag && GameState.state != 46) {
                            if (Text.isPlaying(0) && GameState.soundPriority[Text.soundIds[0]] >= GameState.soundPriority[16] && Text.soundIds[0] != 16) {
                                Text.stop(0);
                            }
                            Text.play(16, 0, 1);
                        }
                    }
                }
                // Turning the sound off also stops clip 16 if it is still queued on channel 0.
                if (Text.soundIds[0] == 16 && !GameState.soundOn) {
                    Text.stop(0);
                }
                if (soundToggled) {
                    GameScreens.applyVolume();
                }
                handled = true;
            }
        } else if (option == 1 && (GameState.keys[15] < 0 || GameState.keys[19] < 0 || GameState.keys[6] < 0)) {
            GameState.metricUnits = !GameState.metricUnits;
            handled = true;
            Renderer.applySettings();
        }
        return handled;
    }

    /**
     * Draws the dark track stripes along the bottom of the panel and the message text. Screen 12
     * reached from screen 15 or screen 6 uses 34 stripes; every other case uses 44. The chosen
     * count is stored in stripeCount, which drawProgressStripes reads later.
     */
    private static void drawStripeTrack(int x, int y, int messageX, int messageY, boolean rightAligned) {
        if (GameState.state == 12 && GameState.nextState == 15)
            GameState.stripeCount = 34;
        else
        if (GameState.state == 12 && GameState.prevState == 6)
            GameState.stripeCount = 34;
        else
            GameState.stripeCount = 44;
        int offset = 0;
        for (short stripe = 0; stripe < GameState.stripeCount; stripe++) {
            if (stripe % 2 != 0) {
                GameState.graphics.setColor(294843);
                GameState.graphics.fillTriangle(x + offset, y + (Layout.lineHeight2 >> 1), x + offset + Layout.stepWidth, y + (Layout.lineHeight2 >> 1), x + offset - Layout.slantX, y + (Layout.lineHeight2 >> 1) - Layout.slantY);
                GameState.graphics.fillTriangle(x + offset, y + (Layout.lineHeight2 >> 1), x + offset + Layout.stepWidth, y + (Layout.lineHeight2 >> 1), x + offset - Layout.slantX, y + (Layout.lineHeight2 >> 1) + Layout.slantY);
            }
            offset += Layout.stepWidth;
        }

        GameState.fonts[1].setCurrentPalette(1);
        // With rightAligned set, the message is anchored with value 40 near the panel's right edge,
        // 15 pixels in. Otherwise it is placed at (messageX, messageY) with value 36.
        if (rightAligned)
            GameState.drawString(GameState.message, 1, Layout.panelOutlineX + Layout.panelOutlineW - 15, messageY, 40);
        else
            GameState.drawString(GameState.message, 1, messageX, messageY, 36);
    }
}
