/*
 * Advances the whole game by one frame: tick reads the shared static fields of GameState,
 * dispatches on GameState.state to draw that screen and react to keys, and moves on by calling
 * Navigator.setState or GameState.changeState so that the next tick runs another case. Work that
 * spans several frames is spread over counters such as subStep, introStep, startPhase and phase,
 * one step per call. Static screen parts are drawn once into an off-screen target between
 * swapDrawTarget and restoreDrawTarget and copied back later with drawBackBuffer. These redraws
 * are gated by stateResumed, forceRedraw, needRedraw and the dirty flags. Timers count in
 * frameStep, and sounds go through ResourceManager channel 0.
 */
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

/**
 * The class holds no fields of its own. tick reads and writes static state in GameState and the
 * other helper classes, so every effect of a frame reaches the rest of the program through those
 * fields.
 */
public final class GameHud {

    // Runs one frame of the current screen state.
    static void tick() {
        // While stateResumed is set, every timer in this frame advances by the fixed step 273
        // instead of by the measured frameMillis.
        if (GameState.stateResumed) {
            GameState.frameStep = 273;
        } else {
            // Converts the frame time into the step unit that all timers below use, where 4096
            // stands for 1000 ms. For example, 40 ms gives (40 << 12) / 1000 = 163840 / 1000 =
            // 163. Sums compared against 6144, 8192 or 12288 therefore mean 1.5, 2 or 3 seconds of
            // frames.
            GameState.frameStep = (GameState.frameMillis << 12) / 1000;
        }
        // Interrupt check. While state 49, 50, 52, 53 or 59 runs and the level has not ended,
        // stateResumed or a fresh press on keyStates[18] (value 1) leaves for state 45.
        if ((GameState.state == 49 || GameState.state == 59 || GameState.state == 50 || GameState.state == 53
                || GameState.state == 52) && !GameState.levelEnded
                && (GameState.stateResumed || GameState.keyStates[18] == 1)) {
            // Anything still pending on sound channel 0 is cancelled before the jump.
            if (ResourceManager.hasPending(0))
                ResourceManager.cancel(0);
            // Sound 16 is requested only when skipInput is set, sound is on and the channel is
            // idle. Any exception from the request is swallowed, so the state change below still
            // happens.
            if (GameState.skipInput)
                try {
                    if (!ResourceManager.hasPending(0) && GameState.soundOn)
                        ResourceManager.request(16, 0, 1);
                } catch (Exception e1) {
                }
            // The state being left must be stored before setState. Case 44 passes resumeState back
            // to setState to resume, and also compares it with 49 and 50 when deciding whether to
            // restart the looping sound.
            GameState.resumeState = GameState.state;
            Navigator.setState(45);
            Navigator.applyState();
        }
        // Dispatch on the current state. Values without a case do nothing, and updateCount is
        // still incremented after the switch.
        switch (GameState.state) {
            case 0:
                // Each subStep runs on its own frame: 0 blanks the 320x240 screen, 1 calls
                // clearScreen, 2 waits until channel 0 has nothing pending, and any later value
                // calls setState(-1).
                if (GameState.subStep == 0) {
                    GameState.graphics.setColor(0);
                    GameState.graphics.fillRect(0, 0, 320, 240);
                    // resetBuffers runs only while the id held in pendingIds[0] is below 16;
                    // higher ids are left as they are. Case 12 applies the same test before
                    // entering state 16.
                    if (ResourceManager.pendingIds[0] < 16)
                        ResourceManager.resetBuffers();
                    GameState.subStep++;
                } else if (GameState.subStep == 1) {
                    Navigator.clearScreen();
                    GameState.subStep++;
                } else if (GameState.subStep == 2) {
                    // subStep stays at 2 for as long as channel 0 reports something pending, so
                    // setState(-1) is reached only once the channel is idle.
                    if (!ResourceManager.hasPending(0))
                        GameState.subStep++;
                } else {
                    Navigator.setState(-1);
                }
                break;

            case 1:
                // The screen is cleared to black on every frame of this state, including the frame
                // on which loading happens.
                GameState.graphics.setColor(0);
                GameState.graphics.fillRect(0, 0, 320, 240);
                // subStep is incremented after this check on every frame. The first call therefore
                // only paints black, and the loading below runs on the second call.
                if (GameState.subStep == 1) {
                    Navigator.releaseAll();
                    // Loads pack "/3", builds logoSprite from it and then flushes. States 2 and 12
                    // paint logoSprite centred at (160, 120) until state 14 sets it to null.
                    ResourceManager.loadPack("/3");
                    GameState.logoSprite = new SpriteFont();
                    GameState.logoSprite = Renderer.createSprite(0, false, 0, -1);
                    ResourceManager.flush();
                    // introTimer restarts at zero because case 2 adds frameStep to it and compares
                    // the sum against 12288.
                    GameState.introTimer = 0;
                    GameState.menuReady = true;
                    Navigator.setState(2);
                }
                GameState.subStep++;
                break;

            case 2:
                // The logo is repainted only on stateResumed or needRedraw. needRedraw is cleared
                // so that later loading frames skip the full repaint.
                if (GameState.stateResumed || GameState.needRedraw) {
                    Renderer.setClip(0, 0, 320, 240);
                    GameState.graphics.setColor(0);
                    Navigator.fillRect(0, 0, 320, 240);
                    GameState.logoSprite.paint(GameState.graphics, 0, 160, 120, 0);
                    GameState.needRedraw = false;
                }
                // One loading job runs per frame, chosen by introStep: dialog setup, several
                // packs, the off-screen scroll image and sound 16. Steps 0, 9, 10 and 13 have no
                // job and only pass a frame with the logo shown.
                switch (GameState.introStep) {
                    case 1:
                        // Dialog receives the MIDlet, the display and the 320x240 screen size.
                        // This happens before setupLevel and before any later Dialog use in states
                        // 4 to 8.
                        Dialog.init(GloftASP6.midlet, GloftASP6.display, 320, 240);
                        Navigator.setupLevel();
                        GameState.pendingCount = 0;
                        break;

                    case 2:
                        ResourceManager.loadPack("/0");
                        break;

                    case 3:
                        ResourceManager.startQueue(0, -1, -1);
                        break;

                    case 4:
                        // pushDrawTarget is paired here with a flush of the data opened from pack
                        // "/0" in the two previous steps.
                        Renderer.pushDrawTarget();
                        ResourceManager.flush();
                        break;

                    case 5:
                        ResourceManager.loadPack("/2");
                        break;

                    case 6:
                        // Group 2 of pack "/2" is loaded and flushed one frame after the pack
                        // itself was opened.
                        ResourceManager.loadGroup(2);
                        ResourceManager.flush();
                        break;

                    case 7:
                        // Allocates the 320x240 image that state 20 renders scrolling rows into.
                        // State 20 also creates the image whenever scrollGraphics is still null.
                        GameState.scrollImage = Image.createImage(320, 240);
                        GameState.scrollGraphics = GameState.scrollImage.getGraphics();
                        break;

                    case 8:
                        ResourceManager.loadPack("/4");
                        break;

                    case 11:
                        GameScreens.loadTargetSprite();
                        break;

                    case 12:
                        ResourceManager.loadPack("/6");
                        // Pack "/6" is opened and sound 16 is prepared and preloaded. This happens
                        // before state 14 first requests that sound.
                        ResourceManager.prepare(16);
                        ResourceManager.flush();
                        ResourceManager.preloadSound(16, 0);
                        break;

                    default:
                        break;
                }
                // introTimer keeps growing through all loading steps, so time spent loading counts
                // toward the 12288 minimum checked below.
                GameState.introTimer += GameState.frameStep;
                // introStep climbs by one per frame up to 14, and only after that does the 12288
                // check (3 s) run. At 163 per frame, the sum first exceeds 12288 on the 76th
                // frame, long after the 15 loading frames are done.
                if (GameState.introStep <= 13) {
                    GameState.introStep++;
                } else if (GameState.introTimer > 12288) {
                    // Slot 0 is chosen and its text, id 2 + slotIndex, is fetched into loadedText.
                    // Only then does the flow hand over to state 12 with 14 as the second
                    // argument.
                    GameState.slotIndex = 0;
                    GameState.loadedText = ResourceManager.getText(2 + GameState.slotIndex);
                    GameState.changeState(12, 14);
                }
                break;

            case 4:
            case 7: {
                // Builds a 46-entry table that maps keyStates indices to the codes fed to
                // Dialog.update. Several indices share a code: 3 and 11 give 21, 9 and 12 give 32,
                // 5 and 13 give 23, 7 and 14 give 24, and 6, 15 and 18 give 25. Index 19 gives 26.
                // Every index not set stays 0.
                GameState.keyCodes = new byte[46];
                GameState.keyCodes[0] = 0;
                GameState.keyCodes[11] = 21;
                GameState.keyCodes[12] = 32;
                GameState.keyCodes[13] = 23;
                GameState.keyCodes[14] = 24;
                GameState.keyCodes[15] = 25;
                GameState.keyCodes[3] = 21;
                GameState.keyCodes[5] = 23;
                GameState.keyCodes[6] = 25;
                GameState.keyCodes[7] = 24;
                GameState.keyCodes[9] = 32;
                GameState.keyCodes[16] = 0;
                GameState.keyCodes[18] = 25;
                GameState.keyCodes[19] = 26;
                // String 295 is fetched for both entry states, although only state 4 opens it in
                // the dialog.
                String s = ResourceManager.getString(295);
                // Caches are released only when entering from state 4; state 7 keeps them.
                if (GameState.state != 7)
                    Renderer.releaseCaches();
                int nextState;
                // State 4 opens the dialog text and continues to 6 with showIntro set. State 7
                // closes the dialog and continues to 8. Both follow-up states read keyCodes, which
                // was filled above.
                if (GameState.state == 4) {
                    Dialog.openText(s, 0);
                    nextState = 6;
                    GameState.showIntro = true;
                    Navigator.clearScreen();
                } else {
                    Dialog.close();
                    nextState = 8;
                }
                Navigator.setState(nextState);
                break;
            }

            case 6:
            case 8: {
                byte key = 0;
                // Turns this frame's presses into one dialog key. Each index whose keyStates value
                // is 1 overwrites key, so with several presses the highest index wins; with no
                // press key stays 0. keyStates must have at least keyCodes.length (46) entries.
                for (int i = 0; i != GameState.keyCodes.length; i++)
                    if (GameState.keyStates[i] == 1)
                        key = GameState.keyCodes[i];

                // The dialog is painted before update, so the frame shown is the one from before
                // this key is applied.
                Dialog.paint(GameState.graphics);
                // When update reports the dialog finished, keyCodes is set to null, so entering 6
                // or 8 again requires passing through 4 or 7 first. State 8 goes straight to 16,
                // while state 6 goes through changeState(12, 16).
                if (Dialog.update(key)) {
                    GameState.keyCodes = null;
                    if (GameState.state == 8)
                        Navigator.setState(16);
                    else
                        GameState.changeState(12, 16);
                }
                break;
            }

            case 12:
                // On stateResumed, selection[0] returns to 0 and the background is repainted. That
                // background is the menu background when panelOpen is false, and otherwise the
                // black screen with the logo.
                if (GameState.stateResumed) {
                    GameState.selection[0] = 0;
                    if (!GameState.panelOpen)
                        GameScreens.drawMenuBackground();
                    else {
                        Renderer.setClip(0, 0, 320, 240);
                        GameState.graphics.setColor(0);
                        Navigator.fillRect(0, 0, 320, 240);
                        GameState.logoSprite.paint(GameState.graphics, 0, 160, 120, 0);
                    }
                }
                // subStep 0 decides whether loading is needed. If loadedData is null it moves to
                // subStep 1 without drawing; otherwise it draws the background now and skips
                // straight to subStep 2.
                if (GameState.subStep == 0) {
                    if (GameState.loadedData == null) {
                        GameState.subStep = 1;
                    } else {
                        if (!GameState.panelOpen)
                            GameScreens.drawMenuBackground();
                        else {
                            Renderer.setClip(0, 0, 320, 240);
                            GameState.graphics.setColor(0);
                            Navigator.fillRect(0, 0, 320, 240);
                            GameState.logoSprite.paint(GameState.graphics, 0, 160, 120, 0);
                        }
                        GameState.subStep = 2;
                    }
                } else if (GameState.subStep == 1) {
                    // Loads pack "/4" and the target sprite only while loadedData is still null.
                    // It then draws the background and clears menuChoice before moving to the
                    // waiting step.
                    if (GameState.loadedData == null) {
                        ResourceManager.loadPack("/4");
                        GameScreens.loadTargetSprite();
                        ResourceManager.flush();
                    }
                    if (!GameState.panelOpen)
                        GameScreens.drawMenuBackground();
                    else {
                        Renderer.setClip(0, 0, 320, 240);
                        GameState.graphics.setColor(0);
                        Navigator.fillRect(0, 0, 320, 240);
                        GameState.logoSprite.paint(GameState.graphics, 0, 160, 120, 0);
                    }
                    GameState.menuChoice = 0;
                    GameState.subStep++;
                } else if (GameState.subStep == 2) {
                    // subStep 2 waits for the renderer. With panelOpen false, the loading
                    // indicator is drawn every frame at the layout centre, using introStep and 39.
                    if (!GameState.panelOpen)
                        GameScreens.drawLoading(LayoutConstants.centerX, LayoutConstants.centerY, GameState.introStep, 39);
                    // With the panel open, the state is applied and flushed only once
                    // Renderer.hasFinished returns true.
                    if (GameState.panelOpen) {
                        if (Renderer.hasFinished()) {
                            Navigator.applyState();
                            Navigator.flushState();
                        }
                    } else if (Renderer.isSelected()) {
                        // Without the panel, nothing happens until Renderer.isSelected is true;
                        // pendingKey then picks the action. Key 37 does nothing extra, 36 plays
                        // sound 0, 25 calls resetState and 22 goes to state 16. Any other key
                        // except 14 and 18 plays sound 0.
                        if (GameState.pendingKey != 37) {
                            if (GameState.pendingKey == 36) {
                                if (GameState.soundOn) {
                                    ResourceManager.request(0, 0, 1);
                                    // soundPlayed records that sound 0 was requested. States 37,
                                    // 45 and 52 read or clear this flag.
                                    GameState.soundPlayed = true;
                                }
                            } else if (GameState.pendingKey == 25) {
                                resetState();
                            } else if (GameState.pendingKey == 22) {
                                // Entering state 16 uses the same pendingIds[0] < 16 rule as case
                                // 0 before buffers are reset.
                                if (ResourceManager.pendingIds[0] < 16)
                                    ResourceManager.resetBuffers();
                                Navigator.setState(16);
                                // Outside the map, the navigation node is reset according to the
                                // dialog. It becomes 26 when a dialog is open and confirming, 0
                                // when a dialog is open otherwise, and 25 when none is open; node
                                // 1 is then entered.
                                if (!GameState.inMap) {
                                    if (Dialog.isOpen() && Dialog.isConfirm())
                                        GameScreens.resetToNode(26);
                                    else if (Dialog.isOpen())
                                        GameScreens.resetToNode(0);
                                    else
                                        GameScreens.resetToNode(25);
                                    GameScreens.moveToNode(1);
                                }
                            } else if (GameState.pendingKey != 14 && GameState.pendingKey != 18 && GameState.soundOn && GameState.soundOn) {
                                ResourceManager.request(0, 0, 1);
                                GameState.soundPlayed = true;
                            }
                        }
                        // skipInput is raised for every key except 14.
                        if (GameState.pendingKey != 14)
                            GameState.skipInput = true;
                        // applyState always runs. flushState is left out for keys 25 and 22, which
                        // have already set up what follows through resetState or setState(16).
                        Navigator.applyState();
                        if (GameState.pendingKey != 25 && GameState.pendingKey != 22)
                            Navigator.flushState();
                    }
                }
                break;

            case 13:
                // subStep 1 releases renderer caches, asks for garbage collection and flushes the
                // state, but does not advance subStep itself. Any other subStep advances only once
                // channel 0 is idle, so subStep 0 waits for sound to end before the release.
                if (GameState.subStep == 1) {
                    Renderer.releaseCaches();
                    System.gc();
                    Navigator.flushState();
                } else if (!ResourceManager.hasPending(0))
                    GameState.subStep++;
                break;

            case 14:
                // Full redraw on stateResumed or forceRedraw. logoSprite is dropped because this
                // screen no longer paints it, the choice returns to row 0, and the static parts
                // are drawn into the off-screen target before being copied to the screen.
                if (GameState.stateResumed || GameState.forceRedraw) {
                    GameState.logoSprite = null;
                    if (GameState.forceRedraw || GameState.stateResumed)
                        GameState.selection[0] = 0;
                    GameScreens.swapDrawTarget();
                    GameState.graphics.setColor(0);
                    Navigator.fillRect(0, 0, 320, 240);
                    GameState.graphics.setColor(1399159);
                    GameState.graphics.fillRect(LayoutConstants.barX, LayoutConstants.barY, LayoutConstants.barW, LayoutConstants.barH);
                    GameState.layers[1].layerMode = 1;
                    // Text 15 is wrapped to the full 320 px width and centred at x 160, using
                    // layer 1 in mode 1.
                    Navigator.drawWrapped(Navigator.wrapText(ResourceManager.getText(15), 1, 320), 1, 160, LayoutConstants.soundTitleY, 3);
                    GameState.graphics.setColor(294843);
                    GameState.graphics.fillRoundRect(LayoutConstants.soundFrameX, LayoutConstants.soundFrameY,
                            LayoutConstants.soundFrameW + 1, LayoutConstants.soundFrameH + 1, 6, 6);
                    GameState.graphics.setColor(8974079);
                    GameState.graphics.drawRoundRect(LayoutConstants.soundFrameX, LayoutConstants.soundFrameY,
                            LayoutConstants.soundFrameW, LayoutConstants.soundFrameH, 6, 6);
                    showMessage(-1, 1, 0);
                    GameScreens.restoreDrawTarget();
                    // dirty[0] is set so that the two rows are drawn in this same frame, on top of
                    // the copied back buffer.
                    GameState.dirty[0] = true;
                    GameScreens.drawBackBuffer();
                }
                // Redraws the two rows while dirty. After a partial update, the frame area is
                // first restored from the back buffer so that the old highlight disappears. On a
                // forceRedraw frame that step is skipped because the whole buffer was just copied.
                if (GameState.dirty[0]) {
                    if (!GameState.forceRedraw) {
                        Renderer.setClip(LayoutConstants.soundFrameX, LayoutConstants.soundFrameY,
                                LayoutConstants.soundFrameW + 1, LayoutConstants.soundFrameH);
                        GameScreens.drawBackBuffer();
                        Renderer.setClip(0, 0, 320, 240);
                    }
                    // Rows are soundRowH apart, starting at soundListY. The selected row gets a
                    // filled bar and layer frame 0, and the other row gets frame 1. Row r shows
                    // menu text r + 16, so row 0 shows text 16 and row 1 shows text 17.
                    for (int row = 0; row < 2; row++) {
                        int rowY = LayoutConstants.soundListY + row * LayoutConstants.soundRowH;
                        if (row == GameState.selection[0]) {
                            GameState.graphics.setColor(16777215);
                            GameState.graphics.fillRect(LayoutConstants.soundCursorX - 1, rowY + LayoutConstants.soundCursorOff,
                                    LayoutConstants.soundCursorW + 1, LayoutConstants.soundCursorH);
                            GameState.layers[1].setFrame(0);
                        } else {
                            GameState.layers[1].setFrame(1);
                        }
                        GameState.drawMenuItem(row + 16, 1, LayoutConstants.soundTextX, rowY, 3, false);
                    }
                    GameState.dirty[0] = false;
                }
                // checkButton moves selection[0] over 2 rows using key indices 11 and 12. The
                // block below runs only when it returns true.
                if (GameState.checkButton(0, 2, 11, 12, true)) {
                    // The test contains an assignment: soundOn becomes true for row 0 and false
                    // for row 1. Row 0 also sets musicOn, clears altMusicOn and requests sound 16 if
                    // the channel is idle, ignoring any exception. Row 1 clears both options.
                    if (GameState.soundOn = GameState.selection[0] == 0) {
                        GameState.musicOn = true;
                        GameState.altMusicOn = false;
                        try {
                            if (!ResourceManager.hasPending(0) && GameState.soundOn)
                                ResourceManager.request(16, 0, 1);
                        } catch (Exception e1) {
                        }
                    } else {
                        GameState.musicOn = false;
                        GameState.altMusicOn = false;
                    }
                    // After the choice the flow passes through state 12 with 15 as the second
                    // argument. panelOpen is cleared so that state 12 paints the menu background
                    // instead of the logo.
                    GameState.skipInput = true;
                    GameState.changeState(12, 15);
                    GameState.panelOpen = false;
                }
                break;

            case 15:
                if (GameState.needRedraw)
                    GameState.needRedraw = false;
                // Full redraws copy the whole back buffer. Other frames restore only the band of
                // panelH pixels starting panelShift above panelY before icon 6 is painted there
                // again.
                if (GameState.stateResumed || GameState.forceRedraw) {
                    Renderer.setClip(0, 0, 320, 240);
                    GameScreens.drawBackBuffer();
                } else {
                    Renderer.setClip(0, LayoutConstants.panelY - LayoutConstants.panelShift, 320, LayoutConstants.panelH);
                    GameScreens.drawBackBuffer();
                    Renderer.setClip(0, 0, 320, 240);
                }
                GameState.layers[0].layerMode = 4;
                GameState.drawIcon(6, LayoutConstants.panelY, 4, 1);
                // A press (value 1) on keyStates[15] or keyStates[6] moves to state 16. Sound 16
                // is requested first when sound is on and the channel is idle.
                if (GameState.keyStates[15] == 1 || GameState.keyStates[6] == 1) {
                    if (GameState.soundOn && !ResourceManager.hasPending(0))
                        ResourceManager.request(16, 0, 1);
                    Navigator.setState(16);
                }
                break;

            case 16:
                // selection[0] is reset only when stateResumed and forceRedraw are both set.
                // gameMode is forced to 0 and any pendingEvent is dropped on every frame before
                // the menu runs.
                if (GameState.stateResumed && GameState.forceRedraw)
                    GameState.selection[0] = 0;
                GameState.gameMode = 0;
                if (GameState.pendingEvent != null)
                    GameState.pendingEvent = null;
                updateMainMenu();
                break;

            case 17:
                // When showDialog(1) reports a result, navigation moves to the node given by
                // selection[1].
                if (GameScreens.showDialog(1))
                    GameScreens.moveToNode(GameState.selection[1]);
                break;

            case 18:
                // Two layouts share this state. When previousState is not 45, the list is drawn full
                // screen and Back pops a navigation node. When previousState is 45, the same kind of
                // list is drawn over the game HUD and Back returns to state 45.
                if (GameState.previousState != 45) {
                    int listX = LayoutConstants.listX;
                    int listY = LayoutConstants.listY;
                    // itemCount starts as the length of itemIds. It drops by one when
                    // countFilled() is 0 or less and playerName is null or blank, which hides the
                    // last entry; the list then uses emptyRowOff instead of rowOff as its vertical
                    // offset.
                    GameState.itemCount = (byte) GameState.itemIds.length;
                    int rowOff;
                    int rowY;
                    if (GameState.countFilled() <= 0 && (GameState.playerName == null || GameState.playerName.trim().equals(""))) {
                        GameState.itemCount--;
                        rowOff = LayoutConstants.emptyRowOff;
                        rowY = listY + LayoutConstants.emptyRowOff;
                    } else {
                        rowOff = LayoutConstants.rowOff;
                        rowY = listY + LayoutConstants.rowOff;
                    }
                    // Static parts are built in the off-screen target on stateResumed or
                    // forceRedraw. selection[1] returns to 0 only when the redraw is not a
                    // resumed frame, so a resumed frame keeps the cursor where it was.
                    if (GameState.stateResumed || GameState.forceRedraw) {
                        if (!GameState.stateResumed)
                            GameState.selection[1] = 0;
                        GameScreens.swapDrawTarget();
                        GameState.graphics.setColor(16777215);
                        Navigator.fillRect(0, 0, 320, 240);
                        Renderer.setClip(0, 0, 320, 240);
                        GameScreens.drawResultScreen(GameState.graphics, ResourceManager.getString(290), 12, ResourceManager.getString(2), ResourceManager.getString(1), false, false);
                        GameState.drawTitle(LayoutConstants.titleX, LayoutConstants.titleY);
                        GameState.drawPanel(LayoutConstants.frameX, LayoutConstants.frameY,
                                LayoutConstants.frameW, LayoutConstants.frameH,
                                LayoutConstants.frameInnerX, LayoutConstants.frameInnerY,
                                LayoutConstants.frameInnerW, LayoutConstants.frameInnerH,
                                0, 294843, 8974079);
                        GameState.layers[1].layerMode = 1;
                        Navigator.drawTextId(290, 1, LayoutConstants.menuTitleX, LayoutConstants.menuTitleY, 3);
                        GameState.drawSoftkeys(ResourceManager.getString(2), ResourceManager.getString(1));
                        GameScreens.restoreDrawTarget();
                        GameState.needRedraw = false;
                        // dirty[1] is set so that the list is drawn over the freshly copied back
                        // buffer in this same frame.
                        GameState.dirty[1] = true;
                        GameScreens.drawBackBuffer();
                    }
                    // Redraws the list while dirty. It restores the inner frame from the back
                    // buffer unless a full copy already happened this frame, draws the cursor bar,
                    // then makes two passes over the items.
                    if (GameState.dirty[1]) {
                        if (!GameState.forceRedraw) {
                            Renderer.setClip(LayoutConstants.frameX, LayoutConstants.frameInnerY,
                                    LayoutConstants.frameW, LayoutConstants.frameInnerH);
                            GameScreens.drawBackBuffer();
                            Renderer.setClip(0, 0, 320, 240);
                        }
                        GameState.graphics.setColor(16777215);
                        // The bar's y is selection[1] * rowHeight + listOffY + rowOff. For
                        // example, with rowHeight 20, listOffY 50 and rowOff 10, row 2 sits at y
                        // 100.
                        GameState.graphics.fillRect(LayoutConstants.cursorBaseX - 1,
                                GameState.selection[1] * LayoutConstants.rowHeight + LayoutConstants.listOffY + rowOff,
                                LayoutConstants.cursorPadW + 1,
                                LayoutConstants.cursorPadH);
                        // The first pass draws the label of every item except item 0. It records
                        // in offsets[item] how far the value must be shifted right:
                        // SpriteFont.paddingX plus layers[1].frameMetrics[3] as left by drawing
                        // that label. Item 0 has no label and an offset of 0.
                        for (int item = 0; item < GameState.itemCount; item++) {
                            if (GameState.selection[1] == item)
                                GameState.layers[1].setFrame(0);
                            else
                                GameState.layers[1].setFrame(1);
                            if (item != 0) {
                                Navigator.drawTextId(GameState.itemIds[item], 1, listX + LayoutConstants.textOffX, rowY + item * LayoutConstants.rowHeight, 6);
                                GameState.offsets[item] = SpriteFont.paddingX + GameState.layers[1].frameMetrics[3];
                            } else {
                                GameState.offsets[item] = 0;
                            }
                        }

                        // The second pass draws each item's value at listX + offsets[item] +
                        // textOffX. Item 0 joins string 19 with 18 when musicOn is set, with 20
                        // when only altMusicOn is set, and with 22 when neither is. Item 1 shows text
                        // 23 or 24 depending on metricUnits; other items get no value.
                        for (int item = 0; item < GameState.itemCount; item++) {
                            if (GameState.selection[1] == item)
                                GameState.layers[1].setFrame(0);
                            else
                                GameState.layers[1].setFrame(1);
                            int textId = -1;
                            String label = "";
                            if (item == 0) {
                                if (GameState.musicOn)
                                    label = ResourceManager.getString(19)
                                            + " "
                                            + ResourceManager.getString(18);
                                else if (GameState.altMusicOn)
                                    label = ResourceManager.getString(19)
                                            + " "
                                            + ResourceManager.getString(20);
                                else
                                    label = ResourceManager.getString(19)
                                            + " "
                                            + ResourceManager.getString(22);
                            } else if (item == 1)
                                textId = GameState.metricUnits ? 23 : 24;
                            if (textId != -1)
                                GameState.drawText(ResourceManager.getText(textId), 1, listX + GameState.offsets[item] + LayoutConstants.textOffX, rowY + item * LayoutConstants.rowHeight, 6);
                            else if (item == 0)
                                GameState.drawText(label, 1, listX + GameState.offsets[item] + LayoutConstants.textOffX, rowY + item * LayoutConstants.rowHeight, 6);
                        }

                        GameState.dirty[1] = false;
                    }
                    // handleKeyAction's result overwrites dirty[1] on every frame, so a true
                    // return schedules a redraw of the list on the next frame.
                    GameState.dirty[1] = GameScreens.handleKeyAction(GameState.selection[1]);
                    // A confirmed choice clears the screen. Only item 2 leads elsewhere, to the
                    // dialog in state 34, which returns here unless its first choice is taken.
                    if (GameState.checkButton(1, GameState.itemCount, 11, 12, true)) {
                        Navigator.clearScreen();
                        if (GameState.selection[1] == 2)
                            Navigator.setState(34);
                    }
                    // Back (keyStates[19] == 1) cancels a pending sound only if that sound's
                    // soundPriority value is at least the value for sound 15. A lower-priority sound
                    // therefore keeps playing, and sound 15 is skipped because the channel is
                    // still busy. The node is popped either way.
                    if (GameState.keyStates[19] == 1) {
                        if (ResourceManager.hasPending(0) && GameState.soundPriority[ResourceManager.pendingIds[0]] >= GameState.soundPriority[15])
                            ResourceManager.cancel(0);
                        if (!ResourceManager.hasPending(0) && GameState.soundOn)
                            ResourceManager.request(15, 0, 1);
                        GameScreens.popNode();
                    }
                } else {
                    // The over-HUD layout repaints on needRedraw or stateResumed. The play area
                    // from Viewport.top is refilled with bgColor and the HUD drawn; in special
                    // mode below phase 8, drawPhaseIcon takes the place of flushFrame.
                    // selection[1] is reset unless stateResumed is set.
                    if (GameState.needRedraw || GameState.stateResumed) {
                        GameState.graphics.setColor(GameState.bgColor);
                        Renderer.resetClip();
                        GameState.graphics.fillRect(0, Viewport.top, 320, Viewport.height);
                        GameState.drawHud();
                        if (GameState.isSpecial) {
                            if (GameState.phase < 8)
                                GameState.drawPhaseIcon();
                            else
                                Renderer.flushFrame();
                        } else {
                            Renderer.flushFrame();
                        }
                        if (!GameState.stateResumed)
                            GameState.selection[1] = 0;
                        GameState.needRedraw = false;
                    }
                    // Title and rows are redrawn when dirty, and also on every stateResumed or
                    // forceRedraw frame.
                    if (GameState.dirty[1] || GameState.stateResumed || GameState.forceRedraw) {
                        Renderer.setClip(0, 0, 320, 240);
                        // The title y is computeTop(4, 0, 2, 1) plus one text row (fontHeight +
                        // lineSpacing), and rows start two font heights below it. The highlight
                        // box is centred: boxX = (320 - panelInnerW) / 2, which is 60 for an inner
                        // width of 200.
                        int titleY = Renderer.computeTop(4, 0, 2, 1) + (Resources.fontHeight + Resources.lineSpacing);
                        GameState.layers[1].setFrame(1);
                        Navigator.drawTextId(GameState.titleIds[GameState.selection[0]], 1, 160, titleY, 3);
                        int rowsY = titleY + (Resources.fontHeight << 1);
                        int boxW = Resources.panelInnerW;
                        int boxX = (320 - Resources.panelInnerW) / 2;
                        // This layout counts menuLabels, not itemIds.
                        GameState.itemCount = (byte) GameState.menuLabels.length;
                        for (int item = 0; item < GameState.itemCount; item++) {
                            if (item == GameState.selection[1]) {
                                GameState.graphics.setColor(16777215);
                                // Rows are two font heights apart. Resources.fontHeight * item <<
                                // 1 parses as (fontHeight * item) << 1, so with fontHeight 12, row
                                // 2 sits 48 px below rowsY.
                                GameState.graphics.fillRect(boxX + 5 + 1, rowsY + LayoutConstants.sliderOff + (Resources.fontHeight * item << 1), boxW - 10, LayoutConstants.highlightH);
                                GameState.layers[1].setFrame(0);
                            } else {
                                GameState.layers[1].setFrame(1);
                            }
                            if (item != 0) {
                                // Same offset bookkeeping as in the full-screen list, but using
                                // menuLabels and labelPad.
                                Navigator.drawTextId(GameState.menuLabels[item], 1, LayoutConstants.itemTextX + Resources.labelPad, rowsY + (Resources.fontHeight * item << 1), 6);
                                GameState.offsets[item] = SpriteFont.paddingX + GameState.layers[1].frameMetrics[3];
                            } else {
                                GameState.offsets[item] = 0;
                            }
                        }

                        for (int item = 0; item < GameState.itemCount; item++) {
                            if (GameState.selection[1] == item)
                                GameState.layers[1].setFrame(0);
                            else
                                GameState.layers[1].setFrame(1);
                            int textId = -1;
                            String label = "";
                            // Item 0 joins string 13 with 12, 16 or 14 by the same musicOn/altMusicOn
                            // rule. Item 1 shows text 34 or 35 depending on metricUnits.
                            if (item == 0) {
                                if (GameState.musicOn)
                                    label = ResourceManager.getString(13) + " " + ResourceManager.getString(12);
                                else if (GameState.altMusicOn)
                                    label = ResourceManager.getString(13) + " " + ResourceManager.getString(16);
                                else
                                    label = ResourceManager.getString(13) + " " + ResourceManager.getString(14);
                            } else if (item == 1)
                                textId = GameState.metricUnits ? 34 : 35;
                            if (textId != -1)
                                GameState.drawText(ResourceManager.getText(textId), 1, LayoutConstants.itemTextX + GameState.offsets[item] + Resources.labelPad, rowsY + (item * Resources.fontHeight << 1), 6);
                            else if (item == 0)
                                GameState.drawText(label, 1, LayoutConstants.itemTextX + GameState.offsets[item] + Resources.labelPad, rowsY + (item * Resources.fontHeight << 1), 6);
                        }
                        GameState.dirty[1] = false;
                    }
                    // dirty[1] again follows handleKeyAction on every frame.
                    GameState.dirty[1] = GameScreens.handleKeyAction(GameState.selection[1]);
                    // Back applies the same priority rule for sound 15 and returns to state 45.
                    // Otherwise a confirmed choice only clears the screen, with no change of
                    // state.
                    if (GameState.keyStates[19] == 1) {
                        if (ResourceManager.hasPending(0) && GameState.soundPriority[ResourceManager.pendingIds[0]] >= GameState.soundPriority[15])
                            ResourceManager.cancel(0);
                        if (!ResourceManager.hasPending(0) && GameState.soundOn)
                            ResourceManager.request(15, 0, 1);
                        Navigator.setState(45);
                    } else if (GameState.checkButton(1, GameState.itemCount, 11, 12, true)) {
                        Navigator.clearScreen();
                    }
                }
                break;

            case 19: {
                // A repaint also clears isButtonPressed, which is set again only when Back is
                // taken below.
                if (GameState.stateResumed || GameState.needRedraw) {
                    GameState.needRedraw = false;
                    Renderer.setClip(0, 0, 320, 240);
                    GameState.isButtonPressed = false;
                }
                // forceRedraw returns to the first hint page.
                if (GameState.forceRedraw)
                    GameState.selection[0] = 0;
                // The static parts (title string 291, softkey string 2 and the panel) go into the
                // off-screen target once. dirty[0] then makes the page text draw in this frame.
                if (GameState.stateResumed || GameState.forceRedraw) {
                    GameScreens.swapDrawTarget();
                    Renderer.setClip(0, 0, 320, 240);
                    GameState.graphics.setColor(0);
                    GameState.graphics.fillRect(0, 0, 320, 240);
                    GameScreens.drawResultScreen(GameState.graphics, ResourceManager.getString(291), 26, ResourceManager.getString(2), null, false, false);
                    GameState.drawPanel(LayoutConstants.hintPanelX, LayoutConstants.hintPanelY,
                            LayoutConstants.hintPanelW, LayoutConstants.hintPanelH,
                            LayoutConstants.hintInnerX, LayoutConstants.hintInnerY,
                            LayoutConstants.hintInnerW, LayoutConstants.hintInnerH,
                            0, 294843, 8974079);
                    GameScreens.restoreDrawTarget();
                    GameState.dirty[0] = true;
                    GameScreens.drawBackBuffer();
                }
                // Page text redraw: the inner panel is restored from the back buffer unless a full
                // copy was just made, and then the page is drawn.
                if (GameState.dirty[0]) {
                    if (!GameState.forceRedraw) {
                        Renderer.setClip(LayoutConstants.hintInnerX, LayoutConstants.hintInnerY,
                                LayoutConstants.hintInnerW, LayoutConstants.hintInnerH);
                        GameScreens.drawBackBuffer();
                        Renderer.setClip(0, 0, 320, 240);
                    }
                    int textY = LayoutConstants.hintTextY;
                    GameState.layers[0].layerMode = 3;
                    // Hint ids 420 to 426 get a heading above the body, taken from texts 359, 360,
                    // 363, 361, 362, 364 and 365 in that order, and push the body down to
                    // hintTextYTitled. Any other id keeps hintTextY and gets no heading.
                    switch (GameState.hintIds[GameState.selection[0]]) {
                        case 420:
                            GameState.drawText(ResourceManager.getText(359), 0, 160, LayoutConstants.screenTitleY, 17);
                            textY = LayoutConstants.hintTextYTitled;
                            break;

                        case 421:
                            GameState.drawText(ResourceManager.getText(360), 0, 160, LayoutConstants.screenTitleY, 17);
                            textY = LayoutConstants.hintTextYTitled;
                            break;

                        case 422:
                            GameState.drawText(ResourceManager.getText(363), 0, 160, LayoutConstants.screenTitleY, 17);
                            textY = LayoutConstants.hintTextYTitled;
                            break;

                        case 423:
                            GameState.drawText(ResourceManager.getText(361), 0, 160, LayoutConstants.screenTitleY, 17);
                            textY = LayoutConstants.hintTextYTitled;
                            break;

                        case 424:
                            GameState.drawText(ResourceManager.getText(362), 0, 160, LayoutConstants.screenTitleY, 17);
                            textY = LayoutConstants.hintTextYTitled;
                            break;

                        case 425:
                            GameState.drawText(ResourceManager.getText(364), 0, 160, LayoutConstants.screenTitleY, 17);
                            textY = LayoutConstants.hintTextYTitled;
                            break;

                        case 426:
                            GameState.drawText(ResourceManager.getText(365), 0, 160, LayoutConstants.screenTitleY, 17);
                            textY = LayoutConstants.hintTextYTitled;
                            break;

                        default:
                            break;
                    }
                    GameState.layers[0].layerMode = 1;
                    // The body is text hintIds[selection[0]], wrapped to hintWrapW and centred at
                    // x 160 with layer 0 in mode 1.
                    Navigator.drawWrapped(Navigator.wrapText(ResourceManager.getText(GameState.hintIds[GameState.selection[0]]), 0, LayoutConstants.hintWrapW), 0, 160, textY, 3);
                    GameState.dirty[0] = false;
                }
                // The page counter box is repainted on every frame, not only when dirty, so the
                // counter and arrows always match the current page.
                GameState.graphics.setColor(294843);
                Navigator.fillRect(LayoutConstants.pageBoxX, LayoutConstants.pageBoxY,
                        LayoutConstants.pageBoxW, LayoutConstants.pageBoxH);
                GameState.layers[0].layerMode = 1;
                // Pages are shown counting from 1: selection[0] 0 out of 5 pages prints "1/5".
                String s = "" + (GameState.selection[0] + 1) + "/" + GameState.hintIds.length;
                GameState.drawText(s, 0, 160, LayoutConstants.pageNumY, 3);
                // A left arrow appears only when the current page is not the first, and a right
                // arrow only when it is not the last.
                if (GameState.selection[0] != 0)
                    drawArrow(false, LayoutConstants.arrowLeftX, LayoutConstants.arrowY, true);
                if (GameState.selection[0] != GameState.hintIds.length - 1)
                    drawArrow(true, LayoutConstants.arrowRightX, LayoutConstants.arrowY, true);
                // checkButton moves selection[0] across hintIds.length pages using key indices 13
                // and 14. Its return value is ignored here.
                GameState.checkButton(0, GameState.hintIds.length, 13, 14, false);
                // Back marks isButtonPressed, applies the sound-15 priority rule and pops the
                // navigation node.
                if (GameState.keyStates[19] == 1) {
                    GameState.isButtonPressed = true;
                    if (ResourceManager.hasPending(0) && GameState.soundPriority[ResourceManager.pendingIds[0]] >= GameState.soundPriority[15])
                        ResourceManager.cancel(0);
                    if (!ResourceManager.hasPending(0) && GameState.soundOn)
                        ResourceManager.request(15, 0, 1);
                    GameScreens.popNode();
                }
                break;
            }

            case 20: {
                // The off-screen ring image is created here whenever scrollGraphics is still null.
                if (GameState.scrollGraphics == null) {
                    GameState.scrollImage = Image.createImage(320, 240);
                    GameState.scrollGraphics = GameState.scrollImage.getGraphics();
                }
                // needRedraw repaints the frame. The result screen shows softkey string 1 when
                // fromCareerEnd is set, which state 55 does, and softkey string 2 otherwise.
                if (GameState.needRedraw) {
                    Renderer.setClip(0, 0, 320, 240);
                    GameState.graphics.setColor(294843);
                    Navigator.fillRect(0, 0, 320, 240);
                    if (GameState.fromCareerEnd)
                        GameScreens.drawResultScreen(GameState.graphics, ResourceManager.getString(292), 13, null, ResourceManager.getString(1), false, false);
                    else
                        GameScreens.drawResultScreen(GameState.graphics, ResourceManager.getString(292), 13, ResourceManager.getString(2), null, false, false);
                    GameState.drawPanel(LayoutConstants.textPanelX, LayoutConstants.textPanelY,
                            LayoutConstants.textPanelW, LayoutConstants.textPanelH,
                            LayoutConstants.textInnerX, LayoutConstants.textInnerY,
                            LayoutConstants.textInnerW, LayoutConstants.textInnerH,
                            0, 294843, 8974079);
                    GameState.layers[1].setFrame(1);
                    GameState.needRedraw = false;
                    // On a forceRedraw frame the ring is cleared and scrolling restarts at
                    // position -1, string id 33 and character 0. The MIDlet-Version application
                    // property is read once; "0.0.0" is used when it is absent or empty.
                    if (GameState.forceRedraw) {
                        GameScreens.swapDrawTarget();
                        Renderer.setClip(0, 0, 320, 240);
                        GameState.graphics.setColor(294843);
                        Navigator.fillRect(0, 0, 320, 240);
                        GameScreens.restoreDrawTarget();
                        GameState.scrollY = -1;
                        GameState.scrollId = 33;
                        GameState.scrollPos = 0;
                        GameState.scrollText = ResourceManager.getString(GameState.scrollId);
                        GameState.appVersion = ((MIDlet) GloftASP6.midlet).getAppProperty("MIDlet-Version");
                        if (GameState.appVersion == null || GameState.appVersion.length() == 0)
                            GameState.appVersion = "0.0.0";
                    }
                }
                int scroll;
                // The ring advances 2 px per frame, or 6 px while keyStates[12] or keyStates[9] is
                // positive, and wraps at 240, the height of scrollImage.
                if (GameState.keyStates[12] <= 0 && GameState.keyStates[9] <= 0)
                    scroll = (GameState.scrollY + 2) % 240;
                else
                    scroll = (GameState.scrollY + 6) % 240;
                // The image holds 16 rows of 15 px, and a new row is rendered only when the scroll
                // crosses into a different one. For example, scrollY 28 moving to scroll 30 goes
                // from row 1 to row 2. Starting from -1, -1 / 15 truncates to 0, so the first
                // rendering happens when scroll reaches 15, into row 1.
                int line = scroll / 15;
                if (GameState.scrollY / 15 != line) {
                    // When the current string is used up, the next id is taken. Ids up to 284 load
                    // a new string, with appVersion appended to id 34. Ids 285 to 300 keep the
                    // exhausted string, so their rows are only filled; past 300 the text restarts
                    // at id 33.
                    if (GameState.scrollPos >= GameState.scrollText.length()) {
                        GameState.scrollId++;
                        if (GameState.scrollId <= 284) {
                            GameState.scrollText = null;
                            String next = ResourceManager.getString(GameState.scrollId);
                            if (GameState.scrollId == 34)
                                next = next + GameState.appVersion;
                            GameState.scrollText = next;
                            GameState.scrollPos = 0;
                        } else if (GameState.scrollId > 300) {
                            GameState.scrollY = -1;
                            GameState.scrollId = 33;
                            GameState.scrollPos = 0;
                            GameState.scrollText = ResourceManager.getString(GameState.scrollId);
                        }
                    }
                    // Each new row goes into the off-screen image. The 15 px band is first filled
                    // with the current colour, replacing what the ring held there one full turn
                    // earlier.
                    GameScreens.swapDrawTarget();
                    int lineY = line * 15;
                    Navigator.fillRect(0, lineY, 320, 15);
                    // Text is drawn only for a non-empty string while the id is within range.
                    if (GameState.scrollText.length() != 0 && GameState.scrollId <= 284) {
                        int start;
                        // Leading spaces at the current position are skipped, so a row does not
                        // start with a blank.
                        for (start = GameState.scrollPos; start < GameState.scrollText.length() && GameState.scrollText.charAt(start) == ' '; start++)
                            ;
                        // The index returned by wrapWidth for a 310 px width, counted from start,
                        // becomes both the end of this row's slice and the resume position for the
                        // next row.
                        GameState.scrollPos = Navigator.wrapWidth(GameState.scrollText, 0, start, 310);
                        // clipStart and clipEnd limit drawText to that slice of the string. Both
                        // are set back to -1 afterwards, so other text drawing is not clipped.
                        SpriteFont.clipStart = start;
                        SpriteFont.clipEnd = GameState.scrollPos;
                        GameState.layers[0].setFrame(1);
                        // A string whose first character is U+00A5 or '$' is drawn with layer
                        // frame 3 or 2 instead of 1. That first character is skipped on the
                        // string's first row.
                        if (GameState.scrollText.charAt(0) == '\u00a5') {
                            GameState.layers[0].setFrame(3);
                            if (SpriteFont.clipStart == 0)
                                SpriteFont.clipStart++;
                        } else if (GameState.scrollText.charAt(0) == '$') {
                            GameState.layers[0].setFrame(2);
                            if (SpriteFont.clipStart == 0)
                                SpriteFont.clipStart++;
                        }
                        GameState.drawText(GameState.scrollText, 0, 160, lineY + GameState.layers[0].frameMetrics[1] + LayoutConstants.scrollTextOff, 17);
                        SpriteFont.clipStart = -1;
                        SpriteFont.clipEnd = -1;
                        // scrollPos steps past the character at the cut, so the next row starts
                        // after it.
                        GameState.scrollPos++;
                    }
                    GameScreens.restoreDrawTarget();
                }
                // The window shows the last 130 px of the ring at scrollBaseY, clipped to x 25 to
                // 295. While scroll is under 130 it needs two copies. For scroll 40, the first
                // copy shows ring rows 150 to 239 in the top 90 px.
                GameState.scrollY = scroll;
                if (scroll < 130) {
                    Renderer.setClip(25, LayoutConstants.scrollBaseY, 270, 130 - scroll);
                    GameState.graphics.drawImage(GameState.scrollImage, 0, (LayoutConstants.scrollBaseY - scroll) - 110, 0);
                }
                // The second copy fills the rest of the window from the top of the ring: for
                // scroll 40 it shows rows 0 to 39 in the bottom 40 px. Once scroll reaches 130,
                // this copy alone shows rows scroll - 130 to scroll - 1.
                int visible = Math.min(scroll, 130);
                Renderer.setClip(25, (LayoutConstants.scrollBaseY + 130) - visible, 270, visible);
                GameState.graphics.drawImage(GameState.scrollImage, 0, (LayoutConstants.scrollBaseY + 130) - scroll, 0);
                // With fromCareerEnd set, any of keys 15, 18 or 6 clears it and continues to state 56
                // when a dialog is open, otherwise to 16. Without fromCareerEnd, Back applies the
                // sound-15 priority rule and pops the node.
                if (GameState.fromCareerEnd) {
                    if (GameState.keyStates[15] == 1 || GameState.keyStates[18] == 1 || GameState.keyStates[6] == 1) {
                        GameState.fromCareerEnd = false;
                        if (Dialog.isOpen())
                            Navigator.setState(56);
                        else
                            Navigator.setState(16);
                    }
                } else if (GameState.keyStates[19] == 1) {
                    if (ResourceManager.hasPending(0)
                            && GameState.soundPriority[ResourceManager.pendingIds[0]] >= GameState.soundPriority[15])
                        ResourceManager.cancel(0);
                    if (!ResourceManager.hasPending(0) && GameState.soundOn)
                        ResourceManager.request(15, 0, 1);
                    GameScreens.popNode();
                }
                break;
            }

            case 21:
                updateNameEntry();
                break;

            case 22:
                updateGarage();
                break;

            case 23:
                drawStats();
                break;

            case 25:
                GameState.updateLossSummary();
                break;

            case 26:
                // Whenever previousState is 39 and sound is on, sound 0 is requested and soundPlayed
                // is set before the stage map updates.
                if (GameState.soundOn && GameState.previousState == 39) {
                    ResourceManager.request(0, 0, 1);
                    GameState.soundPlayed = true;
                }
                GameState.updateStageMap();
                break;

            case 27:
                updateShop();
                break;

            case 29:
                handleMenuInput();
                break;

            case 30:
                updateInfoScreen();
                break;

            case 31:
                drawLevelMenu();
                break;

            case 33:
                drawItemList();
                break;

            case 34:
                // showDialog(2) reports when a choice is made. Choice 0 clears and refreshes the
                // slots, clears the screen and goes to state 35; any other choice returns to state
                // 18.
                if (GameScreens.showDialog(2)) {
                    if (GameState.selection[2] == 0) {
                        Navigator.clearSlots();
                        Navigator.refreshSlots();
                        Navigator.clearScreen();
                        Navigator.setState(35);
                    } else {
                        Navigator.setState(18);
                    }
                }
                break;

            case 35:
                // Static parts go to the back buffer on stateResumed or forceRedraw. The bar and
                // message string 373 are repainted on top on every frame.
                if (GameState.stateResumed || GameState.forceRedraw) {
                    GameScreens.swapDrawTarget();
                    Renderer.setClip(0, 0, 320, 240);
                    GameScreens.drawMenuFrame(false, false);
                    GameScreens.drawScreenFrame();
                    GameState.drawTitle(LayoutConstants.titleX, LayoutConstants.titleY);
                    showMessage(-1, 1, 0);
                    GameScreens.restoreDrawTarget();
                    GameScreens.drawBackBuffer();
                }
                GameState.graphics.setColor(1399159);
                GameState.graphics.fillRect(LayoutConstants.barX, LayoutConstants.frameY, LayoutConstants.barW, LayoutConstants.frameH);
                GameState.layers[1].setFrame(1);
                GameState.drawTextCenter(ResourceManager.getString(373), 1, LayoutConstants.messageX, 120, 3);
                // Any of keys 15, 18 or 6 returns to state 18, playing sound 16 through playSound
                // when sound is on.
                if (GameState.keyStates[15] == 1 || GameState.keyStates[18] == 1 || GameState.keyStates[6] == 1) {
                    Navigator.setState(18);
                    if (GameState.soundOn)
                        GameState.playSound(16, 0, 1);
                }
                break;

            case 36:
                drawScoreTable();
                break;

            case 37:
                // forceRedraw clears both music flags, so the two-sound sequence below starts over
                // when the state is entered.
                if (GameState.forceRedraw) {
                    GameState.pendingMusic = false;
                    GameState.soundPlayed = false;
                }
                // Step one: with neither flag set, sound 22 is requested and pendingMusic marks
                // the request. Any pending sound whose priority is at least that of 22 is cancelled
                // first, unless it is 22 itself. Step two: once 22 is the recorded id, the channel
                // is idle and channelStates[0] is neither 2 nor 0, sound 0 follows and soundPlayed ends
                // the sequence.
                if (!(GameState.soundPlayed || GameState.pendingMusic)) {
                    if (ResourceManager.hasPending(0) && GameState.soundPriority[ResourceManager.pendingIds[0]] >= GameState.soundPriority[22] && ResourceManager.pendingIds[0] != 22)
                        ResourceManager.cancel(0);
                    if (!ResourceManager.hasPending(0) && GameState.soundOn) {
                        ResourceManager.request(22, 0, 1);
                        GameState.pendingMusic = true;
                    }
                } else if (GameState.pendingMusic && !GameState.soundPlayed && ResourceManager.pendingIds[0] == 22) {
                    if (!ResourceManager.hasPending(0) && ResourceManager.channelStates[0] != 2 && ResourceManager.channelStates[0] != 0 && GameState.soundOn) {
                        ResourceManager.request(0, 0, 1);
                        GameState.soundPlayed = true;
                    }
                }
                GameState.updateWinSummary();
                break;

            case 38:
                drawMainMenu();
                break;

            case 39:
                updateUpgrades();
                break;

            case 40:
                // Enters the map: inMap is set, the item count cleared, and a row and column
                // picked. They are copied into playerData[1] and [2]. playerData[7] gets the cell
                // value from column 7 + col, the same column case 41 reads the stage from.
                GameState.inMap = true;
                GameState.itemCount = 0;
                GameState.curRow = GameState.pickRow();
                GameState.playerData[1] = (byte) GameState.curRow;
                GameState.curCol = GameState.pickCol();
                GameState.playerData[7] = (byte) GameState.mapTable[GameState.curRow][7 + GameState.curCol];
                GameState.playerData[2] = (byte) GameState.curCol;
                // A cell marked 1 in visited becomes 2 once it is entered; other values stay
                // unchanged.
                if (GameState.visited[GameState.curRow][GameState.curCol] == 1)
                    GameState.visited[GameState.curRow][GameState.curCol] = 2;
                // A null or blank playerName is replaced by defaultName.
                if (GameState.playerName == null || GameState.playerName.trim().equals(""))
                    GameState.playerName = GameState.defaultName;
                // A cell value of 5 leads to navigation node 1, and any other value to node 0.
                if (GameState.mapTable[GameState.curRow][7 + GameState.curCol] == 5)
                    GameScreens.moveToNode(1);
                else
                    GameScreens.moveToNode(0);
                break;

            case 41:
                try {
                    // Picks the track and stage for the race. In the map they come from mapTable
                    // row curRow, columns 2 + curCol and 7 + curCol; otherwise from playerData[6]
                    // and [7]. Special mode forces track 4 and stage 5, and gameMode 1 then
                    // overrides both with the map cell or with playerData[1] and [2].
                    int track = GameState.inMap ? GameState.mapTable[GameState.curRow][2 + GameState.curCol] : GameState.playerData[6];
                    int stage = GameState.inMap ? GameState.mapTable[GameState.curRow][7 + GameState.curCol] : GameState.playerData[7];
                    if (GameState.isSpecial) {
                        track = 4;
                        stage = 5;
                    }
                    if (GameState.gameMode == 1) {
                        track = GameState.inMap ? GameState.mapTable[GameState.curRow][2 + GameState.curCol] : GameState.playerData[1];
                        stage = GameState.inMap ? GameState.mapTable[GameState.curRow][7 + GameState.curCol] : GameState.playerData[2];
                    }
                    if (ResourceManager.pendingIds[0] == 0 || !ResourceManager.hasPending(0) && GameState.soundOn)
                        ResourceManager.cancel(0);
                    // playerData[5] and playerData[8] receive two sound ids for the race. In
                    // gameMode 0 (special or not) they come from levelInfo columns 11 and 13; in
                    // gameMode 1, or special mode outside gameMode 0, from stageTable columns 14
                    // and 16. States 44, 49 and 59 pass them to request and preloadSound.
                    if (GameState.gameMode == 0) {
                        GameState.playerData[5] = (byte) GameState.levelInfo[track][11];
                        GameState.playerData[8] = (byte) GameState.levelInfo[track][13];
                    } else if (GameState.gameMode == 1 || GameState.isSpecial) {
                        GameState.playerData[5] = (byte) GameState.stageTable[track][14];
                        GameState.playerData[8] = (byte) GameState.stageTable[track][16];
                    }
                    // The three targets, maxTarget and raceType come from stageData columns 6 to 9
                    // and 0. In gameMode 1 the first index is stageTable[track][13]; other modes
                    // use track directly.
                    if (GameState.gameMode == 1) {
                        GameState.targets[0] = GameState.stageData[GameState.stageTable[track][13]][stage][6];
                        GameState.targets[1] = GameState.stageData[GameState.stageTable[track][13]][stage][7];
                        GameState.targets[2] = GameState.stageData[GameState.stageTable[track][13]][stage][8];
                        GameState.maxTarget = GameState.stageData[GameState.stageTable[track][13]][stage][9];
                        GameState.raceType = GameState.stageData[GameState.stageTable[track][13]][stage][0];
                    } else {
                        GameState.targets[0] = GameState.stageData[track][stage][6];
                        GameState.targets[1] = GameState.stageData[track][stage][7];
                        GameState.targets[2] = GameState.stageData[track][stage][8];
                        GameState.maxTarget = GameState.stageData[track][stage][9];
                        GameState.raceType = GameState.stageData[track][stage][0];
                    }
                    // menuIds becomes the eight text ids 23 to 30, which state 48 pages through;
                    // case 43 sets menuIds back to null.
                    int index = 0;
                    GameState.menuIds = new byte[8];
                    for (byte id = 23; id <= 30; id++) {
                        GameState.menuIds[index] = id;
                        index++;
                    }
                    GameState.fuelRate = GameState.stageData[GameState.gameMode == 1 ? GameState.stageTable[track][13] : track][stage][5];
                    GameScreens.loadMenuAssets();
                    // applyStats runs only in gameMode 0.
                    if (GameState.gameMode == 0)
                        GameState.applyStats();
                    GameScreens.drawMenuBackground();
                    GameState.menuChoice = 0;
                } catch (Exception e1) {
                }
                // Any exception during setup is swallowed above, and the hand-over through state
                // 13 to state 42 happens either way.
                GameState.changeState(13, 42);
                break;

            case 42:
                if (GameState.stateResumed)
                    GameScreens.drawMenuBackground();
                // subStep 0 draws the background once menuChoice is 0, then advances. subSteps 1
                // and 2 only draw the loading indicator (introStep, 28) and count up. From subStep
                // 3 the state waits for Renderer.isReady, then starts state 59 in special mode or
                // the countdown in 52 otherwise.
                if (GameState.subStep == 0) {
                    if (GameState.menuChoice == 0) {
                        GameScreens.drawMenuBackground();
                        GameState.subStep++;
                        GameState.menuChoice = 0;
                    }
                } else {
                    GameScreens.drawLoading(LayoutConstants.centerX, LayoutConstants.centerY, GameState.introStep, 28);
                    if (GameState.subStep > 2) {
                        if (Renderer.isReady()) {
                            if (GameState.isSpecial)
                                Navigator.setState(59);
                            else
                                Navigator.setState(52);
                        }
                    } else {
                        GameState.subStep++;
                    }
                }
                break;

            case 43:
                if (GameState.stateResumed)
                    GameScreens.drawMenuBackground();
                GameScreens.drawMenuBackground();
                // The level is unloaded and menuIds dropped before the exit route is chosen.
                Renderer.unloadLevel();
                GameState.menuIds = null;
                // gameMode 0 outcomes: a level left before it ended returns to state 16 with the
                // menu position reset. In special mode, a retry goes to 22; otherwise the flow
                // goes to 58 with menuPositions[1] restored. Outside special mode, a win goes to
                // 37 and a loss to 25.
                if (GameState.gameMode == 0) {
                    if (!GameState.levelEnded) {
                        // Leaving special mode before the level ends clears isSpecial,
                        // specialActive and specialRetry.
                        if (GameState.isSpecial) {
                            GameState.isSpecial = false;
                            GameState.specialActive = false;
                            if (GameState.specialRetry)
                                GameState.specialRetry = false;
                        }
                        GameState.changeState(12, 16);
                        GameState.menuDepth = 0;
                        GameState.menuPos = 0;
                        GameState.menuPositions[0] = 0;
                        break;
                    }
                    if (GameState.isSpecial) {
                        GameState.isSpecial = false;
                        if (GameState.specialRetry) {
                            GameState.specialRetry = false;
                            GameState.changeState(12, 22);
                            break;
                        }
                        GameState.specialActive = false;
                        GameState.changeState(12, 58);
                        GameState.menuDepth = 1;
                        GameState.menuPos = GameState.menuPositions[GameState.menuDepth];
                        break;
                    }
                    if (GameState.winFlag) {
                        GameState.changeState(12, 37);
                        break;
                    }
                    GameState.changeState(12, 25);
                    break;
                }
                // gameMode 1: a win goes to 36 with menuDepth 1 and menuPos 27, and a loss goes
                // back to 16. Any other gameMode leaves the state unchanged, so this case runs
                // again on the next frame.
                if (GameState.gameMode == 1) {
                    if (GameState.winFlag) {
                        GameState.changeState(12, 36);
                        GameState.menuDepth = 1;
                        GameState.menuPos = 27;
                        break;
                    }
                    GameState.changeState(12, 16);
                    GameState.menuDepth = 0;
                    GameState.menuPos = 0;
                    GameState.menuPositions[0] = 0;
                }
                break;

            case 44:
                // Returns to the state saved in resumeState. On stateResumed it goes straight back
                // to 45 instead.
                if (GameState.stateResumed) {
                    Navigator.setState(45);
                    Navigator.applyState();
                } else {
                    // With elapsed strictly between 0 and 8192, sound 28 (when winFlag is set) or
                    // sound 2 is preloaded here and requested below if sound is on.
                    if (GameState.elapsed > 0L && GameState.elapsed < 8192L)
                        ResourceManager.preloadSound(!GameState.winFlag ? 2 : 28, 0);
                    // ready starts true, so with sound off, or with nothing to restart, the state
                    // returns at once. Otherwise it takes the request's result, and the return is
                    // tried again on the next frame while that result is false.
                    boolean ready = true;
                    if (ResourceManager.hasPending(0))
                        ResourceManager.cancel(0);
                    if (!ResourceManager.hasPending(0) && GameState.soundOn) {
                        if (GameState.elapsed > 0L && GameState.elapsed < 8192L) {
                            ready = ResourceManager.request(!GameState.winFlag ? 2 : 28, 0, 1);
                        } else if (!GameState.levelEnded && (GameState.resumeState == 49 || GameState.resumeState == 50) && GameState.altMusicOn) {
                            ready = ResourceManager.request(GameState.playerData[5], 0, 0);
                            GameState.ambientPlaying = true;
                        }
                    }
                    if (ready) {
                        Navigator.setState(GameState.resumeState);
                        Navigator.applyState();
                    }
                }
                break;

            case 45:
                // soundPlayed is cleared. Pending sounds other than 14, 15 and 16, the ids this
                // file requests on menu key presses, are cancelled.
                GameState.soundPlayed = false;
                if (ResourceManager.hasPending(0))
                    if (ResourceManager.pendingIds[0] != 16 && ResourceManager.pendingIds[0] != 14 && ResourceManager.pendingIds[0] != 15)
                        ResourceManager.cancel(0);
                drawMainMenuOnly();
                break;

            case 46: {
                // A confirmation box for the choice in selection[0], titled with
                // titleIds[selection[0]].
                int titleId = GameState.titleIds[GameState.selection[0]];
                // A repaint fills the screen and preselects choice 1, the second row, so
                // confirming without moving picks that row.
                if (GameState.needRedraw || GameState.stateResumed) {
                    GameState.graphics.setColor(145510);
                    Renderer.setClip(0, 0, 320, 240);
                    Navigator.fillRect(0, 0, 320, 240);
                    GameState.selection[1] = 1;
                    GameState.dirty[1] = true;
                    GameState.needRedraw = false;
                }
                // While dirty, the box, message text 20 and the two choices (texts 21 and 22) are
                // drawn. The selected choice gets the highlight bar and layer frame 0.
                if (GameState.dirty[1]) {
                    GameState.graphics.setColor(294843);
                    Navigator.fillRect(0, LayoutConstants.dialogBandY, 320, LayoutConstants.dialogBandH);
                    GameState.graphics.setColor(8974079);
                    GameState.graphics.drawRoundRect(LayoutConstants.dialogX, LayoutConstants.dialogY, LayoutConstants.dialogW, LayoutConstants.dialogH, 6, 6);
                    showMessage(-1, 1, 0);
                    GameState.layers[0].setFrame(1);
                    Navigator.drawTextId(titleId, 0, LayoutConstants.dialogTextX, LayoutConstants.dialogTitleY, 3);
                    GameState.layers[1].setFrame(1);
                    Navigator.drawTextId(20, 1, LayoutConstants.dialogTextX, LayoutConstants.dialogMsgY, 3);
                    for (int choice = 0; choice < 2; choice++) {
                        if (choice == GameState.selection[1]) {
                            GameState.graphics.setColor(16777215);
                            GameState.graphics.fillRect(LayoutConstants.dialogX + 1, LayoutConstants.choiceY + choice * LayoutConstants.choiceStep + LayoutConstants.choiceCursorOff, LayoutConstants.dialogW, LayoutConstants.highlightH);
                            GameState.layers[1].setFrame(0);
                        } else {
                            GameState.layers[1].setFrame(1);
                        }
                        Navigator.drawTextId(choice == 0 ? 21 : 22, 1, 160, LayoutConstants.choiceY + choice * LayoutConstants.choiceStep, 3);
                    }

                    GameState.dirty[1] = false;
                }
                // On a forceRedraw frame input is held. pendingMenuSound is raised when channel 0 is
                // idle and channelStates[0] is neither 2 nor 0; with sound on, sound 24 then plays and
                // the hold is released.
                if (GameState.forceRedraw) {
                    GameState.holdInput = true;
                    if (!ResourceManager.hasPending(0) && ResourceManager.channelStates[0] != 2 && ResourceManager.channelStates[0] != 0)
                        GameState.pendingMenuSound = true;
                    if (GameState.soundOn && GameState.pendingMenuSound) {
                        GameState.playSound(24, 0, 1);
                        GameState.holdInput = false;
                        GameState.pendingMenuSound = false;
                    }
                }
                // skipInput is false only while selection[0] is 1 and the second choice is
                // highlighted.
                if (GameState.selection[0] == 1 && GameState.selection[1] != 0)
                    GameState.skipInput = false;
                else
                    GameState.skipInput = true;
                // Choice 1 returns to state 45 with sound 15. Choice 0 clears winFlag, levelEnded
                // and vehicle damage, then acts on selection[0]: 4 leaves through 43, 5 goes to
                // state 0, and 1 resets the game state and restarts at 59 or 52. Other values only
                // clear the flags.
                if (GameState.checkButton(1, 2, 11, 12, true)) {
                    GameState.skipInput = true;
                    if (GameState.selection[1] == 1) {
                        Navigator.setState(45);
                        if (GameState.soundOn)
                            GameState.playSound(15, 0, 1);
                    } else {
                        GameState.winFlag = false;
                        GameState.levelEnded = false;
                        GameState.vehicle.damage = 0;
                        if (GameState.selection[0] == 4)
                            Navigator.setState(43);
                        else if (GameState.selection[0] == 5)
                            Navigator.setState(0);
                        else if (GameState.selection[0] == 1) {
                            GameScreens.resetGameState();
                            if (GameState.isSpecial)
                                Navigator.setState(59);
                            else
                                Navigator.setState(52);
                        }
                    }
                }
                break;
            }

            case 47: {
                // Shown after a race that was not won. On the first frame with sound on, anything
                // pending is cancelled and sound 2 played.
                if (GameState.forceRedraw && GameState.soundOn) {
                    if (ResourceManager.hasPending(0))
                        ResourceManager.cancel(0);
                    GameState.playSound(2, 0, 1);
                }
                // A repaint redraws the play area and HUD, selects the first choice and marks the
                // dialog dirty.
                if (GameState.stateResumed || GameState.needRedraw) {
                    GameState.graphics.setColor(GameState.bgColor);
                    Renderer.resetClip();
                    GameState.graphics.fillRect(0, Viewport.top, 320, Viewport.height);
                    GameState.drawHud();
                    Renderer.flushFrame();
                    GameState.selection[1] = 0;
                    GameState.dirty[1] = true;
                    GameState.needRedraw = false;
                }
                if (GameState.dirty[1]) {
                    GameState.graphics.setColor(8991361);
                    // The band starts 38 * scaleFactor pixels higher than in state 46 and is that
                    // much taller. The HUD area from Viewport.hudTop down is refilled with
                    // bgColor.
                    Navigator.fillRect(0, LayoutConstants.dialogBandY - (int) (LayoutConstants.scaleFactor * 38.0F), 320, LayoutConstants.dialogBandH + (int) (LayoutConstants.scaleFactor * 38.0F));
                    GameState.graphics.setColor(294843);
                    GameState.graphics.fillRoundRect(LayoutConstants.dialogX, LayoutConstants.dialogY, LayoutConstants.dialogW + 1, LayoutConstants.dialogH + 1, 6, 6);
                    GameState.graphics.setColor(8974079);
                    GameState.graphics.drawRoundRect(LayoutConstants.dialogX, LayoutConstants.dialogY, LayoutConstants.dialogW, LayoutConstants.dialogH, 6, 6);
                    GameState.graphics.setColor(GameState.bgColor);
                    Navigator.fillRect(0, Viewport.hudTop, 320, 240 - Viewport.hudTop);
                    showMessage(-1, 1, 0);
                    GameState.layers[1].setFrame(0);
                    Navigator.drawTextId(72, 1, 160, Resources.subY, 3);
                    GameState.layers[0].setFrame(1);
                    // lineGap is 7/4 of layer 1's row height: a height of 16 gives 16 * 7 >> 2 =
                    // 28.
                    int lineGap = GameState.layers[1].measureRow(0) * 7 >> 2;
                    // playerData[7] picks how the result text is built. Label
                    // labelIds[playerData[7]][6] is joined with rank + 1 (case 0), distance (1),
                    // nothing (2, 3, 5), lapCount (4) or targets[0] (6). Other values draw no
                    // result text.
                    switch (GameState.playerData[7]) {
                        case 0:
                            GameState.drawTextCenter(GameState.wrapText(ResourceManager.joinText(ResourceManager.getString(GameState.labelIds[GameState.playerData[7]][6]), String.valueOf(GameState.rankIndex + 1)), 0, 320), 0, 160, Resources.subY + lineGap, 3);
                            break;

                        case 1:
                            // For a distance of 1 or less, the next label id (+1) is used instead.
                            if (GameState.distance > 1)
                                GameState.drawTextCenter(GameState.wrapText(ResourceManager.joinText(ResourceManager.getString(GameState.labelIds[GameState.playerData[7]][6]), String.valueOf(GameState.distance)), 0, 320), 0, 160, Resources.subY + lineGap, 3);
                            else
                                GameState.drawTextCenter(GameState.wrapText(ResourceManager.joinText(ResourceManager.getString(GameState.labelIds[GameState.playerData[7]][6] + 1), String.valueOf(GameState.distance)), 0, 320), 0, 160, Resources.subY + lineGap, 3);
                            break;

                        case 2:
                            GameState.drawTextCenter(GameState.wrapText(ResourceManager.joinText(ResourceManager.getString(GameState.labelIds[GameState.playerData[7]][6]), ""), 0, 320), 0, 160, Resources.subY + lineGap, 3);
                            break;

                        case 3:
                            GameState.drawTextCenter(GameState.wrapText(ResourceManager.joinText(ResourceManager.getString(GameState.labelIds[GameState.playerData[7]][6]), ""), 0, 320), 0, 160, Resources.subY + lineGap, 3);
                            break;

                        case 4:
                            GameState.drawTextCenter(GameState.wrapText(ResourceManager.joinText(ResourceManager.getString(GameState.labelIds[GameState.playerData[7]][6]), String.valueOf(GameState.lapCount)), 0, 320), 0, 160, Resources.subY + lineGap, 3);
                            break;

                        case 5:
                            GameState.drawTextCenter(GameState.wrapText(ResourceManager.joinText(ResourceManager.getString(GameState.labelIds[GameState.playerData[7]][6]), ""), 0, 320), 0, 160, Resources.subY + lineGap, 3);
                            break;

                        case 6:
                            GameState.drawTextCenter(GameState.wrapText(ResourceManager.joinText(ResourceManager.getString(GameState.labelIds[GameState.playerData[7]][6]), String.valueOf(GameState.targets[0])), 0, 320), 0, 160, Resources.subY + lineGap, 3);
                            break;

                        default:
                            break;
                    }
                    GameState.layers[1].setFrame(1);
                    // Text 33 and choices 21 and 22 follow; choice 0 is selected after a repaint.
                    Navigator.drawWrapped(Navigator.wrapText(ResourceManager.getText(33), 1, 320), 1, LayoutConstants.dialogTextX, LayoutConstants.dialogMsgY, 3);
                    for (int choice = 0; choice < 2; choice++) {
                        if (choice == GameState.selection[1]) {
                            GameState.graphics.setColor(16777215);
                            GameState.graphics.fillRect(LayoutConstants.dialogX + 1, LayoutConstants.choiceY + choice * LayoutConstants.choiceStep + LayoutConstants.choiceCursorOff, LayoutConstants.dialogW - 1, LayoutConstants.highlightH);
                            GameState.layers[1].setFrame(0);
                        } else {
                            GameState.layers[1].setFrame(1);
                        }
                        Navigator.drawTextId(choice == 0 ? 21 : 22, 1, 160, LayoutConstants.choiceY + choice * LayoutConstants.choiceStep, 3);
                    }
                    GameState.dirty[1] = false;
                }
                // skipInput mirrors whether choice 0 is highlighted.
                GameState.skipInput = GameState.selection[1] == 0;
                // Choice 1 cancels sound and leaves through 43. Choice 0 resets the game state and
                // restarts the countdown in 52.
                if (GameState.checkButton(1, 2, 11, 12, true)) {
                    GameState.skipInput = true;
                    if (GameState.selection[1] == 1) {
                        if (ResourceManager.hasPending(0))
                            ResourceManager.cancel(0);
                        Navigator.setState(43);
                    } else {
                        GameScreens.resetGameState();
                        Navigator.setState(52);
                    }
                }
                break;
            }

            case 48: {
                // Info pages drawn over the HUD. A repaint redraws the play area and HUD, with the
                // phase icon in special mode below phase 8. forceRedraw also returns to page 0.
                if (GameState.needRedraw || GameState.stateResumed) {
                    if (GameState.forceRedraw)
                        GameState.selection[1] = 0;
                    GameState.graphics.setColor(GameState.bgColor);
                    Renderer.resetClip();
                    GameState.graphics.fillRect(0, Viewport.top, 320, Viewport.height);
                    GameState.drawHud();
                    if (GameState.isSpecial) {
                        if (GameState.phase < 8)
                            GameState.drawPhaseIcon();
                        else
                            Renderer.flushFrame();
                    } else {
                        Renderer.flushFrame();
                    }
                    GameState.dirty[1] = true;
                    GameState.needRedraw = false;
                }
                // The page body is text menuIds[selection[1]], wrapped to infoWrapW. The area
                // under it is blanked first: only the bottom hudHeight pixels when hudHidden is
                // set, otherwise everything from Viewport.hudTop down.
                if (GameState.dirty[1] || GameState.stateResumed) {
                    byte[] text = Navigator.wrapText(ResourceManager.getText(GameState.menuIds[GameState.selection[1]]), 0, LayoutConstants.infoWrapW);
                    GameState.needRedraw = false;
                    Renderer.setClip(0, 0, 320, 240);
                    GameState.graphics.setColor(0);
                    if (GameState.hudHidden)
                        Navigator.fillRect(0, 240 - Resources.hudHeight, 320, Resources.hudHeight);
                    else
                        Navigator.fillRect(0, Viewport.hudTop, 320, 240 - Viewport.hudTop);
                    GameState.drawPanel(LayoutConstants.infoX, LayoutConstants.infoY, LayoutConstants.infoW,
                            LayoutConstants.infoH + LayoutConstants.infoExtraH, LayoutConstants.infoX + 5,
                            LayoutConstants.infoY + 5, LayoutConstants.infoW - 10, LayoutConstants.infoH - 10,
                            0, 294843, 8974079);
                    GameState.graphics.setColor(GameState.textColor);
                    showMessage(2, -1, 0);
                    GameState.layers[1].setFrame(1);
                    Navigator.drawTextId(GameState.titleIds[GameState.selection[0]], 1, 160, LayoutConstants.infoTitleY, 3);
                    GameState.layers[0].setFrame(1);
                    Navigator.drawWrapped(text, 0, 155, 120, 3);
                    GameState.dirty[1] = false;
                }
                // Arrow bob: frameCount % 6 - 3 runs from -3 to 2, and its absolute value gives
                // shifts 3, 2, 1, 0, 1, 2 over six frames for non-negative frameCount. The box
                // behind each arrow is refilled on every frame, so the moving sprite leaves no
                // trail.
                int wave = GameState.frameCount % 6 - 3;
                int arrowH = GameState.sprites[49].measureRow(7);
                int arrowW = GameState.sprites[49].frameWidth(7);
                int shift = wave > 0 ? wave : -wave;
                GameState.graphics.setColor(294843);
                // Arrows are drawn only where a neighbouring page exists.
                if (GameState.selection[1] > 0) {
                    GameState.graphics.fillRect(LayoutConstants.arrowPrevX - (arrowW << 1), LayoutConstants.infoArrowY - (arrowH >> 1), arrowW << 1, arrowH << 1);
                    GameState.sprites[49].paint(GameState.graphics, 7, LayoutConstants.arrowPrevX - shift, LayoutConstants.infoArrowY, 1);
                }
                if (GameState.selection[1] < GameState.menuIds.length - 1) {
                    GameState.graphics.fillRect(LayoutConstants.arrowNextX, LayoutConstants.infoArrowY - (arrowH >> 1), arrowW << 1, arrowH << 1);
                    GameState.sprites[49].paint(GameState.graphics, 7, LayoutConstants.arrowNextX + shift, LayoutConstants.infoArrowY, 0);
                }
                GameState.layers[0].setFrame(1);
                GameState.drawText((GameState.selection[1] + 1) + "/" + GameState.menuIds.length, 0, 160,
                        LayoutConstants.infoPageY, 17);
                // Page moves test keyStates for negative values rather than 1: 13 or 5 go back, 14
                // or 7 go forward. Each move plays sound 14 and marks the page dirty, and the
                // bounds stop at the first and last entries of menuIds.
                if ((GameState.keyStates[13] < 0 || GameState.keyStates[5] < 0) && GameState.selection[1] > 0) {
                    if (GameState.soundOn)
                        GameState.playSound(14, 0, 1);
                    GameState.selection[1]--;
                    GameState.dirty[1] = true;
                }
                if ((GameState.keyStates[14] < 0 || GameState.keyStates[7] < 0) && GameState.selection[1] < GameState.menuIds.length - 1) {
                    if (GameState.soundOn)
                        GameState.playSound(14, 0, 1);
                    GameState.selection[1]++;
                    GameState.dirty[1] = true;
                }
                // Back applies the sound-15 priority rule and returns through Navigator.goBack.
                if (GameState.keyStates[19] == 1) {
                    if (ResourceManager.hasPending(0) && GameState.soundPriority[ResourceManager.pendingIds[0]] >= GameState.soundPriority[15])
                        ResourceManager.cancel(0);
                    if (!ResourceManager.hasPending(0) && GameState.soundOn)
                        ResourceManager.request(15, 0, 1);
                    Navigator.goBack();
                }
                break;
            }

            case 49: {
                // Starts the race music on the first frame after the countdown (previousState 52).
                // startSoundPlaying, set when the countdown requested sound 17, is cleared with musicOn
                // only if channel 0 is idle, not playing 13, and channelStates[0] is neither 2 nor 0.
                // The chosen sound is preloaded here.
                if (GameState.forceRedraw && GameState.previousState == 52) {
                    GameState.holdInput = true;
                    if (GameState.musicOn) {
                        if (ResourceManager.pendingIds[0] != 13 && !ResourceManager.hasPending(0) && ResourceManager.channelStates[0] != 2 && ResourceManager.channelStates[0] != 0) {
                            GameState.startSoundPlaying = false;
                            if (GameState.altMusicOn)
                                ResourceManager.preloadSound(GameState.playerData[5], 0);
                            else if (GameState.musicOn)
                                ResourceManager.preloadSound(GameState.playerData[8], 0);
                        }
                    } else {
                        GameState.startSoundPlaying = false;
                        if (GameState.altMusicOn)
                            ResourceManager.preloadSound(GameState.playerData[5], 0);
                    }
                    if (!GameState.startSoundPlaying) {
                        if (GameState.altMusicOn) {
                            ResourceManager.request(GameState.playerData[5], 0, 0);
                            GameState.ambientPlaying = true;
                        } else if (GameState.musicOn && GameState.previousState != 53) {
                            ResourceManager.request(GameState.playerData[8], 0, 1);
                            GameState.ambientPlaying = false;
                        }
                        // Once startSoundPlaying is clear, the sound is requested: playerData[5] with 0
                        // as last argument under altMusicOn, else playerData[8] with 1 under musicOn.
                        // holdInput is released only in that case.
                        GameState.holdInput = false;
                    }
                }
                GameState.graphics.setColor(GameState.bgColor);
                Renderer.resetClip();
                GameState.graphics.fillRect(0, Viewport.top, 320, Viewport.height);
                // End conditions by raceType. Types 2 and 6 end when fuel runs out, or when
                // statsArr[8] (type 2) or statsArr[2] (type 6) reaches targets[2]. Type 1 ends on
                // empty fuel or when distance reaches targets[0]. Every other type ends when the
                // lap passes maxTarget; type 4 also ends once lapCount reaches 3, which state 50
                // raises on each respawn.
                if (GameState.raceType == 2 || GameState.raceType == 6) {
                    GameState.levelEnded = GameState.fuel <= 0 || (GameState.raceType == 2 && GameState.statsArr[8] >= GameState.targets[2]) || (GameState.raceType == 6 && GameState.statsArr[2] >= GameState.targets[2]);
                } else if (GameState.raceType == 1) {
                    GameState.levelEnded = GameState.fuel <= 0 || GameState.distance >= GameState.targets[0];
                } else {
                    GameState.levelEnded = GameState.vehicle.lap > GameState.maxTarget || (GameState.raceType == 4 && GameState.lapCount == 3);
                }
                // fuel acts as a millisecond counter while the level runs and the vehicle mode is
                // not -1. It counts up for types 3, 4 and 5 and down for 1, 2 and 6; type 0 leaves
                // it unchanged.
                if (!GameState.levelEnded && GameState.vehicle.mode != -1) {
                    if (GameState.raceType == 3 || GameState.raceType == 4 || GameState.raceType == 5)
                        GameState.fuel += GameState.frameMillis;
                    else if (GameState.raceType == 2 || GameState.raceType == 6 || GameState.raceType == 1)
                        GameState.fuel -= GameState.frameMillis;
                }
                // launchTimer counts down by frameStep until it becomes negative.
                if (GameState.launchTimer >= 0)
                    GameState.launchTimer -= GameState.frameStep;
                // Slow motion: while slowMotionTime is still positive after this frame and the level
                // runs, frameStep is cut to a third for everything later in this frame. For
                // example, 204 becomes 68, and slowMotion is set. slowMotionTime itself is reduced by the
                // full step.
                if (GameState.slowMotionTime > 0) {
                    GameState.slowMotionTime -= GameState.frameStep;
                    if (GameState.slowMotionTime > 0 && !GameState.levelEnded) {
                        GameState.frameStep /= 3;
                        GameState.slowMotion = true;
                    } else {
                        // On expiry slowMotionTime is pinned to 0, a repaint is requested and slowMotion
                        // is cleared.
                        GameState.slowMotionTime = 0;
                        GameState.needRedraw = true;
                        GameState.slowMotion = false;
                    }
                }
                Navigator.tickPhysics();
                // When the skid timer runs out, the skid is paid. level is the first index whose
                // skidTable entry is at least slide, or the last index. cash and totals[13] gain
                // skidTable[level] - slide, plus skidTable[level] again when clock.active. With
                // entries 100, 300, 600 and slide 250: level 1, paying 50, or 350 with the bonus.
                if (GameState.skidTime > 0) {
                    GameState.skidTime -= GameState.frameStep;
                    if (GameState.skidTime <= 0) {
                        int level = 0;
                        boolean bonus = GameState.clock.active;
                        for (; GameState.slide > GameState.skidTable[level] && level < GameState.skidTable.length - 1; level++)
                            ;
                        GameState.cash += GameState.skidTable[level] - GameState.slide;
                        GameState.totals[13] += GameState.skidTable[level] - GameState.slide;
                        if (bonus) {
                            GameState.cash += GameState.skidTable[level];
                            GameState.totals[13] += GameState.skidTable[level];
                        }
                        // Flag bit 0x40 is set and the payout shown before the skid values are
                        // cleared.
                        GameState.flags |= 0x40;
                        Navigator.payout(level, bonus);
                        GameState.skidX = 0;
                        GameState.slide = 0;
                    }
                }
                // boost decays only while not in slow motion.
                if (!GameState.slowMotion && GameState.boost > 0)
                    GameState.boost -= GameState.frameStep;
                // nitro falls by 200 per second of steps: (200 * 4096) >> 12 = 200 for a full
                // second, and 9 for a step of 204. It is clamped at 0.
                if (GameState.nitro > 0) {
                    GameState.nitro -= (200 * GameState.frameStep) >> 12;
                    if (GameState.nitro < 0)
                        GameState.nitro = 0;
                }
                // Objective checks use the map cell when inMap is set, otherwise the row and
                // column saved in playerData[1] and [2].
                int row = GameState.inMap ? GameState.curRow : GameState.playerData[1];
                int col = GameState.inMap ? GameState.curCol : GameState.playerData[2];
                // In gameMode 0 each stage has two objectives. statRules[row][col] holds the stat
                // index for each in [0] and [1] and the thresholds in [2] and [3]. Stat 8 is
                // divided by 1000, and stat 5 is scaled by 1609/1000 when metricUnits is false, so
                // 100 becomes 160.
                if (GameState.gameMode == 0) {
                    int firstValue = GameState.statsArr[GameState.statRules[row][col][0]];
                    if (GameState.statRules[row][col][0] == 8)
                        firstValue /= 1000;
                    if (GameState.statRules[row][col][0] == 5 && !GameState.metricUnits)
                        firstValue = (firstValue * 1609) / 1000;
                    // Stat 6 counts as met only when it is at or below the threshold once the
                    // level has ended; every other stat counts as met as soon as it reaches the
                    // threshold. A rewardFlags entry of -1 means not met yet and turns to 1 once
                    // met. Payout 1111 is shown only if the stored reward is still -1.
                    if (GameState.statRules[row][col][0] != 6) {
                        if (firstValue >= GameState.statRules[row][col][2] && GameState.rewardFlags[0] == -1) {
                            GameState.rewardFlags[0] = 1;
                            if (GameState.rewards[row][col][0] == -1)
                                Navigator.payout(1111, false);
                        }
                    } else if (firstValue <= GameState.statRules[row][col][2] && GameState.levelEnded && GameState.rewardFlags[0] == -1) {
                        GameState.rewardFlags[0] = 1;
                        if (GameState.rewards[row][col][0] == -1)
                            Navigator.payout(1111, false);
                    }
                    // The second objective follows the same rules using [1] and [3], and shows
                    // payout 2222.
                    int secondValue = GameState.statsArr[GameState.statRules[row][col][1]];
                    if (GameState.statRules[row][col][1] == 8)
                        secondValue /= 1000;
                    if (GameState.statRules[row][col][1] == 5 && !GameState.metricUnits)
                        secondValue = (secondValue * 1609) / 1000;
                    if (GameState.statRules[row][col][1] != 6) {
                        if (secondValue >= GameState.statRules[row][col][3] && GameState.rewardFlags[1] == -1) {
                            GameState.rewardFlags[1] = 1;
                            if (GameState.rewards[row][col][1] == -1)
                                Navigator.payout(2222, false);
                        }
                    } else if (secondValue <= GameState.statRules[row][col][3] &&
                            GameState.levelEnded && GameState.rewardFlags[1] == -1) {
                        GameState.rewardFlags[1] = 1;
                        if (GameState.rewards[row][col][1] == -1)
                            Navigator.payout(2222, false);
                    }
                }
                // Layers and effects advance by the possibly slowed step before the race update.
                Renderer.updateLayers(GameState.frameStep);
                Renderer.updateEffects(GameState.frameStep);
                updateRace();
                // speedLevel, speedLow and speedHigh are three smoothed copies of speed. When the level
                // ends, all three snap to speed.
                if (GameState.levelEnded) {
                    GameState.speedLevel = GameState.speed;
                    GameState.speedLow = GameState.speed;
                    GameState.speedHigh = GameState.speed;
                } else if (!GameState.slowMotion && RaceEffects.brakeForce <= 0) {
                    if (GameState.speed == 4096 && !GameState.fullSpeedSoundPlayed) {
                        if (ResourceManager.hasPending(0) && GameState.soundPriority[ResourceManager.pendingIds[0]] >= GameState.soundPriority[30])
                            ResourceManager.cancel(0);
                        if (!ResourceManager.hasPending(0)) {
                            if (GameState.soundOn)
                                ResourceManager.request(30, 0, 1);
                            GameState.fullSpeedSoundPlayed = true;
                        }
                    } else if (GameState.speed < 4096) {
                        GameState.fullSpeedSoundPlayed = false;
                    }
                    // In vehicle mode 0, speed is taken from speedHigh. speedLevel follows speed, while
                    // speedLow catches up only on a frame where speedLevel already equals speed, so it
                    // lags one frame behind any change. speedHigh copies speedLevel.
                    if (GameState.vehicle.mode == 0)
                        GameState.speed = GameState.speedHigh;
                    if (GameState.speedLevel != GameState.speed)
                        GameState.speedLevel = GameState.speed;
                    else
                        GameState.speedLow = GameState.speedLevel;
                    GameState.speedHigh = GameState.speedLevel;
                } else {
                    // In slowMotion, or while a brake force acts, speedLevel still follows speed.
                    // speedLow closes the remaining gap linearly over the remaining slowMotionTime and
                    // is capped at speedLevel. For example, a gap of 800 with slowMotionTime 1600 and step
                    // 68 moves it by 34.
                    GameState.speedLevel = GameState.speed;
                    if (GameState.vehicle.mode == 0)
                        GameState.speed = GameState.speedHigh;
                    if (GameState.slowMotion) {
                        int diff;
                        if ((diff = GameState.speedLevel - GameState.speedLow) > 0)
                            GameState.speedLow += (GameState.frameStep * diff) / GameState.slowMotionTime;
                        if (GameState.speedLow > GameState.speedLevel)
                            GameState.speedLow = GameState.speedLevel;
                    } else {
                        GameState.speedLow = GameState.speedLevel;
                    }
                    // With brakeForce above 0, speedHigh falls toward speedLevel by gap * step /
                    // brakeForce in fixed point. A gap of 1000 with brakeForce 2048 and step 204
                    // gives rate 2000 and a drop of 99, clamped at speedLevel. Without brake force
                    // and with vehicle mode not 0, speedHigh snaps to speedLevel.
                    if (RaceEffects.brakeForce > 0) {
                        int diff;
                        if ((diff = GameState.speedHigh - GameState.speedLevel) > 0) {
                            int rate = (diff << 12) / RaceEffects.brakeForce;
                            GameState.speedHigh -= (rate * GameState.frameStep) >> 12;
                        }
                        if (GameState.speedHigh < GameState.speedLevel)
                            GameState.speedHigh = GameState.speedLevel;
                    } else if (GameState.vehicle.mode != 0) {
                        GameState.speedHigh = GameState.speedLevel;
                    }
                }
                GameState.drawHud();
                Renderer.flushFrame();
                // blendTime eases curA, curB and curC toward the tableA, tableB and tableC entries
                // for the vehicle mode. Each frame the previous distance is scaled by blendTime /
                // 6144: tableA 280, curA 680 and blendTime 3072 give 480. At 0 they equal the
                // table values.
                if (GameState.blendTime > 0) {
                    if ((GameState.blendTime -= GameState.frameStep) < 0)
                        GameState.blendTime = 0;
                    GameState.curA = GameState.tableA[GameState.vehicle.mode] + ((GameState.curA - GameState.tableA[GameState.vehicle.mode]) * GameState.blendTime) / 6144;
                    GameState.curB = GameState.tableB[GameState.vehicle.mode] + ((GameState.curB - GameState.tableB[GameState.vehicle.mode]) * GameState.blendTime) / 6144;
                    GameState.curC = GameState.tableC[GameState.vehicle.mode] + ((GameState.curC - GameState.tableC[GameState.vehicle.mode]) * GameState.blendTime) / 6144;
                }
                // Deciding the result: type 5 wins only in rank 0, and type 1 when distance
                // reaches targets[2]. Type 0 wins at rank 2 or better, and type 4 while lapCount
                // is under 3, which then becomes the rank. Type 3 clears startTime and wins below
                // rank 3, as do types 2 and 6. Other types do not win.
                if (GameState.levelEnded) {
                    GameState.winFlag = false;
                    if (GameState.raceType == 5) {
                        GameState.winFlag = GameState.rankIndex == 0;
                    } else if (GameState.raceType == 1) {
                        GameState.winFlag = GameState.distance >= GameState.targets[2];
                    } else if (GameState.raceType == 0) {
                        GameState.winFlag = GameState.rankIndex <= 2;
                    } else if (GameState.raceType == 4) {
                        GameState.winFlag = GameState.lapCount < 3;
                        if (GameState.winFlag)
                            GameState.rankIndex = GameState.lapCount;
                    } else if (GameState.raceType == 3) {
                        GameState.startTime = 0L;
                        GameState.winFlag = GameState.rankIndex < 3;
                    } else if (GameState.raceType == 2 || GameState.raceType == 6)
                        GameState.winFlag = GameState.rankIndex < 3;
                    Renderer.resetClip();
                    // Objective results are stored in rewards only after a win outside gameMode 1,
                    // and only into slots still at -1, so a stored result is not overwritten.
                    if (GameState.winFlag && GameState.gameMode != 1) {
                        if (GameState.rewards[row][col][0] == -1)
                            GameState.rewards[row][col][0] = GameState.rewardFlags[0];
                        if (GameState.rewards[row][col][1] == -1)
                            GameState.rewards[row][col][1] = GameState.rewardFlags[1];
                    }
                    // finishJinglePending, which state 52 sets on every countdown frame, lets sound 28 be
                    // requested once at the end when musicOn is set.
                    if (GameState.finishJinglePending) {
                        if (GameState.musicOn)
                            ResourceManager.request(28, 0, 1);
                        GameState.finishJinglePending = false;
                    }
                    // With vehicle.hold at 0, elapsed gains one step per frame until it passes
                    // 8192 (2 s). The state then goes to 54 after a win, with resultsSaved cleared
                    // so that 54 books the result once, or to 47 otherwise.
                    if (GameState.vehicle.hold == 0) {
                        if (!ResourceManager.hasPending(0) && GameState.elapsed > 8192L || GameState.elapsed > 8192L) {
                            if (GameState.winFlag) {
                                GameState.resultsSaved = false;
                                Navigator.setState(54);
                                break;
                            }
                            Navigator.setState(47);
                            break;
                        }
                        GameState.elapsed += GameState.frameStep;
                    }
                }
                GameState.needRedraw = false;
                if ((GameState.frameCount & 7) == 0) {
                }
                break;
            }

            case 50: {
                // The scene keeps drawing while respawnTimer runs down.
                Renderer.updateRespawn();
                GameState.graphics.setColor(GameState.bgColor);
                Renderer.resetClip();
                GameState.graphics.fillRect(0, Viewport.top, 320, Viewport.height);
                GameState.drawHud();
                Renderer.flushFrame();
                if ((GameState.respawnTimer -= GameState.frameStep) <= 0) {
                    // On expiry keyStates[15] is zeroed, and the streak is reset (type 4 raises
                    // lapCount instead). Effects are cleared and the HUD shown again. State 53
                    // gets a black pause of 819 steps (0.2 s) before returning to 49.
                    GameState.keyStates[15] = 0;
                    if (GameState.raceType != 4)
                        GameState.streak = 0;
                    else
                        GameState.lapCount++;
                    RaceEffects.resetParticles();
                    RaceEffects.resetTrails();
                    GameState.respawnMarker.active = false;
                    GameState.hudHidden = false;
                    GameState.respawnDelay = 819;
                    GameState.changeState(53, 49);
                    // The respawn costs a quarter of cash when playerData[4] is 0 and half
                    // otherwise, so cash 1000 loses 250 or 500. payout shows the cost as negative,
                    // totals[14] records it and totals[15] counts respawns.
                    int penalty;
                    if (GameState.playerData[4] == 0)
                        penalty = GameState.cash / 4;
                    else
                        penalty = GameState.cash / 2;
                    Navigator.payout(-penalty, GameState.clock.active);
                    GameState.cash -= penalty;
                    GameState.totals[14] -= penalty;
                    GameState.totals[15]++;
                }
                break;
            }

            case 52: {
                // Countdown state. finishJinglePending and soundPlayed are reset on every frame. On the
                // first frame after state 42, sound 13 is preloaded when sound or musicOn is on.
                GameState.finishJinglePending = true;
                GameState.soundPlayed = false;
                if (GameState.forceRedraw && GameState.previousState == 42 && (GameState.soundOn || GameState.musicOn))
                    ResourceManager.preloadSound(13, 0);
                GameState.graphics.setColor(GameState.bgColor);
                Renderer.resetClip();
                GameState.graphics.fillRect(0, Viewport.top, 320, Viewport.height);
                // The scene is flushed from startPhase 5 onward, and startTimer runs only from
                // phase 3.
                if (GameState.startPhase >= 5)
                    Renderer.flushFrame();
                if (GameState.startPhase >= 3)
                    GameState.startTimer += GameState.frameStep;
                RaceEffects.updateStart(GameState.frameStep);
                int frame = -1;
                // launchTimer and vehicle.speed are forced to 0 and 200 on every countdown frame. For
                // types 1, 2, 3 and 6, hold is cleared in phases 5 to 7.
                GameState.launchTimer = 0;
                GameState.vehicle.speed = 200;
                if ((GameState.raceType == 2 || GameState.raceType == 3 || GameState.raceType == 6 || GameState.raceType == 1) && GameState.startPhase > 4 && GameState.startPhase <= 7)
                    GameState.vehicle.hold = 0;
                // In this labelled block, break countdown skips the shared tail after the switch.
                // A plain break only leaves the switch and runs that tail, which shows frame 14
                // and moves on after 6144 steps. Phases 0 to 2 each take one frame.
                countdown: {
                    switch (GameState.startPhase) {
                        case 0:
                            GameState.launchTimer = 0;
                            GameState.startPhase++;
                            GameState.zoom = 1024;
                            break countdown;

                        case 1:
                            GameState.countdownPlayed = false;
                            GameState.startPhase++;
                            break countdown;

                        case 2:
                            GameState.startPhase++;
                            GameState.startTimer = 0;
                            break countdown;

                        // Phase 3 eases curA from 1080 down to 280 over 6144 steps along a squared
                        // curve. At startTimer 3072: progress 2048, remaining 2048, ease 1024, so
                        // curA = 280 + (1024 * 800 >> 12) = 480.
                        case 3: {
                            GameState.curA = 280;
                            int progress;
                            if ((progress = (GameState.startTimer << 12) / 6144) > 4096)
                                progress = 4096;
                            int remaining = 4096 - progress;
                            int ease = remaining * remaining >> 12;
                            if ((GameState.curA += ease * 800 >> 12) < 280)
                                GameState.curA = 280;
                            if (GameState.vehicle.mode != -1)
                                GameState.vehicle.mode = 0;
                            // After 6144 steps the phase ends; when playerData[4] is 1, speedLow
                            // and speed are preset to 4096.
                            if (GameState.startTimer > 6144) {
                                if (GameState.playerData[4] == 1) {
                                    GameState.speedLow = 4096;
                                    GameState.speed = 4096;
                                }
                                GameState.startTimer = 0;
                                GameState.startPhase++;
                            }
                            break countdown;
                        }

                        case 4:
                            GameState.curA = 280;
                            // Phase 4 ends at once, clearing hold, when the vehicle mode is -1 and
                            // the vehicle sits at segment trackLength - 2. Otherwise it ends after
                            // 2457 steps (0.6 s).
                            if (GameState.vehicle.mode == -1 && GameState.vehicle.segment == GameState.trackLength - 2) {
                                GameState.startTimer = 0;
                                GameState.vehicle.hold = 0;
                                GameState.startPhase++;
                                break countdown;
                            }
                            if (GameState.vehicle.mode != -1 && GameState.startTimer > 2457) {
                                GameState.startTimer = 0;
                                GameState.startPhase++;
                            }
                            break countdown;

                        // Phase 5 shows frame 12 and requests sound 13 once per countdown, guarded
                        // by countdownPlayed, after cancelling any other pending sound. With
                        // playerData[4] at 1 this waits until startBoost passes 4096. Until then
                        // no frame is shown, startTimer is held at 0, speedLevel climbs half a step
                        // per frame toward speedLow with speedHigh following, and startBoost grows by
                        // half a step.
                        case 5:
                            GameState.curA = 280;
                            if (GameState.playerData[4] == 1) {
                                if (GameState.startBoost > 4096) {
                                    if (ResourceManager.hasPending(0) && ResourceManager.pendingIds[0] != 13)
                                        ResourceManager.cancel(0);
                                    if (GameState.soundOn && !ResourceManager.hasPending(0) && !GameState.countdownPlayed) {
                                        GameState.countdownPlayed = true;
                                        ResourceManager.request(13, 0, 1);
                                    }
                                }
                            } else {
                                if (ResourceManager.hasPending(0) && ResourceManager.pendingIds[0] != 13)
                                    ResourceManager.cancel(0);
                                if (GameState.soundOn && !ResourceManager.hasPending(0) && !GameState.countdownPlayed) {
                                    GameState.countdownPlayed = true;
                                    ResourceManager.request(13, 0, 1);
                                }
                            }
                            frame = 12;
                            if (GameState.playerData[4] == 1 && GameState.startBoost < 4096) {
                                frame = -1;
                                GameState.startTimer = 0;
                                if (GameState.speedLevel < GameState.speedLow) {
                                    GameState.startTimer = 0;
                                    if ((GameState.speedLevel += GameState.frameStep >> 1) > GameState.speedLow)
                                        GameState.speedLevel = GameState.speedLow;
                                    GameState.speedHigh = GameState.speedLevel;
                                }
                                GameState.startBoost += GameState.frameStep >> 1;
                            }
                            if (GameState.startTimer > 6144) {
                                GameState.startTimer = 0;
                                GameState.startPhase++;
                            }
                            break countdown;

                        // Phase 6 shows frame 13. On timeout, the plain break lets the tail draw
                        // frame 14 in that same frame. Phase 7 always runs the tail.
                        case 6:
                            GameState.curA = 280;
                            frame = 13;
                            if (GameState.startTimer > 6144) {
                                GameState.startTimer = 0;
                                GameState.startPhase++;
                                break;
                            }
                            break countdown;

                        case 7:
                            break;

                        // Launch: vehicle mode 1, hold cleared, launchTimer 3000. (launchPower - 1024
                        // << 12) / 512 parses as ((launchPower - 1024) << 12) / 512, which reaches
                        // 4096 from launchPower 1536 upward and switches to mode 6. Sound 17 is
                        // requested with musicOn and marked by startSoundPlaying, then state 49 starts
                        // with flag 0x40000 set.
                        case 8:
                            frame = -1;
                            GameState.vehicle.mode = 1;
                            GameState.vehicle.hold = 0;
                            GameState.launchTimer = 3000;
                            if ((GameState.launchPower - 1024 << 12) / 512 >= 4096) {
                                GameState.vehicle.mode = 6;
                                GameState.vehicle.setMode(6);
                            }
                            if (ResourceManager.hasPending(0) && GameState.soundPriority[ResourceManager.pendingIds[0]] >= GameState.soundPriority[17] && ResourceManager.pendingIds[0] != 17 || ResourceManager.pendingIds[0] == 13)
                                ResourceManager.cancel(0);
                            if (!ResourceManager.hasPending(0) && GameState.musicOn) {
                                ResourceManager.request(17, 0, 1);
                                GameState.startSoundPlaying = true;
                            }
                            Navigator.setState(49);
                            GameState.flags |= 0x40000;
                            break countdown;

                        default:
                            break countdown;
                    }
                    frame = 14;
                    if (GameState.startTimer > 6144) {
                        GameState.startTimer = 0;
                        GameState.startPhase++;
                        frame = -1;
                    }
                }
                // Layers animate during the countdown only for types 1, 2, 3 and 6.
                if (GameState.raceType == 6 || GameState.raceType == 1 || GameState.raceType == 2 || GameState.raceType == 3)
                    Renderer.updateLayers(GameState.frameStep);
                GameState.drawHud();
                Renderer.flushFrame();
                Renderer.resetClip();
                // A frame of -1 means no countdown graphic; any other frame is painted centred at
                // (160, 120).
                if (frame != -1)
                    GameState.countdownSprite.paint(GameState.graphics, frame, 160, 120, 0);
                // With none of keys 15, 11, 6 or 3 down (all 0 or less), zoom eases back toward
                // 1024 and the case ends. Otherwise a fresh press shakes the view, the vehicle
                // accelerates and zoom eases toward 1792. Each frame covers min(3 * step, 4096) /
                // 4096 of the gap: step 204 from 1024 moves 612 * 768 >> 12 = 114.
                if (GameState.keyStates[15] <= 0 && GameState.keyStates[11] <= 0 && GameState.keyStates[6] <= 0 && GameState.keyStates[3] <= 0) {
                    GameState.zoom += Math.min(Math.max(GameState.frameStep * 3, 0), 4096) * (1024 - GameState.zoom) >> 12;
                    break;
                }
                if (GameState.keyStates[15] == 1 || GameState.keyStates[11] == 1 || GameState.keyStates[6] == 1 || GameState.keyStates[3] == 1)
                    RaceEffects.shake(18, 4096, false, 10);
                GameState.vehicle.accelerate(GameState.frameStep);
                GameState.zoom += Math.min(Math.max(GameState.frameStep * 3, 0), 4096) * (1792 - GameState.zoom) >> 12;
                break;
            }

            case 53:
                // A black pause after a respawn. When respawnDelay runs out, the vehicle is placed
                // back at its lap, segment and offset.
                GameState.graphics.setColor(0);
                Renderer.setClip(0, 0, 320, 240);
                GameState.graphics.fillRect(0, 0, 320, 240);
                if ((GameState.respawnDelay -= GameState.frameStep) < 0) {
                    GameState.vehicle.placeAt(GameState.vehicle.lap, GameState.vehicle.segment, GameState.vehicle.offset, 0);
                    // Segments whose trackFlags top four bits equal 0x8000 are passed over by
                    // advancing 1024 at a time, so placement ends on a segment without that value.
                    while ((GameState.trackFlags[GameState.vehicle.segment] & 0xf000) == 32768)
                        GameState.vehicle.advance(1024);
                    GameState.savedSpeed = GameState.vehicle.speed;
                    GameState.vehicle.crashed = false;
                    GameState.vehicle.airborne = false;
                    GameState.vehicle.spin = 0;
                    RaceEffects.brakeForce = 0;
                    RaceEffects.lockTarget = -1;
                    RaceEffects.resetCamera();
                    // For types other than 2 and 3, an active rival is placed at the same spot
                    // with 9216 as the last argument, where the player used 0. It is then stopped
                    // and reset.
                    if (GameState.raceType != 2 && GameState.raceType != 3 && GameState.rival.active) {
                        GameState.rival.placeAt(GameState.vehicle.lap, GameState.vehicle.segment, GameState.vehicle.offset, 9216);
                        GameState.rival.hold = 0;
                        GameState.rival.speed = 0;
                        GameState.rival.lane = 0;
                        GameState.rival.reset();
                    }
                    // Type 5 raises timeBonus by 30 and shows bonus 15 on respawns before lap 2.
                    if (GameState.raceType == 5 && GameState.vehicle.lap < 2) {
                        GameState.timeBonus += 30;
                        GameState.showBonus(15);
                    }
                    if (GameState.raceType != 2 && GameState.raceType != 3)
                        GameState.hazard.active = false;
                    // cameraDistance is set to 16384 and the state applied. Special mode continues
                    // in 59; other modes flush the state.
                    GameState.cameraDistance = 16384;
                    Navigator.applyState();
                    if (GameState.isSpecial) {
                        Navigator.setState(59);
                        break;
                    }
                    Navigator.flushState();
                }
                break;

            case 54:
                // The first frame prepares the result data and re-arms sound 1. The sound is
                // requested once the channel is idle, after anything pending is cancelled.
                if (GameState.forceRedraw) {
                    prepareResults();
                    GameState.musicSent = false;
                }
                if (!GameState.musicSent) {
                    if (ResourceManager.hasPending(0))
                        ResourceManager.cancel(0);
                    if (!ResourceManager.hasPending(0) && GameState.soundOn) {
                        ResourceManager.request(1, 0, 1);
                        GameState.musicSent = true;
                    }
                }
                // Booking runs once per result. resultsSaved guards it: state 49 clears the flag and
                // this block sets it.
                if (!GameState.resultsSaved) {
                    // Each stage keeps a best score, with -1 meaning none. Types 0, 3, 4 and 5
                    // keep the lowest fuel; type 2 keeps the highest statsArr[8], type 6 the
                    // highest statsArr[2], and type 1 the highest distance.
                    if (GameState.gameMode == 0) {
                        int row = GameState.inMap ? GameState.curRow : GameState.playerData[1];
                        int col = GameState.inMap ? GameState.curCol : GameState.playerData[2];
                        if (GameState.raceType == 0 || GameState.raceType == 4 || GameState.raceType == 3 || GameState.raceType == 5) {
                            if (GameState.bestScores[row][col] == -1 || GameState.fuel < GameState.bestScores[row][col])
                                GameState.bestScores[row][col] = GameState.fuel;
                        } else if (GameState.raceType == 2) {
                            if (GameState.bestScores[row][col] == -1 || GameState.statsArr[8] > GameState.bestScores[row][col])
                                GameState.bestScores[row][col] = GameState.statsArr[8];
                        } else if (GameState.raceType == 6) {
                            if (GameState.bestScores[row][col] == -1 || GameState.statsArr[2] > GameState.bestScores[row][col])
                                GameState.bestScores[row][col] = GameState.statsArr[2];
                        } else if (GameState.raceType == 1 && (GameState.bestScores[row][col] == -1 || GameState.distance > GameState.bestScores[row][col]))
                            GameState.bestScores[row][col] = GameState.distance;

                        // Type 5 pays twice the price of the car in playerData[3] and records that
                        // amount in bonusTable[9][1]. Type 1 derives the rank from distance: 0 at
                        // targets[0], 1 at targets[1], 2 at targets[2], and otherwise unchanged.
                        if (GameState.raceType == 5) {
                            GameState.cash += CarCatalog.prices[GameState.playerData[3]] << 1;
                            GameState.bonusTable[9][1] = CarCatalog.prices[GameState.playerData[3]] << 1;
                        } else if (GameState.raceType == 1) {
                            if (GameState.distance >= GameState.targets[0])
                                GameState.rankIndex = 0;
                            else if (GameState.distance >= GameState.targets[1])
                                GameState.rankIndex = 1;
                            else if (GameState.distance >= GameState.targets[2])
                                GameState.rankIndex = 2;
                        } else if (GameState.raceType == 0) {
                            if (GameState.rankIndex < 3) {
                            }
                        } else if (GameState.raceType == 4 && GameState.winFlag)
                            GameState.rankIndex = GameState.lapCount;
                        // totals[16] takes a snapshot of cash. A first finish of a stage stores
                        // the rank and adds 2 to score; later finishes only keep a better (lower)
                        // rank. Progress is then saved.
                        GameState.totals[16] = GameState.cash;
                        if (GameState.bestRanks[row][col] == -1) {
                            GameState.score += 2;
                            GameState.bestRanks[row][col] = (byte) GameState.rankIndex;
                        } else if (GameState.bestRanks[row][col] > (byte) GameState.rankIndex)
                            GameState.bestRanks[row][col] = (byte) GameState.rankIndex;
                        saveProgress();
                    } else if (GameState.gameMode == 1 && GameState.raceType == 5) {
                        GameState.cash += CarCatalog.prices[GameState.playerData[3]] << 1;
                        GameState.bonusTable[9][1] = CarCatalog.prices[GameState.playerData[3]] << 1;
                    }
                    applyRewards();
                    Navigator.clearScreen();
                    GameState.resultsSaved = true;
                }
                // The rank graphic is drawn on every frame. The prompt icon appears only while bit
                // 0x200 of keyMask is clear, since (keyMask & 0x2ff) exceeds 255 exactly when that
                // bit is set.
                GameState.drawRank(GameState.rankIndex);
                if ((GameState.keyMask & 0x2ffL) <= 255L) {
                    GameState.layers[0].setFrame(1);
                    GameState.drawIcon(147, Resources.bottomRowY, 1, 4);
                }
                // Keys 15 or 6 cancel sound and leave through 43.
                if (GameState.keyStates[15] == 1 || GameState.keyStates[6] == 1) {
                    if (ResourceManager.hasPending(0))
                        ResourceManager.cancel(0);
                    Navigator.setState(43);
                }
                break;

            case 55:
                // Other frames restore only the prompt band. On a stateResumed or forceRedraw
                // frame, fromCareerEnd is set, which changes state 20's softkey and exit. Texts 496
                // and 408, sprite 51 frame 4 and the first three CarCatalog car sprites are then
                // drawn into the back buffer, the outer cars with frame 1 and the middle one with
                // frame 0.
                if (!GameState.stateResumed && !GameState.forceRedraw) {
                    Renderer.setClip(0, Resources.bottomRowY - LayoutConstants.panelShift, 320, LayoutConstants.panelH);
                    GameScreens.drawBackBuffer();
                    Renderer.setClip(0, 0, 320, 240);
                } else {
                    GameState.fromCareerEnd = true;
                    GameScreens.swapDrawTarget();
                    Renderer.setClip(0, 0, 320, 240);
                    GameState.graphics.setColor(296898);
                    Navigator.fillRect(0, 0, 320, 240);
                    GameState.layers[1].layerMode = 1;
                    Navigator.drawTextId(496, 1, LayoutConstants.unlockTitleX, LayoutConstants.unlockTitleY, 17);
                    GameState.layers[1].layerMode = 0;
                    Navigator.drawTextId(408, 1, LayoutConstants.unlockTextX, LayoutConstants.unlockTextY, 17);
                    GameState.sprites[51].paint(GameState.graphics, 4, LayoutConstants.unlockIconX, LayoutConstants.unlockIconY, 0);
                    GameState.sprites[CarCatalog.carSprites[0][1]].setFrame(0);
                    GameState.sprites[CarCatalog.carSprites[0][1]].paint(GameState.graphics, 1, LayoutConstants.carLeftX, LayoutConstants.carRowY, 0);
                    GameState.sprites[CarCatalog.carSprites[1][1]].setFrame(0);
                    GameState.sprites[CarCatalog.carSprites[1][1]].paint(GameState.graphics, 0, LayoutConstants.carMiddleX, LayoutConstants.carRowY, 0);
                    GameState.sprites[CarCatalog.carSprites[2][1]].setFrame(0);
                    GameState.sprites[CarCatalog.carSprites[2][1]].paint(GameState.graphics, 1, LayoutConstants.carRightX, LayoutConstants.carRowY, 0);
                    GameScreens.restoreDrawTarget();
                    GameScreens.drawBackBuffer();
                }
                if ((GameState.keyMask & 0x2ffL) <= 255L) {
                    GameState.layers[0].setFrame(1);
                    GameState.drawIcon(6, Resources.bottomRowY, 1, 4);
                }
                // Keys 15 or 6 go to state 20.
                if (GameState.keyStates[15] == 1 || GameState.keyStates[6] == 1)
                    Navigator.setState(20);
                break;

            case 56:
                // A static panel with text 497 and softkey string 1 is drawn once. Keys 15, 18 or
                // 6 drop pendingEvent and go to state 4.
                if (GameState.stateResumed || GameState.forceRedraw) {
                    GameScreens.swapDrawTarget();
                    Renderer.setClip(0, 0, 320, 240);
                    GameState.graphics.setColor(294843);
                    Navigator.fillRect(0, 0, 320, 240);
                    GameState.drawPanel(LayoutConstants.textPanelX, LayoutConstants.textPanelY,
                            LayoutConstants.textPanelW, LayoutConstants.textPanelH,
                            LayoutConstants.textInnerX, LayoutConstants.textInnerY,
                            LayoutConstants.textInnerW, LayoutConstants.textInnerH,
                            0, 294843, 8974079);
                    GameState.layers[0].layerMode = 1;
                    Navigator.drawWrapped(Navigator.wrapText(ResourceManager.getText(497), 0, LayoutConstants.hintWrapW), 0, 160, LayoutConstants.hintTextYTitled, 3);
                    GameState.drawSoftkeys(null, ResourceManager.getString(1));
                    GameScreens.restoreDrawTarget();
                    GameScreens.drawBackBuffer();
                }
                if (GameState.keyStates[15] == 1 || GameState.keyStates[18] == 1 || GameState.keyStates[6] == 1) {
                    GameState.pendingEvent = null;
                    Navigator.setState(4);
                }
                break;

            case 58: {
                // Lists lessonIds with the same back-buffer and dirty scheme as state 18; rows are
                // lessonRowH apart.
                int listX = LayoutConstants.lessonListX;
                int listY = LayoutConstants.lessonListY;
                if (GameState.stateResumed || GameState.forceRedraw) {
                    GameScreens.swapDrawTarget();
                    Renderer.setClip(0, 0, 320, 240);
                    GameScreens.drawResultScreen(GameState.graphics, ResourceManager.getString(291), 26, ResourceManager.getString(2), null, false, false);
                    GameState.drawPanel(LayoutConstants.frameX, LayoutConstants.frameY,
                            LayoutConstants.frameW, LayoutConstants.frameH,
                            LayoutConstants.frameInnerX, LayoutConstants.frameInnerY,
                            LayoutConstants.frameInnerW, LayoutConstants.frameInnerH,
                            0, 294843, 8974079);
                    GameState.layers[1].layerMode = 1;
                    Navigator.drawTextId(291, 1, LayoutConstants.screenTitleX, LayoutConstants.screenTitleY, 3);
                    GameState.drawSoftkeys(ResourceManager.getString(2), ResourceManager.getString(1));
                    GameScreens.restoreDrawTarget();
                    GameState.needRedraw = false;
                    GameState.dirty[1] = true;
                    GameScreens.drawBackBuffer();
                }
                if (GameState.dirty[1]) {
                    if (!GameState.forceRedraw) {
                        Renderer.setClip(LayoutConstants.frameX, LayoutConstants.frameInnerY,
                                LayoutConstants.frameW, LayoutConstants.frameInnerH);
                        GameScreens.drawBackBuffer();
                        Renderer.setClip(0, 0, 320, 240);
                    }
                    GameState.graphics.setColor(16777215);
                    GameState.graphics.fillRect(LayoutConstants.cursorBaseX - 1,
                            GameState.selection[1] * LayoutConstants.lessonRowH + LayoutConstants.lessonCursorY,
                            LayoutConstants.cursorPadW + 1, LayoutConstants.cursorPadH);
                    for (int item = 0; item < GameState.lessonIds.length; item++) {
                        if (GameState.selection[1] == item)
                            GameState.layers[1].setFrame(0);
                        else
                            GameState.layers[1].setFrame(1);
                        Navigator.drawTextId(GameState.lessonIds[item], 1, listX, listY + item * LayoutConstants.lessonRowH, 6);
                    }
                    GameState.dirty[1] = false;
                }
                // Confirming moves to the node of the chosen row and sets isSpecial. Back applies
                // the sound-15 priority rule and pops the node.
                if (GameState.checkButton(1, GameState.lessonIds.length, 11, 12, true)) {
                    GameScreens.moveToNode(GameState.selection[1]);
                    GameState.isSpecial = true;
                }
                if (GameState.keyStates[19] == 1) {
                    if (ResourceManager.hasPending(0) && GameState.soundPriority[ResourceManager.pendingIds[0]] >= GameState.soundPriority[15])
                        ResourceManager.cancel(0);
                    if (!ResourceManager.hasPending(0) && GameState.soundOn)
                        ResourceManager.request(15, 0, 1);
                    GameScreens.popNode();
                }
                break;
            }

            case 59:
                // The first frame starts music as state 49 does: playerData[5] under altMusicOn, or
                // else playerData[8] under musicOn unless previousState is 53 or 44.
                if (GameState.forceRedraw) {
                    if (GameState.altMusicOn)
                        ResourceManager.request(GameState.playerData[5], 0, 0);
                    else if (GameState.musicOn && GameState.previousState != 53 && GameState.previousState != 44)
                        ResourceManager.request(GameState.playerData[8], 0, 1);
                }
                // Before phase 8, and on the first frame, curA is held at 280 and the phase icon
                // drawn.
                if (GameState.phase < 8 || GameState.forceRedraw) {
                    GameState.curA = 280;
                    GameState.drawPhaseIcon();
                }
                // phaseChanged makes the current prompt repaint on the first frame and on any
                // resumed frame.
                if (GameState.forceRedraw || GameState.stateResumed)
                    GameState.phaseChanged = true;
                // On later frames with musicOn, pending sounds other than 14, 15, 16 and
                // playerData[8] are cancelled while phaseChanged is clear.
                if (!GameState.forceRedraw && !GameState.phaseChanged && GameState.musicOn && ResourceManager.hasPending(0))
                    if (ResourceManager.pendingIds[0] != 16 && ResourceManager.pendingIds[0] != GameState.playerData[8] && ResourceManager.pendingIds[0] != 14 && ResourceManager.pendingIds[0] != 15)
                        ResourceManager.cancel(0);
                // Phases alternate between prompts and timed phases. A prompt repaints once per
                // phaseChanged and moves on with key 15, 18 or 6. A timed phase calls tickPhase
                // and moves on by wall-clock time since phaseTime. Timed phases do not clear
                // phaseChanged, so the following prompt repaints even when it is reached by a
                // skip.
                switch (GameState.phase) {
                    case 0:
                        if (GameState.phaseChanged) {
                            GameState.graphics.setColor(GameState.bgColor);
                            Renderer.resetClip();
                            GameState.graphics.fillRect(0, Viewport.top, 320, Viewport.height);
                            GameState.drawHud();
                            GameState.showPrompt(119, true);
                            GameState.phaseChanged = false;
                        }
                        if (GameState.keyStates[15] == 1 || GameState.keyStates[18] == 1 || GameState.keyStates[6] == 1) {
                            GameState.phase++;
                            GameState.phaseChanged = true;
                        }
                        break;

                    case 1:
                        if (GameState.phaseChanged) {
                            GameState.graphics.setColor(GameState.bgColor);
                            Renderer.resetClip();
                            GameState.graphics.fillRect(0, Viewport.top, 320, Viewport.height);
                            GameState.drawHud();
                            GameState.showPrompt(120, true);
                            GameState.phaseChanged = false;
                        }
                        if (GameState.keyStates[15] == 1 || GameState.keyStates[18] == 1 || GameState.keyStates[6] == 1) {
                            GameState.phase++;
                            GameState.phaseChanged = true;
                        }
                        break;

                    case 2:
                        if (GameState.phaseChanged) {
                            GameState.graphics.setColor(GameState.bgColor);
                            Renderer.resetClip();
                            GameState.graphics.fillRect(0, Viewport.top, 320, Viewport.height);
                            GameState.drawHud();
                            GameState.showPrompt(121, true);
                            GameState.phaseChanged = false;
                        }
                        if (GameState.keyStates[15] == 1 || GameState.keyStates[18] == 1 || GameState.keyStates[6] == 1) {
                            GameState.phase++;
                            GameState.phaseChanged = true;
                        }
                        break;

                    case 3:
                        if (GameState.phaseChanged) {
                            GameState.graphics.setColor(GameState.bgColor);
                            Renderer.resetClip();
                            GameState.graphics.fillRect(0, Viewport.top, 320, Viewport.height);
                            GameState.drawHud();
                            GameState.showPrompt(122, true);
                            GameState.phaseChanged = false;
                        }
                        if (GameState.keyStates[15] == 1 || GameState.keyStates[18] == 1 || GameState.keyStates[6] == 1) {
                            GameState.phase++;
                            GameState.phaseChanged = true;
                        }
                        break;

                    case 4:
                        if (GameState.phaseChanged) {
                            GameState.graphics.setColor(GameState.bgColor);
                            Renderer.resetClip();
                            GameState.graphics.fillRect(0, Viewport.top, 320, Viewport.height);
                            GameState.drawHud();
                            GameState.showPrompt(123, true);
                            GameState.phaseChanged = false;
                        }
                        if (GameState.keyStates[15] == 1 || GameState.keyStates[18] == 1 || GameState.keyStates[6] == 1) {
                            GameState.phase++;
                            GameState.phaseChanged = true;
                        }
                        break;

                    case 5:
                        if (GameState.phaseChanged) {
                            GameState.graphics.setColor(GameState.bgColor);
                            Renderer.resetClip();
                            GameState.graphics.fillRect(0, Viewport.top, 320, Viewport.height);
                            GameState.drawHud();
                            GameState.showPrompt(124, true);
                            GameState.phaseChanged = false;
                        }
                        if (GameState.keyStates[15] == 1 || GameState.keyStates[18] == 1 || GameState.keyStates[6] == 1) {
                            GameState.phase++;
                            GameState.phaseChanged = true;
                        }
                        break;

                    case 6:
                        if (GameState.phaseChanged) {
                            GameState.graphics.setColor(GameState.bgColor);
                            Renderer.resetClip();
                            GameState.graphics.fillRect(0, Viewport.top, 320, Viewport.height);
                            GameState.drawHud();
                            GameState.showPrompt(125, true);
                            GameState.phaseChanged = false;
                        }
                        if (GameState.keyStates[15] == 1 || GameState.keyStates[18] == 1 || GameState.keyStates[6] == 1) {
                            GameState.phase++;
                            GameState.phaseChanged = true;
                        }
                        break;

                    // Prompt 126 also stamps phaseTime, starting the first timed phase.
                    case 7:
                        if (GameState.phaseChanged) {
                            GameState.graphics.setColor(GameState.bgColor);
                            Renderer.resetClip();
                            GameState.graphics.fillRect(0, Viewport.top, 320, Viewport.height);
                            GameState.drawHud();
                            GameState.showPrompt(126, true);
                            GameState.phaseChanged = false;
                        }
                        if (GameState.keyStates[15] == 1 || GameState.keyStates[18] == 1 || GameState.keyStates[6] == 1) {
                            GameState.phase++;
                            GameState.phaseTime = System.currentTimeMillis();
                            GameState.phaseChanged = true;
                        }
                        break;

                    // Phase 8 lasts 5000 ms of System.currentTimeMillis, which is wall time, not
                    // frameStep.
                    case 8:
                        GameState.tickPhase();
                        if (System.currentTimeMillis() - GameState.phaseTime > 5000L)
                            GameState.phase++;
                        break;

                    case 9:
                        if (GameState.phaseChanged) {
                            GameState.graphics.setColor(GameState.bgColor);
                            Renderer.resetClip();
                            GameState.graphics.fillRect(0, Viewport.top, 320, Viewport.height);
                            GameState.drawHud();
                            Renderer.flushFrame();
                            GameState.showPrompt(127, true);
                            GameState.phaseChanged = false;
                        }
                        if (GameState.keyStates[15] == 1 || GameState.keyStates[18] == 1 || GameState.keyStates[6] == 1) {
                            GameState.phase++;
                            GameState.phaseTime = System.currentTimeMillis();
                            GameState.phaseChanged = true;
                        }
                        break;

                    // If vehicle.hold reaches 0 within 5 s, phase 11 is skipped and prompt 129
                    // follows. After 5 s without that, prompt 128 in phase 11 sends the flow back
                    // to phase 10 with a fresh timer.
                    case 10:
                        GameState.tickPhase();
                        if (GameState.vehicle.hold == 0 && System.currentTimeMillis() - GameState.phaseTime < 5000L)
                            GameState.phase += 2;
                        else if (System.currentTimeMillis() - GameState.phaseTime > 5000L)
                            GameState.phase++;
                        break;

                    case 11:
                        if (GameState.phaseChanged) {
                            GameState.graphics.setColor(GameState.bgColor);
                            Renderer.resetClip();
                            GameState.graphics.fillRect(0, Viewport.top, 320, Viewport.height);
                            GameState.drawHud();
                            Renderer.flushFrame();
                            GameState.showPrompt(128, true);
                            GameState.phaseChanged = false;
                        }
                        if (GameState.keyStates[15] == 1 || GameState.keyStates[18] == 1 || GameState.keyStates[6] == 1) {
                            GameState.phase--;
                            GameState.phaseTime = System.currentTimeMillis();
                            GameState.phaseChanged = true;
                        }
                        break;

                    case 12:
                        if (GameState.phaseChanged) {
                            GameState.graphics.setColor(GameState.bgColor);
                            Renderer.resetClip();
                            GameState.graphics.fillRect(0, Viewport.top, 320, Viewport.height);
                            GameState.drawHud();
                            Renderer.flushFrame();
                            GameState.showPrompt(129, true);
                            GameState.phaseChanged = false;
                        }
                        if (GameState.keyStates[15] == 1 || GameState.keyStates[18] == 1 || GameState.keyStates[6] == 1) {
                            GameState.phase++;
                            GameState.phaseTime = System.currentTimeMillis();
                            GameState.phaseChanged = true;
                        }
                        break;

                    // A timed phase of 7 s.
                    case 13:
                        GameState.tickPhase();
                        if (System.currentTimeMillis() - GameState.phaseTime > 7000L)
                            GameState.phase++;
                        break;

                    case 14:
                        if (GameState.phaseChanged) {
                            GameState.graphics.setColor(GameState.bgColor);
                            Renderer.resetClip();
                            GameState.graphics.fillRect(0, Viewport.top, 320, Viewport.height);
                            GameState.drawHud();
                            Renderer.flushFrame();
                            GameState.showPrompt(130, true);
                            GameState.phaseChanged = false;
                        }
                        if (GameState.keyStates[15] == 1 || GameState.keyStates[18] == 1 || GameState.keyStates[6] == 1) {
                            GameState.phase++;
                            GameState.phaseChanged = true;
                        }
                        break;

                    case 15:
                        if (GameState.phaseChanged) {
                            GameState.graphics.setColor(GameState.bgColor);
                            Renderer.resetClip();
                            GameState.graphics.fillRect(0, Viewport.top, 320, Viewport.height);
                            GameState.drawHud();
                            Renderer.flushFrame();
                            GameState.showPrompt(131, true);
                            GameState.phaseChanged = false;
                        }
                        if (GameState.keyStates[15] == 1 || GameState.keyStates[18] == 1 || GameState.keyStates[6] == 1) {
                            GameState.phase++;
                            GameState.phaseTime = System.currentTimeMillis();
                            GameState.phaseChanged = true;
                        }
                        break;

                    // Succeeds when statsArr[8] reaches 5000 within 8 s, skipping the prompt in
                    // phase 17. Otherwise phase 17 (prompt 142) returns here with a new timer.
                    case 16:
                        GameState.tickPhase();
                        if (GameState.statsArr[8] >= 5000 && System.currentTimeMillis() - GameState.phaseTime < 8000L)
                            GameState.phase += 2;
                        else if (System.currentTimeMillis() - GameState.phaseTime > 8000L)
                            GameState.phase++;
                        break;

                    case 17:
                        if (GameState.phaseChanged) {
                            GameState.graphics.setColor(GameState.bgColor);
                            Renderer.resetClip();
                            GameState.graphics.fillRect(0, Viewport.top, 320, Viewport.height);
                            GameState.drawHud();
                            Renderer.flushFrame();
                            GameState.showPrompt(142, true);
                            GameState.phaseChanged = false;
                        }
                        if (GameState.keyStates[15] == 1 || GameState.keyStates[18] == 1 || GameState.keyStates[6] == 1) {
                            GameState.phase--;
                            GameState.phaseTime = System.currentTimeMillis();
                            GameState.phaseChanged = true;
                        }
                        break;

                    case 18:
                        if (GameState.phaseChanged) {
                            GameState.graphics.setColor(GameState.bgColor);
                            Renderer.resetClip();
                            GameState.graphics.fillRect(0, Viewport.top, 320, Viewport.height);
                            GameState.drawHud();
                            Renderer.flushFrame();
                            GameState.showPrompt(132, true);
                            GameState.phaseChanged = false;
                        }
                        if (GameState.keyStates[15] == 1 || GameState.keyStates[18] == 1 || GameState.keyStates[6] == 1) {
                            GameState.phase++;
                            GameState.phaseChanged = true;
                        }
                        break;

                    case 19:
                        if (GameState.phaseChanged) {
                            GameState.graphics.setColor(GameState.bgColor);
                            Renderer.resetClip();
                            GameState.graphics.fillRect(0, Viewport.top, 320, Viewport.height);
                            GameState.drawHud();
                            Renderer.flushFrame();
                            GameState.showPrompt(133, true);
                            GameState.phaseChanged = false;
                        }
                        if (GameState.keyStates[15] == 1 || GameState.keyStates[18] == 1 || GameState.keyStates[6] == 1) {
                            GameState.phase++;
                            GameState.phaseChanged = true;
                        }
                        break;

                    case 20:
                        if (GameState.phaseChanged) {
                            GameState.graphics.setColor(GameState.bgColor);
                            Renderer.resetClip();
                            GameState.graphics.fillRect(0, Viewport.top, 320, Viewport.height);
                            GameState.drawHud();
                            Renderer.flushFrame();
                            GameState.showPrompt(134, true);
                            GameState.phaseChanged = false;
                        }
                        if (GameState.keyStates[15] == 1 || GameState.keyStates[18] == 1 || GameState.keyStates[6] == 1) {
                            GameState.phase++;
                            GameState.phaseTime = System.currentTimeMillis();
                            GameState.phaseChanged = true;
                        }
                        break;

                    // A timed phase of 7 s before prompts 135 and 136.
                    case 21:
                        GameState.tickPhase();
                        if (System.currentTimeMillis() - GameState.phaseTime > 7000L)
                            GameState.phase++;
                        break;

                    case 22:
                        if (GameState.phaseChanged) {
                            GameState.graphics.setColor(GameState.bgColor);
                            Renderer.resetClip();
                            GameState.graphics.fillRect(0, Viewport.top, 320, Viewport.height);
                            GameState.drawHud();
                            Renderer.flushFrame();
                            GameState.showPrompt(135, true);
                            GameState.phaseChanged = false;
                        }
                        if (GameState.keyStates[15] == 1 || GameState.keyStates[18] == 1 || GameState.keyStates[6] == 1) {
                            GameState.phase++;
                            GameState.phaseChanged = true;
                        }
                        break;

                    case 23:
                        if (GameState.phaseChanged) {
                            GameState.graphics.setColor(GameState.bgColor);
                            Renderer.resetClip();
                            GameState.graphics.fillRect(0, Viewport.top, 320, Viewport.height);
                            GameState.drawHud();
                            Renderer.flushFrame();
                            GameState.showPrompt(136, true);
                            GameState.phaseChanged = false;
                        }
                        if (GameState.keyStates[15] == 1 || GameState.keyStates[18] == 1 || GameState.keyStates[6] == 1) {
                            GameState.phase++;
                            GameState.phaseTime = System.currentTimeMillis();
                            GameState.phaseChanged = true;
                        }
                        break;

                    // Succeeds on a key press within 5 s, skipping to phase 26 with a new
                    // phaseTime. After 5 s, phase 25 (prompt 143) returns here.
                    case 24:
                        GameState.tickPhase();
                        if ((GameState.keyStates[15] == 1 || GameState.keyStates[18] == 1 || GameState.keyStates[6] == 1) && System.currentTimeMillis() - GameState.phaseTime < 5000L) {
                            GameState.phase += 2;
                            GameState.phaseTime = System.currentTimeMillis();
                        } else if (System.currentTimeMillis() - GameState.phaseTime > 5000L)
                            GameState.phase++;
                        break;

                    case 25:
                        if (GameState.phaseChanged) {
                            GameState.graphics.setColor(GameState.bgColor);
                            Renderer.resetClip();
                            GameState.graphics.fillRect(0, Viewport.top, 320, Viewport.height);
                            GameState.drawHud();
                            Renderer.flushFrame();
                            GameState.showPrompt(143, true);
                            GameState.phaseChanged = false;
                        }
                        if (GameState.keyStates[15] == 1 || GameState.keyStates[18] == 1 || GameState.keyStates[6] == 1) {
                            GameState.phase--;
                            GameState.phaseTime = System.currentTimeMillis();
                            GameState.phaseChanged = true;
                        }
                        break;

                    // A timed phase of 5 s.
                    case 26:
                        GameState.tickPhase();
                        if (System.currentTimeMillis() - GameState.phaseTime > 5000L)
                            GameState.phase++;
                        break;

                    case 27:
                        if (GameState.phaseChanged) {
                            GameState.graphics.setColor(GameState.bgColor);
                            Renderer.resetClip();
                            GameState.graphics.fillRect(0, Viewport.top, 320, Viewport.height);
                            GameState.drawHud();
                            Renderer.flushFrame();
                            GameState.showPrompt(137, true);
                            GameState.phaseChanged = false;
                        }
                        if (GameState.keyStates[15] == 1 || GameState.keyStates[18] == 1 || GameState.keyStates[6] == 1) {
                            GameState.phase++;
                            GameState.phaseTime = System.currentTimeMillis();
                            GameState.phaseChanged = true;
                        }
                        break;

                    // Succeeds when speed reaches 4096 within 6 s. Otherwise phase 29 (prompt 144)
                    // returns here.
                    case 28:
                        GameState.tickPhase();
                        if (GameState.speed == 4096 && System.currentTimeMillis() - GameState.phaseTime < 6000L)
                            GameState.phase += 2;
                        else if (System.currentTimeMillis() - GameState.phaseTime > 6000L)
                            GameState.phase++;
                        break;

                    case 29:
                        if (GameState.phaseChanged) {
                            GameState.graphics.setColor(GameState.bgColor);
                            Renderer.resetClip();
                            GameState.graphics.fillRect(0, Viewport.top, 320, Viewport.height);
                            GameState.drawHud();
                            Renderer.flushFrame();
                            GameState.showPrompt(144, true);
                            GameState.phaseChanged = false;
                        }
                        if (GameState.keyStates[15] == 1 || GameState.keyStates[18] == 1 || GameState.keyStates[6] == 1) {
                            GameState.phase--;
                            GameState.phaseTime = System.currentTimeMillis();
                            GameState.phaseChanged = true;
                        }
                        break;

                    case 30:
                        if (GameState.phaseChanged) {
                            GameState.graphics.setColor(GameState.bgColor);
                            Renderer.resetClip();
                            GameState.graphics.fillRect(0, Viewport.top, 320, Viewport.height);
                            GameState.drawHud();
                            Renderer.flushFrame();
                            GameState.showPrompt(138, true);
                            GameState.phaseChanged = false;
                        }
                        if (GameState.keyStates[15] == 1 || GameState.keyStates[18] == 1 || GameState.keyStates[6] == 1) {
                            GameState.phase++;
                            GameState.phaseChanged = true;
                        }
                        break;

                    case 31:
                        if (GameState.phaseChanged) {
                            GameState.graphics.setColor(GameState.bgColor);
                            Renderer.resetClip();
                            GameState.graphics.fillRect(0, Viewport.top, 320, Viewport.height);
                            GameState.drawHud();
                            Renderer.flushFrame();
                            GameState.showPrompt(139, true);
                            GameState.phaseChanged = false;
                        }
                        if (GameState.keyStates[15] == 1 || GameState.keyStates[18] == 1 || GameState.keyStates[6] == 1) {
                            GameState.phase++;
                            GameState.phaseTime = System.currentTimeMillis();
                            GameState.phaseChanged = true;
                        }
                        break;

                    // The same key test as phase 24, with a 6 s window. Phase 33 (prompt 145)
                    // returns here.
                    case 32:
                        GameState.tickPhase();
                        if ((GameState.keyStates[15] == 1 || GameState.keyStates[18] == 1 || GameState.keyStates[6] == 1) && System.currentTimeMillis() - GameState.phaseTime < 6000L)
                            GameState.phase += 2;
                        else if (System.currentTimeMillis() - GameState.phaseTime > 6000L)
                            GameState.phase++;
                        break;

                    case 33:
                        if (GameState.phaseChanged) {
                            GameState.graphics.setColor(GameState.bgColor);
                            Renderer.resetClip();
                            GameState.graphics.fillRect(0, Viewport.top, 320, Viewport.height);
                            GameState.drawHud();
                            Renderer.flushFrame();
                            GameState.showPrompt(145, true);
                            GameState.phaseChanged = false;
                        }
                        if (GameState.keyStates[15] == 1 || GameState.keyStates[18] == 1 || GameState.keyStates[6] == 1) {
                            GameState.phase--;
                            GameState.phaseTime = System.currentTimeMillis();
                            GameState.phaseChanged = true;
                        }
                        break;

                    // A timed phase of 6 s before the final prompts.
                    case 34:
                        GameState.tickPhase();
                        if (System.currentTimeMillis() - GameState.phaseTime > 6000L)
                            GameState.phase++;
                        break;

                    case 35:
                        if (GameState.phaseChanged) {
                            GameState.graphics.setColor(GameState.bgColor);
                            Renderer.resetClip();
                            GameState.graphics.fillRect(0, Viewport.top, 320, Viewport.height);
                            GameState.drawHud();
                            Renderer.flushFrame();
                            GameState.showPrompt(140, true);
                            GameState.phaseChanged = false;
                        }
                        if (GameState.keyStates[15] == 1 || GameState.keyStates[18] == 1 || GameState.keyStates[6] == 1) {
                            GameState.phase++;
                            GameState.phaseChanged = true;
                        }
                        break;

                    // Prompt 141 ends the flow: levelEnded is set and state 43 takes the
                    // special-mode exit.
                    case 36:
                        if (GameState.phaseChanged) {
                            GameState.graphics.setColor(GameState.bgColor);
                            Renderer.resetClip();
                            GameState.graphics.fillRect(0, Viewport.top, 320, Viewport.height);
                            GameState.drawHud();
                            Renderer.flushFrame();
                            GameState.showPrompt(141, true);
                            GameState.phaseChanged = false;
                        }
                        if (GameState.keyStates[15] == 1 || GameState.keyStates[18] == 1 || GameState.keyStates[6] == 1) {
                            GameState.levelEnded = true;
                            Navigator.setState(43);
                        }
                        break;

                    // Prompt 146 ends the flow the same way.
                    case 37:
                        if (GameState.phaseChanged) {
                            GameState.graphics.setColor(GameState.bgColor);
                            Renderer.resetClip();
                            GameState.graphics.fillRect(0, Viewport.top, 320, Viewport.height);
                            GameState.drawHud();
                            Renderer.flushFrame();
                            GameState.showPrompt(146, true);
                            GameState.phaseChanged = false;
                        }
                        if (GameState.keyStates[15] == 1 || GameState.keyStates[18] == 1 || GameState.keyStates[6] == 1) {
                            GameState.levelEnded = true;
                            Navigator.setState(43);
                        }
                        break;

                    default:
                        break;
                }
                break;

            case 60:
                // Choice 0 re-enters setup in 41 with isSpecial and specialRetry set, so case 43
                // later routes to 22. Other choices clear specialActive and return to navigation
                // node 0.
                if (GameScreens.showDialog(1)) {
                    if (GameState.selection[1] == 0) {
                        GameState.isSpecial = true;
                        GameState.specialRetry = true;
                        GameState.specialActive = false;
                        Navigator.clearScreen();
                        Navigator.setState(41);
                        break;
                    }
                    GameState.specialActive = false;
                    Navigator.clearScreen();
                    GameScreens.moveToNode(0);
                }
                break;

            case 61:
                GameState.gameMode = 1;
                startCareer(1);
                break;

            case 62:
                openCareer(1);
                break;

            case 63:
                updateShop();
                break;

            default:
                break;
        }
        // Counts every tick that returns normally, including ticks of states that have no case.
        GameState.updateCount++;
    }
}
