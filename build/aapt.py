#!/usr/bin/env python3
"""Compiles the SDK's resources with the AARs' resources through Debian's aapt (aapt 1).

Usage: python3 build/aapt.py [PROJECT_DIR]   (from the build's generate-sources step)

Reads the AARs unzipped under target/aars/*/ (res/, R.txt, AndroidManifest.xml) and writes:
  target/aapt/res/*                     copies of the AARs' res in the forms aapt 1 accepts
  target/aapt/addon.apk                 framework names newer than API 29, with their real ids
  target/res.apk                        the resources apk Robolectric loads
  target/generated-sources/r/**/R.java  net.blueid.access.sdk.R and the AARs' own R classes
  target/test-classes/com/android/tools/test_config.properties
Needs the apt packages aapt and android-framework-res.
"""
import glob
import os
import re
import shutil
import subprocess
import sys
import zipfile
from collections import defaultdict

ROOT = os.path.abspath(sys.argv[1] if len(sys.argv) > 1 else os.getcwd())
TARGET = os.path.join(ROOT, 'target')
WORK = os.path.join(TARGET, 'aapt')
GEN = os.path.join(TARGET, 'generated-sources', 'r')
MANIFEST = os.path.join(ROOT, 'src', 'main', 'AndroidManifest.xml')
OWN_RES = os.path.join(ROOT, 'src', 'main', 'res')
FRAMEWORK = '/usr/share/android-framework-res/framework-res.apk'
ANDROID_ALL = 'org.robolectric:android-all:15-robolectric-14663667-2'
ANDROID_ALL_JAR = os.path.expanduser(
    '~/.m2/repository/org/robolectric/android-all/15-robolectric-14663667-2/'
    'android-all-15-robolectric-14663667-2.jar')


def run(cmd, **kw):
    r = subprocess.run(cmd, stdout=subprocess.PIPE, stderr=subprocess.STDOUT, text=True, **kw)
    if r.returncode != 0:
        out = [l for l in r.stdout.splitlines() if not re.search(r'ResourceType W .*(bag|Entry identifier)', l)]
        sys.exit('%s failed:\n%s' % (cmd[0], '\n'.join(out[:60])))
    return r.stdout


def manifest_package(path):
    m = re.search(r'\bpackage\s*=\s*"([^"]+)"', open(path, encoding='utf-8').read())
    return m.group(1) if m else None


# --- 1. the five rewrites aapt 1 needs, on a copy of each AAR's res -------------------------

ID_ELEM = re.compile(r'<id\s+name="([^"]+)"\s*(?:/>|>\s*</id>)')
MACRO = re.compile(r'<macro\s+name="([^"]+)"\s*>(.*?)</macro>\s*', re.S)
ANDROID_ATTR = re.compile(r'<attr\b[^>]*name="android:[^>]*>')
PERCENT_DIMEN = re.compile(r'<dimen\s+name="([^"]+)"\s*>\s*([-0-9.]+%p?)\s*</dimen>')
STYLEABLE = re.compile(r'(<declare-styleable\b[^>]*>)(.*?)(</declare-styleable>)', re.S)
STYLEABLE_ATTR = re.compile(r'<attr\s+name="([^"]+)"[^>]*?(?:/>|>.*?</attr>)\s*', re.S)


def dedupe_styleable(m):
    seen = set()

    def one(a):
        if a.group(1) in seen:
            return ''
        seen.add(a.group(1))
        return a.group(0)
    return m.group(1) + STYLEABLE_ATTR.sub(one, m.group(2)) + m.group(3)


def rewrite_values(text, macros):
    text = ID_ELEM.sub(r'<item type="id" name="\1"/>', text)
    text = MACRO.sub('', text)
    if macros:
        text = re.sub(r'@macro/([\w.]+)', lambda m: macros[m.group(1)], text)
    text = ANDROID_ATTR.sub(lambda m: re.sub(r'\s+format="[^"]*"', '', m.group(0)), text)
    text = STYLEABLE.sub(dedupe_styleable, text)
    return PERCENT_DIMEN.sub(r'<item name="\1" type="dimen" format="fraction">\2</item>', text)


def copy_res(src, dst, macros):
    for d, _, files in os.walk(src):
        out = os.path.join(dst, os.path.relpath(d, src))
        os.makedirs(out, exist_ok=True)
        values = os.path.basename(d).startswith('values')
        for f in files:
            s, t = os.path.join(d, f), os.path.join(out, f)
            if not f.endswith('.xml'):
                shutil.copyfile(s, t)
                continue
            text = open(s, encoding='utf-8').read()
            if values:
                text = rewrite_values(text, macros)
            else:
                text = re.sub(r'"@id/', '"@+id/', text)
                if macros:
                    text = re.sub(r'@macro/([\w.]+)', lambda m: macros[m.group(1)], text)
            with open(t, 'w', encoding='utf-8') as o:
                o.write(text)


def collect_macros(res_dirs):
    macros = {}
    for res in res_dirs:
        for f in glob.glob(os.path.join(res, 'values*', '*.xml')):
            for name, value in MACRO.findall(open(f, encoding='utf-8').read()):
                macros[name] = value.strip()
    # a macro may name another macro
    for _ in range(5):
        for k, v in macros.items():
            macros[k] = re.sub(r'@macro/([\w.]+)', lambda m: macros[m.group(1)], v)
    return macros


# --- 2. add-on package 'android' with framework names newer than API 29 ----------------------

ADDON_VALUE = {
    'attr': '<attr name="%s"/>', 'color': '<color name="%s">#0000</color>',
    'string': '<string name="%s"></string>', 'id': '<item type="id" name="%s"/>',
    'bool': '<bool name="%s">false</bool>', 'dimen': '<dimen name="%s">0dp</dimen>',
    'drawable': '<drawable name="%s">#0000</drawable>', 'array': '<array name="%s"/>',
    'integer': '<integer name="%s">0</integer>', 'style': '<style name="%s"/>',
}


def build_addon():
    if not os.path.exists(ANDROID_ALL_JAR):
        run(['mvn', '-q', 'dependency:get', '-Dtransitive=false', '-Dartifact=' + ANDROID_ALL])
    known = set(re.findall(r'spec resource 0x\w+ android:(\w+/\S+):',
                           run(['aapt', 'dump', 'resources', FRAMEWORK])))
    # style names keep their dots in the table, R has them as '_'
    known |= {k.replace('.', '_') for k in known if k.startswith('style/')}
    out = run(['javap', '-constants', '-cp', ANDROID_ALL_JAR] +
              ['android.R$' + t for t in ADDON_VALUE])
    publics, values, cls = [], [], None
    for line in out.splitlines():
        m = re.match(r'public final class android\.R\$(\w+)', line)
        if m:
            cls = m.group(1)
            continue
        m = re.match(r'\s+public static final int (\w+) = (-?\d+);', line)
        if not m:
            continue
        if '%s/%s' % (cls, m.group(1)) in known:
            continue
        publics.append('<public type="%s" name="%s" id="0x%08x"/>' % (cls, m.group(1), int(m.group(2))))
        values.append(ADDON_VALUE[cls] % m.group(1))
    addon = os.path.join(WORK, 'addon')
    os.makedirs(os.path.join(addon, 'res', 'values'))
    with open(os.path.join(addon, 'AndroidManifest.xml'), 'w') as f:
        f.write('<manifest xmlns:android="http://schemas.android.com/apk/res/android" package="android"/>\n')
    with open(os.path.join(addon, 'res', 'values', 'values.xml'), 'w') as f:
        f.write('<resources>\n%s\n%s\n</resources>\n' % ('\n'.join(publics), '\n'.join(values)))
    apk = os.path.join(WORK, 'addon.apk')
    run(['aapt', 'package', '-f', '-x', '-M', os.path.join(addon, 'AndroidManifest.xml'),
         '-S', os.path.join(addon, 'res'), '-F', apk])
    return apk, len(publics)


# --- 3. R classes from R.txt ---------------------------------------------------------------

def read_rtxt(path):
    """{(type, name): (java type, value)} in file order."""
    out = {}
    for line in open(path, encoding='utf-8'):
        parts = line.split(None, 3)
        if len(parts) == 4:
            out[(parts[1], parts[2])] = (parts[0], parts[3].strip())
    return out


def write_r(package, symbols, final):
    by_type = defaultdict(list)
    missing = 0
    for (typ, name), (jtype, value) in symbols.items():
        if (typ, name) in final:
            jtype, value = final[(typ, name)]
        else:
            missing += 1  # a name an older dependency version had; kept with its R.txt value
        by_type[typ].append('public static %s %s=%s;' % (jtype, name, value))
    d = os.path.join(GEN, *package.split('.'))
    os.makedirs(d, exist_ok=True)
    with open(os.path.join(d, 'R.java'), 'w', encoding='utf-8') as f:
        f.write('package %s;\npublic final class R {\n' % package)
        for typ in sorted(by_type):
            f.write('public static final class %s {\n%s\n}\n' % (typ, '\n'.join(by_type[typ])))
        f.write('}\n')
    return missing


def own_symbols(final):
    """The symbols the SDK's own res defines."""
    names = set()
    for d in os.listdir(OWN_RES):
        for f in glob.glob(os.path.join(OWN_RES, d, '*')):
            if not d.startswith('values'):
                names.add((d.split('-')[0], os.path.splitext(os.path.basename(f))[0]))
            if not f.endswith('.xml'):
                continue
            text = open(f, encoding='utf-8').read()
            names.update(('id', n) for n in re.findall(r'@\+id/(\w+)', text))
            if d.startswith('values'):
                for tag, n in re.findall(r'<(\w[\w-]*)\s+name="([^"]+)"', text):
                    if tag in ('item', 'attr'):
                        continue
                    typ = {'declare-styleable': 'styleable', 'string-array': 'array',
                           'integer-array': 'array'}.get(tag, tag)
                    names.add((typ, n.replace('.', '_')))
    return {k: v for k, v in final.items()
            if k in names or (k[0] == 'styleable' and ('styleable', k[1].split('_')[0]) in names)}


def main():
    aars = sorted(d for d in glob.glob(os.path.join(TARGET, 'aars', '*')) if os.path.isdir(d))
    shutil.rmtree(WORK, ignore_errors=True)
    shutil.rmtree(GEN, ignore_errors=True)
    os.makedirs(WORK)

    aar_res = [os.path.join(a, 'res') for a in aars if os.path.isdir(os.path.join(a, 'res'))]
    macros = collect_macros(aar_res)
    res_args = ['-S', OWN_RES]
    for res in aar_res:
        copy = os.path.join(WORK, 'res', os.path.basename(os.path.dirname(res)))
        copy_res(res, copy, macros)
        res_args += ['-S', copy]

    # the manifest as a host's merge leaves it: placeholders filled in, removed nodes gone
    own = manifest_package(MANIFEST)
    manifest = os.path.join(WORK, 'AndroidManifest.xml')
    text = open(MANIFEST, encoding='utf-8').read().replace('${applicationId}', own)
    with open(manifest, 'w', encoding='utf-8') as f:
        f.write(re.sub(r'\s*<[\w-]+\s[^>]*tools:node="remove"[^>]*/>', '', text))

    addon, n_addon = build_addon()
    gen = os.path.join(WORK, 'gen')
    os.makedirs(gen)
    apk = os.path.join(TARGET, 'res.apk')
    run(['aapt', 'package', '-f', '--auto-add-overlay', '--no-version-vectors',
         '-M', manifest, '-I', FRAMEWORK, '-I', addon, '-J', gen,
         '--output-text-symbols', WORK, '-F', apk] + res_args)
    final = read_rtxt(os.path.join(WORK, 'R.txt'))

    # the SDK's own R, then each AAR's R from its R.txt with the final values
    write_r(own, own_symbols(final), final)
    per_package = defaultdict(dict)
    for a in aars:
        rtxt, man = os.path.join(a, 'R.txt'), os.path.join(a, 'AndroidManifest.xml')
        if os.path.exists(rtxt) and os.path.exists(man) and os.path.getsize(rtxt):
            per_package[manifest_package(man)].update(read_rtxt(rtxt))
    missing = sum(write_r(p, s, final) for p, s in per_package.items() if p and p != own)

    props = os.path.join(TARGET, 'test-classes', 'com', 'android', 'tools')
    os.makedirs(props, exist_ok=True)
    with open(os.path.join(props, 'test_config.properties'), 'w') as f:
        f.write('android_resource_apk=%s\nandroid_merged_manifest=%s\nandroid_custom_package=%s\n'
                % (apk, manifest, own))
    print('aapt: %d AAR res dirs, %d add-on names, %d R classes%s' % (
        len(aar_res), n_addon, len(per_package) + 1,
        ', %d AAR symbols not in the final table' % missing if missing else ''))


if __name__ == '__main__':
    main()
