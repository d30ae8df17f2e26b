/**
 * Exposes one four-entry int array as an implicitly static final interface constant.
 */
interface Palette {
    int palette[] = {0xD8E0E0, 0x404040, 0xF52631, 0xF7E43B};
}
