#!/usr/bin/env python3
"""Writes the placeholder art and sounds under src/main/resources (run from the project root).

Art is in Layer's own format (Layer.load): blank sprites with enough frames and sequences for every
index the code draws, a flat-colour splash, and three bitmap fonts drawn from a 3x5 glyph table.
Pack /0 entry 0 is the block GameCore.loadTextures reads (see README). Sounds are short MIDI clips,
pack /6 entry = sound id. The strings (pack /2 entry 2) are written by hand, not here.
"""
import os
import struct

OUT = "src/main/resources"

# Sprites GameCore.loadTextures loads from pack /0: the named layers below (1..5), the menu and
# shared art (8 overlays, 25 level thumbnails, 26..28 drivers, 30 icons, 31 part icons, 33 stage
# icons, 36..46 badges and screen art, 47 soft keys and arrows, 48..58 the cars of carInfo) and
# the race's (11 wheels, 12 effects and messages, 13 boost flame, 14 shadows, 15 rival, enemies,
# pickups and signs, 16 rank markers, 17 HUD icons, 18 skyline, 19 countdown).
SPRITES = [1, 2, 3, 4, 5, 8, 25, 26, 27, 28, 30, 31, 33] + list(range(36, 59)) + list(range(11, 20))
# bgSet, frameSet, frameSprite, headerSprite, menuSprites, iconSprites, levelSprites
NAMED = [1, 2, 3, 4, 5, 33, 25]
# Pack /4: the default driver sprite GameFlow.loadPlayerSprite loads.
PLAYER_SPRITES = [29]
FRAMES = 64      # every blank sprite: frames 0..63, all one transparent 16x16 image
SEQUENCES = 32   # sequences 0..31 of two entries each (the quick-race map draws up to 30, the
                 # race's effects 0..22)
PALETTES = 16    # the most Layer holds; callers pick palettes by car colour and state

GLYPHS = {
    'A': ".#.,#.#,###,#.#,#.#", 'B': "##.,#.#,##.,#.#,##.", 'C': ".##,#..,#..,#..,.##",
    'D': "##.,#.#,#.#,#.#,##.", 'E': "###,#..,##.,#..,###", 'F': "###,#..,##.,#..,#..",
    'G': ".##,#..,#.#,#.#,.##", 'H': "#.#,#.#,###,#.#,#.#", 'I': "###,.#.,.#.,.#.,###",
    'J': "..#,..#,..#,#.#,.#.", 'K': "#.#,#.#,##.,#.#,#.#", 'L': "#..,#..,#..,#..,###",
    'M': "#...#,##.##,#.#.#,#...#,#...#", 'N': "#..#,##.#,#.##,#..#,#..#",
    'O': ".#.,#.#,#.#,#.#,.#.", 'P': "##.,#.#,##.,#..,#..", 'Q': ".#.,#.#,#.#,##.,.##",
    'R': "##.,#.#,##.,#.#,#.#", 'S': ".##,#..,.#.,..#,##.", 'T': "###,.#.,.#.,.#.,.#.",
    'U': "#.#,#.#,#.#,#.#,###", 'V': "#.#,#.#,#.#,#.#,.#.", 'W': "#...#,#...#,#.#.#,##.##,#...#",
    'X': "#.#,#.#,.#.,#.#,#.#", 'Y': "#.#,#.#,.#.,.#.,.#.", 'Z': "###,..#,.#.,#..,###",
    '0': "###,#.#,#.#,#.#,###", '1': ".#.,##.,.#.,.#.,###", '2': "##.,..#,.#.,#..,###",
    '3': "##.,..#,.#.,..#,##.", '4': "#.#,#.#,###,..#,..#", '5': "###,#..,##.,..#,##.",
    '6': ".##,#..,###,#.#,###", '7': "###,..#,.#.,.#.,.#.", '8': "###,#.#,###,#.#,###",
    '9': "###,#.#,###,..#,##.", '.': ".,.,.,.,#", ',': ".,.,.,#,#", ':': ".,#,.,#,.",
    ';': ".,#,.,#,#", '!': "#,#,#,.,#", '?': "##.,..#,.#.,...,.#.", "'": "#,#,.,.,.",
    '"': "#.#,#.#,...,...,...", '-': "...,...,###,...,...", '+': "...,.#.,###,.#.,...",
    '/': "..#,..#,.#.,#..,#..", '%': "#.#,..#,.#.,#..,#.#", '(': ".#,#.,#.,#.,.#",
    ')': "#.,.#,.#,.#,#.", '$': ".##,##.,.#.,.##,##.", '&': ".#.,#.#,.#.,#.#,.##",
    '#': "#.#,###,#.#,###,#.#", '*': "...,#.#,.#.,#.#,...", '<': "..#,.#.,#..,.#.,..#",
    '>': "#..,.#.,..#,.#.,#..", '=': "...,###,...,###,...", '_': "...,...,...,...,###",
    '@': ".#.,#.#,###,#..,.##", '[': "##,#.,#.,#.,##", ']': "##,.#,.#,.#,##",
}
TEXT_CHARS = "ABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789.,:;!?'\"-+/%()$&#*<>=_@[]"
# Font palettes: 0 dark (on a highlighted button), 1 white, 2 yellow, 3 green (a rise),
# 4 orange (a fall; the title prompt).
FONT_COLORS = [0xFF102848, 0xFFFFFFFF, 0xFFFFE040, 0xFF60E060, 0xFFFF9020]
# fonts[0] and fonts[1]: the glyph table at scale 2; fonts[2]: digits at scale 3, frame d + 1 =
# digit d (the code draws them by frame).
FONTS = [(60, 2, TEXT_CHARS), (61, 2, TEXT_CHARS), (62, 3, " 0123456789+")]


def u16(v):
    return struct.pack("<H", v & 0xFFFF)


def rle(pixels, shift):
    """Encoding 25840: one byte per run, palette index in the low bits, run - 1 above them."""
    out = bytearray()
    most = (255 >> shift) + 1
    i = 0
    while i < len(pixels):
        n = 1
        while i + n < len(pixels) and pixels[i + n] == pixels[i] and n < most:
            n += 1
        out.append(pixels[i] | (n - 1) << shift)
        i += n
    return bytes(out)


def layer(images, frames, seqs, palettes):
    """images: (w, h, pixel indices); frames: lists of parts (image, x, y); seqs: lists of frame
    indices; palettes: lists of ARGB colours, all one size."""
    size = len(palettes[0])
    shift = (size - 1).bit_length()
    out = bytearray(b"\0\0") + struct.pack("<I", 0x01000000) + u16(len(images))
    for w, h, _ in images:
        out += bytes([0, w, h])
    parts = [p for f in frames for p in f]
    out += u16(len(parts))
    for image, x, y in parts:
        out += struct.pack("<Bbbb", image, x, y, 0)
    out += u16(len(frames))
    start = 0
    for f in frames:
        out += bytes([len(f)]) + u16(start)
        start += len(f)
    out += bytes(4 * len(frames))
    entries = [e for s in seqs for e in s]
    out += u16(len(entries))
    for frame in entries:
        out += bytes([frame, 0, 0, 0, 0])
    out += u16(len(seqs))
    start = 0
    for s in seqs:
        out += bytes([len(s)]) + u16(start)
        start += len(s)
    out += u16(0x8888) + bytes([len(palettes), size & 0xFF])
    for p in palettes:
        for c in p:
            out += struct.pack("<I", c)
    out += u16(25840)
    for w, h, pixels in images:
        data = rle(pixels, shift)
        out += u16(len(data)) + data
    return bytes(out)


def blank():
    image = (16, 16, [0] * 256)
    return layer([image], [[(0, 0, 0)]] * FRAMES, [[0, 1]] * SEQUENCES, [[0, 0]] * PALETTES)


def splash():
    w, h = 200, 100
    pixels = [1 if 3 <= x < w - 3 and 3 <= y < h - 3 else 2 for y in range(h) for x in range(w)]
    return layer([(w, h, pixels)], [[(0, -100, -50)]], [[0]], [[0, 0xFF1A3A8A, 0xFF8AD7E9, 0]])


def font(scale, chars):
    images = []
    for ch in chars:
        rows = GLYPHS.get(ch, "...,...,...,...,...").split(",")
        w = len(rows[0])
        pixels = []
        for row in rows:
            line = []
            for c in row:
                line += [1 if c == "#" else 0] * scale
            pixels += line * scale
        images.append((w * scale, 5 * scale, pixels))
    n = len(chars)
    return layer(images, [[(i, 0, 0)] for i in range(n)], [list(range(n))],
                 [[0, c] for c in FONT_COLORS])


def midi(notes):
    """A format-0 MIDI file playing notes (pitch, ticks) on a piano, 96 ticks a beat."""
    track = bytearray()
    for pitch, ticks in notes:
        track += bytes([0, 0x90, pitch, 100])
        delta = bytearray([ticks & 0x7F])
        ticks >>= 7
        while ticks:
            delta.insert(0, 0x80 | ticks & 0x7F)
            ticks >>= 7
        track += delta + bytes([0x80, pitch, 0])
    track += bytes([0, 0xFF, 0x2F, 0])
    return (b"MThd" + struct.pack(">IHHH", 6, 0, 1, 96) + b"MTrk" + struct.pack(">I", len(track))
            + bytes(track))


def write(pack, entry, data):
    os.makedirs(os.path.join(OUT, pack), exist_ok=True)
    with open(os.path.join(OUT, pack, str(entry)), "wb") as f:
        f.write(data)


def main():
    block = bytearray([len(SPRITES)] + SPRITES + NAMED + [len(FONTS)])
    for sprite, scale, chars in FONTS:
        block += struct.pack("bbbbb", sprite, scale, 2 * scale, 5 * scale, 4 * scale)
        block += bytes([len(chars)]) + chars.encode("ascii")
    write("0", 0, bytes(block))
    for sprite in SPRITES:
        write("0", sprite, blank())
    for sprite, scale, chars in FONTS:
        write("0", sprite, font(scale, chars))
    write("3", 0, splash())
    for sprite in PLAYER_SPRITES:
        write("4", sprite, blank())
    # Sounds 0..34 (the ids soundPriority covers): up to 16 (the menu music) a short tune, after it
    # one note.
    for sound in range(35):
        base = 48 + sound
        notes = [(base, 48), (base + 4, 48), (base + 7, 48), (base + 12, 96)] if sound <= 16 else [(base, 24)]
        write("6", sound, midi(notes))


main()
