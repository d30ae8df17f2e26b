/*
 * Draws the garage and career screens of a 480x320 game and keeps part of their state: a scrolling
 * track map built from geometry triangles, track markers coloured by event progress, gradient
 * frames and panels, a status bar with star count and money, a part-category carousel, a purchase
 * screen with stat comparison bars and a confirm popup, the sound question screens and a
 * starfield. Most state lives in GameState statics such as menuSelection, menuLevel, keyStates,
 * eventProgress, partState, installedParts and previewParts, which these methods read and change
 * every frame. The selection screen stores the chosen category in lastCategory, and the purchase
 * screen then lists and buys parts of that category. Race results flow through awardEventResult
 * into eventProgress and bonusFlags, which countStars, isUnlocked, the unlock methods and the map
 * markers read. Nearly all boxes and lines are built from fillGradient, either directly or through
 * drawGradientStrip.
 */
import java.util.Random;

import javax.microedition.lcdui.Graphics;

public final class GarageScreen extends GameState {
   /**
    * Maps a menu selection index to a track slot, e.g. selection 1 gives slot 3; the slot then
    * indexes garageLayout, trackSprites, trackInfo and eventProgress.
    */
   static int[] slotOrder = {0, 3, 5, 1, 2, 4};
   // Pairs of (triangle index, vertex) marking each track on the map
   private static int[] garageLayout = {296, 0, 492, 0, 561, 0, 521, 2, 567, 1, 654, 2};
   /**
    * Holds the result of the latest formatNumber call and is rebuilt from "" on each call, so its
    * value is only meaningful right after that call.
    */
   private static String numberText = "";
   /**
    * Set by drawTrackMap on each frame with a side panel, true when event 0 of the selected slot
    * has value 1 under key 0.
    */
   public static boolean showTrackLock = false;
   /**
    * One row per track slot, shown by drawDetailPanel: the first value is followed by text 143,
    * the second by " M", the third stands alone.
    */
   private static int[][] trackStats = {{1700, 671, 13}, {1700, 320, 14}, {1600, 445, 15}, {1700, 650, 16}, {1600, 481, 15}, {1600, 434, 14}};
   /**
    * Set by drawDetailPanel, true only when the selected event's title is text 146.
    */
   public static boolean showLockIcon = false;
   /**
    * Horizontal pixel offset of the category carousel: navigation sets it to +50 or -50, and each
    * frame moves it 27 toward zero (50, 23, 0).
    */
   private static int slideOffset;
   /**
    * Category last confirmed on the selection screen; runPurchaseScreen lists, prices and installs
    * parts of this category.
    */
   private static int lastCategory = 0;
   /**
    * Set after a successful purchase; while true, runPurchaseScreen rebuilds its static buffered
    * layer whenever it redraws.
    */
   private static boolean purchasePending = false;
   /**
    * Shared by the star code and randomInRange, so every call changes the sequence the others see.
    */
   private static Random random = new Random();
   /**
    * The star arrays start with 60 entries, but drawBackdrop with animated set walks 160 stars, so
    * initStars, which reallocates them at 160, must run before the first animated backdrop.
    */
   private static int initialStarCount = 60;
   private static int[] starColors = new int[initialStarCount];
   private static short[] starX = new short[initialStarCount];
   private static short[] starY = new short[initialStarCount];
   private static byte[] starSpeed = new byte[initialStarCount];
   private static byte[] starPhase = new byte[initialStarCount];

   GarageScreen() {
   }

   /**
    * Fills the map triangles into the 320x132 window at (158,48), each geometry coordinate
    * doubled, then draws the six track markers. When firstTriangle is above -1 it also scrolls the
    * map so the selected marker stays inside the view, culls triangles that lie wholly off one
    * side, frames the selected marker and draws the side panel. A negative firstTriangle still
    * starts the triangle loop at 0.
    */
   public static void drawTrackMap(Graphics graphics, int originX, int originY, int width, int height, int color, int borderColor, int firstTriangle, int triangleCount) {
      graphics.setClip(158, 48, 320, 132);
      int start = firstTriangle < 0 ? 0 : firstTriangle;
      int selection = GameState.menuSelection[GameState.menuLevel];
      int slot = slotOrder[selection];
      int triangle = garageLayout[slot * 2];
      int vertex = garageLayout[1 + slot * 2];
      // The marker is placed against the fixed origin (158,48), not the passed origin, to decide
      // whether scrolling is needed; raw x 30, for example, gives 218, which lies inside the 198
      // to 398 band and leaves originX alone.
      int markerX = 158 + (lookupTrackValue(triangle, 1 + vertex * 2) << 1);
      int markerY = 48 + (lookupTrackValue(triangle, 2 + vertex * 2) << 1);
      // Scroll the map so the selected marker stays inside the view
      if(firstTriangle > -1) {
         // Picks originX so the marker lands exactly on the band edge: raw x 10 gives marker 178,
         // below 198, so originX becomes 198 - 20 = 178 and the marker is drawn at 178 + 20 = 198.
         if(markerX < 198) {
            originX = 198 - (lookupTrackValue(triangle, 1 + vertex * 2) << 1);
         } else if(markerX > 398) {
            originX = 398 - (lookupTrackValue(triangle, 1 + vertex * 2) << 1);
         }

         // The same clamp vertically, keeping the marker between y 64 and 147.
         if(markerY < 64) {
            originY = 64 - (lookupTrackValue(triangle, 2 + vertex * 2) << 1);
         } else if(markerY > 147) {
            originY = 147 - (lookupTrackValue(triangle, 2 + vertex * 2) << 1);
         }
      }

      graphics.setColor(48, 172, 224);
      // 742 triangles spread over the eight geometry tables; the last index, 741, is row 41 of
      // table 7.
      for(int index = start; index < 742; index++) {
         int x1 = originX + (lookupTrackValue(index, 1) << 1);
         int y1 = originY + (lookupTrackValue(index, 2) << 1);
         int x2 = originX + (lookupTrackValue(index, 3) << 1);
         int y2 = originY + (lookupTrackValue(index, 4) << 1);
         int x3 = originX + (lookupTrackValue(index, 5) << 1);
         int y3 = originY + (lookupTrackValue(index, 6) << 1);
         // Per axis, the triangle is kept unless all three vertices lie beyond the same window
         // edge; a triangle only partly inside still passes, and the clip trims it.
         if(firstTriangle <= -1 || (x1 >= 158 || x2 >= 158 || x3 >= 158) && (y1 >= 48 || y2 >= 48 || y3 >= 48)
               && (x1 <= 478 || x2 <= 478 || x3 <= 478) && (y1 <= 181 || y2 <= 181 || y3 <= 181)) {
            graphics.fillTriangle(x1, y1, x2, y2, x3, y3);
         }
      }

      // Markers are drawn in slot order, so track is compared with the slot taken from slotOrder,
      // not with the menu selection.
      for(int track = 0; track < 6; track++) {
         int trackTriangle = garageLayout[track * 2];
         int trackVertex = garageLayout[1 + track * 2];
         int x = originX + (lookupTrackValue(trackTriangle, 1 + trackVertex * 2) << 1);
         int y = originY + (lookupTrackValue(trackTriangle, 2 + trackVertex * 2) << 1);
         if(track == slot && firstTriangle > -1) {
            drawCornerFrame(graphics, x, y, 159, 49, 318, 130);
         }

         drawTrackMarker(graphics, x, y, track);
      }

      // The side panel, lock overlay and caption draw only when firstTriangle is above -1.
      // showTrackLock is cleared first so it reflects this frame only.
      if(firstTriangle > -1) {
         // The clip is widened because the side panel at x 32 lies outside the map window.
         graphics.setClip(0, 0, 480, 320);
         graphics.setColor(1205167);
         graphics.fillRect(32, 68, 92, 96);
         // Cleared before the test so a track without the flag does not keep the previous frame's
         // value.
         showTrackLock = false;
         // slotOrder of the current selection is the same slot as above; when its event 0 has
         // value 1 under key 0, the track picture switches to palette 1 and frame 18 of sprite 27
         // is laid over it, the same value drawDetailPanel uses to show title 146.
         if(GameState.getEventValue(slotOrder[GameState.menuSelection[GameState.menuLevel]], 0, (byte)0) == 1) {
            showTrackLock = true;
            GameState.trackSprites[slot].setPalette(1);
            GameState.trackSprites[slot].drawFrame(graphics, 0, 78, 72, 0);
            GameState.sprites[27].drawFrame(graphics, 18, 78, 94, 0);
         } else {
            GameState.trackSprites[slot].setPalette(0);
            GameState.trackSprites[slot].drawFrame(graphics, 0, 78, 72, 0);
         }

         // Column 4 of trackInfo gives the sprite frame and column 3 the long text id, which is
         // wrapped to width 100 before drawing.
         GameState.sprites[26].drawFrame(graphics, GameState.trackInfo[slot][4], 36, 162, 0);
         GameState.drawString(GameState.wrapText(AudioManager.getLongText(GameState.trackInfo[slot][3]), 0, 100), 0, 62, 149, 6);
      }

      // Resets the clip so later drawing is not confined to the map window; without this the
      // negative firstTriangle path would leave the narrow clip set.
      graphics.setClip(0, 0, 480, 320);
   }

   // The hundreds digit selects the geometry table, the rest the row
   private static int lookupTrackValue(int index, int column) {
      // Index 521, for example, gives table 5 and row 21; columns 1 to 6 hold the three vertex x,y
      // pairs, and indexes whose table is above 7 return 0.
      int table = index / 100;
      int row = index % 100;
      switch(table) {
         case 0:
            return TrackGeometry.part0[row][column];
         case 1:
            return TrackGeometry.part1[row][column];
         case 2:
            return TrackGeometry.part2[row][column];
         case 3:
            return TrackGeometry.part3[row][column];
         case 4:
            return TrackGeometry.part4[row][column];
         case 5:
            return TrackGeometry.part5[row][column];
         case 6:
            return TrackGeometry.part6[row][column];
         case 7:
            return TrackGeometry.part7[row][column];
         default:
            return 0;
      }
   }

   /**
    * Draws a 3x3 filled dot inside a 7x7 outline (drawRect with size 6 covers 7 pixels). The
    * colours follow the track's progress: state 0 when event 0 has progress 0, state 1 when any
    * event is below 11, state 2 when every event is 11 or more. State 2 keeps the initial colours.
    * 11 is the lowest value updateEventProgress stores for a placed result.
    */
   private static void drawTrackMarker(Graphics graphics, int x, int y, int track) {
      int fillColor = 10419978;
      int borderColor = 4968318;
      int progressState;
      if(GameState.eventProgress[track][0] != 0) {
         int event = 0;
         // Walks the events until one below 11 is found; reaching the end of the array without one
         // means every event has reached 11.
         while(true) {
            if(event >= GameState.eventProgress[track].length) {
               progressState = 2;
               break;
            }

            if(GameState.eventProgress[track][event] < 11) {
               progressState = 1;
               break;
            }

            event++;
         }
      } else {
         progressState = 0;
      }

      switch(progressState) {
         case 0:
            fillColor = 8355711;
            borderColor = 4625331;
            break;
         case 1:
            fillColor = 16777215;
            borderColor = 7773869;
            break;
         default:
            break;
      }

      graphics.setColor(fillColor);
      graphics.fillRect(x - 1, y - 1, 3, 3);
      graphics.setColor(borderColor);
      graphics.drawRect(x - 3, y - 3, 6, 6);
   }

   /**
    * Interpolates each channel from startColor at offset 0 toward endColor, one line per pixel.
    * The weight (size - offset) / size never reaches zero, so the last line stays one step short
    * of endColor. For example, width 4 with red going from 200 to 0 gives 200, 150, 100, 50. A
    * width or height of 0 skips the loop, so no division by zero occurs. step is not read.
    */
   public static void fillGradient(Graphics graphics, int x, int y, int width, int height, int startColor, int endColor, int step, boolean horizontal) {
      // The red channel is taken with >> 16 and no mask, so colours are expected to fit in 24 bits
      // with a zero top byte.
      int startRed = startColor >> 16;
      int startGreen = startColor >> 8 & 255;
      int startBlue = startColor & 255;
      int endRed = endColor >> 16;
      int endGreen = endColor >> 8 & 255;
      int endBlue = endColor & 255;
      if(horizontal) {
         for(int offset = 0; offset < width; offset++) {
            // Addition binds tighter than &, so each interpolated channel is masked to 0..255
            // before it is shifted into place.
            graphics.setColor((endRed + (startRed - endRed) * (width - offset) / width & 255) << 16
                  | (endGreen + (startGreen - endGreen) * (width - offset) / width & 255) << 8 | endBlue + (startBlue - endBlue) * (width - offset) / width & 255);
            graphics.fillRect(x + offset, y, 1, height);
         }
         return;
      }

      for(int offset = 0; offset < height; offset++) {
         graphics.setColor((endRed + (startRed - endRed) * (height - offset) / height & 255) << 16
               | (endGreen + (startGreen - endGreen) * (height - offset) / height & 255) << 8 | endBlue + (startBlue - endBlue) * (height - offset) / height & 255);
         graphics.fillRect(x, y + offset, width, 1);
      }
   }

   /**
    * graphics is not passed on; the badge is always drawn on GameState.screen.
    */
   public static void drawCoinBadge(Graphics graphics, int x, int y, boolean highlighted) {
      drawCoinBadgeAt(x, y, highlighted);
   }

   /**
    * Uses frame 26, or 24 while GameState.state is 19; a highlighted badge adds one to the frame
    * only on flash-on frames, so it alternates between the two frames.
    */
   private static void drawCoinBadgeAt(int x, int y, boolean highlighted) {
      int frame = 26;
      if(GameState.state == 19) {
         frame = 24;
      }

      if(highlighted && TouchMenu.isFlashOn()) {
         frame++;
      }

      GameState.sprites[41].drawFrame(GameState.screen, frame, x, y, 0);
   }

   /**
    * Draws the split-bar background first, then two one-pixel outline rings around it. The inner
    * ring uses one colour for the top half of the sides and another for the bottom half, and the
    * outer ring does the same. Corner sprite frames go on top. With an odd height the side lines
    * cover only 2 * half rows, one less than the height.
    */
   public static void drawFramedPanel(Graphics graphics, int x, int y, int width, int height, boolean horizontal) {
      drawSplitBar(graphics, x, y, width, height, 557256, 0, horizontal);
      int half = height >> 1;
      graphics.setColor(11065592);
      graphics.fillRect(x, y - 1, width, 1);
      graphics.fillRect(x - 1, y, 1, half);
      graphics.fillRect(x + width, y, 1, half);
      graphics.setColor(7911664);
      graphics.fillRect(x - 1, y + half, 1, half);
      graphics.fillRect(x + width, y + half, 1, half);
      graphics.fillRect(x, y + height - 1, width, 1);
      graphics.setColor(11591928);
      graphics.fillRect(x, y - 2, width, 1);
      graphics.fillRect(x - 2, y, 1, half);
      graphics.fillRect(x + width + 1, y, 1, half);
      graphics.setColor(9486568);
      graphics.fillRect(x - 2, y + half, 1, half);
      graphics.fillRect(x + width + 1, y + half, 1, half);
      graphics.fillRect(x, y + height, width, 1);
      GameState.sprites[41].drawFrame(graphics, 16, x - 2, y - 2, 0);
      GameState.sprites[41].drawFrame(graphics, 12, x - 2, y + height + 2, 0);
      GameState.sprites[41].drawFrame(graphics, 14, x + width + 1, y - 2, 0);
      GameState.sprites[41].drawFrame(graphics, 10, x + width + 1, y + height + 2, 0);
   }

   /**
    * The vertical border box centred on y 135 with half-height 27 fills rows 108 to 161, fading
    * toward 5536225 at the top and bottom; the two pairs of one-pixel lines sit on its first two
    * and last two rows.
    */
   public static void drawBackdrop(Graphics graphics, boolean animated) {
      drawBorderBox(graphics, 249, 135, 218, 54, 13, 37119, 5536225, false);
      GameState.sprites[41].drawFrame(graphics, 16, 249, 108, 0);
      GameState.sprites[41].drawFrame(graphics, 17, 249, 160, 0);
      graphics.setColor(11065592);
      graphics.fillRect(249, 109, 218, 1);
      graphics.fillRect(249, 160, 218, 1);
      graphics.setColor(11591928);
      graphics.fillRect(249, 108, 218, 1);
      graphics.fillRect(249, 161, 218, 1);
      int textId;
      if(animated) {
         textId = 80;
         GameState.panelIconSprite.drawFrame(graphics, 0, 226, 135, 0);

         // Each star moves down one pixel per frame and wraps into 0..320; on about 20 percent of
         // frames it also jitters -3 to 3 pixels horizontally and wraps into 0..480. Its size is
         // picked anew each frame (1 to 4 on each axis), which makes the stars flicker.
         for(int star = 0; star < 160; star++) {
            if(star % 9 == 0) {
               // The discarded value only advances the shared generator on every ninth star.
               random.nextInt();
            }

            starY[star]++;

            // The loops bring any value back into range, including the negative start values that
            // initStars produces; 320 itself is kept because the test is > 320.
            while(starY[star] < 0) {
               starY[star] += 320;
            }

            while(starY[star] > 320) {
               starY[star] -= 320;
            }

            starX[star] = (short)(starX[star] + (randomInRange(1, 100) > 80 ? randomInRange(-3, 3) : 0));

            while(starX[star] > 480) {
               starX[star] -= 480;
            }

            while(starX[star] < 0) {
               starX[star] += 480;
            }

            GameState.screen.setColor(starColors[star]);
            int starWidth = randomInRange(1, 4);
            int starHeight = randomInRange(1, 4);
            GameState.screen.fillRect(starX[star], starY[star], starWidth, starHeight);
         }
      } else {
         textId = 81;
      }

      // Text 80 is shown with the animated backdrop and text 81 without it.
      GameState.drawString(AudioManager.getText(textId), 1, 358, 135, 3);
   }

   /**
    * Four 39-row gradients fade from 3439792 at the top and bottom screen edges, through 209486,
    * to colour 0 at rows 78 and 241, and the rows between are filled with colour 0. Unless
    * hideFrame is set, it then draws the title bar, a framed dialog box over x 51 to 429 and y 65
    * to 255 when dialogText is set, and the title text unless previousState is 14.
    */
   static void drawMainFrame(Graphics graphics) {
      fillGradient(graphics, 0, 0, 480, 39, 3439792, 209486, 1, false);
      fillGradient(graphics, 0, 39, 480, 39, 209486, 0, 1, false);
      fillGradient(graphics, 0, 281, 480, 39, 209486, 3439792, 1, false);
      fillGradient(graphics, 0, 242, 480, 39, 0, 209486, 1, false);
      graphics.setColor(0);
      graphics.fillRect(0, 78, 480, 164);
      if(!GameState.hideFrame) {
         GameState.fonts[0].palette = 0;
         drawTextDialog(graphics, null);
         if(GameState.dialogText != null) {
            fillGradient(graphics, 51, 65, 378, 95, 209486, 0, 1, false);
            fillGradient(graphics, 51, 160, 378, 95, 0, 209486, 1, false);
            graphics.setColor(3439792);
            graphics.fillRect(51, 65, 1, 190);
            graphics.fillRect(429, 65, 1, 190);
            graphics.setColor(11065592);
            graphics.fillRect(51, 66, 378, 1);
            graphics.fillRect(51, 254, 378, 1);
            graphics.setColor(11591928);
            graphics.fillRect(51, 65, 378, 1);
            graphics.fillRect(51, 255, 378, 1);
            // The corner frames are drawn only when sprite 41 is loaded, so this frame can be
            // drawn before that sprite exists.
            if(GameState.sprites[41] != null) {
               GameState.sprites[41].drawFrame(graphics, 11, 51, 65, 0);
               GameState.sprites[41].drawFrame(graphics, 14, 429, 65, 0);
               GameState.sprites[41].drawFrame(graphics, 13, 429, 255, 0);
               GameState.sprites[41].drawFrame(graphics, 17, 51, 255, 0);
            }

            GameState.drawString(GameState.dialogText, 0, 240, 160, 3);
         }

         if(GameState.previousState != 14) {
            GameState.fonts[1].setPalette(0);
            GameState.drawStringPlain(GameState.titleText, 1, 240, 85, 33);
         }
      }
   }

   /**
    * Same as drawMainFrame, plus a one-pixel line at y 309, twelve outlined bar cells starting at
    * x 300 that drawScoreBars fills, and the footer text.
    */
   static void drawMainFrameWithScale(Graphics graphics) {
      fillGradient(graphics, 0, 0, 480, 39, 3439792, 209486, 1, false);
      fillGradient(graphics, 0, 39, 480, 39, 209486, 0, 1, false);
      fillGradient(graphics, 0, 281, 480, 39, 209486, 3439792, 1, false);
      fillGradient(graphics, 0, 242, 480, 39, 0, 209486, 1, false);
      graphics.setColor(0);
      graphics.fillRect(0, 78, 480, 164);
      graphics.setColor(16777215);
      graphics.fillRect(0, 309, 480, 1);

      for(int bar = 0; bar < 12; bar++) {
         // The blend weight (bar << 8) / 12 runs from 0 to 234 over the twelve cells; for example,
         // bar 11 gives 2816 / 12 = 234.
         graphics.setColor(GameState.blendColor(4780272, 16777215, (bar << 8) / 12));
         graphics.drawRect(300 + bar * 6, 296, 4, 10);
      }

      if(!GameState.hideFrame) {
         GameState.fonts[0].palette = 0;
         drawTextDialog(graphics, null);
         if(GameState.dialogText != null) {
            fillGradient(graphics, 51, 65, 378, 95, 209486, 0, 1, false);
            fillGradient(graphics, 51, 160, 378, 95, 0, 209486, 1, false);
            graphics.setColor(3439792);
            graphics.fillRect(51, 65, 1, 190);
            graphics.fillRect(429, 65, 1, 190);
            graphics.setColor(11065592);
            graphics.fillRect(51, 66, 378, 1);
            graphics.fillRect(51, 254, 378, 1);
            graphics.setColor(11591928);
            graphics.fillRect(51, 65, 378, 1);
            graphics.fillRect(51, 255, 378, 1);
            if(GameState.sprites[41] != null) {
               GameState.sprites[41].drawFrame(graphics, 11, 51, 65, 0);
               GameState.sprites[41].drawFrame(graphics, 14, 429, 65, 0);
               GameState.sprites[41].drawFrame(graphics, 13, 429, 255, 0);
               GameState.sprites[41].drawFrame(graphics, 17, 51, 255, 0);
            }

            GameState.drawString(GameState.dialogText, 0, 240, 160, 3);
         }

         GameState.drawStringPlain(GameState.footerText, 0, 13, 302, 36);
         if(GameState.previousState != 14) {
            GameState.fonts[1].setPalette(0);
            GameState.drawStringPlain(GameState.titleText, 1, 240, 85, 33);
         }
      }
   }

   /**
    * Fills value * 12 / max of the cells that drawMainFrameWithScale outlines; value 5 of max 10
    * fills 6. max must be nonzero, and a value above max fills cells past the twelfth to the
    * right.
    */
   static final void drawScoreBars(Graphics graphics, int x, int value, int max) {
      graphics.setColor(16777215);
      int filled = value * 12 / max;

      for(int bar = 0; bar < filled; bar++) {
         graphics.setColor(GameState.blendColor(4780272, 16777215, (bar << 8) / 12));
         graphics.fillRect(300 + bar * 6, 296, 4, 10);
      }
   }

   /**
    * Returns the top y of a vertically centred panel: - binds tighter than >>, so a height of 231
    * gives (320 - 231) >> 1 = 44 and 145 gives 87. The short height is used in states 45 and 48,
    * but in state 45 no panel is drawn. If fetching text 2 throws, the label stays null and no
    * right icon is drawn.
    */
   static int drawDialogBox(int x, int y, int width, int height, boolean horizontal) {
      int panelHeight;
      if(GameState.state != 45 && GameState.state != 48) {
         panelHeight = 231;
      } else {
         panelHeight = 145;
      }

      int top = 320 - panelHeight >> 1;
      if(GameState.state != 45) {
         drawFramedPanel(GameState.screen, 5, top, 470, panelHeight, false);
      }

      String label = null;

      try {
         label = AudioManager.getText(2);
      } catch(Exception e) {
      }

      drawOptionalIcons(label, null);
      return top;
   }

   /**
    * Highlights the option only when it equals menuSelection[0] and the flash is on, switching
    * font 1 to palette 1. Option 2 appends text 14 or 13 depending on soundEnabled.
    */
   static void drawOptionItem(int y, int option) {
      if(GameState.menuSelection[0] == option && TouchMenu.isFlashOn()) {
         drawCoinBadgeAt(240, y, true);
         GameState.fonts[1].setPalette(1);
      } else {
         drawCoinBadgeAt(240, y, false);
         GameState.fonts[1].setPalette(0);
      }

      int suffixId = -1;
      if(option == 2) {
         suffixId = GameState.soundEnabled ? 14 : 13;
      }

      GameState.drawString(suffixId == -1 ? AudioManager.getText(GameState.optionTextIds[option])
            : new StringBuffer().append(AudioManager.getText(GameState.optionTextIds[option])).append(" ").append(AudioManager.getText(suffixId)).toString(),
            1, 240, y, 3);
   }

   /**
    * In vertical mode the middle half is filled with colour 0, padded by one row on each side, and
    * the outer quarters fade from color at the edges to 0. With height 96, for example, the fill
    * covers rows 23 to 72, the top gradient rows 0 to 23 and the bottom gradient rows 72 to 95.
    * Horizontal mode does the same across the width.
    */
   private static void drawSplitBar(Graphics graphics, int x, int y, int width, int height, int color, int unusedColor, boolean horizontal) {
      graphics.setColor(0);
      if(horizontal) {
         graphics.fillRect(x + (width >> 2) - 1, y, (width >> 1) + 2, height);
         fillGradient(graphics, x, y, width >> 2, height, color, 0, 1, true);
         fillGradient(graphics, x + (width * 3 >> 2), y, width >> 2, height, 0, color, 1, true);
         return;
      }

      graphics.fillRect(x, y + (height >> 2) - 1, width, (height >> 1) + 2);
      fillGradient(graphics, x, y, width, height >> 2, color, 0, 1, false);
      fillGradient(graphics, x, y + (height * 3 >> 2), width, height >> 2, 0, color, 1, false);
   }

   /**
    * Draws a strip whose anchor is at (x, y): direction 0 extends right, 1 left, 2 down and 3 up.
    * The part nearest the anchor is solid, and the last fadeSize pixels blend toward edgeColor.
    * With direction 0, x 240, width 34 and fade 17, the solid part covers 240 to 256 and the fade
    * 257 to 273. With direction 1, the same values give a solid part over 223 to 239 and a fade
    * over 206 to 222, so the anchor column itself is not painted.
    */
   private static void drawGradientStrip(Graphics graphics, int x, int y, int width, int height, int fadeSize, int color, int edgeColor, int direction) {
      graphics.setColor(color);
      switch(direction) {
         case 0:
            graphics.fillRect(x, y, width - fadeSize, height);
            fillGradient(graphics, x + width - fadeSize, y, fadeSize, height, color, edgeColor, 1, true);
            return;
         case 1:
            graphics.fillRect(x - (width - fadeSize), y, width - fadeSize, height);
            fillGradient(graphics, x - width, y, fadeSize, height, edgeColor, color, 1, true);
            return;
         case 2:
            graphics.fillRect(x, y, width, height - fadeSize);
            fillGradient(graphics, x, y + height - fadeSize, width, fadeSize, color, edgeColor, 1, false);
            return;
         case 3:
            graphics.fillRect(x, y - (height - fadeSize), width, height - fadeSize);
            fillGradient(graphics, x, y - height, width, fadeSize, edgeColor, color, 1, false);
            break;
         default:
            break;
      }
   }

   /**
    * Horizontal mode treats x as the centre, drawing half the width to each side with a fade at
    * both ends; vertical mode does the same about y with half the height.
    */
   private static void drawBorderBox(Graphics graphics, int x, int y, int width, int height, int fadeSize, int color, int edgeColor, boolean horizontal) {
      if(horizontal) {
         drawGradientStrip(graphics, x, y, width >> 1, height, fadeSize, color, edgeColor, 0);
         drawGradientStrip(graphics, x, y, width >> 1, height, fadeSize, color, edgeColor, 1);
         return;
      }

      drawGradientStrip(graphics, x, y, width, height >> 1, fadeSize, color, edgeColor, 2);
      drawGradientStrip(graphics, x, y, width, height >> 1, fadeSize, color, edgeColor, 3);
   }

   /**
    * Draws three one-pixel lines at y-2, y and y+2, each mirrored to both sides of x 240 whatever
    * x is passed. The middle line is longer, 3w/8 per side against w/4. With width 136, for
    * example, the outer lines are 34 pixels with a 17-pixel fade and the middle one 51 with a
    * 25-pixel fade.
    */
   private static void drawDividerTicks(Graphics graphics, int x, int y, int width, int color, int edgeColor) {
      drawGradientStrip(graphics, 240, y - 2, width >> 2, 1, width >> 3, color, edgeColor, 0);
      drawGradientStrip(graphics, 240, y, 3 * width >> 3, 1, width * 3 >> 4, color, edgeColor, 0);
      drawGradientStrip(graphics, 240, y + 2, width >> 2, 1, width >> 3, color, edgeColor, 0);
      drawGradientStrip(graphics, 240, y - 2, width >> 2, 1, width >> 3, color, edgeColor, 1);
      drawGradientStrip(graphics, 240, y, 3 * width >> 3, 1, width * 3 >> 4, color, edgeColor, 1);
      drawGradientStrip(graphics, 240, y + 2, width >> 2, 1, width >> 3, color, edgeColor, 1);
   }

   /**
    * A null title draws title-bar frames 0 and 3; any other title draws frame 1 with divider ticks
    * and the text centred at x 240, y 17.
    */
   public static void drawTextDialog(Graphics graphics, String title) {
      if(title == null) {
         GameState.titleBarSprite.drawFrame(graphics, 0, 240, 0, 0);
         GameState.titleBarSprite.drawFrame(graphics, 3, 240, 0, 0);
         return;
      }

      GameState.titleBarSprite.drawFrame(graphics, 1, 240, 0, 0);
      drawDividerTicks(graphics, 240, 17, 136, 308447, 1595544);
      GameState.fonts[1].setPalette(0);
      GameState.drawString(title, 1, 240, 17, 3);
   }

   static void drawScreenBackground(Graphics graphics, String title) {
      // States 20 and 21 use bottom-bar frame 1; every other state uses frame 0.
      if(GameState.state != 20 && GameState.state != 21) {
         GameState.bottomBarSprite.drawFrame(graphics, 0, 240, 320, 0);
      } else {
         GameState.bottomBarSprite.drawFrame(graphics, 1, 240, 320, 0);
      }

      GameState.skySprite.drawFrame(graphics, 0, 240, 0, 0);
      fillGradient(graphics, 0, 0, 480, 210, 24800, 4568313, 1, false);
      GameState.horizonSprite.drawFrame(graphics, 0, 240, 186, 0);
      drawTextDialog(graphics, title);
   }

   /**
    * The background is drawn only when backgroundDrawn is already true, and the flag is set true
    * at the end, so after one call the background appears on every later call until other code
    * clears it. The panel is skipped in state 23 or when panelX is 0 or less, and the car is
    * skipped in states 20 and 21.
    */
   public static void drawScreenWith(Graphics graphics, String title, int panelX, int panelY, int panelWidth, int panelHeight, String rightLabel, String leftLabel, boolean showCar,
         boolean showStatusBar, boolean horizontalPanel) {
      if(GameState.backgroundDrawn) {
         drawScreenBackground(graphics, title);
      }

      if(GameState.state != 23 && panelX > 0) {
         drawFramedPanel(graphics, panelX, panelY, panelWidth, panelHeight, horizontalPanel);
      }

      if(showCar && GameState.state != 20 && GameState.state != 21) {
         drawSelectedCar();
      }

      if(showStatusBar) {
         drawStatusBar(graphics);
      }

      drawOptionalIcons(rightLabel, leftLabel);
      GameState.backgroundDrawn = true;
   }

   /**
    * Draws the bar frame, then "x" with the total from countStars next to star sprite 28, and
    * money formatted by formatNumber at the right.
    */
   static void drawStatusBar(Graphics graphics) {
      graphics.setColor(5798016);
      graphics.fillRect(110, 302, 260, 18);
      graphics.setColor(0);
      graphics.fillRect(111, 303, 258, 17);
      drawDividerTicks(graphics, 240, 311, 258, 2117744, 0);
      GameState.fonts[0].setPalette(0);
      GameState.sprites[28].setPalette(0);
      GameState.sprites[28].drawFrame(graphics, 0, 122, 317, 0);
      GameState.drawString(new StringBuffer().append("x").append(String.valueOf(countStars())).toString(), 0, 132, 316, 36);
      GameState.drawString(formatNumber(GameState.money), 0, 368, 316, 40);
   }

   /**
    * The same bar frame as drawStatusBar without the star count and money.
    */
   static void drawStatusBarFrame(Graphics graphics) {
      graphics.setColor(5798016);
      graphics.fillRect(110, 302, 260, 18);
      graphics.setColor(0);
      graphics.fillRect(111, 303, 258, 17);
      drawDividerTicks(graphics, 240, 311, 258, 2117744, 0);
      GameState.fonts[0].setPalette(0);
   }

   /**
    * Places 0, 1 and 2 store results 13, 12 and 11 and set bonusFlags bits 8, 4 and 2, which
    * isUnlocked reads for categories 7, 8 and 9. Only place 0 passes the bonus on; any other place
    * changes nothing.
    */
   static void awardEventResult(int track, int event, int place, byte bonus) {
      if(place == 0) {
         GameState.bonusFlags |= 8;
         updateEventProgress(track, event, (byte)13, bonus);
         return;
      }

      if(place == 1) {
         GameState.bonusFlags |= 4;
         updateEventProgress(track, event, (byte)12, (byte)0);
         return;
      }

      if(place == 2) {
         GameState.bonusFlags |= 2;
         updateEventProgress(track, event, (byte)11, (byte)0);
      }
   }

   /**
    * A result is recorded in two places: the value under key 8, and the eventProgress byte that
    * drawTrackMarker and isUnlocked compare against 11.
    */
   private static void updateEventProgress(int track, int event, byte result, byte bonus) {
      byte score = (byte)(result + bonus);
      byte stars;
      // When the key 8 value is still 0, the score is handed to setEventValue under that key and
      // eventProgress is left unchanged.
      if((stars = (byte)GameState.getEventValue(track, event, (byte)8)) == 0) {
         GameState.setEventValue(track, event, (byte)8, score, false);
         return;
      }

      byte current = GameState.eventProgress[track][event];
      byte earned;
      // Turns the score into a count: 11, 12 and 13 become 1, 2 and 3, and lower scores lose 2.
      if(score >= 11) {
         earned = (byte)(score - 11 + 1);
      } else {
         earned = (byte)(score - 2);
      }

      byte gained;
      // gained is the count above what key 8 already holds. For example, score 13 gives count 3,
      // so with a stored 1 the gain is 2; progress 5 is then replaced by 13, while progress 12
      // would become 14.
      if((gained = (byte)(earned - stars)) < 0) {
         // With no gain, a placed score still lifts progress below 11 by 8, e.g. 4 becomes 12;
         // otherwise nothing changes.
         if(score >= 11 && current < 11) {
            GameState.eventProgress[track][event] += 8;
            return;
         }
         return;
      }

      // A first placed result replaces progress below 11 with the score itself, so it reaches at
      // least 11.
      if(score >= 11 && current < 11) {
         GameState.eventProgress[track][event] = score;
         return;
      }

      GameState.eventProgress[track][event] += gained;
   }

   /**
    * Sums the key 8 value of every event on every track; the status bar, unlockNextItem and
    * unlockTechs all use this total.
    */
   public static int countStars() {
      int total = 0;
      for(int track = 0; track < GameState.eventProgress.length; track++) {
         for(int event = 0; event < GameState.eventProgress[track].length; event++) {
            total += GameState.getEventValue(track, event, (byte)8);
         }
      }
      return total;
   }

   // Formats a money value with a space between groups of three digits
   public static String formatNumber(int value) {
      // Math.abs leaves Integer.MIN_VALUE negative, so for that value the loop does not run and
      // the raw number follows "-$".
      String sign = value < 0 ? "-" : "";
      int abs = Math.abs(value);
      numberText = "";
      int rest = abs;
      int digits = 0;
      // Peels digits from the right and puts a space after the digit that starts each new group of
      // three. Tracing 1234567: the text grows 7, 67, 567, "4 567", "34 567", "234 567", and the
      // final step gives "$1 234 567". Small values skip the loop: 5 gives "$5", and 1000 gives
      // "$1 000".
      while(rest >= 10) {
         int digit = rest % 10;
         // rest != abs keeps a space from being added after the units digit on the first pass.
         numberText = new StringBuffer().append(digit).append(digits % 3 == 0 && rest != abs ? " " : "").append(numberText).toString();
         rest /= 10;
         digits++;
      }
      return numberText = new StringBuffer().append(sign).append("$").append(rest).append(digits % 3 == 0 && rest != abs ? " " : "")
            .append(numberText).toString();
   }

   /**
    * Passes null for both labels regardless of right and left, and swallows any exception.
    */
   private static void tryDrawOptionalIcons(int right, int left) {
      try {
         drawOptionalIcons(null, null);
         return;
      } catch(Exception e) {
         return;
      }
   }

   /**
    * Each label is tested only for null, and its text is never drawn: the right corner icon uses
    * frame 22 in state 16 and frame 19 otherwise, and the left corner icon uses frame 18.
    */
   public static void drawOptionalIcons(String rightLabel, String leftLabel) {
      if(rightLabel != null) {
         if(GameState.state == 16) {
            GameState.sprites[41].drawFrame(GameState.screen, 22, 480, 320, 0);
         } else {
            GameState.sprites[41].drawFrame(GameState.screen, 19, 480, 320, 0);
         }
      }

      if(leftLabel != null) {
         GameState.sprites[41].drawFrame(GameState.screen, 18, 0, 320, 0);
      }
   }

   /**
    * Lays the pressed frames over the icons drawn by drawOptionalIcons while touch button 12
    * (right) or 13 (left) is held; -1 turns a side off.
    */
   public static void drawPressedIcons(int right, int left) {
      if(right != -1) {
         if(GameState.state == 16) {
            if(TouchMenu.isButtonPressed(12)) {
               GameState.sprites[41].drawFrame(GameState.screen, 23, 480, 320, 0);
            }
         } else if(TouchMenu.isButtonPressed(12)) {
            GameState.sprites[41].drawFrame(GameState.screen, 21, 480, 320, 0);
         }
      }

      if(left != -1 && TouchMenu.isButtonPressed(13)) {
         GameState.sprites[41].drawFrame(GameState.screen, 20, 0, 320, 0);
      }
   }

   /**
    * Draws four one-pixel strips from the marker to the edges of the map window (left to x 159,
    * right to about 477, up to y 49, down to about 179), each fading over a quarter of its length.
    * With x 300, for example, the left strip covers 159 to 299 with a 35-pixel fade.
    */
   private static void drawCornerFrame(Graphics graphics, int x, int y, int minX, int minY, int width, int height) {
      drawGradientStrip(graphics, x, y, 477 - x, 1, 477 - x >> 2, 16777215, 557256, 0);
      drawGradientStrip(graphics, x, y, x - 159, 1, x - 159 >> 2, 16777215, 557256, 1);
      drawGradientStrip(graphics, x, y, 1, y - 49, y - 49 >> 2, 16777215, 557256, 3);
      drawGradientStrip(graphics, x, y, 1, 179 - y, 179 - y >> 2, 16777215, 557256, 2);
   }

   /**
    * Draws the buffered screen and the selected track's name every phase. From phase 3 on, it
    * clears the map window and draws the full map, passing firstTriangle 0 so the scrolled, culled
    * view with side panel appears, then adds four corner sprites. Earlier phases show only the
    * selected marker and its cross lines, placed against the unscrolled origin (158,48).
    */
   public static void drawTrackOverview(Graphics graphics, int phase) {
      GameState.drawBuffer();
      GameState.fonts[1].setPalette(0);
      GameState.drawTextId(GameState.trackInfo[slotOrder[GameState.menuSelection[GameState.menuLevel]]][1], 1, 77, 57, 3);
      if(phase >= 3) {
         graphics.setColor(0);
         graphics.fillRect(158, 48, 319, 132);
         drawTrackMap(graphics, 158, 48, -1, -1, -1, -1, 0, 760);
         GameState.sprites[41].drawFrame(graphics, 16, 156, 46, 0);
         GameState.sprites[41].drawFrame(graphics, 12, 156, 183, 0);
         GameState.sprites[41].drawFrame(graphics, 14, 479, 46, 0);
         GameState.sprites[41].drawFrame(graphics, 10, 479, 183, 0);
         return;
      }

      int selection = GameState.menuSelection[GameState.menuLevel];
      int slot = slotOrder[selection];
      int triangle = garageLayout[slot * 2];
      int vertex = garageLayout[1 + slot * 2];
      int x = 158 + (lookupTrackValue(triangle, 1 + vertex * 2) << 1);
      int y = 48 + (lookupTrackValue(triangle, 2 + vertex * 2) << 1);
      drawCornerFrame(graphics, x, y, 159, 49, 318, 130);
      drawTrackMarker(graphics, x, y, slot);
   }

   /**
    * With placeholderOnly set, draws visibleEventCount empty buttons 30 pixels apart from y 86 and
    * three border lines framing the area, and nothing else. Otherwise it draws connector lines to
    * the selected row at selectedY, one icon per visible event, then the selected event's title,
    * stats, target and stars.
    */
   public static void drawDetailPanel(Graphics graphics, int x, int selectedY, int width, int height, int color, int borderColor, int track, int selectedEvent, boolean placeholderOnly) {
      int rowY = 86;
      if(placeholderOnly) {
         for(int row = 0; row < GameState.visibleEventCount; row++) {
            drawIconButton(graphics, -1, 184, 86 + row * 30, 0);
         }

         drawBorderBox(graphics, 339, 86, 259, 1, 64, 16777215, 557256, true);
         drawBorderBox(graphics, 339, 250, 259, 1, 64, 16777215, 557256, true);
         drawBorderBox(graphics, 468, 168, 1, 164, 41, 16777215, 557256, false);
         return;
      }

      // The line above the selected row runs from y 86 to selectedY - 1, centred on its midpoint;
      // selectedY 146, for example, gives a 60-pixel line centred on 116.
      if(selectedY > 86) {
         int length = selectedY - 86;
         drawBorderBox(graphics, 210, 86 + (length >> 1), 1, length, length >> 2, 16777215, 557256, false);
      }

      // The line below starts at the row's bottom (selectedY + 26) and runs to about 250;
      // selectedY 146 gives length 79 starting at 172.
      if(selectedY < 224) {
         int length = 250 - (selectedY + 26) + 1;
         drawBorderBox(graphics, 210, selectedY + 26 + (length >> 1), 1, length, length >> 2, 16777215, 557256, false);
      }

      drawGradientStrip(graphics, 171, selectedY, 40, 1, 20, 16777215, 557256, 0);
      drawGradientStrip(graphics, 171, selectedY + 26 - 1, 40, 1, 20, 16777215, 557256, 0);
      // rowY starts at 86 whatever eventScroll is, so event eventScroll is drawn in the first row
      // slot.
      for(int event = GameState.eventScroll; event < GameState.eventScroll + GameState.visibleEventCount; event++) {
         int eventType = GameState.eventData[track][event][0];
         // Events whose key 0 value is 1 show frame 18, the same frame drawTrackMap lays over a
         // track picture; the others show their event type's icon.
         if(GameState.getEventValue(track, event, (byte)0) == 1) {
            GameState.sprites[27].drawFrame(graphics, 18, 184, rowY + 13, 0);
         } else {
            int icon = GameState.eventTypeInfo[eventType][1];
            GameState.sprites[27].drawFrame(graphics, icon, 184, rowY + 13, 0);
         }
         rowY += 30;
      }

      int selectedType = GameState.eventData[track][selectedEvent][0];
      // Events with key 0 value 1 get title 146, drawn larger and lower with font 1; all others
      // get their event type's title at y 99.
      int titleId = GameState.getEventValue(track, selectedEvent, (byte)0) == 1 ? 146 : GameState.eventTypeInfo[selectedType][0];
      showLockIcon = false;
      if(titleId == 146) {
         showLockIcon = true;
         GameState.drawTextId(titleId, 1, 339, 140, 3);
      } else {
         GameState.drawTextId(titleId, 0, 339, 99, 3);
      }

      // The stat and target lines are left out for those events and in state 34.
      if(GameState.getEventValue(track, selectedEvent, (byte)0) != 1 && GameState.state != 34) {
         GameState.drawString(AudioManager.getText(284), 0, 223, 156, 6);
         GameState.drawString(new StringBuffer().append(trackStats[track][0]).append(" ").append(AudioManager.getText(143)).toString(), 0, 456, 156, 10);
         GameState.drawString(AudioManager.getText(285), 0, 223, 171, 6);
         GameState.drawString(new StringBuffer().append(trackStats[track][1]).append(" M").toString(), 0, 456, 171, 10);
         GameState.drawString(AudioManager.getText(286), 0, 223, 186, 6);
         GameState.drawString(new StringBuffer().append("").append(trackStats[track][2]).toString(), 0, 456, 186, 10);
         int target;
         // A target of -1 means no target line. Event types 0 and 6 show text 206 plus the event
         // mode, types 2, 3 and 4 a formatted time, type 1 the number with text 209, and type 5
         // text 204 or 205 by mode; any other type shows only the heading.
         if((target = GameState.eventTargets[track][selectedEvent]) != -1) {
            GameState.drawString(AudioManager.getText(144), 0, 223, 201, 20);
            String targetText = null;
            if(GameState.eventData[track][selectedEvent][0] != 0 && GameState.eventData[track][selectedEvent][0] != 6) {
               if(GameState.eventData[track][selectedEvent][0] != 3 && GameState.eventData[track][selectedEvent][0] != 4 && GameState.eventData[track][selectedEvent][0] != 2) {
                  if(GameState.eventData[track][selectedEvent][0] == 1) {
                     targetText = new StringBuffer().append("").append(target).append(" ").append(AudioManager.getText(209)).toString();
                  } else if(GameState.eventData[track][selectedEvent][0] == 5) {
                     GameState.fonts[0].setPalette(1);
                     if(GameState.eventModes[track][selectedEvent] == 0) {
                        targetText = AudioManager.getText(204);
                     } else {
                        targetText = AudioManager.getText(205);
                     }
                  }
               } else {
                  targetText = GameState.formatTime(target, 11);
               }
            } else {
               targetText = AudioManager.getText(206 + GameState.eventModes[track][selectedEvent]);
            }

            if(targetText != null) {
               GameState.drawString(targetText, 0, 456, 201, 24);
            }
         }

         GameState.sprites[28].setPalette(0);
         GameState.sprites[28].drawFrame(graphics, 0, 335, 137, 0);
         // Shows the selected event's key 8 value as "n/5" next to sprite 28.
         int stars = GameState.getEventValue(track, selectedEvent, (byte)8);
         GameState.fonts[0].setPalette(1);
         GameState.drawString(new StringBuffer().append("").append(stars).append("/5").toString(), 0, 365, 137, 33);
         GameState.fonts[0].setPalette(0);
      }
   }

   /**
    * Outside state 24 the width is forced to 156. - binds tighter than >>, so the rectangle is
    * centred on x 318: width 156 gives 162 + 78 = 240, covering 240 to 395.
    */
   public static void fillColorRect(Graphics graphics, int y, int width, int height, int color) {
      if(GameState.state != 24) {
         width = 156;
      }

      graphics.setColor(color);
      graphics.fillRect((480 - width >> 1) + 78, y, width, height);
   }

   /**
    * x is the horizontal centre and y the top of a 26x26 frame, with a 21x21 gradient inset by 3
    * pixels and two outer rings. Style 1 changes the ring colours and style -1 also darkens the
    * gradient; any other style keeps the defaults. A negative icon draws no sprite, which is how
    * drawDetailPanel draws placeholders.
    */
   public static void drawIconButton(Graphics graphics, int icon, int x, int y, int style) {
      int outerColor = 16560;
      int innerColor = 1599736;
      int gradientStart = 999010;
      int gradientEnd = 5296376;
      if(style == 1) {
         outerColor = 7667711;
         innerColor = 16777215;
      } else if(style == -1) {
         outerColor = 11645361;
         innerColor = 6645093;
         gradientStart = 0;
         gradientEnd = 3947580;
      }

      fillGradient(graphics, x - 13 + 3, y + 3, 21, 21, gradientStart, gradientEnd, 1, false);
      graphics.setColor(8272);
      graphics.drawRect(x - 13, y, 26, 26);
      graphics.setColor(outerColor);
      graphics.drawRect(x - 13 - 3, y - 3, 30, 30);
      graphics.setColor(innerColor);
      graphics.drawRect(x - 13 - 2, y - 2, 28, 28);
      if(icon >= 0) {
         GameState.sprites[27].drawFrame(graphics, icon, x, y + 13, 0);
      }
   }

   /**
    * In demo mode the palette comes from installedParts row 6 instead of the car's own row, and
    * sprite 16 keeps frame 10 instead of 14. The extra sprite 6 layer is drawn only outside demo
    * mode when the car's column 5 is positive, using that value as its frame and palette
    * installedParts[car][1], placed by the offsets of frame 10 whichever body frame was drawn.
    */
   public static void drawSelectedCar() {
      int x = 100 + GameState.carOffsetX;
      byte car = GameState.selectedCars[0];
      int spriteIndex = GameState.carSpriteInfo[car][1];
      Sprite carSprite = GameState.sprites[spriteIndex];
      byte palette = GameState.installedParts[GameState.demoMode ? 6 : car][0];
      int frame = !GameState.demoMode && spriteIndex == 16 ? 14 : 10;
      if(carSprite != null) {
         carSprite.setPalette(palette);
         carSprite.drawFrame(GameState.screen, frame, x, 257, 0);
         if(!GameState.demoMode && GameState.carData[car][5] > 0) {
            int offsetY = GameState.sprites[spriteIndex].getFrameOffsetY(10, 0);
            int offsetX = GameState.sprites[spriteIndex].getFrameOffsetX(10, 0);
            GameState.sprites[6].setPalette(GameState.installedParts[car][1]);
            GameState.sprites[6].drawFrame(GameState.screen, GameState.carData[car][5], x + offsetX, offsetY + 257, 0);
         }
      }
   }

   /**
    * While frameTime & 511 is 255 or less, i.e. half of each 512-step cycle, both arrows move 3
    * pixels outward, except in states 26 and 48. Each pressed frame is one above its normal frame:
    * touch buttons 2 and 8 for the vertical pair, 4 and 6 for the horizontal pair.
    */
   public static void drawArrowButtons(Graphics graphics, int first, int second, int position, boolean vertical) {
      int bounce = 0;
      if((GameState.frameTime & 511L) <= 255L && GameState.state != 26 && GameState.state != 48) {
         bounce = 3;
      }

      if(vertical) {
         if(TouchMenu.isButtonPressed(2)) {
            GameState.sprites[41].drawFrame(graphics, 9, position, first - bounce, 0);
         } else {
            GameState.sprites[41].drawFrame(graphics, 8, position, first - bounce, 0);
         }

         if(TouchMenu.isButtonPressed(8)) {
            GameState.sprites[41].drawFrame(graphics, 5, position, second + bounce, 0);
            return;
         }

         GameState.sprites[41].drawFrame(graphics, 4, position, second + bounce, 0);
         return;
      }

      if(TouchMenu.isButtonPressed(4)) {
         GameState.sprites[41].drawFrame(graphics, 7, first - bounce, position, 0);
      } else {
         GameState.sprites[41].drawFrame(graphics, 6, first - bounce, position, 0);
      }

      if(TouchMenu.isButtonPressed(6)) {
         GameState.sprites[41].drawFrame(graphics, 3, second + bounce, position, 0);
         return;
      }

      GameState.sprites[41].drawFrame(graphics, 2, second + bounce, position, 0);
   }

   /**
    * The background strip extends 200 pixels left from x 267 and fades toward 2191058 at the far
    * left. Each pair of direction 0 and 1 strips from the same anchor forms a line symmetric about
    * that anchor, giving two lines at the top and three at the bottom.
    */
   public static void drawTitleBanner(Graphics graphics, int x, int y, int width, int height) {
      int fillColor = 131586;
      int edgeColor = 14935782;
      int lineColor = 16777215;
      drawGradientStrip(graphics, 267, 4, 200, 35, 100, fillColor, 2191058, 1);
      graphics.setColor(fillColor);
      drawGradientStrip(graphics, 150, 2, 117, 1, 58, lineColor, edgeColor, 0);
      drawGradientStrip(graphics, 150, 2, 117, 1, 58, lineColor, edgeColor, 1);
      drawGradientStrip(graphics, 134, 4, 134, 1, 67, lineColor, edgeColor, 0);
      drawGradientStrip(graphics, 134, 4, 134, 1, 67, lineColor, edgeColor, 1);
      drawGradientStrip(graphics, 183, 43, 83, 1, 41, lineColor, edgeColor, 0);
      drawGradientStrip(graphics, 183, 43, 83, 1, 41, lineColor, edgeColor, 1);
      drawGradientStrip(graphics, 149, 41, 116, 1, 58, lineColor, edgeColor, 0);
      drawGradientStrip(graphics, 149, 41, 116, 1, 58, lineColor, edgeColor, 1);
      drawGradientStrip(graphics, 133, 39, 133, 1, 66, lineColor, edgeColor, 0);
      drawGradientStrip(graphics, 133, 39, 133, 1, 66, lineColor, edgeColor, 1);
   }

   /**
    * Anchor 20 is Graphics.TOP | Graphics.LEFT, so the image's top-left corner sits at (213,108);
    * the position and size arguments are not read.
    */
   public static void drawImageCaption(Graphics graphics, String text, int x, int y, int width, int height, boolean highlighted) {
      graphics.drawImage(GameState.dialogImage, 213, 108, 20);
      GameState.fonts[0].setPalette(1);
      GameState.drawString(text, 0, 467, 129, 10);
   }

   /**
    * Finds the first car from index 1 whose carUnlocked entry is 0 and unlocks it only when the
    * star total reaches that car's column 1, so at most one car per call. When every car is
    * unlocked, nothing happens.
    */
   public static void unlockNextItem() {
      int stars = countStars();
      int nextCar = -1;
      for(int car = 1; car < GameState.carData.length; car++) {
         if(GameState.carUnlocked[car] == 0) {
            nextCar = car;
            break;
         }
      }

      if(nextCar > 0 && stars >= GameState.carData[nextCar][1]) {
         GameState.carUnlocked[nextCar] = 1;
         GameState.queueUnlockMessage(2, nextCar);
      }
   }

   /**
    * Each part from index 1 in categories 2 and up moves from state 0 to 1 once the star total
    * reaches its requirement. The message packs the category in the high 16 bits and the part in
    * the low 16, e.g. category 3 part 2 gives 196610, which drawListItem unpacks for type 3.
    */
   static void unlockTechs() {
      int stars = countStars();
      for(int category = 2; category < GameState.partState.length; category++) {
         for(int part = 1; part < GameState.partState[category].length; part++) {
            if(stars >= GameState.partStarRequirements[category][part] && GameState.partState[category][part] == 0) {
               GameState.partState[category][part] = 1;
               GameState.queueUnlockMessage(3, (category << 16) + part);
            }
         }
      }
   }

   /**
    * Category 0 requires every event on every track to have progress 11 or more, and categories 1
    * to 6 require the same on track category - 1 only. Categories 7, 8 and 9 check the flags
    * awardEventResult sets for places 0, 1 and 2; any higher category returns false.
    */
   public static boolean isUnlocked(int category) {
      int openEvent = -1;
      if(category == 0) {
         for(int track = 0; track < GameState.trackInfo.length; track++) {
            for(int event = 0; event < GameState.eventProgress[track].length; event++) {
               if(GameState.eventProgress[track][event] < 11) {
                  return false;
               }
            }
         }
         return true;
      }

      if(category < 7) {
         for(int event = 0; event < GameState.eventProgress[category - 1].length; event++) {
            if(GameState.eventProgress[category - 1][event] < 11) {
               openEvent = event;
               break;
            }
         }

         if(openEvent > -1) {
            return false;
         }
         return true;
      }

      switch(category) {
         case 7:
            if((GameState.bonusFlags & 8) != 0) {
               return true;
            }
            break;
         case 8:
            if((GameState.bonusFlags & 4) != 0) {
               return true;
            }
            break;
         case 9:
            if((GameState.bonusFlags & 2) != 0) {
               return true;
            }
            break;
         default:
            break;
      }

      return false;
   }

   /**
    * Indexes 0 to 4 have fixed names; any other index is returned as its decimal digits.
    */
   public static String partName(int index) {
      switch(index) {
         case 0:
            return "L4";
         case 1:
            return "V8";
         case 2:
            return "L-Twin";
         case 3:
            return "W16";
         case 4:
            return "V12";
         default:
            return new StringBuffer().append("").append(index).toString();
      }
   }

   /**
    * Scales both values to 0..147 pixels against the highest value the stat can reach at the
    * maximum upgrade level. For example, base 200 with 3 levels of 10 percent gives 260, so 130
    * maps to 73 and 195 to 110. It then draws four rows, each shifted one pixel further left than
    * the row above, to make a slant. The part past the larger value is drawn in 15790320 up to x
    * 347, and the change between the values is coloured by direction, with stat 2 using the
    * reversed pair.
    */
   private static void drawBarComparison(int currentValue, int previewValue, int stat, int x, int y) {
      byte car = GameState.selectedCars[0];
      // Stat n uses upgrade slot n + 1, matching the stat + 1 that getStatValue receives in the
      // callers.
      int maxValue = GameState.carBaseStats[car][stat] * (100 + GameState.maxUpgradeLevels[stat + 1] * GameState.upgradeBonusPercent[stat + 1]) / 100;
      int start;
      int end;
      int changeColor;
      if(currentValue < previewValue) {
         start = currentValue * 147 / maxValue;
         end = previewValue * 147 / maxValue;
         changeColor = stat == 2 ? 16711680 : 51200;
      } else {
         start = previewValue * 147 / maxValue;
         end = currentValue * 147 / maxValue;
         changeColor = stat == 2 ? 51200 : 16711680;
      }

      int startX = start + 200;
      int endX = end + 200;
      // Slanted bar: each row is shifted one pixel
      for(int row = 1; row < 5; row++) {
         int slant = 5 - row;
         if(endX < 347) {
            GameState.screen.setColor(15790320);
            GameState.screen.drawLine(endX + slant, y + row, slant + 347, y + row);
         }

         if(start < end) {
            GameState.screen.setColor(changeColor);
            GameState.screen.drawLine(startX + slant, y + row, endX + slant, y + row);
         }
      }
   }

   /**
    * Runs once per frame. On entry it sets the highlight (0 when coming from state 23, otherwise
    * lastCategory), prepares the car's parts and draws the static layer with stat labels and
    * comparison bars into the buffer, so the bars are redrawn only on entry. Every frame it draws
    * the buffer, the arrows, the three-icon carousel and the category name, then handles
    * selection, sliding and back.
    */
   static void runSelectionScreen() {
      byte car = GameState.selectedCars[0];
      if(GameState.screenEntered) {
         if(GameState.previousState == 23) {
            GameState.menuSelection[GameState.menuLevel] = 0;
         } else {
            GameState.menuSelection[GameState.menuLevel] = lastCategory;
         }

         GameState.prepareCarParts(car);
      }

      int selection = GameState.menuSelection[GameState.menuLevel];
      byte currentCar = GameState.selectedCars[0];
      if(GameState.screenEntered) {
         GameState.beginBuffer();
         slideOffset = 0;
         drawScreenWith(GameState.screen, AudioManager.getText(91), 158, 48, 320, 133, AudioManager.getText(2), AudioManager.getText(1), true, true, false);
         drawBorderBox(GameState.screen, 315, 94, 240, 1, 60, 16777215, 557256, true);
         drawBorderBox(GameState.screen, 315, 52, 240, 1, 60, 16777215, 557256, true);
         drawBorderBox(GameState.screen, 315, 123, 240, 1, 60, 16777215, 557256, true);
         short[] baseStats = GameState.carBaseStats[currentCar];
         GameState.calculateStats(GameState.previewStats, GameState.previewParts);
         // previewStats come from previewParts and currentStats from the installed parts, so the
         // bars show how the previewed parts differ from the installed ones.
         GameState.calculateStats(GameState.currentStats, GameState.installedParts[currentCar]);
         int rowY = 140;
         GameState.fonts[0].setPalette(0);
         for(int stat = 0; stat < 4; stat++) {
            // Stat 1 is left out of the list, so only three rows, 12 pixels apart, are drawn.
            if(stat != 1) {
               // Stat 2 uses the next label id when metricUnits is off.
               GameState.drawTextId(stat != 2 ? TrackGeometry.statLabelIds[stat] : GameState.metricUnits ? TrackGeometry.statLabelIds[stat] : TrackGeometry.statLabelIds[stat] + 1, 0, 237, rowY, 24);
               GameState.sprites[25].drawFrame(GameState.screen, 5, 288, rowY + 2, 0);
               int currentValue = GameState.getStatValue(baseStats[stat], stat + 1, GameState.currentStats);
               int previewValue = GameState.getStatValue(baseStats[stat], stat + 1, GameState.previewStats);
               drawBarComparison(currentValue, previewValue, stat, 200, rowY);
               if(stat == 0) {
                  int shownValue;
                  int unitId;
                  if(!GameState.metricUnits) {
                     // Converts to the non-metric unit with integer division, e.g. 200 becomes
                     // 200000 / 1609 = 124.
                     shownValue = previewValue * 1000 / 1609;
                     unitId = 21;
                  } else {
                     shownValue = previewValue;
                     unitId = 20;
                  }

                  GameState.drawString(new StringBuffer().append(shownValue).append(" ").append(AudioManager.getText(unitId)).toString(), 0, 360, rowY, 20);
                  if(currentValue != previewValue) {
                     // When the values differ, the number is drawn a second time alone at the same
                     // position.
                     GameState.drawString(new StringBuffer().append(shownValue).append("").toString(), 0, 360, rowY, 20);
                  }
               } else if(stat == 2) {
                  // Stat 2 is kept in tenths, e.g. 57 is shown as "5.7".
                  String decimal = new StringBuffer().append(previewValue / 10).append(".").append(previewValue % 10).toString();
                  GameState.drawString(new StringBuffer().append(decimal).append(" ").append(AudioManager.getText(stat + 21)).toString(), 0, 360, rowY, 20);
                  if(currentValue != previewValue) {
                     GameState.drawString(decimal, 0, 360, rowY, 20);
                  }
               } else {
                  GameState.drawString(new StringBuffer().append(previewValue).append(" ").append(AudioManager.getText(stat + 21)).toString(), 0, 360, rowY, 20);
                  if(currentValue != previewValue) {
                     GameState.drawString(new StringBuffer().append(previewValue).append("").toString(), 0, 360, rowY, 20);
                  }
               }

               rowY += 12;
            }
         }

         GameState.endBuffer();
      }

      GameState.drawBuffer();
      drawArrowButtons(GameState.screen, 198, 360, 74, false);
      int categoryCount = GameState.partCategoryIcons.length;
      int iconX = 230 + slideOffset;
      int first;
      // Draws the selected category and its two neighbours
      for(int index = first = selection - 1; index < first + 3; index++) {
         // During a slide of more than 5 pixels, the icon on the side the slide moves away from is
         // not drawn: the first when the offset is below -5, the third when it is above 5.
         if((slideOffset >= -5 || index != first) && (slideOffset <= 5 || index != first + 3 - 1)) {
            int category = (categoryCount + index) % categoryCount;
            // A car whose column 5 is negative has no category 1. Raising first extends the loop
            // by one index without moving iconX, so the next category takes the skipped position.
            if(GameState.carData[currentCar][5] < 0 && category == 1) {
               first++;
               continue;
            }

            int icon = GameState.partCategoryIcons[category];
            int style;
            if(selection == category && slideOffset == 0) {
               style = 1;
            } else {
               style = 0;
            }

            drawIconButton(GameState.screen, icon, iconX, 60, style);
            if(category > 1) {
               for(int part = 1; part < GameState.partState[category].length; part++) {
                  // Blinks on 5 of every 10 frames when any part of the category is in state 1,
                  // the state unlockTechs sets.
                  if(GameState.partState[category][part] == 1 && GameState.frameCounter % 10 < 5) {
                     GameState.sprites[25].drawFrame(GameState.screen, 6, iconX, 71, 0);
                     break;
                  }
               }
            }
         }

         iconX += 50;
      }

      GameState.screen.setClip(0, 0, 480, 320);
      GameState.fonts[1].setPalette(0);
      GameState.drawString(AudioManager.getText(GameState.partCategoryNames[selection]), 1, 315, 110, 3);
      GameState.needsRedraw[GameState.menuLevel] = false;
      // On confirm, the category is remembered for the purchase screen and effect 0 plays.
      if(GameState.handleMenuInput(GameState.menuLevel, GameState.partCategoryIcons.length, 13, 14, true)) {
         lastCategory = GameState.menuSelection[GameState.menuLevel];
         GameState.playEffect(0);
      }

      // The else branch runs when key 13 or 5 is negative and starts a -50 slide; key 14 or 7
      // starts a +50 slide. Both wrap with a fixed count of 9 and reset the preview parts of the
      // two categories around the move to the installed ones.
      if(GameState.keyStates[13] >= 0 && GameState.keyStates[5] >= 0) {
         if(GameState.keyStates[14] < 0 || GameState.keyStates[7] < 0) {
            slideOffset = 50;
            int current;
            int previous = ((current = GameState.menuSelection[GameState.menuLevel]) + 9 - 1) % 9;
            // When the car has no category 1 and the selection has landed on it, the selection
            // moves on to 2 in the same direction as the move.
            if(GameState.carData[car][5] < 0 && current == 1) {
               GameState.menuSelection[GameState.menuLevel] = (GameState.menuSelection[GameState.menuLevel] + 1) % 9;
               current = GameState.menuSelection[GameState.menuLevel];
            }

            GameState.previewParts[current] = GameState.installedParts[car][current];
            GameState.previewParts[previous] = GameState.installedParts[car][previous];
         }
      } else {
         slideOffset = -50;
         int current;
         int next = ((current = GameState.menuSelection[GameState.menuLevel]) + 1) % 9;
         if(GameState.carData[car][5] < 0 && current == 1) {
            GameState.menuSelection[GameState.menuLevel] = (GameState.menuSelection[GameState.menuLevel] + 9 - 1) % 9;
            current = GameState.menuSelection[GameState.menuLevel];
         }

         GameState.previewParts[current] = GameState.installedParts[car][current];
         GameState.previewParts[next] = GameState.installedParts[car][next];
      }

      // Eases the slide back to zero by 27 pixels per frame and clamps at zero, e.g. -50, -23, 0.
      if(slideOffset > 0) {
         if((slideOffset -= 27) < 0) {
            slideOffset = 0;
         }
      } else if(slideOffset < 0 && (slideOffset += 27) > 0) {
         slideOffset = 0;
      }

      if(GameState.keyStates[18] < 0) {
         GameState.returnToPreviousState();
      }
   }

   /**
    * Runs once per frame for the category in lastCategory. It keeps two buffered layers: the
    * static labels, rebuilt on entry or after a purchase, and the car preview, rebuilt when
    * needsRedraw is set. Every frame it draws the buffer, the part name or paint swatch, the price
    * or owned text, and stat bars computed from previewParts. It then either runs the confirm
    * popup or handles navigation, install and back.
    */
   static void runPurchaseScreen() {
      byte car = GameState.selectedCars[0];
      if(GameState.needsRedraw[GameState.menuLevel] || GameState.screenEntered) {
         byte currentCar = GameState.selectedCars[0];
         if(GameState.screenEntered || purchasePending) {
            GameState.beginBuffer();
            slideOffset = 0;
            drawScreenWith(GameState.screen, AudioManager.getText(91), 158, 48, 320, 133, AudioManager.getText(2), null, false, true, false);
            drawBorderBox(GameState.screen, 315, 52, 240, 1, 60, 16777215, 557256, true);
            drawBorderBox(GameState.screen, 315, 123, 240, 1, 60, 16777215, 557256, true);
            GameState.calculateStats(GameState.previewStats, GameState.previewParts);
            GameState.calculateStats(GameState.currentStats, GameState.installedParts[GameState.selectedCars[0]]);
            int rowY = 140;
            GameState.fonts[0].setPalette(0);
            for(int stat = 0; stat < 4; stat++) {
               if(stat != 1) {
                  GameState.drawTextId(stat != 2 ? TrackGeometry.statLabelIds[stat] : GameState.metricUnits ? TrackGeometry.statLabelIds[stat] : TrackGeometry.statLabelIds[stat] + 1, 0, 237, rowY, 24);
                  GameState.sprites[25].drawFrame(GameState.screen, 5, 288, rowY + 2, 0);
                  rowY += 12;
               }
            }

            GameState.endBuffer();
         }

         if(GameState.needsRedraw[GameState.menuLevel] || GameState.screenEntered) {
            GameState.beginBuffer();
            // The body sprite index is carData column 0 plus 7; sprite 16 uses frame 14 and every
            // other sprite frame 10.
            int spriteIndex = GameState.carData[currentCar][0];
            spriteIndex += 7;
            int frame;
            if(spriteIndex == 16) {
               frame = 14;
            } else {
               frame = 10;
            }

            // The body palette is preview part 0 and the extra sprite 6 layer uses preview part 1,
            // so the car shows the previewed paint and part before anything is installed.
            GameState.sprites[spriteIndex].setPalette(GameState.previewParts[0]);
            GameState.sprites[spriteIndex].drawFrame(GameState.screen, frame, 100, 257, 0);
            if(GameState.carData[currentCar][5] > 0) {
               int offsetY = GameState.sprites[spriteIndex].getFrameOffsetY(10, 0);
               int offsetX = GameState.sprites[spriteIndex].getFrameOffsetX(10, 0);
               GameState.sprites[6].setPalette(GameState.previewParts[1]);
               GameState.sprites[6].drawFrame(GameState.screen, GameState.carData[currentCar][5], offsetX + 100, offsetY + 257, 0);
            }

            GameState.endBuffer();
         }
      }

      GameState.drawBuffer();
      if(GameState.screenEntered) {
         // On entry the highlight starts on the part installed in the category chosen on the
         // selection screen (lastCategory).
         GameState.menuSelection[GameState.menuLevel] = GameState.installedParts[car][lastCategory];
      }

      // Category 0 is paint: it shows a swatch blended from paintColors with weight 50, a mark
      // when that paint is installed, and an outline that switches colour every 10 frames.
      if(lastCategory == 0) {
         int blink = GameState.frameCounter % 20;
         int paint = GameState.menuSelection[GameState.menuLevel];
         GameState.screen.setColor(GameState.blendColor(16777215, GameState.paintColors[car][paint], 50));
         GameState.screen.fillRect(246, 91, 66, 23);
         if(GameState.installedParts[car][lastCategory] == paint) {
            GameState.sprites[41].drawFrame(GameState.screen, 32, 333, 114, 0);
         }

         if(paint == GameState.menuSelection[GameState.menuLevel] && blink < 10) {
            GameState.screen.setColor(11524080);
            GameState.screen.drawRect(245, 91, 67, 23);
         } else {
            GameState.screen.setColor(7829367);
            GameState.screen.drawRect(245, 91, 67, 23);
         }
      } else {
         GameState.fonts[0].setPalette(0);
         int part;
         String partText;
         // Part 0 uses text 184; every other part uses its category's base id plus the part index.
         if((part = GameState.menuSelection[GameState.menuLevel]) == 0) {
            partText = AudioManager.getText(184);
         } else {
            partText = AudioManager.getText(GameState.partNameBase[lastCategory][part] + part);
         }

         // Parts in state 0 show their name in palette 2.
         if(GameState.partState[lastCategory][part] == 0) {
            GameState.fonts[0].setPalette(2);
         }

         GameState.drawString(partText, 0, 278, 99, 3);
         GameState.fonts[0].setPalette(1);
         // State 2, which a completed purchase sets, shows text 283 and a mark when the part is
         // installed; states 0 and 1 show the price as partPrices times 1000.
         if(GameState.partState[lastCategory][part] != 1 && GameState.partState[lastCategory][part] != 0) {
            GameState.drawString(AudioManager.getText(283), 0, 278, 113, 3);
            if(GameState.installedParts[car][lastCategory] == part) {
               GameState.sprites[41].drawFrame(GameState.screen, 32, 333, 114, 0);
            }
         } else {
            GameState.drawString(formatNumber(GameState.partPrices[lastCategory][part][0] * 1000), 0, 278, 113, 3);
         }
      }

      drawArrowButtons(GameState.screen, 195, 358, 106, false);
      drawIconButton(GameState.screen, GameState.partCategoryIcons[lastCategory], 279, 60, 0);
      GameState.needsRedraw[GameState.menuLevel] = false;
      // Unlike the selection screen, the stat values and bars are recomputed every frame, so they
      // follow the preview as it changes.
      short[] baseStats = GameState.carBaseStats[GameState.selectedCars[0]];
      GameState.calculateStats(GameState.previewStats, GameState.previewParts);
      GameState.calculateStats(GameState.currentStats, GameState.installedParts[GameState.selectedCars[0]]);
      int rowY = 140;
      for(int stat = 0; stat < 4; stat++) {
         if(stat != 1) {
            GameState.fonts[0].setPalette(0);
            int currentValue = GameState.getStatValue(baseStats[stat], stat + 1, GameState.currentStats);
            int previewValue = GameState.getStatValue(baseStats[stat], stat + 1, GameState.previewStats);
            drawBarComparison(currentValue, previewValue, stat, 200, rowY);
            if(stat == 0) {
               int unitId = GameState.metricUnits ? 20 : 21;
               int shownValue;
               if(!GameState.metricUnits) {
                  shownValue = previewValue * 1000 / 1609;
               } else {
                  shownValue = previewValue;
               }

               GameState.drawString(new StringBuffer().append(shownValue).append(" ").append(AudioManager.getText(unitId)).toString(), 0, 360, rowY, 20);
               if(currentValue != previewValue) {
                  // The number is redrawn in palette 0 when the preview is higher and 2 when it is
                  // lower; stat 2 uses the reverse.
                  GameState.fonts[0].setPalette(currentValue < previewValue ? 0 : 2);
                  GameState.drawString(new StringBuffer().append(shownValue).append("").toString(), 0, 360, rowY, 20);
               }
            } else if(stat == 2) {
               String decimal = new StringBuffer().append(previewValue / 10).append(".").append(previewValue % 10).toString();
               GameState.drawString(new StringBuffer().append(decimal).append(" ").append(AudioManager.getText(stat + 21)).toString(), 0, 360, rowY, 20);
               if(currentValue != previewValue) {
                  GameState.fonts[0].setPalette(currentValue < previewValue ? 2 : 0);
                  GameState.drawString(decimal, 0, 360, rowY, 20);
               }
            } else {
               GameState.drawString(new StringBuffer().append(previewValue).append(" ").append(AudioManager.getText(stat + 21)).toString(), 0, 360, rowY, 20);
               if(currentValue != previewValue) {
                  GameState.fonts[0].setPalette(currentValue < previewValue ? 0 : 2);
                  GameState.drawString(new StringBuffer().append(previewValue).append("").toString(), 0, 360, rowY, 20);
               }
            }

            rowY += 12;
         }
      }

      // A state 1 part shows text 13 with one button when money is short, and text 8 with two
      // buttons otherwise. Any other state shows an empty message with one button. The popup
      // height, 181 or 141, centres it around y 126.
      if(GameState.confirmShown) {
         String message = "";
         int buttonMode = 1;
         int part = GameState.menuSelection[GameState.menuLevel];
         int price = GameState.partPrices[lastCategory][part][0] * 1000;
         if(GameState.partState[lastCategory][part] == 1) {
            if(GameState.money < price) {
               message = AudioManager.getText(13);
            } else {
               message = AudioManager.getText(8);
               buttonMode = 0;
            }
         }

         int popupHeight = 101;
         if(buttonMode == 0) {
            popupHeight += 80;
         } else {
            popupHeight += 40;
            GameState.confirmChoice = 1;
         }

         // drawSelectionPopup returns 1 only from the two-button popup with the first button
         // chosen. The part then moves to state 2 and its price moves from money to moneySpent
         // before saving. If saveProgress throws, those in-memory changes stay and the method
         // returns.
         if(drawSelectionPopup(message, buttonMode, 126 - (popupHeight >> 1), 376, 70) == 1) {
            try {
               GameState.partState[lastCategory][part] = 2;
               GameState.money -= price;
               GameState.moneySpent += price;
               GameState.saveProgress();
               GameState.needsRedraw[GameState.menuLevel] = true;
               purchasePending = true;
               return;
            } catch(Exception e) {
            }
         }
         return;
      }

      int part;
      // For categories above 1 and parts above 0, state 0 shows sprite frame 4 and state 1 shows a
      // frame 6 that blinks on 5 of every 10 frames.
      if((part = GameState.menuSelection[GameState.menuLevel]) > 0 && lastCategory > 1) {
         if(GameState.partState[lastCategory][part] == 0) {
            GameState.sprites[25].drawFrame(GameState.screen, 4, 333, 114, 0);
         } else if(GameState.partState[lastCategory][part] == 1 && GameState.frameCounter % 10 < 5) {
            GameState.sprites[25].drawFrame(GameState.screen, 6, 333, 114, 0);
         }
      }

      // The left icon and canConfirm both depend on the highlighted part being in a state other
      // than 0.
      if(GameState.partState[lastCategory][GameState.menuSelection[GameState.menuLevel]] != 0) {
         drawOptionalIcons(null, AudioManager.getText(1));
      }

      if(GameState.partState[lastCategory][GameState.menuSelection[GameState.menuLevel]] == 0) {
         GameState.canConfirm = false;
      } else {
         GameState.canConfirm = true;
      }

      // Paint counts come from the car's paint colours and other categories from partCounts.
      // Confirming a state 1 part above 0 outside paint opens the popup with its second button
      // preselected; confirming any other part not in state 0, paint included, installs it and
      // saves.
      if(GameState.handleMenuInput(GameState.menuLevel, lastCategory == 0 ? GameState.paintColors[car].length : (int)GameState.partCounts[lastCategory], 13, 14, true)) {
         if(lastCategory != 0 && GameState.menuSelection[GameState.menuLevel] > 0 && GameState.partState[lastCategory][GameState.menuSelection[GameState.menuLevel]] == 1) {
            GameState.confirmShown = true;
            GameState.confirmChoice = 2;
         } else if(GameState.partState[lastCategory][GameState.menuSelection[GameState.menuLevel]] != 0) {
            GameState.installedParts[car][lastCategory] = (byte)GameState.menuSelection[GameState.menuLevel];
            GameState.playEffect(0);
            GameState.saveProgress();
         }
      }

      // Any navigation key copies the highlight into previewParts, so the next frame's stat bars
      // compare it against the installed part.
      if(GameState.keyStates[13] < 0 || GameState.keyStates[5] < 0 || GameState.keyStates[14] < 0 || GameState.keyStates[7] < 0) {
         GameState.previewParts[lastCategory] = (byte)GameState.menuSelection[GameState.menuLevel];
      }

      // Back puts the highlight on the installed part before returning; previewParts keeps its
      // last value.
      if(GameState.keyStates[18] < 0) {
         GameState.menuSelection[GameState.menuLevel] = GameState.installedParts[car][lastCategory];
         GameState.returnToPreviousState();
      }
   }

   /**
    * Clears the screen, shows long text 277 wrapped to width 200, and draws the left icon with its
    * pressed overlay while touch button 13 is held.
    */
   static void showEmptyState() {
      GameState.screen.setColor(0);
      GameState.fillScreenRect(0, 0, 480, 320);
      GameState.fonts[0].setPalette(2);
      GameState.drawStringPlain(GameState.wrapText(AudioManager.getLongText(277), 0, 200), 0, 240, 150, 3);
      GameState.fonts[0].palette = 0;
      drawOptionalIcons(null, AudioManager.getText(1));
      drawPressedIcons(-1, 1);
   }

   // Returns 0 while open, 2 when dismissed, otherwise the chosen button
   static int drawSelectionPopup(String message, int buttonMode, int top, int width, int height) {
      GameState.screen.setColor(0);
      GameState.fillScreenRect(0, 0, 480, 320);
      fillGradient(GameState.screen, 0, 5, 480, 370, 7223, 13141, 1, false);
      GameState.popupSprite.drawFrame(GameState.screen, 0, 240, 145, 0);
      GameState.fonts[1].setPalette(2);
      GameState.drawWrappedText(GameState.wrapText(message, 1, 180), 1, 240, top + 35 + 10, 3);
      // Buttons start 105 pixels below top, and the second sits 40 pixels lower.
      int buttonY = top + 70 + 35;
      if(buttonMode == 0) {
         drawCoinBadgeAt(240, buttonY, GameState.confirmChoice == 1);
         drawCoinBadgeAt(240, buttonY + 40, GameState.confirmChoice == 2);
         GameState.drawTextId(16, 1, 240, buttonY, 3);
         GameState.drawTextId(15, 1, 240, buttonY + 40, 3);
      } else if(buttonMode == 1) {
         drawCoinBadgeAt(240, buttonY, true);
         GameState.drawTextId(0, 1, 240, buttonY, 3);
      }

      // Key 18 closes the popup and returns 2, the same value as the single-button confirm.
      if(GameState.keyStates[18] < 0) {
         GameState.confirmShown = false;
         System.out.println("confirm 111111111111111111111111111111");
         return 2;
      }

      // While none of keys 15, 19 and 6 is negative the popup stays open and returns 0; the first
      // negative one closes it and picks the result.
      if(GameState.keyStates[15] >= 0 && GameState.keyStates[19] >= 0 && GameState.keyStates[6] >= 0) {
         // && binds tighter than ||, so keys 11 and 3 flip the choice only with two buttons, while
         // keys 12 and 9 flip it in either mode; 3 - choice swaps 1 and 2.
         if(buttonMode == 0 && (GameState.keyStates[11] < 0 || GameState.keyStates[3] < 0) || GameState.keyStates[12] < 0 || GameState.keyStates[9] < 0) {
            GameState.confirmChoice = 3 - GameState.confirmChoice;
         }
         return 0;
      }

      GameState.confirmShown = false;
      if(buttonMode == 1) {
         System.out.println("confirm 2222222222222222222222222222");
         return 2;
      }

      System.out.println("confirm 33333333333333333333333333333");
      return GameState.confirmChoice;
   }

   /**
    * Centres a column of rowCount rows, each 36 pixels tall and 40 apart, in the band from y 48 to
    * 228; with 3 rows the block is 116 tall, so the tops are 80, 120 and 160 and the text sits 18
    * lower. Each reward packs two 16-bit values. Type 0 uses the low half as a track, type 1 the
    * high half as a track and the low half as an event type, type 2 the low half as a car, and
    * type 3 the high half as a category and the low half as a part, as packed by unlockTechs and
    * unlockNextItem.
    */
   static final void drawListItem(Graphics graphics, int row, int rowCount, int type, int index) {
      int top;
      int textY = (top = 48 + (180 - ((rowCount - 1) * 40 + 36) >> 1) + row * 40) + 18;
      GameState.fonts[0].setPalette(0);
      int high = GameState.rewardList[type][index] >> 16;
      int low = GameState.rewardList[type][index] & 65535;
      if(type == 0) {
         String trackName = AudioManager.getText(GameState.trackInfo[low][1]);
         drawIconButton(graphics, 19, 210, top, 0);
         GameState.drawString(trackName, 0, 267, textY, 6);
         return;
      }

      if(type == 3) {
         String categoryName = AudioManager.getText(GameState.partCategoryNames[high]);
         String text = new StringBuffer().append(categoryName).append("\n").append(AudioManager.getText(GameState.partNameBase[high][low] + low)).toString();
         drawIconButton(graphics, GameState.partCategoryIcons[high], 210, top, 0);
         GameState.drawString(text, 0, 267, textY, 6);
         return;
      }

      if(type == 2) {
         String carName = AudioManager.getText(GameState.carData[low][3]);
         drawIconButton(graphics, 16, 210, top, 0);
         GameState.drawString(carName, 0, 267, textY, 6);
         return;
      }

      if(type == 1) {
         String trackName = AudioManager.getText(GameState.trackInfo[high][1]);
         String text = new StringBuffer().append(trackName).append("\n").append(AudioManager.getText(GameState.eventTypeInfo[low][0])).toString();
         drawIconButton(graphics, GameState.eventTypeInfo[low][1], 210, top, 0);
         GameState.drawString(text, 0, 267, textY, 6);
      }
   }

   /**
    * On entry or resume, it clears the screen, draws the popup, resets the selection to option 0
    * and shows prompt text 5. Each frame it repaints rows 78 to 315 with an inline vertical
    * gradient and redraws the prompt and both options, text ids 6 and 7. Choosing option 1 turns
    * sound on, and any choice applies the settings and switches to state 12 with argument 15.
    */
   static final void drawSoundQuestionA() {
      if(GameState.screenEntered || GameState.screenResumed) {
         GameState.screen.setColor(0);
         GameState.fillScreenRect(0, 0, 480, 320);
         fillGradient(GameState.screen, 0, 20, 480, 280, 7223, 13141, 1, false);
         GameState.popupSprite.drawFrame(GameState.screen, 0, 240, 160, 0);
         GameState.menuSelection[0] = 0;
         GameState.fonts[1].palette = 1;
         GameState.drawString(GameState.wrapText(AudioManager.getLongText(5), 1, 472), 1, 240, 130, 3);
         tryDrawOptionalIcons(-1, -1);
      }

      GameState.screen.setClip(4, 78, 472, 218);
      GameState.screen.setClip(0, 0, 480, 320);
      Graphics graphics = GameState.screen;
      for(int line = 58; line < 296; line++) {
         graphics.setColor((0 + 0 * (280 - line) / 280 & 255) << 16 | (51 + -23 * (280 - line) / 280 & 255) << 8
               | 85 + -30 * (280 - line) / 280 & 255);
         graphics.fillRect(4, line + 20, 472, 1);
      }

      GameState.fonts[1].palette = 1;
      GameState.drawString(GameState.wrapText(AudioManager.getLongText(5), 1, 472), 1, 240, 130, 3);
      for(int option = 0; option < 2; option++) {
         int y = 100 + option * 40 + 40;
         drawCoinBadgeAt(240, y, option == GameState.menuSelection[0]);
         if(option == GameState.menuSelection[0] && TouchMenu.isFlashOn()) {
            GameState.fonts[1].palette = 1;
         } else {
            GameState.fonts[1].palette = 0;
         }

         GameState.drawTextId(option + 6, 1, 240, y, 3);
      }

      if(GameState.handleMenuInput(0, 2, 11, 12, true)) {
         GameState.soundEnabled = GameState.menuSelection[0] == 1;
         GameState.applySettings();
         GameState.settingsReady = true;
         GameState.switchState(12, 15);
         GameState.hideFrame = false;
      }
   }

   /**
    * Works like drawSoundQuestionA, but the gradient is drawn only on entry, the prompt sits at y
    * 105, and the clip to the 472x218 window at (4,78) stays set after the method returns.
    */
   static final void drawSoundQuestionB() {
      if(GameState.screenEntered || GameState.screenResumed) {
         GameState.screen.setColor(0);
         GameState.fillScreenRect(0, 0, 480, 320);
         fillGradient(GameState.screen, 0, 20, 480, 280, 7223, 13141, 1, false);
         GameState.popupSprite.drawFrame(GameState.screen, 0, 240, 160, 0);
         GameState.menuSelection[0] = 0;
         GameState.fonts[1].palette = 1;
         tryDrawOptionalIcons(-1, -1);
      }

      GameState.screen.setClip(4, 78, 472, 218);
      GameState.fonts[1].palette = 1;
      GameState.drawString(GameState.wrapText(AudioManager.getLongText(5), 1, 472), 1, 240, 105, 3);
      for(int option = 0; option < 2; option++) {
         int y = 100 + option * 40 + 40;
         drawCoinBadgeAt(240, y, option == GameState.menuSelection[0]);
         if(option == GameState.menuSelection[0] && TouchMenu.isFlashOn()) {
            GameState.fonts[1].palette = 1;
         } else {
            GameState.fonts[1].palette = 0;
         }

         GameState.drawTextId(option + 6, 1, 240, y, 3);
      }

      if(GameState.handleMenuInput(0, 2, 11, 12, true)) {
         GameState.soundEnabled = GameState.menuSelection[0] == 1;
         GameState.applySettings();
         GameState.settingsReady = true;
         GameState.switchState(12, 15);
         GameState.hideFrame = false;
      }
   }

   /**
    * Returns a value from min to max inclusive and swaps the bounds if they are reversed; (-3, 3),
    * for example, takes a remainder 0..6 and subtracts 3.
    */
   private static int randomInRange(int min, int max) {
      if(max == min) {
         return min;
      }

      if(max < min) {
         int swap = min;
         min = max;
         max = swap;
      }

      return Math.abs(random.nextInt()) % (max - min + 1) + min;
   }

   /**
    * Reallocates every star array at 160 entries. A remainder of nextInt can be negative, so x
    * starts anywhere from -475 to 475 and y from -150 to 150, and drawBackdrop wraps both into the
    * screen. Speed is 1 to 3 and phase 0.
    */
   static void initStars() {
      starX = new short[160];
      starY = new short[160];
      starSpeed = new byte[160];
      starPhase = new byte[160];
      starColors = new int[160];

      for(int star = 0; star < 160; star++) {
         starX[star] = (short)(random.nextInt() % 100 * 480 / 100);
         starY[star] = (short)randomInRange(-150, 150);
         starSpeed[star] = (byte)(2 + randomInRange(-1, 1));
         starPhase[star] = 0;
         // Values 81 to 100 are 20 of the 100 outcomes, so about a fifth of the stars get 16777215
         // and the rest a random colour from 11184810 up to that value.
         if(randomInRange(1, 100) > 80) {
            starColors[star] = 16777215;
         } else {
            starColors[star] = randomInRange(11184810, 16777215);
         }
      }
   }
}
