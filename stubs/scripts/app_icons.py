#!/usr/bin/env python3
"""Writes the recommended apps' placeholder icons (a solid disc, one colour each) to
stubs/data/files/app/icons/. Run from the project root: python3 stubs/scripts/app_icons.py"""
import os, struct, zlib

SIZE = 16
COLOURS = {'red': (220, 40, 40), 'green': (40, 170, 60), 'blue': (40, 80, 220)}


def png(rgb):
    rows = b''
    c = (SIZE - 1) / 2
    for y in range(SIZE):
        rows += b'\0'
        for x in range(SIZE):
            inside = (x - c) ** 2 + (y - c) ** 2 <= (SIZE / 2) ** 2
            rows += bytes(rgb + (255,)) if inside else b'\0\0\0\0'

    def chunk(kind, data):
        return struct.pack('>I', len(data)) + kind + data + struct.pack('>I', zlib.crc32(kind + data))

    return (b'\x89PNG\r\n\x1a\n' + chunk(b'IHDR', struct.pack('>IIBBBBB', SIZE, SIZE, 8, 6, 0, 0, 0))
            + chunk(b'IDAT', zlib.compress(rows, 9)) + chunk(b'IEND', b''))


out = 'stubs/data/files/app/icons'
os.makedirs(out, exist_ok=True)
for name, rgb in COLOURS.items():
    with open(os.path.join(out, name + '.png'), 'wb') as f:
        f.write(png(rgb))
