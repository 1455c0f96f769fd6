#!/usr/bin/env python3
"""Writes the ad network's placeholder images (a solid 2:1 block, one colour per placement) to
stubs/data/files/ads/ and the ringtones (a short 8 kHz tone each) to stubs/data/files/app/ringtones/.
Run from the project root: python3 stubs/scripts/ringtone_media.py"""
import math, os, struct, zlib

ADS = {'ringtone_banner': (230, 120, 20), 'recommend_native': (120, 40, 160)}
TONES = {'bell': 880, 'chime': 660}


def png(w, h, rgb):
    rows = (b'\0' + bytes(rgb) * w) * h
    def chunk(kind, data):
        return struct.pack('>I', len(data)) + kind + data + struct.pack('>I', zlib.crc32(kind + data))
    return (b'\x89PNG\r\n\x1a\n' + chunk(b'IHDR', struct.pack('>IIBBBBB', w, h, 8, 2, 0, 0, 0))
            + chunk(b'IDAT', zlib.compress(rows, 9)) + chunk(b'IEND', b''))


def wav(hz, rate=8000, n=200):
    data = bytes(128 + int(100 * math.sin(2 * math.pi * hz * i / rate)) for i in range(n))
    return (b'RIFF' + struct.pack('<I', 36 + n) + b'WAVEfmt ' + struct.pack('<IHHIIHH', 16, 1, 1, rate, rate, 1, 8)
            + b'data' + struct.pack('<I', n) + data)


for folder, items, make, ext in (('ads', ADS, lambda c: png(16, 8, c), '.png'),
                                 ('app/ringtones', TONES, wav, '.wav')):
    out = os.path.join('stubs', 'data', 'files', folder)
    os.makedirs(out, exist_ok=True)
    for name, arg in items.items():
        with open(os.path.join(out, name + ext), 'wb') as f:
            f.write(make(arg))
