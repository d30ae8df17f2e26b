import javax.microedition.lcdui.Image;

public final class GameScreens {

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
                        // Sounds are loaded once; currentSound[0] below 16 is the code's test that
                        // they are not loaded yet.
                        if (Text.currentSound[0] < 16) {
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
                        GameState.splashSprite.paint(GameState.graphics, 0, 160, 120, 0);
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
                            // Pack "/4" stays open across steps 9 and 10 so loadMenu in step 11
                            // can read from it.
                            Text.openPack("/4");
                            break;
                        case 11:
                            GameFlow.loadMenu();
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
                    String s = Text.getString(296);
                    // State 7 is the intro and does not stop what is already playing; state 4
                    // stops all sound first.
                    if (GameState.state != 7) {
                        GameCore.stopAll();
                    }
                    int i;
                    // State 4 shows text input and goes on to state 6; state 7 shows the intro and
                    // goes on to state 8.
                    if (GameState.state == 4) {
                        Device.showText(s, 0);
                        i = 6;
                        GameState.textInputActive = true;
                        // Input is flushed so the key that opened this screen is not typed into
                        // the text field.
                        Renderer.flushInput();
                    } else {
                        Device.showIntro();
                        i = 8;
                    }
                    Renderer.setState(i);
                    break;
                }
                case 6:
                case 8: {
                    byte b = 0;
                    // The last slot with keys[i] == 1 wins; if no key is newly pressed, b stays 0.
                    for (int i = 0; i != GameState.keyCodeMap.length; i++) {
                        if (GameState.keys[i] == 1) {
                            b = GameState.keyCodeMap[i];
                        }
                    }
                    Device.paint(GameState.graphics);
                    boolean done = Device.handleKey(b);
                    if (done) {
                        // The map is only needed while the Device screen is shown, so it is
                        // dropped once handleKey reports done.
                        GameState.keyCodeMap = null;
                        if (GameState.state == 8) {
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
                            GameFlow.drawMenuBackground();
                        } else {
                            GameCore.setClip(0, 0, 320, 240);
                            GameState.graphics.setColor(0);
                            Renderer.fillRect(0, 0, 320, 240);
                            GameState.splashSprite.paint(GameState.graphics, 0, 160, 120, 0);
                        }
                    }
                    if (GameState.subStep == 0) {
                        // With no menu data yet, subStep 1 loads it; otherwise subStep 1 is
                        // skipped.
                        if (GameState.menuData == null) {
                            GameState.subStep = 1;
                        } else {
                            if (!GameState.splashMode) {
                                GameFlow.drawMenuBackground();
                            } else {
                                GameCore.setClip(0, 0, 320, 240);
                                GameState.graphics.setColor(0);
                                Renderer.fillRect(0, 0, 320, 240);
                                GameState.splashSprite.paint(GameState.graphics, 0, 160, 120, 0);
                            }
                            GameState.subStep = 2;
                        }
                    } else if (GameState.subStep == 1) {
                        // The menu is loaded from pack "/4" in one frame, and the pack is closed
                        // straight away.
                        if (GameState.menuData == null) {
                            Text.openPack("/4");
                            GameFlow.loadMenu();
                            Text.closePack();
                        }
                        if (!GameState.splashMode) {
                            GameFlow.drawMenuBackground();
                        } else {
                            GameCore.setClip(0, 0, 320, 240);
                            GameState.graphics.setColor(0);
                            Renderer.fillRect(0, 0, 320, 240);
                            GameState.splashSprite.paint(GameState.graphics, 0, 160, 120, 0);
                        }
                        GameState.animTimer = 0;
                        GameState.subStep++;
                    } else if (GameState.subStep == 2) {
                        if (!GameState.splashMode) {
                            // Coming from state 43, the end of a race, the loader also draws the
                            // chosen character; a negative gameSettings[4] falls back to character
                            // 0.
                            if (GameState.state == 12 && GameState.prevState == 43) {
                                GameFlow.drawLoading(Layout.loadingX, Layout.loadingY, GameState.loadStep, 39);
                                int charIdx = 0;
                                if (GameState.gameSettings[4] >= 0) {
                                    charIdx = GameState.gameSettings[4];
                                }
                                int type = Entries.characters[charIdx][1];
                                GameState.sprites[type].setPalette(0);
                                GameCore.setClip(0, Layout.characterRowY - 10, 320, 30);
                                // Character 1 is drawn at a different x than the others.
                                if (charIdx == 1) {
                                    GameState.sprites[type].paint(GameState.graphics, 1, Layout.characterAltX,
                                            Layout.characterY, 0);
                                } else {
                                    GameState.sprites[type].paint(GameState.graphics, 1, Layout.characterX,
                                            Layout.characterY, 0);
                                }
                                GameCore.setClip(0, 0, 320, 240);
                            } else {
                                // The bar is centred: 160 is half the screen width, minus half the
                                // bar width, plus 20.
                                GameFlow.drawLoading(160 - (Layout.loadingWidth >> 1) + 20, Layout.loadingY,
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
                                    if (Text.currentSound[0] < 16) {
                                        Text.loadSounds();
                                    }
                                    // For state 22, the menu is opened here on state 16 instead of
                                    // going through restoreState, and is skipped in career mode.
                                    Renderer.setState(16);
                                    if (!GameState.careerMode) {
                                        if (Device.hasExtraContent() && Device.useAltMenu()) {
                                            GameFlow.setMenuLayout(26);
                                        } else if (Device.hasExtraContent()) {
                                            GameFlow.setMenuLayout(0);
                                        } else {
                                            GameFlow.setMenuLayout(25);
                                        }
                                        GameFlow.openMenu(1);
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
                    // box is redrawn while dirty[0] is set.
                    if (GameState.stateInit || GameState.stateEntered) {
                        GameState.splashSprite = null;
                        // The outer test already guarantees this is true, so the default is always
                        // option 2.
                        if (GameState.stateEntered || GameState.stateInit) {
                            GameState.menuSelection[0] = 2;
                        }
                        GameFlow.clearScreen();
                        GameState.graphics.setColor(0);
                        Renderer.fillRect(0, 0, 320, 240);
                        GameState.graphics.setColor(1399159);
                        GameState.graphics.fillRect(Layout.panelX, Layout.panelY, Layout.panelW, Layout.panelH);
                        GameState.fonts[1].paletteIndex = 1;
                        Renderer.drawText(Renderer.wrap(Text.getText(15), 1, 320), 1, 160, Layout.titleY, 3);
                        GameState.graphics.setColor(294843);
                        GameState.graphics.fillRect(Layout.boxX, Layout.boxY, Layout.boxW + 1, Layout.boxH + 1);
                        GameState.graphics.setColor(8974079);
                        GameState.graphics.drawRect(Layout.boxX, Layout.boxY, Layout.boxW, Layout.boxH);
                        GameFlow.drawSoftKeys();
                        GameState.dirty[0] = true;
                        GameFlow.repaint();
                    }
                    if (GameState.dirty[0]) {
                        if (!GameState.stateEntered) {
                            GameCore.setClip(Layout.boxX, Layout.boxY, Layout.boxW + 1, Layout.boxH);
                            GameFlow.repaint();
                            GameCore.setClip(0, 0, 320, 240);
                        }
                        // Two buttons sit side by side around x = 160: i = 0 is 100 + gap/2 to the
                        // left, and i = 1 starts gap/2 to the right.
                        for (int i = 0; i < 2; i++) {
                            int tempY = Layout.buttonY + Layout.buttonOffset;
                            GameState.drawButton(100, 26, 160 + (i - 1) * (100 + (Layout.buttonGap >> 1))
                                    + i * (Layout.buttonGap >> 1), tempY - 14, 2181814, 217477);
                            // The selected button is drawn again over the plain one with the
                            // highlight colour, and its label uses palette 0.
                            if (i == GameState.menuSelection[0]) {
                                GameState.drawButton(100, 26, 160 + (i - 1) * (100 + (Layout.buttonGap >> 1))
                                        + i * (Layout.buttonGap >> 1), tempY - 14, 2181814, 9099241);
                                GameState.fonts[1].setPalette(0);
                            } else {
                                GameState.fonts[1].setPalette(1);
                            }
                            // Labels are centred on their buttons: the half-width 50 replaces the
                            // width 100 in the button formula.
                            GameState.drawTextId(i + 16, 1, 160 + (i - 1) * (50 + (Layout.buttonGap >> 1))
                                    + i * ((Layout.buttonGap >> 1) + 50), tempY, 3, false);
                        }
                        GameState.dirty[0] = false;
                    }
                    if (GameState.handleMenuInput(0, 2, 11, 12, true)) {
                        // Option 0 turns sound on; any other choice turns it off, and both music
                        // flags follow.
                        GameState.soundOn = (GameState.menuSelection[0] == 0) ? true : false;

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
                        GameFlow.repaint();
                        GameCore.setClip(0, 0, 320, 240);
                    } else {
                        GameCore.setClip(0, 0, 320, 240);
                        GameFlow.repaint();
                    }
                    // Blinking prompt
                    if ((GameState.frameCounter & 0x2ffL) <= 255L) {
                        GameState.fonts[0].paletteIndex = 4;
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
                    resetFrame();
                    break;
                case 17:
                    if (GameFlow.handleMenu(1)) {
                        GameFlow.openMenu(GameState.menuSelection[1]);
                    }
                    break;
                case 18:
                    // When reached from the pause screen (state 45), the code skips to the in-race
                    // sound options below.
                    if (GameState.prevState != 45) {
                        int tempY = Layout.menuY;
                        if (Device.useAltMenu()) {
                            GameState.itemCount = (byte) GameState.optionItemsAlt.length;
                        } else {
                            GameState.itemCount = (byte) GameState.optionItems.length;
                        }
                        // Both branches have the same effect: with no progress, one item is
                        // dropped and the list moves by menuShortOffset, whatever playerName
                        // holds.
                        if (GameState.getProgress() <= 0
                                && (GameState.playerName == null || GameState.playerName.trim().equals(""))) {
                            GameState.itemCount--;
                            tempY += Layout.menuShortOffset;
                        } else if (GameState.getProgress() <= 0) {
                            GameState.itemCount--;
                            tempY += Layout.menuShortOffset;
                        } else {
                            tempY += Layout.menuOffset;
                        }
                        if (GameState.stateInit || GameState.stateEntered) {
                            // On stateInit the selection is kept; on a plain re-entry it is first
                            // set to 0 and then, like stateInit, to -1 a few lines below.
                            if (!GameState.stateInit) {
                                GameState.menuSelection[1] = 0;
                            }
                            GameFlow.clearScreen();
                            GameState.graphics.setColor(16777215);
                            Renderer.fillRect(0, 0, 320, 240);
                            GameCore.setClip(0, 0, 320, 240);
                            GameFlow.drawTitle(GameState.graphics, Text.getString(291), 12, false, false);
                            GameState.setSoftKeys(Layout.softKeyLeft, Layout.softKeyRight);
                            GameState.drawFramedBox(160 - Layout.frameW / 2, Layout.frameY, Layout.frameW,
                                    Layout.frameH, 160 - Layout.innerW / 2, Layout.innerY - 30, Layout.innerW,
                                    Layout.innerH + 30, 0, 294843, 8974079);
                            GameState.setHeader(Text.getString(2), null);
                            GameFlow.drawSoftKeys();
                            // -1 means no item is highlighted until input moves the cursor.
                            GameState.menuSelection[1] = -1;
                            GameState.needRedraw = false;
                            GameState.dirty[1] = true;
                            GameFlow.repaint();
                        }
                        if (GameState.dirty[1]) {
                            if (!GameState.stateEntered) {
                                GameCore.setClip(160 - Layout.frameW / 2, Layout.innerY - 30, Layout.frameW,
                                        Layout.innerH + 30);
                                GameFlow.repaint();
                                GameCore.setClip(0, 0, 320, 240);
                            }
                            // The 10-pixel shift applies only while the list is being drawn,
                            // because tempY is recomputed every frame.
                            tempY += 10;
                            for (int i = 0; i < GameState.itemCount; i++) {
                                GameState.drawButton(162, 26, 79, tempY + i * Layout.menuSpacing - 14, 2181814,
                                        217477);
                                if (GameState.menuSelection[1] == i) {
                                    GameState.drawButton(162, 26, 79, tempY + i * Layout.menuSpacing - 14,
                                            2181814, 9099241);
                                    GameState.fonts[1].setPalette(0);
                                } else {
                                    GameState.fonts[1].setPalette(1);
                                }
                                // Items 0 and 1 have text that changes, drawn by the second loop;
                                // their fixed labels are skipped here.
                                if (i != 0) {
                                    if (i != 1) {
                                        if (Device.useAltMenu()) {
                                            Renderer.drawTextId(GameState.optionItemsAlt[i], 1, 160,
                                                    tempY + i * Layout.menuSpacing, 3);
                                        } else {
                                            Renderer.drawTextId(GameState.optionItems[i], 1, 160,
                                                    tempY + i * Layout.menuSpacing, 3);
                                        }
                                    }
                                    // itemWidths records a width for every item except 0, which is
                                    // stored as 0.
                                    GameState.itemWidths[i] = Layer.spacing + GameState.fonts[1].metrics[3];
                                } else {
                                    GameState.itemWidths[i] = 0;
                                }
                            }
                            for (int i = 0; i < GameState.itemCount; i++) {
                                if (GameState.menuSelection[1] == i) {
                                    GameState.fonts[1].setPalette(0);
                                } else {
                                    GameState.fonts[1].setPalette(1);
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
                                                    tempY + i * Layout.menuSpacing, 3);
                                        } else {
                                            GameState.drawString(new StringBuffer()
                                                    .append(Text.getString(GameState.optionItems[i])).append(" ")
                                                    .append(Text.getString(24)).toString(), 1, 160,
                                                    tempY + i * Layout.menuSpacing, 3);
                                        }
                                    }
                                } else if (i == 0) {
                                    GameState.drawString(text, 1, 160, tempY + i * Layout.menuSpacing, 3);
                                }
                            }
                            GameState.dirty[1] = false;
                        }
                        // dirty[1] is recomputed from the selection after the draw, so moving the
                        // cursor causes a redraw on the next frame.
                        GameState.dirty[1] = GameFlow.isDirty(GameState.menuSelection[1]);
                        if (GameState.handleMenuInput(1, GameState.itemCount, 11, 12, true)) {
                            Renderer.flushInput();
                            // The alternate menu has one item more, so the save option is at index
                            // 3 there and at index 2 in the plain menu.
                            if (Device.useAltMenu()) {
                                if (GameState.menuSelection[1] == 3) {
                                    Renderer.setState(34);
                                }
                                if (GameState.menuSelection[1] == 2) {
                                    GameFlow.openMenu(0);
                                }
                            } else if (GameState.menuSelection[1] == 2) {
                                Renderer.setState(34);
                            }
                        }
                        if (GameState.keys[18] < 0) {
                            // The back sound interrupts the current one only if the current
                            // sound's priority is at least as high as that of sound 15.
                            if (Text.isPlaying(0)
                                    && GameState.soundPriority[Text.currentSound[0]] >= GameState.soundPriority[15]) {
                                Text.stop(0);
                            }
                            if (!Text.isPlaying(0) && GameState.soundOn) {
                                Text.play(15, 0, 1);
                            }
                            GameFlow.backToMenu();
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
                    if (GameState.dirty[1] || GameState.stateInit || GameState.stateEntered) {
                        GameCore.setClip(0, 0, 320, 240);
                        GameCore.drawBackdrop(4, 0, 2, 1);
                        int tempY = 40 + (LayoutConstants.lineHeight + LayoutConstants.headerGap);
                        GameState.fonts[1].setPalette(1);
                        // A menuSelection[0] of -1 falls back to the title at index 2.
                        if (GameState.menuSelection[0] != -1) {
                            Renderer.drawTextId(GameState.menuTitles[GameState.menuSelection[0]], 1, 160, tempY, 3);
                        } else {
                            Renderer.drawTextId(GameState.menuTitles[2], 1, 160, tempY, 3);
                        }
                        tempY += LayoutConstants.lineHeight;
                        // itemCount is set to the sound option count before the loop and before
                        // handleMenuInput below.
                        GameState.itemCount = (byte) GameState.soundOptionItems.length;
                        for (int i = 0; i < GameState.itemCount; i++) {
                            GameState.drawButton(162, 26, 79, tempY + LayoutConstants.lineHeight * i - 13, 2181814,
                                    217477);
                            if (i == GameState.menuSelection[1]) {
                                GameState.drawButton(162, 26, 79, tempY + LayoutConstants.lineHeight * i - 13,
                                        2181814, 9099241);
                                GameState.fonts[1].setPalette(0);
                            } else {
                                GameState.fonts[1].setPalette(1);
                            }
                            if (i != 0) {
                                if (i != 1) {
                                    Renderer.drawTextId(GameState.soundOptionItems[i], 1, 85,
                                            tempY + LayoutConstants.lineHeight * i, 6);
                                }
                                GameState.itemWidths[i] = Layer.spacing + GameState.fonts[1].metrics[3];
                            } else {
                                GameState.itemWidths[i] = 0;
                            }
                        }
                        for (int i = 0; i < GameState.itemCount; i++) {
                            if (GameState.menuSelection[1] == i) {
                                GameState.fonts[1].setPalette(0);
                            } else {
                                GameState.fonts[1].setPalette(1);
                            }
                            int textId = -1;
                            String text = "";
                            if (i == 0) {
                                if (GameState.musicOn) {
                                    text = Text.getString(13) + " " + Text.getString(12);
                                } else if (GameState.altMusicOn) {
                                    text = Text.getString(13) + " " + Text.getString(16);
                                } else {
                                    text = Text.getString(13) + " " + Text.getString(14);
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
                                                tempY + i * LayoutConstants.lineHeight, 3);
                                    } else {
                                        GameState.drawString(new StringBuffer()
                                                .append(Text.getString(GameState.soundOptionItems[i])).append(" ")
                                                .append(Text.getString(35)).toString(), 1, 160,
                                                tempY + i * LayoutConstants.lineHeight, 3);
                                    }
                                }
                            } else if (i == 0) {
                                GameState.drawString(text, 1, 160, tempY + i * LayoutConstants.lineHeight, 3);
                            }
                        }
                        GameState.dirty[1] = false;
                    }
                    GameState.dirty[1] = GameFlow.isDirty(GameState.menuSelection[1]);
                    if (GameState.keys[18] < 0) {
                        if (Text.isPlaying(0)
                                && GameState.soundPriority[Text.currentSound[0]] >= GameState.soundPriority[15]) {
                            Text.stop(0);
                        }
                        if (!Text.isPlaying(0) && GameState.soundOn) {
                            Text.play(15, 0, 1);
                        }
                        // Back returns to the pause screen, not to the main menu.
                        Renderer.setState(45);
                        break;
                    }
                    if (GameState.handleMenuInput(1, GameState.itemCount, 11, 12, true)) {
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
                        GameFlow.clearScreen();
                        GameCore.setClip(0, 0, 320, 240);
                        GameState.graphics.setColor(0);
                        GameState.graphics.fillRect(0, 0, 320, 240);
                        GameFlow.drawTitle(GameState.graphics, Text.getString(292), 26, false, false);
                        GameState.drawFramedBox(Layout.helpX, Layout.helpY, Layout.helpW, Layout.helpH,
                                Layout.helpInnerX, Layout.helpInnerY, Layout.helpInnerW, Layout.helpInnerH, 0,
                                294843, 8974079);
                        GameFlow.drawSoftKeys();
                        GameState.dirty[0] = true;
                        GameFlow.repaint();
                    }
                    if (GameState.dirty[0]) {
                        if (!GameState.stateEntered) {
                            GameCore.setClip(Layout.helpInnerX, Layout.helpInnerY, Layout.helpInnerW,
                                    Layout.helpInnerH);
                            GameFlow.repaint();
                            GameCore.setClip(0, 0, 320, 240);
                        }
                        int ty = Layout.helpTextY;
                        GameState.fonts[0].paletteIndex = 3;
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
                        GameState.fonts[0].paletteIndex = 1;
                        // The body is wrapped to helpTextWidth each time the page changes.
                        Renderer.drawText(Renderer.wrap(Text.getText(GameState.helpPages[GameState.menuSelection[0]]),
                                0, Layout.helpTextWidth), 0, 160, ty, 3);
                        GameState.dirty[0] = false;
                    }
                    GameState.graphics.setColor(294843);
                    Renderer.fillRect(Layout.pageBoxX, Layout.pageBoxY, Layout.pageBoxW, Layout.pageBoxH);
                    GameState.fonts[0].paletteIndex = 1;
                    // The page counter is shown 1-based, for example "3/7".
                    GameState.drawString("" + (GameState.menuSelection[0] + 1) + "/" + GameState.helpPages.length,
                            0, 160, Layout.pageTextY, 3);
                    if (GameState.menuSelection[0] != 0) {
                        GameState.drawArrow(false, Layout.arrowLeftX, Layout.arrowY);
                    }
                    // Each arrow is hidden at its end of the page range.
                    if (GameState.menuSelection[0] != GameState.helpPages.length - 1) {
                        GameState.drawArrow(true, Layout.arrowRightX, Layout.arrowY);
                    }
                    // The return value is unused; keys 13 and 14 change the page and nothing
                    // confirms.
                    GameState.handleMenuInput(0, GameState.helpPages.length, 13, 14, false);
                    if (GameState.keys[18] < 0) {
                        GameState.helpClosed = true;
                        if (Text.isPlaying(0)
                                && GameState.soundPriority[Text.currentSound[0]] >= GameState.soundPriority[15]) {
                            Text.stop(0);
                        }
                        if (!Text.isPlaying(0) && GameState.soundOn) {
                            Text.play(15, 0, 1);
                        }
                        GameFlow.backToMenu();
                    }
                    break;
                }
                case 20:
                    if (GameState.stateInit || GameState.stateEntered) {
                        GameFlow.clearScreen();
                        GameCore.setClip(0, 0, 320, 240);
                        GameState.graphics.setColor(294843);
                        Renderer.fillRect(0, 0, 320, 240);
                        // wasFromIntro is read but not used afterwards.
                        boolean wasFromIntro = GameState.fromIntro;
                        GameFlow.drawTitle(GameState.graphics, Text.getString(293), 13, false, false);
                        GameState.drawFramedBox(Layout.creditsX, Layout.creditsY, Layout.creditsW, Layout.creditsH,
                                Layout.creditsInnerX, Layout.creditsInnerY, Layout.creditsInnerW,
                                Layout.creditsInnerH, 0, 294843, 8974079);
                        GameCore.setClip(0, 0, 320, 240);
                        GameFlow.drawSoftKeys();
                        GameFlow.repaint();
                        // On stateInit the scroll position and line table are kept; they are
                        // rebuilt only on a fresh entry.
                        if (!GameState.stateInit) {
                            GameState.scrollOffset = 0;
                            GameState.scrollSpeed = 2;
                            GameState.lineCount = 0;
                            int length = GameState.creditsText.length();
                            // Room for 500 offsets: one per newline plus the end of the text, so
                            // the text can have at most 499 newlines.
                            GameState.lineBreaks = new int[500];
                            for (int i = 0; i < length; i++) {
                                if (GameState.creditsText.charAt(i) == '\n') {
                                    GameState.lineBreaks[GameState.lineCount++] = i;
                                }
                            }
                            GameState.lineBreaks[GameState.lineCount++] = length;
                        }
                    }
                    GameCore.setClip(Layout.scrollClipX, Layout.scrollClipY, Layout.scrollClipW, Layout.scrollClipH);
                    GameState.graphics.setColor(294843);
                    Renderer.fillRect(Layout.scrollFillX, Layout.scrollClipY, Layout.scrollFillW, Layout.scrollClipH);
                    // A negative offset is drawn from scrollEndY with a different anchor (33
                    // instead of 17).
                    if (GameState.scrollOffset < 0) {
                        GameState.fonts[0].drawScrolled(GameState.graphics, GameState.creditsText, 160,
                                Layout.scrollEndY - GameState.scrollOffset, 33, Layout.scrollTextWidth,
                                Layout.scrollClipH);
                    } else if (GameState.dragging) {
                        // While dragging, the text follows the pointer from dragBase, and
                        // scrollOffset is derived from it below.
                        GameState.fonts[0].drawScrolled(GameState.graphics, GameState.creditsText, 160,
                                GameState.dragBase - (GameState.dragCurrent - GameState.dragStart), 17,
                                Layout.scrollTextWidth, Layout.scrollClipH);
                    } else {
                        GameState.fonts[0].drawScrolled(GameState.graphics, GameState.creditsText, 160,
                                Layout.scrollStartY - GameState.scrollOffset, 17, Layout.scrollTextWidth,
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
                        GameState.lineBreaks = null;
                        if (Text.isPlaying(0)
                                && GameState.soundPriority[Text.currentSound[0]] >= GameState.soundPriority[15]) {
                            Text.stop(0);
                        }
                        if (!Text.isPlaying(0) && GameState.soundOn) {
                            Text.play(15, 0, 1);
                        }
                        GameFlow.backToMenu();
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
                    GameState.updateFailScreen();
                    break;
                case 26:
                    // Title music starts on every tick where prevState is 39; Text.play is given
                    // no check for music already playing.
                    if (GameState.soundOn && GameState.prevState == 39) {
                        Text.play(0, 0, 1);
                        GameState.titleMusicPlaying = true;
                    }
                    GameState.updateInfoScreen();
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
                    if (GameFlow.handleMenu(2)) {
                        if (GameState.menuSelection[2] == 0) {
                            Renderer.saveSettings();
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
                        GameFlow.clearScreen();
                        GameCore.setClip(0, 0, 320, 240);
                        GameFlow.drawFrame(false, false);
                        GameFlow.drawLogo();
                        GameState.setSoftKeys(Layout.softKeyLeft, Layout.softKeyRight);
                        showDialog(-1, 1, 0);
                        GameFlow.drawSoftKeys();
                        GameFlow.repaint();
                    }
                    GameState.graphics.setColor(1399159);
                    GameState.graphics.fillRect(Layout.panelX, Layout.frameY, Layout.panelW, Layout.frameH);
                    GameState.fonts[1].setPalette(1);
                    GameState.drawWrapped(Text.getString(374), 1, Layout.saveTextX, 120, 3);
                    showDialog(-1, 1, 0);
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
                                && GameState.soundPriority[Text.currentSound[0]] >= GameState.soundPriority[22]
                                && Text.currentSound[0] != 22) {
                            Text.stop(0);
                        }
                        if (!Text.isPlaying(0) && GameState.soundOn) {
                            Text.play(22, 0, 1);
                            GameState.creditsMusicStarted = true;
                        }
                    } else if (GameState.creditsMusicStarted && !GameState.titleMusicPlaying
                            && Text.currentSound[0] == 22 && !Text.isPlaying(0) && Text.playerState[0] != 2
                            && Text.playerState[0] != 0 && GameState.soundOn) {
                        Text.play(0, 0, 1);
                        GameState.titleMusicPlaying = true;
                    }
                    GameState.updateWinScreen();
                    break;
                case 38:
                    checkUnlocks();
                    break;
                case 39:
                    updateStage();
                    break;
                case 40:
                    // State 40 sets up a career mission from progress: the stage and mission
                    // indices go into gameSettings 1, 2 and 7.
                    GameState.careerMode = true;
                    GameState.itemCount = 0;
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
                        GameFlow.openMenu(1);
                    } else {
                        GameFlow.openMenu(0);
                    }
                    break;
                case 41:
                    try {
                        // In career mode, careerTable columns 2+mission and 7+mission give the
                        // stage and mission; otherwise gameSettings 6 and 7 are used.
                        int stage = GameState.careerMode
                                ? GameState.careerTable[GameState.careerStage][2 + GameState.careerMission]
                                : (int) GameState.gameSettings[6];
                        int mission = GameState.careerMode
                                ? GameState.careerTable[GameState.careerStage][7 + GameState.careerMission]
                                : (int) GameState.gameSettings[7];
                        // The tutorial always uses stage 4, mission 5.
                        if (GameState.tutorialMode) {
                            stage = 4;
                            mission = 5;
                        }
                        // In mode 1, gameSettings 1 and 2 replace 6 and 7 outside career mode.
                        if (GameState.gameMode == 1) {
                            stage = GameState.careerMode
                                    ? GameState.careerTable[GameState.careerStage][2 + GameState.careerMission]
                                    : (int) GameState.gameSettings[1];
                            mission = GameState.careerMode
                                    ? GameState.careerTable[GameState.careerStage][7 + GameState.careerMission]
                                    : (int) GameState.gameSettings[2];
                        }
                        // By operator precedence this is currentSound 0, or (not playing and sound
                        // on).
                        if (Text.currentSound[0] == 0 || !Text.isPlaying(0) && GameState.soundOn) {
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
                        // Tips 23 to 30 fill the eight slots in order, so tipIds[k] = 23 + k.
                        GameState.tipIds = new byte[8];
                        for (byte i = 23; i <= 30; i++) {
                            GameState.tipIds[j] = i;
                            j++;
                        }
                        // missionParam always indexes missionData by stage, even in mode 1.
                        GameState.missionParam = GameState.missionData[stage][mission][5];
                        GameFlow.loadRace();
                        if (GameState.gameMode == 0) {
                            GameState.setupCareerRace();
                        }
                        GameFlow.drawMenuBackground();
                        GameState.animTimer = 0;
                    } catch (Exception ex) {
                    }
                    GameState.changeState(13, 42);
                    break;
                case 42: {
                    if (GameState.stateInit) {
                        GameFlow.drawMenuBackground();
                    }
                    // subStep 0 waits for a frame where animTimer is 0, then draws the background
                    // once and begins the loading display.
                    if (GameState.subStep == 0) {
                        if (GameState.animTimer == 0) {
                            GameFlow.drawMenuBackground();
                            GameState.subStep++;
                            GameState.animTimer = 0;
                        }
                        break;
                    }
                    GameFlow.drawLoading(Layout.loadingX, Layout.loadingY, GameState.loadStep, 28);
                    int charIdx = 0;
                    if (GameState.gameSettings[4] >= 0) {
                        charIdx = GameState.gameSettings[4];
                    }
                    int type = Entries.characters[charIdx][1];
                    GameState.sprites[type].setPalette(0);
                    GameCore.setClip(0, Layout.characterRowY - 10, 320, 30);
                    if (charIdx == 1) {
                        // During this loading screen, character 1 is drawn 10 pixels further right
                        // than in state 12.
                        GameState.sprites[type].paint(GameState.graphics, 1, Layout.characterAltX + 10,
                                Layout.characterY, 0);
                    } else {
                        GameState.sprites[type].paint(GameState.graphics, 1, Layout.characterX, Layout.characterY, 0);
                    }
                    GameCore.setClip(0, 0, 320, 240);
                    // Once the intro finishes, the tutorial goes to state 59 and any other race
                    // goes to the countdown in state 52.
                    if (GameCore.introDone()) {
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
                        GameFlow.drawMenuBackground();
                    }
                    GameFlow.drawMenuBackground();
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
                            GameState.menuPage = 0;
                            GameState.menuCursor = 0;
                            GameState.menuCursors[0] = 0;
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
                            GameState.menuPage = 1;
                            GameState.menuCursor = GameState.menuCursors[GameState.menuPage];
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
                            GameState.menuPage = 1;
                            GameState.menuCursor = 27;
                            break;
                        }
                        GameState.changeState(12, 16);
                        GameState.menuPage = 0;
                        GameState.menuCursor = 0;
                        GameState.menuCursors[0] = 0;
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
                    if (Text.isPlaying(0) && Text.currentSound[0] != 16 && Text.currentSound[0] != 14
                            && Text.currentSound[0] != 15) {
                        Text.stop(0);
                    }
                    updateFrame();
                    break;
                case 46: {
                    // The dialog title is the text id of the pause item chosen in
                    // menuSelection[0].
                    int mapidx = GameState.menuTitles[GameState.menuSelection[0]];
                    if (GameState.needRedraw || GameState.stateInit) {
                        GameState.graphics.setColor(145510);
                        GameCore.setClip(0, 0, 320, 240);
                        Renderer.fillRect(0, 0, 320, 240);
                        GameState.menuSelection[1] = -1;
                        GameState.dirty[1] = true;
                        GameState.needRedraw = false;
                    }
                    if (GameState.dirty[1]) {
                        GameState.graphics.setColor(294843);
                        Renderer.fillRect(0, Layout.dialogBandY, 320, Layout.dialogBandH);
                        GameState.graphics.setColor(8974079);
                        GameState.graphics.drawRoundRect(Layout.dialogX, Layout.dialogY, Layout.dialogW,
                                Layout.dialogH, 6, 6);
                        GameState.fonts[0].setPalette(1);
                        Renderer.drawTextId(mapidx, 0, Layout.dialogCenterX, Layout.dialogTitleY, 3);
                        GameState.fonts[1].setPalette(1);
                        Renderer.drawTextId(20, 1, Layout.dialogCenterX, Layout.dialogTextY, 3);
                        for (int i = 0; i < 2; i++) {
                            GameState.drawButton(100, 26, 160 + (i - 1) * (100 + (Layout.buttonGap >> 1))
                                    + i * (Layout.buttonGap >> 1), Layout.dialogButtonY + Layout.dialogButtonGap - 14,
                                    2181814, 217477);
                            if (i == GameState.menuSelection[1]) {
                                GameState.drawButton(100, 26, 160 + (i - 1) * (100 + (Layout.buttonGap >> 1))
                                        + i * (Layout.buttonGap >> 1),
                                        Layout.dialogButtonY + Layout.dialogButtonGap - 14, 2181814, 9099241);
                                GameState.fonts[1].setPalette(0);
                            } else {
                                GameState.fonts[1].setPalette(1);
                            }
                            Renderer.drawTextId(i == 0 ? 21 : 22, 1, 160 + (i - 1) * (50 + (Layout.buttonGap >> 1))
                                    + i * ((Layout.buttonGap >> 1) + 50),
                                    Layout.dialogButtonY + Layout.dialogButtonGap, 3);
                        }
                        GameState.dirty[1] = false;
                    }
                    if (GameState.stateEntered) {
                        GameState.musicPending = true;
                        // A menu sound is queued only when channel 0 is idle and playerState is
                        // neither 2 nor 0.
                        if (!Text.isPlaying(0) && Text.playerState[0] != 2 && Text.playerState[0] != 0) {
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
                    if (GameState.handleMenuInput(1, 2, 11, 12, true)) {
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
                            GameFlow.startRace();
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
                    if (GameState.stateInit || GameState.needRedraw) {
                        GameState.drawScene();
                        GameCore.drawHud();
                        GameCore.clearEffects();
                        GameState.menuSelection[1] = -1;
                        GameState.dirty[1] = true;
                        GameState.needRedraw = false;
                    }
                    if (GameState.dirty[1]) {
                        GameState.graphics.setColor(8991361);
                        // The band is widened upward by 38 pixels times Layout.scale.
                        Renderer.fillRect(0, Layout.dialogBandY - (int) (Layout.scale * 38.0F), 320,
                                Layout.dialogBandH + (int) (Layout.scale * 38.0F));
                        GameState.graphics.setColor(294843);
                        GameState.graphics.fillRoundRect(Layout.dialogX, Layout.dialogY, Layout.dialogW + 1,
                                Layout.dialogH + 1, 6, 6);
                        GameState.graphics.setColor(8974079);
                        GameState.graphics.drawRoundRect(Layout.dialogX, Layout.dialogY, Layout.dialogW,
                                Layout.dialogH, 6, 6);
                        GameState.graphics.setColor(GameState.panelColor);
                        Renderer.fillRect(0, Mode.hudTop, 320, 240 - Mode.hudTop);
                        GameState.fonts[1].setPalette(0);
                        Renderer.drawTextId(72, 1, 160, LayoutConstants.messageY, 3);
                        GameState.fonts[0].setPalette(1);
                        // The line height is 7/4 of a font 1 frame; for example, a height of 16
                        // gives 28.
                        int h = GameState.fonts[1].getFrameHeight(0) * 7 >> 2;
                        // gameSettings[7] is the mission type, which picks the message and its
                        // argument; column 6 of missionTypeInfo holds the text id.
                        switch (GameState.gameSettings[7]) {
                            case 0:
                                GameState.drawWrapped(GameState.wrapText(Text.format(Text.getString(
                                        GameState.missionTypeInfo[GameState.gameSettings[7]][6]),
                                        String.valueOf(GameState.rank + 1)), 0, 320), 0, 160,
                                        LayoutConstants.messageY + h, 3);
                                break;
                            case 1:
                                // For type 1, text id + 1 is used when collected is 0 or 1.
                                GameState.drawWrapped(GameState.collected > 1
                                        ? GameState.wrapText(Text.format(Text.getString(
                                                GameState.missionTypeInfo[GameState.gameSettings[7]][6]),
                                                String.valueOf(GameState.collected)), 0, 320)
                                        : GameState.wrapText(Text.format(Text.getString(
                                                GameState.missionTypeInfo[GameState.gameSettings[7]][6] + 1),
                                                String.valueOf(GameState.collected)), 0, 320),
                                        0, 160, LayoutConstants.messageY + h, 3);
                                break;
                            case 2:
                                GameState.drawWrapped(GameState.wrapText(Text.format(Text.getString(
                                        GameState.missionTypeInfo[GameState.gameSettings[7]][6]), ""), 0, 320), 0,
                                        160, LayoutConstants.messageY + h, 3);
                                break;
                            case 3:
                                GameState.drawWrapped(GameState.wrapText(Text.format(Text.getString(
                                        GameState.missionTypeInfo[GameState.gameSettings[7]][6]), ""), 0, 320), 0,
                                        160, LayoutConstants.messageY + h, 3);
                                break;
                            case 4:
                                GameState.drawWrapped(GameState.wrapText(Text.format(Text.getString(
                                        GameState.missionTypeInfo[GameState.gameSettings[7]][6]),
                                        String.valueOf(GameState.strikes)), 0, 320), 0, 160,
                                        LayoutConstants.messageY + h, 3);
                                break;
                            case 5:
                                GameState.drawWrapped(GameState.wrapText(Text.format(Text.getString(
                                        GameState.missionTypeInfo[GameState.gameSettings[7]][6]), ""), 0, 320), 0,
                                        160, LayoutConstants.messageY + h, 3);
                                break;
                            case 6:
                                GameState.drawWrapped(GameState.wrapText(Text.format(Text.getString(
                                        GameState.missionTypeInfo[GameState.gameSettings[7]][6]),
                                        String.valueOf(GameState.goals[0])), 0, 320), 0, 160,
                                        LayoutConstants.messageY + h, 3);
                                break;
                            default:
                                break;
                        }
                        GameState.fonts[1].setPalette(1);
                        Renderer.drawText(Renderer.wrap(Text.getText(33), 1, 320), 1, Layout.dialogCenterX,
                                Layout.dialogTextY, 3);
                        for (int i = 0; i < 2; i++) {
                            GameState.drawButton(100, 26, 160 + (i - 1) * (100 + (Layout.buttonGap >> 1))
                                    + i * (Layout.buttonGap >> 1), Layout.dialogButtonY + Layout.dialogButtonGap - 14,
                                    2181814, 217477);
                            if (i == GameState.menuSelection[1]) {
                                GameState.drawButton(100, 26, 160 + (i - 1) * (100 + (Layout.buttonGap >> 1))
                                        + i * (Layout.buttonGap >> 1),
                                        Layout.dialogButtonY + Layout.dialogButtonGap - 14, 2181814, 9099241);
                                GameState.fonts[1].setPalette(0);
                            } else {
                                GameState.fonts[1].setPalette(1);
                            }
                            Renderer.drawTextId(i == 0 ? 21 : 22, 1, 160 + (i - 1) * (50 + (Layout.buttonGap >> 1))
                                    + i * ((Layout.buttonGap >> 1) + 50),
                                    Layout.dialogButtonY + i * Layout.dialogButtonGap, 3);
                        }
                        GameState.dirty[1] = false;
                    }
                    // Retry (0) keeps resumeMusic; confirming either choice sets it again.
                    GameState.resumeMusic = GameState.menuSelection[1] == 0;
                    if (GameState.handleMenuInput(1, 2, 11, 12, true)) {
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
                        GameFlow.startRace();
                        Renderer.setState(52);
                    }
                    break;
                case 48: {
                    if (GameState.needRedraw || GameState.stateInit) {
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
                        GameState.dirty[1] = true;
                        GameState.needRedraw = false;
                    }
                    if (GameState.dirty[1] || GameState.stateInit) {
                        // menuSelection[1] must stay within 0 to tipIds.length - 1; the arrow keys
                        // below enforce this.
                        byte[] auxText = Renderer.wrap(Text.getText(GameState.tipIds[GameState.menuSelection[1]]), 0,
                                Layout.tipWidth);
                        GameState.needRedraw = false;
                        GameCore.setClip(0, 0, 320, 240);
                        GameState.graphics.setColor(0);
                        if (GameState.hudBottom) {
                            Renderer.fillRect(0, 240 - LayoutConstants.hudHeight, 320, LayoutConstants.hudHeight);
                        } else {
                            Renderer.fillRect(0, Mode.hudTop, 320, 240 - Mode.hudTop);
                        }
                        GameState.drawFramedBox(160 - (Layout.tipBoxW >> 1), Layout.tipBoxY, Layout.tipBoxW,
                                Layout.tipBoxH + Layout.tipBoxExtra, 160 - (Layout.tipBoxW - 20 >> 1),
                                Layout.tipBoxY + 10, Layout.tipBoxW - 20, Layout.tipBoxH - 20, 0, 294843, 8974079);
                        GameState.graphics.setColor(GameState.backgroundColor);
                        showDialog(2, -1, 0);
                        GameState.fonts[1].setPalette(1);
                        Renderer.drawTextId(GameState.menuTitles[GameState.menuSelection[0]], 1, 160,
                                Layout.tipTitleY, 3);
                        GameState.fonts[0].setPalette(1);
                        Renderer.drawText(auxText, 0, 160, 120, 3);
                        GameState.dirty[1] = false;
                    }
                    // Bouncing page arrows
                    int hbx = GameState.animFrame % 6 - 3;
                    // The names are swapped: tempwidth holds the frame height and temph holds the
                    // frame width.
                    int tempwidth = GameState.sprites[47].getFrameHeight(15);
                    int temph = GameState.sprites[47].getFrameWidth(15);
                    int absidx = hbx > 0 ? hbx : -hbx;
                    GameState.graphics.setColor(294843);
                    if (GameState.menuSelection[1] > 0) {
                        GameState.graphics.fillRect(Layout.tipArrowLeftX - (temph >> 1),
                                Layout.tipArrowY - (tempwidth >> 1) + 3, temph << 1, (tempwidth << 1) - 3);
                        if (GameState.leftArrowPressed) {
                            GameState.sprites[47].paint(GameState.graphics, 16, Layout.tipArrowLeftX - absidx,
                                    Layout.tipArrowY, 0);
                        } else {
                            GameState.sprites[47].paint(GameState.graphics, 15, Layout.tipArrowLeftX - absidx,
                                    Layout.tipArrowY, 0);
                        }
                    }
                    if (GameState.menuSelection[1] < GameState.tipIds.length - 1) {
                        GameState.graphics.fillRect(Layout.tipArrowRightX - (temph << 1) + 5,
                                Layout.tipArrowY - (tempwidth >> 1) + 3, temph << 1, (tempwidth << 1) - 3);
                        if (GameState.rightArrowPressed) {
                            GameState.sprites[47].paint(GameState.graphics, 16, Layout.tipArrowRightX,
                                    Layout.tipArrowY, 1);
                        } else {
                            GameState.sprites[47].paint(GameState.graphics, 15, Layout.tipArrowRightX + absidx,
                                    Layout.tipArrowY, 1);
                        }
                    }
                    GameState.fonts[0].setPalette(1);
                    GameState.drawString((GameState.menuSelection[1] + 1) + "/" + GameState.tipIds.length, 0, 160,
                            Layout.tipPageY, 17);
                    // Left (13 or 5) and right (14 or 7) change page only inside the range; each
                    // change marks the page for redraw.
                    if ((GameState.keys[13] < 0 || GameState.keys[5] < 0) && GameState.menuSelection[1] > 0) {
                        if (GameState.soundOn) {
                            GameState.playSound(14, 0, 1);
                        }
                        GameState.menuSelection[1]--;
                        GameState.dirty[1] = true;
                    }
                    if ((GameState.keys[14] < 0 || GameState.keys[7] < 0)
                            && GameState.menuSelection[1] < GameState.tipIds.length - 1) {
                        if (GameState.soundOn) {
                            GameState.playSound(14, 0, 1);
                        }
                        GameState.menuSelection[1]++;
                        GameState.dirty[1] = true;
                    }
                    if (GameState.keys[18] < 0) {
                        if (Text.isPlaying(0)
                                && GameState.soundPriority[Text.currentSound[0]] >= GameState.soundPriority[15]) {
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
                    // while currentSound[0] still holds that track.
                    if (GameState.altMusicOn && !GameState.stateEntered && !Text.isPlaying(0)
                            && Text.currentSound[0] == GameState.gameSettings[5]) {
                        Text.play(GameState.gameSettings[5], 0, 0);
                    }
                    // Race music is chosen only when the race starts after the countdown
                    // (prevState 52).
                    if (GameState.stateEntered && GameState.prevState == 52) {
                        GameState.musicPending = true;
                        if (GameState.musicOn) {
                            if (Text.currentSound[0] != 13 && !Text.isPlaying(0) && Text.playerState[0] != 2
                                    && Text.playerState[0] != 0) {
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
                                GameState.rank = (byte) Text.random(0, 3);
                            } else if (GameState.missionType == 5) {
                                GameState.rank = 0;
                            } else if (GameState.missionType == 1) {
                                GameState.rank = 0;
                                GameState.collected = GameState.goals[0];
                            } else if (GameState.missionType == 4) {
                                GameState.strikes = (byte) Text.random(0, 3);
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
                                GameState.rank = 4;
                            } else if (GameState.missionType == 5) {
                                GameState.rank = 1;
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
                                    || GameState.stats[8] >= GameState.goals[2]);
                        } else {
                            GameState.raceFinished = !(GameState.raceTime > 0
                                    || GameState.stats[2] >= GameState.goals[2]);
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
                        // A player in mode -1 does not advance raceTime; types 3, 4 and 5 count
                        // up, and 2, 6 and 1 count down.
                        if (GameState.player.mode != -1) {
                            if (GameState.missionType == 3 || GameState.missionType == 4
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

                    int x, y;
                    if (GameState.careerMode) {
                        x = GameState.careerStage;
                        y = GameState.careerMission;
                    } else {
                        x = GameState.gameSettings[1];
                        y = GameState.gameSettings[2];
                    }

                    // Objectives are checked only in mode 0, each one first compared to its target
                    // in objectiveTable.
                    if (GameState.gameMode == 0) {
                        int val = GameState.stats[GameState.objectiveTable[x][y][0]];
                        // Stat 8 is divided by 1000 before the comparison.
                        if (GameState.objectiveTable[x][y][0] == 8) {
                            val = val / 1000;
                        }
                        // Stat 5 is scaled by 1609/1000 when metricUnits is false; for example 100
                        // becomes 160.
                        if (GameState.objectiveTable[x][y][0] == 5) {
                            if (!GameState.metricUnits) {
                                val = (val * 1609) / 1000;
                            }
                        }
                        // Stat 6 is a cap and counts only once the race is finished; the other
                        // stats count once they reach the target during the race.
                        if (GameState.objectiveTable[x][y][0] != 6) {
                            if (val >= GameState.objectiveTable[x][y][2] && GameState.objectiveDone[0] == -1) {
                                GameState.objectiveDone[0] = 1;
                                // The reward pop-up shows only when this objective had no earlier
                                // result.
                                if (GameState.objectiveResults[x][y][0] == -1) {
                                    Renderer.showReward(1111, false);
                                }
                            }
                        } else {
                            if (val <= GameState.objectiveTable[x][y][2] && GameState.raceFinished
                                    && GameState.objectiveDone[0] == -1) {
                                GameState.objectiveDone[0] = 1;
                                if (GameState.objectiveResults[x][y][0] == -1) {
                                    Renderer.showReward(1111, false);
                                }
                            }
                        }
                        int val2 = GameState.stats[GameState.objectiveTable[x][y][1]];
                        if (GameState.objectiveTable[x][y][1] == 8) {
                            val2 = val2 / 1000;
                        }
                        if (GameState.objectiveTable[x][y][1] == 5) {
                            if (!GameState.metricUnits) {
                                val2 = (val2 * 1609) / 1000;
                            }
                        }
                        if (GameState.objectiveTable[x][y][1] != 6) {
                            if (val2 >= GameState.objectiveTable[x][y][3] && GameState.objectiveDone[1] == -1) {
                                GameState.objectiveDone[1] = 1;
                                if (GameState.objectiveResults[x][y][1] == -1) {
                                    Renderer.showReward(2222, false);
                                }
                            }
                        } else {
                            if (val2 <= GameState.objectiveTable[x][y][3] && GameState.raceFinished
                                    && GameState.objectiveDone[1] == -1) {
                                GameState.objectiveDone[1] = 1;
                                if (GameState.objectiveResults[x][y][1] == -1) {
                                    Renderer.showReward(2222, false);
                                }
                            }
                        }
                    }

                    // The game update runs with frameDelta after any slow-motion scaling.
                    GameCore.update(GameState.frameDelta);
                    drawHeader();

                    // Once finished, the gauge's low, high and target all snap to the target.
                    if (GameState.raceFinished) {
                        GameState.gaugeLevel = GameState.gaugeTarget;
                        GameState.gaugeLow = GameState.gaugeTarget;
                        GameState.gaugeHigh = GameState.gaugeTarget;
                    } else if (!GameState.slowMotion && Camera.blendTime <= 0) {
                        // The full-gauge sound plays once each time the target reaches 4096, and
                        // is armed again when it falls below.
                        if (GameState.gaugeTarget == 4096 && !GameState.gaugeFullSoundPlayed) {
                            if (Text.isPlaying(0)
                                    && GameState.soundPriority[Text.currentSound[0]] >= GameState.soundPriority[30]) {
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
                        if (Camera.blendTime > 0) {
                            int dif;
                            if ((dif = GameState.gaugeHigh - GameState.gaugeLevel) > 0) {
                                // During a camera blend, gaugeHigh falls toward the level at a
                                // rate of dif / blendTime per unit of time, in 12-bit fixed point.
                                int inc = (dif << 12) / Camera.blendTime;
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
                        int tx, ty, tg;
                        GameState.cameraDistance = (tx = GameState.cameraDistances[GameState.player.mode])
                                + (GameState.cameraDistance - tx) * GameState.cameraBlend / 6144;
                        GameState.cameraHeight = (ty = GameState.cameraHeights[GameState.player.mode])
                                + (GameState.cameraHeight - ty) * GameState.cameraBlend / 6144;
                        GameState.cameraAngle = (tg = GameState.cameraAngles[GameState.player.mode])
                                + (GameState.cameraAngle - tg) * GameState.cameraBlend / 6144;
                    }
                    if (GameState.raceFinished) {
                        GameState.raceWon = false;
                        // The win rule depends on the mission type: 5 needs rank 0, 0 needs a rank
                        // of 2 or better, 3, 2 and 6 need a rank below 3, 1 needs collected to
                        // reach goals[2], and 4 needs fewer than 3 strikes.
                        if (GameState.missionType == 5) {
                            GameState.raceWon = (GameState.rank == 0);
                        } else if (GameState.missionType == 1) {
                            GameState.raceWon = !(GameState.collected < GameState.goals[2]);
                        } else if (GameState.missionType == 0) {
                            GameState.raceWon = (GameState.rank <= 2);
                        } else if (GameState.missionType == 4) {
                            GameState.raceWon = (GameState.strikes < 3);
                            if (GameState.raceWon) {
                                GameState.rank = GameState.strikes;
                            }
                        } else if (GameState.missionType == 3) {
                            GameState.elapsedRaceTime = 0L;
                            GameState.raceWon = (GameState.rank < 3);
                        } else if (GameState.missionType == 2 || GameState.missionType == 6) {
                            GameState.raceWon = (GameState.rank < 3);
                        }
                        GameCore.postUpdate();
                        // Objective results are stored only for a win outside mode 1, and only
                        // into slots still at -1, so the first result is kept.
                        if (GameState.raceWon && GameState.gameMode != 1) {
                            if (GameState.objectiveResults[x][y][0] == -1) {
                                GameState.objectiveResults[x][y][0] = GameState.objectiveDone[0];
                            }
                            if (GameState.objectiveResults[x][y][1] == -1) {
                                GameState.objectiveResults[x][y][1] = GameState.objectiveDone[1];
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
                            GameState.finishTimer += (long) GameState.frameDelta;
                        }
                    }
                    GameState.needRedraw = false;
                    if ((GameState.animFrame & 7) == 0) {
                    }
                    break;
                }
                case 50:
                    GameCore.updateCrash();
                    GameState.drawScene();
                    GameCore.drawHud();
                    GameState.sprites[25].paint(GameState.graphics, 23, Layout.tutorialIconX, Layout.tutorialIconY, 0);
                    // When crashTimer runs out, the streak is reset (or a strike is added for type
                    // 4), the camera recentres, and state 53 respawns the player.
                    if ((GameState.crashTimer -= GameState.frameDelta) <= 0) {
                        GameState.keys[15] = 0;
                        if (GameState.missionType != 4) {
                            GameState.streak = 0;
                        } else {
                            GameState.strikes++;
                        }
                        Camera.reset();
                        Camera.recenter();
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
                    // The left side is always true, so the HUD is hidden on the frame the state is
                    // entered.
                    if (false == false && GameState.stateEntered) {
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
                    Camera.update(GameState.frameDelta);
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
                                int temp = (GameState.introTimer << 12) / 6144;
                                if (temp > 4096) {
                                    temp = 4096;
                                }
                                temp = (4096 - temp) * (4096 - temp) >> 12;
                                if ((GameState.cameraDistance += temp * 500 >> 12) < 400) {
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
                                        && GameState.player.segment == GameState.trackLength - 1) {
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
                                        if (Text.isPlaying(0) && Text.currentSound[0] != 13) {
                                            Text.stop(0);
                                        }
                                        if (GameState.soundOn && !Text.isPlaying(0)
                                                && !GameState.countdownSoundPlayed) {
                                            GameState.countdownSoundPlayed = true;
                                            Text.play(13, 0, 1);
                                        }
                                    }
                                } else {
                                    if (Text.isPlaying(0) && Text.currentSound[0] != 13) {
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
                                int dist;
                                // A launchSpeed of 1536 or more (1024 + 512) puts the player in
                                // mode 6 at the start.
                                if ((dist = (GameState.launchSpeed - 1024 << 12) / 512) >= 4096) {
                                    GameState.player.mode = 6;
                                    GameState.player.setMode(6);
                                }
                                // By precedence, sound 13 is always stopped here; another sound
                                // stops only when its priority is at least that of 17 and it is
                                // not 17 itself.
                                if (Text.isPlaying(0)
                                        && GameState.soundPriority[Text.currentSound[0]] >= GameState.soundPriority[17]
                                        && Text.currentSound[0] != 17 || Text.currentSound[0] == 13) {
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
                    GameCore.postUpdate();
                    if (f != -1) {
                        GameState.countdownSprite.paint(GameState.graphics, f, 160, 120, 0);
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
                        Camera.trigger(18, 4096, false, 10);
                    }
                    GameState.player.steer(GameState.frameDelta);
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
                                GameState.player.lane, 0);
                        while ((GameState.trackSegments[GameState.player.segment] & 0xf000) == 32768) {
                            GameState.player.advance(512);
                        }
                        GameState.playerMaxSpeed = GameState.player.maxSpeed;
                        GameState.player.crashed = false;
                        GameState.player.airborne = false;
                        GameState.player.velocity = 0;
                        Camera.blendTime = 0;
                        Camera.target = -1;
                        Camera.snap();
                        // The rival is placed 10240 ahead of the player except in types 2 and 3.
                        if (GameState.missionType != 2 && GameState.missionType != 3 && GameState.rival.active) {
                            GameState.rival.placeAt(GameState.player.lap, GameState.player.segment,
                                    GameState.player.lane, 10240);
                            GameState.rival.control = 0;
                            GameState.rival.maxSpeed = 0;
                            GameState.rival.offset = 0;
                            GameState.rival.resetState();
                        }
                        // Type 5 adds 30 to bonusTime for a crash during the first lap.
                        if (GameState.missionType == 5 && GameState.player.lap < 2) {
                            GameState.bonusTime += 30;
                            GameState.showBonus(15);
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
                            int x = GameState.careerMode ? GameState.careerStage : (int) GameState.gameSettings[1];
                            int y = GameState.careerMode ? GameState.careerMission : (int) GameState.gameSettings[2];
                            // Types 2, 6 and 1 keep the highest score; types 0, 3, 4 and 5 keep
                            // the lowest raceTime; -1 means no record.
                            if (GameState.missionType != 0 && GameState.missionType != 4
                                    && GameState.missionType != 3 && GameState.missionType != 5) {
                                if (GameState.missionType == 2) {
                                    if (GameState.bestRecords[x][y] == -1
                                            || GameState.stats[8] > GameState.bestRecords[x][y]) {
                                        GameState.bestRecords[x][y] = GameState.stats[8];
                                    }
                                } else if (GameState.missionType == 6) {
                                    if (GameState.bestRecords[x][y] == -1
                                            || GameState.stats[2] > GameState.bestRecords[x][y]) {
                                        GameState.bestRecords[x][y] = GameState.stats[2];
                                    }
                                } else if (GameState.missionType == 1 && (GameState.bestRecords[x][y] == -1
                                        || GameState.collected > GameState.bestRecords[x][y])) {
                                    GameState.bestRecords[x][y] = GameState.collected;
                                }
                            } else if (GameState.bestRecords[x][y] == -1
                                    || GameState.raceTime < GameState.bestRecords[x][y]) {
                                GameState.bestRecords[x][y] = GameState.raceTime;
                            }
                            if (GameState.missionType == 5) {
                                GameState.money += Entries.rewards[GameState.gameSettings[3]] << 1;
                                GameState.scoreBreakdown[9][1] = Entries.rewards[GameState.gameSettings[3]] << 1;
                            } else if (GameState.missionType == 1) {
                                if (GameState.collected >= GameState.goals[0]) {
                                    GameState.rank = 0;
                                } else if (GameState.collected >= GameState.goals[1]) {
                                    GameState.rank = 1;
                                } else if (GameState.collected >= GameState.goals[2]) {
                                    GameState.rank = 2;
                                }
                            } else if (GameState.missionType == 0) {
                                if (GameState.rank < 3) {
                                }
                            } else if (GameState.missionType == 4 && GameState.raceWon) {
                                GameState.rank = GameState.strikes;
                            }
                            GameState.moneyStats[16] = GameState.money;
                            // The first result on a mission adds 2 career points; after that only
                            // a better (lower) rank replaces the stored one.
                            if (GameState.bestRanks[x][y] == -1) {
                                GameState.careerPoints += 2;
                                GameState.bestRanks[x][y] = (byte) GameState.rank;
                            } else if (GameState.bestRanks[x][y] > (byte) GameState.rank) {
                                GameState.bestRanks[x][y] = (byte) GameState.rank;
                            }
                            recordMission();
                        } else if (GameState.gameMode == 1 && GameState.missionType == 5) {
                            GameState.money += Entries.rewards[GameState.gameSettings[3]] << 1;
                            GameState.scoreBreakdown[9][1] = Entries.rewards[GameState.gameSettings[3]] << 1;
                        }
                        finishResults();
                        Renderer.flushInput();
                        GameState.resultsSaved = true;
                    }
                    GameState.drawResults(GameState.rank);
                    if ((GameState.frameCounter & 0x2ffL) <= 255L) {
                        GameState.fonts[0].setPalette(1);
                        // The first setPalette is overridden at once; palette 4 draws a shadow one
                        // pixel right and down, under the main text.
                        GameState.fonts[0].setPalette(4);
                        GameState.drawWrapped(GameState.wrapText(Text.getString(113), 0, 300), 0, 161,
                                LayoutConstants.promptY + 1, 17);
                        GameState.fonts[0].setPalette(1);
                        GameState.drawWrapped(GameState.wrapText(Text.getString(113), 0, 300), 0, 160,
                                LayoutConstants.promptY, 17);
                    }
                    // Any touch on the screen also leaves the results.
                    if (GameState.keys[15] >= 0 && GameState.keys[6] >= 0 && !GameState.isTouched(0, 0, 320, 240)) {
                        break;
                    }
                    if (Text.isPlaying(0)) {
                        Text.stop(0);
                    }
                    Renderer.setState(43);
                    break;
                case 55:
                    if (!GameState.stateInit && !GameState.stateEntered) {
                        GameCore.setClip(0, LayoutConstants.promptY - Layout.promptOffset, 320, Layout.promptHeight);
                        GameFlow.repaint();
                        GameCore.setClip(0, 0, 320, 240);
                    } else {
                        // fromIntro makes the credits (state 20) go forward instead of back.
                        GameState.fromIntro = true;
                        GameFlow.clearScreen();
                        GameCore.setClip(0, 0, 320, 240);
                        GameState.graphics.setColor(296898);
                        Renderer.fillRect(0, 0, 320, 240);
                        GameState.fonts[1].paletteIndex = 1;
                        Renderer.drawTextId(495, 1, Layout.endTitleX, Layout.endTitleY, 17);
                        GameState.fonts[1].paletteIndex = 0;
                        Renderer.drawTextId(409, 1, Layout.endTextX, Layout.endTextY, 17);
                        GameState.sprites[46].paint(GameState.graphics, 4, Layout.endIconX, Layout.endIconY, 0);
                        GameState.sprites[Entries.characters[0][1]].setPalette(0);
                        GameState.sprites[Entries.characters[0][1]].paint(GameState.graphics, 1, Layout.endCharacter1X,
                                Layout.characterY, 0);
                        GameState.sprites[Entries.characters[1][1]].setPalette(0);
                        GameState.sprites[Entries.characters[1][1]].paint(GameState.graphics, 0, Layout.endCharacter2X,
                                Layout.characterY, 0);
                        GameState.sprites[Entries.characters[2][1]].setPalette(0);
                        GameState.sprites[Entries.characters[2][1]].paint(GameState.graphics, 1, Layout.endCharacter3X,
                                Layout.characterY, 0);
                        GameFlow.drawSoftKeys();
                        GameFlow.repaint();
                    }
                    if ((GameState.frameCounter & 0x2ffL) <= 255L) {
                        GameState.fonts[0].setPalette(4);
                        GameState.drawWrapped(GameState.wrapText(Text.getString(442), 0, 300), 0, 161,
                                LayoutConstants.promptY + 1, 17);
                        GameState.fonts[0].setPalette(1);
                        GameState.drawWrapped(GameState.wrapText(Text.getString(442), 0, 300), 0, 160,
                                LayoutConstants.promptY, 17);
                    }
                    if (GameState.keys[15] >= 0 && GameState.keys[6] >= 0) {
                        break;
                    }
                    Renderer.setState(20);
                    break;
                case 56:
                    if (GameState.stateInit || GameState.stateEntered) {
                        GameFlow.clearScreen();
                        GameCore.setClip(0, 0, 320, 240);
                        GameState.graphics.setColor(294843);
                        Renderer.fillRect(0, 0, 320, 240);
                        GameState.drawFramedBox(Layout.creditsX, Layout.creditsY, Layout.creditsW, Layout.creditsH,
                                Layout.creditsInnerX, Layout.creditsInnerY, Layout.creditsInnerW,
                                Layout.creditsInnerH, 0, 294843, 8974079);
                        GameState.fonts[0].paletteIndex = 1;
                        Renderer.drawText(Renderer.wrap(Text.getText(496), 0, Layout.helpTextWidth), 0, 160,
                                Layout.helpTextAltY, 3);
                        GameFlow.drawSoftKeys();
                        GameFlow.repaint();
                    }
                    // Repainted every frame, so the blinking prompt is cleared when it is off.
                    GameFlow.repaint();
                    if ((GameState.frameCounter & 0x2ffL) <= 255L) {
                        GameState.fonts[0].setPalette(1);
                        GameState.drawWrapped(GameState.wrapText(Text.getString(442), 0, 300), 0, 160,
                                LayoutConstants.promptY, 17);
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
                        GameFlow.clearScreen();
                        GameCore.setClip(0, 0, 320, 240);
                        GameFlow.drawTitle(GameState.graphics, Text.getString(292), 26, false, false);
                        GameState.drawFramedBox(Layout.frameX, Layout.frameY, Layout.frameW, Layout.frameH,
                                Layout.innerX, Layout.innerY - 35, Layout.innerW, Layout.innerH + 35, 0, 294843,
                                8974079);
                        GameState.fonts[1].paletteIndex = 1;
                        GameFlow.drawSoftKeys();
                        GameState.needRedraw = false;
                        GameState.dirty[1] = true;
                        GameFlow.repaint();
                        GameState.menuSelection[1] = -1;
                    }
                    if (GameState.dirty[1]) {
                        if (!GameState.stateEntered) {
                            GameCore.setClip(Layout.frameX, Layout.innerY, Layout.frameW, Layout.innerH);
                            GameFlow.repaint();
                            GameCore.setClip(0, 0, 320, 240);
                        }
                        // The list starts 40 pixels above tutorialMenuY, matching the frame raised
                        // by 35.
                        menuY -= 40;
                        for (int i = 0; i < GameState.tutorialItems.length; i++) {
                            GameState.drawButton(162, 26, 79, menuY + i * Layout.tutorialMenuSpacing - 14, 2181814,
                                    217477);
                            if (i == GameState.menuSelection[1]) {
                                GameState.fonts[1].setPalette(0);
                                GameState.drawButton(162, 26, 79, menuY + i * Layout.tutorialMenuSpacing - 14,
                                        2181814, 9099241);
                            } else {
                                GameState.fonts[1].setPalette(1);
                            }
                            Renderer.drawTextId(GameState.tutorialItems[i], 1, 160,
                                    menuY + i * Layout.tutorialMenuSpacing, 3);
                        }
                    }
                    if (GameState.handleMenuInput(1, GameState.tutorialItems.length, 11, 12, true)) {
                        // openMenu is called before tutorialMode is set.
                        GameFlow.openMenu(GameState.menuSelection[1]);
                        GameState.tutorialMode = true;
                    }
                    if (GameState.keys[18] < 0) {
                        if (Text.isPlaying(0)
                                && GameState.soundPriority[Text.currentSound[0]] >= GameState.soundPriority[15]) {
                            Text.stop(0);
                        }
                        if (!Text.isPlaying(0) && GameState.soundOn) {
                            Text.play(15, 0, 1);
                        }
                        GameFlow.backToMenu();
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
                            && Text.isPlaying(0) && Text.currentSound[0] != 16
                            && Text.currentSound[0] != GameState.gameSettings[8] && Text.currentSound[0] != 14
                            && Text.currentSound[0] != 15) {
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
                        GameState.sprites[25].paint(GameState.graphics, 23, Layout.tutorialIconX,
                                Layout.tutorialIconY, 0);
                        if (GameState.tutorialStep != 25 && GameState.tutorialControlsVisible) {
                            GameState.sprites[25].paint(GameState.graphics, 21, Layout.tutorialLeftX,
                                    Layout.tutorialLeftY, 0);
                        } else {
                            GameState.graphics.setColor(GameState.backgroundColor);
                            GameState.graphics.fillRect(Layout.tutorialLeftX, Layout.tutorialLeftY, 40, 40);
                        }
                        if (GameState.tutorialStep != 11 && GameState.tutorialControlsVisible) {
                            GameState.sprites[25].paint(GameState.graphics, 19, Layout.tutorialRightX,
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
                        GameFlow.backToMenu();
                    } else if (GameState.prevState == 16 && !GameState.tutorialOffer) {
                        GameFlow.openMenu(0);
                    }
                    if (GameState.tutorialOffer && GameFlow.handleMenu(1)) {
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
                        GameFlow.openMenu(0);
                    }
                    break;
                case 61:
                    GameState.gameMode = 1;
                    startPhase(1);
                    break;
                case 62:
                    handleMenuSelect(1);
                    break;
                case 63:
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
}
