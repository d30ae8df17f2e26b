/**
 * Turns touch input into the key presses a key-driven game expects, for the menu layouts listed in
 * update(). The three touch callbacks only record the latest point and a mode (1 from a press, 2
 * from a release, 0 from a move), and on screen 6 they also pass it straight to TouchHandler; the
 * real work happens in update(). On each call update() releases keys sent on the previous call,
 * maps the game's screen to a layout, rebuilds the static buttons table and the rects list when
 * the layout changes, and tests the recorded point against both. Rect hits write the chosen row
 * into GameState through storeSelection and, on a tap, send the rect's key either at once or after
 * a short flash that later update() calls count down. Buttons, flash state and the game reference
 * are static and shared, while the rects list and touch point belong to the single instance that
 * getInstance creates.
 */
final class TouchMenu {
   /**
    * Set true whenever a key is forwarded to the game or the layout changes; nothing in this class
    * sets it back to false.
    */
   public static boolean needsRedraw = false;
   /**
    * Layout number the current buttons and rects were built for; it starts at -1 so the first
    * update() always counts as a change.
    */
   private int screenId = -1;
   private int focusIndex = -1;
   private int focusSubIndex = -1;
   /**
    * True during the update() in which the layout changed; each switch case rebuilds when this or
    * forceRedraw is set.
    */
   private boolean screenChanged = true;
   /**
    * One flag per entry of buttons, marking a button whose key-down was sent, so the next update()
    * that is not flashing sends its key-up and clears the flag.
    */
   private boolean[] buttonPressed = new boolean[14];
   /**
    * True from a rect tap with animFrames above 0 until flashTicks runs out; during that time the
    * tapped key is held back.
    */
   public static boolean flashing = false;
   /**
    * Ticks left in the flash, counted down by update(); its parity drives isFlashOn().
    */
   private static int flashTicks = -1;
   /**
    * Flash length a rect tap uses, chosen by the layout: 6 for most row layouts, 0 for the choice
    * rows of layout 28 so those taps send their key at once.
    */
   private static int animFrames = 0;
   /**
    * Key of the tapped rect, sent when the flash ends.
    */
   private static int flashKey = -1;
   /**
    * Makes the current case rebuild its layout on the next update() without a screen change; only
    * cases 28 and 31 set it, and both clear rectCount before adding rects, so a rebuild does not
    * stack copies.
    */
   private boolean forceRedraw = false;
   /**
    * Number of valid tap areas in rects, which holds up to 100 of them packed five ints each: x,
    * y, width, height, key.
    */
   private int rectCount;
   private int[] rects = new int[500];
   /**
    * Last rect a move passed over, so the hover sound plays only when a move enters a different
    * rect; resetState does not clear it, so it carries across screens.
    */
   private static int lastHitIndex = -1;
   /**
    * True while the recorded point sits on a rect under a move or release; isFlashOn() reports it
    * as well.
    */
   private static boolean touchHeld = false;
   private int[] pendingValues = new int[60];
   private int pageIndex = 0;
   private int rawValue = -9999;
   private boolean drawPending = false;
   /**
    * These two say whether updateNavButtons shows button 12 and button 13; setButtonFlags sets
    * both and a layout change clears them.
    */
   private boolean showBackButton = false;
   private boolean showNextButton = false;
   /**
    * Set by layouts 49 and 52 to move button 13 to the top-left corner; it stays set across later
    * layouts until updateNavButtons runs with showNextButton false.
    */
   private boolean pendingConfirm = false;
   /**
    * The choiceCount seen at the last check in layout 28, so a change in the number of choices
    * triggers a rebuild.
    */
   private int lastChoiceCount = 0;
   /**
    * Receives every forwarded key; set by the constructor, which only getInstance calls.
    */
   private static GameState game;
   private static TouchMenu instance;
   /**
    * Latest touch point and mode; -9999 and mode -1 mean none, and mode -1 makes updateButtons and
    * hitTestRect skip their work. The point stays until resetState runs, so a move or release that
    * nothing takes keeps being tested on every update().
    */
   private int touchX = -9999;
   private int touchY = -9999;
   private int touchMode = -1;
   // Each entry: x, y, width, height, key code, state (0 off, 1 shown, 2 held), trigger mode
   private static int[][] buttons = new int[][]{
      {-1, -1, -1, -1, 48, 0, 0},
      {-1, -1, -1, -1, 49, 0, 0},
      {-1, -1, -1, -1, 50, 0, 0},
      {-1, -1, -1, -1, 51, 0, 0},
      {-1, -1, -1, -1, 52, 0, 0},
      {-1, -1, -1, -1, 53, 0, 0},
      {-1, -1, -1, -1, 54, 0, 0},
      {-1, -1, -1, -1, 55, 0, 0},
      {-1, -1, -1, -1, 56, 0, 0},
      {-1, -1, -1, -1, 57, 0, 0},
      {-1, -1, -1, -1, 35, 0, 0},
      {-1, -1, -1, -1, 42, 0, 0},
      {-1, -1, -1, -1, 21, 0, 0},
      {-1, -1, -1, -1, 22, 0, 0}
   };

   /**
    * Records a release as mode 2; on screen 6 the point also goes to TouchHandler at once, and
    * update() still tests the recorded point as on any other screen.
    */
   final void onTouchRelease(int x, int y) {
      int[] point = makePoint(x, y);
      this.touchX = point[0];
      this.touchY = point[1];
      this.touchMode = 2;
      if (GameState.screen == 6) {
         TouchHandler.pointerReleased(this.touchX, this.touchY);
      }
   }

   /**
    * Records a press as mode 1; in updateButtons and hitTestRect this is the mode that sends keys
    * for trigger mode 1 buttons and for rect taps.
    */
   final void onTouchPress(int x, int y) {
      int[] point = makePoint(x, y);
      this.touchX = point[0];
      this.touchY = point[1];
      this.touchMode = 1;
      if (GameState.screen == 6) {
         TouchHandler.pointerPressed(this.touchX, this.touchY);
      }
   }

   /**
    * Records a move as mode 0; moves are what let hitTestRect select a row and play the hover
    * sound before any tap.
    */
   final void onTouchMove(int x, int y) {
      int[] point = makePoint(x, y);
      this.touchX = point[0];
      this.touchY = point[1];
      this.touchMode = 0;
      if (GameState.screen == 6) {
         TouchHandler.pointerMoved(this.touchX, this.touchY);
      }
   }

   /**
    * Sends a key-down to the game and asks for a redraw; game is set by getInstance, which must
    * have run first.
    */
   private static void forwardKeyDown(int key) {
      needsRedraw = true;
      game.keyPressed(key);
   }

   /**
    * Key-up counterpart of forwardKeyDown, used when a marked button is released on the next
    * update() or a mode 0 button is left.
    */
   private static void forwardKeyUp(int key) {
      needsRedraw = true;
      game.keyReleased(key);
   }

   /**
    * Writes a rect index into the GameState slot the current screen uses. It switches on
    * GameState.screen itself, not the mapped layout, so screen 55 falls to the default slot 0
    * although it shares layout 26. Rows are 0-based, while dialog choices are stored 1-based: the
    * second dialog row gives dialogChoice 2.
    */
   private static void storeSelection(int value) {
      switch (GameState.screen) {
         case 16:
            GameState.selection[0] = value;
            GameState.selectionMade[0] = true;
            break;
         case 17:
         case 18:
         case 19:
         case 46:
         case 47:
            GameState.selection[1] = value;
            GameState.selectionMade[1] = true;
            break;
         case 23:
            // Screen 23 writes into whichever slot selectionSlot names, with its flag.
            GameState.selection[GameState.selectionSlot] = value;
            GameState.selectionMade[GameState.selectionSlot] = true;
            break;
         // Screen 26 stores into slot 3 without setting a selectionMade flag.
         case 26:
            GameState.selection[3] = value;
            break;
         case 28:
            // In a dialog the row becomes a 1-based choice; otherwise it goes into the slot after
            // selectionSlot, but only when the option chosen in the current slot has kind 2.
            if (GameState.dialogActive) {
               GameState.dialogChoice = value + 1;
            } else if (GameState.optionKind[GameState.selection[GameState.selectionSlot]] == 2) {
               GameState.selection[GameState.selectionSlot + 1] = value;
            }
            break;
         // Screen 31 stores only dialog choices here; its other taps are written by hitTestRect.
         case 31:
            if (GameState.dialogActive) {
               GameState.dialogChoice = value + 1;
            }
            break;
         case 35:
            GameState.selection[2] = value;
            GameState.selectionMade[2] = true;
            break;
         // Screen 45 sets optionSelected rather than a selectionMade flag.
         case 45:
            GameState.selection[0] = value;
            GameState.optionSelected = true;
            break;
         default:
            GameState.selection[0] = value;
            GameState.selectionMade[0] = true;
      }
   }

   private static int[] makePoint(int x, int y) {
      return new int[]{x, y};
   }

   /**
    * During a flash this is true on odd counts: animFrames 6 gives counts 5, 4, 3, 2, 1, 0 on the
    * following updates, so it is on at 5, 3 and 1. It is also true whenever touchHeld is set.
    */
   public static boolean isFlashOn() {
      return flashing && flashTicks % 2 != 0 || touchHeld;
   }

   /**
    * Drops the recorded touch so it is not handled again and cancels any flash; lastHitIndex,
    * touchHeld and button states are left as they are.
    */
   private void resetState() {
      this.touchX = -9999;
      this.touchY = -9999;
      this.touchMode = -1;
      flashing = false;
      flashTicks = -1;
      animFrames = 0;
      flashKey = -1;
   }

   public final void update() {
      // Worked case: a tap sets flashTicks to 6; the seventh following update() takes it to -1,
      // sends the key-down and marks the button with that key, and the update() after that sends
      // the key-up.
      if (flashing) {
         if (--flashTicks < 0) {
            flashing = false;
            forwardKeyDown(flashKey);
            this.markButtonPressed(flashKey);
         }
      } else {
         // Keys whose down was sent last time get their up now; touchMode is cleared too, so the
         // touch that led to the key press is not tested again.
         for (int i = 0; i < buttonPressed.length; i++) {
            if (buttonPressed[i]) {
               forwardKeyUp(buttons[i][4]);
               touchMode = -1;
               buttonPressed[i] = false;
            }
         }

         // Several screens share the layout of screen 15 or 26
         int newScreen;
         // Screens 36 to 39, 54, 58 and 59 use layout 15, screen 55 uses layout 26, and each other
         // screen is its own layout.
         if (GameState.screen != 15
            && GameState.screen != 37
            && GameState.screen != 38
            && GameState.screen != 39
            && GameState.screen != 36
            && GameState.screen != 54
            && GameState.screen != 58
            && GameState.screen != 59) {
            if (GameState.screen != 26 && GameState.screen != 55) {
               newScreen = GameState.screen;
            } else {
               newScreen = 26;
            }
         } else {
            newScreen = 15;
         }

         boolean changed = false;
         if (newScreen != this.screenId) {
            this.screenId = newScreen;
            changed = true;
         }

         // The focus indices count as a change when they are not -1, and are set back to -1 here.
         if (-1 != this.focusIndex) {
            this.focusIndex = -1;
            changed = true;
         }

         if (-1 != this.focusSubIndex) {
            this.focusSubIndex = -1;
            changed = true;
         }

         screenChanged = changed;

         // A layout change starts from empty: no touch, no flash, no rects, no nav flags and every
         // button off, so each case only adds what it shows.
         if (screenChanged) {
            this.resetState();
            this.rectCount = 0;
            this.pageIndex = 0;
            needsRedraw = true;
            this.setButtonFlags(false, false);
            this.resetAllButtons();
         }

         // A layout without a case keeps no buttons or rects after a change, so the tests after
         // the switch find nothing.
         switch (screenId) {
            case 14:
               if (screenChanged || forceRedraw) {
                  forceRedraw = false;
                  // Key 53 is the key of button 5, so after a tap markButtonPressed marks button 5
                  // and the following update() releases that key.
                  this.addRect(95, 127, 210, 38, 53);
                  this.addRect(95, 165, 210, 38, 53);
                  animFrames = 6;
                  this.updateNavButtons();
               }

               this.updateButtons(this.touchX, this.touchY);
               this.hitTestRect(this.touchX, this.touchY);
               if (drawPending) {
                  drawPending = false;
               }
               break;
            case 15:
               if (screenChanged || forceRedraw) {
                  forceRedraw = false;
                  // The whole 480 by 320 area is one trigger mode 0 button on key 53: a release or
                  // move anywhere sends the key-down once, and the key-up follows on a press.
                  this.setButton(5, 0, 0, 480, 320, 0);
                  this.updateNavButtons();
               }

               this.updateButtons(this.touchX, this.touchY);
               if (drawPending) {
                  drawPending = false;
               }
               break;
            case 16:
               if (screenChanged || forceRedraw) {
                  forceRedraw = false;
                  this.setButtonFlags(true, false);
                  this.setButton(4, 0, 54, 55, 38, 1);
                  this.setButton(6, 0, 92, 55, 38, 1);
                  // Special type 3 menu: one 28-high row per special entry every 50 pixels from y
                  // 60. Otherwise rows are 33 high every 50 pixels, from y 81 for the alternative
                  // list or 100 for the normal one; the third normal row starts at 100 + 2 * 50 =
                  // 200.
                  if (GameState.specialMenuEnabled && GameState.specialMenu && GameState.specialMenuType == 3) {
                     for (int i = 0; i < GameState.specialEntries.length; i++) {
                        this.addRect(225, 60 + i * 50, 205, 28, 53);
                     }
                  } else {
                     for (int i = 0;
                        i < (GameState.specialMenu ? GameState.altEntries.length : GameState.entries.length);
                        i++
                     ) {
                        this.addRect(225, (GameState.specialMenu ? 81 : 100) + i * 50, 205, 33, 53);
                     }
                  }

                  animFrames = 6;
                  this.updateNavButtons();
               }

               this.updateButtons(this.touchX, this.touchY);
               this.hitTestRect(this.touchX, this.touchY);
               if (drawPending) {
                  drawPending = false;
               }
               break;
            case 17:
               if (screenChanged || forceRedraw) {
                  forceRedraw = false;
                  this.addRect(137, 142, 205, 38, 53);
                  this.addRect(137, 180, 205, 38, 53);
                  animFrames = 6;
                  this.updateNavButtons();
               }

               // No updateButtons call here; the buttons are still tested after the switch.
               this.hitTestRect(this.touchX, this.touchY);
               if (drawPending) {
                  drawPending = false;
               }
               break;
            case 18:
               if (screenChanged || forceRedraw) {
                  forceRedraw = false;
                  this.setButtonFlags(true, false);
                  this.addRect(230, 102, 205, 40, 53);
                  this.addRect(230, 142, 205, 40, 53);
                  this.addRect(230, 182, 205, 40, 53);
                  animFrames = 6;
                  this.updateNavButtons();
               }

               this.updateButtons(this.touchX, this.touchY);
               this.hitTestRect(this.touchX, this.touchY);
               if (drawPending) {
                  drawPending = false;
               }
               break;
            case 19:
               if (screenChanged || forceRedraw) {
                  forceRedraw = false;
                  this.setButtonFlags(true, false);
                  // With the extra entry there are four rows at x 230 from y 72, every 40; without
                  // it two rows at x 190 and a third at x 230, y 152.
                  if (GameState.extraEntry) {
                     this.addRect(230, 72, 205, 40, 53);
                     this.addRect(230, 112, 205, 40, 53);
                     this.addRect(230, 152, 205, 40, 53);
                     this.addRect(230, 192, 205, 40, 53);
                  } else {
                     this.addRect(190, 80, 205, 40, 53);
                     this.addRect(190, 120, 205, 40, 53);
                     this.addRect(230, 152, 205, 40, 53);
                  }

                  animFrames = 6;
                  this.updateNavButtons();
               }

               this.updateButtons(this.touchX, this.touchY);
               this.hitTestRect(this.touchX, this.touchY);
               if (drawPending) {
                  drawPending = false;
               }
               break;
            case 20:
               if (screenChanged || forceRedraw) {
                  forceRedraw = false;
                  this.setButtonFlags(true, false);
                  // Arrow buttons in trigger mode 1: a press on one sends its table key at once,
                  // and the next update() releases it.
                  this.setButton(4, 0, 132, 50, 50, 1);
                  this.setButton(6, 430, 132, 50, 50, 1);
                  this.updateNavButtons();
               }

               this.updateButtons(this.touchX, this.touchY);
               if (drawPending) {
                  drawPending = false;
               }
               break;
            case 21:
               if (screenChanged || forceRedraw) {
                  forceRedraw = false;
                  this.setButtonFlags(true, false);
                  this.setButton(4, 0, 132, 50, 50, 1);
                  this.setButton(6, 430, 132, 50, 50, 1);
                  this.updateNavButtons();
               }

               this.updateButtons(this.touchX, this.touchY);
               if (drawPending) {
                  drawPending = false;
               }
               break;
            case 23:
               if (screenChanged || forceRedraw) {
                  forceRedraw = false;
                  this.setButtonFlags(true, false);
                  this.addRect(230, 38, 202, 48, 53);
                  this.addRect(230, 86, 202, 48, 53);
                  this.addRect(230, 134, 202, 48, 53);
                  this.addRect(230, 182, 202, 48, 53);
                  animFrames = 6;
                  this.updateNavButtons();
               }

               this.updateButtons(this.touchX, this.touchY);
               this.hitTestRect(this.touchX, this.touchY);
               if (drawPending) {
                  drawPending = false;
               }
               break;
            case 24:
               if (screenChanged || forceRedraw) {
                  forceRedraw = false;
                  this.setButtonFlags(true, false);
                  this.setButton(4, 162, 97, 40, 40, 1);
                  this.setButton(6, 435, 97, 40, 40, 1);
                  this.updateNavButtons();
               }

               this.updateButtons(this.touchX, this.touchY);
               this.hitTestRect(this.touchX, this.touchY);
               if (drawPending) {
                  drawPending = false;
               }
               break;
            case 26:
               if (screenChanged || forceRedraw) {
                  forceRedraw = false;
                  this.setButtonFlags(true, true);
                  this.setButton(4, 0, 87, 40, 40, 1);
                  this.setButton(6, 118, 87, 40, 40, 1);
                  this.updateNavButtons();
               }

               this.updateButtons(this.touchX, this.touchY);
               if (drawPending) {
                  drawPending = false;
               }
               break;
            case 27:
               if (screenChanged || forceRedraw) {
                  forceRedraw = false;
                  this.setButtonFlags(true, true);
                  // Buttons 2 and 8 place the arrows above and below each other at x 163, instead
                  // of side by side.
                  this.setButton(2, 163, 47, 40, 40, 1);
                  this.setButton(8, 163, 171, 40, 40, 1);
                  this.updateNavButtons();
               }

               this.updateButtons(this.touchX, this.touchY);
               if (drawPending) {
                  drawPending = false;
               }
               break;
            case 28:
               if (screenChanged || forceRedraw) {
                  forceRedraw = false;
                  this.setButtonFlags(true, true);
                  // Outside a dialog the side arrows appear unless hidden, plus button 5 in
                  // trigger mode 1; inside a dialog no buttons are set, and the per-tick reset
                  // below keeps them off.
                  if (!GameState.dialogActive) {
                     if (!GameState.arrowsHidden) {
                        this.setButton(4, 0, 48, 40, 40, 1);
                        this.setButton(6, 118, 48, 40, 40, 1);
                     }

                     this.setButton(5, 24, 212, 153, 78, 1);
                  }

                  // Cleared here because this case can rebuild without a screen change.
                  this.rectCount = 0;
                  if (!GameState.dialogActive) {
                     // Choice rows are 33 by 27 at x 165, from y 60 with four choices and 88
                     // otherwise; the second of four starts at 60 + 27 = 87. Their key -9999
                     // matches no button, so a tap sends it at once (animFrames 0) and
                     // markButtonPressed marks nothing.
                     for (int i = 0; i < GameState.choiceCount; i++) {
                        this.addRect(
                           165,
                           (GameState.choiceCount == 4 ? 60 : 88) + i * 27,
                           33,
                           27,
                           -9999
                        );
                        animFrames = 0;
                     }
                  } else {
                     this.addRect(135, 118, 212, 40, 53);
                     this.addRect(135, 158, 212, 40, 53);
                     animFrames = 6;
                  }

                  this.updateNavButtons();
               }

               // While a dialog is up the layout is rebuilt on every update() and all buttons are
               // turned off each time; a change in choiceCount triggers one rebuild, with buttons
               // off until it runs.
               if (GameState.dialogActive || this.lastChoiceCount != GameState.choiceCount) {
                  this.forceRedraw = true;
                  this.resetAllButtons();
                  this.lastChoiceCount = GameState.choiceCount;
               }

               // Rects are tested before buttons here, unlike most layouts.
               this.hitTestRect(this.touchX, this.touchY);
               this.updateButtons(this.touchX, this.touchY);
               if (drawPending) {
                  drawPending = false;
               }
               break;
            case 30:
               if (screenChanged || forceRedraw) {
                  forceRedraw = false;
                  this.setButtonFlags(true, true);
                  this.setButton(4, 165, 54, 40, 40, 1);
                  this.setButton(6, 353, 54, 40, 40, 1);
                  // Only the arrows and nav buttons; rectCount is cleared because this layout uses
                  // no rows.
                  this.rectCount = 0;
                  this.updateNavButtons();
               }

               this.updateButtons(this.touchX, this.touchY);
               if (drawPending) {
                  drawPending = false;
               }
               break;
            case 31:
               if (screenChanged || forceRedraw) {
                  forceRedraw = false;
                  // In a dialog the nav buttons are hidden and two confirm rows with a flash are
                  // used instead of the arrows.
                  if (!GameState.dialogActive) {
                     this.setButtonFlags(true, true);
                     this.setButton(4, 160, 84, 40, 40, 1);
                     this.setButton(6, 353, 84, 40, 40, 1);
                  } else {
                     this.setButtonFlags(false, false);
                  }

                  this.rectCount = 0;
                  if (GameState.dialogActive) {
                     this.rectCount = 0;
                     this.addRect(135, 118, 212, 40, 53);
                     this.addRect(135, 158, 212, 40, 53);
                     animFrames = 6;
                  }

                  this.updateNavButtons();
               }

               // Same per-tick rebuild as layout 28 while the dialog is up.
               if (GameState.dialogActive) {
                  this.forceRedraw = true;
                  this.resetAllButtons();
               }

               this.updateButtons(this.touchX, this.touchY);
               this.hitTestRect(this.touchX, this.touchY);
               if (drawPending) {
                  drawPending = false;
               }
               break;
            case 35:
               if (screenChanged || forceRedraw) {
                  forceRedraw = false;
                  this.addRect(127, 140, 219, 38, 53);
                  this.addRect(127, 178, 219, 38, 53);
                  animFrames = 6;
                  this.updateNavButtons();
               }

               this.updateButtons(this.touchX, this.touchY);
               this.hitTestRect(this.touchX, this.touchY);
               if (drawPending) {
                  drawPending = false;
               }
               break;
            case 45:
               if (screenChanged || forceRedraw) {
                  forceRedraw = false;
                  this.addRect(137, 76, 205, 34, 53);
                  this.addRect(137, 110, 205, 34, 53);
                  this.addRect(137, 144, 205, 34, 53);
                  this.addRect(137, 178, 205, 34, 53);
                  this.addRect(137, 212, 205, 34, 53);
                  this.addRect(137, 246, 205, 34, 53);
                  animFrames = 6;
                  this.updateNavButtons();
               }

               this.hitTestRect(this.touchX, this.touchY);
               if (drawPending) {
                  drawPending = false;
               }
               break;
            case 46:
               if (screenChanged || forceRedraw) {
                  forceRedraw = false;
                  this.addRect(127, 132, 219, 38, 53);
                  this.addRect(127, 170, 219, 38, 53);
                  animFrames = 6;
                  this.updateNavButtons();
               }

               this.updateButtons(this.touchX, this.touchY);
               this.hitTestRect(this.touchX, this.touchY);
               if (drawPending) {
                  drawPending = false;
               }
               break;
            case 47:
               if (screenChanged || forceRedraw) {
                  forceRedraw = false;
                  this.addRect(127, 132, 219, 38, 53);
                  this.addRect(127, 170, 219, 38, 53);
                  animFrames = 6;
                  this.updateNavButtons();
               }

               this.updateButtons(this.touchX, this.touchY);
               this.hitTestRect(this.touchX, this.touchY);
               if (drawPending) {
                  drawPending = false;
               }
               break;
            case 48:
               if (screenChanged || forceRedraw) {
                  forceRedraw = false;
                  this.setButtonFlags(true, false);
                  this.setButton(4, 0, 132, 50, 50, 1);
                  this.setButton(6, 430, 132, 50, 50, 1);
                  this.updateNavButtons();
               }

               this.updateButtons(this.touchX, this.touchY);
               if (drawPending) {
                  drawPending = false;
               }
               break;
            case 49:
               if (screenChanged || forceRedraw) {
                  forceRedraw = false;
                  // Four trigger mode 0 buttons: buttons 4 and 6 split the area below y 47 into
                  // left and right halves, and buttons 8 and 5 sit near the bottom; pendingConfirm
                  // puts button 13 in the top-left corner.
                  this.pendingConfirm = true;
                  this.setButtonFlags(false, true);
                  this.setButton(4, 0, 47, 240, 193, 0);
                  this.setButton(6, 240, 47, 240, 193, 0);
                  this.setButton(8, 60, 258, 56, 45, 0);
                  this.setButton(5, 360, 247, 60, 60, 0);
                  this.updateNavButtons();
               }

               this.updateButtons(this.touchX, this.touchY);
               if (drawPending) {
                  drawPending = false;
               }
               break;
            case 52:
               if (screenChanged || forceRedraw) {
                  forceRedraw = false;
                  this.pendingConfirm = true;
                  this.setButtonFlags(false, true);
                  // Only the nav buttons are set up here, with button 13 in the top-left corner.
                  this.updateNavButtons();
               }

               this.updateButtons(this.touchX, this.touchY);
               if (drawPending) {
                  drawPending = false;
               }
               break;
            default:
               break;
         }

         // Both tests run again for every layout, including those without a case; a touch taken in
         // the case already has touchMode -1, so only a move or release that nothing took is
         // tested twice.
         this.updateButtons(this.touchX, this.touchY);
         this.hitTestRect(this.touchX, this.touchY);
      }
   }

   /**
    * Marks the first button whose key equals key, for release on the next update(); a key no
    * button has, such as -9999, marks nothing.
    */
   private void markButtonPressed(int key) {
      for (int i = 0; i < buttons.length; i++) {
         if (buttons[i][4] == key) {
            buttonPressed[i] = true;
            break;
         }
      }
   }

   /**
    * State 0 turns a button off, so updateButtons skips it.
    */
   private static void resetButtonState(int index) {
      buttons[index][5] = 0;
   }

   /**
    * Places a button and turns it on (state 1) with the given trigger mode; the key code in slot 4
    * is left as it is.
    */
   private static void setButton(int index, int x, int y, int w, int h, int mode) {
      buttons[index][0] = x;
      buttons[index][1] = y;
      buttons[index][2] = w;
      buttons[index][3] = h;
      buttons[index][5] = 1;
      buttons[index][6] = mode;
   }

   private void addButton(int index, int x, int y, int w, int h) {
      setButton(index, x, y, w, h, 1);
   }

   /**
    * Edges count as inside: button 12 at 425, 290 with size 55 by 30 takes x 425 to 480 and y 290
    * to 320, while rects in hitTestRect exclude their right and bottom edges.
    */
   private static boolean hitsButton(int index, int x, int y) {
      return x < buttons[index][0]
            || x > buttons[index][0] + buttons[index][2]
            || y < buttons[index][1]
            || y > buttons[index][1] + buttons[index][3]
         ? false
         : true;
   }

   private void resetAllButtons() {
      for (int i = 0; i < buttons.length; i++) {
         resetButtonState(i);
      }
   }

   /**
    * Walks every button that is on and acts by its trigger mode and the recorded touchMode. Once
    * one button takes the touch, resetState sets touchMode to -1, and later buttons in the loop
    * only fall back to state 1.
    */
   private void updateButtons(int x, int y) {
      if (touchMode != -1) {
         for (int i = 0; i < buttons.length; i++) {
            int mode = buttons[i][6];
            boolean enabled = buttons[i][5] > 0;
            if (enabled) {
               switch (mode) {
                  // Mode 0: a move or release over it sends the key-down once, on entering state
                  // 2; leaving it sends the key-up; touchMode 1 over it sends the key-up and takes
                  // the touch.
                  case 0:
                     if (hitsButton(i, x, y)) {
                        if (touchMode == 1) {
                           forwardKeyUp(buttons[i][4]);
                           touchMode = -1;
                           buttons[i][5] = 1;
                           resetState();
                        } else if (touchMode == 2 || touchMode == 0) {
                           if (buttons[i][5] != 2) {
                              forwardKeyDown(buttons[i][4]);
                           }
                           buttons[i][5] = 2;
                        }
                     } else {
                        if (buttons[i][5] == 2) {
                           forwardKeyUp(buttons[i][4]);
                        }
                        buttons[i][5] = 1;
                     }
                     break;
                  // Mode 1: touchMode 1 over it sends the key-down and takes the touch, with the
                  // key-up on the next update(); a move or release over it only sets state 2.
                  case 1:
                     if (hitsButton(i, x, y)) {
                        if (touchMode == 1) {
                           forwardKeyDown(buttons[i][4]);
                           resetState();
                           buttons[i][5] = 1;
                           markButtonPressed(buttons[i][4]);
                        } else if (touchMode == 2 || touchMode == 0) {
                           buttons[i][5] = 2;
                        }
                     } else {
                        buttons[i][5] = 1;
                     }
                     break;
                  // Mode 2: a release over it sends the key-down and takes the touch; resetState
                  // has then set touchMode to -1, so the check below leaves the state at 1 and
                  // only a move ends in state 2.
                  case 2:
                     if (hitsButton(i, x, y)) {
                        if (touchMode == 2) {
                           forwardKeyDown(buttons[i][4]);
                           resetState();
                           markButtonPressed(buttons[i][4]);
                           buttons[i][5] = 1;
                        }

                        if (touchMode == 2 || touchMode == 0) {
                           buttons[i][5] = 2;
                        }
                     } else {
                        buttons[i][5] = 1;
                     }
               }
            }
         }
      }
   }

   /**
    * True while a button is in state 2, which updateButtons sets when a move or release sits over
    * it.
    */
   public static boolean isButtonPressed(int index) {
      return buttons[index][5] == 2;
   }

   /**
    * Rects past the hundredth are dropped without notice, since rects holds 500 ints.
    */
   private void addRect(int x, int y, int w, int h, int key) {
      if (rectCount < 100) {
         int base = rectCount * 5;
         rects[base] = x;
         rects[base + 1] = y;
         rects[base + 2] = w;
         rects[base + 3] = h;
         rects[base + 4] = key;
         rectCount++;
      }
   }

   /**
    * Returns the first rect containing the point, or -1; with no recorded touch it returns -1 and
    * leaves touchHeld as it is.
    */
   private int hitTestRect(int x, int y) {
      if (touchMode == -1) {
         return -1;
      }
      int hit = -1;
      int offset = 0;

      for (int i = 0; i < rectCount; i++) {
         int rx = rects[offset];
         int ry = rects[offset + 1];
         int rw = rects[offset + 2];
         int rh = rects[offset + 3];
         offset += 5;
         if (x >= rx && y >= ry && x < rx + rw && y < ry + rh) {
            hit = i;
            break;
         }
      }

      // A move or release over a row selects it at once through storeSelection, before any tap.
      if (hit >= 0) {
         switch (touchMode) {
            case 0:
            case 2:
               touchHeld = true;
               storeSelection(hit);
               // The sound plays only for moves, and lastHitIndex follows moves only. A failure in
               // AudioManager is caught and dropped, so lastHitIndex is still updated.
               if (lastHitIndex != hit && touchMode == 0) {
                  try {
                     AudioManager.playSound(15, 1, 1);
                  } catch (Exception ignored) {
                  }

                  lastHitIndex = hit;
               }
               break;
            case 1:
               // touchMode 1 commits the row and sends its key.
               touchHeld = false;
               // Screen 31 stores non-dialog taps in the current slot, while storeSelection ignores
               // them for this screen. That is why it is handled here.
               if (GameState.screen == 31) {
                  if (GameState.dialogActive) {
                     GameState.dialogChoice = hit + 1;
                  } else {
                     GameState.selection[GameState.selectionSlot] = hit;
                     GameState.selectionMade[GameState.selectionSlot] = true;
                  }
               } else {
                  storeSelection(hit);
               }

               // With a flash, the key is sent later from update(). Without one, it is sent now
               // and released on the next update, and the touch ends so it is not sent again.
               if (animFrames > 0) {
                  flashing = true;
                  flashTicks = animFrames;
                  flashKey = rects[hit * 5 + 4];
               } else {
                  forwardKeyDown(rects[hit * 5 + 4]);
                  markButtonPressed(rects[hit * 5 + 4]);
                  resetState();
               }
               break;
         }
      }

      // Off every rect, the highlight that touchHeld gives isFlashOn() ends.
      if (hit < 0) {
         touchHeld = false;
      }

      return hit;
   }

   /**
    * Button 12 goes bottom-right and button 13 bottom-left, or top-left at 50 by 40 while
    * pendingConfirm is set; when pendingConfirm is set but showNextButton is not, button 13 is
    * turned off and pendingConfirm cleared.
    */
   private void updateNavButtons() {
      if (showBackButton) {
         addButton(12, 425, 290, 55, 30);
      } else {
         resetButtonState(12);
      }

      if (!pendingConfirm) {
         if (showNextButton) {
            addButton(13, 0, 290, 55, 30);
         } else {
            resetButtonState(13);
         }
      } else if (showNextButton) {
         addButton(13, 0, 0, 50, 40);
      } else {
         resetButtonState(13);
         pendingConfirm = false;
      }
   }

   private void setButtonFlags(boolean showBack, boolean showNext) {
      showBackButton = showBack;
      showNextButton = showNext;
   }

   /**
    * Only stores the game in the static field that forwardKeyDown and forwardKeyUp use.
    */
   private TouchMenu(GameState state) {
      game = state;
   }

   /**
    * Creates the instance on the first call only; later calls return it and ignore their argument.
    */
   public static TouchMenu getInstance(GameState state) {
      if (instance == null) {
         instance = new TouchMenu(state);
      }

      return instance;
   }
}
