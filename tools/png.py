import sys, zlib, struct
# png.py OUT SIZE RRGGBB [circle|square|triangle]: writes one solid shape on a transparent square.
out, size, col, shape = sys.argv[1], int(sys.argv[2]), sys.argv[3], (sys.argv[4] if len(sys.argv) > 4 else "circle")
r, g, b = int(col[0:2], 16), int(col[2:4], 16), int(col[4:6], 16)
rows = b""
for y in range(size):
    rows += b"\0"
    for x in range(size):
        c = (x + 0.5 - size / 2) ** 2 + (y + 0.5 - size / 2) ** 2 <= (size / 2 - 1) ** 2
        t = y >= size * 0.15 and abs(x + 0.5 - size / 2) <= (y - size * 0.15) * 0.6 and y < size * 0.9
        s = size * 0.1 <= x < size * 0.9 and size * 0.1 <= y < size * 0.9
        inside = {"circle": c, "triangle": t, "square": s}[shape]
        rows += bytes([r, g, b, 255 if inside else 0])
def chunk(k, d):
    return struct.pack(">I", len(d)) + k + d + struct.pack(">I", zlib.crc32(k + d) & 0xffffffff)
open(out, "wb").write(b"\x89PNG\r\n\x1a\n" + chunk(b"IHDR", struct.pack(">IIBBBBB", size, size, 8, 6, 0, 0, 0))
                      + chunk(b"IDAT", zlib.compress(rows)) + chunk(b"IEND", b""))
