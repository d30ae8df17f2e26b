interface Layout {
    /**
     * Horizontal and vertical scale factors, about 1.818 (320/176) and 1.176 (240/204).
     */
    float scaleX = Float.valueOf(String.valueOf(320)) / Float.valueOf(String.valueOf(176));
    float scaleY = Float.valueOf(String.valueOf(240)) / Float.valueOf(String.valueOf(204));

    /**
     * Interface fields initialise top to bottom, so baseY must stay above every field derived from
     * it.
     */
    int baseY = computeBaseY();
    /**
     * This is the height left between the top and bottom bars on a 240-pixel-high screen.
     */
    int panelHeight = 240 - baseY - Screen.bottomBarHeight;
    int nextRowY = baseY + 1;
    int bottomY = baseY + panelHeight;
    int middleY = baseY + panelHeight / 2;
    /**
     * Example: 120 + (int)(1.176 * 10) = 120 + 11 = 131.
     */
    int topOffset = 120 + (int) (scaleY * 10.0f);
    int followingY = baseY + 1;
    int lowerY = 240 - bottomY;
    /**
     * The cast truncates toward zero, so float rounding in the product can cost one pixel.
     */
    int heightStep = (int) (scaleY * 17.0f);
    int[] iconIds = createIconIds();
    int[][] levelTable = createLevelTable();
    /**
     * Each entry holds a mirrored pair of {x, y} offsets, one to the left and one to the right of
     * centre.
     */
    byte[][][] pathShapes = { { { -18, -1 }, { 18, -1 } }, { { -12, 6 }, { 12, 6 } }, { { -15, 0 }, { 15, 0 } },
            { { -18, 3 }, { 18, 3 } }, { { -17, 3 }, { 17, 3 } }, { { -18, 1 }, { 18, 1 } }, { { -17, 0 }, { 17, 0 } },
            { { -17, 0 }, { 17, 0 } }, { { -19, -2 }, { 19, -2 } }, { { -17, 1 }, { 17, 1 } }, { { -18, 0 }, { 18, 0 } } };
    /**
     * Flat list of x, y pairs, read two values at a time; keep the length even. Each value is
     * scaled, then truncated, so (int)(-scaleX) gives -1.
     */
    int[] pathPoints = new int[] { (int) (scaleX * 17.0f), (int) (scaleY * 20.0f), (int) (scaleX * 15.0f),
            (int) (scaleY * 20.0f), (int) (scaleX * 14.0f), (int) (scaleY * 20.0f), (int) (scaleX * 12.0f),
            (int) (scaleY * 20.0f), (int) (scaleX * 10.0f), (int) (scaleY * 20.0f), (int) (scaleX * 8.0f),
            (int) (scaleY * 20.0f), (int) (scaleX * 6.0f), (int) (scaleY * 20.0f), (int) (scaleX * 4.0f),
            (int) (scaleY * 20.0f), (int) (scaleX * 2.0f), (int) (scaleY * 20.0f), (int) (scaleX * 2.0f),
            (int) (scaleY * 19.0f), (int) (scaleX), (int) (scaleY * 18.0f), (int) (scaleX * 0.0f),
            (int) (scaleY * 17.0f), (int) (-scaleX), (int) (scaleY * 15.0f), (int) (-scaleX),
            (int) (scaleY * 13.0f), (int) (-scaleX), (int) (scaleY * 11.0f), (int) (-scaleX),
            (int) (scaleY * 9.0f), (int) (-scaleX), (int) (scaleY * 8.0f), (int) (-scaleX),
            (int) (scaleY * 7.0f), (int) (scaleX * 0.0f), (int) (scaleY * 6.0f), (int) (scaleX),
            (int) (scaleY * 5.0f), (int) (scaleX * 2.0f), (int) (scaleY * 4.0f), (int) (scaleX * 3.0f),
            (int) (scaleY * 3.0f), (int) (scaleX * 5.0f), (int) (scaleY * 3.0f), (int) (scaleX * 7.0f),
            (int) (scaleY * 3.0f), (int) (scaleX * 9.0f), (int) (scaleY * 3.0f), (int) (scaleX * 11.0f),
            (int) (scaleY * 3.0f), (int) (scaleX * 12.0f), (int) (scaleY * 3.0f), (int) (scaleX * 14.0f),
            (int) (scaleY * 3.0f), (int) (scaleX * 16.0f), (int) (scaleY * 3.0f), (int) (scaleX * 18.0f),
            (int) (scaleY * 3.0f), (int) (scaleX * 20.0f), (int) (scaleY * 3.0f), (int) (scaleX * 22.0f),
            (int) (scaleY * 3.0f), (int) (scaleX * 24.0f), (int) (scaleY * 3.0f), (int) (scaleX * 25.0f),
            (int) (scaleY * 3.0f), (int) (scaleX * 28.0f), (int) (scaleY * 5.0f), (int) (scaleX * 29.0f),
            (int) (scaleY * 6.0f), (int) (scaleX * 30.0f), (int) (scaleY * 7.0f), (int) (scaleX * 30.0f),
            (int) (scaleY * 9.0f), (int) (scaleX * 30.0f), (int) (scaleY * 11.0f), (int) (scaleX * 30.0f),
            (int) (scaleY * 13.0f), (int) (scaleX * 30.0f), (int) (scaleY * 15.0f), (int) (scaleX * 29.0f),
            (int) (scaleY * 17.0f), (int) (scaleX * 28.0f), (int) (scaleY * 18.0f), (int) (scaleX * 27.0f),
            (int) (scaleY * 20.0f), (int) (scaleX * 25.0f), (int) (scaleY * 20.0f), (int) (scaleX * 23.0f),
            (int) (scaleY * 20.0f), (int) (scaleX * 21.0f), (int) (scaleY * 20.0f), (int) (scaleX * 20.0f),
            (int) (scaleY * 20.0f), (int) (scaleX * 19.0f), (int) (scaleY * 20.0f), (int) (scaleX * 18.0f),
            (int) (scaleY * 20.0f) };

    static int computeBaseY() {
        Float.valueOf(String.valueOf(240)).floatValue();
        Float.valueOf(String.valueOf(320)).floatValue();
        Float.valueOf(String.valueOf(204)).floatValue();
        Float.valueOf(String.valueOf(176)).floatValue();
        return Screen.topBarHeight;
    }

    static int[] createIconIds() {
        int[] ids = new int[] { 319, 320, 321, 316, 317 };
        return new int[] { 351, 357, 355, 356 };
    }

    /**
     * Only the returned table is visible to callers.
     */
    static int[][] createLevelTable() {
        int[] levelDefaults = new int[] { 5, 3, 2, 0, 0, 0, 0, 0 };
        String[] labels = new String[] { "RANKING", "TAKEDOWNS", "DISTRUCTION", "SPEED XL", "SPEED XXL", "DRIFTS",
                "JUMPS", "BUSTED", "SPECIAL" };
        // Rows 0 and 1 are empty, so callers must check the length before reading them; rows 2 to
        // 6 hold seven values each.
        return new int[][] { new int[0], new int[0], { 2, 25, 5, 4000, 30, 24, 10 }, { 3, 30, 7, 5000, 50, 30, 20 },
                { 4, 60, 10, 6000, 80, 45, 30 }, { 5, 200, 13, 7000, 250, 70, 50 }, { 6, 0, 0, 3500, 170, 0, 100 } };
    }


    // ---- common frame: GameFlow.drawMenuScreen / drawMenuBackground --------------------------
    int arrowY = 0;          // frameSprite top-bar frames at (0, arrowY)
    int arrowY2 = 208;       // frameSprite bottom-bar frame
    int arrowX = 0;
    int arrowY3 = 0;         // wide layout top bar
    int arrowX2 = 0;
    int arrowY4 = 208;       // bottom bar
    int iconX1 = 4;          // title icon in the top bar
    int iconY1 = 2;
    int iconX2 = 4;          // headerSprite frame 2 takes the same title-icon slot
    int iconY2 = 2;
    int frameX = 70;         // frameSet decoration at frameX (+102 in the wide main-menu layout); state 18 box left = 160 - frameW/2
    int frameY = 32;
    int bgX = 168;           // bgSet frame 0 (GameFlow.drawBackground): right column
    int bgY = 36;
    int titleX = 160;        // drawMenuScreen's title (anchor 17); main menu car badge
    int titleY2 = 7;
    int titleY = 32;         // loading-screen title image centre; main menu car badge y
    int markX = 292;         // sprites[30] badge at the right end of the top bar
    int markY = 2;
    int statY = 216;         // money line, centred in the bottom bar
    // XP meter in the bottom bar (GameFlow.drawMenuScreen/drawMenuBackground, updateProgress,
    // drawResultScreen, drawProgressScreen): x = meterLeft/2 - meterOffset = 88,
    // width 320 - meterLeft = 160.
    int meterLeft = 160;
    int meterOffset = -8;
    int meterTop = 218;
    int meterHeight = 12;
    int meterInnerTop = 219;
    int meterInnerHeight = 10;
    int tickSpacing = 20;    // 8 sections of the 160-px meter
    int levelNumberX = 74;         // level number left of the meter
    int levelNumberY = 216;

    // ---- GameFlow.confirmDialog (17/34/60) and state 14 (sound question): band + button box -----
    int bandX = 0;
    int bandY = 56;
    int bandW = 320;
    int bandH = 128;         // 56..184
    int labelX = 160;        // confirmDialog question text (anchor 17) and screen-17 heading
    int labelBaseY = 66;
    int questionY = 100;     // state 14 question, vcentred in the band
    int boxX = 10;
    int boxY = 140;
    int boxW = 300;
    int boxH = 36;           // 140..176
    int buttonY = 159;       // buttons at buttonY - 14 .. +12
    int buttonOffset = 0;
    int buttonGap = 20;      // two 100-px buttons at 50..150 and 170..270
    int dialogArtX = 120;    // confirmDialog: car badge above the band (the band overdraws below y 56)
    int dialogArtY = 30;

    // ---- GameFlow.drawMessageBox ----------------------------------------------------------------
    int messageTextX = 160;
    int messageTextOffset = 8;
    int buttonBottom = 16;   // button centre 16 px above the box bottom
    int buttonExtra = 0;
    int buttonExtra2 = 0;
    int buttonX = 119;       // centre of left 70-px button; pair 84..236 is centred on 160
    int cornerX = 0;         // corner button over the tap zone (0,212,60,28)
    int cornerY = 208;

    // ---- shared dialog box (updateMenu purchase, drawItemSelect shop, states 46/47, drawTurnPanel buy) ---
    int dialogX = 40;
    int dialogY = 76;        // >= 72 so updateMenu's box (dialogY + 8) clears the garage caption (62..78)
    int dialogWidth = 240;
    int dialogHeight = 120;  // 76..196
    int dialogW = 240;
    int dialogH = 120;
    int dialogPriceX = 160;
    int dialogPriceY = 120;  // updateMenu draws at +2
    int priceY = dialogPriceY + 2;
    int dialogBandY = 72;
    int dialogBandH = 128;   // 72..200; state 47 widens it up by (int)(scale*38) = 24
    int dialogCenterX = 160;
    int dialogTitleY = 94;
    int dialogTextY = 134;
    int dialogButtonY = 176; // buttons 162..188
    // The pause question (46) and the failed-race question (47) draw their buttons and labels
    // at dialogButtonY + gap.
    int dialogButtonGap = 0;

    // ---- GameFlow.drawLoadingScreen (race loading 42/43, screen 12) + states 12/42 --------------
    int panelOutlineX = 4;   // rounded outline of the full-screen panel
    int panelOutlineY = 4;
    int panelOutlineW = 312;
    int panelOutlineH = 232;
    int titleBandX = 40;     // title band 40..320 x 16..68, fade steps to its left (10..40)
    int titleBandY = 16;
    int titleBandW = 280;
    int titleBandH = 52;
    int fadeStep = 10;       // runLevelScreen draws the same fade with literals 10 and 5
    int titleLineX = 10;     // light line under the band
    int titleLineY = 70;
    int titleLineW = 300;
    int titleLineH = 2;
    int subtitleY = 66;      // level name, bottom-anchored in the band
    int titleWrapWidth = 270; // wrap width of the title image
    int iconXA = 10;         // driver art (entry 1 drawn 10 px further left)
    int iconXB = 20;
    int iconYA = 84;
    int characterRowY = 130; // states 12/42 clip band 120..150 over the driver
    int tipTextX = 304;      // loading tip, right-anchored, vcentred
    int tipTextY = 134;
    int tipWrapBase = 120;   // tip wrap width = tipWrapBase + width of sprites[46] frame 3
    int pathX = 170;         // state 42 track map (marker at pathX + 5, pathY + 5)
    int pathY = 80;
    int pathW = 130;
    // Stripes: 44 (or 34) bow-ties of stepWidth; white progress ties drawn over the same cells.
    int stepWidth = 5;
    int slantX = 3;
    int slantY = 4;
    int lineHeight = 8;      // GameFlow.drawProgressStripes
    int lineHeight2 = 8;     // GameFlow.drawStripeTrack
    int stripesX = 50;       // track stripes x (44 * 5 = 220: 50..270)
    int progressY = 196;
    int progressMessageX = 50;
    int progressMessageY = 192; // "loading" message bottom (anchor 40 at panelOutlineX + panelOutlineW - 15)
    int lineY = 196;         // progress stripes y = progressY
    int loadingY = 186;      // screen 12: stripes centred in the 180..200 well
    int loadingWidth = 260;  // 160 - 260/2 + 20 = 50 = loadingX
    int loadingX = 50;
    int loadingMessageX = 50; // message x (anchor 36)
    int loadingMessageY = 174; // message bottom
    int wellW = 240;         // screen 12 well: dark 176..204, light 178..202, dark 180..200
    int wellY = 176;
    int wellH = 28;
    int wellW2 = 236;
    int wellY2 = 178;
    int wellH2 = 24;
    int wellW3 = 232;
    int wellY3 = 180;
    int wellH3 = 20;

    // ---- state 15 title and prompts -------------------------------------------------------------
    int promptY = 196;
    int promptOffset = 10;   // clip 186..210 covers the prompt however drawBlinkPrompt anchors it
    int promptHeight = 24;

    // ---- state 18 options / 58 tutorial menu / 35 saved -----------------------------------------
    int optionsBadgeX = 8;     // x and y of the car badge (GameState.drawCarBadge) left of the options box
    int optionsBadgeY = 120;
    int frameW = 180;        // box 70..250 x 32..204
    int frameH = 172;
    int innerX = 76;         // = 160 - innerW/2
    int innerY = 70;         // outline drawn from innerY - 30 (options) or - 35 (tutorial)
    int innerW = 168;
    int innerH = 128;
    int optionsMenuY = 60;   // first 162x26 button centre = optionsMenuY + offset + 10
    int menuOffset = 16;     // 3 items at 86, 118, 150
    int menuShortOffset = 32;// one item fewer, moved down half a step
    int menuSpacing = 32;
    int tutorialMenuY = 142; // list starts at tutorialMenuY - 40 = 102
    int tutorialMenuSpacing = 32;
    int saveTextX = 160;

    // ---- state 19 help, 20/56 credits -----------------------------------------------------------
    int helpX = 10;
    int helpY = 32;
    int helpW = 300;
    int helpH = 172;
    int helpInnerX = 16;
    int helpInnerY = 38;
    int helpInnerW = 288;
    int helpInnerH = 160;
    int helpHeaderY = 44;
    int helpTextY = 112;
    int helpTextAltY = 122;
    int helpTextWidth = 230; // clears the side arrows
    int pageBoxX = 136;
    int pageBoxY = 180;
    int pageBoxW = 48;
    int pageBoxH = 16;
    int pageTextY = 188;
    int arrowLeftX = 18;
    int arrowRightX = 280;
    int sideArrowY = 104;    // help arrows and drawStatusScreen's car-select arrows
    int creditsX = 10;
    int creditsY = 32;
    int creditsW = 300;
    int creditsH = 172;
    int creditsInnerX = 16;
    int creditsInnerY = 38;
    int creditsInnerW = 288;
    int creditsInnerH = 160;
    int scrollClipX = 18;
    int scrollClipY = 40;
    int scrollClipW = 284;
    int scrollClipH = 156;   // 40..196
    int scrollFillX = 18;
    int scrollFillW = 284;
    int scrollStartY = 196;  // text enters at the bottom of the clip
    int scrollEndY = 40;     // negative offsets: text bottom-anchored at the clip top

    // ---- state 48 tips in pause -----------------------------------------------------------------
    int tipBoxW = 280;       // 20..300
    int tipBoxY = 44;
    int tipBoxH = 150;
    int tipBoxExtra = 8;     // outer 44..202, inner outline 54..184
    int tipTitleY = 66;
    int tipWidth = 200;      // body is drawn centred at (160, 120), between the page arrows
    int tipArrowLeftX = 28;
    int tipArrowRightX = 292;// mirrored frame, drawn leftwards like updateMenu's right side arrow
    int tipArrowY = 112;
    int tipPageY = 186;

    // ---- race overlays --------------------------------------------------------------------------
    int tutorialIconX = 292; // sprite 25 frame 23, top-right in the HUD band
    int tutorialIconY = 6;
    int tutorialLeftX = 4;   // 40x40 control, bottom-left in the bottom band
    int tutorialLeftY = 198;
    int tutorialRightX = 251;// 65x31 control, bottom-right
    int tutorialRightY = 205;
    // Tutorial text box (GameState.showTutorialText) over the race view.
    int msgBoxX = 20;
    int msgBoxY = 48;
    int msgBoxW = 280;
    int msgBoxH = 140;
    int msgBorderW = 279;
    int msgBorderH = 139;
    int msgTextW = 260;
    int msgTextX = 160;
    int msgTextY = 60;
    int msgHintY = 166;
    // Race HUD (GameCore.drawHud): rank, lap, time and badge in the top band, speed and the boost
    // gauge in the bottom band.
    int lapIconX = 4;
    int lapIconY = 4;
    int lapSlashX = 44;
    int lapSlashY = 12;
    int lapTotalX = 50;
    int lapTotalY = 12;
    int posIconX = 92;
    int posIconY = 4;
    int posTextX = 150;
    int posTextY = 11;
    int scoreX = 240;
    int scoreY = 12;
    int hudBadgeX = 250;
    int hudBadgeY = 6;
    int speedX = 84;
    int speedY = 206;
    int gaugeX = 100;
    int gaugeY = 212;
    int gaugeW = 200;
    int gaugeH = 8;

    // ---- state 55 ending ------------------------------------------------------------------------
    int endTitleX = 160;
    int endTitleY = 30;
    int endTextX = 160;
    int endTextY = 50;
    int endCharacter1X = 12; // three drivers at iconYA (84)
    int endCharacter2X = 116;
    int endCharacter3X = 220;
    int endIconX = 144;
    int endIconY = 150;

    // ---- drawResultsList + updateMenu + updateMovement: garage ----------------------------------
    int menuStartX = 55;     // 5 tab slots (40 wide) at menuStartX - 15 = 40, 90, .., 240
    int slotSpacing = 50;
    int slotY = 30;
    int slotHeight = 30;
    int menuIconY = 33;
    int tabIconOffsetX = 14;
    int tabIconY = 32;
    int tabArrowY = 34;      // updateMenu: frames 9/11 at x 15 and 283
    int resultsClipY = 30;   // updateMovement redraws the strip + caption while it slides
    int resultsClipHeight = 50;
    int captionPanelX = 60;
    int captionPanelY = 62;
    int captionPanelWidth = 200;
    int captionPanelHeight = 16;
    int captionY = 63;
    int optionPanelX = 40;   // updateMenu's option panel 40..280, side arrows at 20 and 300 (mirrored)
    int optionPanelY = 84;   // label row centre at 84 + 20 + 2; swatch tabs draw it 12 lower
    int optionPanelWidth = 240;
    int optionPanelHeight = 40;
    int optionTextX = 64;
    int priceX = 270;        // anchor 10 (right)
    int lockIconX = 44;
    int iconOffsetY = -6;
    int centerX = 152;       // up/down arrows centred on the panel (16-px frame)
    int swatchX = 130;       // swatch column 130..190
    int swatchTop = 90;      // first swatch at swatchTop + 10
    int swatchPitch = 13;    // swatches step swatchPitch - 4 = 9: four fit in the 40-px panel
    int swatchWidth = 60;
    int swatchHeight = 7;
    int swatchBorder = 1;
    int carPreviewX = 110;   // drawResultsList's car preview over the option area
    int carPreviewY = 84;
    int previewClipX = 40;
    int previewClipY = 82;
    int previewClipWidth = 240;
    int previewClipHeight = 62;
    int statsPanelX = 8;     // stats 8..312 x 148..206
    int statsPanelY = 148;
    int statsPanelWidth = 304;
    int statsPanelHeight = 58;
    int statsStartY = 152;
    int statRowSpacing = 13;
    int statLabelX = 60;     // labels right-aligned, ":" at +1
    int statBarX = 66;
    int statBarWidth = 56;   // bar ends at 122, left of updateMenu's cleared value column (statsPanelX + 115)
    int statBarHeight = 10;
    int statValueX = 128;

    // ---- car select (drawStatusScreen) ----------------------------------------------------------
    int itemPanelX = 8;      // panel drawn at itemPanelY - 5: 32..204
    int itemPanelY = 37;
    int itemPanelWidth = 304;
    int itemPanelHeight = 172;
    int itemInnerX = 12;     // outline at itemInnerY - 5: 36..200
    int itemInnerY = 41;
    int itemInnerWidth = 296;
    int itemInnerHeight = 164;
    int itemNameY = 40;
    int itemImageY = 60;
    int itemClipHeight = 146;
    int itemInfoY = 170;
    int itemInfoWidth = 250;
    int leftArrowX = 6;      // runLevelScreen literals: leftArrowX + 19 = 25, rightArrowX - 29 = 258
    int rightArrowX = 287;

    // ---- event preview arrows and item shop (drawItemSelect) ------------------------------------
    int sideArrowMargin = 8;
    int shopIconY = 32;
    int hintX = 160;
    int hintY = 56;
    int shopTitleOffset = 8;
    int shopItemsX = 90;     // 3 items at 90, 140, 190
    int shopItemSpacing = 50;
    int shopItemsY = 100;
    int shopFrameX = 60;
    int shopCursorY = 144;
    int shopPriceY = 162;

    // ---- stats screen and name entry (drawStatsScreen, updateNameEntry) -------------------------
    // drawPanel(playerPanelX, playerPanelY, playerPanelWidth, playerPanelHeight, playerInnerX, playerInnerY, playerInnerWidth, playerInnerHeight):
    // stats 28..208 (outline 47..207); name entry 38..206 (outline 40..200).
    int playerPanelX = 6;
    int playerPanelY = 28;
    int playerPanelWidth = 308;
    int playerPanelHeight = 168;
    int playerInnerX = 9;
    int playerInnerY = 40;
    int playerInnerWidth = 302;
    int playerInnerHeight = 148;
    int nameX = 160;
    int nameY = 32;          // drawStatsScreen player name, drawTurnPanel car name
    int rankBoxX = 100;
    int rankBoxY = 50;
    int rankBoxW = 120;
    int rankBoxH = 16;
    int rankX = 160;
    int rankY = 51;
    int percentLabelX = 100;
    int percentLabelY = 70;
    int percentX = 200;
    int percentY = 70;
    int statsX = 70;         // columns 70, 160, 250
    int statsColStep = 90;
    int statsCenterWidth = 0;// keeps the middle column and back button on x 160
    int iconRowY = 84;
    int statsRow1Y = 102;
    int badgeRowY = 118;
    int statsRow2Y = 136;
    int medalIconY = 150;
    int currencyY = 152;
    int statsRow3Y = 168;
    int iconOffsetX = -8;
    int backButtonY = 186;
    int nameTitleX = 160;    // keyboard starts at the literal y 55; 4 rows end at 178
    int nameTitleY = 40;
    int nameBoxX = 100;
    int nameBoxY = 181;      // filled 19 high: 181..200
    int nameBoxW = 120;
    int nameBoxH = 16;
    int nameTextY = 183;

    // ---- runLevelScreen (event page and level map) ----------------------------------------------
    int panelX = 30;         // with Layout.panelHeight (156): runLevelScreen 40..188 / 12..304 x 52..208, drawProgressScreen 10..273 x 29..185
    int panelY = 40;
    int panelWidth = 260;
    int panelTabX = 34;      // inner outline of the event panel
    int panelTabY = 44;
    int panelTabWidth = 252;
    int panelTabHeight = 140;
    int levelNameY = 46;
    int dotsX = 104;
    int dotSpacing = 16;
    int dotsY = 64;
    int infoBoxX = 44;       // white box 78..121
    int infoBoxY = 76;
    int infoBoxWidth = 232;
    int infoBoxHeight = 42;
    int statusTextX = 110;
    int statusTextY = 82;
    int thumbX = 50;         // level picture (ready or not)
    int thumbY = 80;
    int infoTextX = 160;
    int infoTextY = 102;
    int infoTextShiftY = 63; // level map: text at infoTextY + 15 + 63 = 180
    int itemIconY = 128;
    int itemIconShiftX = -10;
    int itemIconShiftY = 0;
    int barX = 80;           // label bar 80..280 x 124..140, fade 50..80
    int barY = 124;
    int barWidth = 200;
    int barHeight = 16;
    int slotsX = 70;         // 3 slots at 68, 132, 196 (y 144..162), 2 at 100, 164 (y 165..183)
    int slotsY = 146;
    int slotStep = 64;
    int slotRowStep = 21;
    int slotBoxWidth = 56;
    int slotBoxHeight = 18;
    int slotIconOffset = 24;
    int arrowsY = 80;        // arrows at 88 (map view: + 17)
    int arrowsShiftY = 8;
    int leftArrowClipX = 5;
    int rightArrowClipX = 281;

    // ---- drawResultsScreen (unlocks) and the result panels --------------------------------------
    int resultPanelX = 10;
    int resultPanelY = 30;
    int resultPanelWidth = 300;
    int resultPanelHeight = 176; // 30..206
    int resultTitleY = 36;
    // State 54 (GameState.drawResults): the time or item count under the title, the driver at
    // iconYA on the left, the label over the rank icon and the medal on the right.
    int resultValueY = 60;
    int resultDriverX = 40;
    int resultLabelX = 220;
    int resultLabelY = 96;
    int resultIconX = 190;
    int resultIconY = 120;
    int resultMedalX = 230;
    int resultMedalY = 120;
    // State 37 (GameState.updateWinScreen): panel 30..140 with the place and the objective rows
    // at 84 and 108; under it the medal, the car, the three place stars and the five event stars.
    int winPanelHeight = 110;
    int winGoalsY = 84;
    int winMedalX = 20;
    int winMedalY = 150;
    int winBadgeX = 70;
    int winBadgeY = 146;
    int winStarsX = 200;
    int winStarsY = 150;
    int winTotalStarsY = 204;
    int resultSubtitleY = 54;
    int backdropX = 110;
    int backdropY = 84;
    int levelIconY = 86;
    int levelTextY = 190;
    int awardIconY = 84;
    int awardTextY = 190;
    int labelWidth = 200;    // white name box 60..260 x 146..164
    int labelHeight = 18;
    int labelY = 146;
    int unlockNameY = 160;   // name drawn at unlockNameY - 12 (or + 5 in the lowered box)
    int lineGap = 22;        // second box at labelY + lineGap + 2
    int detailTextX = 80;
    int itemRowY = 172;
    int categoryRowY = 172;
    int rowStep = 16;
    int unlockIconX = 54;
    int unlockIconShiftY = 12;
    int categoryIconX = 54;
    int categoryIconShiftY = 0;
    int contentClipHeight = 206;
    int iconClipHeight = 206;
    int pageArrowLeftX = 5;  // mirrors the literal right arrow at 315
    int pageArrowY = 110;

    // ---- car select/buy (drawTurnPanel) ---------------------------------------------------------
    int infoPanelX = 8;      // car name (nameY) and stats 30..114: a car change repaints the
    int infoPanelY = 30;     // background only below portraitY, so the panel clears the old name
    int infoPanelWidth = 304;
    int infoPanelHeight = 84;
    int infoPanelInnerX = 12;
    int infoPanelInnerY = 34;
    int infoPanelInnerWidth = 296;
    int infoPanelInnerHeight = 76;
    int statsY = 56;
    int statLineHeight = 13;
    int carStatLabelX = 150;
    int carStatValueX = 156;
    int descX = 160;
    int descY = 82;
    int descWrapWidth = 280;
    int portraitX = 8;       // white car board 118..206 (holds the literal price hint at 260,150 / 285,185)
    int portraitY = 118;
    int portraitWidth = 304;
    int portraitHeight = 88;
    int carBaseX = 90;
    int carOffsetX = 10;
    int carY = 128;
    int carScrollDistance = 160;
    int carSwatchX = 40;     // column of up to 5 (clip height 77)
    int swatchY = 126;
    int swatchSize = 10;
    int swatchGap = 14;      // step swatchGap + 1 = 15
    int arrowBaseY = 140;    // arrows at 150
    int arrowOffsetY = 10;
    int badgeX = 250;
    int badgeY = 122;

    // ---- main menu (updateSelection) ------------------------------------------------------------
    int menuX = 30;          // item boxes (menuX - 15) 15..165, 5 rows at 52..180
    int menuY = 52;
    int menuLineHeight = 32;
    int menuItemWidth = 150;
    int menuTopY = 58;       // redraw clip from menuTopY - 22 = 36, 168 high
    int percentOffsetX = 130;
    int markerOffsetX = 135; // the 25-px marker clip at 135..160, right of item 295's label
    int markerOffsetY = -5;  // updateSelection's 9-px marker clip and drawProgressScreen's blink marker, centred on the row
    int softKeyLeftX = 0;    // mirrors the literal right soft-key icon at (280, 200)
    int softKeyRightX = 280; // GameState.setSoftKeys: frames 4 and 5 of sprites[47] at y softKeyY
    int softKeyY = 200;
    int titleClipX = 160;    // title art at (titleX, titleY) is redrawn over the highlights
    int titleClipY = 32;
    int titleClipWidth = 150;
    int titleClipHeight = 60;

    // ---- profile hub (drawProgressScreen) -------------------------------------------------------
    int listInnerX = 43;     // outline at (listInnerX - 29, listInnerY - 11) = 14, 33
    int listInnerY = 44;
    int innerWidth = 237;    // drawn + 18: 14..269
    int innerHeight = 148;   // 33..181
    int listTop = 60;        // 4 rows at 60, 90, 120, 150
    int rowSpacing = 30;
    int entryButtonX = 80;   // 135x18 buttons at 50..185, labels at 55
    int entryIconX = 46;     // icons at entryIconX - 20 = 26
    int entryIconOffsetY = 8;
    int markerX = 208;       // markers at 188
    int previewX = 205;      // state 22 car preview right of the list
    int previewY = 60;
    int previewWidth = 0;
    int previewInset = 70;

    // ---- result screen (drawResultScreen) -------------------------------------------------------
    int titleBarWidth = 200;
    int titleBarHeight = 16;
    int pointsLabelX = 160;
    int pointsLabelY = 72;
    int digitY = 88;
    int digitSpacing = 4;
    int plusY = 96;
    int bonusY = 126;
    int bonusTargetX = 290;  // bonus art ends at x = 290 - 195 = 95
    int progressTextX = 160;
    int progressTextY = 168;
    int bannerX = 60;        // level-up banner 80..150
    int bannerY = 80;
    int bannerWidth = 200;
    int bannerHeight = 70;
    int bannerTextY = 86;
    int bannerDigitY = 104;

    // ---- event page (GameState.drawEventPreview, states 26, 62 and 33) -------------------------
    int eventPreviewX = 8;   // stage picture
    int eventPreviewY = 32;
    int eventTitleY = 32;    // track name, centred at 161
    int eventNameX = 128;    // mission type box 124..180 x 46..72 with its icon
    int eventNameY = 50;
    int eventNameBoxOffsetX = 4;
    int eventNameBoxOffsetY = 4;
    int eventBarX = 186;     // bar 186..310 x 54..64 (lock of a locked event on it)
    int eventBarY = 54;
    int eventBarW = 124;
    int eventBarH = 10;
    int eventListX = 34;     // five entries at 34, 90, 146, 202, 258 (boxes 30..82 ... 254..306)
    int eventItemY = 78;     // boxes 74..100 on a black band down to the panel
    int eventItemSpacing = 56;
    int eventItemBoxInset = 4;
    int eventItemBoxH = 26;
    int eventItemBoxOffsetX = 4;
    int eventLockIconY = 84;
    int eventNewIconOffset = 36;
    int eventCursorLeftX = 6; // white frame 2 px outside the highlighted box: x - 6 .. x + 50, y - 6 .. y + 24
    int eventCursorTopY = 6;
    int eventCursorHeight = 30;
    int eventCursorBarX = 6;
    int eventCursorWidth = 56;
    int eventCursorSpan = 51;
    int eventCursorBottomY = 28;
    int eventPanelX = 8;     // panel 8..312 x 106..206
    int eventPanelY = 106;
    int eventPanelW = 304;
    int eventPanelH = 100;
    int eventPartsOffsetY = 0; // page 1 uses the same rows
    int eventDescX = 109;
    int eventDescY = 110;
    int eventStarsX = 110;
    int eventStarsY = 130;
    int eventGoalsY = 150;   // objective rows at 150 and 174
    int eventGoalTextY = 151;
    int eventRowSpacing = 24;
    int eventGoalBarX = 130; // bars 130..308, fade 100..130
    int eventGoalBarW = 178;
    int eventGoalFadeW = 10;
    int eventGoalIconX = 112;
    int eventGoalTextX = 134;
    int eventBadgeX = 14;    // player's car, bottom left
    int eventBadgeY = 160;
    int eventStarCountX = 14; // points of the stage, "n/25"
    int eventStarCountY = 130;
    int eventStarCountGap = 4;
}
