#!/usr/bin/env python3
"""Makes the stickee stand-in files under data/files/sdk/stickeez/: the animation zip (idle, up and
out frames, arrow, nine-patch panel background per density), the close button and two banners.
Each image is one solid shape; colours tell them apart. The nine-patch is compiled by
`aapt singleCrunch`, as a device reads it. Run from stubs/: python3 make_stickeez_assets.py"""
import os
import struct
import subprocess
import tempfile
import zipfile
import zlib

OUT = os.path.join(os.path.dirname(os.path.abspath(__file__)), "data", "files", "sdk", "stickeez")
DENSITIES = ["ldpi", "mdpi", "hdpi", "xhdpi", "xxhdpi", "xxxhdpi"]


def png(width, height, pixel):
    """A PNG of the given size; pixel(x, y) gives (r, g, b, a)."""
    raw = b"".join(b"\0" + b"".join(bytes(pixel(x, y)) for x in range(width)) for y in range(height))

    def chunk(kind, data):
        return struct.pack(">I", len(data)) + kind + data + struct.pack(">I", zlib.crc32(kind + data) & 0xffffffff)

    return (b"\x89PNG\r\n\x1a\n" + chunk(b"IHDR", struct.pack(">IIBBBBB", width, height, 8, 6, 0, 0, 0))
            + chunk(b"IDAT", zlib.compress(raw, 9)) + chunk(b"IEND", b""))


def disc(size, colour):
    r = size / 2.0
    return png(size, size, lambda x, y: colour + (255,) if (x + 0.5 - r) ** 2 + (y + 0.5 - r) ** 2 <= r * r else (0, 0, 0, 0))


def square(width, height, colour):
    return png(width, height, lambda x, y: colour + (255,))


def triangle(size, colour):
    # points to the right
    return png(size, size, lambda x, y: colour + (255,) if abs(y + 0.5 - size / 2.0) <= (size - x) / 2.0 else (0, 0, 0, 0))


def nine_patch():
    """A 12x12 grey panel in a 1 px nine-patch border: the middle stretches and holds the content."""
    size = 14

    def pixel(x, y):
        edge_x, edge_y = x in (0, size - 1), y in (0, size - 1)
        if edge_x and edge_y:
            return (0, 0, 0, 0)
        if edge_x or edge_y:
            return (0, 0, 0, 255) if 3 <= (y if edge_x else x) <= size - 4 else (0, 0, 0, 0)
        return (96, 96, 96, 255)

    source = tempfile.NamedTemporaryFile(suffix=".9.png", delete=False)
    source.write(png(size, size, pixel))
    source.close()
    compiled = source.name + ".out.png"
    subprocess.check_call(["aapt", "singleCrunch", "-i", source.name, "-o", compiled])
    with open(compiled, "rb") as f:
        data = f.read()
    os.remove(source.name)
    os.remove(compiled)
    return data


def main():
    os.makedirs(OUT, exist_ok=True)
    frames = {
        "idle": [(0, 160, 0), (0, 220, 0)],
        "up": [(0, 0, 160), (0, 0, 220)],
        "out": [(160, 0, 0), (220, 0, 0)],
    }
    background = nine_patch()
    with zipfile.ZipFile(os.path.join(OUT, "stickee.zip"), "w", zipfile.ZIP_DEFLATED) as z:
        for folder, colours in frames.items():
            for i, colour in enumerate(colours):
                z.writestr("%s/%d.png" % (folder, i), disc(24, colour))
        z.writestr("arrow.png", triangle(12, (230, 200, 0)))
        for density in DENSITIES:
            z.writestr("drawable-%s/bg.9.png" % density, background)
    with open(os.path.join(OUT, "close.png"), "wb") as f:
        f.write(disc(10, (0, 0, 0)))
    for name, colour in (("banner_a.png", (200, 0, 200)), ("banner_b.png", (0, 180, 180))):
        with open(os.path.join(OUT, name), "wb") as f:
            f.write(square(60, 20, colour))


if __name__ == "__main__":
    main()
