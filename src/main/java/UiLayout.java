/**
 * Holds layout sizes, colors and cell tables, and the fields built from Game or Hud values take
 * those values once, at interface initialization. PANEL_H is 68 - 20 = 48, SEPARATOR_Y is 88 -
 * 136/2 = 20 and SCREEN_MARGIN is 220 - 50 = 170. HALF_SPACING is half plus an eighth of angle360,
 * and SHADOW_OFFSET is angle360 less 1/128 of it. ROW_COLORS holds five 24-bit RGB values, and
 * CELL_POS and CELL_DEPTH each hold four rows of four ints.
 */
interface UiLayout {
    public static final int MENU_ITEM_W = 88;
    public static final int MENU_ROW_H = 68;
    public static final int PANEL_H = MENU_ROW_H - 20;
    public static final int TITLE_H = 88;
    public static final int HEADER_W = 88;
    public static final int BAR_W = 128;
    public static final int DIALOG_W = 205;
    public static final int HALF_SPACING = (Game.angle360 >> 1) + (Game.angle360 >> 1 >> 2);
    public static final int SHADOW_OFFSET = Game.angle360 - (Game.angle360 >> 7);
    public static final int FOOTER_Y = 217;
    public static final int SCREEN_MARGIN = ScaleMetrics.TRACK_W - 50;
    public static final int CELL_SIZE = 88;
    public static final int BUTTON_H = 136;
    public static final int SEPARATOR_Y = CELL_SIZE - (BUTTON_H >> 1);
    public static final int ICON_SIZE = 70;
    public static final int ICON_HALF = 88;
    public static final int SCREEN_CX = Game.centerX;
    public static final int SCREEN_CY = Game.centerY;
    public static final int LABEL_X = Hud.baseX + 22;
    public static final int[] ROW_COLORS = new int[]{0xFF00, 0xFFF000, 0xFFBA00, 0xFF7200, 0xFF0000};
    public static final int[][] CELL_POS = new int[][]{
            new int[]{1, 9, 5, 8},
            new int[]{21, 9, 5, 8},
            new int[]{1, 42, 5, 8},
            new int[]{21, 42, 5, 8}
    };
    public static final int[][] CELL_DEPTH = new int[][]{
            new int[]{1, 3, 2, 7},
            new int[]{21, 3, 2, 7},
            new int[]{1, 33, 2, 7},
            new int[]{21, 33, 2, 7}
    };
    public static final int HINT_Y = 58;
}
