/**
 * Heights of the bands above and below the race view.
 */
interface Screen {
    // Height of the band above the race view (HUD strip); Layout.baseY, Mode.hudTop.
    int topBarHeight = 40;
    // Height of the band below the race view; chosen with topBarHeight so that
    // Layout.panelHeight = 240 - 40 - 44 = 156 is also the height of the content panels that
    // runLevelScreen and drawProgressScreen draw.
    int bottomBarHeight = 44;
}
