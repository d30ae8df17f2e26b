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
}
