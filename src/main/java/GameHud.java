/**
 * Runs one frame of a stage's item shop: it draws a category's choices, previews how the
 * highlighted choice changes four stats, and handles picking, buying and leaving. updateScreen
 * reads and writes shared state in Game: the per-slot selection, the saved choice per stage and
 * category, each item's state (0, 1 or 2) per stage, and the coin total. The static list panel is
 * redrawn only when flagged, while the back buffer, stats, cursor and input run every frame. A
 * purchase is a two-frame flow: selecting a state-1 item sets Game.purchasing, and a later frame
 * shows the confirm panel and commits on confirm. advanceClamped moves pair[0] toward the cap
 * pair[1] and returns true once it reaches it; with {5, 10} and step 3 it gives 8 (false), then 11
 * clamped to 10 (true), and a step of 0 or less snaps straight to 10.
 */
public final class GameHud {

    private static boolean advanceClamped(int[] pair, int step) {
        if (step <= 0) { pair[0] = pair[1]; return true; }
        pair[0] += step;
        if (pair[0] >= pair[1]) { pair[0] = pair[1]; return true; }
        return false;
    }

    private static void updateScreen() {
        byte stage = Game.stages[0];
        int labelY = Layout.LIST_TOP;
        byte nAvail = Game.counts[Game.category];

        drawStatsScreen(Game.category);

        // The panel is repainted only when this slot is flagged or a redraw is forced; otherwise
        // the buffer from an earlier frame is reused.
        if (Game.needsRedraw[Game.slot] || Game.forceRedraw) {
            if (Game.forceRedraw) {
                // A forced redraw drops any unconfirmed browsing and puts the highlight back on
                // the stage's saved choice.
                Game.selections[Game.slot] = Game.saved[stage][Game.category];
            }
            Game.drawPanel(Layout.PANEL_X, Layout.PANEL_Y, Layout.PANEL_W, Layout.PANEL_H, 0, 0, 0, 0,
                    8974079, 294843, 0);
            int stepY;
            int sx;
            if (Game.category == 0) {
                stepY = Layout.LIST_TOP;
                sx = Layout.LIST_LEFT;
                // Category 0 lists the stage's colour swatches, category 1 the shared palette; the
                // selected cell gets a larger rectangle behind it, SEL_PAD wider on every side.
                for (int i = 0; i < Game.slotColors[stage].length; i++) {
                    if (i == Game.selections[Game.slot]) {
                        Game.g.setColor(1067096);
                        Game.g.fillRect(sx - Layout.SEL_PAD, stepY - Layout.SEL_PAD, Layout.CELL_W + (Layout.SEL_PAD << 1), Layout.CELL_H + (Layout.SEL_PAD << 1));
                    }
                    Game.g.setColor(Game.slotColors[stage][i]);
                    Game.g.fillRect(sx, stepY, Layout.CELL_W, Layout.CELL_H);
                    stepY += Layout.ROW_STEP;
                }
            } else if (Game.category == 1) {
                stepY = Layout.LIST_TOP;
                sx = Layout.LIST_LEFT;
                for (int i = 0; i < Palette.colors.length; i++) {
                    if (i == Game.selections[Game.slot]) {
                        Game.g.setColor(1067096);
                        Game.g.fillRect(sx - Layout.SEL_PAD, stepY - Layout.SEL_PAD, Layout.CELL_W + (Layout.SEL_PAD << 1), Layout.CELL_H + (Layout.SEL_PAD << 1));
                    }
                    Game.g.setColor(Palette.colors[i]);
                    Game.g.fillRect(sx, stepY, Layout.CELL_W, Layout.CELL_H);
                    stepY += Layout.ROW_STEP;
                }
            } else {
                // Other categories list text rows; row 0 always uses the same fixed label, and a
                // price is shown only for items in state 1.
                for (int i = 0; i < nAvail; i++) {
                    Game.sounds[0].play(1);
                    String s;
                    if (i == 0) {
                        s = ResourceManager.getString(385);
                    } else if (Game.category != 1) {
                        s = ResourceManager.getString(Game.labelKeys[Game.category][i]);
                    } else {
                        s = new StringBuffer().append(ResourceManager.getString(Game.labelKeys[Game.category][i])).append(" ").append(i).toString();
                    }
                    Game.drawText(s, 0, Layout.LABEL_X, labelY, 0x14);
                    if (Game.states[Game.category][i][Game.stages[0]] == 1) {
                        // Stored costs are in thousands, so a cost of 5 is shown and charged as
                        // 5000.
                        Game.drawText(formatMoney(Game.costs[Game.category][i][0] * 1000), 0, Layout.PRICE_X, labelY, 24);
                    }
                    labelY += Layout.ROW_STEP;
                }
            }
            Menu.restoreDrawTarget();
            // Clearing the flag stops the list from being repainted on the following frames.
            Game.needsRedraw[Game.slot] = false;
        }
        Menu.drawBackBuffer();

        // Buying or picking is offered only if the item is not in state 0 and is not already the
        // saved choice.
        boolean canBuy = (Game.states[Game.category][Game.selections[Game.slot]][Game.stages[0]] != 0) && Game.selections[Game.slot] != Game.saved[stage][Game.category];
        showMessage(Game.purchasing ? -1 : 2, canBuy ? 1 : -1, 0);

        short[] pars = Game.carStats[Game.stages[0]];
        // previewBonuses is built from the previewed cursors and currentBonuses from the saved
        // choices, so each row compares the committed stat with the previewed one.
        Upgrades.computeBonuses(Game.previewBonuses, Game.cursors);
        Upgrades.computeBonuses(Game.currentBonuses, Game.saved[Game.stages[0]]);
        int ry = Layout.ROW_MIN;

        for (int i = 0; i < 4; i++) {
            Game.sounds[0].play(1);
            int base = Upgrades.statValue(pars[i], i + 1, Game.currentBonuses);
            int preview = Upgrades.statValue(pars[i], i + 1, Game.previewBonuses);
            drawGraphColumn(base, preview, i, Layout.GRAPH_X, ry + Layout.GRAPH_H - 1);
            int tx = Layout.TEXT_X;
            if (i == 0) {
                int shown;
                String unit;
                if (Game.metric) {
                    shown = preview;
                    unit = ResourceManager.getString(23);
                } else {
                    // kilometres to miles
                    shown = (preview * 1000) / 1609;
                    unit = ResourceManager.getString(24);
                }
                Game.drawText(new StringBuffer().append(shown).append(" ").append(unit).toString(), 0, tx - 3, ry, 0x14, false);
                if (base != preview) {
                    // A sound is played, and the value drawn again, only when the preview changes
                    // the stat, with one sound for a rise and the other for a fall.
                    Game.sounds[0].play(base < preview ? 3 : 4);
                    Game.drawText(new StringBuffer().append(shown).append("").toString(), 0, tx - 3, ry, 0x14, false);
                }
            } else if (i == 2) {
                // Row 2 is stored in tenths, so 57 is shown as "5.7".
                String s = new StringBuffer().append(preview / 10).append(".").append(preview % 10).toString();
                Game.drawText(new StringBuffer().append(s).append(" ").append(ResourceManager.getString(i + 24)).toString(), 0, tx, ry, 0x14, false);
                if (base != preview) {
                    // The rise and fall sounds are swapped for this row compared with the others.
                    Game.sounds[0].play(base < preview ? 4 : 3);
                    Game.drawText(s, 0, tx, ry, 0x14, false);
                }
            } else if (i == 1) {
                String s = NumberFormatter.format(NumberFormatter.toNumber(preview)).toString();
                Game.drawText(new StringBuffer().append(s).append(" ").append(ResourceManager.getString(28)).toString(), 0, tx, ry, 0x14, false);
                if (base != preview) {
                    Game.sounds[0].play(base < preview ? 3 : 4);
                    Game.drawText(new StringBuffer().append(s).append("").toString(), 0, tx, ry, 0x14, false);
                }
            } else {
                Game.drawText(new StringBuffer().append(preview).append(" ").append(ResourceManager.getString(i + 24)).toString(), 0, tx, ry, 0x14, false);
                if (base != preview) {
                    Game.sounds[0].play(base < preview ? 3 : 4);
                    Game.drawText(new StringBuffer().append(preview).append("").toString(), 0, tx, ry, 0x14, false);
                }
            }
            ry += Layout.ROW_H;
        }
        if (Game.purchasing) {
            String msg = "";
            boolean canAfford = false;
            int selected = Game.selections[Game.slot];
            // The price uses the same thousands scaling as the list.
            int price = Game.costs[Game.category][selected][0] * 1000;
            // A message is set only for a state-1 item; if coins fall short the panel opens with
            // the refusal text and canAfford stays false.
            if (Game.states[Game.category][selected][Game.stages[0]] == 1) {
                if (Game.coins < price) {
                    msg = ResourceManager.getString(14);
                } else {
                    msg = ResourceManager.getString(9);
                    canAfford = true;
                }
            }
            // A result of 1 means the player confirmed.
            int choice = Menu.drawOptionPanel(msg, canAfford ? 0 : 1, Layout.DIALOG_X, Layout.DIALOG_Y + 4, Layout.DIALOG_W);
            if (canAfford) {
                Game.sounds[0].play(2);
                Game.drawText(formatMoney(price), 0, Layout.PRICE_DIALOG_X, Layout.PRICE_DIALOG_Y + 2, 17, false);
            }
            if (choice == 1) {
                try {
                    // State 2 marks the item as owned for this stage, and it becomes the saved
                    // choice before the coins are deducted and the total spent is raised.
                    Game.states[Game.category][selected][Game.stages[0]] = 2;
                    Game.saved[stage][Game.category] = (byte) Game.selections[Game.slot];
                    Game.coins -= price;
                    Game.spent += price;
                    // Progress is saved and the list is flagged for a repaint so the price and
                    // marks update.
                    Upgrades.saveProgress();
                    Game.needsRedraw[Game.slot] = true;
                    Game.dirty = true;
                    if (Game.soundOn) {
                        Game.playSound(24, 0, 1);
                    }
                } catch (Exception e) {
                }
                // Returning skips the browsing input for this frame.
                return;
            }
        } else {
            for (int i = 0; i < nAvail; i++) {
                // The cursor and marks line up with the list rows, one pixel higher.
                int rowY = Layout.LIST_TOP + (i * Layout.ROW_STEP) - 1;
                if (Game.selections[Game.slot] == i) {
                    // cursor blinks between two positions
                    int offset = (Game.tick % 10 < 5) ? 0 : -2;
                    Game.sprites[49].draw(Game.g, 7, Layout.MARK_ICON_X + offset, rowY, 0);
                }
                // Marks are drawn only in text categories and never on row 0: frame 18 for state
                // 0, and frame 22 blinking for state 1.
                if (i > 0 && Game.category > 1) {
                    if (Game.states[Game.category][i][Game.stages[0]] == 0) {
                        Game.sprites[34].draw(Game.g, 18, Layout.MARK_X, Layout.MARK_DY + rowY, 0);
                    } else if (Game.states[Game.category][i][Game.stages[0]] == 1 && Game.tick % 10 < 5) {
                        Game.sprites[34].draw(Game.g, 22, Layout.MARK_X, rowY, 0);
                    }
                }
            }
            // Category 0 takes its row count from the stage's swatch array and the others from
            // Game.counts; the final argument is the same test as canBuy.
            if (Menu.handleInput(Game.slot,
                    Game.category == 0 ? Game.slotColors[stage].length : Game.counts[Game.category],
                    11, 12, true,
                    (Game.states[Game.category][Game.selections[Game.slot]][Game.stages[0]] != 0) && Game.selections[Game.slot] != Game.saved[stage][Game.category])) {
                // A state-1 item outside category 0 and row 0 starts the purchase flow instead of
                // being applied.
                if (Game.category != 0 && Game.selections[Game.slot] > 0
                        && (Game.states[Game.category][Game.selections[Game.slot]][Game.stages[0]] == 1)) {
                    Game.purchasing = true;
                    Game.mode = 1;
                } else if (Game.states[Game.category][Game.selections[Game.slot]][Game.stages[0]] != 0) {
                    // An item not in state 0 is saved as the choice straight away, without any
                    // charge.
                    Game.saved[stage][Game.category] = (byte) Game.selections[Game.slot];
                    if (Game.soundOn) {
                        Game.playSound(24, 0, 1);
                    }
                    Menu.moveToNode(0);
                    Upgrades.saveProgress();
                }
            }
            // On these key conditions the preview cursor follows the highlight, so the stat rows
            // compare the new choice next frame.
            if (Game.keys[11] < 0 || Game.keys[3] == 1 || Game.keys[12] < 0 || Game.keys[9] == 1) {
                Game.cursors[Game.category] = (byte) Game.selections[Game.slot];
            }
            if (Game.keys[19] == 1) {
                // Backing out drops the unconfirmed highlight, restores the saved choice and
                // leaves this screen.
                Game.selections[Game.slot] = Game.saved[stage][Game.category];
                if (Game.soundOn) {
                    Game.playSound(15, 0, 1);
                }
                Menu.popNode();
            }
        }
    }
}
