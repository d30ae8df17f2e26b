/**
 * Screen margins in pixels, built from Mode.hudTop and Layout's scale factors.
 */
interface Margins {
    int bottomMargin = Mode.hudTop + (int)(Layout.scaleY * 25.0F);
    int leftMargin = (int)(Layout.scaleX * 10.0F);
    int rightMargin = (int)(Layout.scaleY * 10.0F);
}
