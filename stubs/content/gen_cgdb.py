#!/usr/bin/env python3
"""Stand-in for the vendor's database compiler: CGDB writer (copy of shared/cgdb/gen_cgdb.py).

Writes NAME (data), NAME_strings and NAME_binaries as single PDB byte streams, optionally split
into parts NAME_0, NAME_1, ... (raw-resource style) or NAME_0.pdb ... (update-dir style).
Only the single-page case is supported for the type, value-type and bookmark tables (the reader's
multi-page code for those tables is wrong); vertices, string locations, strings, binary locations
and binaries may span several pages.
"""
import struct, sys, os, json

PAGE_BITS = 520000
PAGE = 65000
EPOCH_1904 = 2082844800


def nbits(n):
    return n.bit_length() if n > 0 else 0


class Bits:
    """MSB-first bit writer (bit 0 = 0x80 of byte 0)."""
    def __init__(self):
        self.buf = bytearray(); self.n = 0
    def put(self, value, width):
        assert width >= 0
        if width == 0:
            assert value == 0, (value, width)
            return
        value &= (1 << width) - 1
        for i in range(width - 1, -1, -1):
            if self.n % 8 == 0:
                self.buf.append(0)
            if (value >> i) & 1:
                self.buf[-1] |= 0x80 >> (self.n % 8)
            self.n += 1
    def bytes(self):
        return bytes(self.buf)


def pdb(name, type4, creator4, records, created_unix):
    """78-byte Palm header + 8-byte record entries, no 2-byte gap, records back to back."""
    t = created_unix + EPOCH_1904
    head = struct.pack('>32sHHIIIIII4s4sIIH', name.encode()[:31], 0, 1, t, t, 0, 0, 0, 0,
                       type4, creator4, 0, 0, len(records))
    assert len(head) == 78
    out = bytearray(head)
    off = 78 + 8 * len(records)
    for i, r in enumerate(records):
        out += struct.pack('>IB', off, 0) + i.to_bytes(3, 'big')
        off += len(r)
    for r in records:
        out += r
    return bytes(out)


def paged(stream, page):
    return [stream[i:i + page] for i in range(0, len(stream), page)] or []


def packed_pages(entries, width, per_page):
    """entries: list of list[(value,width)]; per_page entries per page; returns page byte strings."""
    pages = []
    for i in range(0, len(entries), per_page):
        b = Bits()
        for fields in entries[i:i + per_page]:
            for v, w in fields:
                b.put(v, w)
        pages.append(b.bytes())
    return pages


def build(tree, bookmarks, binaries, maj=1, minor=0, bld=1, created=1700000000,
          string_pool=(), uid_base=1000, sentinel=True, type_order=(), value_type_order=()):
    """tree: nested dict {type, vtype(value type), value, children:[...]}; value for 'string' is
    the text, for 'reference' a node key (see 'key'), 'float' a float, others an int.
    bookmarks: {name: node key}; binaries: list of bytes."""
    # ---- vertex type table: order of first appearance unless given
    vtypes, valtypes = list(type_order), list(value_type_order)
    def walk(n):
        if n['type'] not in vtypes: vtypes.append(n['type'])
        if n.get('vtype', 'none') not in valtypes: valtypes.append(n.get('vtype', 'none'))
        for c in n.get('children', []): walk(c)
    walk(tree)
    if sentinel and 'zz end' not in vtypes:
        vtypes.append('zz end')   # highest type number, see spec 5(j)
    tindex = {t: i for i, t in enumerate(vtypes)}
    # ---- BFS numbering, children sorted (stably) by type number
    order, parents = [tree], [0]
    i = 0
    while i < len(order):
        node = order[i]
        kids = sorted(node.get('children', []), key=lambda c: tindex[c['type']])
        for c in kids:
            order.append(c); parents.append(i)
        node['_kids'] = kids
        i += 1
    if sentinel:
        # last vertex: child of the last parent that has children (so BFS order holds), type 'zz end'
        last_parent = max(parents[1:]) if len(order) > 1 else 0
        s = {'type': 'zz end', 'vtype': 'none', 'value': 0}
        order.append(s); parents.append(last_parent)
    for vid, n in enumerate(order):
        n['_id'] = vid
    keys = {n['key']: n['_id'] for n in order if 'key' in n}
    # ---- strings: type names, value-type names, bookmark names, string values
    strings, sidx = [], {}
    def s(x):
        assert isinstance(x, str) and len(x.encode('utf-8')) > 0, 'empty strings read back as null'
        if x not in sidx:
            sidx[x] = len(strings); strings.append(x)
        return sidx[x]
    for t in vtypes: s(t)
    for t in valtypes: s(t)
    for b in bookmarks: s(b)
    for x in string_pool: s(x)
    def value_of(n):
        vt = n.get('vtype', 'none'); v = n.get('value', 0)
        if vt == 'string': return s(v)
        if vt == 'reference': return keys[v] if isinstance(v, str) else v
        if vt == 'float': return struct.unpack('>I', struct.pack('>f', v))[0]
        if vt == 'none': return 0
        return v & 0xFFFFFFFF
    vals = [value_of(n) for n in order]
    if len(strings) < 2: s('\u00a0')      # srn must be >= 2 (sb = 0 divides by zero)
    srn = len(strings)
    # ---- per-vertex fields
    vrn = len(order)
    uids = [n.get('uid', uid_base + i) for i, n in enumerate(order)]
    assert len(set(uids)) == vrn
    ss = [0] * vrn
    for i in range(vrn - 2, -1, -1):
        if i > 0 and parents[i + 1] == parents[i] and order[i + 1]['type'] == order[i]['type']:
            ss[i] = ss[i + 1] + 1
    ixuid = sorted(range(vrn), key=lambda i: uids[i])
    vern, varn, born = len(vtypes), len(valtypes), len(bookmarks)
    sb, vb = nbits(srn - 1), nbits(vrn - 1)
    veb, vab = nbits(vern - 1), nbits(varn - 1)
    mxsu, mxuid = max(ss), max(uids)
    sub, uidb = nbits(mxsu), nbits(mxuid)
    vtb = uidb + vb + veb + vab + 32 + vb + sub
    vtpr = PAGE_BITS // vtb
    vepr = vapr = PAGE_BITS // sb
    bopr = PAGE_BITS // (sb + vb)
    for cnt, per in ((vern, vepr), (varn, vapr), (born, bopr)):
        assert cnt < per, 'multi-page type/bookmark tables are mis-read by CGDB'
    recs = [struct.pack('>IHHIHHIIII', 4, maj, minor, bld, vern, varn, born, vrn, mxuid, mxsu)]
    recs += packed_pages([[(s(t), sb)] for t in vtypes], sb, vepr)
    recs += packed_pages([[(s(t), sb)] for t in valtypes], sb, vapr)
    recs += packed_pages([[(s(b), sb), (keys[k] if isinstance(k, str) else k, vb)]
                          for b, k in bookmarks.items()], sb + vb, bopr)
    vrecs = []
    for i, n in enumerate(order):
        vrecs.append([(uids[i], uidb), (parents[i], vb), (tindex[n['type']], veb), (ss[i], sub),
                      (valtypes.index(n.get('vtype', 'none')), vab), (vals[i], 32), (ixuid[i], vb)])
    vpages = packed_pages(vrecs, vtb, vtpr)
    vertices_record_size = (vtb * vtpr + 7) // 8
    vpages = [p.ljust(vertices_record_size, b'\0') for p in vpages[:-1]] + vpages[-1:]
    recs += vpages
    data = pdb('splint', b'DATA', b'RLNR', recs, created)
    # ---- strings file (tag 2)
    blob = bytearray(); locs = []
    for x in strings:
        p = len(blob); locs.append(((p // PAGE) << 16) | (p % PAGE)); blob += x.encode('utf-8')
    mxsl = max(locs); slb = nbits(mxsl)
    assert slb > 0
    slpr = PAGE_BITS // slb
    assert srn % slpr != 0, 'CGDB mis-sizes an exactly full last location page'
    srecs = [struct.pack('>IHHIII', 2, maj, minor, bld, srn, mxsl)]
    lpages = packed_pages([[(l, slb)] for l in locs], slb, slpr)
    slt_record_size = (slb * slpr + 7) // 8
    srecs += [p.ljust(slt_record_size, b'\0') for p in lpages[:-1]] + lpages[-1:]
    srecs += paged(bytes(blob), PAGE)
    strs = pdb('splint_strings', b'STRS', b'RLNR', srecs, created)
    # ---- binaries file
    bblob = bytearray(); blocs = []
    for b in binaries:
        p = len(bblob); blocs.append(((p // PAGE) << 16) | (p % PAGE)); bblob += b
    brn = len(binaries); mxbl = max(blocs) if blocs else 0
    brecs = [struct.pack('>IHHIII', 3, maj, minor, bld, brn, mxbl)]  # tag unchecked by CGDB
    if mxbl > 0:
        blb = nbits(mxbl); blpr = PAGE_BITS // blb
        assert brn % blpr != 0
        bpages = packed_pages([[(l, blb)] for l in blocs], blb, blpr)
        rs = (blb * blpr + 7) // 8
        brecs += [p.ljust(rs, b'\0') for p in bpages[:-1]] + bpages[-1:]
    brecs += paged(bytes(bblob), PAGE)
    bins = pdb('splint_binaries', b'BINS', b'RLNR', brecs, created)
    info = dict(vrn=vrn, srn=srn, vern=vern, varn=varn, born=born, vtb=vtb, vtpr=vtpr,
                types=vtypes, valtypes=valtypes, ids={k: v for k, v in keys.items()},
                bookmarks={b: (keys[k] if isinstance(k, str) else k) for b, k in bookmarks.items()},
                vertices=[(i, parents[i], n['type'], n.get('vtype', 'none'), vals[i],
                           n['value'] if n.get('vtype') == 'string' else '', ss[i], uids[i])
                          for i, n in enumerate(order)])
    return data, strs, bins, info


def write_parts(outdir, base, blob, part_size, suffix):
    os.makedirs(outdir, exist_ok=True)
    parts = [blob[i:i + part_size] for i in range(0, len(blob), part_size)] or [b'']
    for i, p in enumerate(parts):
        with open(os.path.join(outdir, '%s_%d%s' % (base, i, suffix)), 'wb') as f:
            f.write(p)
    return len(parts)


def cgimages(images):
    """Binary blob read by CGImages: count byte, 11-byte records, then the image bytes."""
    n = len(images); assert n < 128
    head = bytearray([n]); off = 1 + 11 * n; body = bytearray()
    for depth, w, h, data in images:
        head += struct.pack('>HHHBi', depth, w, h, 0, off + len(body)); body += data
    return bytes(head + body)
