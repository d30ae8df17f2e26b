/**
 * Renders two menu screens and reads their input once per frame: a selection screen (mode 0 picks
 * a slot row and shows its three upper and two lower cells, mode 1 picks an item) and a paged list
 * screen that shows one entry at a time. Both keep a static layer: it is drawn between
 * swapDrawTarget and restoreDrawTarget only when the menu opens or a redraw flag is raised, then
 * drawBackBuffer copies it every frame before the per-frame icons and arrows are drawn on top.
 * GameState.currentSlot indexes the shared flags: dirty[currentSlot] marks a selection change and
 * dirty[currentSlot + 1] requests a static redraw. addEntry fills listData, which drawListScreen
 * pages through, and initRandomSlots seeds five randomSlots rows.
 */
public final class GameHud {

 static void drawSelectionScreen(int _mode) {
  // When the menu opens in item mode, itemLocked is rebuilt: every item starts locked, then each
  // nonzero slotFilled cell unlocks the item index stored in column 14 of its linked unit type.
  if (GameState.menuOpen == true && _mode == 1) {
   for (int iii = 0; iii < GameState.items.length; iii++) {
    GameState.itemLocked[iii] = true;
   }
   // The scan stops at the first row whose column 0 is zero, so any filled rows after that row
   // unlock nothing.
   for (int iii = 0; iii < GameState.slotFilled.length && GameState.slotFilled[iii][0] != 0; iii++) {
    for (int jjj = 0; jjj < GameState.slotFilled[iii].length; jjj++) {
     if (GameState.slotFilled[iii][jjj] != 0) {
      // Column jjj of a slotFilled row pairs with column jjj + 2 of the same slotLinks row, which
      // holds the unit type index.
      GameState.itemLocked[GameState.unitTypes[GameState.slotLinks[iii][jjj + 2]][14]] = false;
     }
    }
   }
  }

  // The static layer is redrawn on opening, or when the flag checks at the end of this method
  // raised dirty[currentSlot + 1] on an earlier frame.
  if (GameState.menuOpen == true || GameState.dirty[GameState.currentSlot + 1] == true) {
   if (_mode == 0) {
    int iii = 0;
    int frame = 0;
    if (GameState.menuOpen == true) {
     GameState.dirty[GameState.currentSlot] = true;
     // In phase 26 the selection is restored from saveBuffer[1]; otherwise it takes the value from
     // nextRandom and stores it there, truncated to a byte.
     if (GameState.phase == 26) { GameState.selectedIndex[GameState.currentSlot] = GameState.saveBuffer[1]; }
     else {
     	GameState.selectedIndex[GameState.currentSlot] = GameState.nextRandom();
     	GameState.saveBuffer[1] = (byte)GameState.selectedIndex[GameState.currentSlot];
     }
    }

    // Everything up to restoreDrawTarget goes to the off-screen target, so later frames only need
    // drawBackBuffer.
    GameScreens.swapDrawTarget();
    // The second button label, string 1, is passed only when the selected slot row has its first
    // cell filled; otherwise null is passed.
    GameScreens.drawResultScreen(GameState.graphics, ResourceManager.getString(460), 0x000d, ResourceManager.getString(2), GameState.slotFilled[GameState.selectedIndex[GameState.currentSlot]][0] == 0 ? null : ResourceManager.getString(1), true, true);

    GameState.drawPanel(LayoutConstants.panelX, LayoutConstants.panelY, LayoutConstants.panelWidth, LayoutConstants.panelHeight, LayoutConstants.panelColorA, LayoutConstants.panelColorB, LayoutConstants.panelColorC, LayoutConstants.panelColorD, 8974079, 294843, 8974079);

    // A white bar and the gauge are filled, then five strips are stacked leftward from gaugeX: one
    // 10 pixels wide, then four 5 pixels wide, each in its own colour.
    GameState.graphics.setColor(0x00ffffff);
    GameState.graphics.fillRect(LayoutConstants.barX, LayoutConstants.barY, LayoutConstants.barWidth, LayoutConstants.barHeight);
    GameState.graphics.setColor(8982912);
    GameState.graphics.fillRect(LayoutConstants.gaugeX, LayoutConstants.gaugeY, LayoutConstants.gaugeWidth, LayoutConstants.gaugeHeight);
    GameState.graphics.setColor(8134024);
    GameState.graphics.fillRect(LayoutConstants.gaugeX - 10, LayoutConstants.gaugeY, 10, LayoutConstants.gaugeHeight);
    GameState.graphics.setColor(6239893);
    GameState.graphics.fillRect(LayoutConstants.gaugeX - 15, LayoutConstants.gaugeY, 5, LayoutConstants.gaugeHeight);
    GameState.graphics.setColor(5194909);
    GameState.graphics.fillRect(LayoutConstants.gaugeX - 20, LayoutConstants.gaugeY, 5, LayoutConstants.gaugeHeight);
    GameState.graphics.setColor(2713264);
    GameState.graphics.fillRect(LayoutConstants.gaugeX - 25, LayoutConstants.gaugeY, 5, LayoutConstants.gaugeHeight);
    GameState.graphics.setColor(427457);
    GameState.graphics.fillRect(LayoutConstants.gaugeX - 30, LayoutConstants.gaugeY, 5, LayoutConstants.gaugeHeight);

    // One icon per unit, spaced rowSpacing apart from rowX; the selected unit uses frame 4 and all
    // others frame 15.
    for (iii = 0; iii < GameState.unitCount; iii++) {
     if (iii == GameState.selectedIndex[GameState.currentSlot]) { frame = 0x004; }
     else { frame = 0x00f; }
     GameState.iconSheet.draw(GameState.graphics, frame, LayoutConstants.rowX + (LayoutConstants.rowSpacing * iii), LayoutConstants.rowY, 0);
    }

    // Upper row of three cells: slotFilled columns 0-2, unit type links in slotLinks columns 2-4
    // and stat links in columns 7-9; filled cells take frame colours from unitStats columns 4 and
    // 3, empty cells a plain frame.
    for (iii = 0; iii < 3; iii++) {
     if (GameState.slotFilled[GameState.selectedIndex[GameState.currentSlot]][iii] != 0) {  GameState.drawPanel(LayoutConstants.gridX + (LayoutConstants.cellWidth * iii) - 2, LayoutConstants.gridY - 2, LayoutConstants.frameW, LayoutConstants.frameH, 0, 0, 0, 0, GameState.unitStats[GameState.slotLinks[GameState.selectedIndex[GameState.currentSlot]][iii + 7]][4], GameState.unitStats[GameState.slotLinks[GameState.selectedIndex[GameState.currentSlot]][iii + 7]][3], 0); }
     else { GameState.drawPanel(LayoutConstants.gridX + (LayoutConstants.cellWidth * iii) - 2, LayoutConstants.gridY - 2, LayoutConstants.frameW, LayoutConstants.frameH, 0, 0, 0, 0, 0, 8982912, 0); }
     GameState.textSheet.draw(GameState.graphics, GameState.unitTypes[GameState.slotLinks[GameState.selectedIndex[GameState.currentSlot]][iii + 2]][0x0002], LayoutConstants.gridX + (LayoutConstants.cellWidth * iii), LayoutConstants.gridY, 0);
     GameState.sprites[35].setFrame(1);
     // The stat sprite frame comes from unitStats column 1; y is gridY minus a quarter cell height
     // plus 7 scaled, so cellHeight 40 with scaleB 1.0 gives gridY - 3.
     GameState.sprites[35].draw(GameState.graphics, GameState.unitStats[GameState.slotLinks[GameState.selectedIndex[GameState.currentSlot]][iii + 7]][1], LayoutConstants.gridX + (LayoutConstants.cellWidth * iii) + LayoutConstants.labelOffsetX, LayoutConstants.gridY - (LayoutConstants.cellHeight >> 2) + (int)(LayoutConstants.scaleB * 7f), 0);
     // Empty cells get frame 25 drawn over them.
     if (GameState.slotFilled[GameState.selectedIndex[GameState.currentSlot]][iii] == 0) {
      GameState.sprites[35].setFrame(1);
      GameState.sprites[35].draw(GameState.graphics, 25, LayoutConstants.gridX + (LayoutConstants.cellWidth * iii) + LayoutConstants.labelOffsetX, LayoutConstants.gridY, 0);
     }
    }
    // Lower row of two cells, shifted right by half a cell width: slotFilled columns 3-4, type
    // links in columns 5-6, stat links in columns 10-11.
    for (iii = 0; iii < 2; iii++) {
     if (GameState.slotFilled[GameState.selectedIndex[GameState.currentSlot]][iii + 3] != 0) {  GameState.drawPanel(LayoutConstants.gridX + (LayoutConstants.cellWidth * iii) + (LayoutConstants.cellWidth >> 1) - 2, LayoutConstants.gridY + LayoutConstants.cellHeight - 2, LayoutConstants.frameW, LayoutConstants.frameH, 0, 0, 0, 0, GameState.unitStats[GameState.slotLinks[GameState.selectedIndex[GameState.currentSlot]][iii + 10]][4], GameState.unitStats[GameState.slotLinks[GameState.selectedIndex[GameState.currentSlot]][iii + 10]][3], 0); }
     else { GameState.drawPanel(LayoutConstants.gridX + (LayoutConstants.cellWidth * iii) + (LayoutConstants.cellWidth >> 1) - 2, LayoutConstants.gridY + LayoutConstants.cellHeight - 2, LayoutConstants.frameW, LayoutConstants.frameH, 0, 0, 0, 0, 0, 8982912, 0); }
     GameState.textSheet.draw(GameState.graphics, GameState.unitTypes[GameState.slotLinks[GameState.selectedIndex[GameState.currentSlot]][iii + 5]][0x0002], LayoutConstants.gridX + (LayoutConstants.cellWidth * iii) + (LayoutConstants.cellWidth >> 1), LayoutConstants.gridY + LayoutConstants.cellHeight, 0);
     GameState.sprites[35].setFrame(1);
     // The stat sprite sits at seven-eighths of a cell width, so cellWidth 48 gives an offset of
     // 42.
     GameState.sprites[35].draw(GameState.graphics, GameState.unitStats[GameState.slotLinks[GameState.selectedIndex[GameState.currentSlot]][iii + 10]][1], LayoutConstants.gridX + (LayoutConstants.cellWidth * iii) + ((LayoutConstants.cellWidth * 7) / 8), LayoutConstants.gridY + LayoutConstants.cellHeight + (int)(LayoutConstants.scaleB), 0);
     if (GameState.slotFilled[GameState.selectedIndex[GameState.currentSlot]][iii + 3] == 0) {
      GameState.sprites[35].setFrame(1);
      GameState.sprites[35].draw(GameState.graphics, 25, LayoutConstants.gridX + (LayoutConstants.cellWidth * iii) + LayoutConstants.cellWidth, LayoutConstants.gridY + LayoutConstants.cellHeight, 0);
     }
    }
    GameState.fonts[1].setStyle(0);
    // The title string id is taken from slotLinks column 1 and centred at x 160.
    Navigator.drawTitle(GameState.slotLinks[GameState.selectedIndex[GameState.currentSlot]][1], 1, 160, LayoutConstants.titleY2, 0x0011);

   }
   else if (_mode == 1) {
    // In item mode the selection starts from savedItem, which the input code below keeps at the last
    // unlocked selection or 0.
    if (GameState.menuOpen == true) {
     GameState.dirty[GameState.currentSlot] = true;
     GameState.selectedIndex[GameState.currentSlot] = GameState.savedItem;
    }

    GameScreens.swapDrawTarget();
    // The second button label is passed only when the selected item is unlocked.
    GameScreens.drawResultScreen(GameState.graphics, ResourceManager.getString(301), 0x0004, ResourceManager.getString(2), GameState.itemLocked[GameState.selectedIndex[GameState.currentSlot]] == true ? null : ResourceManager.getString(1), true, true);

    // The item panel is moved left by 10 scaled units, moved down by 14, and widened by 18.
    final int dx = (int)(LayoutConstants.scaleA * 10);
    final int dy = (int)(LayoutConstants.scaleB * 14);
    final int extraWidth = (int)(LayoutConstants.scaleA * 18);
    GameState.drawPanel(LayoutConstants.panelX - dx, LayoutConstants.panelY + dy, LayoutConstants.panelWidth + extraWidth, LayoutConstants.panelHeight, 0, 0, 0, 0, 8974079, 294843, 8974079);
    GameState.iconSheet.draw(GameState.graphics, 0x00e, LayoutConstants.panelX, LayoutConstants.panelY, 0);
   }
   // A choice counts as locked in mode 0 when the selected slot row has its first cell empty, and
   // in mode 1 when itemLocked says so.
   boolean choiceLocked = false;
   if (_mode == 0) { if (GameState.slotFilled[GameState.selectedIndex[GameState.currentSlot]][0] == 0) { choiceLocked = true; } else { choiceLocked = false; } }
   else if (_mode == 1) {
    choiceLocked = GameState.itemLocked[GameState.selectedIndex[GameState.currentSlot]];
   }
   if (choiceLocked == true) {
    if (_mode == 0) {
     GameState.fonts[1].setStyle(0);
     // A locked slot shows string 370, the unit icon and string 401 followed by the formatted name
     // from unitRecords column 0.
     GameState.drawText(ResourceManager.getString(370), 1, LayoutConstants.lockedTextX, LayoutConstants.lockedTextY, 0x0011);
     GameState.unitIcons.draw(GameState.graphics, GameState.selectedIndex[GameState.currentSlot], LayoutConstants.lockedIconX, LayoutConstants.lockedIconY, 0);
     GameState.fonts[0].setStyle(1);
     GameState.drawText(new StringBuffer().append(ResourceManager.getString(401)).append(GameState.formatUnitName(GameState.unitRecords[GameState.selectedIndex[GameState.currentSlot]][0x0000])).toString(), 0, LayoutConstants.infoTextX, LayoutConstants.infoTextY, 0x0011);
    }
    else if (_mode == 1) {
  final int dy = (int)(LayoutConstants.scaleB * 13);
     GameState.fonts[1].setStyle(0);
     GameState.drawText(ResourceManager.getString(370), 1, LayoutConstants.infoTextX, LayoutConstants.infoTextY + dy + LayoutConstants.infoTextOffsetY, 0x0011);
     // A locked item shows the same string 370 with the item image from items column 4.
     GameState.textSheet.draw(GameState.graphics, GameState.items[GameState.selectedIndex[GameState.currentSlot]][0x0004], LayoutConstants.itemImageX, LayoutConstants.itemImageY + LayoutConstants.itemImageOffsetY, 0);
    }
   } // end of "if the choice is locked" block
   else {
    if (_mode == 0) {
     GameState.unitIcons.draw(GameState.graphics, GameState.selectedIndex[GameState.currentSlot], LayoutConstants.unitIconX, LayoutConstants.unitIconY, 0);
     // Progress is scaled so 25 reads as 100 percent, using integer division: 10 gives 40 and 7
     // gives 28; values above 25 give more than 100.
     int percent = (GameState.getProgress(GameState.selectedIndex[GameState.currentSlot]) * 100) / 25;
     GameState.fonts[0].setStyle(1);
     GameState.drawText(new StringBuffer().append(percent).append("%").toString(), 0, 160, LayoutConstants.gaugeY, 0x0011);
    }
    else if (_mode == 1) {
     final int dy = (int)(LayoutConstants.scaleB * 13);
     GameState.fonts[1].setStyle(0);
     // Items column 1 holds the title id drawn for an unlocked item.
     Navigator.drawTitle(GameState.items[GameState.selectedIndex[GameState.currentSlot]][0x0001], 1, LayoutConstants.infoTextX, LayoutConstants.infoTextY + dy + LayoutConstants.infoTextOffsetY, 0x0011);
     GameState.textSheet.draw(GameState.graphics, GameState.items[GameState.selectedIndex[GameState.currentSlot]][0x0004], LayoutConstants.itemImageX, LayoutConstants.itemImageY + LayoutConstants.itemImageOffsetY, 0);
    }
   }
   if (_mode == 0) {
    GameScreens.restoreDrawTarget();
   }
   else if (_mode == 1) {
    GameScreens.restoreDrawTarget();
   }

   // Clearing the request means the static layer is built once and then reused until a flag is
   // raised again.
   GameState.dirty[GameState.currentSlot + 1] = false;
  } // end of dirty flag check
  if (GameState.dirty[GameState.currentSlot] == true) {
   // viewMode is the selected item's icon base, matching the jIcon sequence below that starts at 7
   // and steps by 4: selection 2 gives 15.
   GameState.viewMode = (GameState.selectedIndex[GameState.currentSlot] * 4) + 7;
  }
  // The change flag is cleared every frame, so viewMode is recomputed only on the frame the
  // selection changed.
  GameState.dirty[GameState.currentSlot] = false;

  // The back buffer is copied every frame, and everything after this point is drawn over it.
  GameScreens.drawBackBuffer();
  //
  // Draw the navigation arrows
  //
  if (GameState.frameCounter == 0) {
   // With frameCounter 0 only the arrows are drawn, at the header positions.
   drawNavArrow(false, LayoutConstants.navLeftX, LayoutConstants.headerY + LayoutConstants.navY, true);
   drawNavArrow(true, LayoutConstants.navRightX, LayoutConstants.headerY + LayoutConstants.navY, true);
  }
  else if (GameState.frameCounter == 1) {
   //
   // Draw the item icons
   //
   final int dx = (int)(LayoutConstants.scaleA * 23);
   final int dy = (int)(LayoutConstants.scaleB * 29);
   // Item i uses base frame 7 + 4i, plus 3 when locked or plus 2 when unlocked; item 1 gives 14
   // locked or 13 unlocked.
   int jIcon = 0x007;
   for (int i = 0; i < GameState.items.length; i++) {
    boolean locked = GameState.itemLocked[i];
    if (locked == true) { GameState.iconSheet.draw(GameState.graphics, jIcon + 0x003, 0, dx, dy, 0); } // locked icon
    else { GameState.iconSheet.draw(GameState.graphics, jIcon + 0x002, 0, dx, dy, 0); } // unlocked icon
    jIcon += 4;
   } // end of for(display icons) loop
   // The selected item is drawn again with viewMode + 1 when locked or viewMode when unlocked; its
   // third argument alternates with the parity of blinkTick.
   if (GameState.itemLocked[GameState.selectedIndex[GameState.currentSlot]] == true) {
    GameState.iconSheet.draw(GameState.graphics, GameState.viewMode + 1, GameState.blinkTick % 2, dx, dy, 0);
   } // draw the selected icon "blinking"
   else {
    GameState.iconSheet.draw(GameState.graphics, GameState.viewMode, GameState.blinkTick % 2, dx, dy, 0);
   }
   //
   // Draw the navigation arrows
   //
   final int offsetY = LayoutConstants.arrowOffsetY;
   // In this view the arrows move inward by arrowOffsetX and down by arrowOffsetY.
   final int offsetX = LayoutConstants.arrowOffsetX;
   drawNavArrow(false, LayoutConstants.navLeftX + offsetX, LayoutConstants.headerY + LayoutConstants.navY + offsetY, true);
   drawNavArrow(true, LayoutConstants.navRightX - offsetX, LayoutConstants.headerY + LayoutConstants.navY + offsetY, true);
  } // end of if(current frame == 1) block
  //
  // Check for control buttons
  //
  boolean locked = false;
  // Here locked is true when the selected slot row's first cell is filled, and it is the condition
  // that lets a confirm go through below.
  if (_mode == 0) {
   if (GameState.slotFilled[GameState.selectedIndex[GameState.currentSlot]][0] == 0) { locked = false; }
   else { locked = true; }
  }
  else if (_mode == 1) {
   // savedItem keeps the selection only while it is unlocked; otherwise it resets to 0, so reopening
   // starts from an unlocked entry or the first.
   locked = GameState.itemLocked[GameState.selectedIndex[GameState.currentSlot]];
   if (locked == false) {
    GameState.savedItem = (byte)GameState.selectedIndex[GameState.currentSlot];
   }
   else {
    GameState.savedItem = 0;
   }
  }
  if (_mode == 0) {
   // selectEntry is evaluated before locked, so it runs every frame; when it returns true and the
   // row is filled, the selection goes to saveBuffer[1] (the byte read back in phase 26) and
   // control moves to node 0.
   if (GameState.selectEntry(GameState.currentSlot, GameState.slotLinks.length, 13, 14, true) && locked) {
    GameState.saveBuffer[0x0001] = (byte)GameState.selectedIndex[GameState.currentSlot];
    GameScreens.moveToNode(0);
   }
  }
  else if (_mode == 1) {
   // The item list is bounded by items.length, and a confirm is taken only for an unlocked item.
   if (GameState.selectEntry(GameState.currentSlot, GameState.items.length, 13, 14, true)) {
    if (locked == false) {
     GameState.saveBuffer[0x0001] = (byte)GameState.selectedIndex[GameState.currentSlot];
     GameScreens.moveToNode(0);
    }
   }
  }
  // Any of these input flags requests a static redraw on the next frame; System.gc is only a hint
  // to the JVM.
  if (GameState.keyFlags[0x000d] < 0 || GameState.keyFlags[0x0005] == 1 || GameState.keyFlags[0x000e] < 0 || GameState.keyFlags[0x0007] == 1) {
   GameState.dirty[GameState.currentSlot + 1] = true;
   System.gc();
  }
  // Flag 19 plays sound 15 when sound is on and pops the current node.
  if (GameState.keyFlags[0x0013] == 1) {
   if (GameState.soundOn == true) { GameState.playSound(15, 0, 1); }
   GameScreens.popNode();
  }
 }

 /**
  * Shows listData page by page, five pages from 0 to 4, each entry drawn in a window of one and
  * selected by listScroll.
  */
 private static void drawListScreen() {
  // The empty branch skips the redraw; the static layer is rebuilt only when a list exists and
  // either the menu opened or listDirty is set, and listPending makes the page sound play once.
  if (GameState.listData == null || (GameState.menuOpen == false && GameState.listDirty == false)) {
  }
  else {
   GameScreens.swapDrawTarget();
   
   GameScreens.drawResultScreen(GameState.graphics, ResourceManager.getString(389), 0xd, null, ResourceManager.getString(322), false, true);
   GameState.drawPanel(LayoutConstants.resultX, LayoutConstants.resultY, LayoutConstants.resultW, LayoutConstants.resultH, 0, 0, 0, 0, 8974079, 294843, 0);

   GameScreens.restoreDrawTarget();

   GameState.listPending = true;
  }

  // Without any list the screen exits at once: credits equal to 200 navigate to node 55, any other
  // value calls resetState.
  if (GameState.listData == null) {
   if(GameState.getCredits()==200) {
      Navigator.navigateTo(55);
    }
   else {
     resetState();
   }
   return;
  }
  else if (GameState.listData[GameState.listPage] == null) {
   if (GameState.listPage == 4) {
    if(GameState.getCredits()==200) {
      Navigator.navigateTo(55);
    }
   else {
     resetState();
   }
    return;
   }
   else {
    GameState.listPage++;
    GameState.listScroll = 0;
    return;
   }
  }
  // The back buffer is copied, then the current entry is drawn over it.
  GameScreens.drawBackBuffer();
  int i = 0;
  int entryCount = 0;
  String name = null;
  String desc = null;
  int textX = 0;
  int textY = 0;
  int anchor = 0;
  int spriteIndex = 0;
  int frame = 0;
  int iconX = 0;
  int iconY = 0;
  int row = 0;
  GameState.fonts[0x001].setStyle(0x0001);
  GameState.drawText(ResourceManager.getString(402), 1, 160, LayoutConstants.listTitleY, 0x0011);
  // Page subtitles are strings 403 to 407, wrapped to a width of 320.
  GameState.drawLines(GameState.wrapToWidth(ResourceManager.getString(403 + GameState.listPage), 1, 320), 1, 160, LayoutConstants.listSubtitleY, 0x0011);
  // The header is drawn on every page except 2 and 4.
  if (GameState.listPage != 0x002 && GameState.listPage != 0x004) { GameState.showHeader(LayoutConstants.listHeaderX, LayoutConstants.listHeaderY); }
  // The scan ends at the first -1, the free marker that addEntry writes, or at the array end.
  for (i = 0; i < GameState.listData[GameState.listPage].length && GameState.listData[GameState.listPage][i] != -1; i++) {
  	// Only the entry at listScroll is drawn; entryCount still counts every entry scanned.
  	if (i >= GameState.listScroll && i < GameState.listScroll + 0x001) {
  		// Each entry packs two indices: the upper 16 bits and the lower 16; 0x00020003 gives
  		// group 2 and item 3.
  		int group = GameState.listData[GameState.listPage][i] >> 0x10;
  		int item = GameState.listData[GameState.listPage][i] & 0xffff;
     if (GameState.listPage == 0) {
       // On page 0 item is a slot row, named from slotLinks column 1 and drawn with unit icon
       // frame item.
       name = ResourceManager.getString(GameState.slotLinks[item][1]);
       desc = "";
       spriteIndex = 19;
       frame = item;
       textX = 155;
       textY = LayoutConstants.slotTextY;
       anchor = 17;
       iconX = 160;
       iconY = LayoutConstants.slotIconY;
     }
     else if (GameState.listPage == 0x001) {
       // On page 1 group is the slot row and item the cell, using the same column mapping as the
       // upper row of the selection screen: type at item + 2, stat at item + 7.
       name = ResourceManager.getString(GameState.unitTypes[GameState.slotLinks[group][item + 2]][0x0001]);
       desc = ResourceManager.getString(GameState.unitStats[GameState.slotLinks[group][item + 7]][0]);
       textX = LayoutConstants.entryTextX;
       // row counts entries drawn so far; since at most one entry is drawn per call, it is 0 here.
       textY = LayoutConstants.partTextY + (row * LayoutConstants.entryLineSpacing);
       anchor = 0x14;
       spriteIndex = 0x1b;
       frame = GameState.unitTypes[GameState.slotLinks[group][item + 2]][3];
       iconX = LayoutConstants.partIconX;
       iconY = textY + LayoutConstants.partIconOffsetY;
     }
     else if (GameState.listPage == 0x002) {
     	String wrapped = null;
       // On page 2 the wrapped text splits at its first newline into name and desc; with no
       // newline all of it becomes the name and desc is empty.
       if ((wrapped = GameState.wrapToWidth(ResourceManager.getString(GameState.scriptIds[item][0x0003]), 0, LayoutConstants.scriptWrapWidth)).indexOf('\n') > -1) {
        desc = wrapped.substring(wrapped.indexOf('\n') + 1, wrapped.length());
        name = wrapped.substring(0, wrapped.indexOf('\n'));
       }
       else {
        desc = "";
        name = wrapped;
       }
       textX = LayoutConstants.scriptTextX;
       textY = LayoutConstants.entryTitleY + LayoutConstants.scriptLineOffset;
       anchor = 0x11;
       spriteIndex = GameState.scriptIds[item][0x0002];
       frame = 0;
       iconX = 160;
       iconY = LayoutConstants.listHeaderY;
      }
     else if (GameState.listPage == 0x003) {
       // On page 3 group picks the stat name and icon and item the value string within that stat.
       name = ResourceManager.getString(GameState.statNames[group]);
       desc = ResourceManager.getString(GameState.statValues[group][item]);
       textX = LayoutConstants.entryTextX - 2;
       textY = LayoutConstants.statTextY + (row * LayoutConstants.entryLineSpacing);
       anchor = 0x14;
       spriteIndex = 35;
       frame = GameState.statIcons[group];
       iconX = LayoutConstants.statIconX;
       iconY = textY + LayoutConstants.statIconOffsetY;
     }
     else if (GameState.listPage == 0x004) {
       // On page 4 item indexes levelTable, which supplies the name id in column 0 and the sprite
       // index in column 1.
       name = ResourceManager.getString(LevelData.levelTable[item][0x0000]);
       desc = "";
       textX = 0xa5;
       textY = LayoutConstants.levelTextY;
       anchor = 0x11;
       spriteIndex = LevelData.levelTable[item][0x0001];
       frame = 0;
       // Subtraction binds tighter than the shift, so this is (320 - width) / 2; a width of 100
       // gives 110, centring the sprite.
       iconX = 320 - GameState.sprites[spriteIndex].width(0x000) >> 0x001;
       iconY = LayoutConstants.levelIconY;
     }
     GameState.fonts[0x000].setStyle(0x0001);
     GameState.fonts[0x000].setStyle(0);
     GameCanvas.fillBackground(0, 0, 320, LayoutConstants.iconClipHeight);
     if (GameState.listPage == 0) {
       GameState.unitIcons.draw(GameState.graphics, frame, iconX, iconY, 0);
     }
     else if (GameState.listPage == 0x001) {
       GameCanvas.fillBackground(0, 0, 320, LayoutConstants.entryClipHeight);
       GameState.textSheet.draw(GameState.graphics, frame, iconX, iconY, 0);
     }
     else if (GameState.listPage == 0x003) {
       GameCanvas.fillBackground(0, 0, 320, LayoutConstants.entryClipHeight);
       GameState.sprites[spriteIndex].setFrame(1);
       GameState.sprites[spriteIndex].draw(GameState.graphics, frame, iconX, iconY, 0);
     }
     else {
       GameCanvas.fillBackground(0, 0, 320, LayoutConstants.entryClipHeight);
       GameState.sprites[spriteIndex].draw(GameState.graphics, frame, iconX, iconY, 0);
     }
     //
     // Draw our fancy little separator
     //
     GameState.graphics.setColor(0x00ffffff);
     GameState.graphics.fillRect(LayoutConstants.separatorX, LayoutConstants.separatorY, LayoutConstants.separatorWidth, LayoutConstants.separatorHeight);
     //
     // Draw the title and description for this entry
     //
     GameState.fonts[0x001].setStyle(0);
     GameState.drawText(name, 1, 160, LayoutConstants.entryTitleY, 0x0011);
     // On page 2 a nonempty description gets a second separator shifted by scriptLineOffset and is
     // drawn in font 1; every other description uses font 0, and pages 0 and 4 always pass an
     // empty one.
     if (GameState.listPage == 0x002 && desc.length() > 0) {
      GameState.graphics.setColor(0xffffff);
      GameState.graphics.fillRect(LayoutConstants.separatorX, LayoutConstants.separatorY + LayoutConstants.scriptLineOffset, LayoutConstants.separatorWidth, LayoutConstants.separatorHeight);
      GameState.drawText(desc, 1, textX, textY, anchor);
     }
     else {
      GameState.drawText(desc, 0, textX, textY, anchor);
     }
     GameCanvas.fillBackground(0, 0, 320, 240);
     row++;
    }
    entryCount++;
  } // end of "for(searching to draw the current  list index)" loop
  // Sound 23 plays once after each static redraw.
  if (GameState.listPending == true) { if (GameState.soundOn == true) { GameState.playSound(23, 0, 1); } GameState.listPending = false; }
  //
  // Draw the navigation arrows
  if (GameState.listScroll > 0) { GameState.sprites[49].draw(GameState.graphics, 0x006, LayoutConstants.scrollArrowX, LayoutConstants.scrollUpY, 2); }
  // The down arrow shows while entries remain after the one shown: entryCount 3 with listScroll
  // 1 shows it.
  if (GameState.listScroll + 0x001 < entryCount) { GameState.sprites[49].draw(GameState.graphics, 0x006, LayoutConstants.scrollArrowX, LayoutConstants.scrollDownY, 0); }
  //
  // Check for control buttons
  //
  if (GameState.keyFlags[0x000f] == 1 || GameState.keyFlags[0x0012] == 1 || GameState.keyFlags[0x0006] == 1) {
   // On page 4 a confirm with frameCounter 1 goes to node 61, sets currentSlot to 1 and queues
   // state 27; otherwise it exits as above. Earlier pages advance to the next page.
   if (GameState.listPage == 0x004) {
    if (GameState.frameCounter == 0x001) {
      Navigator.navigateTo(61);
      GameState.currentSlot = 1;
      GameState.nextState = 27;
    }
    else {
     if(GameState.getCredits()==200) {
      Navigator.navigateTo(55);
    }
   else {
     resetState();
   }
    }
   }
   else {
    GameState.listPage++;
    GameState.listScroll = 0;
   }
  }
  // When flag 11 is nonnegative and flag 3 is not 1, the code may scroll down; every other case
  // takes the upward branch, which moves up one entry if it can.
  if (GameState.keyFlags[0x000b] >= 0 && GameState.keyFlags[3] != 1) {
   // scrolling down
   if ((GameState.keyFlags[0x000c] < 0 || GameState.keyFlags[9] == 1) && GameState.listScroll + 0x001 < entryCount) { GameState.listScroll++; }
  }
  else {
   // scrolling up
   if (GameState.listScroll > 0) { GameState.listScroll--; }
   return;
  }
 }

 /**
  * Fills five randomSlots rows: column 0 from randomInt over 0 and 2048, column 1 over 0 and 50,
  * so randomSlots needs at least five rows of two.
  */
 static final void initRandomSlots() {
  for (int iii = 0; iii < 5; iii++) {
   GameState.randomSlots[iii][0x0000] = ResourceManager.randomInt(0, 2048);
   GameState.randomSlots[iii][0x0001] = ResourceManager.randomInt(0, 50);
  }
 }

 /**
  * _list must be 0 to 4; listData and each page are created on first use, with every page slot set
  * to -1 to mark it free.
  */
 static void addEntry(int _list, int _value) {
  if (GameState.listData == null) { GameState.listData = new int[5][]; }
  if (GameState.listData[_list] == null) {
   GameState.listData[_list] = new int[10];
   for (int iii = 0; iii < GameState.listData[_list].length; iii++) {
    GameState.listData[_list][iii] = -1;
   }
  }
  // The value goes into the first free slot; once all 10 are used it is dropped, and a value of -1
  // would read as free.
  for (int iii = 0; iii < GameState.listData[_list].length; iii++) {
   if (GameState.listData[_list][iii] == -1) {
    GameState.listData[_list][iii] = _value;
    return; // stored in the first free entry
   }
  } // end of "for(browsing through the list entries)" loop
 }

}
