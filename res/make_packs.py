#!/usr/bin/env python3
"""Writes the suite's resource packs into src/main/resources from strings.txt beside this script.

Each pack holds its resources at the fixed offsets and sizes of GameCanvas.getResourceOffset and
getResourceSize, padded with zeros. Formats: sprites as Sprite.java reads them, the text bank as
GameCanvas.readString reads it (line n of strings.txt is text n-1), the int table as big-endian
shorts, sounds as the tone data of stubs/com/nokia/mid/sound/Sound.java.
"""
import os
import struct

HERE = os.path.dirname(os.path.abspath(__file__))
OUT = os.path.join(HERE, '..', 'src', 'main', 'resources')

# id: (pack, offset, size)
LAYOUT = {
    0: ('SPRITES_GAMELOFT', 0, 622), 1: ('SPRITES_COMMON', 0, 4195), 2: ('SPRITES_COMMON', 4195, 4523),
    3: ('SPRITES_COMMON', 8718, 684), 4: ('SPRITES_COMMON', 9402, 146), 5: ('SPRITES_COMMON', 9548, 2040),
    6: ('SPRITES_COMMON', 11588, 163), 7: ('SPRITES_COMMON', 11751, 502), 8: ('SPRITES_BG', 0, 519),
    9: ('SPRITES_MENU', 0, 2670), 10: ('SPRITES_MENU', 2670, 225), 11: ('SPRITES_MENU', 2895, 65),
    12: ('SPRITES_COUNTDOWN', 0, 198), 13: ('SPRITES_COMBINE', 0, 1293), 14: ('SPRITES_ILLUMINATE', 0, 807),
    15: ('SPRITES_PITSTOP', 0, 488), 16: ('SPRITES_PITSTOP', 488, 1619), 17: ('SPRITES_YESORNO', 0, 1564),
    18: ('SPRITES_DOMINO', 0, 2435), 19: ('STRINGS', 0, 14754), 20: ('SPRITES_INTRO', 0, 6528),
    21: ('SPRITES_GRADE', 0, 742), 22: ('SPRITES_GRADE', 742, 675), 23: ('SPRITES_ESCAPE', 0, 984),
    24: ('BALANCEDB', 0, 778),
    25: ('COMMON_GAMESOUNDS', 0, 68), 26: ('COMMON_GAMESOUNDS', 68, 138), 27: ('COMMON_GAMESOUNDS', 206, 33),
    28: ('COMMON_GAMESOUNDS', 239, 29), 29: ('COMMON_GAMESOUNDS', 268, 17), 30: ('COMMON_GAMESOUNDS', 285, 30),
    31: ('COMMON_GAMESOUNDS', 315, 30), 32: ('COMMON_GAMESOUNDS', 345, 26), 33: ('COMMON_GAMESOUNDS', 371, 37),
    34: ('COMMON_GAMESOUNDS', 408, 103),
}


def sprite(frames, size=(16, 16), anims=(), glyph=0):
    """Blank frames of one size, and animations as lists of frame indices."""
    data = bytes([glyph, frames]) + bytes(size) * frames + bytes([len(anims)])
    for anim in anims:
        data += bytes([len(anim)] + list(anim))
    return data


def run(first=0, length=6):
    return range(first, first + length)


def sized(frames, sizes):
    """frames of size 0 (not drawn) but for those given as index: (width, height)"""
    data = bytearray(sprite(frames, (0, 0)))
    for index, (width, height) in sizes.items():
        data[2 + 2 * index:4 + 2 * index] = bytes([width, height])
    return bytes(data)


SPRITES = {
    0: sprite(1, (0, 0)),
    1: sprite(31, (0, 0), anims=[run()]),
    2: sprite(163, (0, 0), glyph=8),
    3: sprite(12, anims=[run(0), run(6)]),
    4: sprite(4, (7, 4)),
    5: sprite(54, (32, 32), anims=[run(6 * a) for a in range(9)]),
    6: sprite(6, (8, 8)),
    8: sprite(8, (0, 0)),
    # menu sheet: world icons 9-13, random 14, check 15, lock 16
    9: sized(17, dict([(i, (20, 20)) for i in range(9, 15)] + [(15, (7, 7)), (16, (7, 7))])),
    10: sprite(1, (7, 7)),
    20: sprite(1, (0, 0)),
    21: sprite(5, (24, 24)),
    22: sprite(2, (0, 0)),
}
for rid in (12, 13, 14, 15, 16, 17, 18, 23):
    SPRITES[rid] = sprite(12, (0, 0), anims=[run(0), run(6)])


def strings():
    with open(os.path.join(HERE, 'strings.txt'), encoding='ascii') as f:
        texts = f.read().split('\n')[:562]
    texts += [''] * (562 - len(texts))
    body = b''
    offsets = []
    for text in texts:
        offsets.append(len(body))
        body += text.encode('ascii') + b'\0'
    return bytes([2]) + struct.pack('>H', len(texts)) + b''.join(struct.pack('>H', o) for o in offsets) + body


def int_table():
    """[1] globals G, [2] row stride S, [3..10] globals, then one row of S values per round."""
    glob = [150, 50, 110, 120, 130, 0, 150, 50]
    # per third test percent step, per third practice step, points min/max, fast ms max/min,
    # slow ms max/min; the rest is free for the rounds
    row = [3, 2, 1, 3, 2, 1, 30, 60, 1500, 1000, 4000, 3000] + [0] * 12
    values = [0, len(glob), len(row)] + glob + row * 10
    return b''.join(struct.pack('>H', v) for v in values)


def tones(*notes):
    """notes as (MIDI note, length in 10 ms)"""
    return bytes([len(notes)] + [b for n in notes for b in n])


SOUNDS = {
    11: tones(*[(60 + s, 15) for s in (0, 4, 7, 12, 7, 4, 0, 4, 7, 12, 16, 12, 7, 4, 0, 0) * 2]),
    25: tones((72, 5)), 26: tones((76, 3)), 27: tones((64, 20), (60, 30)), 28: tones((69, 10)),
    29: tones((81, 20)), 30: tones((55, 15), (50, 20)), 31: tones((76, 8), (84, 12)),
    32: tones((79, 4)), 33: tones((84, 6)), 34: tones((72, 10), (76, 10), (79, 10), (84, 25)),
}


def main():
    packs = {}
    content = dict(SPRITES)
    content.update(SOUNDS)
    content[7] = int_table()
    content[19] = strings()
    for rid, (pack, offset, size) in LAYOUT.items():
        data = content.get(rid, b'')
        if len(data) > size:
            raise SystemExit('resource %d: %d bytes, room for %d' % (rid, len(data), size))
        buf = packs.setdefault(pack, bytearray())
        if len(buf) < offset + size:
            buf.extend(bytes(offset + size - len(buf)))
        buf[offset:offset + len(data)] = data
    os.makedirs(OUT, exist_ok=True)
    for pack, buf in packs.items():
        with open(os.path.join(OUT, pack), 'wb') as f:
            f.write(buf)


main()
