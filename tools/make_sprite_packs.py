#!/usr/bin/env python3
"""Writes the sprite packs (placeholder art) and the frame-set pack "interf" into src/main/resources/.

Packs and the load steps that read them:
  i       initGame / loader step 0: 0 background, 1 splash, 2 charMap (raw bytes), 3-4 fonts, 5 loading bar
  interf  loader step 7, buildAnimationFrames: 69 frame sets of layout records
  menu    loader steps 9/30/29/32: sprites[0..12]
  chr1-3  loader steps 10-15: sprites[13..25] (character portraits, slot 13 + character)
  pub1-2  loader steps 16-19: sprites[26..46]
  map     loader step 20: sprites[47..59] (scene pieces, never cached)
  loc     loader steps 24/33/26/35: sprites[60..68]
  ig      in-game loader steps 10-22: entries 0..47
Sprite format: the header comment of Sprite.java (Sprite.load). Container: make_packs.write_pack.
Run: python3 tools/make_sprite_packs.py
"""
import os
import struct
import sys

sys.dont_write_bytecode = True   # no tools/__pycache__ from the import below
from make_packs import write_pack, OUT  # noqa: E402

# ---------------------------------------------------------------- sprites


def sprite(frames, anims, palettes, font=(0, 0, 0, 0)):
    """frames: [(x, y, w, h, [(mx, my, mw, mh, colour)])]; anims: [[(frame, duration)]];
    palettes: [[(r, g, b)] * C]; font: (lineSpacing, fontParams[0..2])."""
    b = bytearray(struct.pack('<BB', len(palettes), len(palettes[0])))
    for p in palettes:
        for rgb in p:
            b += bytes(rgb)
    b += struct.pack('<H', len(frames))
    for x, y, w, h, mods in frames:
        b += struct.pack('<hhHHB', x, y, w, h, len(mods))
        for m in mods:
            b += struct.pack('<hhHHB', *m)
    b += struct.pack('<H', len(anims))
    for a in anims:
        b += struct.pack('<B', len(a))
        for f, d in a:
            b += struct.pack('<HB', f, d)
    b += struct.pack('<bbbb', *font)
    return bytes(b)


def rect(w, h, c=1, centred=False):
    """One frame: a plain w x h rectangle in colour c, anchored top-left (or at its centre)."""
    x, y = (-(w // 2), -(h // 2)) if centred else (0, 0)
    return (x, y, w, h, [(x, y, w, h, c)])


def pals(n, base):
    """n palettes of 4 colours: 0 black, 1 the base colour (shifted per palette), 2 grey, 3 white."""
    out = []
    for i in range(n):
        r, g, b = base
        k = (i * 37) % 96
        out.append([(0, 0, 0), ((r + k) % 256, (g + 2 * k) % 256, (b + 3 * k) % 256), (128, 128, 128), (255, 255, 255)])
    return out


def generic(nframes=64, nanims=16, w=24, h=24, npal=2, base=(40, 120), big=None):
    """nframes plain rectangles (frame f in colour 1 + f % 3), big = {frame: (w, h)} overrides;
    animation a plays frames a and a + 1 for 3 updates each."""
    big = big or {}
    frames = [rect(*big.get(f, (w, h)), c=1 + f % 3) for f in range(nframes)]
    anims = [[(a % nframes, 3), ((a + 1) % nframes, 3)] for a in range(nanims)]
    return sprite(frames, anims, pals(npal, base))


# 3 x 5 pixel glyphs, one string of 15 bits per character (rows top to bottom)
GLYPHS = {
    '0': '111101101101111', '1': '010110010010111', '2': '111001111100111', '3': '111001111001111',
    '4': '101101111001001', '5': '111100111001111', '6': '111100111101111', '7': '111001001001001',
    '8': '111101111101111', '9': '111101111001111',
    'A': '010101111101101', 'B': '110101110101110', 'C': '011100100100011', 'D': '110101101101110',
    'E': '111100110100111', 'F': '111100110100100', 'G': '011100101101011', 'H': '101101111101101',
    'I': '111010010010111', 'J': '001001001101010', 'K': '101101110101101', 'L': '100100100100111',
    'M': '101111111101101', 'N': '110101101101101', 'O': '010101101101010', 'P': '110101110100100',
    'Q': '010101101110011', 'R': '110101110101101', 'S': '011100010001110', 'T': '111010010010010',
    'U': '101101101101111', 'V': '101101101101010', 'W': '101101111111101', 'X': '101101010101101',
    'Y': '101101010010010', 'Z': '111001010100111',
    '.': '000000000000010', ',': '000000000010100', ':': '000010000010000', ';': '000010000010100',
    '-': '000000111000000', '+': '000010111010000', '=': '000111000111000', '_': '000000000000111',
    '!': '010010010000010', '?': '111001010000010', '%': '101001010100101', '/': '001001010100100',
    '(': '010100100100010', ')': '010001001001010', '[': '110100100100110', ']': '011001001001011',
    "'": '010010000000000', '"': '101101000000000', '#': '101111101111101', '*': '101010101000000',
    '<': '001010100010001', '>': '100010001010100', '&': '010101010101011', '$': '011110010011110',
    '@': '010101111100011',
}
UNKNOWN = '111111111111111'   # any other printable code point: a filled block


def font(scale, height, pal_count=6):
    """Fixed-width font: frame 0 = space (no modules, full height), then one frame per glyph.
    Returns (sprite bytes, {char: frame})."""
    top = (height - 5 * scale) // 2
    adv = 4 * scale
    frames = [(0, 0, 3 * scale, height, [])]
    index = {}
    for ch in list(GLYPHS) + ['?unknown']:
        bits = GLYPHS.get(ch, UNKNOWN)
        mods = []
        for row in range(5):
            col = 0
            while col < 3:   # one module per horizontal run of lit pixels
                if bits[row * 3 + col] == '1':
                    end = col
                    while end < 3 and bits[row * 3 + end] == '1':
                        end += 1
                    mods.append((col * scale, top + row * scale, (end - col) * scale, scale, 1))
                    col = end
                else:
                    col += 1
        index[ch] = len(frames)
        frames.append((0, 0, adv, height, mods))
    colours = [(255, 255, 255), (255, 230, 60), (255, 140, 0), (150, 150, 150), (90, 230, 90), (240, 70, 70)]
    palettes = [[(0, 0, 0), colours[i % len(colours)]] for i in range(pal_count)]
    return sprite(frames, [[(0, 1)]], palettes, font=(2, 0, 0, 0)), index


def char_map(index):
    """2048 bytes: code point -> glyph frame (space and control codes -> 0, lower case -> upper case shape)."""
    m = bytearray(2048)
    for cp in range(0x21, 2048):
        ch = chr(cp).upper() if cp < 0x80 else ''
        m[cp] = index.get(ch, index['?unknown'])
    return bytes(m)


def loading_bar():
    """/i entry 5: frames 0-3 the end-of-loading animation (animation 0, finite), 12 bar frame, 13 fill, 14 end cap."""
    frames = [rect(24, 24, 1 + f % 3, centred=True) for f in range(12)]
    frames += [rect(404, 24, 2, True), rect(400, 20, 1, True), rect(4, 24, 3, True)]
    anims = [[(0, 2), (1, 2), (2, 2), (3, 2)]]
    return sprite(frames, anims, pals(1, (60, 200, 90)))


POPUP_TEXTS = list(range(334, 337)) + list(range(341, 372)) + [669, 670]


def text_frame(s, c=3, scale=2):
    """A frame that writes s in the 3 x 5 glyphs, rightwards from its draw point (frames that stand for texts)."""
    mods = []
    for k, ch in enumerate(s):
        bits = GLYPHS.get(ch, UNKNOWN)
        mods += [(4 * scale * k + col * scale, row * scale, scale, scale, c)
                 for row in range(5) for col in range(3) if bits[row * 3 + col] == '1']
    return (0, 0, 4 * scale * len(s), 5 * scale, mods)


def popup_sprite():
    """/menu entry 12 -> sprites[12], the sprite of the popups (frame sets 46 and 47): frames 0-63 as the other menu
    sprites, 64 the achievement popup (420 x 110, hanging above its draw point), and the frames that the code gives
    the popups' text elements, each showing its text id as the texts do: 341 and 342 + achievement (0-29), and
    334-336, 669, 670 of the set-completion notice. The frames between are empty (65 the text elements' first)."""
    frames = [rect(24, 24, c=1 + f % 3) for f in range(64)] + [(0, -110, 420, 110, [(0, -110, 420, 110, 2)])]
    frames += [text_frame('T%d' % f) if f in POPUP_TEXTS else (0, 0, 0, 0, []) for f in range(65, 671)]
    anims = [[(a, 3), (a + 1, 3)] for a in range(16)]
    return sprite(frames, anims, pals(2, (230, 110, 190)))


def menu_sprite(i):
    """/menu entry i -> sprites[i]. Slot 3: frames 19/20 the 45x45 softkey icons (drawn at 0,435 and 595,435),
    9 the main-menu pointer, 11 the blinking icon; animations 10 and 12 the menu cursor, 1-8 the scroll arrows."""
    if i == 3:
        return generic(64, 16, 24, 24, 2, (230, 120, 30), big={19: (45, 45), 20: (45, 45), 9: (32, 24), 11: (16, 16)})
    return generic(64, 16, 24, 24, 2, (50 + 15 * i, 110, 190))


def ball_sprite(base):
    """/ig entries 28/29, the ball sprites (16 palettes, one per ball colour). The balls on the table play animation 5.
    The potted-ball icons of the player panel (recordPocketedBall, drawPlayerBalls) take up to POCKET_BALL_COUNT (9)
    icons a side: icon n plays animation 9 + n (entry), then 18 + n, which stops advancing at its frame 18 and holds
    it. So animations 0-26, and 18 + n has 19 frames, all frame 128 + n: the icon in slot n of the panel (the icons
    are drawn at 233,316)."""
    frames = [rect(24, 24, c=1 + f % 3) for f in range(128)]
    frames += [(18 * n, 104, 16, 16, [(18 * n, 104, 16, 16, 1)]) for n in range(9)]
    anims = [[(a, 3), (a + 1, 3)] for a in range(18)] + [[(128 + n, 1)] * 19 for n in range(9)]
    return sprite(frames, anims, pals(16, base))


def build_sprites():
    packs = {}
    fnt0, idx = font(2, 16)
    fnt1, _ = font(3, 22)
    packs['i'] = [
        sprite([rect(640, 480, 1)], [[(0, 0)]], [[(0, 0, 0), (16, 40, 72), (40, 80, 120), (255, 255, 255)]]),
        sprite([rect(640, 480, 1)], [[(0, 0)]], [[(0, 0, 0), (20, 20, 20), (80, 80, 80), (255, 255, 255)]]),
        char_map(idx),
        fnt0,
        fnt1,
        loading_bar(),
    ]
    packs['menu'] = [menu_sprite(i) for i in range(12)] + [popup_sprite()]
    # portraits: slot 13 + character, frame 0 the portrait
    chr_ = [generic(32, 16, 48, 48, 2, (180, 60 + 12 * i, 60), big={0: (120, 180)}) for i in range(13)]
    packs['chr1'], packs['chr2'], packs['chr3'] = chr_[0:4], chr_[4:8], chr_[8:13]
    pub = [generic(32, 16, 48, 48, 2, (100, 160, 60 + 8 * i)) for i in range(21)]
    # sprites[46] (pub2 entry 10): shop "owned" banner, frames 26/27 caps, 28 middle tile
    pub[20] = generic(32, 16, 48, 48, 2, (100, 160, 60), big={26: (8, 24), 27: (8, 24), 28: (12, 24)})
    packs['pub1'], packs['pub2'] = pub[0:10], pub[10:21]
    packs['map'] = [generic(16, 8, 128, 96, 1, (30 + 10 * i, 90, 60)) for i in range(13)]
    packs['loc'] = [generic(16, 8, 48, 48, 2, (160, 120, 40 + 10 * i), big={0: (96, 64)}) for i in range(9)]
    ig = [generic(128, 24, 24, 24, 16, (200, 200 - 4 * i, 40)) for i in range(48)]
    for e in list(range(35, 41)):     # table sprites: few palettes
        ig[e] = generic(128, 16, 24, 24, 2, (20, 100, 40))
    for e in (28, 29):
        ig[e] = ball_sprite((200, 200 - 4 * e, 40))
    packs['ig'] = ig
    return packs


# ---------------------------------------------------------------- frame sets (interf)
# A record: u8 type, 2 skipped bytes, s16 x, s16 y, u8 n, n x s16. Every element here has n = 11 (length 16), so
# slot 13 (type 0 palette, written by setFrameDuration) and slot 12 (read on set 2 element 8) exist.
# Screen x of a menu element = x + 200 (drawAll/drawMenuItem add 200), so the helpers take screen coordinates.

def T(x, y, w, h, fnt=0, ha=1, va=1):
    """Text box (type 1): slot 3 w, 4 h, 5 vertical align, 6 horizontal align, 7 font (0 small, 1 large)."""
    return (1, x - 200, y, [w, h, va, ha, fnt])


def S(x, y, spr=3, frame=0, anim=-1, vis=1, layer=0):
    """Sprite element (type 0): slot 3 sprite slot, 4 frame, 5 animation (-1 still), 6 visible, 7 layer."""
    return (0, x - 200, y, [spr, frame, anim, vis, layer])


def BG():
    """Type 4 background: slot 6 = 1 draws the /i background sprite (frame 0) instead of the scene."""
    return (4, 0, 0, [0, 0, 0, 1])


def raw(e):
    """The same element with x used as given (sets drawn without the +200 offset: scenes, bracket, HUD)."""
    return (e[0], e[1] + 200, e[2], e[3])


PAD = T(20, 440, 200, 28)


def rows(first, pos, w=200, fnt=1):
    """Menu rows first, first+1, ... for the 50 px high touch rows at pos: a 28 px box in the middle of each
    (drawMenuItems dims a blocked row with a 220 x 28 rectangle from y - 4 and puts the cursor at y - 14)."""
    return {first + i: T(x, y + 11, w, 28, fnt) for i, (x, y) in enumerate(pos)}


def merge(*ds):
    out = {}
    for d in ds:
        out.update(d)
    return out


def col(x, y, n, gap, h=50):
    return [(x, y + i * (h + gap)) for i in range(n)]


def fset(items, bg=True):
    n = max(items) + 1 if items else 0
    els = [items.get(i, PAD) for i in range(n)]
    if bg:
        els.append(BG())
    return els


def arrows(up, down, x, y_up, y_down):
    return {up: S(x, y_up), down: S(x, y_down)}


def build_sets():
    s = {}
    # 0 state 30, sound yes/no: title 7, rows 3-4 (touch 224,199 gap 28)
    s[0] = fset(merge({7: T(120, 110, 400, 50, 1)}, rows(3, col(224, 199, 2, 28))))
    # 1 state 40 splash texts 3, 5
    s[1] = fset({3: T(120, 300, 400, 40), 5: T(120, 360, 400, 40)})
    # 2 state 50 main menu: rows 3-5 (touch 400,135 gap 30), 7 up / 6 down arrows, 8 (slot 12 = 0), 9 pointer
    d = rows(3, col(400, 135, 3, 30))
    d.update({7: S(488, 70), 6: S(488, 380), 8: S(0, 0, vis=0), 9: S(350, 150, frame=9)})
    s[2] = fset(d)
    # 3 state 60 question: 17 title, 10 text, 23 note, rows 11-12 side by side (touch 74,244 / 363,244)
    d = {17: T(70, 40, 500, 40, 1), 10: T(70, 90, 500, 140), 23: T(70, 310, 500, 40)}
    d.update(rows(11, [(74, 244), (363, 244)]))
    s[3] = fset(d)
    # 4 state 80 game type: 16 title, rows 11-13 (touch 219,148 gap 20), 14 picture (frame = cursor), 2/4/5 icons
    d = merge({16: T(120, 60, 400, 50, 1), 14: S(460, 150), 2: S(150, 160), 4: S(150, 230), 5: S(150, 300)},
             rows(11, col(219, 148, 3, 20)))
    s[4] = fset(d)
    # 5 state 140 tournament size: 12 title, rows 8-10 (touch 211,98 gap 27), 3/4 icons
    s[5] = fset(merge({12: T(120, 30, 400, 50, 1), 3: S(440, 110), 4: S(440, 190)}, rows(8, col(211, 98, 3, 27))))
    # 6 state 70 options: 24 title, rows 17-22 in two columns (touch 70/480 x 110/190/270), 16 icon
    d = rows(17, [(70, 110), (420, 110), (70, 190), (420, 190), (70, 270), (420, 270)])
    d.update({24: T(120, 30, 400, 50, 1), 16: S(300, 360)})
    s[6] = fset(d)
    # 7 state 120 extras/help: 13 title, rows 18-21 (touch 221,141 gap 15), 17 icon
    s[7] = fset(merge({13: T(120, 50, 400, 50, 1), 17: S(450, 150)}, rows(18, col(221, 141, 4, 15))))
    # 8 state 130 difficulty: 6 title, rows 12-16 (touch 70/380 x 110/190, 215,270), 17-21 lock icons
    p = [(70, 110), (380, 110), (70, 190), (380, 190), (215, 270)]
    d = merge({6: T(120, 40, 400, 50, 1)}, rows(12, p))
    d.update({17 + i: S(x - 30, y + 13) for i, (x, y) in enumerate(p)})
    s[8] = fset(d)
    # 9 state 300 in-game menu: 13 title, rows 17-19 (touch 222,122 gap 16), 20 up / 21 down (touch y 72 / 313)
    d = merge({13: T(120, 20, 400, 40, 1)}, rows(17, col(222, 122, 3, 16)))
    d.update(arrows(20, 21, 310, 82, 323))
    s[9] = fset(d, bg=False)
    # 10 state 310 cheats: 16 title, rows 5-8, 15 up / 17 down
    d = merge({16: T(120, 20, 400, 40, 1)}, rows(5, col(220, 90, 4, 10)))
    d.update(arrows(15, 17, 310, 60, 332))
    s[10] = fset(d, bg=False)
    # 11 state 700 bet: label/value pairs 12/13, 6/7, 8/9, 10/11; 14/15 bet buttons (touch 66,46 / 296,46)
    d = {14: S(66, 46), 15: S(296, 46)}
    for i, (a, b) in enumerate([(12, 13), (6, 7), (8, 9), (10, 11)]):
        d[a] = T(60, 200 + 40 * i, 300, 30, ha=0)
        d[b] = T(380, 200 + 40 * i, 200, 30, ha=2)
    s[11] = fset(d, bg=False)
    # 12 state 440 (finished): text 6
    s[12] = fset({6: T(120, 200, 400, 80, 1)})
    # 13 state 710 coin toss: 2 text, rows 3-4, 5/6 buttons (touch 234,120 / 334,120), 7 coin animation
    d = merge({2: T(120, 30, 400, 60), 5: S(234, 120), 6: S(334, 120), 7: S(300, 230)},
             rows(3, [(100, 320), (340, 320)]))
    s[13] = fset(d, bg=False)
    # 14 state 720 side choice: 10 title, rows 14-16 (touch 203,90 gap 3), 5/7 shown in step 1
    d = merge({10: T(120, 20, 400, 50, 1), 5: S(100, 300), 7: S(500, 300)}, rows(14, col(203, 90, 3, 3), w=230))
    s[14] = fset(d, bg=False)
    # 15 state 160 paged text 6, 9 next-page marker
    s[15] = fset({6: T(40, 50, 560, 360, ha=0, va=0), 9: S(600, 405)})
    # 16 state 90 two players: 21 title, 1/3 portraits (slot 13 + c), 13/20 names (frame = c), 2/4 icons,
    # 7/8 and 11/12 arrows
    s[16] = fset({21: T(120, 10, 400, 40, 1), 1: S(60, 70, spr=13), 3: S(460, 70, spr=13),
                  13: S(60, 270), 20: S(460, 270), 2: S(220, 120), 4: S(390, 120),
                  7: S(30, 200), 8: S(190, 200), 11: S(430, 200), 12: S(590, 200)})
    # 17 state 150 own character: 2 portrait, 1 / 15 frame = character, 13/14 arrows (touch 179 / 377,193),
    # 23/24 drawn with x + 120, texts 20 title, 8/9 bio, 10, 22, 25
    s[17] = fset({20: T(120, 5, 400, 40, 1), 2: S(260, 60, spr=13), 1: S(40, 80), 15: S(40, 300),
                  13: S(200, 230), 14: S(410, 230), 23: S(440, 100), 24: S(440, 160),
                  25: T(440, 200, 190, 30), 22: T(440, 240, 190, 30), 10: T(20, 270, 220, 30),
                  8: T(20, 350, 600, 30), 9: T(20, 390, 600, 40)})
    # 18 state 100: 8 title, 9/10 and 15/16 choice marks
    s[18] = fset({8: T(120, 20, 400, 40, 1), 9: S(150, 200), 10: S(150, 200), 15: S(450, 200), 16: S(450, 200)})
    # 19 state 210 VS: 0/1 portraits (slot 13 + c), 9/10 names (frame = c), 11 blinking text
    s[19] = fset({0: S(40, 60, spr=13), 1: S(480, 60, spr=13), 9: S(40, 290), 10: S(480, 290),
                  11: T(120, 390, 400, 40, 1)})
    # 20-23 the scrolling scene (world x, drawn at x - scroll): 20 back layer (layer 1) and location marks 37-45,
    # 21 front layer, 22 parallax layer, 23 characters 0-9 (shown by the hub; slot 3 = 13 + character)
    d = {i: raw(S(800 * i, 120, spr=47 + i, layer=1)) for i in range(4)}
    d.update({37 + i: raw(T(400 * i, 200, 100, 100)) for i in range(9)})
    s[20] = fset(d, bg=False)
    s[21] = fset({i: raw(S(800 * i, 300, spr=51 + i)) for i in range(4)}, bg=False)
    s[22] = fset({i: raw(S(900 * i, 20, spr=55 + i)) for i in range(3)}, bg=False)
    s[23] = fset({i: raw(S(100 + 350 * i, 200, spr=13, vis=0)) for i in range(10)}, bg=False)
    # 24 state 110 hub overlay: 10/11 texts, 8/9 left/right arrows
    s[24] = fset({10: T(120, 360, 400, 30, 1), 11: T(120, 395, 400, 30), 8: S(20, 200), 9: S(596, 200)}, bg=False)
    # 25 state 440 final reward: 21 portrait, 26-37 sparkles (frames 11-13), texts 38/39
    d = {21: S(260, 40, spr=13), 38: T(120, 300, 400, 40), 39: T(120, 350, 400, 40, 1)}
    d.update({26 + i: S(40 + (i % 6) * 100, 40 + (i // 6) * 200) for i in range(12)})
    s[25] = fset(d)
    # 26 state 410: 11 title, rows 9-10 (touch 208,134 gap 3, w 240)
    s[26] = fset(merge({11: T(120, 40, 400, 50, 1)}, rows(9, col(208, 134, 2, 3), w=240)))
    # 27 state 190 rivals: 14 header; one rival 15 face, 16 blink, 17 name; three rivals 19/20/21, 23/24/25,
    # 27/28/29 (+ 22, 26, 30); 10 counter
    d = {14: T(120, 10, 400, 40, 1), 10: S(600, 20)}
    for face, x in [(15, 260), (19, 100), (23, 260), (27, 420)]:
        d[face] = S(x + 30, 110)
        d[face + 1] = S(x + 30, 110)
        d[face + 2] = T(x - 20, 360 if face == 15 else 320, 160, 30)
    for e in (22, 26, 30):
        d[e] = S(0, 0, vis=0)
    s[27] = fset(d, bg=False)
    # 28 state 420 confirm rivals: 21 title, 18 note, rows 19-20 (touch 200,127 gap 10, w 230),
    # faces 22-23 (one rival) and 26-35 (three)
    d = merge({21: T(120, 10, 400, 40, 1), 18: T(40, 390, 560, 30)}, rows(19, col(200, 127, 2, 10), w=230))
    d.update({22: S(480, 140), 23: S(480, 140)})
    d.update({26 + i: S(450 + (i // 4) * 60, 250 + (i % 4) * 30) for i in range(10)})
    s[28] = fset(d)
    # 29 state 230 rival map: 3 marker (frame = zone), zones 4-12, highlights 13-21, 23 the clip rectangle
    # (read raw: x, y, w, h on screen)
    d = {3: S(20, 60)}
    for j in range(9):
        x, y = 100 + (j % 3) * 160, 80 + (j // 3) * 110
        d[4 + j] = S(x, y)
        d[13 + j] = S(x - 4, y - 4, vis=0)
    d[23] = (1, 0, 50, [640, 380, 1, 1, 0])
    s[29] = fset(d, bg=False)
    # 30 same screen, texts and portrait: 11 title, 5 name, 6 price, 7 locked text, 4 portrait, 12-15 arrows,
    # 16-24 zone highlights
    d = {11: T(120, 5, 400, 40, 1), 5: T(40, 400, 360, 30), 6: T(400, 400, 200, 30), 7: T(40, 400, 560, 30),
         4: S(460, 60, spr=13, vis=0), 12: S(20, 200), 13: S(596, 200), 14: S(20, 250), 15: S(596, 250)}
    d.update({16 + j: S(96 + (j % 3) * 160, 76 + (j // 3) * 110, vis=0) for j in range(9)})
    s[30] = fset(d, bg=False)
    # 31 message over 230
    s[31] = fset({3: T(120, 200, 400, 60, 1)}, bg=False)
    # 32 state 220 bio: 4 location (slot 60 + c) with 5 previous / 6 next, 13 map piece (slot 50 + c),
    # 11/12 arrows, texts 7/8
    s[32] = fset({5: S(60, 100, spr=60), 4: S(272, 90, spr=60), 6: S(484, 100, spr=60), 13: S(256, 200, spr=50),
                  11: S(20, 200), 12: S(596, 200), 7: T(40, 320, 560, 30, 1), 8: T(40, 360, 560, 60)})
    # 33 state 180 challenges: rows 19-21 (touch 225,87 gap 2), 25 up / 26 down (touch y 37 / 250),
    # 22-24 row status, 8/11/12 lock marks, texts 27 title, 28 description, 29 status
    d = rows(19, col(225, 87, 3, 2))
    d.update(arrows(25, 26, 313, 47, 260))
    d.update({22 + i: S(195, 100 + 52 * i) for i in range(3)})
    d.update({8: S(440, 250), 11: S(480, 250), 12: S(520, 250), 27: T(440, 40, 190, 40),
              28: T(440, 90, 190, 150, ha=0, va=0), 29: T(440, 290, 190, 40)})
    s[33] = fset(d)
    # 34 state 170 training: rows 24-26 (touch 222,90 gap 8), 28 up / 29 down (touch y 40 / 273),
    # 14-16 marks, texts 30 title, 31 note
    d = rows(24, col(222, 90, 3, 8))
    d.update(arrows(28, 29, 310, 50, 283))
    d.update({14: S(440, 105), 15: S(440, 163), 16: S(440, 221), 30: T(120, 5, 400, 35, 1),
              31: T(40, 330, 560, 60)})
    s[34] = fset(d)
    # 35 state 240 paged text: 18 title, 9 text, 16/17 page arrows
    s[35] = fset({18: T(120, 10, 400, 40, 1), 9: T(40, 60, 540, 360, ha=0, va=0), 16: S(600, 60), 17: S(600, 400)})
    s[36] = fset({})
    # 37 state 330 shop: 15 items 8-22 (3 rows of 5), 29 cursor, 33/35 left/right and 34/36 up/down arrows,
    # 38-42 confirm popup, 44 mark, 46/47 more rows; texts 31 title, 37, 30 money, 24-26 row names,
    # 28 item name, 27 price, 51 owned label, 43 popup text; 23 and 55 kept 50 apart (no shift)
    d = {8 + k: S(100 + (k % 5) * 90, 90 + (k // 5) * 70) for k in range(15)}
    d.update({29: S(96, 86), 33: S(50, 160), 35: S(570, 160), 34: S(300, 60), 36: S(300, 290),
              38: S(100, 180, vis=0), 39: S(200, 180, vis=0), 40: S(300, 180, vis=0), 41: S(400, 180, vis=0),
              42: S(500, 180, vis=0), 44: S(560, 90), 46: S(20, 90), 47: S(20, 230),
              31: T(120, 5, 400, 35, 1), 37: T(20, 45, 300, 30, ha=0), 30: T(420, 45, 200, 30, ha=2),
              24: T(20, 310, 280, 28, ha=0), 25: T(20, 340, 280, 28, ha=0), 26: T(20, 370, 280, 28, ha=0),
              28: T(320, 310, 300, 28), 27: T(320, 340, 300, 28), 51: T(320, 372, 300, 28),
              43: T(120, 210, 400, 60), 23: T(20, 300, 100, 10), 55: T(20, 250, 100, 10)})
    s[37] = fset(d)
    # 38 state 270: 9 title, 12 board (frame = cell count)
    s[38] = fset({9: T(120, 20, 400, 40, 1), 12: S(300, 200)})
    # 39 state 430 notice: 1 button (animations 2/6), 2-9 marks, texts 10-12
    d = {1: S(560, 380), 10: T(120, 20, 400, 40, 1), 11: T(40, 80, 560, 140), 12: T(40, 230, 560, 140)}
    d.update({i: S(40 + 60 * (i - 2), 390) for i in range(2, 10)})
    s[39] = fset(d)
    # 40 state 280 results: 41 title, 6 header, rows 7-10 labels / 19-22 stats / 15-18 points, 27 totals,
    # 11-14 labels with values 23-26, 28 money label, 29 money
    d = {41: T(120, 5, 400, 32, 1), 6: T(20, 40, 600, 26)}
    for k in range(4):
        y = 70 + 28 * k
        d[7 + k] = T(20, y, 300, 26, ha=0)
        d[19 + k] = T(330, y, 140, 26, ha=2)
        d[15 + k] = T(480, y, 140, 26, ha=2)
    d[27] = T(20, 186, 600, 26)
    for k in range(4):
        y = 214 + 28 * k
        d[11 + k] = T(20, y, 300, 26, ha=0)
        d[23 + k] = T(330, y, 290, 26, ha=2)
    d.update({28: T(20, 340, 300, 26, ha=0), 29: T(330, 340, 290, 26, ha=2)})
    s[40] = fset(d, bg=False)
    # 41 state 200 bracket (sprites drawn without +200): slots 9-16, 17-20, 21-22, winner 23; highlights 24-31,
    # 32-35, 36-37; lines 40-55, 57-64; 83/84 centring boxes; texts 4 title, 85-88 prize and money
    d = {}
    for r, (first, hl, n) in enumerate([(9, 24, 8), (17, 32, 4), (21, 36, 2), (23, None, 1)]):
        step = 42 * (2 ** r)
        for i in range(n):
            x, y = 20 + 150 * r, 45 + step * i + (step - 42) // 2
            d[first + i] = raw(S(x, y))
            if hl is not None:
                d[hl + i] = raw(S(x + 44, y + 8, vis=0))
    for i in range(16):
        d[40 + i] = raw(S(80 + 150 * (i // 8), 60 + 25 * i % 400, vis=0))
    for i in range(8):
        d[57 + i] = raw(S(230 + 150 * (i // 4), 90 + 50 * i % 400, vis=0))
    for e in (38, 39, 56):
        d[e] = raw(S(0, 0, vis=0))
    d.update({83: raw(T(170, 460, 300, 10)), 84: raw(T(320, 460, 150, 10)),
              4: T(120, 5, 400, 36, 1), 85: T(20, 395, 200, 20, ha=0), 86: T(220, 395, 160, 20, ha=2),
              87: T(20, 415, 200, 20, ha=0), 88: T(220, 415, 160, 20, ha=2)})
    s[41] = fset(d)
    # 42 state 390 prize: 9 portrait, texts 10 title, 11, 12/22 prize, 13/23 money
    s[42] = fset({9: S(40, 80, spr=13), 10: T(120, 10, 400, 40, 1), 11: T(220, 110, 400, 40),
                  12: T(220, 180, 200, 30, ha=0), 22: T(420, 180, 200, 30, ha=2),
                  13: T(220, 220, 200, 30, ha=0), 23: T(420, 220, 200, 30, ha=2)})
    s[43] = fset({})
    # 44 state 250 achievement categories: 24 title, rows 15-17 (touch 222,80 gap 1), 25 up / 26 down,
    # 18-20 progress texts, 21-23 icons (frames 0-3)
    d = rows(15, col(222, 80, 3, 1))
    d.update(arrows(25, 26, 310, 40, 240))
    d.update({24: T(120, 5, 400, 32, 1)})
    d.update({18 + i: T(430, 80 + 51 * i, 150, 50) for i in range(3)})
    d.update({21 + i: S(185, 93 + 51 * i) for i in range(3)})
    s[44] = fset(d)
    # 45 state 260 achievements: rows 14-16 (touch 223,84 gap 7), 25 up / 26 down, 18-20 row marks,
    # 22 category icon (slot 3 = sprite 8/9/10), texts 23 title, 24 description
    d = rows(14, col(223, 84, 3, 7))
    d.update(arrows(25, 26, 311, 44, 270))
    d.update({18 + i: S(190, 97 + 57 * i) for i in range(3)})
    d.update({22: S(40, 40, spr=8), 23: T(120, 5, 400, 32, 1), 24: T(40, 330, 560, 90)})
    s[45] = fset(d)
    # 46 achievement popups (sprites[12]): 0-4 the popups (frame 64, moved in y by the code from achievementHiddenY to
    # achievementShownY), 5-14 their texts, two a popup at its y - 70; the code sets their frames (341, 342 + id),
    # so they are sprite elements, empty (frame 65) until then
    d = {i: S(110, 0, spr=12, frame=64, vis=0) for i in range(5)}
    d.update({5 + i: S(130 + 210 * (i % 2), -200, spr=12, frame=65) for i in range(10)})
    s[46] = fset(d, bg=False)
    # 47 set-completion notice: texts 5, 6, 8 (sprites[12], the code sets their frames 669, 670, 334 + set);
    # 11 icon (frames 8-10)
    t = lambda y: S(120, y, spr=12, frame=65)
    s[47] = fset({5: t(150), 6: t(190), 8: t(230), 11: S(300, 280)}, bg=False)
    # 48 state 290 credits: 6 title, 9 the scrolling area
    s[48] = fset({6: T(120, 5, 400, 40, 1), 9: T(40, 60, 560, 360)})
    # 49 state 320 after a match: 12 title, 15 note, 21 text, rows 13-14 (touch 221,155 gap 13),
    # 16 up / 17 down, 18-20 marks
    d = merge({12: T(120, 20, 400, 40, 1), 15: T(120, 80, 400, 40), 21: T(40, 300, 560, 60)},
             rows(13, col(221, 155, 2, 13)))
    d.update(arrows(16, 17, 310, 125, 270))
    d.update({18: S(150, 170), 19: S(460, 170), 20: S(460, 230)})
    s[49] = fset(d, bg=False)
    # 50 states 340/460 paged text: 23 title, 21 text, 22 page, 26 next-page marker
    s[50] = fset({23: T(120, 5, 400, 40, 1), 21: T(40, 55, 560, 330, ha=0, va=0), 22: T(120, 395, 400, 30),
                  26: S(600, 400)}, bg=False)
    # 51 state 350 unlock: 15 portrait (the code sets its slot to 13 + character), 14 title, 12 text, 13 page, 22 next-page marker
    s[51] = fset({14: T(120, 5, 400, 40, 1), 15: S(20, 60), 12: T(160, 60, 440, 320, ha=0, va=0),
                  13: T(120, 395, 400, 30), 22: S(600, 400)}, bg=False)
    # 52 state 360: rows 25-28 (touch 209,77 gap 1), 31 up / 32 down (touch y 29 / 283), texts 29, 30
    d = rows(25, col(209, 77, 4, 1))
    d.update(arrows(31, 32, 297, 35, 335))
    d.update({29: T(120, 0, 400, 30, 1), 30: T(40, 370, 560, 60)})
    s[52] = fset(d, bg=False)
    # 53 the table HUD (sprites drawn at x + hudOffset; texts 74/76 at x + hudOffset + 80, other texts at x + 200):
    # 3/4 turn marks, 5 ten-ball mark, 7/8 player panels (8 palette = character), 12 start point of the potted
    # ball icons (read as y, x), 13/14 (or 20/21) ball indicators (palette = ball - 1), 25 power bar area,
    # 27 power bar, 30-32+33, 34-37+38, 39-44+45 message boxes, 46-48 spin markers, 49 spin clip top,
    # 73+74 foul box, 75+76+77 ball-in-hand box and button, 78/79 bet animations, 86+87 hint box (drawn at x), 2 text
    h = lambda x, y, vis=1: raw(S(x, y, spr=111, vis=vis))
    d = {2: T(120, 40, 400, 40), 3: h(10, 10), 4: h(606, 10), 5: h(606, 50), 7: h(200, 5), 8: h(400, 5),
         12: raw(T(100, 100, 24, 24)), 13: h(60, 10), 14: h(556, 10), 20: h(60, 10), 21: h(556, 10),
         25: raw(T(600, 100, 30, 250)), 27: h(600, 100), 49: raw(T(0, 380, 100, 10)),
         46: h(570, 400, 0), 47: h(590, 420, 0), 48: h(610, 440, 0),
         33: T(220, 200, 200, 30), 38: T(170, 200, 300, 30), 45: T(120, 190, 400, 60),
         73: h(170, 140, 0), 74: raw(T(100, 150, 300, 40)), 75: h(170, 280, 0), 76: raw(T(100, 290, 300, 40)),
         77: h(440, 290, 0), 78: h(200, 100, 0), 79: h(420, 100, 0), 86: h(170, 220, 0), 87: raw(T(170, 230, 300, 40))}
    for first, last, x, w in [(30, 32, 210, 220), (34, 37, 160, 320), (39, 44, 110, 420)]:
        for k, e in enumerate(range(first, last + 1)):
            d[e] = h(x + k * w // (last - first + 1), 185, 0)
    s[53] = fset(d, bg=False)
    # 54 state 400: text 12
    s[54] = fset({12: T(120, 200, 400, 60, 1)}, bg=False)
    # 55 the loading screen: 2 bar position (bar at its y + h/2), texts 0 title, 1 tip
    s[55] = fset({2: T(120, 220, 400, 40), 0: T(120, 280, 400, 30, 1), 1: T(40, 315, 560, 100)}, bg=False)
    # 56 state 1200 language: 10 title, rows 14-16 (touch 222,122 gap 16), 17 up / 18 down (touch y 72 / 313)
    d = merge({10: T(120, 10, 400, 50, 1)}, rows(14, col(222, 122, 3, 16)))
    d.update(arrows(17, 18, 310, 82, 323))
    s[56] = fset(d)
    for k in range(57, 69):
        s[k] = fset({})
    return [s[k] for k in range(69)]


def encode_set(elements):
    b = bytearray()
    for typ, x, y, params in elements:
        params = list(params) + [0] * (11 - len(params))
        b += struct.pack('<BBBhhB', typ, 0, 0, x, y, len(params))
        b += struct.pack('<%dh' % len(params), *params)
    return bytes(b)


def main():
    packs = build_sprites()
    packs['interf'] = [encode_set(e) for e in build_sets()]
    for name, entries in sorted(packs.items()):
        write_pack(os.path.join(OUT, name), entries)
        print('%-7s %3d entries' % (name, len(entries)))


if __name__ == '__main__':
    main()
