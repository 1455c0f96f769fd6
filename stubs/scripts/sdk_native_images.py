#!/usr/bin/env python3
"""Writes the native ads' placeholder images (one solid shape, one colour each) to
stubs/data/files/sdk/native/: two square icons and one wide banner.
Run from the project root: python3 stubs/scripts/sdk_native_images.py"""
import os, struct, zlib

IMAGES = {'orange.png': (16, 16, (240, 140, 20)), 'purple.png': (16, 16, (130, 50, 200)),
          'banner_teal.png': (64, 10, (20, 160, 160))}


def png(width, height, rgb):
    rows = b''.join(b'\0' + bytes(rgb) * width for _ in range(height))

    def chunk(kind, data):
        return struct.pack('>I', len(data)) + kind + data + struct.pack('>I', zlib.crc32(kind + data))

    return (b'\x89PNG\r\n\x1a\n' + chunk(b'IHDR', struct.pack('>IIBBBBB', width, height, 8, 2, 0, 0, 0))
            + chunk(b'IDAT', zlib.compress(rows, 9)) + chunk(b'IEND', b''))


out = 'stubs/data/files/sdk/native'
os.makedirs(out, exist_ok=True)
for name, (width, height, rgb) in IMAGES.items():
    with open(os.path.join(out, name), 'wb') as f:
        f.write(png(width, height, rgb))
