/**
 * Drawing and input handling for the item, list and menu screens, and the
 * money-string formatter.
 *
 * Class-level mutable state is prefixed with {@code GameState.}.
 */
public final class GameHud {

    /**
     * Draws and runs one frame of the per-row selection screen, where slots[slot] is the selected
     * row and slots[slot + 1] is the selected colour index within that row. The static panel is
     * redrawn only when entering, when redraw[slot] is set or when changed is set. The sliding
     * icon, the blinking cost, the colour swatches and the purchase prompt are drawn every frame.
     * While confirmMode is set, the method returns right after the option panel, so no row or
     * colour navigation is handled until the prompt is answered.
     */
    private static void drawTurnScreen() {
        // Captured before any input is handled, so later in the frame selRow can still name the
        // row that was shown when the frame began, even after handleInput has moved slots[slot].
        int selRow  = GameState.slots[GameState.slot];
        // On first entry any open purchase prompt is dropped and the node for the saved row is
        // selected before anything is drawn.
        if (GameState.entering) {
            GameState.confirmMode = false;
            Navigator.selectNode(GameState.savedChoice[0]);
        }
        //	draw values
        if (GameState.entering || GameState.redraw[GameState.slot] || GameState.changed) {
            // changed is a one-shot flag, set after a purchase, that forces exactly one redraw on
            // the next frame.
            if (GameState.changed) GameState.changed = false;
            // Entering restarts from the saved row and that row's saved colour, with no slide in
            // progress, so the screen opens on the stored choice.
            if (GameState.entering) {
                GameState.slots[GameState.slot]     = GameState.savedChoice[0];
                GameState.slots[GameState.slot + 1] = GameState.choices[GameState.slots[GameState.slot]][0];
                GameState.slideOffset = 0;
                selRow  = GameState.slots[GameState.slot];
            }
            int selColor;
            // Rows whose slotKind is 0 have no colour choice, so colour 0 is loaded for them
            // whatever slots[slot + 1] holds.
            if (GameState.slotKind[GameState.slots[GameState.slot]] != 0)
                selColor = GameState.slots[GameState.slot + 1];
            else
                selColor = 0;
            // The panel is drawn between swapDrawTarget and restoreDrawTarget, and drawBackBuffer
            // is called every frame after it.
            GameScreens.ensureLoaded(selRow, selColor);
            GameScreens.swapDrawTarget();
            // On entry the whole 320x240 screen is painted; later redraws clip to the area from
            // panelTop down, so the strip above it is left as drawn before.
            if (!GameState.entering)
                ScreenClip.setClip(0, LayoutConstants.panelTop, 320, 240 - LayoutConstants.panelTop);
            else
                ScreenClip.setClip(0, 0, 320, 240);
            GameScreens.drawResultScreen(GameState.gfx,
                    GameState.fromState == 62 ? ResourceManager.getString(303) : ResourceManager.getString(300),
                    5, null, null, true, true);
            ScreenClip.setClip(0, 0, 320, 240);
            GameState.drawFrame(LayoutConstants.panelX, LayoutConstants.panelY, LayoutConstants.panelW, LayoutConstants.panelH,
                    LayoutConstants.innerX, LayoutConstants.innerY, LayoutConstants.innerW, LayoutConstants.innerH,
                    294843, 294843, 8974079);
            // Read from the row that is current after the entering reset, so the stats below match
            // the row drawn in the label.
            short[] stats = GameState.baseStats[GameState.slots[GameState.slot]];
            Navigator.drawSpeedRow(GameState.units, GameState.choices[selRow]);
            GameState.textFonts[0].setPaletteIndex(1);
            if (GameState.slotKind[selRow] == 0) {
                GameState.textFonts[1].setPaletteIndex(0);
                // Rows of kind 0 show a wrapped text made of string 401 and slotData[selRow][1]
                // instead of the four stat lines.
                GameState.drawDialog(GameState.wrapText(new StringBuffer().append(ResourceManager.getString(401)).append(" ").append(GameState.slotData[selRow][1]).toString(), 1, LayoutConstants.wrapWidth), 1, LayoutConstants.dialogX, LayoutConstants.dialogY, 3);
            } else {
                // Four label and value lines are drawn, each rowStep below the last, so the loop
                // index k also picks the unit string and the format.
                int textY = LayoutConstants.rowStartY;
                for (int k = 0; k < 4; k++) {
                    // In metric mode the third label is string 354 rather than the one from
                    // Layout.iconIds.
                    if (GameState.metric && k == 2)
                        GameState.drawText(new StringBuffer().append(ResourceManager.getString(354)).append(":").toString(), 0, LayoutConstants.labelX, textY, 24, false);
                    else
                        GameState.drawText(new StringBuffer().append(ResourceManager.getString(Layout.iconIds[k])).append(":").toString(), 0, LayoutConstants.labelX, textY, 24, false);
                    int value = Navigator.computeStat(stats[k], k + 1, GameState.units);
                    if (k == 0) {
                        int unitId = GameState.metric ? 23 : 24;
                        // Non-metric display scales by 1000/1609 with integer division; for
                        // example a value of 160 shows as 160000 / 1609 = 99.
                        int display = GameState.metric ? value : value * 1000 / 1609;
                        GameState.drawText(new StringBuffer().append(display).append(" ").append(ResourceManager.getString(unitId)).toString(), 0, LayoutConstants.valueX, textY, 20, false);
                    } else if (k == 2) {
                        // The third stat is held in tenths and printed with one decimal; a value
                        // of 57 prints as "5.7".
                        String s = new StringBuffer().append(value / 10).append(".").append(value % 10).toString();
                        GameState.drawText(new StringBuffer().append(s).append(" ").append(ResourceManager.getString(k + 24)).toString(), 0, LayoutConstants.valueX, textY, 20, false);
                    } else if (k == 1) {
                        String s = NumberFormatter.format(NumberFormatter.toDigits(value)).toString();
                        GameState.drawText(new StringBuffer().append(s).append(" ").append(ResourceManager.getString(28)).toString(), 0, LayoutConstants.valueX, textY, 20, false);
                    } else {
                        GameState.drawText(new StringBuffer().append(value).append(" ").append(ResourceManager.getString(k + 24)).toString(), 0, LayoutConstants.valueX, textY, 20, false);
                    }
                    textY += LayoutConstants.rowStep;
                }
            }
            // The stat frame and its icon are drawn after the text, inside the same redraw pass,
            // so they are refreshed together with the panel.
            GameState.gfx.setColor(0xffffff);
            GameState.drawFrame(LayoutConstants.statX, LayoutConstants.panelTop, LayoutConstants.statW, LayoutConstants.statH, 0, 0, 0, 0, 8974079, 0xffffff, 0);
            GameState.icons[50].draw(GameState.gfx, GameState.slotData[GameState.slots[GameState.slot]][4], LayoutConstants.iconX, LayoutConstants.iconY, 0);
            GameState.textFonts[1].setPaletteIndex(1);
            if (GameState.slotKind[selRow] == 0)
                Navigator.drawLabel(370, 1, 160, LayoutConstants.arrowY, 17);
            else
                Navigator.drawString(Navigator.fitText(ResourceManager.getNodeName(GameState.slotData[GameState.slots[GameState.slot]][3]), 1, 320), 1, 160, LayoutConstants.arrowY, 17);
            // Clearing the flag here means the panel stays cached until input, entry or a purchase
            // asks for it again.
            GameState.redraw[GameState.slot] = false;
            GameScreens.restoreDrawTarget();
        }
        // Cleared every frame, whether or not the panel was redrawn, so a colour change reported
        // by handleInput is seen only by the checks later in this same frame.
        GameState.redraw[GameState.slot + 1] = false;
        GameScreens.drawBackBuffer();
        // The second argument is 1 only for rows with colours whose shown row or colour differs
        // from the saved choice, or when fromState is not 22; the same condition is passed to
        // handleInput below.
        showMessage(GameState.confirmMode ? -1 : 2, (GameState.slotKind[selRow] != 0 && (GameState.savedChoice[0] != (byte) GameState.slots[GameState.slot] || GameState.choices[GameState.savedChoice[0]][0] != (byte) GameState.slots[GameState.slot + 1] || GameState.fromState != 22)) ? 1 : -1, 0);
        drawNavArrow(false, LayoutConstants.navLeftX, LayoutConstants.navBase + LayoutConstants.navOffset, !GameState.confirmMode);
        drawNavArrow(true, LayoutConstants.navRightX, LayoutConstants.navBase + LayoutConstants.navOffset, !GameState.confirmMode);
        // The row icon is drawn shifted by slideOffset, and it is skipped when its left edge falls
        // outside 0 to 320.
        int slideX = LayoutConstants.slideBaseX + GameState.slideOffset;
        int curSelRow = GameState.slots[GameState.slot];
        int curKind   = GameState.slotKind[curSelRow];
        int curIcon   = GameState.slotData[curSelRow][2];
        int curColor  = (curKind != 0) ? GameState.slots[GameState.slot + 1] : 0;
        GameState.icons[curIcon].setFrame(curColor);
        if (slideX + LayoutConstants.iconOffsetX >= 0 && slideX + LayoutConstants.iconOffsetX <= 320)
            GameState.icons[curIcon].draw(GameState.gfx, 0, slideX + LayoutConstants.iconOffsetX, LayoutConstants.iconRowY, 0);
        // A positive slotData[row][5] adds a frame of icon 8 beside the row icon, placed from the
        // icon's own width and height.
        if (GameState.slotData[curSelRow][5] > 0) {
            int h = GameState.icons[curIcon].getFrameHeight(0, 0);
            int w = GameState.icons[curIcon].getFrameWidth(0, 0);
            int priceX = slideX + LayoutConstants.iconOffsetX + w;
            GameState.icons[8].setFrame(GameState.choices[curSelRow][1]);
            GameState.icons[8].draw(GameState.gfx, GameState.slotData[curSelRow][5], priceX + 30, LayoutConstants.iconRowY + h, 0);
        }
        // slideOffset moves 10 pixels toward zero each frame and is clamped there; for example 25
        // goes to 15, 5 and then 0.
        if (GameState.slideOffset < 0) {
            GameState.slideOffset += 10;
            if (GameState.slideOffset > 0) GameState.slideOffset = 0;
        } else if (GameState.slideOffset > 0) {
            GameState.slideOffset -= 10;
            if (GameState.slideOffset < 0) GameState.slideOffset = 0;
        }
        // The cost text and the swatches appear only once the slide has finished.
        if (GameState.slideOffset == 0) {
            if (GameState.slotKind[GameState.slots[GameState.slot]] == 1) {
                // frame % 15 < 10 shows the cost for 10 frames out of every 15, giving a blink; it
                // stays hidden while the prompt is open.
                if (GameState.frame % 15 < 10 && !GameState.confirmMode) {
                    // Each text is drawn twice, first with palette index 4 one pixel down and
                    // right and then with index 1 in place, so the second copy sits over an offset
                    // first copy.
                    GameState.textFonts[0].setPaletteIndex(4);
                    GameState.drawTextAt(new StringBuffer().append("$ ").append(GameState.slotData[GameState.slots[GameState.slot]][7]).toString(), 0, LayoutConstants.costX + 1, LayoutConstants.costY + 1, 17);
                    GameState.textFonts[0].setPaletteIndex(1);
                    GameState.drawTextAt(new StringBuffer().append("$ ").append(GameState.slotData[GameState.slots[GameState.slot]][7]).toString(), 0, LayoutConstants.costX, LayoutConstants.costY, 17);
                    GameState.textFonts[0].setPaletteIndex(4);
                    Navigator.drawLabel(442, 0, LayoutConstants.bigCostX+1, LayoutConstants.bigCostY+1, 17);
                    GameState.textFonts[0].setPaletteIndex(1);
                    Navigator.drawLabel(442, 0, LayoutConstants.bigCostX, LayoutConstants.bigCostY, 17);
                }
            } else if (GameState.slotKind[selRow] != 0) {
                // The swatch loop walks all colours of the current row; the selected one first
                // gets a filled border 3 pixels wider on each side, then every swatch gets a
                // 1-pixel white border and its colour.
                int swatchCurY = LayoutConstants.swatchY;
                for (int k = 0; k < GameState.colors[GameState.slots[GameState.slot]].length; k++) {
                    if (k == GameState.slots[GameState.slot + 1]) {
                        GameState.gfx.setColor(1067096);
                        GameState.gfx.fillRect(LayoutConstants.swatchX - 3, swatchCurY - 3, LayoutConstants.swatchSize + 6, LayoutConstants.swatchSize + 6);
                    }
                    GameState.gfx.setColor(0xffffff);
                    GameState.gfx.fillRect(LayoutConstants.swatchX - 1, swatchCurY - 1, LayoutConstants.swatchSize + 2, LayoutConstants.swatchSize + 2);
                    GameState.gfx.setColor(GameState.colors[GameState.slots[GameState.slot]][k]);
                    GameState.gfx.fillRect(LayoutConstants.swatchX, swatchCurY, LayoutConstants.swatchSize, LayoutConstants.swatchSize);
                    swatchCurY += LayoutConstants.swatchStep + 1;
                }
            }
        }
        // Purchase prompt for the current row, priced from slotData[row][7].
        if (GameState.confirmMode) {
            int row = GameState.slots[GameState.slot];
            int price = GameState.slotData[row][7];
            String title = ResourceManager.getString(9);
            int titleColor = 0;
            // When coins are below the price, the title becomes the wrapped string 14 with title
            // colour 1.
            if (GameState.coins < price) {
                title = GameState.wrapText(ResourceManager.getString(14), 0, LayoutConstants.choiceW);
                titleColor = 1;
            }
            // An answer of 1 marks the row as kind 2, saves the row and colour, moves price from
            // coins to spent, commits, and sets changed so the next frame redraws the panel.
            if (GameScreens.drawOptionPanel(title, titleColor, LayoutConstants.choiceX, LayoutConstants.choiceY, LayoutConstants.choiceW) == 1) {
                try {
                    GameState.slotKind[row] = 2;
                    GameState.savedChoice[0] = (byte) GameState.slots[GameState.slot];
                    GameState.choices[GameState.slots[GameState.slot]][0] = (byte) GameState.slots[GameState.slot + 1];
                    GameState.coins -= price;
                    GameState.spent += price;
                    Navigator.commitTurn();
                    GameState.changed = true;
                } catch (Exception exception1) {}
            }
            // The price is printed under the panel only while it is affordable.
            if (GameState.coins >= price) {
                GameState.textFonts[0].setPaletteIndex(2);
                GameState.drawTextAt(formatMoney(price), 0, LayoutConstants.moneyX, LayoutConstants.moneyY, 17);
            }
            // Returning here keeps the row, colour and back inputs below from acting while the
            // prompt is open.
            return;
        }
        // Row input over all slotData rows uses keys 13 and 14. Confirming a kind 1 row opens the
        // purchase prompt; confirming any other row saves the row and colour, commits, and moves
        // to node 0.
        if (GameScreens.handleInput(GameState.slot, GameState.slotData.length, 13, 14, true, GameState.slotKind[selRow] != 0 && (GameState.savedChoice[0] != (byte) GameState.slots[GameState.slot] || GameState.choices[GameState.savedChoice[0]][0] != (byte) GameState.slots[GameState.slot + 1] || GameState.fromState != 22))) {
            if (GameState.slotKind[GameState.slots[GameState.slot]] == 1) {
                GameState.confirmMode = true;
                GameState.menuMode = 1;
            } else {
                try {
                    GameState.savedChoice[0] = (byte) GameState.slots[GameState.slot];
                    GameState.choices[GameState.slots[GameState.slot]][0] = (byte) GameState.slots[GameState.slot + 1];
                    Navigator.commitTurn();
                    GameScreens.moveToNode(0);
                } catch (Exception exception) {}
            }
        } else if (GameState.slideOffset == 0 && GameState.slotKind[GameState.slots[GameState.slot]] == 2 && GameScreens.handleInput(GameState.slot + 1, GameState.colors[GameState.slots[GameState.slot]].length, 11, 12, true, (GameState.savedChoice[0] != (byte) GameState.slots[GameState.slot] || GameState.choices[GameState.savedChoice[0]][0] != (byte) GameState.slots[GameState.slot + 1]) && GameState.fromState == 22)) {
            GameState.choices[GameState.slots[GameState.slot]][0] = (byte) GameState.slots[GameState.slot + 1];
            Navigator.commitTurn();
        }
        // A row change starts a slide of slideStep pixels whose sign follows which of keys 13 and
        // 14 (or 5 and 7) fired. The colour index is reset to the saved colour of the new row.
        if (GameState.redraw[GameState.slot]) {
            if (GameState.keys[13] >= 0 && GameState.keys[5] != 1) {
                if (GameState.keys[14] < 0 || GameState.keys[7] == 1)
                    GameState.slideOffset = LayoutConstants.slideStep;
            } else {
                GameState.slideOffset = -LayoutConstants.slideStep;
            }
            GameState.slots[GameState.slot + 1] = GameState.choices[GameState.slots[GameState.slot]][0];
        }
        // The layer cache of selRow, the row from the start of the frame, is dropped on any row or
        // colour change, and on a colour change the new colour is loaded at once.
        if (GameState.redraw[GameState.slot] || GameState.redraw[GameState.slot + 1]) {
            GameScreens.clearLayerCache(selRow);
            if (GameState.redraw[GameState.slot + 1])
                GameScreens.ensureLoaded(selRow, GameState.slots[GameState.slot + 1]);
        }
        // keys[19] leaves the screen: the cache is dropped first, then a sound plays if enabled,
        // then the node is popped.
        if (GameState.keys[19] == 1) {
            GameScreens.clearLayerCache(selRow);
            if (GameState.soundOn) GameState.playSound(15, 0, 1);
            GameScreens.popNode();
        }
    }

    /**
     * Sets level 0 to 100 when soundOn is set and to 0 otherwise.
     */
    static void updateVolume() {
        if (GameState.soundOn) ResourceManager.setLevel(0, 100);
        else ResourceManager.setLevel(0, 0);
    }

    /**
     * Builds a dollar string with a comma every three digits, working from the lowest digit up.
     * For 1234567 the loop yields "234,567" with rest left at 1, and the result is "$1,234,567".
     * 100 gives "$100", 0 gives "$0", and -5 gives "-$5".
     */
    public static String formatMoney(int amount) {
        String prefix = amount < 0 ? "-" : "";
        amount = Math.abs(amount);
        String groups = "";
        int rest = amount;
        int digitCount = 0;
        String sep = ",";
        while (rest > 9) {
            // digitCount counts the digits already taken; when it reaches 3 or 6, a comma follows
            // this digit. The rest != amount test keeps a comma off the lowest digit.
            groups = new StringBuffer().append(rest % 10).append(digitCount % 3 == 0 && rest != amount ? sep : "").append(groups).toString();
            rest /= 10;
            digitCount++;
        }
        // The last, highest digit gets the same comma rule, so with 6 lower digits a comma follows
        // it.
        return new StringBuffer().append(prefix).append("$").append(rest).append(digitCount % 3 == 0 && rest != amount ? sep : "").append(groups).toString();
    }

    /**
     * Draws and runs one frame of the scrolling item list, showing at most six rows from
     * scrollTop, with a white bar on row slots[0]. Touch layouts also get a cursor image at the
     * row holding item 294, and two markers that bob every frame.
     */
    private static void drawScrollList() {
        int lx = LayoutConstants.listX;
        int ly = LayoutConstants.listY;
        // A pendingName equal to defaultName is dropped to null.
        if (GameState.pendingName != null && GameState.pendingName.equals(GameState.defaultName))
            GameState.pendingName = null;
        // The list array is shared state chosen by layout: wide touch, touch or base.
        int[] list;
        if (Platform.isWide() && Platform.isTouch())
            list = GameState.listWide;
        else if (Platform.isTouch())
            list = GameState.listShort;
        else
            list = GameState.listBase;
        // Swaps the first 286 for 287 when getLimit is positive, and the reverse otherwise. This
        // edits the shared array in place, so the change lasts past this frame.
        if (GameState.getLimit() > 0) {
            for (int k = 0; k < list.length; k++) {
                if (list[k] != 286)
                    continue;
                list[k] = 287;
                break;
            }
        } else {
            for (int k = 0; k < list.length; k++) {
                if (list[k] != 287)
                    continue;
                list[k] = 286;
                break;
            }
        }
        // Full rebuild on entry or reopen; scrollTop is kept on reopen and reset to 0 only on a
        // fresh entry.
        if (GameState.reopen || GameState.entering) {
            GameState.clipA = false;
            GameState.clipB = false;
            if (!GameState.reopen)
                GameState.scrollTop = 0;
            // visibleCount is the list length capped at 6, so a 9-item list shows 6 rows at a
            // time.
            if (list.length > 6)
                GameState.visibleCount = 6;
            else
                GameState.visibleCount = list.length;
            if (Platform.isWide() && Platform.isTouch())
                GameScreens.drawOverlayKind(26);
            else if (Platform.isTouch())
                GameScreens.drawOverlayKind(0);
            else
                GameScreens.drawOverlayKind(25);
            // The highlight row is the selection's offset from scrollTop times rowHeight below
            // listY.
            GameState.cursorY = ly + (GameState.slots[0] - GameState.scrollTop) * LayoutConstants.rowHeight;
            int curX = lx;
            GameState.highlight = 0;
            GameScreens.swapDrawTarget();
            ScreenClip.setClip(0, 0, 320, 240);
            GameScreens.drawStatusBar(true, true);
            GameScreens.drawOverlay();
            GameState.drawFrame(LayoutConstants.boxX, LayoutConstants.boxTop + LayoutConstants.boxGap, LayoutConstants.boxW, LayoutConstants.boxH, LayoutConstants.boxInnerX, LayoutConstants.boxInnerY + LayoutConstants.boxGap, LayoutConstants.boxInnerW, LayoutConstants.boxInnerH, 0, 294843, 8974079);
            GameState.drawBox(LayoutConstants.cursorX, LayoutConstants.cursorY);
            GameState.drawHeader(null, ResourceManager.getString(1));
            GameScreens.restoreDrawTarget();
            GameState.textFonts[1].setPaletteIndex(1);
            // Items 294 and 297 are drawn in palette mode 0 and all others in mode 1.
            for (int k = GameState.scrollTop; k < GameState.scrollTop + GameState.visibleCount; k++) {
                int curY = ly + (k - GameState.scrollTop) * LayoutConstants.rowHeight;
                if (list[k] == 294 || list[k] == 297)
                    GameState.textFonts[1].mode = 0;
                else
                    GameState.textFonts[1].mode = 1;
                GameState.drawItem(list[k], 1, curX, curY, 6, false);
                // The row holding item 294 sets where the touch cursor image goes.
                if (list[k] == 294) {
                    GameState.selX = LayoutConstants.selOffsetX;
                    GameState.selY = curY + LayoutConstants.selOffsetY;
                }
            }
            // Setting the flag makes the highlight pass below run in this same frame, right after
            // the rebuild.
            GameState.redraw[GameState.slot] = true;
            ScreenClip.setClip(0, 0, 320, 240);
            GameScreens.drawBackBuffer();
        }
        if (GameState.redraw[GameState.slot]) {
            GameState.cursorY = ly + (GameState.slots[0] - GameState.scrollTop) * LayoutConstants.rowHeight;
            int curX = lx;
            // Outside entry, the box area is restored from the back buffer before the highlight is
            // repainted, so the previous highlight is removed.
            if (!GameState.entering) {
                ScreenClip.setClip(LayoutConstants.boxX, LayoutConstants.boxTop, LayoutConstants.boxW, LayoutConstants.boxH);
                GameScreens.drawBackBuffer();
                ScreenClip.setClip(0, 0, 320, 240);
            }
            GameState.gfx.setColor(0xffffff);
            GameState.gfx.fillRect(LayoutConstants.highlightX, GameState.cursorY + LayoutConstants.highlightY, LayoutConstants.highlightW + 1, LayoutConstants.highlightH);
            // When the selection is within the last two visible rows, the cursor box is redrawn
            // inside a clip, since the highlight bar is painted over it there.
            if (GameState.slots[GameState.slot] >= GameState.visibleCount - 2) {
                ScreenClip.setClip(LayoutConstants.clipX, LayoutConstants.clipY, LayoutConstants.clipW + 1, LayoutConstants.clipH);
                GameState.drawBox(LayoutConstants.cursorX, LayoutConstants.cursorY);
                ScreenClip.setClip(0, 0, 320, 240);
            }
            for (int k = GameState.scrollTop; k < GameState.scrollTop + GameState.visibleCount; k++) {
                int curY = ly + (k - GameState.scrollTop) * LayoutConstants.rowHeight;
                GameState.textFonts[1].setPaletteIndex(1);
                if (list[k] == 294 || list[k] == 297)
                    GameState.textFonts[1].mode = 0;
                // The selected row is drawn in mode 0 so it reads against the white bar.
                if (k == GameState.slots[0])
                    GameState.textFonts[1].mode = 0;
                GameState.drawItem(list[k], 1, curX, curY, 6, false);
                // Item 288 gets a percentage of half of getLimit; a limit of 150 shows "75%".
                if (list[k] == 288)
                    GameState.drawText(new StringBuffer().append(String.valueOf(GameState.getLimit() / 2)).append("%").toString(), 1, curX + LayoutConstants.percentDx, curY, 10, false);
                if (list[k] == 294) {
                    GameState.selX = LayoutConstants.selOffsetX;
                    GameState.selY = curY + LayoutConstants.selOffsetY;
                }
            }

            GameState.redraw[GameState.slot] = false;
        }
        //	selection cursor image on touch screens
        if (Platform.isTouch()) {
            // On touch layouts the cursor image area is restored each frame, and the bar is
            // repainted there when the selected item is 294 or 297.
            int vis = 1;
            ScreenClip.setClip(GameState.selX, GameState.selY, GameState.selImage.getWidth(), GameState.selImage.getHeight());
            GameScreens.drawBackBuffer();
            if (list[GameState.slots[GameState.slot]] == 294 || list[GameState.slots[GameState.slot]] == 297) {
                GameState.gfx.setColor(0xffffff);
                GameState.gfx.fillRect(LayoutConstants.highlightX, GameState.cursorY + LayoutConstants.highlightY, LayoutConstants.highlightW, LayoutConstants.highlightH);
            }
            ScreenClip.setClip(0, 0, 320, 240);
            // On wide layouts the cursor image is hidden when scrollTop is 4.
            if (Platform.isWide() && GameState.scrollTop == 4)
                vis = 0;
            if (vis != 0)
                Platform.drawImage(GameState.gfx, GameState.selImage, GameState.selX, GameState.selY, 0);
            // Any of keys 11, 3, 12 or 9 erases the image again in the same frame.
            if (GameState.keys[11] < 0 || GameState.keys[3] == 1 || GameState.keys[12] < 0 || GameState.keys[9] == 1) {
                ScreenClip.setClip(GameState.selX, GameState.selY, GameState.selImage.getWidth(), GameState.selImage.getHeight());
                GameScreens.drawBackBuffer();
                ScreenClip.setClip(0, 0, 320, 240);
            }
        }
        //  animate scroll arrows
        int n = GameState.frame % 6 - 3;
        // a follows 3, 2, 1, 0, 1, 2 over each six frames, so the upper marker rises and the lower
        // one drops by up to 3 pixels.
        int a = n > 0 ? n : -n;
        ScreenClip.setClip(LayoutConstants.clipTopX, LayoutConstants.clipTopY, LayoutConstants.clipTopW, LayoutConstants.clipTopH);
        GameScreens.drawBackBuffer();
        GameState.icons[49].draw(GameState.gfx, 10, LayoutConstants.markerX, LayoutConstants.markerUpY - a, 2);
        ScreenClip.setClip(LayoutConstants.clipBotX, LayoutConstants.clipBotY, LayoutConstants.clipBotW, LayoutConstants.clipBotH);
        GameScreens.drawBackBuffer();
        GameState.icons[49].draw(GameState.gfx, 10, LayoutConstants.markerX, LayoutConstants.markerDownY + a, 0);
        ScreenClip.setClip(0, 0, 320, 240);
        // Confirming moves to the node whose index is the selected position.
        if (GameState.navigate(0, list.length, 11, 12, true))
            GameScreens.moveToNode(GameState.slots[0]);
        // When neither keys 11 and 3 nor keys 12 and 9 fired, scrolling is left unchanged.
        if (GameState.keys[11] >= 0 && GameState.keys[3] != 1) {
            if (GameState.keys[12] >= 0 && GameState.keys[9] != 1)
                return;
            // The 12/9 path scrolls down one row when the selection passes the window and more
            // rows remain; wrapping to row 0 resets scrollTop to 0.
            if (GameState.slots[0] >= GameState.scrollTop + GameState.visibleCount && GameState.scrollTop + GameState.visibleCount < list.length)
                GameState.scrollTop++;
            if (GameState.slots[0] == 0)
                GameState.scrollTop = 0;
        } else {
            // The 11/3 path scrolls up one row when the selection is above the window; wrapping to
            // the last row shows the final page, for example scrollTop 3 for 9 items with 6
            // visible.
            if (GameState.slots[0] < GameState.scrollTop && GameState.scrollTop > 0)
                GameState.scrollTop--;
            if (GameState.slots[0] == list.length - 1) {
                GameState.scrollTop = list.length - GameState.visibleCount;
                return;
            }
        }
    }

    /**
     * Runs one frame of the screen that pages through nine entries of the saved row, plus one
     * extra entry at index items.length that leads to node 1.
     */
    private static void handleMenuInput() {
        if (GameState.entering) {
            // On entry the selection starts at 0 when fromState is 22, and at homeSlot otherwise.
            if (GameState.fromState == 22)
                GameState.slots[GameState.slot] = 0;
            else
                GameState.slots[GameState.slot] = GameState.homeSlot;
            Navigator.selectNode(GameState.savedChoice[0]);
        }
        // r, the saved row, indexes slotData and choices for the whole frame.
        byte r = GameState.savedChoice[0];
        drawStatsScreen(GameState.slots[GameState.slot]);
        showMessage(GameState.confirmMode ? -1 : 2, 1, 0);
        drawNavArrow(false, LayoutConstants.leftNavX, LayoutConstants.navRowY, true);
        drawNavArrow(true, LayoutConstants.rightNavX, LayoutConstants.navRowY, true);
        // Confirming a regular entry remembers it in homeSlot and moves to node 0; confirming the
        // extra entry clears homeSlot and moves to node 1.
        if (GameState.navigate(GameState.slot, GameState.items.length + 1, 13, 14, true)) {
            if (GameState.slots[GameState.slot] != GameState.items.length) {
                GameState.homeSlot = GameState.slots[GameState.slot];
                GameScreens.moveToNode(0);
            } else {
                GameState.homeSlot = 0;
                GameScreens.moveToNode(1);
            }
        }
        // Entry indices wrap modulo 9, and b is the neighbour on the side the slide came from. In
        // this branch b = (a + 8) % 9, so a of 0 gives b of 8.
        if (GameState.keys[13] >= 0 && GameState.keys[5] != 1) {
            if (GameState.keys[14] < 0 || GameState.keys[7] == 1) {
                GameState.slideY = LayoutConstants.pageStep;
                if (GameState.slots[GameState.slot] != GameState.items.length) {
                    int a;
                    int b = ((a = GameState.slots[GameState.slot]) + 9 - 1) % 9;
                    // When slotData[r][5] is negative, entry 1 is skipped by stepping once more,
                    // here to 2; b is worked out before the skip and is not moved.
                    if (GameState.slotData[r][5] < 0 && a == 1) {
                        GameState.slots[GameState.slot] = (GameState.slots[GameState.slot] + 1) % 9;
                        a = GameState.slots[GameState.slot];
                    }
                    // pending takes the saved choices for both the new entry and its neighbour.
                    GameState.pending[a] = GameState.choices[r][a];
                    GameState.pending[b] = GameState.choices[r][b];
                }
            }
        } else {
            // The other branch runs when keys[13] is below zero or keys[5] is 1; it slides the
            // other way with b = (a + 1) % 9, and a skipped entry 1 steps back to 0.
            GameState.slideY = -LayoutConstants.pageStep;
            if (GameState.slots[GameState.slot] != GameState.items.length) {
                int a;
                int b = ((a = GameState.slots[GameState.slot]) + 1) % 9;
                if (GameState.slotData[r][5] < 0 && a == 1) {
                    GameState.slots[GameState.slot] = (GameState.slots[GameState.slot] + 9 - 1) % 9;
                    a = GameState.slots[GameState.slot];
                }
                GameState.pending[a] = GameState.choices[r][a];
                GameState.pending[b] = GameState.choices[r][b];
            }
        }
        // slideY eases 10 pixels per frame toward zero and is clamped there, like slideOffset.
        if (GameState.slideY > 0) {
            GameState.slideY -= 10;
            if (GameState.slideY < 0)
                GameState.slideY = 0;
        } else if (GameState.slideY < 0) {
            GameState.slideY += 10;
            if (GameState.slideY > 0)
                GameState.slideY = 0;
        }
        // keys[19] plays a sound if enabled and pops back to the previous node.
        if (GameState.keys[19] == 1) {
            if (GameState.soundOn)
                GameState.playSound(15, 0, 1);
            GameScreens.popNode();
        }
    }
}
