#!/usr/bin/env python3
"""R.java gives anim the type id 0x01 (7f01xxxx), but Debian's aapt (v1) keeps type 0x01 for attr.
public.xml therefore pins anim at type 0x02, and this swaps types 0x01 and 0x02 (names and ids) in the
resources.arsc of the resource APK that aapt wrote, so that R.anim numbers resolve.
Usage: anim_type_id.py target/chess4ever-res.apk"""
import struct
import sys
import zipfile

apk = sys.argv[1]
with zipfile.ZipFile(apk) as z:
    entries = [(i, z.read(i.filename)) for i in z.infolist()]
for info, data in entries:
    if info.filename != 'resources.arsc':
        continue
    d = bytearray(data)
    off = struct.unpack_from('<H', d, 2)[0]
    while off < len(d):
        kind, head, size = struct.unpack_from('<HHI', d, off)
        if kind == 0x0200:  # the package
            types = off + struct.unpack_from('<I', d, off + 268)[0]
            pool = d[types:types + struct.unpack_from('<I', d, types + 4)[0]]
            if struct.unpack_from('<I', pool, 16)[0] & 0x100:  # UTF-8 strings
                attr, anim = b'\x04\x04attr\x00', b'\x04\x04anim\x00'
            else:
                attr, anim = 'attr'.encode('utf-16le'), 'anim'.encode('utf-16le')
            i, j = pool.index(attr), pool.index(anim)
            pool[i:i + len(attr)], pool[j:j + len(anim)] = anim, attr
            d[types:types + len(pool)] = pool
            p = off + head
            while p < off + size:
                sub, _, subsize = struct.unpack_from('<HHI', d, p)
                if sub in (0x0201, 0x0202) and d[p + 8] in (1, 2):
                    d[p + 8] = 3 - d[p + 8]
                p += subsize
        off += size
    data = bytes(d)
    entries = [(i, data if i.filename == 'resources.arsc' else b) for i, b in entries]
with zipfile.ZipFile(apk, 'w') as z:
    for info, data in entries:
        z.writestr(info, data)
