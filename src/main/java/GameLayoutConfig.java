/**
 * Holds fixed screen-layout constants shared through interface fields, which are implicitly
 * public, static and final and initialized once in textual order. Three float ratios (scaleX,
 * scaleY, scaleFactor) come first, then integer sizes and a point path are derived from them, so
 * those ratios must stay above their users. The two static factory methods fill the id array and
 * the per-mode value table during that same initialization.
 */
interface GameLayoutConfig {
    /**
     * Returns only the four-element array; the other local array is built but not returned.
     */
    static int[] createMenuItemIds() {
        int[] cfgX = new int[] { 320, 321, 322, 317, 318 };
        int[] cfgY = new int[] { 352, 358, 356, 357 };
        return cfgY;
    }

    /**
     * Returns seven rows: rows 0 and 1 are empty, and rows 2 to 6 each hold seven ints whose first
     * value equals the row index. Callers indexing below 2 get a zero-length row.
     */
    static int[][] createModeTable() {
        int[] cfgX = new int[] { 5, 3, 2, 0, 0, 0, 0, 0 };
        String[] cfgLbl = new String[] { "RANKING", "TAKEDOWNS", "DISTRUCTION", "SPEED XL", "SPEED XXL", "DRIFTS", "JUMPS", "BUSTED", "SPECIAL" };
        return new int[][] {
                new int[0],
                new int[0],
                new int[] { 2, 25, 5, 4000, 30, 24, 10 },
                new int[] { 3, 30, 7, 5000, 50, 30, 20 },
                new int[] { 4, 60, 10, 6000, 80, 45, 30 },
                new int[] { 5, 200, 13, 7000, 250, 70, 50 },
                new int[] { 6, 0, 0, 3500, 170, 0, 100 }
        };
    }

    /**
     * The String round-trip yields plain float division: 320/176 is about 1.818 and 240/204 is
     * about 1.176.
     */
    float scaleX = Float.valueOf(String.valueOf(320)) / Float.valueOf(String.valueOf(176));
    float scaleY = Float.valueOf(String.valueOf(240)) / Float.valueOf(String.valueOf(204));
    /**
     * The ratio of the two aspect ratios: 0.75 / 1.159 is about 0.647.
     */
    float scaleFactor = Float.valueOf(String.valueOf(240)) / Float.valueOf(String.valueOf(320))
            / (Float.valueOf(String.valueOf(204)) / Float.valueOf(String.valueOf(176)));
    /**
     * The cast truncates, so 120 + (int) 11.76 gives 131.
     */
    int speedBarWidth = 120 + (int) (scaleY * 10.0F);
    int panelWidth = (int) (scaleFactor * 128);
    int topMargin = (int) (scaleFactor * 0);
    int leftMargin = (int) (scaleFactor * 0);
    int rightMargin = (int) (scaleFactor * 0);
    int boxWidth = (int) (scaleFactor * 200);
    /**
     * With scaleFactor about 0.647, (int) 56.9 is 56, giving 240 - 56 - 55 = 129.
     */
    int baseline = 240 - (int) (scaleFactor * 88) - 55;
    int lineSpacing = (int) (scaleFactor * 7);
    int trackLength = (int) (scaleFactor * 600);
    int rowHeight = (int) (scaleY * 17);
    int[] menuItemIds = createMenuItemIds();
    int[][] modeTable = createModeTable();
    /**
     * Eleven entries, each with two {x, y} offsets that mirror each other in x and share the same
     * y.
     */
    byte[][][] curveOffsets = new byte[][][] {
            { { -18, -1 }, { 18, -1 } },
            { { -12, 6 }, { 12, 6 } },
            { { -15, 0 }, { 15, 0 } },
            { { -18, 3 }, { 18, 3 } },
            { { -17, 3 }, { 17, 3 } },
            { { -18, 1 }, { 18, 1 } },
            { { -17, 0 }, { 17, 0 } },
            { { -17, 0 }, { 17, 0 } },
            { { -19, -2 }, { 19, -2 } },
            { { -17, 1 }, { 17, 1 } },
            { { -18, 0 }, { 18, 0 } }
    };
    /**
     * Fifty x,y pairs stored flat, so pair i sits at indices 2i and 2i+1. The last pair repeats
     * the first, which closes the loop, and some neighbouring pairs repeat. The int cast truncates
     * toward zero, so -1 * scaleX (about -1.818) becomes -1, and 18 * scaleX (about 32.7) becomes
     * 32.
     */
    int[] pathPoints = new int[] {
            (int) (18 * scaleX), (int) (20 * scaleY),
            (int) (17 * scaleX), (int) (20 * scaleY),
            (int) (16 * scaleX), (int) (20 * scaleY),
            (int) (15 * scaleX), (int) (20 * scaleY),
            (int) (13 * scaleX), (int) (20 * scaleY),
            (int) (11 * scaleX), (int) (20 * scaleY),
            (int) (9 * scaleX), (int) (20 * scaleY),
            (int) (7 * scaleX), (int) (20 * scaleY),
            (int) (4 * scaleX), (int) (20 * scaleY),
            (int) (1 * scaleX), (int) (18 * scaleY),
            (int) (-1 * scaleX), (int) (14 * scaleY),
            (int) (-1 * scaleX), (int) (12 * scaleY),
            (int) (-1 * scaleX), (int) (10 * scaleY),
            (int) (-1 * scaleX), (int) (8 * scaleY),
            (int) (0 * scaleX), (int) (6 * scaleY),
            (int) (2 * scaleX), (int) (4 * scaleY),
            (int) (3 * scaleX), (int) (3 * scaleY),
            (int) (5 * scaleX), (int) (2 * scaleY),
            (int) (7 * scaleX), (int) (2 * scaleY),
            (int) (9 * scaleX), (int) (2 * scaleY),
            (int) (11 * scaleX), (int) (2 * scaleY),
            (int) (13 * scaleX), (int) (2 * scaleY),
            (int) (15 * scaleX), (int) (2 * scaleY),
            (int) (17 * scaleX), (int) (2 * scaleY),
            (int) (19 * scaleX), (int) (2 * scaleY),
            (int) (20 * scaleX), (int) (2 * scaleY),
            (int) (23 * scaleX), (int) (2 * scaleY),
            (int) (25 * scaleX), (int) (3 * scaleY),
            (int) (26 * scaleX), (int) (3 * scaleY),
            (int) (27 * scaleX), (int) (3 * scaleY),
            (int) (28 * scaleX), (int) (3 * scaleY),
            (int) (29 * scaleX), (int) (4 * scaleY),
            (int) (29 * scaleX), (int) (4 * scaleY),
            (int) (29 * scaleX), (int) (5 * scaleY),
            (int) (30 * scaleX), (int) (6 * scaleY),
            (int) (30 * scaleX), (int) (8 * scaleY),
            (int) (30 * scaleX), (int) (10 * scaleY),
            (int) (30 * scaleX), (int) (12 * scaleY),
            (int) (30 * scaleX), (int) (14 * scaleY),
            (int) (30 * scaleX), (int) (15 * scaleY),
            (int) (30 * scaleX), (int) (16 * scaleY),
            (int) (29 * scaleX), (int) (17 * scaleY),
            (int) (29 * scaleX), (int) (17 * scaleY),
            (int) (29 * scaleX), (int) (17 * scaleY),
            (int) (28 * scaleX), (int) (18 * scaleY),
            (int) (27 * scaleX), (int) (19 * scaleY),
            (int) (27 * scaleX), (int) (20 * scaleY),
            (int) (24 * scaleX), (int) (20 * scaleY),
            (int) (21 * scaleX), (int) (20 * scaleY),
            (int) (18 * scaleX), (int) (20 * scaleY)
    };
}
