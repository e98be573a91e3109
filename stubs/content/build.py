#!/usr/bin/env python3
"""Stand-in for the vendor's database compiler: builds the content database from demo.txt.

Usage: python3 stubs/content/build.py [CONTENT.txt]
Writes src/main/res/raw/splint_N, splint_strings_N, splint_binaries_N (parts of PART_SIZE bytes)
and src/main/res/raw/if_modified_since.

Text format (see demo.txt): one vertex per line, indented 2 spaces under its parent; top-level
lines are children of the root.
  TYPE: text            string value       TYPE:            no value
  TYPE: #12             integer            TYPE: ~1.5       float
  TYPE: @KEY            reference (the id of the vertex with that key)
  TYPE: \\#text          string starting with # ~ @ or \\
  TYPE(key=K, uid=N, bookmark=NAME): ...   key for @K, fixed unique id, database bookmark
  | more text           continues the value of the line above (joined with a newline)
  !image NAME W H RRGGBB   a W x H PNG placeholder, stored as one binary (CGImages blob)
  # comment
In values, {id:K} and {uid:K} become the id / unique id of vertex K, {img:NAME} the number N of
content://<package>/N for that image (binary + 1), {bin:NAME} its binary number (for "data").
"""
import os, re, struct, sys, zlib
sys.dont_write_bytecode = True
sys.path.insert(0, os.path.dirname(os.path.abspath(__file__)))
from gen_cgdb import build, write_parts, cgimages

HERE = os.path.dirname(os.path.abspath(__file__))
OUT = os.path.join(HERE, '..', '..', 'src', 'main', 'res', 'raw')
PART_SIZE = 60000
BUNDLE_TIME = 1765000000

# Sibling order follows this type order (HTMLMediator looks for "html" before "table type").
TYPES = ['root', 'table', 'html', 'table type', 'view mode', 'hint', 'footnotes', 'footnote', 'popup',
         'field name', 'field name ref', 'column count', 'column name', 'row', 'list', 'item',
         'hierarchy item', 'field', 'link', 'data', 'figure', 'question', 'type', 'variant', 'value',
         'next', 'report', 'report formula', 'formula', 'next formula', 'calculator', 'info',
         'reference range', 'formula text', 'unit', 'max', 'min', 'result', 'version', 'sorted', 'drug',
         'trade name', 'canadian trade name', 'component', 'group', 'interaction', 'reference']
VALTYPES = ['none', 'string', 'reference', 'int', 'float']


def png(w, h, rgb):
    """Solid colour w x h RGB PNG with a darker 3-pixel frame."""
    dark = bytes(c // 2 for c in rgb)
    rows = b''
    for y in range(h):
        rows += b'\0' + b''.join(dark if min(x, y, w - 1 - x, h - 1 - y) < 3 else rgb for x in range(w))
    def chunk(kind, data):
        return struct.pack('>I', len(data)) + kind + data + struct.pack('>I', zlib.crc32(kind + data))
    return (b'\x89PNG\r\n\x1a\n' + chunk(b'IHDR', struct.pack('>IIBBBBB', w, h, 8, 2, 0, 0, 0))
            + chunk(b'IDAT', zlib.compress(rows, 9)) + chunk(b'IEND', b''))


def parse(path):
    root = {'type': 'root', 'vtype': 'none', 'value': 0, 'children': []}
    stack, images, bookmarks, node = [(-1, root)], {}, {}, None
    for n, line in enumerate(open(path, encoding='utf-8'), 1):
        text = line.rstrip('\n')
        body = text.strip()
        if not body or body.startswith('#'):
            continue
        if body.startswith('|'):
            node['value'] += '\n' + body[1:].lstrip()
            continue
        if body.startswith('!image '):
            name, w, h, colour = body.split()[1:]
            images[name] = (len(images), int(w), int(h), bytes.fromhex(colour))
            continue
        m = re.match(r'([a-z ]+?)(?:\((.*?)\))?:(?: (.*))?$', body)
        if not m:
            sys.exit('%s:%d: cannot read %r' % (path, n, body))
        indent = len(text) - len(text.lstrip(' '))
        while stack[-1][0] >= indent:
            stack.pop()
        node = {'type': m.group(1), 'children': []}
        for attr in filter(None, (a.strip() for a in (m.group(2) or '').split(','))):
            k, v = attr.split('=')
            if k == 'bookmark':
                bookmarks[v] = node
            else:
                node[k] = int(v) if k == 'uid' else v
        value = m.group(3)
        if value is None:
            node['vtype'], node['value'] = 'none', 0
        elif value[0] == '#':
            node['vtype'] = 'int'
            node['value'] = int(re.sub(r'\{bin:(\w+)\}', lambda b: str(images[b.group(1)][0]), value[1:]))
        elif value[0] == '~':
            node['vtype'], node['value'] = 'float', float(value[1:])
        elif value[0] == '@':
            node['vtype'], node['value'] = 'reference', value[1:]
        else:
            node['vtype'], node['value'] = 'string', value[1:] if value[0] == '\\' else value
        stack[-1][1]['children'].append(node)
        stack.append((indent, node))
    return root, images, bookmarks


def main(path):
    root, images, marks = parse(path)
    for name, node in marks.items():
        node.setdefault('key', 'bookmark:' + name)
    bookmarks = {name: node['key'] for name, node in marks.items()}
    blobs = [None] * len(images)
    for num, w, h, rgb in images.values():
        blobs[num] = cgimages([(24, w, h, png(w, h, rgb))])
    args = dict(type_order=TYPES, value_type_order=VALTYPES, created=BUNDLE_TIME)
    # First pass numbers the vertices; the second writes the strings with ids filled in.
    info = build(root, bookmarks, blobs, **args)[3]
    ids = info['ids']
    uids = {k: info['vertices'][i][7] for k, i in ids.items()}
    subst = {'id': ids, 'uid': uids, 'img': {k: v[0] + 1 for k, v in images.items()},
             'bin': {k: v[0] for k, v in images.items()}}
    def fill(node):
        if node['vtype'] == 'string':
            node['value'] = re.sub(r'\{(id|uid|img|bin):([\w]+)\}',
                                   lambda m: str(subst[m.group(1)][m.group(2)]), node['value'])
        for c in node['children']:
            fill(c)
    fill(root)
    data, strs, bins, info = build(root, bookmarks, blobs, **args)
    for f in os.listdir(OUT) if os.path.isdir(OUT) else []:
        if re.match(r'splint(_strings|_binaries)?_\d+$', f):
            os.remove(os.path.join(OUT, f))
    for base, blob in (('splint', data), ('splint_strings', strs), ('splint_binaries', bins)):
        write_parts(OUT, base, blob, PART_SIZE, '')
    with open(os.path.join(OUT, 'if_modified_since'), 'w') as f:
        f.write('{"resources.json": %d}\n' % BUNDLE_TIME)
    print('vertices %d, strings %d, bytes %d/%d/%d' % (info['vrn'], info['srn'], len(data), len(strs), len(bins)))
    for name, vid in sorted(info['bookmarks'].items(), key=lambda b: b[1]):
        print('bookmark %-14s id %4d uid %d' % (name, vid, info['vertices'][vid][7]))


if __name__ == '__main__':
    main(sys.argv[1] if len(sys.argv) > 1 else os.path.join(HERE, 'demo.txt'))
