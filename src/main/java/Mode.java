/**
 * Layout constants that map a 176 by 204 layout onto 320 by 240 pixels, plus lookup tables. As
 * interface fields they are static final and set once, in declaration order, when Mode is first
 * initialized. So each initializer can only rely on fields declared above it or in
 * LayoutConstants. Vertical positions derive from LayoutConstants' top and bottom bar heights. The
 * tables come from the two factory methods and from inline literals.
 */
interface Mode {
    /**
     * The String and Float.valueOf round trip is just float division: 320/176 is about 1.818, and
     * 240/204 below is about 1.176.
     */
    float scaleX = Float.valueOf(String.valueOf(320)) / Float.valueOf(String.valueOf(176));
    float scaleY = Float.valueOf(String.valueOf(240)) / Float.valueOf(String.valueOf(204));
    /**
     * This is (240/320) / (204/176), that is 0.75 / 1.159, about 0.647, so lengths scaled by it
     * shrink.
     */
    float scale = Float.valueOf(String.valueOf(240)) / Float.valueOf(String.valueOf(320)) / (Float.valueOf(String.valueOf(204)) / Float.valueOf(String.valueOf(176)));

    int baseY = LayoutConstants.topBarHeight;
    /**
     * With a screen height of 240, the panel height is what remains between the top and bottom bars.
     */
    int panelHeight = 240 - baseY - LayoutConstants.bottomBarHeight;

    int hudTop = baseY;
    /**
     * Works out to 240 minus bottomBarHeight.
     */
    int bottomY = baseY + panelHeight;

    int middleY = baseY + panelHeight / 2;
    /**
     * 120 + (int)(10 × 1.176) = 120 + 11 = 131.
     */
    int labelY = 120 + (int)(scaleY * 10.0F);

    int rightEdge = baseY;
    /**
     * Reduces to LayoutConstants.bottomBarHeight.
     */
    int lowerY = 240 - bottomY;

    /**
     * The int cast truncates: 128 × 0.647 = 82.8 gives 82, and meterWidth below gives 129 the same
     * way.
     */
    int shadowAlpha = (int)(scale * 128.0F);
    int offsetX0 = (int)(scale * 0.0F);
    int offsetX1 = (int)(scale * 0.0F);
    int offsetX2 = (int)(scale * 0.0F);
    int meterWidth = (int)(scale * 200.0F);
    /**
     * 88 × 0.647 = 56.9 truncates to 56, so this is 240 - 56 - 60 = 124.
     */
    int meterY = 240 - (int)(scale * 88.0F) - 60;

    int pulseRate = (int)(scale * 7.0F);
    /**
     * 600 × 0.647 = 388.2 gives 388; pulseRate above gives 4.
     */
    int maxDistance = (int)(scale * 600.0F);
    int tickY = (int)(scaleY * 17.0F);

    int[] iconIds = createIconIds();
    /**
     * Both tables are built by the factory methods below during Mode's initialization.
     */
    int[][] stageTable = createStageTable();
    /**
     * Eleven rows, each holding two byte offsets with mirrored x and equal y, such as (-18, -1)
     * and (18, -1).
     */
    byte[][][] offsetTable = new byte[][][] {
        {{-18, -1}, {18, -1}},
        {{-12, 6}, {12, 6}},
        {{-15, 0}, {15, 0}},
        {{-18, 3}, {18, 3}},
        {{-17, 3}, {17, 3}},
        {{-18, 1}, {18, 1}},
        {{-17, 0}, {17, 0}},
        {{-17, 0}, {17, 0}},
        {{-19, -2}, {19, -2}},
        {{-17, 1}, {17, 1}},
        {{-18, 0}, {18, 0}}
    };

    /**
     * Fifty x,y pairs stored flat, with x scaled by scaleX and y by scaleY; the last pair repeats
     * the first, so the sequence ends where it starts. For example, 18 × 1.818 = 32.7 and 20 ×
     * 1.176 = 23.5 give (32, 23). A bare (int)scaleX gives 1, and (int)-scaleX truncates -1.818 to
     * -1.
     */
    int[] pathPoints = new int[] {
        (int)(scaleX * 18.0F), (int)(20.0F * scaleY),
        (int)(scaleX * 17.0F), (int)(20.0F * scaleY),
        (int)(scaleX * 16.0F), (int)(20.0F * scaleY),
        (int)(scaleX * 15.0F), (int)(20.0F * scaleY),
        (int)(scaleX * 13.0F), (int)(20.0F * scaleY),
        (int)(scaleX * 11.0F), (int)(20.0F * scaleY),
        (int)(scaleX * 9.0F), (int)(20.0F * scaleY),
        (int)(scaleX * 7.0F), (int)(20.0F * scaleY),
        (int)(scaleX * 4.0F), (int)(20.0F * scaleY),
        (int)scaleX, (int)(18.0F * scaleY),
        (int)-scaleX, (int)(14.0F * scaleY),
        (int)-scaleX, (int)(12.0F * scaleY),
        (int)-scaleX, (int)(10.0F * scaleY),
        (int)-scaleX, (int)(8.0F * scaleY),
        (int)(scaleX * 0.0F), (int)(6.0F * scaleY),
        (int)(scaleX * 2.0F), (int)(4.0F * scaleY),
        (int)(scaleX * 3.0F), (int)(3.0F * scaleY),
        (int)(scaleX * 5.0F), (int)(2.0F * scaleY),
        (int)(scaleX * 7.0F), (int)(2.0F * scaleY),
        (int)(scaleX * 9.0F), (int)(2.0F * scaleY),
        (int)(scaleX * 11.0F), (int)(2.0F * scaleY),
        (int)(scaleX * 13.0F), (int)(2.0F * scaleY),
        (int)(scaleX * 15.0F), (int)(2.0F * scaleY),
        (int)(scaleX * 17.0F), (int)(2.0F * scaleY),
        (int)(scaleX * 19.0F), (int)(2.0F * scaleY),
        (int)(scaleX * 20.0F), (int)(2.0F * scaleY),
        (int)(scaleX * 23.0F), (int)(2.0F * scaleY),
        (int)(scaleX * 25.0F), (int)(3.0F * scaleY),
        (int)(scaleX * 26.0F), (int)(3.0F * scaleY),
        (int)(scaleX * 27.0F), (int)(3.0F * scaleY),
        (int)(scaleX * 28.0F), (int)(3.0F * scaleY),
        (int)(scaleX * 29.0F), (int)(4.0F * scaleY),
        (int)(scaleX * 29.0F), (int)(4.0F * scaleY),
        (int)(scaleX * 29.0F), (int)(5.0F * scaleY),
        (int)(scaleX * 30.0F), (int)(6.0F * scaleY),
        (int)(scaleX * 30.0F), (int)(8.0F * scaleY),
        (int)(scaleX * 30.0F), (int)(10.0F * scaleY),
        (int)(scaleX * 30.0F), (int)(12.0F * scaleY),
        (int)(scaleX * 30.0F), (int)(14.0F * scaleY),
        (int)(scaleX * 30.0F), (int)(15.0F * scaleY),
        (int)(scaleX * 30.0F), (int)(16.0F * scaleY),
        (int)(scaleX * 29.0F), (int)(17.0F * scaleY),
        (int)(scaleX * 29.0F), (int)(17.0F * scaleY),
        (int)(scaleX * 29.0F), (int)(17.0F * scaleY),
        (int)(scaleX * 28.0F), (int)(18.0F * scaleY),
        (int)(scaleX * 27.0F), (int)(19.0F * scaleY),
        (int)(scaleX * 27.0F), (int)(20.0F * scaleY),
        (int)(scaleX * 24.0F), (int)(20.0F * scaleY),
        (int)(scaleX * 21.0F), (int)(20.0F * scaleY),
        (int)(scaleX * 18.0F), (int)(20.0F * scaleY)
    };

    /**
     * Each call returns a new four-element array; iconIds holds the one made at initialization.
     */
    static int[] createIconIds() {
        int[] unusedIds = {320, 321, 322, 317, 318};
        return new int[] {352, 358, 356, 357};
    }

    static int[][] createStageTable() {
        int[] unusedCounts = {5, 3, 2, 0, 0, 0, 0, 0};
        String[] unusedLabels = {"RANKING", "TAKEDOWNS", "DISTRUCTION", "SPEED XL", "SPEED XXL", "DRIFTS", "JUMPS", "BUSTED",
                "SPECIAL"};
        // Seven rows: rows 0 and 1 are empty, so reading any column of them throws
        // ArrayIndexOutOfBoundsException, while rows 2 to 6 each hold seven ints.
        return new int[][] {
            new int[0],
            new int[0],
            {2, 25, 5, 4000, 30, 24, 10},
            {3, 30, 7, 5000, 50, 30, 20},
            {4, 60, 10, 6000, 80, 45, 30},
            {5, 200, 13, 7000, 250, 70, 50},
            {6, 0, 0, 3500, 170, 0, 100}
        };
    }

    // State 49 (race): shake -= shakeDecay * frameDelta >> 12 (frameDelta = seconds << 12); must be >= 16 or
    // the per-frame step truncates to 0 at 15 fps.
    int shakeDecay = 30;
}
