#!/usr/bin/env python3
"""Writes the stand-in wallpaper and preview images to stubs/data/files/app/wallpapers/ and previews/:
tiny PNGs, one solid disc on a solid ground.

Run from the project root: python3 stubs/scripts/wallpapers.py
Each wallpaper and its preview share colours; sizes differ so a test can tell them apart.
"""
import os, struct, zlib

# name: (ground, disc, wallpaper size, preview size)
IMAGES = {
    'snow': ((20, 40, 120), (240, 240, 250), (48, 80), (12, 20)),
    'lantern': ((120, 10, 20), (250, 190, 30), (40, 64), (10, 16)),
}

def png(width, height, ground, disc):
    cx, cy, r = width / 2, height / 2, min(width, height) / 3
    rows = b''
    for y in range(height):
        rows += b'\0' + b''.join(bytes(disc if (x - cx) ** 2 + (y - cy) ** 2 <= r * r else ground)
                                 for x in range(width))
    def chunk(kind, data):
        return struct.pack('>I', len(data)) + kind + data + struct.pack('>I', zlib.crc32(kind + data))
    return (b'\x89PNG\r\n\x1a\n' + chunk(b'IHDR', struct.pack('>IIBBBBB', width, height, 8, 2, 0, 0, 0))
            + chunk(b'IDAT', zlib.compress(rows, 9)) + chunk(b'IEND', b''))

base = os.path.join('stubs', 'data', 'files', 'app')
for name, (ground, disc, full, small) in IMAGES.items():
    for folder, (w, h) in (('wallpapers', full), ('previews', small)):
        os.makedirs(os.path.join(base, folder), exist_ok=True)
        with open(os.path.join(base, folder, name + '.png'), 'wb') as f:
            f.write(png(w, h, ground, disc))
