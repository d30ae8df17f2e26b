/**
 * Shared layout and game-table constants, declared as implicit public static final interface
 * fields so any implementing class can read them unqualified. Screen sizes come from two ratios
 * and one uniform scale, and each integer result truncates its float product toward zero. The
 * tables hold per-row scoring values, mirrored offset pairs and a scaled outline of points.
 */
interface GameConstants {
    /**
     * Equals 320 over 176, about 1.818; the string round trip only yields the floats 320.0f and
     * 176.0f.
     */
    float ratioX = Float.valueOf(String.valueOf(320)).floatValue() / Float.valueOf(String.valueOf(176)).floatValue();
    /**
     * Equals 240 over 204, about 1.176.
     */
    float ratioY = Float.valueOf(String.valueOf(240)).floatValue() / Float.valueOf(String.valueOf(204)).floatValue();
    /**
     * (240/320) / (204/176) reduces to 132/204, about 0.647, so values scaled by it shrink to
     * roughly two thirds.
     */
    float uniformScale = (Float.valueOf(String.valueOf(240)).floatValue() / Float.valueOf(String.valueOf(320)).floatValue())
            / (Float.valueOf(String.valueOf(204)).floatValue() / Float.valueOf(String.valueOf(176)).floatValue());

    /**
     * Example: 10 × 1.176 = 11.76, which truncates to 11, giving 131.
     */
    int barY = 120 + (int) (10.0f * ratioY);
    /**
     * Example: 380 × 0.647 = 245.9, which truncates to 245.
     */
    int carWidth = (int) (380.0f * uniformScale);
    int carHeight = (int) (128.0f * uniformScale);
    int roadWidth = (int) (640.0f * uniformScale);
    /**
     * Zero times any scale stays 0, and the same holds for topMargin and bottomMargin.
     */
    int leftMargin = (int) (0.0f * uniformScale);
    int topMargin = (int) (0.0f * uniformScale);
    int bottomMargin = (int) (0.0f * uniformScale);
    int checkpointY = (int) (200.0f * uniformScale);
    /**
     * Measured up from 240: 88 × 0.647 = 56.9 truncates to 56, giving 184.
     */
    int timerY = 240 - (int) (88.0f * uniformScale);
    int lineWidth = (int) (7.0f * uniformScale);
    /**
     * Example: 500 × 0.647 = 323.5, which truncates to 323.
     */
    int trackLength = (int) (500.0f * uniformScale);
    int textOffset = (int) (17.0f * ratioY);
    int[] bonusIds = {285, 291, 289, 290};
    /**
     * Rows 0 and 1 are empty, so reading any column there throws ArrayIndexOutOfBoundsException.
     * Rows 2 to 6 each hold seven values, and each starts with its own row index.
     */
    int[][] scoreTable = {
            new int[0], new int[0], {2, 25, 5, 4000, 30, 24, 10}, {3, 30, 7, 5000, 50, 30, 20},
            {4, 60, 10, 6000, 80, 45, 30}, {5, 200, 13, 7000, 250, 70, 50}, {6, 0, 0, 3500, 170, 0, 100}
    };
    /**
     * Eleven entries, each a pair whose x values are negatives of each other and whose y values
     * match; for example, entry 1 gives (-12, 6) and (12, 6). Storing them as bytes limits each
     * value to -128..127.
     */
    byte[][][] jumpOffsets = {
            {{-18, -1}, {18, -1}}, {{-12, 6}, {12, 6}}, {{-15, 0}, {15, 0}}, {{-18, 3}, {18, 3}},
            {{-17, 3}, {17, 3}}, {{-18, 1}, {18, 1}}, {{-17, 0}, {17, 0}}, {{-17, 0}, {17, 0}},
            {{-19, -2}, {19, -2}}, {{-17, 1}, {17, 1}}, {{-18, 0}, {18, 0}}
    };
    /**
     * Interleaved x, y pairs, with x scaled by ratioX and y by ratioY, so indices 2k and 2k+1 give
     * point k. There are fifty points in 100 ints. Unscaled, they run from x 1 to 42 and y 1 to 17
     * around the edge of a rounded rectangle; a bare ratioY is 1 × ratioY, which truncates to 1.
     */
    int[] layoutPositions = {
            (int) (21.0f * ratioX), (int) (17.0f * ratioY), (int) (19.0f * ratioX), (int) (17.0f * ratioY),
            (int) (17.0f * ratioX), (int) (17.0f * ratioY), (int) (15.0f * ratioX), (int) (17.0f * ratioY),
            (int) (13.0f * ratioX), (int) (17.0f * ratioY), (int) (11.0f * ratioX), (int) (17.0f * ratioY),
            (int) (9.0f * ratioX), (int) (17.0f * ratioY), (int) (7.0f * ratioX), (int) (17.0f * ratioY),
            (int) (5.0f * ratioX), (int) (17.0f * ratioY), (int) (3.0f * ratioX), (int) (15.0f * ratioY),
            (int) (2.0f * ratioX), (int) (14.0f * ratioY), (int) (1.0f * ratioX), (int) (12.0f * ratioY),
            (int) (1.0f * ratioX), (int) (10.0f * ratioY), (int) (1.0f * ratioX), (int) (8.0f * ratioY),
            (int) (1.0f * ratioX), (int) (6.0f * ratioY), (int) (2.0f * ratioX), (int) (4.0f * ratioY),
            (int) (3.0f * ratioX), (int) (3.0f * ratioY), (int) (5.0f * ratioX), (int) (2.0f * ratioY),
            (int) (7.0f * ratioX), (int) ratioY, (int) (9.0f * ratioX), (int) ratioY,
            (int) (11.0f * ratioX), (int) ratioY, (int) (13.0f * ratioX), (int) ratioY,
            (int) (15.0f * ratioX), (int) ratioY, (int) (17.0f * ratioX), (int) ratioY,
            (int) (19.0f * ratioX), (int) ratioY, (int) (21.0f * ratioX), (int) ratioY,
            (int) (23.0f * ratioX), (int) ratioY, (int) (25.0f * ratioX), (int) ratioY,
            (int) (27.0f * ratioX), (int) ratioY, (int) (29.0f * ratioX), (int) ratioY,
            (int) (31.0f * ratioX), (int) ratioY, (int) (33.0f * ratioX), (int) ratioY,
            (int) (35.0f * ratioX), (int) ratioY, (int) (37.0f * ratioX), (int) ratioY,
            (int) (39.0f * ratioX), (int) (2.0f * ratioY), (int) (41.0f * ratioX), (int) (4.0f * ratioY),
            (int) (42.0f * ratioX), (int) (6.0f * ratioY), (int) (42.0f * ratioX), (int) (8.0f * ratioY),
            (int) (42.0f * ratioX), (int) (10.0f * ratioY), (int) (42.0f * ratioX), (int) (12.0f * ratioY),
            (int) (41.0f * ratioX), (int) (14.0f * ratioY), (int) (40.0f * ratioX), (int) (15.0f * ratioY),
            (int) (38.0f * ratioX), (int) (17.0f * ratioY), (int) (36.0f * ratioX), (int) (17.0f * ratioY),
            (int) (34.0f * ratioX), (int) (17.0f * ratioY), (int) (32.0f * ratioX), (int) (17.0f * ratioY),
            (int) (30.0f * ratioX), (int) (17.0f * ratioY), (int) (28.0f * ratioX), (int) (17.0f * ratioY),
            (int) (26.0f * ratioX), (int) (17.0f * ratioY), (int) (24.0f * ratioX), (int) (17.0f * ratioY)
    };
}
