#!/usr/bin/env python3
"""Writes the resource packs that GameCanvas.libOpen reads: m, s, table, misc, TEXT_*.
(The sprite packs are written by make_sprite_packs.py, which imports write_pack.)

Container (libOpen/getLibEntry/getLibOffset): u32 LE payload length, then the payload:
u16 LE slot count N = entries + 1, N x u32 LE offsets relative to the data start
(2 + 4*N into the payload; the last slot marks the end), then the entries' data.
Run: python3 tools/make_packs.py  (writes into src/main/resources/).
"""
import math
import os
import struct

OUT = os.path.join(os.path.dirname(os.path.abspath(__file__)), '..', 'src', 'main', 'resources')


def write_pack(path, entries):
    """Writes entries (a list of bytes, one per entry) as one pack at path."""
    offs, pos = [], 0
    for e in entries:
        offs.append(pos)
        pos += len(e)
    offs.append(pos)
    payload = struct.pack('<H', len(offs)) + b''.join(struct.pack('<I', o) for o in offs) + b''.join(bytes(e) for e in entries)
    with open(path, 'wb') as f:
        f.write(struct.pack('<I', len(payload)) + payload)


# ---- /m: FixedMath.loadTables. Angles are 4096 a turn; values are 4096 = 1.0.
def pack_m():
    # entry 1: readShortArray (u32 count, u16 each): cos(i) for i = 0..1024 (FixedMath.sin uses it as cosine)
    cos = [int(round(4096 * math.cos(i * math.pi / 2048))) for i in range(1025)]
    e1 = struct.pack('<I', 1025) + b''.join(struct.pack('<H', v) for v in cos)
    # entry 0: readByteArray (u32 count, bytes): atan(2k/1024) in half angle units, k = 0..512;
    # atan2 returns byte << 1. atan(1) would be 256, so it is capped at 255.
    at = [min(255, int(round(math.atan(2 * k / 1024.0) * 1024 / math.pi))) for k in range(513)]
    e0 = struct.pack('<I', 513) + bytes(at)
    return [e0, e1]


# ---- /s: 17 sound slots (ensurePlayer 0..15; slot 16 never played), each a silent 1 s MIDI file.
def silent_midi():
    track = b'\x00\xff\x51\x03\x07\xa1\x20' + b'\x81\x40\xff\x2f\x00'  # tempo 120 bpm; end of track after 192 ticks
    return b'MThd' + struct.pack('>IHHH', 6, 0, 1, 96) + b'MTrk' + struct.pack('>I', len(track)) + track


# ---- /table: 42 entries of records: u8 type, 2 skipped bytes, s16 LE x, s16 LE y, u8 n, n x s16 LE.
# Table pixels, y down (physics: x << 14, -y << 14). Cushion faces x 30 / 263, y 105 / 536 (ball centres
# 35.5..257.5 x 110.5..530.5, the ball-in-hand limits); ball radius 5.5; foot spot (146.5, 220) (respotBalls); cue spot (145, 430).
L, R, T, B = 30, 263, 105, 536
C = 15            # corner pocket: cushion noses 15 px from the corner along each cushion
S0, S1 = 309, 332  # side pocket mouth (y) on both long cushions, around the middle 320.5
OFF = (0, 0)       # a ball put here is outside the table box, so resetBalls leaves it off the table


def rec(x, y, vals=(), typ=0):
    return struct.pack('<BBBhhB', typ, 0, 0, x, y, len(vals)) + b''.join(struct.pack('<h', v) for v in vals)


# pockets, in ballsSnapshot order: 0 top-left, 1 top-right, 2 middle-left, 3 middle-right, 4 bottom-left,
# 5 bottom-right: (centre x, y, aim point x, y). The aim point (x+v5, y+v6) is at the mouth, inside the
# ball-centre box; the centre lies 5-6 px behind the mouth line, 6-10 px before the pocket back.
POCKETS = [(33, 108, 37, 112), (260, 108, 256, 112), (25, 320, 36, 320),
           (268, 320, 257, 320), (33, 533, 37, 529), (260, 533, 256, 529)]


def pockets_entry():
    return b''.join(rec(x, y, (0, 0, 0, 0, 0, ax - x, ay - y)) for x, y, ax, ay in POCKETS)


def rail_points():
    """25 points, counter-clockwise on screen so each segment's normal (-dy, dx) in physics points into
    the table. Per cushion: 4k start nose, 4k+1 end nose (segment 4k+1 = cushion face, 14 puts it in
    segments[18..23]), 4k+2 and 4k+3 the pocket jaws' outer ends (segments 4k+2, 4k+4 = jaws, 4k+3 =
    pocket back). Bit 2 of v4 clear = corner (the 12 noses); point 24 closes the loop on point 0."""
    j, d = 11, 12  # corner jaw: 11 px along each axis (15.6 px); side jaw: 12 px
    cushions = [  # (start nose, end nose, jaw end after it, jaw end before the next start)
        ((R - C, T), (L + C, T), (L + C - j, T - j), (L - j, T + C - j)),   # top, then pocket top-left
        ((L, T + C), (L, S0), (L - d, S0), (L - d, S1)),                  # left upper, middle-left
        ((L, S1), (L, B - C), (L - j, B - C + j), (L + C - j, B + j)),    # left lower, bottom-left
        ((L + C, B), (R - C, B), (R - C + j, B + j), (R + j, B - C + j)), # bottom, bottom-right
        ((R, B - C), (R, S1), (R + d, S1), (R + d, S0)),                  # right lower, middle-right
        ((R, S0), (R, T + C), (R + j, T + C - j), (R - C + j, T - j)),    # right upper, top-right
    ]
    pts = []
    for a, b, c, e in cushions:
        pts += [(a, 0), (b, 0), (c, 2), (e, 2)]
    pts.append((cushions[0][0], 2))
    return b''.join(rec(p[0], p[1], (0, 0, 0, 0, f)) for p, f in pts)


def layout(balls):
    """balls: {ball number: (x, y)}; the 16 records in ball order, missing balls off the table."""
    return b''.join(rec(*balls.get(k, OFF)) for k in range(16))


FOOT_X, FOOT_Y, ROW = 146, 220, 9    # apex on the foot spot; rows 9 px apart toward the top cushion, so that
#                                      diagonal neighbours touch (10.8 px apart, radius 5.5): a tight rack
CUE = (145, 430)


def rack(rows):
    balls = {0: CUE}
    for r, row in enumerate(rows):
        for i, n in enumerate(row):
            balls[n] = (FOOT_X + 12 * i - 6 * (len(row) - 1), FOOT_Y - ROW * r)
    return balls


EIGHT = rack([[1], [10, 2], [3, 8, 11], [12, 4, 13, 5], [6, 14, 7, 15, 9]])
NINE = rack([[1], [2, 3], [4, 9, 5], [6, 7], [8]])
LAG = {0: (135, 430), 8: (157, 430)}  # the lag ball and the eight ball 22 px beside it (updateFrame, the lag)


def toward(pocket, dist, side=0):
    """A point dist px from pocket's aim point into the table, shifted side px across that line."""
    px, py, ax, ay = POCKETS[pocket]
    dx, dy = 146.5 - ax, 320.5 - ay
    n = math.hypot(dx, dy)
    dx, dy = dx / n, dy / n
    return (int(round(ax + dx * dist - dy * side)), int(round(ay + dy * dist + dx * side)))


TUTORIALS = [  # initLevel targets: 3, 3, 9, 9, 2
    {0: (146, 430), 3: toward(0, 120)},
    {0: (200, 450), 3: toward(2, 60, 10)},
    {0: toward(1, 330), 9: toward(1, 300), 3: toward(1, 40), 1: (60, 470)},  # 9 in the way: a jump over it pots 3
    {0: (146, 470), 9: toward(0, 90), 1: toward(0, 170), 2: (240, 400)},
    {0: (100, 480), 2: toward(5, 50, 6), 4: (146, 320), 6: (200, 200)},
]


def free(balls, pos):
    """True when pos is inside the ball-centre box and at least 13 px from every ball placed."""
    return 36 <= pos[0] <= 257 and 111 <= pos[1] <= 530 and all(
        math.hypot(pos[0] - x, pos[1] - y) >= 13 for x, y in balls.values())


def challenge_layout(row, idx):
    """Cue ball and the balls a challenge row (CHALLENGES) asks to pot, each in front of its pocket
    (or an unlocked pocket chosen in turn), moved further out while it would touch another; a first-touch ball
    that is not a target goes behind the first target for a combination; with a touch mask, three
    other balls stand aside."""
    open_pockets = [p for p in range(6) if not (row[2] >> p) & 1]
    targets = [(row[i], row[i + 1] if row[i + 1] >= 0 else open_pockets[(idx + 2 * k + k // 3) % len(open_pockets)])
               for k, i in enumerate(range(9, len(row), 2))]
    balls = {0: (146, 440 - 10 * (idx % 3))}
    for k, (n, p) in enumerate(targets):
        dist = 40 + 25 * (k % 4) + 5 * (idx % 5)
        while not free(balls, toward(p, dist, 8 * ((k + idx) % 3 - 1))):
            dist += 7
        balls[n] = toward(p, dist, 8 * ((k + idx) % 3 - 1))
    first = row[0].bit_length() - 1 if row[0] > 0 else -1
    if first > 0 and first not in balls:
        n, p = targets[0]
        (bx, by), (px, py) = balls[n], POCKETS[p][2:]
        m = math.hypot(bx - px, by - py)
        balls[first] = (int(round(bx + (bx - px) / m * 14)), int(round(by + (by - py) / m * 14)))
        balls[0] = (int(round(bx + (bx - px) / m * 90)), int(round(by + (by - py) / m * 90)))
    if row[1] != -1:
        spare = [n for n in range(1, 16) if not (row[1] >> n) & 1 and n not in balls]
        spots = [pos for pos in [(60, 250), (233, 420), (120, 150), (200, 250), (80, 420)] if free(balls, pos)]
        for n, pos in zip(spare, spots[:3]):
            balls[n] = pos
    return layout(balls)


# GameCanvas.java challengeDefinitions (copied): first touch mask, touch mask, locked pockets, shots,
# pot every shot, restricted ball in hand, no cushion, text 1, text 2, then (ball, pocket) pairs.
CHALLENGES = [
    [-1, -1, 0, 1, 0, 0, 0, 657, 0, 3, 1], [-1, 9, 0, 1, 0, 0, 0, 657, 0, 3, 2],
    [-1, 9, 0, 1, 0, 0, 0, 657, 0, 3, 3], [-1, 9, 0, 1, 0, 0, 0, 657, 0, 3, 2],
    [-1, -1, 0, 7, 1, 0, 1, 650, 0, 2, -1, 3, -1, 4, -1, 6, -1, 9, -1, 10, -1, 11, -1],
    [-1, -1, 0, 1, 0, 0, 0, 657, 0, 3, 0],
    [-1, -1, 3, 5, 1, 0, 0, 650, 0, 1, -1, 2, -1, 3, -1, 4, -1, 5, -1, 6, -1],
    [-1, -1, 0, 8, 0, 0, 0, 650, 0, 1, -1, 2, -1, 3, -1, 4, -1, 5, -1, 6, -1, 7, -1, 8, -1],
    [-1, -1, 0, 1, 0, 0, 0, 650, 0, 2, -1, 3, -1], [-1, 17, 0, 1, 0, 0, 0, 654, 0, 4, -1],
    [64, -1, 0, 1, 0, 0, 0, 650, 0, 1, -1, 6, -1], [-1, -1, 0, 1, 0, 0, 0, 650, 0, 2, 0, 3, 1],
    [-1, -1, 0, 1, 0, 0, 0, 650, 0, 2, 3, 3, 5],
    [-1, -1, 0, 5, 0, 0, 0, 650, 0, 9, -1, 10, -1, 11, -1, 12, -1, 13, -1],
    [-1, -1, 0, 10, 0, 0, 0, 650, 0, 1, -1, 2, -1, 3, -1, 4, -1, 5, -1, 6, -1, 7, -1, 9, -1, 10, -1, 13, -1],
    [8, -1, 0, 1, 0, 0, 0, 657, 0, 3, 4], [-1, 9, 0, 1, 0, 0, 0, 657, 0, 3, -1],
    [-1, 9, 0, 1, 0, 0, 0, 657, 0, 3, -1], [-1, 7, 0, 1, 0, 0, 0, 655, 0, 1, -1],
    [-1, 9, 0, 1, 0, 0, 0, 657, 0, 3, -1], [-1, 9, 0, 1, 0, 0, 0, 657, 0, 3, -1],
    [-1, -1, 0, 1, 0, 0, 0, 653, 0, 8, -1], [-1, 9, 0, 1, 0, 0, 0, 657, 0, 3, -1],
    [8, -1, 0, 1, 0, 0, 0, 655, 0, 1, 1], [-1, -1, 0, 1, 0, 0, 0, 650, 0, 1, -1, 6, -1],
    [4, -1, 0, 1, 0, 0, 0, 650, 0, 1, 0, 2, 5], [-1, -1, 0, 1, 0, 0, 0, 650, 0, 3, -1, 7, -1],
    [-1, 49, 0, 1, 0, 0, 0, 656, 0, 4, -1, 5, -1], [-1, -1, 0, 1, 0, 0, 0, 650, 0, 3, -1, 4, -1, 5, -1],
    [-1, -1, 0, 1, 0, 0, 0, 650, 0, 1, -1, 3, -1, 6, -1], [4, -1, 0, 1, 0, 0, 0, 650, 0, 1, 3, 2, 2],
    [-1, -1, 0, 1, 0, 0, 0, 650, 0, 1, -1, 2, -1, 3, -1]]


def pack_table():
    ent = [pockets_entry(), rail_points(), layout(LAG), layout(NINE), layout(EIGHT)]
    ent += [layout(t) for t in TUTORIALS]
    ent += [challenge_layout(r, i) for i, r in enumerate(CHALLENGES)]
    assert len(ent) == 42
    return ent


# ---- /misc: 11 AI profiles (character ids 0..10, easy to hard) x 14 columns, read by loadTable:
# cols 0-6 and 11 s32 LE in hundredths, cols 7-10 s32 LE whole units, cols 12-13 u8.
#  0 skill % (no reader)           1 break power             2 power gain on the planned power
#  3/4 lag power min/max %         5 random power added      6 minimum path score to take a shot
#  7/8 unused (no reader)          9/10 cue spot x, -y (px) before the break (updateFrame)
#  11 aim error (about +-0.035 deg per unit)  12 bank passes on  13 combination passes on
def pack_misc():
    out = b''
    for r in range(11):
        t = r / 10.0
        ints = [10 + 9 * r, int(70 + 30 * t), int(90 + 12 * t), int(32 + 10 * t), int(60 - 12 * t),
                int(30 - 26 * t), int(4 + 20 * t), 0, 0, 146 + (-12, 0, 12)[r % 3], -430, int(80 - 78 * t)]
        out += b''.join(struct.pack('<i', v) for v in ints) + bytes([int(r >= 4), int(r >= 7)])
    return [out]


# ---- TEXT_*: entry 0 = the strings, each followed by one terminator byte; entry 1 = u16 LE count K,
# then K-1 u16 LE end offsets (the K-th is the blob size). Text i = blob[end[i-1] : end[i]-1] (getText).
MAX_TEXT = 758   # highest id the code uses: the language names 751..758 (GameCanvas.java:596)
LANGS = ['EN', 'DE', 'FR', 'IT', 'SP', 'BR', 'TR', 'PT']
LANG_OF_TEXT = {751: 'EN', 752: 'FR', 753: 'DE', 754: 'IT', 755: 'SP', 756: 'PT', 757: 'BR', 758: 'TR'}


def pack_text(lang):
    texts = ['T%d' % i for i in range(MAX_TEXT + 1)]
    texts[740] = {'EN': ',', 'FR': ' '}.get(lang, '.')  # thousands separator (formatNumber)
    texts[741] = '4'   # digit count from which numbers get separators (formatNumber, Integer.parseInt)
    for i, code in LANG_OF_TEXT.items():
        texts[i] = 'T%d %s' % (i, code)
    blob, ends = b'', []
    for s in texts:
        blob += s.encode('utf-8') + b'\0'
        ends.append(len(blob))
    return [blob, struct.pack('<H', len(ends)) + b''.join(struct.pack('<H', e) for e in ends[:-1])]


def main():
    os.makedirs(OUT, exist_ok=True)
    packs = {'m': pack_m(), 's': [silent_midi()] * 17, 'table': pack_table(), 'misc': pack_misc()}
    for lang in LANGS:
        packs['TEXT_' + lang] = pack_text(lang)
    for name, entries in packs.items():
        write_pack(os.path.join(OUT, name), entries)


if __name__ == '__main__':
    main()
