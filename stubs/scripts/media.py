#!/usr/bin/env python3
"""Writes the stand-in's placeholder media under stubs/data/files/ (each image one solid shape;
colours tell them apart):
  app/icons/        the recommended apps' icons, a disc each
  app/wallpapers/, app/previews/   a disc on a ground; a wallpaper and its preview share colours,
                    sizes differ so a test can tell them apart
  app/ringtones/    a short 8 kHz tone each
  ads/              the ad network's images, a 2:1 block per placement
  sdk/native/       the native ads' two square icons and one wide banner
  sdk/videos/ad.mp4 an MP4 file type box and an empty media box (nothing to decode)
  sdk/stickeez/     the stickee animation zip (idle, up and out frames, arrow, nine-patch panel
                    background per density), the close button and two banners; the nine-patch is
                    compiled by `aapt singleCrunch`, as a device reads it
Run from the project root: python3 stubs/scripts/media.py"""
import math, os, struct, subprocess, tempfile, zipfile, zlib

CLEAR = (0, 0, 0, 0)
DENSITIES = ['ldpi', 'mdpi', 'hdpi', 'xhdpi', 'xxhdpi', 'xxxhdpi']
ZIP_TIME = (2026, 12, 17, 0, 11, 28)  # the zip entries' time, fixed so each run writes the same bytes


def png(width, height, pixel):
    """A PNG of the given size; pixel(x, y) gives (r, g, b) or, for every pixel, (r, g, b, a)."""
    rows = b''.join(b'\0' + b''.join(bytes(pixel(x, y)) for x in range(width)) for y in range(height))

    def chunk(kind, data):
        return struct.pack('>I', len(data)) + kind + data + struct.pack('>I', zlib.crc32(kind + data))

    colour_type = 6 if len(pixel(0, 0)) == 4 else 2
    return (b'\x89PNG\r\n\x1a\n' + chunk(b'IHDR', struct.pack('>IIBBBBB', width, height, 8, colour_type, 0, 0, 0))
            + chunk(b'IDAT', zlib.compress(rows, 9)) + chunk(b'IEND', b''))


def block(width, height, colour):
    return png(width, height, lambda x, y: colour)


def disc(size, rgb):
    r = size / 2.0
    return png(size, size, lambda x, y: rgb + (255,) if (x + 0.5 - r) ** 2 + (y + 0.5 - r) ** 2 <= r * r else CLEAR)


def triangle(size, rgb):
    # points to the right
    return png(size, size, lambda x, y: rgb + (255,) if abs(y + 0.5 - size / 2.0) <= (size - x) / 2.0 else CLEAR)


def wallpaper(width, height, ground, rgb):
    cx, cy, r = width / 2, height / 2, min(width, height) / 3
    return png(width, height, lambda x, y: rgb if (x - cx) ** 2 + (y - cy) ** 2 <= r * r else ground)


def nine_patch():
    """A 12x12 grey panel in a 1 px nine-patch border: the middle stretches and holds the content."""
    size = 14

    def pixel(x, y):
        edge_x, edge_y = x in (0, size - 1), y in (0, size - 1)
        if edge_x and edge_y:
            return CLEAR
        if edge_x or edge_y:
            return (0, 0, 0, 255) if 3 <= (y if edge_x else x) <= size - 4 else CLEAR
        return (96, 96, 96, 255)

    source = tempfile.NamedTemporaryFile(suffix='.9.png', delete=False)
    source.write(png(size, size, pixel))
    source.close()
    compiled = source.name + '.out.png'
    subprocess.check_call(['aapt', 'singleCrunch', '-i', source.name, '-o', compiled])
    with open(compiled, 'rb') as f:
        data = f.read()
    os.remove(source.name)
    os.remove(compiled)
    return data


def wav(hz, rate=8000, n=200):
    data = bytes(128 + int(100 * math.sin(2 * math.pi * hz * i / rate)) for i in range(n))
    return (b'RIFF' + struct.pack('<I', 36 + n) + b'WAVEfmt ' + struct.pack('<IHHIIHH', 16, 1, 1, rate, rate, 1, 8)
            + b'data' + struct.pack('<I', n) + data)


def box(kind, data):
    return struct.pack('>I', 8 + len(data)) + kind + data


def write(path, data):
    path = os.path.join('stubs', 'data', 'files', path)
    os.makedirs(os.path.dirname(path), exist_ok=True)
    with open(path, 'wb') as f:
        f.write(data)


def stickee_zip():
    frames = {'idle': [(0, 160, 0), (0, 220, 0)], 'up': [(0, 0, 160), (0, 0, 220)], 'out': [(160, 0, 0), (220, 0, 0)]}
    entries = [('%s/%d.png' % (folder, i), disc(24, rgb))
               for folder, colours in frames.items() for i, rgb in enumerate(colours)]
    entries.append(('arrow.png', triangle(12, (230, 200, 0))))
    background = nine_patch()
    entries += [('drawable-%s/bg.9.png' % density, background) for density in DENSITIES]
    path = os.path.join('stubs', 'data', 'files', 'sdk', 'stickeez', 'stickee.zip')
    with zipfile.ZipFile(path, 'w') as z:
        for name, data in entries:
            info = zipfile.ZipInfo(name, ZIP_TIME)
            info.compress_type = zipfile.ZIP_DEFLATED
            info.external_attr = 0o600 << 16
            z.writestr(info, data)


for name, rgb in {'red': (220, 40, 40), 'green': (40, 170, 60), 'blue': (40, 80, 220)}.items():
    write('app/icons/%s.png' % name, disc(16, rgb))
for name, ground, rgb, full, small in (('snow', (20, 40, 120), (240, 240, 250), (48, 80), (12, 20)),
                                       ('lantern', (120, 10, 20), (250, 190, 30), (40, 64), (10, 16))):
    write('app/wallpapers/%s.png' % name, wallpaper(*full, ground, rgb))
    write('app/previews/%s.png' % name, wallpaper(*small, ground, rgb))
for name, hz in {'bell': 880, 'chime': 660}.items():
    write('app/ringtones/%s.wav' % name, wav(hz))
for name, rgb in {'ringtone_banner': (230, 120, 20), 'recommend_native': (120, 40, 160)}.items():
    write('ads/%s.png' % name, block(16, 8, rgb))
for name, (width, height, rgb) in {'orange': (16, 16, (240, 140, 20)), 'purple': (16, 16, (130, 50, 200)),
                                   'banner_teal': (64, 10, (20, 160, 160))}.items():
    write('sdk/native/%s.png' % name, block(width, height, rgb))
write('sdk/videos/ad.mp4', box(b'ftyp', b'isom' + struct.pack('>I', 512) + b'isomiso2mp41') + box(b'mdat', b''))
write('sdk/stickeez/close.png', disc(10, (0, 0, 0)))
for name, rgb in {'banner_a': (200, 0, 200), 'banner_b': (0, 180, 180)}.items():
    write('sdk/stickeez/%s.png' % name, block(60, 20, rgb + (255,)))
stickee_zip()
