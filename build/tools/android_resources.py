#!/usr/bin/env python3
"""Android resource step for a Maven (no AGP, no SDK) build.

  1. reads every AAR in a folder (AndroidManifest.xml, R.txt, res/),
  2. copies their res/ folders, dropping what API 29's framework-res.apk (aapt1's -I) does not
     know: android: attributes newer than API 29 (android:lStar, ...), and the styles/items
     that name them,
  3. runs aapt1 once over the app's res (first, so it wins and its public.xml fixes ids) plus
     every library's res, with --extra-packages for every library package, producing
       - R.java for every library package (the app's own R is hand-kept, not generated),
       - the resources apk that Robolectric loads (android_resource_apk),
       - R.txt (all symbols),
  4. checks that every id in the hand-kept R.java equals the id aapt assigned,
  5. writes com/android/tools/test_config.properties for Robolectric.

usage: android_resources.py --aars DIR --res DIR --manifest FILE --package PKG
         --hand-r FILE --out DIR --gen DIR --test-res DIR [--framework APK] [--aapt aapt]
"""
import argparse, os, re, shutil, subprocess, sys, zipfile
import xml.etree.ElementTree as ET

ANDROID_NS = 'http://schemas.android.com/apk/res/android'
for p, u in [('android', ANDROID_NS), ('app', 'http://schemas.android.com/apk/res-auto'),
             ('tools', 'http://schemas.android.com/tools'), ('aapt', 'http://schemas.android.com/aapt'),
             ('xliff', 'urn:oasis:names:tc:xliff:document:1.2')]:
    ET.register_namespace(p, u)


def framework_symbols(aapt, framework):
    out = subprocess.run([aapt, 'dump', 'resources', framework], capture_output=True, text=True).stdout
    syms = set()
    for m in re.finditer(r'spec resource 0x[0-9a-f]+ android:(\w+)/([\w.]+):', out):
        syms.add((m.group(1), m.group(2)))
    return syms


REF = re.compile(r'[?@]android:(?:(\w+)/)?([\w.]+)')


def unknown_ref(text, syms, default_type):
    """True if text references an android: resource that API 29 lacks."""
    if not text:
        return False
    for m in REF.finditer(text):
        t = m.group(1) or default_type
        if (t, m.group(2)) not in syms:
            return True
    return False


def filter_values(root, syms, dropped):
    changed = False
    for el in root.iter():
        if el.tag == 'id':            # aapt2 shorthand <id name=".."/>; aapt1 wants <item type="id">
            el.tag = 'item'
            el.set('type', 'id')
            changed = True
        elif el.tag == 'macro':       # aapt2-only
            el.tag = 'string'
            changed = True
    for parent in list(root.iter()):
        for child in list(parent):
            name = child.get('name', '')
            bad = False
            if child.tag == 'attr' and parent.tag == 'declare-styleable' and name.startswith('android:'):
                bad = ('attr', name[8:]) not in syms
            elif child.tag == 'item' and parent.tag == 'style' and name.startswith('android:'):
                bad = ('attr', name[8:]) not in syms or unknown_ref(child.text, syms, 'attr')
            elif child.tag == 'item' and parent.tag == 'style':
                bad = unknown_ref(child.text, syms, 'attr')
            elif child.tag == 'style' and child.get('parent', '').startswith('@android:'):
                bad = unknown_ref(child.get('parent'), syms, 'style')
            if bad:
                parent.remove(child)
                dropped.add(f'{child.tag} {name or child.get("parent")}')
                changed = True
    return changed


def filter_xml(root, syms, dropped):
    changed = False
    for el in root.iter():
        for k in list(el.attrib):
            if k.startswith('{' + ANDROID_NS + '}'):
                n = k.split('}')[1]
                if ('attr', n) not in syms or unknown_ref(el.attrib[k], syms, 'attr'):
                    del el.attrib[k]
                    dropped.add(f'attribute android:{n}')
                    changed = True
    return changed


def copy_filtered(src, dst, syms, dropped):
    for dirpath, _, files in os.walk(src):
        rel = os.path.relpath(dirpath, src)
        os.makedirs(os.path.join(dst, rel), exist_ok=True)
        for f in files:
            s = os.path.join(dirpath, f)
            d = os.path.join(dst, rel, f)
            if f.endswith('.xml'):
                try:
                    tree = ET.parse(s)
                    root = tree.getroot()
                    is_values = os.path.basename(dirpath).startswith('values')
                    ch = filter_values(root, syms, dropped) if is_values else filter_xml(root, syms, dropped)
                    if ch:
                        tree.write(d, encoding='utf-8', xml_declaration=True)
                        continue
                except ET.ParseError:
                    pass
            shutil.copyfile(s, d)


def manifest_package(path):
    m = re.search(r'package\s*=\s*"([^"]+)"', open(path, encoding='utf-8').read())
    return m.group(1) if m else None


def parse_hand_r(path):
    ids = {}
    cur = None
    for line in open(path, encoding='utf-8'):
        m = re.search(r'class\s+(\w+)\s*\{', line)
        if m and m.group(1) != 'R':
            cur = m.group(1)
        for fm in re.finditer(r'static\s+(?:final\s+)?int\s+(\w+)\s*=\s*(0x[0-9a-fA-F]+|\d+)\s*;', line):
            ids[(cur, fm.group(1))] = int(fm.group(2), 0)
    return ids


def main():
    ap = argparse.ArgumentParser()
    ap.add_argument('--aars', required=True)
    ap.add_argument('--res', required=True)
    ap.add_argument('--manifest', required=True)
    ap.add_argument('--package', required=True)
    ap.add_argument('--hand-r')
    ap.add_argument('--out', required=True)
    ap.add_argument('--gen', required=True)
    ap.add_argument('--test-res', required=True)
    ap.add_argument('--framework', default='/usr/share/android-framework-res/framework-res.apk')
    ap.add_argument('--aapt', default='aapt')
    ap.add_argument('--assets')
    a = ap.parse_args()

    if not shutil.which(a.aapt) or not os.path.exists(a.framework):
        sys.exit('android_resources: needs aapt and framework-res.apk: apt-get install -y aapt android-framework-res')

    if a.hand_r:
        # R.java is the one list of the app's ids: public.xml is written from it into a copy of res/
        app_res = os.path.join(a.out, 'app-res')
        shutil.rmtree(app_res, ignore_errors=True)
        shutil.copytree(a.res, app_res)
        subprocess.run([sys.executable, os.path.join(os.path.dirname(os.path.abspath(__file__)), 'r_to_public_xml.py'),
                        a.hand_r, app_res], check=True, stdout=subprocess.DEVNULL)
        a.res = app_res
    syms = framework_symbols(a.aapt, a.framework)
    libres = os.path.join(a.out, 'lib-res')
    shutil.rmtree(libres, ignore_errors=True)
    packages, sdirs, dropped = [], [], set()
    unpacked = os.path.join(a.out, 'aar')
    shutil.rmtree(unpacked, ignore_errors=True)
    for name in sorted(os.listdir(a.aars)):
        if not name.endswith('.aar'):
            continue
        d = os.path.join(unpacked, name[:-4])
        with zipfile.ZipFile(os.path.join(a.aars, name)) as z:
            for e in z.namelist():
                if e in ('AndroidManifest.xml', 'R.txt') or (e.startswith('res/') and not e.endswith('/')):
                    z.extract(e, d)
        man = os.path.join(d, 'AndroidManifest.xml')
        if not os.path.isfile(man):
            continue
        pkg = manifest_package(man)
        rtxt = os.path.join(d, 'R.txt')
        if pkg and pkg != a.package and pkg not in packages and os.path.isfile(rtxt) and os.path.getsize(rtxt) > 0:
            packages.append(pkg)
        res = os.path.join(d, 'res')
        if os.path.isdir(res) and any(os.scandir(res)):
            dst = os.path.join(libres, name[:-4])
            copy_filtered(res, dst, syms, dropped)
            sdirs.append(dst)

    gen_tmp = os.path.join(a.out, 'r-all')
    shutil.rmtree(gen_tmp, ignore_errors=True)
    os.makedirs(gen_tmp)
    apk = os.path.join(a.out, 'resources.ap_')
    cmd = [a.aapt, 'package', '-f', '-m', '--auto-add-overlay', '--no-version-vectors',
           '-0', 'arsc', '-M', a.manifest, '-I', a.framework, '-S', a.res]
    for s in sdirs:
        cmd += ['-S', s]
    if a.assets and os.path.isdir(a.assets):
        cmd += ['-A', a.assets]
    cmd += ['-J', gen_tmp, '-F', apk, '--output-text-symbols', a.out]
    if packages:
        cmd += ['--extra-packages', ':'.join(packages)]
    with open(os.path.join(a.out, 'aapt-command.txt'), 'w') as f:
        f.write(' '.join(cmd) + '\n')
        f.write('# dropped (unknown to API 29 framework-res):\n' + '\n'.join(sorted(dropped)) + '\n')
    r = subprocess.run(cmd, capture_output=True, text=True)
    if r.returncode != 0:
        sys.stderr.write(r.stdout + r.stderr)
        sys.exit('aapt package failed')

    # copy library R.java files; the app's R is hand-kept in the sources
    shutil.rmtree(a.gen, ignore_errors=True)
    app_r = os.path.join(gen_tmp, *a.package.split('.'), 'R.java')
    for dirpath, _, files in os.walk(gen_tmp):
        for f in files:
            s = os.path.join(dirpath, f)
            if os.path.abspath(s) == os.path.abspath(app_r):
                continue
            d = os.path.join(a.gen, os.path.relpath(s, gen_tmp))
            os.makedirs(os.path.dirname(d), exist_ok=True)
            shutil.copyfile(s, d)

    # the hand-kept ids must be the ones aapt assigned
    if a.hand_r:
        table = {}
        for line in open(os.path.join(a.out, 'R.txt')):
            p = line.split()
            if len(p) == 4 and p[0] == 'int' and p[1] != 'styleable':
                table[(p[1], p[2])] = int(p[3], 0)
        bad = []
        for (t, n), v in sorted(parse_hand_r(a.hand_r).items()):
            got = table.get((t, n))
            if got != v:
                bad.append(f'  R.{t}.{n}: hand-kept 0x{v:08x}, aapt {"missing" if got is None else hex(got)}')
        if bad:
            sys.stderr.write('hand-kept R.java disagrees with the resource table '
                             '(add <public type= name= id=/> to res/values/public.xml):\n' + '\n'.join(bad) + '\n')
            sys.exit(1)

    os.makedirs(os.path.join(a.test_res, 'com', 'android', 'tools'), exist_ok=True)
    with open(os.path.join(a.test_res, 'com', 'android', 'tools', 'test_config.properties'), 'w') as f:
        f.write(f'android_merged_manifest={os.path.abspath(a.manifest)}\n')
        f.write(f'android_resource_apk={os.path.abspath(apk)}\n')
        f.write(f'android_custom_package={a.package}\n')
    print(f'android_resources: {len(sdirs)} library res dirs, {len(packages)} R packages, '
          f'{len(dropped)} newer-than-API-29 items dropped')


if __name__ == '__main__':
    main()
