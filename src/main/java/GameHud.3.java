/*
 * Runs the game's front-end menus and the level progress logic, all through static state in Game
 * (level, experience, money, cursors, selections, redraw flags) and positions in Layout.
 * updateProgress sets level, rank and bar fill straight from experience, while advanceProgress
 * moves the bar four pixels per call and steps the level each time the bar fills. The screen
 * routines share one frame pattern. On entry or when dirty they draw the full screen and save it
 * with Menu.storeBackground; on later frames they restore it, redraw only the animated parts, then
 * read keys to move the cursor, commit a choice or go back. shearImage offsets an image's pixel
 * rows inside a buffer.
 */
import javax.microedition.lcdui.Image;

/**
 * HUD and menu drawing routines: level progress, car selection, stats, events and the item shop.
 */
public final class GameHud {

	/**
	 * The level comes from Game.levelFor(experience), and levelRaised is set only when that level
	 * is above the one held before the call.
	 */
	static void updateProgress() {
		int previousLevel = Game.level;
		Game.level = Game.levelFor(Game.experience);
		Game.levelRaised = Game.level > previousLevel;
		int barWidth = 320 - Layout.progressBarInset;
		// The tier is capped at 29 so that levelExperience[tier] still exists at the top level of
		// 30, where the bar spans the last interval; level must be at least 1 for tier - 1 to
		// index. Example: a bar width of 200, thresholds 100 and 300 and experience 250 give a
		// fill of 200 * 150 / 200 = 150.
		int tier = Game.level < 30 ? Game.level : 29;
		Game.progressBarFill = barWidth * (Game.experience - Game.levelExperience[tier - 1])
			/ (Game.levelExperience[tier] - Game.levelExperience[tier - 1]);
		// The rank is the first index whose rank level is still above the current level; if no
		// entry is above it, rank keeps its old value. At level 30 rank becomes rankLevels.length,
		// one past the last index.
		if (Game.level != 30)
			for (int rankIndex = 0; rankIndex < Game.rankLevels.length; rankIndex++)
				if (Game.level < Game.rankLevels[rankIndex]) {
					Game.rank = rankIndex;
					break;
				}
		if (Game.level == 30)
			Game.rank = Game.rankLevels.length;
		// Achievements are checked only after level and rank are updated, and before
		// Game.applyLevel.
		checkAchievements();
		Game.applyLevel();
	}

	/**
	 * Draws the change between the current and preview values over a stat bar. The caller must
	 * already have filled the bar white. maxValue is the base stat raised by its full upgrade
	 * percentage; stat 1 adds the upgrade steps instead of scaling. Example: a bar width of 100,
	 * maxValue 200, current 100 and preview 150 give widths 50 and 75, so the coloured part runs
	 * from x+50 to x+75 and black fills from x+75 to the bar end.
	 */
	private static void drawGraphColumn(int current, int preview, int stat, int x, int y) {
		boolean red = false;
		int lowWidth = 0;
		int highWidth = 0;
		int lowEnd = 0;
		short stats[];
		int maxValue = (stats = Game.baseStats[Game.selection[0]])[stat]
			* (100 + Game.upgradeLevels[stat + 1] * Game.upgradeSteps[stat + 1])
			/ 100;
		if (stat == 1)
			maxValue = stats[stat] + Game.upgradeLevels[stat + 1] * Game.upgradeSteps[stat + 1];
		// for stat 2 a lower value is better, so the change colours are swapped
		if (current < preview) {
			lowWidth = Layout.statBarWidth * current / maxValue;
			highWidth = Layout.statBarWidth * preview / maxValue;
			red = stat == 2;
		} else {
			lowWidth = Layout.statBarWidth * preview / maxValue;
			highWidth = Layout.statBarWidth * current / maxValue;
			red = !(stat == 2);
		}
		lowEnd = x + lowWidth;
		int highEnd = x + highWidth;
		int barEnd = x + Layout.statBarWidth;
		// Only rows 1 to statBarHeight-1 are drawn, which leaves the top edge untouched; the part
		// left of lowEnd keeps the white fill.
		for (int line = 1; line < Layout.statBarHeight; line++) {
			if (highEnd < barEnd) {
				Game.graphics.setColor(0);
				Game.graphics.drawLine(highEnd, y + line, barEnd, y + line);
			}
			if (lowWidth < highWidth) {
				Game.graphics.setColor(red ? 16711680 : 51200);
				Game.graphics.drawLine(lowEnd, y + line, highEnd, y + line);
			}
		}

	}

	/**
	 * Animates the progress bar one step per call and returns true once it reaches the fill that
	 * matches Game.experience. progressExperience is worked back from the fill, so with a
	 * 200-pixel bar and a 200-point interval a fill of 44 shows 44 points.
	 */
	private static boolean advanceProgress() {
		int barWidth = 320 - Layout.progressBarInset;
		int tier = Game.level < 30 ? Game.level : 29;
		int targetFill = barWidth * (Game.experience - Game.levelExperience[tier - 1])
			/ (Game.levelExperience[tier] - Game.levelExperience[tier - 1]);
		Game.progressBarFill += 4;
		Game.progressExperience = Game.progressBarFill
			* (Game.levelExperience[tier] - Game.levelExperience[tier - 1])
			/ barWidth;
		// When experience spans several levels, targetFill is larger than barWidth, so the fill
		// runs past the end. The next call sees the old fill at or beyond full, raises the level
		// and restarts at 0 on the new interval. At level 30 the fill is not reset, so the bar
		// stays full.
		if (Game.progressBarFill - 4 >= barWidth && Game.level < 30) {
			Game.level++;
			Game.levelUp = true;
			if (Game.level < 30)
				Game.progressBarFill = 0;
			Game.levelRaised = true;
		}
		// Once the target is reached, the fill is clamped and the exact experience within the
		// interval is shown. A fill that lands exactly on the bar end raises the level in this
		// same call.
		if (Game.progressBarFill >= targetFill) {
			Game.progressBarFill = targetFill;
			Game.progressExperience = Game.experience - Game.levelExperience[tier - 1];
			if (Game.progressBarFill == barWidth && Game.level < 30) {
				Game.level++;
				Game.levelUp = true;
				if (Game.level < 30)
					Game.progressBarFill = 0;
				Game.levelRaised = true;
			}
			return true;
		}
		return false;
	}

	/**
	 * Car selection screen. On entry the cursor starts on the car already chosen in selection[4],
	 * or on 0 when that value is negative. A car whose carStates entry is 0 is drawn with palette
	 * 1, shows text 401 with its table value instead of a description, gets no confirm soft key
	 * and cannot be chosen.
	 */
	private static void drawLevelMenu() {
		if (Game.fullRedraw || Game.screenEntered || Game.needsRedraw[Game.menuLevel]) {
			if (Game.screenEntered)
				if (Game.selection[4] < 0)
					Game.cursor[Game.menuLevel] = 0;
				else
					Game.cursor[Game.menuLevel] = Game.selection[4];
			Menu.beginFullDraw();
			Menu.drawHeader(Game.graphics, Texts.get(306), 10, Texts.get(2),
				Game.carStates[Game.cursor[Game.menuLevel]] == 0 ? null : Texts.get(1), true, true);
			Game.drawPanel(Layout.carPanelX, Layout.carPanelY, Layout.carPanelWidth, Layout.carPanelHeight,
				Layout.carPanelInnerX, Layout.carPanelInnerY, Layout.carPanelInnerWidth, Layout.carPanelInnerHeight,
				0x47fbb, 0x47fbb, 8974079);
			Game.fonts[1].setPalette(0);
			Util.drawText(Tables.cars[Game.cursor[Game.menuLevel]][0], 1, 160, Layout.carNameY, 17);
			int carSprite = Tables.cars[Game.cursor[Game.menuLevel]][1];
			int frameWidth = Game.sprites[carSprite].frameWidth(0);
			int carX = Layout.carImageCenterX - (frameWidth >> 1);
			Game.sprites[carSprite].setPalette(0);
			if (Game.carStates[Game.cursor[Game.menuLevel]] == 0)
				Game.sprites[carSprite].setPalette(1);
			Screen.setClip(0, 0, 320, Layout.carClipHeight);
			Game.sprites[carSprite].drawFrame(Game.graphics, 0, carX, Layout.carImageY, 0);
			Screen.setClip(0, 0, 320, 240);
			Game.fonts[1].setPalette(2);
			if (Game.carStates[Game.cursor[Game.menuLevel]] == 0) {
				Game.fonts[0].setPalette(1);
				Game.drawString(Texts.get(401)
					+ " " + Tables.cars[Game.cursor[Game.menuLevel]][3], 0, 160, Layout.carInfoY, 3);
			} else {
				Game.fonts[0].setPalette(1);
				int descriptionId = Tables.cars[Game.cursor[Game.menuLevel]][2];
				Util.drawLines(Util.wrapText(Texts.getParagraph(descriptionId), 0, Layout.carInfoWidth),
					0, 160, Layout.carInfoY, 3);
			}
			Game.needsRedraw[Game.menuLevel] = false;
			// The finished frame is stored so that each later frame can restore just the arrow
			// areas and not redraw the whole screen.
			Menu.storeBackground();
			Menu.restoreBackground();
		}
		// Each arrow is clipped to its own area and its background is restored before redrawing,
		// so the alternating arrow frames leave no leftover pixels. The arrows are moved left by 8
		// pixels scaled by Layout.scale.
		int arrowShift = (int) (8F * Layout.scale);
		Screen.setClip(Layout.leftArrowClipX, Layout.arrowClipY, Layout.arrowClipWidth, Layout.arrowClipHeight);
		Menu.restoreBackground();
		drawNavArrow(false, Layout.leftArrowX - arrowShift, Layout.arrowY, true);
		Screen.setClip(Layout.rightArrowClipX, Layout.arrowClipY, Layout.arrowClipWidth, Layout.arrowClipHeight);
		Menu.restoreBackground();
		drawNavArrow(true, Layout.rightArrowX - arrowShift, Layout.arrowY, true);
		Screen.setClip(0, 0, 320, 240);
		// On confirm, a car with nonzero state becomes selection[4], its state is set to 2 and the
		// game is saved before going back.
		if (Menu.handleInput(Game.menuLevel, Tables.cars.length, 13, 14, true,
			Game.carStates[Game.cursor[Game.menuLevel]] != 0)) {
			int chosen = Game.cursor[Game.menuLevel];
			if (Game.carStates[chosen] != 0) {
				Game.selection[4] = (byte) chosen;
				Game.carStates[chosen] = 2;
				Util.saveGame();
				Menu.back();
			}
		}
		if (Game.keys[19] == 1) {
			if (Game.soundEnabled)
				Game.playSound(15, 0, 1);
			Menu.back();
		}
	}

	/**
	 * In race type 5 only first place earns a prize; other race types pay the top three. For every
	 * other place raceResults[0][1] keeps its earlier value, and that value is still added to
	 * earnings. Money is capped at 0xf423f (999999).
	 */
	private static void updateScore() {
		if (Game.raceType == 5) {
			if (Game.finishPlace == 0)
				Game.raceResults[0][1] = Game.prizes[Game.raceType][Game.finishPlace];
		} else if (Game.finishPlace < 3)
			Game.raceResults[0][1] = Game.prizes[Game.raceType][Game.finishPlace];
		Game.earnings += Game.raceResults[0][1];
		Game.money += Game.earnings;
		if (Game.money > 0xf423f)
			Game.money = 0xf423f;
	}

	/**
	 * A still arrow uses frame 0 for right and 2 for left. An animated arrow switches every 4
	 * ticks of frameCounter, right between 0 and 1 and left between 2 and 3, over an 8-tick cycle.
	 */
	private static void drawNavArrow(boolean right, int x, int y, boolean animated) {
		int frame = right ? 0 : 2;
		if (animated) {
			frame = Game.frameCounter % 8 >= 4 ? 3 : 2;
			if (right)
				frame = Game.frameCounter % 8 >= 4 ? 1 : 0;
		}
		Game.sprites[49].drawFrame(Game.graphics, frame, x, y, 0);
	}

	/**
	 * Reads width x height pixels into the buffer with a scan length of width. It returns at once
	 * when extra * height is 0. Otherwise rows are handled from the bottom up: row r is copied
	 * extra * r entries further along, and each source entry is set to 0 after its copy. Example:
	 * width 4, height 3 and targetWidth 5 move row 2 from index 8 to 10. The buffer must hold
	 * width * height + extra * (height - 1) entries.
	 */
	static void shearImage(Image image, int pixels[], int x, int targetWidth, int y, int anchor,
		int width, int height) {
		int shift = 0;
		image.getRGB(pixels, 0, width, 0, 0, width, height);
		int extra = targetWidth - width;
		if ((shift = extra * height) == 0)
			return;
		int row = height - 1;
		do {
			// Row 0 stays where it is.
			if (row <= 0)
				break;
			shift -= extra;
			int rowStart = row * width;
			int col = width - 1;
			do {
				if (col < 0)
					break;
				pixels[rowStart + shift + col] = pixels[rowStart + col];
				pixels[rowStart + col] = 0;
				col--;
			} while (true);
			row--;
		} while (true);
	}

	/**
	 * Every part from category 2 and part 1 onward whose required level is below the current
	 * level, and whose state is 0, becomes 1 for every car. The entry is added once per part, on
	 * car 0, with the category in the high 16 bits: category 3, part 2 gives 196610. unlockCount
	 * therefore counts parts, not car-part pairs.
	 */
	private static void checkUnlocks() {
		for (int category = 2; category < Game.partStates.length; category++) {
			for (int part = 1; part < Game.partStates[category].length; part++) {
				for (int car = 0; car < Game.partStates[category][part].length; car++)
					if (Game.level > Game.partLevels[category][part]
						&& Game.partStates[category][part][car] == 0) {
						Game.partStates[category][part][car] = 1;
						if (car == 0) {
							addEntry(3, (category << 16) + part);
							Game.unlockCount++;
						}
					}

			}

		}

	}

	private static void drawStatsScreen(int selected) {
		byte car = Game.selection[0];
		if (Game.screenEntered || Game.statsDirty) {
			Menu.beginFullDraw();
			Game.listScroll = 0;
			Menu.drawHeader(Game.graphics, Texts.get(307), 12, null,
				null, false, true);
			Game.drawPanel(Layout.statsPanelX, Layout.statsPanelY, Layout.statsPanelWidth, Layout.statsPanelHeight,
				0, 0, 0, 0, 8974079, 0x47fbb, 0);
			Game.drawPanel(Layout.statsBoxX, Layout.statsBoxY, Layout.statsBoxWidth, Layout.statsBoxHeight,
				0, 0, 0, 0, 8974079, 0x47fbb, 0);
			Game.drawPanel(Layout.iconBarX, Layout.iconBarY, Layout.iconBarWidth, Layout.iconBarHeight,
				0, 0, 0, 0, 8974079, 0xffffff, 0);
			short stats[] = Game.baseStats[Game.selection[0]];
			// Snapshots the pending and the installed upgrades, so Util.statValue can compare the
			// value after the change with the value now.
			Util.copyArray(Game.previewUpgrades, Game.pendingUpgrades);
			Util.copyArray(Game.currentUpgrades, Game.installedUpgrades[Game.selection[0]]);
			int rowY = Layout.statRowY;
			Game.fonts[1].setPalette(1);
			Game.drawString(formatMoney(Game.money), 1, Layout.moneyX, Layout.moneyY,
				17);
			for (int stat = 0; stat < 4; stat++) {
				Game.fonts[0].setPalette(1);
				if (Game.metric && stat == 2)
					Game.drawText(354, 0, Layout.statLabelX, rowY, 24, false);
				else
					Game.drawText(Tables.statNames[stat], 0, Layout.statLabelX, rowY, 24,
						false);
				Game.graphics.setColor(0xffffff);
				// This white fill is the base that drawGraphColumn draws over.
				Game.graphics.fillRect(Layout.statBarX, rowY + Layout.statBarOffsetY, Layout.statBarWidth + 1,
					Layout.statBarHeight - 1);
				Game.drawString(":", 0, Layout.statLabelX + 1, rowY, 20);
				if (Game.subScreen == 29) {
					int current = Util.statValue(stats[stat], stat + 1,
						Game.currentUpgrades);
					int preview = Util.statValue(stats[stat], stat + 1,
						Game.previewUpgrades);
					drawGraphColumn(current, preview, stat, Layout.statBarX, rowY
						+ Layout.statBarOffsetY - 1);
					int valueX = Layout.statValueX;
					// Speed is shown in metric units or in miles; 200 becomes 200 * 1000 / 1609 =
					// 124. When the value changes, the number is drawn again in a palette chosen
					// by the direction of the change.
					if (stat == 0) {
						int unitId = !Game.metric ? 24 : 23;
						int speed = preview;
						// convert to miles
						if (!Game.metric)
							speed = preview * 1000 / 1609;
						Game.drawString(speed + " " + Texts.get(unitId),
							0, valueX - 3, rowY, 20, false);
						if (current != preview) {
							Game.fonts[0].setPalette(current >= preview ? 4 : 3);
							Game.drawString(speed + "", 0, valueX - 3, rowY, 20,
								false);
						}
					} else if (stat == 2) {
						// Stat 2 is held in tenths, so 57 is shown as "5.7".
						String decimal = preview / 10 + "."
							+ preview % 10;
						Game.drawString(decimal + " " + Texts.get(stat + 24),
							0, valueX, rowY, 20, false);
						if (current != preview) {
							Game.fonts[0].setPalette(current >= preview ? 3 : 4);
							Game.drawString(decimal, 0, valueX, rowY, 20, false);
						}
					} else if (stat == 1) {
						String formatted = Numbers.format(Numbers.fromFixed(preview)).toString();
						Game.drawString(formatted + " " + Texts.get(28), 0, valueX, rowY,
							20, false);
						if (current != preview) {
							Game.fonts[0].setPalette(current >= preview ? 3 : 4);
							Game.drawString(formatted + "", 0, valueX, rowY, 20,
								false);
						}
					} else {
						Game.drawString(preview + " " + Texts.get(stat + 24), 0,
							valueX, rowY, 20, false);
						if (current != preview) {
							Game.fonts[0].setPalette(current >= preview ? 3 : 4);
							Game.drawString(preview + "", 0, valueX, rowY, 20,
								false);
						}
					}
				}
				rowY += Layout.statRowSpacing;
			}

			Menu.storeBackground();
		}
		if (Game.needsRedraw[Game.menuLevel] && Game.subScreen == 30 || Game.screenEntered) {
			Menu.beginFullDraw();
			Game.drawBanner(230, Layout.bannerY);
			Menu.storeBackground();
		}
		// On subScreen 30 a pending redraw starts a fresh frame; otherwise the stored background
		// is restored under the icon strip.
		if (Game.subScreen == 30 && (Game.needsRedraw[Game.menuLevel] || Game.screenEntered))
			Menu.beginFullDraw();
		else
			Menu.restoreBackground();
		if (Game.subScreen != 30 || Game.screenEntered || Game.statsDirty) {
			// Draws five icon slots starting at the selected one and wrapping modulo count. With
			// count 7 and selected 5 that gives 5, 6, 0, 1, 2; the extra last slot uses frame 21.
			// When the car's carData[5] is negative, category 1 is skipped and end grows, so five
			// icons are still drawn.
			int count = Game.categoryIcons.length + 1;
			int iconX = Layout.iconRowX + Game.listScroll;
			int end = selected;
			int slot = selected;
			do {
				if (slot >= end + 5)
					break;
				int category = (count + slot) % count;
				// cars without this category skip its icon
				if (Game.carData[car][5] < 0 && category == 1) {
					end++;
				} else {
					if (category == count - 1) {
						if (selected == category && Game.listScroll == 0)
							Game.sprites[35].setPalette(0);
						else
							Game.sprites[35].setPalette(1);
						Game.sprites[35].drawFrame(Game.graphics, 21, iconX,
							Layout.iconRowY, 0);
					} else {
						int icon = Game.categoryIcons[category];
						if (selected == category && Game.listScroll == 0)
							Game.sprites[35].setPalette(0);
						else
							Game.sprites[35].setPalette(1);
						Game.sprites[35].drawFrame(Game.graphics, icon, iconX,
							Layout.iconRowY, 0);
						// From category 2 on, a badge blinks (frameCounter % 10 < 5) on subScreen
						// 29 when any part of the category has state 1 for the selected car.
						if (category > 1) {
							for (int part = 1; part < Game.partStates[category].length; part++) {
								if (Game.partStates[category][part][Game.selection[0]] == 1
									&& Game.frameCounter % 10 < 5 && Game.subScreen == 29) {
									Game.sprites[34].drawFrame(Game.graphics, 22, iconX
										+ Layout.badgeOffsetX, Layout.badgeY, 0);
									break;
								}
							}

						}
					}
					iconX += Layout.iconSpacing;
				}
				slot++;
			} while (true);
			Game.fonts[1].setPalette(0);
			if (selected != count - 1) {
				Game.drawString(Texts.get(Game.categoryNames[selected]), 1, 160, Layout.categoryNameY,
					17);
				if (selected != 0 && Game.installedUpgrades[car][selected] > 0) ;
			} else {
				Util.drawText(313, 1, 160, Layout.categoryNameY, 17);
			}
		}
		// needsRedraw is cleared only on subScreen 29, so on subScreen 30 it still reaches the
		// banner and redraw checks above on the next frame.
		Game.statsDirty = false;
		if (Game.subScreen == 29)
			Game.needsRedraw[Game.menuLevel] = false;
	}

	/**
	 * On entry the cursor starts at 4 after state 33, at 0 in mode 1, and otherwise at
	 * Game.defaultCursor(). Mode 0 lists 5 events and accepts only those with nonzero state; it
	 * then marks the event 2 and goes to page 1 when selection[7] is 5. Mode 1 lists 7 entries and
	 * goes to page 1 for entry 5.
	 */
	static void drawMenuScreen(int mode) {
		Game.menuChanged = false;
		if (Game.screenEntered) {
			if (Game.previousState == 33)
				Game.cursor[Game.menuLevel] = 4;
			else if (mode == 1)
				Game.cursor[Game.menuLevel] = 0;
			else
				Game.cursor[Game.menuLevel] = Game.defaultCursor();
		}
		Game.loadPreview(Game.cursor[Game.menuLevel], mode);
		Game.sprites[49].drawFrame(Game.graphics, 8, Layout.sideArrowMargin, Layout.sideArrowY, 0);
		Game.sprites[49].drawFrame(Game.graphics, 7, 320 - Layout.sideArrowMargin - Game.sprites[49].frameWidth(7),
			Layout.sideArrowY, 0);
		if (mode == 0) {
			if (Game.handleListInput(Game.menuLevel, 5, 13, 14, true)
				&& Game.eventStates[Game.selection[1]][Game.cursor[Game.menuLevel]] != 0) {
				Game.selection[2] = (byte) Game.cursor[Game.menuLevel];
				if (Game.selection[7] == 5)
					Menu.proceed(1);
				else
					Menu.proceed(0);
				Game.eventStates[Game.selection[1]][Game.selection[2]] = 2;
			}
		} else if (mode == 1 && Game.handleListInput(Game.menuLevel, 7, 13, 14, true)) {
			Game.selection[2] = (byte) Game.cursor[Game.menuLevel];
			if (Game.selection[2] == 5)
				Menu.proceed(1);
			else
				Menu.proceed(0);
		}
		if (Game.keys[19] == 1) {
			if (Game.soundEnabled)
				Game.playSound(15, 0, 1);
			Menu.back();
		}
	}

	/**
	 * Item shop. Coming back from state 63 returns lastPurchase to money and leaves the screen at
	 * once, which undoes the last purchase. A purchase needs money at least equal to the price.
	 * Otherwise a funds dialog opens, and the next confirm closes it and sets the cursor back to
	 * 0.
	 */
	private static void drawItemList() {
		byte series = Game.selection[1];
		byte event = Game.selection[2];
		if (Game.screenEntered) {
			if (Game.screenEntered)
				Game.cursor[Game.menuLevel] = 0;
			Game.insufficientFunds = false;
			if (Game.screenEntered && Game.previousState == 63) {
				Game.money += Game.lastPurchase;
				Menu.back();
				return;
			}
			if (Game.previousState == 40)
				Menu.beginFullDraw();
			else if (Game.playMode == 0) {
				Game.previewActive = true;
				Game.loadPreview(event, 0);
			} else if (Game.playMode == 1) {
				Game.previewActive = true;
				Game.loadPreview(event, 1);
			}
			Game.sprites[34].drawFrame(Game.graphics, 2, 160, Layout.shopBackgroundY, 2);
			Game.drawPanel(Layout.dialogX, Layout.dialogY, Layout.dialogWidth, Layout.dialogHeight, Layout.dialogX + 4,
				Layout.dialogY + 4, Layout.dialogWidth - 8, Layout.dialogHeight - 8, 0, 0x47fbb, 8974079);
			Game.sprites[34].drawFrame(Game.graphics, 20, Layout.shopIconX, Layout.shopCursorY, 0);
			Game.fonts[1].setPalette(1);
			Game.drawString(Texts.get(308), 1, 160, Layout.dialogY
				+ Layout.dialogTitleOffset, 17);
			Menu.storeBackground();
			Game.needsRedraw[Game.menuLevel] = false;
		}
		Menu.restoreBackground();
		int itemX = Layout.itemListX;
		for (int item = 0; item < Tables.itemPrices.length; item++) {
			if (item != Game.cursor[Game.menuLevel])
				Game.sprites[48].setPalette(1);
			else
				Game.sprites[48].setPalette(0);
			Game.sprites[48].drawFrame(Game.graphics, item, itemX, Layout.itemListY, 0);
			itemX += Layout.itemSpacing;
		}

		Game.fonts[1].setPalette(1);
		Game.drawString(formatMoney(Tables.itemPrices[Game.cursor[Game.menuLevel]]), 1, 160, Layout.itemPriceY,
			17);
		Game.sprites[34].drawFrame(Game.graphics, 21, Layout.itemSpacing * Game.cursor[Game.menuLevel]
			+ Layout.itemListX, Layout.shopCursorY, 0);
		if (!Game.insufficientFunds) {
			drawNavArrow(false, Layout.itemLeftArrowX, Layout.itemArrowY + Layout.arrowOffsetY, true);
			drawNavArrow(true, Layout.itemRightArrowX, Layout.itemArrowY + Layout.arrowOffsetY, true);
		}
		Game.drawSoftKeys(Game.insufficientFunds ? null : Texts.get(2), Texts.get(1));
		if (Game.insufficientFunds) {
			Game.drawPanel(Layout.dialogX, Layout.dialogY, Layout.dialogWidth, Layout.dialogHeight, Layout.dialogX + 4,
				Layout.dialogY + 4, Layout.dialogWidth - 8, Layout.dialogHeight - 8, 0, 0x47fbb, 8974079);
			Game.fonts[1].setPalette(1);
			String lines[] = Game.wrapText(Texts.get(14), 1, Layout.dialogWidth
				- (int) (5F * Layout.scale));
			Game.drawLines(lines, 1, 160, Layout.dialogY + (Layout.dialogHeight >> 1), 3);
		}
		if (Game.handleListInput(0, Tables.itemPrices.length, 13, 14, true)) {
			if (Game.insufficientFunds) {
				Game.insufficientFunds = false;
				Game.cursor[Game.menuLevel] = 0;
			} else if (Game.money < Tables.itemPrices[Game.cursor[Game.menuLevel]])
				Game.insufficientFunds = true;
			else {
				Game.selection[3] = (byte) Game.cursor[Game.menuLevel];
				Game.lastPurchase = Tables.itemPrices[Game.cursor[Game.menuLevel]];
				Game.money -= Game.lastPurchase;
				Game.previewActive = false;
				// In play mode 0, buying an item moves an event from state 1 to 2.
				if (Game.playMode == 0 && Game.eventStates[series][event] == 1)
					Game.eventStates[series][event] = 2;
				if (Game.previousState == 40)
					Menu.proceed(1);
				else
					Menu.proceed(0);
			}
		}
		// A negative keys[13] or keys[5] == 1 moves the cursor left; otherwise a negative keys[14]
		// or keys[7] == 1 moves it right. Both wrap: with 4 items, left from 0 gives 3.
		if (Game.keys[13] >= 0 && Game.keys[5] != 1) {
			if (Game.keys[14] < 0 || Game.keys[7] == 1) {
				int next = (Game.cursor[Game.menuLevel] + 1)
					% Tables.itemPrices.length;
				if (next != Game.cursor[Game.menuLevel]) {
					Game.cursor[Game.menuLevel] = next;
					Game.needsRedraw[Game.menuLevel] = true;
				}
			}
		} else {
			int previous = (Game.cursor[Game.menuLevel]
				+ Tables.itemPrices.length - 1)
				% Tables.itemPrices.length;
			if (previous != Game.cursor[Game.menuLevel]) {
				Game.cursor[Game.menuLevel] = previous;
				Game.needsRedraw[Game.menuLevel] = true;
			}
		}
		// Back works only while no dialog is shown. When the screen was entered from state 40,
		// menuLevel is lowered before Menu.back.
		if (Game.keys[19] == 1 && !Game.insufficientFunds) {
			Game.previewActive = false;
			if (Game.previousState == 40)
				Game.menuLevel--;
			Menu.back();
		}
	}
}
