public final class GameScreens {

    private static void drawTurnPanel() {

        // Snapshot of the highlighted car index; refreshed at 21 on entry because the selection is
        // reset there.
        int curCharacter = GameState.selection[GameState.menuLevel];
        if (GameState.screenEntered) {
            // Any open purchase prompt is closed whenever this screen is entered, so a prompt
            // never survives leaving and returning.
            GameState.buyDialogOpen = false;
            Renderer.loadCar(GameState.selectedCars[0]);
        }
        // The full panel is redrawn only on entry, return, an explicit refresh or a dirty car
        // selection; other frames only redraw the scrolling car and arrows.
        if (GameState.screenEntered || GameState.dirty[GameState.menuLevel] || GameState.refreshRequested || GameState.screenReturned) {

            // Forces the car sprite to be drawn this frame even when no scroll is in progress.
            GameState.scrollAnimating = true;
            if (GameState.refreshRequested) GameState.refreshRequested = false;

            //SETUP VIEW WHEN TURN PANEL LOADS
            if (GameState.screenEntered) {
                // On entry the highlighted car starts at the player's current car and the colour
                // row at that car's saved colour (carConfig[car][0]).
                GameState.selection[GameState.menuLevel] = GameState.selectedCars[0];
                GameState.selection[GameState.menuLevel + 1] = GameState.carConfig[GameState.selection[GameState.menuLevel]][0];
                GameState.carScrollOffset = 0;
                curCharacter = GameState.selection[GameState.menuLevel];
            }

            //SET UP THE TILE IMAGES UNDER THE CHARACTERS AND ITEMS
            if (GameState.carState[GameState.selection[GameState.menuLevel]] != 0)
                GameFlow.ensureTile(curCharacter, GameState.selection[GameState.menuLevel+1]);
            else
                GameFlow.ensureTile(curCharacter, 0);

            // Panel drawing goes into the swapped buffer until restoreGraphics at 119; flushBuffer
            // later copies clipped areas to the screen.
            GameFlow.swapGraphics();

            //WHITE BOARD
            if (!GameState.screenEntered)
                GameCore.setClipRect(0,Layout.portraitY,320,240-Layout.portraitY);
            else
                GameCore.setClipRect(0,0,320,240);

            // Previous screen 62 selects a different header string (304 instead of 301).
            GameFlow.drawOverlay(GameState.graphics, (GameState.previousScreen == 62 ? Text.getString(304) : Text.getString(301)), 5, true, true);

            GameCore.setClipRect(0,0,320,240);

            GameState.drawPanel(Layout.infoPanelX, Layout.infoPanelY, Layout.infoPanelWidth, Layout.infoPanelHeight, Layout.infoPanelInnerX, Layout.infoPanelInnerY, Layout.infoPanelInnerWidth, Layout.infoPanelInnerHeight, 294843, 294843, 8974079);

            //CHARACTER PORTRAIT
            short[] statsP = GameState.carStats[GameState.selection[GameState.menuLevel]];
            // Tuning must be filled from this car's config before computeStat reads it in the
            // stats loop.
            Renderer.applyConfig(GameState.tuning, GameState.carConfig[curCharacter]);

            //STATS
            GameState.fonts[0].setPalette(1);
            // carState 0 shows only a description line and no stats, name or colour swatches.
            if (GameState.carState[curCharacter] == 0) {
                //ITEM INFO
                GameState.fonts[1].setPalette(0);
                GameState.drawText(GameState.wrapText(Text.getString(402)+" "+GameState.carInfo[curCharacter][1], 1, Layout.descWrapWidth), 1, Layout.descX, Layout.descY, 3);
            } else {

                int drawY = Layout.statsY;
                for (int i = 0; i < 4; i++) {
                    // In metric mode the third stat uses label 355 instead of the shared label
                    // table.
                    if (GameState.metricUnits && i==2)
                        GameState.drawString(Text.getString(355)+":", 0, Layout.statLabelX, drawY, 24, false);
                    else
                        GameState.drawString(Text.getString(Layer.statLabelIds[i])+":", 0, Layout.statLabelX, drawY, 24, false);
                    int drawStat = Renderer.computeStat(statsP[i], i+1, GameState.tuning);

                    if (i == 0) {
                        // Text 23 is the metric unit and 24 the imperial one for the first stat.
                        int unitTextId = (GameState.metricUnits ? 23 : 24);
                        // convert to imperial units
                        if (!GameState.metricUnits)
                            drawStat = (drawStat*1000)/1609;

                        GameState.drawString(drawStat + " " +Text.getString(unitTextId), 0, Layout.statValueX, drawY, 20, false);
                    } else {
                        if (i == 2) {
                            // The third stat is stored in tenths: 57 is shown as "5.7".
                            String decimals = (drawStat/10)+"."+(drawStat%10);
                            GameState.drawString(decimals+" "+Text.getString(i+24), 0, Layout.statValueX, drawY, 20, false);
                        } else if (i == 1) {
                            String decimals = Camera.formatFixed(Camera.toFixedPoint(drawStat)).toString();
                            GameState.drawString(decimals+" "+Text.getString(28), 0, Layout.statValueX, drawY, 20, false);
                        } else {
                            GameState.drawString(drawStat + " " + Text.getString(i+24), 0, Layout.statValueX, drawY, 20, false);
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
            GameState.fonts[1].setPalette(1);

            if (GameState.carState[curCharacter] == 0) {
                Renderer.drawLabel(371, 1, 160, Layout.nameY, 17);
            } else {
                Renderer.drawLines(Renderer.wrapLines(Text.getRawString(GameState.carInfo[GameState.selection[GameState.menuLevel]][3]), 1, 320), 1, 160, Layout.nameY, 17);
            }

            // Cleared here, then set again at 204 whenever this frame was a full redraw, so the
            // next frame's input handling sees it.
            GameState.dirty[GameState.menuLevel] = false;

            //COLOR BOX SPRITE
            if (GameState.carState[curCharacter] != 0 && GameState.carState[GameState.selection[GameState.menuLevel]] != 1) {
                int dx=Layout.swatchX;
                int dy=Layout.swatchY;
                for (int i=0; i<GameState.carColors[GameState.selection[GameState.menuLevel]].length; i++) {
                    // The selected colour gets an extra 2-pixel highlight frame beneath its white
                    // border.
                    if (i == GameState.selection[GameState.menuLevel+1]) {
                        GameState.graphics.setColor(0x54D7FF);
                        GameState.graphics.fillRect(dx-2, dy-2, Layout.swatchSize+4,Layout.swatchSize+4);
                    }
                    GameState.graphics.setColor(0xFFFFFF);
                    GameState.graphics.fillRect(dx-1, dy-1, Layout.swatchSize+2,Layout.swatchSize+2);
                    GameState.graphics.setColor(GameState.carColors[GameState.selection[GameState.menuLevel]][i]);
                    GameState.graphics.fillRect(dx, dy, Layout.swatchSize,Layout.swatchSize);
                    // Swatches stack vertically, one gap plus one pixel apart.
                    dy += Layout.swatchGap+1;
                }
            }


            GameFlow.restoreGraphics();

        }

        // The colour-row dirty flag lasts one frame; navigation may set it again below.
        GameState.dirty[GameState.menuLevel+1] = false;
        if (GameState.screenEntered || GameState.dirty[GameState.menuLevel] || GameState.refreshRequested || GameState.screenReturned || GameState.scrollAnimating) {
            GameFlow.flushBuffer();
            GameState.sprites[45].draw(GameState.graphics, GameState.carInfo[GameState.selection[GameState.menuLevel]][4], Layout.badgeX, Layout.badgeY, 0);
        }

        // Each flush is limited to one arrow area and the clip is reset to the full 320x240 screen
        // right after, so later draws are not clipped.
        GameCore.setClipRect(Layout.leftArrowX+30,Layout.arrowBaseY+Layout.arrowOffsetY,30,7+20);
        GameFlow.flushBuffer();
        GameCore.setClipRect(0,0,320,240);
        GameCore.setClipRect(Layout.rightArrowX-35,Layout.arrowBaseY+Layout.arrowOffsetY,30,7+20);
        GameFlow.flushBuffer();
        GameCore.setClipRect(0,0,320,240);

        if (GameState.carState[curCharacter] == 0) {
            // For locked cars the swatch column is restored from the buffer, erasing swatches left
            // by the previous car.
            GameCore.setClipRect(Layout.swatchX-2,Layout.swatchY-2, Layout.swatchSize+4,77);
            GameFlow.flushBuffer();
            GameCore.setClipRect(0,0,320,240);
        }

        drawScrollArrow(false, Layout.leftArrowX,Layout.arrowBaseY+Layout.arrowOffsetY);
        drawScrollArrow(true, Layout.rightArrowX,Layout.arrowBaseY+Layout.arrowOffsetY);

        //TURN SCROLLING AREA
        int drawY = Layout.carBaseX+GameState.carScrollOffset;
        int curSpriteIndex = GameState.selection[GameState.menuLevel];
        int s = GameState.carInfo[curSpriteIndex][2];
        //FRAME
        GameState.sprites[s].setPalette((GameState.carState[curSpriteIndex] != 0) ? GameState.selection[GameState.menuLevel+1] : 0);

        //SPRITE
        if (drawY+Layout.carOffsetX >= 0 && drawY+Layout.carOffsetX <= 320) {
            if (GameState.scrollAnimating) GameState.sprites[s].draw(GameState.graphics, 0, drawY + Layout.carOffsetX, Layout.carY , 0);
        }

        // A positive carInfo[car][5] selects an extra frame from sprite 8, drawn to the right of
        // the car using carConfig[car][1] as palette.
        if (GameState.carInfo[curSpriteIndex][5] > 0) {
            int curY = GameState.sprites[s].frameHeight(0,0);
            int curX = GameState.sprites[s].frameWidth(0,0);
            curX = drawY+Layout.carOffsetX+curX;

            GameState.sprites[8].setPalette(GameState.carConfig[curSpriteIndex][1]);
            if (GameState.scrollAnimating) GameState.sprites[8].draw(GameState.graphics, GameState.carInfo[curSpriteIndex][5], curX + 30, Layout.carY + curY, 0);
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

            if (GameState.carState[GameState.selection[GameState.menuLevel]] == 1) {
                GameState.sprites[47].draw(GameState.graphics, 32, 260, 150, 0);
                GameState.fonts[0].setPalette(4);
                // The price is drawn twice, one pixel apart in two palettes, to give a shadow.
                GameState.drawText("$ "+GameState.carInfo[GameState.selection[GameState.menuLevel]][7], 0, 285, 185, 17);
                GameState.fonts[0].setPalette(1);
                GameState.drawText("$ "+GameState.carInfo[GameState.selection[GameState.menuLevel]][7], 0, 286, 186, 17);

                // Blinks with a period of 15 frames, visible for 10 of them.
                if (GameState.frameCount % 15 < 10 && !GameState.buyDialogOpen) {
                    GameState.fonts[0].setPalette(4);
                    GameState.fonts[0].setPalette(1);
                    GameState.fonts[0].setPalette(1);
                }
            } else {
                // Screen 63 uses buyHintVisible instead of the sprite hint.
                if (GameState.currentScreen != 63 && GameState.carState[curCharacter] != 0) {
                    GameState.sprites[47].draw(GameState.graphics, 34, 260, 150, 0);
                }
                if (GameState.currentScreen == 63) {
                    if (GameState.carState[curCharacter] == 0) GameState.buyHintVisible = false;
                    else GameState.buyHintVisible = true;
                }
            }
        }

        // Keeps the full-redraw condition visible to the dirty checks below in the same frame.
        if (GameState.screenEntered || GameState.dirty[GameState.menuLevel] || GameState.refreshRequested || GameState.screenReturned) GameState.dirty[GameState.menuLevel] = true;

        if (GameState.buyDialogOpen) {

            int curSprite = GameState.selection[GameState.menuLevel];
            int cost = GameState.carInfo[curSprite][7];
            String busyStarCaption = Text.getString(9);
            int captionStyle = 0;
            // With too little money the caption becomes the wrapped text 14 and a different style.
            if (GameState.money < cost) {
                busyStarCaption = GameState.wrapText(Text.getString(14), 0, Layout.dialogWidth);
                captionStyle=1;
            } else {
                GameState.buyHintVisible = false;
                GameState.buyHintBlink = false;
            }

            // drawButton returns 1 to confirm and 2 for the other choice, as handled below.
            int result = GameFlow.drawButton(busyStarCaption, captionStyle, Layout.dialogX, Layout.dialogWidth, Layout.dialogY);
            if (result == 1) {

                GameState.dirty[GameState.menuLevel] = true;
                try {
                    // Buying marks the car owned (state 2), makes it the current car with the
                    // shown colour, debits the price and adds to moneySpent before saving.
                    GameState.carState[curSprite] = 2;
                    GameState.selectedCars[0] = (byte)GameState.selection[GameState.menuLevel];
                    GameState.carConfig[GameState.selection[GameState.menuLevel]][0] = (byte)GameState.selection[GameState.menuLevel+1];
                    GameState.money -= cost;
                    GameState.moneySpent += cost;

                    Renderer.saveConfig();
                    // Requests a full redraw next frame so the panel reflects ownership.
                    GameState.refreshRequested = true;

                } catch (Exception e) {
                }
            }
            if (result == 2) GameState.dirty[GameState.menuLevel] = true;

            // The price line is shown only when the car is affordable.
            if (GameState.money >= cost)
                GameState.drawString(formatMoney(cost), 0, Layout.priceX, Layout.priceY, 17, false);

        } else {

            // Confirm on a locked car (state 0) does nothing; state 1 opens the buy prompt with
            // its second choice preselected.
            if (GameState.handleNavigation(GameState.menuLevel, GameState.carInfo.length, 13, 14, true) && GameState.carState[GameState.selection[GameState.menuLevel]] != 0) {
                if (GameState.carState[GameState.selection[GameState.menuLevel]] == 1) {
                    GameState.buyDialogOpen = true;
                    GameState.dialogSelection = 1;
                } else {
                    // Selecting an owned car stores it with its current colour, saves, and follows
                    // link 0.
                    GameState.selectedCars[0] = (byte)GameState.selection[GameState.menuLevel];
                    GameState.carConfig[GameState.selection[GameState.menuLevel]][0] = (byte)GameState.selection[GameState.menuLevel+1];
                    Renderer.saveConfig();

                    GameFlow.followLink(0);
                }
            } else if (GameState.carScrollOffset == 0 && GameState.carState[GameState.selection[GameState.menuLevel]] == 2 && GameState.handleNavigation(GameState.menuLevel+1, GameState.carColors[GameState.selection[GameState.menuLevel]].length, 11, 12, true)) {
                // Each colour change is saved at once.
                GameState.carConfig[GameState.selection[GameState.menuLevel]][0] = (byte)GameState.selection[GameState.menuLevel+1];
                Renderer.saveConfig();
            }

            // A changed car starts a slide: from the right unless left (13 or 5) is held, else
            // from the left; a negative key state counts as pressed throughout.
            if (GameState.dirty[GameState.menuLevel]) {
                if (GameState.keyStates[13] >= 0 && GameState.keyStates[5] >= 0) {
                    if (GameState.keyStates[14] < 0 || GameState.keyStates[7] < 0) GameState.carScrollOffset = Layout.carScrollDistance;
                } else {
                    GameState.carScrollOffset = -Layout.carScrollDistance;
                }
                // The colour row resets to the new car's saved colour.
                GameState.selection[GameState.menuLevel+1] = GameState.carConfig[GameState.selection[GameState.menuLevel]][0];
            }

            if (GameState.dirty[GameState.menuLevel] || GameState.dirty[GameState.menuLevel+1]) {

                // Tiles for the current car are released before a new one is built for a changed
                // colour.
                GameFlow.clearTiles(curCharacter);
                if (GameState.dirty[GameState.menuLevel+1]) {
                    GameFlow.ensureTile(curCharacter, GameState.selection[GameState.menuLevel+1]);
                }

            }

            // Key 18 goes back, releasing tiles first.
            if (GameState.keyStates[18] < 0) {

                GameFlow.clearTiles(curCharacter);

                if (GameState.soundEnabled) GameState.playSound(15, 0, 1);
                GameFlow.goBack();

            }
        }
    }

    static void scrollToStart() {
        Text.setVolume(0, GameState.soundEnabled ? 100 : 0);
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
        if (GameState.keyStates[GameState.cheatSequence[GameState.cheatProgress[0]]] >= 0) {
            boolean otherKeyPressed = false;
            for (int i=1; i<20; i++) {
                if (GameState.keyStates[i] < 0) {
                    otherKeyPressed = true;
                    break;
                }
            }
            if (otherKeyPressed) GameState.cheatProgress[0] = 0;
        } else {
            GameState.cheatProgress[0]++;
        }
        // Completing the sequence toggles the cheat and restarts progress.
        if (GameState.cheatProgress[0] == GameState.cheatSequence.length) {
            GameState.cheatProgress[0] = 0;
            GameState.cheatActive = !GameState.cheatActive;
        }

        // cheat: unlock everything
        if (GameState.cheatActive && GameState.keyStates[4] < 0) {

            GameState.money = 999999;
            GameState.cheatUsed = true;

            // Car 0 is skipped here, as is index 0 of each upgrade's second dimension at 366.
            for (int i = 1; i < GameState.carState.length; i++) {
                if (GameState.carState[i] == 0) GameState.carState[i] = 1;
            }

            for (int i = 0; i < GameState.trackState.length; i++) {
                if (GameState.trackState[i] == 0) GameState.trackState[i] = 1;
            }

            for (int i = 0; i < GameState.cupState.length; i++) {
                for (int j = 0; j < GameState.cupState[i].length; j++) {
                    if (GameState.cupState[i][j] == 0) {
                        GameState.cupState[i][j] = 1;
                    }
                }
            }
            for (int i=0; i<GameState.upgradeState.length; i++) {
                for (int j=1; j<GameState.upgradeState[i].length; j++) {
                    for (int k=0; k<GameState.upgradeState[i][j].length; k++) {
                        if (GameState.upgradeState[i][j][k] == 0) GameState.upgradeState[i][j][k] = 1;
                    }
                }
            }
            GameState.saveState();
        }

        int[] curMenu;
        // Menu choice depends on both device capabilities; resetTo at 409 follows the same three
        // cases.
        if (Device.hasFullMenu() && Device.hasExtendedMenu()) {
            curMenu = GameState.fullMenuItems;
        } else if (Device.hasExtendedMenu()) {
            curMenu = GameState.extendedMenuItems;
        } else {
            curMenu = GameState.basicMenuItems;
        }

        // Swaps item 287 for 288 in place once progress exists, and back when it does not; the
        // shared array itself is changed.
        if (GameState.completionProgress() > 0) {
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

        if (GameState.screenReturned || GameState.screenEntered) {

            GameState.scrollUpShown = false;
            GameState.scrollDownShown = false;
            GameState.menuScrollTop = 0;

            // At most five items are visible at once.
            if (curMenu.length > 5) GameState.menuVisibleCount = 5;
            else GameState.menuVisibleCount = curMenu.length;

            if (Device.hasFullMenu() && Device.hasExtendedMenu())
                GameFlow.resetTo(26);
            else if (Device.hasExtendedMenu())
                GameFlow.resetTo(0);
            else
                GameFlow.resetTo(25);

            //CHECK FOR SCROLLING
            if (GameState.screenReturned && GameState.selection[0] > GameState.menuVisibleCount-1) {
                GameState.menuScrollTop = curMenu.length-GameState.menuVisibleCount;
            }

            // -1 means no item is highlighted.
            if (GameState.screenReturned || GameState.cheatUsed) GameState.selection[0] = -1;

            GameState.menuAnimFrame = 0;
            GameFlow.swapGraphics();
            GameCore.setClipRect(0,0,320,240);
            GameFlow.drawMenu(true, true);
            GameFlow.drawBackground();
            GameState.drawTitle(Layout.titleX, Layout.titleY);

            GameState.sprites[47].draw(GameState.graphics, 28, Layout.softKeyLeftX, 200,0);
            GameState.sprites[47].draw(GameState.graphics, 30, 280, 200,0);

            // Item backgrounds go into the buffer first; labels are drawn over them after
            // restoreGraphics.
            for (int i=GameState.menuScrollTop; i<GameState.menuScrollTop+GameState.menuVisibleCount; i++) {

                int itemY = drawY+(i-GameState.menuScrollTop)*Layout.menuLineHeight;

                // Items 295 and 298 use a different colour scheme and plain font style.
                if (curMenu[i] == 295 || curMenu[i] == 298) {
                    GameState.drawGradientBox(Layout.menuItemWidth, 26, drawX-15, itemY-14, 4785152, 11937057);
                } else {
                    GameState.drawGradientBox(Layout.menuItemWidth, 26, drawX-15, itemY-14, 2181814, 217477);
                }

            }

            GameFlow.restoreGraphics();

            GameState.fonts[1].setPalette(1);

            for (int i=GameState.menuScrollTop; i<GameState.menuScrollTop+GameState.menuVisibleCount; i++) {

                int itemY = drawY+(i-GameState.menuScrollTop)*Layout.menuLineHeight;

                if (curMenu[i] == 295 || curMenu[i] == 298) {
                    GameState.fonts[1].style = 0;
                } else {
                    GameState.fonts[1].style = 1;
                }

                //Draw the overlay labels
                GameState.drawTextById(curMenu[i], 1, drawX, itemY, 6, false);

                if (curMenu[i] == 295) {
                    GameState.markerX = drawX+MenuMetrics.labelWidth+Layout.markerOffsetX;
                    GameState.markerY = itemY+Layout.markerOffsetY;
                }
            }

            GameState.dirty[GameState.menuLevel] = true;
            GameCore.setClipRect(0,0,320,240);
            GameFlow.flushBuffer();

        }
        if (GameState.dirty[GameState.menuLevel]) {
            GameState.dirty[GameState.menuLevel] = false;
            GameCore.setClipRect(0,0,320,240);
            // Restores the menu area from the buffer before drawing the highlight, erasing the old
            // one.
            GameCore.setClipRect(drawX-15,Layout.menuTopY-22, Layout.menuItemWidth,168);
            GameFlow.flushBuffer();
            GameCore.setClipRect(0,0,320,240);

            for (int i=GameState.menuScrollTop; i<GameState.menuScrollTop+GameState.menuVisibleCount; i++) {

                int itemY = drawY+(i-GameState.menuScrollTop)*Layout.menuLineHeight;

                if (i == GameState.selection[0]) {
                    if (curMenu[i] == 295 || curMenu[i] == 298) {
                        GameState.drawGradientBox(Layout.menuItemWidth, 26, drawX-15, itemY-14, 8945429, 13416233);
                    } else {
                        GameState.drawGradientBox(Layout.menuItemWidth, 26, drawX-15, itemY-14, 2181814, 9099241);
                    }
                }

            }

            GameCore.setClipRect(Layout.titleClipX,Layout.titleClipY,Layout.titleClipWidth,Layout.titleClipHeight);
            GameState.drawTitle(Layout.titleX, Layout.titleY);
            GameCore.setClipRect(0,0,320,240);

            for (int i=GameState.menuScrollTop; i<GameState.menuScrollTop+GameState.menuVisibleCount; i++) {

                int itemY = drawY+(i-GameState.menuScrollTop)*Layout.menuLineHeight;

                //Draw the overlay labels
                GameState.fonts[1].setPalette(1);

                if (curMenu[i] == 295 || curMenu[i] == 298) {
                    GameState.fonts[1].style = 0;
                }
                if (i == GameState.selection[0]) {
                    GameState.fonts[1].style = 0;
                }

                GameState.drawTextById(curMenu[i], 1, drawX-11, itemY, 6, false);

                if (curMenu[i] == 289) {
                    // Progress is halved for display as a percentage.
                    GameState.drawString((GameState.completionProgress()/2)+"%", 1, drawX+Layout.percentOffsetX, itemY, 10, false);
                }

                if (curMenu[i] == 295) {
                    GameState.markerX = Layout.markerOffsetX;
                    GameState.markerY = itemY+Layout.markerOffsetY;
                }
            }
        }

        // Only the small marker area beside item 295 is refreshed every frame.
        GameCore.setClipRect(GameState.markerX,GameState.markerY, 25, 9);
        GameFlow.flushBuffer();

        // Redraws the highlight over the marker refresh for items 295 and 298 in the first four
        // positions.
        if (GameState.selection[0] > -1 && GameState.selection[0] < 4) {
            if (curMenu[GameState.selection[0]] == 295 || curMenu[GameState.selection[0]] == 298) {
                GameState.drawGradientBox(Layout.menuItemWidth, 26, Layout.menuX-15, Layout.menuY+(GameState.selection[0]-GameState.menuScrollTop)*Layout.menuLineHeight-14, 8945429, 13416233);
            }
        }

        GameCore.setClipRect(0,0,320,240);
        if (GameState.handleNavigation(0, curMenu.length, 11, 12, true)) {
            GameFlow.followLink(GameState.selection[0]);
        }

        // After navigation, keeps the selection inside the visible window and handles wrap-around
        // to first or last item.
        if (GameState.keyStates[11] >= 0 && GameState.keyStates[3] >= 0) {//DOWN
            if (GameState.keyStates[12] < 0 || GameState.keyStates[9] < 0) {
                if (GameState.selection[0] >= GameState.menuScrollTop+GameState.menuVisibleCount && GameState.menuScrollTop+GameState.menuVisibleCount < curMenu.length) GameState.menuScrollTop++;
                if (GameState.selection[0] == 0) GameState.menuScrollTop = 0;
            }
        } else {//UP
            if (GameState.selection[0] < GameState.menuScrollTop && GameState.menuScrollTop > 0) GameState.menuScrollTop--;
            if (GameState.selection[0] == curMenu.length-1) {
                GameState.menuScrollTop = curMenu.length-GameState.menuVisibleCount;
                return;
            }
        }
    }

    private static void updateMovement() {

        if (GameState.screenEntered) {

            // Coming from screens 22, 27 or 63 starts at entry 0 and auto-confirms it at 578;
            // otherwise the last result selection is restored.
            if (GameState.previousScreen == 22 || GameState.previousScreen == 27 || GameState.previousScreen == 63) {
                GameState.selection[GameState.menuLevel] = 0;
            } else {
                GameState.selection[GameState.menuLevel] = GameState.lastResultSelection;
            }
            Renderer.loadCar(GameState.selectedCars[0]);
        }

        byte selectedChar = GameState.selectedCars[0];

        //RESULTS LIST IF MOVING
        if (GameState.previousScreen != 22) {
            GameCore.setClipRect(0,Layout.resultsClipY,320,Layout.resultsClipHeight);
            drawResultsList(GameState.selection[GameState.menuLevel]);
            GameCore.setClipRect(0,0,320,240);
        }

        if (GameState.previousScreen == 30 && !GameState.autoScrollPending && !GameState.autoConfirm) { //AUTO MOVE
            GameFlow.goBack();
        }

        // The list has one extra entry after the results; choosing it uses link 1 once if
        // advanceOnConfirm is set.
        if (GameState.handleNavigation(GameState.menuLevel, (GameState.resultEntries.length+1), 13, 14, true) ||
            GameState.autoConfirm ||
            ((GameState.previousScreen == 22 || GameState.previousScreen == 27 || GameState.previousScreen == 63) && !GameState.autoScrollPending)) {

            if (GameState.selection[GameState.menuLevel] != GameState.resultEntries.length) {
                GameState.lastResultSelection = GameState.selection[GameState.menuLevel];
                GameFlow.followLink(0);
            } else {
                GameState.lastResultSelection = GameState.resultEntries.length;

                if (GameState.advanceOnConfirm) {
                    GameFlow.followLink(1);
                    GameState.advanceOnConfirm = false;
                } else {
                    GameFlow.followLink(0);
                }
            }
            GameState.autoConfirm = false;
        }

        if (GameState.keyStates[13] >= 0 && GameState.keyStates[5] >= 0 && !GameState.skipLeftInput) {
            if (GameState.keyStates[14] < 0 || GameState.keyStates[7] < 0 || GameState.forceRightInput) {
                GameState.resultScrollOffset = Layout.resultScrollDistance;
                if (GameState.selection[GameState.menuLevel] != GameState.resultEntries.length) {
                    int curSelection = GameState.selection[GameState.menuLevel];
                    // The previous entry wraps over nine slots: from 0 it is 8.
                    int adjacentSelection = (curSelection+9-1) % 9;

                    // With a negative carInfo[car][5], slot 1 is skipped in the direction of
                    // movement.
                    if (GameState.carInfo[selectedChar][5] < 0 && curSelection == 1) {
                        GameState.selection[GameState.menuLevel] = (GameState.selection[GameState.menuLevel]+1) % 9;
                        curSelection = GameState.selection[GameState.menuLevel];
                    }

                    // Copies the saved config for the current and neighbouring slot into the
                    // display config.
                    GameState.displayConfig[curSelection] = GameState.carConfig[selectedChar][curSelection];
                    GameState.displayConfig[adjacentSelection] = GameState.carConfig[selectedChar][adjacentSelection];
                }

                GameState.forceRightInput = false;
            }
        } else {
            GameState.resultScrollOffset = -Layout.resultScrollDistance;
            if (GameState.selection[GameState.menuLevel] != GameState.resultEntries.length) {
                int curSelection = GameState.selection[GameState.menuLevel];

                int adjacentSelection = (curSelection+1) % 9;

                if (GameState.carInfo[selectedChar][5] < 0 && curSelection == 1) {
                    GameState.selection[GameState.menuLevel] = (GameState.selection[GameState.menuLevel]+9-1) % 9;
                    curSelection = GameState.selection[GameState.menuLevel];
                }

                GameState.displayConfig[curSelection] = GameState.carConfig[selectedChar][curSelection];
                GameState.displayConfig[adjacentSelection] = GameState.carConfig[selectedChar][adjacentSelection];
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

        if (GameState.keyStates[18] < 0) {
            if (GameState.soundEnabled) GameState.playSound(15, 0, 1);

            GameFlow.goBack();
        }
    }

}
