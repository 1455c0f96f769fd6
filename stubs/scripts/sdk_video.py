#!/usr/bin/env python3
"""Writes the interstitial ad page's placeholder video, stubs/data/files/sdk/videos/ad.mp4: an MP4
file type box and an empty media box (nothing to decode; it stands for a video file).
Run from the project root: python3 stubs/scripts/sdk_video.py"""
import os, struct


def box(kind, data):
    return struct.pack('>I', 8 + len(data)) + kind + data


out = 'stubs/data/files/sdk/videos'
os.makedirs(out, exist_ok=True)
with open(os.path.join(out, 'ad.mp4'), 'wb') as f:
    f.write(box(b'ftyp', b'isom' + struct.pack('>I', 512) + b'isomiso2mp41') + box(b'mdat', b''))
