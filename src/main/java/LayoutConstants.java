/**
 * Positions of the in-race overlay menus, the result tally and the bands around the race view.
 */
interface LayoutConstants {
    // Mode reads topBarHeight and f: Screen's top/bottom bar heights under a second name; f is
    // also the band under the race view that state 48 blanks.
    int topBarHeight = Screen.topBarHeight;
    int bottomBarHeight = Screen.bottomBarHeight;

    // In-race overlay menus (state 18 from pause, updateFrame's pause grid): title row, then button rows.
    int lineHeight = 30;   // row step of 26-px buttons (state 18, and updateFrame's 2x3 grid)
    int headerGap = 6;
    int headerHeight = 20;

    // State 47 (mission failed): text 72 just under the widened band top (48), mission text 28 below.
    int messageY = 58;

    // Rankings / result panel (Layout.resultPanel 10,30,300,176).
    int titleBarY = 32;
    int subtitleY = 36;
    int subtitleYLow = 54;
    int rankTop = 70;
    int rankSpacing = 12;  // rows 0..9 end at 190
    int rankLabelX = 30;
    int rankValueX = 290;
    int totalLabelX = 30;
    int totalValueX = 290;
    int totalY = 194;      // drawn at totalY - 3 = 191
}
