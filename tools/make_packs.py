#!/usr/bin/env python3
"""Writes the resource packs that GameCanvas.libOpen reads (sprite packs: make_sprite_packs.py).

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


def main():
    pass


if __name__ == '__main__':
    main()
