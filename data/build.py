#!/usr/bin/env python3
"""Builds the game's data files into src/main/resources from the text sources in data/.

Run from the project root:  python3 data/build.py   (Python 3, stdlib only; output is reproducible)

Layouts (all big-endian, as java.io.DataInputStream reads them; UTF = u16 length + modified UTF-8):
  .pak      gzip( int32 count ; count x { UTF name ; int16 size ; size bytes } ), each entry itself gzip
            (Codec.decode = gunzip; ResourcePack falls back to the raw entry when it is not gzip)
  .tbd      int32 count ; rows as the loaders in GameCanvas read them (see the headers of data/tables/*.txt)
  .s        one UTF per script line, no header: opcode char + parameters (see OPS below)
  .map      int8 layer 0 ; int8 sheets ; UTF sheet.. ; int16 tileW, tileH, cols, rows ; int32 background ;
            cols x rows x { int8 sheets ; int8 top+1 ; int8 bottom+1 ; int8 flags (bit 3 blocked) } column-major ;
            int8 names ; names x { int32 row*cols+col ; UTF script }
  .a        Sprite2: int16 width, height, originX, layout ; int8 frames ; frames x { int8 pieces ;
            pieces x { int8 image ; int16 sx, sy, w, h, dx, dy ; int8 transform } } ; int8 anims ;
            anims x { int8 length ; length x int8 frame }   (plain on the classpath, gzip inside a pack)
  /xybj.a   int8 key 0, then writeUTF("<ignored>|key#value|...")
  /_fight_spr.i, /pay/*.txt   UTF-8 text;  /pay/index*.i  CRLF lines packed in the PayCanvas.unpackString form
  /w.w      int32 gameId ; int32 webId ; int64 webId2 ; UTF command ; int64 port
  PNGs      placeholders written here (flat colours in the shapes the drawing code cuts them into)
"""
import gzip, os, struct, zlib

ROOT = os.path.dirname(os.path.abspath(__file__))
OUT = os.path.join(ROOT, '..', 'src', 'main', 'resources')

# ---------------------------------------------------------------- binary helpers
def s8(v): return struct.pack('>b', v)
def s16(v): return struct.pack('>h', v)
def s32(v): return struct.pack('>i', v)
def s64(v): return struct.pack('>q', v)
def utf(s):
    b = bytearray()
    for ch in s:
        c = ord(ch)
        if c == 0: b += b'\xc0\x80'
        elif c < 0x10000: b += ch.encode('utf-8')
        else:  # surrogate pair, each half as 3 bytes
            c -= 0x10000
            for h in (0xD800 + (c >> 10), 0xDC00 + (c & 0x3FF)):
                b += bytes([0xE0 | (h >> 12), 0x80 | ((h >> 6) & 0x3F), 0x80 | (h & 0x3F)])
    return struct.pack('>H', len(b)) + bytes(b)
def gz(data): return gzip.compress(data, 9, mtime=0)

def write(path, data):
    full = os.path.join(OUT, path.lstrip('/'))
    os.makedirs(os.path.dirname(full), exist_ok=True)
    with open(full, 'wb') as f: f.write(data)

def lines(path):
    with open(os.path.join(ROOT, path), encoding='utf-8') as f:
        return [l.rstrip('\r\n') for l in f if l.strip() and not l.startswith('#')]

# ---------------------------------------------------------------- PNG (RGBA, drawn by hand)
def png(w, h, pix):
    """pix(x, y) -> (r, g, b, a)"""
    raw = bytearray()
    for y in range(h):
        raw.append(0)
        for x in range(w): raw += bytes(pix(x, y))
    def chunk(t, d): return struct.pack('>I', len(d)) + t + d + struct.pack('>I', zlib.crc32(t + d) & 0xffffffff)
    return (b'\x89PNG\r\n\x1a\n' + chunk(b'IHDR', struct.pack('>IIBBBBB', w, h, 8, 6, 0, 0, 0))
            + chunk(b'IDAT', zlib.compress(bytes(raw), 9)) + chunk(b'IEND', b''))
def rgb(c, a=255): return ((c >> 16) & 255, (c >> 8) & 255, c & 255, a)
def flat(w, h, c, a=255): return png(w, h, lambda x, y: rgb(c, a))
def cells(w, h, cols, rows, colours, border=0x000000):
    """a sheet of cols x rows cells, each a flat colour with a 1-pixel border"""
    cw, ch = w // cols, h // rows
    def p(x, y):
        if x % cw in (0, cw - 1) or y % ch in (0, ch - 1): return rgb(border)
        return rgb(colours[((y // ch) * cols + x // cw) % len(colours)])
    return png(w, h, p)

FONT = {  # 3x5 glyphs for the digit strips
    '0': '111101101101111', '1': '010110010010111', '2': '111001111100111', '3': '111001111001111',
    '4': '101101111001001', '5': '111100111001111', '6': '111100111101111', '7': '111001001001001',
    '8': '111101111101111', '9': '111101111001111', '/': '001001010100100', '*': '000101010101000'}
def glyphs(text, cw=6, ch=8, colour=0xFFFFFF):
    def p(x, y):
        g = FONT[text[x // cw]]; gx, gy = (x % cw) - 1, y - 1
        if 0 <= gx < 3 and 0 <= gy < 5 and g[gy * 3 + gx] == '1': return rgb(colour)
        if 0 <= gx - 1 < 3 and 0 <= gy - 1 < 5 and g[(gy - 1) * 3 + gx - 1] == '1': return rgb(0)  # shadow
        return (0, 0, 0, 0)
    return png(cw * len(text), ch, p)

def walker(colour, cell=16):
    """map sprite sheet: 4 columns (up, down, left, right) x 2 rows (walk steps), a light mark on the facing side"""
    def p(x, y):
        d, step, cx, cy = x // cell, y // cell, x % cell, y % cell
        if cx in (0, cell - 1) or cy in (0, cell - 1): return rgb(0)
        mark = [(cy < 5 and 5 <= cx < 11), (cy >= cell - 5 and 5 <= cx < 11),
                (cx < 5 and 5 <= cy < 11), (cx >= cell - 5 and 5 <= cy < 11)][d]
        if mark: return rgb(0xFFFFFF)
        return rgb(colour if step == 0 else (colour + 0x202020) & 0xFFFFFF)
    return png(cell * 4, cell * 2, p)

# ---------------------------------------------------------------- .a animations (Sprite2 layout)
def anim(w, h, origin, layout, frames, anims):
    """frames: list of piece lists (image, sx, sy, w, h, dx, dy, transform); anims: list of frame-index lists"""
    b = s16(w) + s16(h) + s16(origin) + s16(layout) + s8(len(frames))
    for pieces in frames:
        b += s8(len(pieces))
        for (img, sx, sy, pw, ph, dx, dy, tr) in pieces:
            b += s8(img) + s16(sx) + s16(sy) + s16(pw) + s16(ph) + s16(dx) + s16(dy) + s8(tr)
    b += s8(len(anims))
    for a in anims:
        b += s8(len(a)) + bytes(x & 255 for x in a)
    return b

def map_anim(cell=16):
    # frames 2d, 2d+1 = direction d (0 up, 1 down, 2 left, 3 right), step 0/1
    frames = [[(0, d * cell, k * cell, cell, cell, 0, 0, 0)] for d in range(4) for k in range(2)]
    anims = [[d * 2] for d in range(4)] + [[d * 2, d * 2, d * 2 + 1, d * 2 + 1] for d in range(4)] + [[2], [2]]
    return anim(cell, cell, cell, cell, frames, anims)  # 10 animations: 0-3 stand, 4-7 walk, 8-9 special

def standing_frames(size):
    # frame 0 normal, frame 1 highlighted; the piece stands on the unit's position (drawn above it),
    # where the battle screen places the arrow, the HP bar and the hit effects
    return [[(0, 0, 0, size, size, 0, -size, 0)], [(0, size, 0, size, size, 0, -size, 0)]]

def battle_anim(size=32):
    # 8 actions: 0 idle, 1 advance, 2 return, 3 attack, 4 cast, 5 hit, 6 down, 7 spare
    frames = standing_frames(size)
    anims = [[0], [0, 0], [0, 0], [0, 1, 1, 0], [1, 0, 1, 0], [1, 0], [1], [0]]
    return anim(size, size, size, size, frames, anims)

def effect_anim(length, size=32):
    return anim(size, size, size, size, standing_frames(size), [[i % 2 for i in range(length)]])

def intro_anim():
    # images: 0-5 /intro/intro_1..6.png (160x80), 6 /intro/effect.png (240x40), 7 /intro/intro_bg.png (240x320)
    bg = (7, 0, 0, 240, 320, 0, 0, 0)
    frames = [[bg]] + [[bg, (k, 0, 0, 160, 80, 40, 120, 0)] for k in range(6)] + [[bg, (6, 0, 0, 240, 40, 0, 140, 0)]]
    anims = [[0] * 5 + [1] * 10 + [2] * 10, [3] * 10 + [4] * 10, [5] * 10 + [6] * 10 + [7] * 5]
    return anim(240, 320, 320, 0, frames, anims)

# ---------------------------------------------------------------- tables
def rows(name): return [l.split('|') for l in lines('tables/' + name)]
def ints(s): return [int(x) for x in s.split(',')]

def variable_tbd():
    names = lines('tables/variable.txt')
    return s32(len(names)) + b''.join(utf(n) for n in names)

def arm_tbd():
    r = rows('arm.txt'); b = s32(len(r))
    for i, (id_, name, cols, desc) in enumerate(r):
        c = ints(cols); assert int(id_) == i and len(c) == 12
        b += s16(i) + utf(name) + b''.join(s16(v) for v in c) + utf(desc)
    return b

def spr_tbd():
    r = rows('spr.txt'); b = s32(len(r))
    for id_, title, key, imgs in r: b += s16(int(id_)) + utf(title) + utf(key) + utf(imgs)
    return b

def fight_tbd():
    r = rows('fightSpr.txt'); b = s32(len(r))
    for id_, name, vals, key, imgs in r:
        v = ints(vals); assert len(v) == 8
        b += s32(int(id_)) + utf(name) + b''.join(s32(x) for x in v) + utf(key) + utf(imgs)
    return b

def skill_tbd():
    r = rows('skill.txt'); b = s32(len(r))
    for id_, name, vals, list_name, key, imgs, levels in r:
        v = ints(vals); assert len(v) == 8
        b += s16(int(id_)) + utf(name) + b''.join(s16(x) for x in v) + utf(list_name) + utf(key) + utf(imgs) + utf(levels)
    return b

def mission_tbd():
    r = rows('mainMission.txt'); b = s32(len(r))
    for id_, text in r: b += s16(int(id_)) + utf(text)
    return b

# ---------------------------------------------------------------- scripts
OPS = {'place': 0x00, 'say': 0x01, 'popup': 0x04, 'script': 0x06, 'set': 0x08, 'if': 0x09, 'end': 0x0B,
       'training': 0x0A, 'npc': 0x0C, 'face': 0x0E, 'gold': 0x10, 'shop': 0x13, 'arenafight': 0x15, 'map': 0x18, 'ready': 0x19,
       'choice': 0x1B, 'pack': 0x1D, 'skill': 0x1E, 'item': 0x1F, 'pool': ord('5'), 'encounter': ord('6'),
       'weather': ord('A'), 'mission': ord('B'), 'done': ord('C')}
# place tx,ty | say name,text,emotion,portrait | popup text,ms,keepOpen | script path | set var=a[op b]
# if cond,label (skips to "label [n]" when false) | training (opens the training ground menu) | end
# npc title,sprRow,dir,tx,ty,inParty,defeated,script,altText,ai,active
# face u/d/l/r | gold n,show,ms | shop 0 equipment / 1 items | arenafight round | map path | ready
# choice page,entry1,entry2.. | pack path | skill hero,skill,show,ms | item id,count,show,ms
# pool level,n,row.. | encounter on,steps,spread | weather type,level | mission id | done id | label [n]
def script(path):
    b = b''
    for l in lines(path):
        op, _, args = l.strip().partition(' ')
        if op == 'label': text = '1' + args.strip()
        else: text = chr(OPS[op]) + args.strip()
        b += utf(text)
    return b

# ---------------------------------------------------------------- map
def build_map(path):
    head, grid, names, legend = {}, [], [], {}
    mode = 'head'
    with open(os.path.join(ROOT, path), encoding='utf-8') as f:
        raw = [l.rstrip('\r\n') for l in f]
    for l in raw:
        if mode == 'grid':
            if l == 'end': mode = 'tail'
            else: grid.append(l)
        elif not l.strip() or l.startswith('#'): continue
        elif l == 'grid:': mode = 'grid'
        elif l.startswith('legend:'):
            ch, tile, kind = l[7:].split()
            legend[ch] = (int(tile), kind == 'blocked')
        elif l.startswith('name '):
            _, ch, scr = l.split(); names.append((ch, scr))
        else:
            k, _, v = l.partition(':'); head[k.strip()] = v.strip()
    tw, th = ints(head['tile'])
    cols, rws = len(grid[0]), len(grid)
    b = s8(0) + s8(1) + utf(head['sheet']) + s16(tw) + s16(th) + s16(cols) + s16(rws) + s32(int(head['background'], 16))
    for c in range(cols):
        for r in range(rws):
            tile, blocked = legend[grid[r][c]]
            b += s8(0) + s8(tile + 1) + s8(0) + s8(0x08 if blocked else 0)
    named = [(r * cols + c, scr) for ch, scr in names for r in range(rws) for c in range(cols) if grid[r][c] == ch]
    b += s8(len(named)) + b''.join(s32(i) + utf(s) for i, s in named)
    return b

# ---------------------------------------------------------------- pay
def pack_string(text):
    """the packed form PayCanvas.unpackString reads"""
    data, lens = '', ''
    for v in text.encode('ascii'):
        data += str(v); lens += '1' + str(len(str(v)))
    return ''.join(chr(0x21 + int(d)) for d in data + lens + '%05d' % len(lens))

def pak(entries):
    b = s32(len(entries))
    for name, data in entries:
        e = gz(data); assert len(e) < 32768, name
        b += utf(name) + s16(len(e)) + e
    return gz(b)

# ---------------------------------------------------------------- build
def main():
    tile_colours = [0x3C8C3C, 0x808080, 0xC8A040, 0xB49664, 0x2E6E2E, 0x1E4A1E]
    ma = [('/variable.tbd', variable_tbd()), ('/arm.tbd', arm_tbd()), ('/spr.tbd', spr_tbd()),
          ('/fightSpr.tbd', fight_tbd()), ('/skill.tbd', skill_tbd()), ('/mainMission.tbd', mission_tbd()),
          ('青石村', build_map('maps/m1.txt')),
          ('/tile.png', cells(16 * len(tile_colours), 16, len(tile_colours), 1, tile_colours, 0x000000))]
    for f in sorted(os.listdir(os.path.join(ROOT, 'scripts', 'ma'))):
        ma.append(('/' + f[:-4], script('scripts/ma/' + f)))
    write('/ma.pak', pak(ma))

    co = [('/' + f[:-4], script('scripts/co/' + f)) for f in sorted(os.listdir(os.path.join(ROOT, 'scripts', 'co')))]
    co += [('/face.png', cells(112, 16, 7, 1, [0xFFFFFF, 0xFFD040, 0xFF6060, 0x60A0FF, 0xA0FFA0, 0xFF80FF, 0xC0C0C0])),
           ('/rain1.png', flat(2, 8, 0xA0C8FF, 200)), ('/rain2.png', flat(1, 6, 0xC8E0FF, 200)),
           ('/snow1.png', flat(3, 3, 0xFFFFFF)), ('/snow2.png', flat(2, 2, 0xFFFFFF)), ('/snow3.png', flat(4, 4, 0xF0F0FF))]
    for key in ('/hero.a', '/r1.a', '/r2.a', '/npc.a', '/smith.a', '/doctor.a', '/coach.a', '/01_1.a'):
        co.append((key, map_anim()))
    for k in range(5): co.append(('/f%d.a' % k, battle_anim()))
    for key, length in dict((r[4], ints(r[2])[7]) for r in rows('skill.txt')).items():
        co.append((key, effect_anim(length)))
    write('/co.pak', pak(co))

    # classpath files
    write('/_fight_spr.i', open(os.path.join(ROOT, 'text', '_fight_spr.i'), encoding='utf-8').read().strip().encode('utf-8'))
    write('/xybj.a', b'\x00' + utf(open(os.path.join(ROOT, 'text', 'xybj.txt'), encoding='utf-8').read().strip()))
    write('/intro/intro.a', intro_anim())
    intro_colours = [0x803030, 0x308030, 0x303080, 0x808030, 0x803080, 0x308080]
    for k, c in enumerate(intro_colours): write('/intro/intro_%d.png' % (k + 1), cells(160, 80, 1, 1, [c], 0xFFFFFF))
    write('/intro/effect.png', flat(240, 40, 0xFFE080, 160))
    write('/intro/intro_bg.png', flat(240, 320, 0x101020))
    write('/main.mid', bytes.fromhex('4d546864 00000006 0000 0001 0060 4d54726b 00000016 00ff510307a120 00c000'
                                     '00903c64 60803c40 00ff2f00'))  # format 0, one note, 0.5 s
    # made-up pay configuration
    for l in lines('pay/index.txt'):
        path, port, cmd, count, price = l.split('|')
        write(path, '\r\n'.join(pack_string(v) for v in (port, cmd, count, price)).encode('utf-8'))
    for f in os.listdir(os.path.join(ROOT, 'pay')):
        if f.startswith('pay_'): write('/pay/' + f, open(os.path.join(ROOT, 'pay', f), 'rb').read())
    g, w1, w2, cmd, port = lines('pay/w.txt')[0].split('|')
    write('/w.w', s32(int(g)) + s32(int(w1)) + s64(int(w2)) + utf(cmd) + s64(int(port)))

    # sprite sheets (classpath; Sprite2 loads them by the names in spr.tbd / fightSpr.tbd / skill.tbd)
    for name, c in (('hero', 0x3050C0), ('r1', 0x4080E0), ('r2', 0xD05080), ('npc', 0xA08040),
                    ('smith', 0x606060), ('doctor', 0x40A060), ('coach', 0xC04040), ('01_1', 0x3050C0)):
        write('/%s.png' % name, walker(c))
    for k, c in enumerate((0x3050C0, 0x4080E0, 0xD05080, 0x8B4513, 0x707070)):
        write('/f%d.png' % k, cells(64, 32, 2, 1, [c, (c + 0x404040) & 0xFFFFFF], 0))
    write('/eff0.png', cells(64, 32, 2, 1, [0xFFE040, 0xFFA020], 0xFFFFFF))
    write('/eff1.png', cells(64, 32, 2, 1, [0x60FF60, 0xA0FFA0], 0xFFFFFF))
    for k, c in enumerate((0x3050C0, 0x4080E0, 0xD05080, 0xA08040, 0x606060, 0x40A060)):
        write('/head_%d.png' % k, cells(32, 32, 1, 1, [c], 0xFFFFFF))

    # placeholders for the other images, in the shapes their drawing code cuts them into
    write('/logo.png', flat(160, 60, 0x204060))
    write('/option.png', cells(72, 182, 1, 7, [0x604020, 0x705030], 0xFFFFFF))  # 7 menu rows of 26
    write('/firestart.png', flat(96, 16, 0xE0A020))
    write('/arrow_l.png', flat(8, 8, 0xFFFFFF))
    write('/arrow_d.png', flat(8, 8, 0xFFFFFF))
    write('/intro_back.png', flat(240, 320, 0x000000))  # drawIntro's full-screen backdrop
    write('/reel1.png', flat(8, 8, 0x804020))   # frame corner
    write('/reel2.png', flat(8, 4, 0x804020))   # horizontal edge
    write('/reel3.png', flat(4, 8, 0x804020))   # vertical edge
    write('/arm.png', cells(128, 240, 8, 15, [0xC0C0C0, 0x8080C0, 0xC08080, 0x80C080, 0xC0C080]))  # icon = item id
    write('/armf.png', flat(176, 100, 0x403020))
    write('/armrole.png', flat(60, 60, 0x403020))
    write('/name.png', cells(144, 32, 3, 2, [0x3050C0, 0x4080E0, 0xD05080, 0x5070E0, 0x60A0FF, 0xF070A0]))
    write('/itemTitle.png', cells(144, 32, 3, 2, [0x806040, 0x806040, 0x806040, 0xA08060, 0xA08060, 0xA08060]))
    write('/armdata1.png', cells(40, 48, 1, 3, [0x604020]))
    write('/armdata2.png', flat(40, 16, 0x604020))
    write('/armdata3.png', flat(40, 16, 0x604020))
    write('/arrow13.png', cells(16, 8, 2, 1, [0xFFFFFF]))
    write('/up.png', cells(24, 8, 3, 1, [0xFF4040, 0x40FF40, 0x4040FF]))
    write('/km.png', flat(200, 30, 0x302010))
    write('/fg.png', flat(200, 4, 0x806040))
    for k in range(1, 8): write('/mt%d.png' % k, flat(80, 20, 0x604020))
    write('/num1_0.png', glyphs('0123456789'))
    write('/num1_1.png', glyphs('0123456789'))
    write('/num1_2.png', glyphs('/'))
    write('/num1_3.png', glyphs('*'))
    write('/num1_4.png', glyphs('/'))
    write('/h1.png', flat(16, 16, 0xFFFFFF, 160))
    write('/h2.png', flat(16, 16, 0xFFFFFF, 96))

if __name__ == '__main__':
    main()
