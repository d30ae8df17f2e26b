/**
 * Holds shared numeric constants with no behavior; the entries that read Game fields are computed
 * once, when the interface is initialized. Each N * Game.angle360 / 360 turns N degrees into game
 * angle units, so CELL_GAP_X is the 5-degree gap between SPACE_M and SPACE_S, and HALF_LINE is one
 * degree's worth shifted down to half. Each (N << 12) * 10 / 36 is N divided by 3.6 in 12-bit
 * fixed point, so 120 gives 136533. SPEED_HIGH is 8 in that scale, 32768, and SCALE_FACTOR is
 * angle360 in the same scale divided by twice Game.angleDivisor.
 */
interface ScaleMetrics {
    public static final int SPACE_XL = 40 * Game.angle360 / 360;
    public static final int SPACE_L = 25 * Game.angle360 / 360;
    public static final int SPACE_M = 25 * Game.angle360 / 360;
    public static final int SPACE_S = 20 * Game.angle360 / 360;
    public static final int CELL_GAP_X = SPACE_M - SPACE_S;
    public static final int SPACE_L2 = 25 * Game.angle360 / 360;
    public static final int SPACE_XS = 15 * Game.angle360 / 360;
    public static final int SPACE_L3 = 25 * Game.angle360 / 360;
    public static final int SPACE_XXS = 3 * Game.angle360 / 360;
    public static final int MENU_MARGIN = SPACE_M;
    public static final int SPACE_TINY = 2 * Game.angle360 / 360;
    public static final int SPACE_5 = 5 * Game.angle360 / 360;
    public static final int TRACK_LEN = (120 << 12) * 10 / 36;
    public static final int SCALE_FACTOR = (Game.angle360 << 12) / (Game.angleDivisor << 1);
    public static final int TRACK_Y = 110;
    public static final int KNOB_W = 44;
    public static final int KNOB_H = 55;
    public static final int KNOB_R = 176;
    public static final int TRACK_W = 220;
    public static final int BAR_BASE = 0 + KNOB_R;
    public static final int BAR_H = 183;
    public static final int BAR_MID = 0 + KNOB_R / 2;
    public static final int ICON_GAP = 19 * Game.angle360 / 360;
    public static final int TEXT_GAP = 10 * Game.angle360 / 360;
    public static final int TEXT_PAD = 5 * Game.angle360 / 360;
    public static final int LINE_W = 1 * Game.angle360 / 360;
    public static final int SPEED_LOW = 4096;
    public static final int SPEED_HIGH = (8000 << 12) / 1000;
    public static final int SPEED_MID = 88;
    public static final int FRAME_W = 104;
    public static final int FRAME_H = 6144;
    public static final int DELAY_MS = 1228;
    public static final int DECAY = 2048;
    public static final int VOL_LIMIT = 819;
    public static final int STEP_SIZE = 55;
    public static final int FPS_CAP = 58;
    public static final int STEP_COUNT = 12;
    public static final int RETRY_LIMIT = (100 << 12) * 10 / 36;
    public static final int TIMEOUT_X = (80 << 12) * 10 / 36;
    public static final int HUE_SHIFT = 11377;
    public static final int HALF_LINE = 1 * Game.angle360 / 360 >> 1;
    public static final int DOUBLE_LINE = 2 * Game.angle360 / 360;
    public static final int SIX_LINE = 6 * Game.angle360 / 360;
    public static final int SPIN_LIMIT = 16384;
    public static final int DRAG = (150 << 12) * 10 / 36;
    public static final int GRAVITY = (80 << 12) * 10 / 36;
    public static final int MAX_LIFT = 12288;
    public static final int MIN_LIFT = 12288;
    public static final int PUSH = 20480;
    public static final int PULL = (200 << 12) * 10 / 36;
    public static final int TILT = (300 << 12) * 10 / 36;
    public static final int ROLL = 73;
    public static final int FLAP = 16384;
    public static final int FIELD_A = 4096;
    public static final int FIELD_B = 4096;
    public static final int FIELD_C = 8192;
    public static final int FIELD_D = 2048;
    public static final int FIELD_E = 16384;
    public static final int FIELD_F = 3072;
    public static final int FIELD_G = 4096;
    public static final int FIELD_H = 12288;
    public static final int FIELD_I = 14336;
    public static final int FIELD_J = 16384;
}
