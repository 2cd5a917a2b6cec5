#!/usr/bin/env python3
"""Build step run by Maven in generate-sources: unpacks the AAR dependencies (classes into
target/classes, or target/test-classes for test-only ones), adapts their resources to Debian's
aapt v1 (Android 10 framework), links the app's resources with them into target/resources.ap_,
writes R for the app and for every library package, and the test config Robolectric reads.

Usage: android_res.py <basedir> <targetdir> <aapt> <framework-res.apk>
"""
import os
import re
import shutil
import subprocess
import sys
import zipfile

base, target, aapt, framework = sys.argv[1:5]
APP_PACKAGE = 'apps.syrupy.fullbatterychargealarm'
manifest = os.path.join(base, 'src/main/AndroidManifest.xml')
app_res = os.path.join(base, 'src/main/res')
aar_dir = os.path.join(target, 'aar')
gen_dir = os.path.join(target, 'generated-sources/r')
classes = os.path.join(target, 'classes')
test_classes = os.path.join(target, 'test-classes')


def read_list(name):
    path = os.path.join(target, name)
    if not os.path.exists(path):
        return []
    return [p for p in open(path).read().strip().split(os.pathsep) if p]


def unzip_jar(data, dest):
    import io
    with zipfile.ZipFile(io.BytesIO(data)) as jar:
        for entry in jar.namelist():
            if entry.endswith('/') or entry.startswith('META-INF/'):
                continue
            out = os.path.join(dest, entry)
            os.makedirs(os.path.dirname(out), exist_ok=True)
            with open(out, 'wb') as f:
                f.write(jar.read(entry))


def framework_names():
    dump = subprocess.run([aapt, 'dump', 'resources', framework], capture_output=True, text=True).stdout
    return set(re.findall(r'spec resource 0x01[0-9a-f]{6} android:(\w+/\w+)', dump))


FRAMEWORK = None
NEW_DIR = re.compile(r'-v(3\d|[4-9]\d)\b')


def known(kind, name):
    return '%s/%s' % (kind, name) in FRAMEWORK


def fix_values(text):
    text = re.sub(r'<id name="([^"]+)"\s*/>', r'<item type="id" name="\1"/>', text)
    text = re.sub(r'<id name="([^"]+)"\s*>\s*</id>', r'<item type="id" name="\1"/>', text)
    text = re.sub(r'<macro name="[^"]+">[^<]*</macro>', '', text)
    text = re.sub(r'<dimen name="([^"]+)">([-\d.]+%)</dimen>', r'<item name="\1" type="dimen" format="fraction">\2</item>', text)
    text = re.sub(r'<attr format="\w+" name="android:(\w+)"\s*/>', r'<attr name="android:\1"/>', text)
    # Style items and styleable attrs that the API 29 framework lacks.
    text = re.sub(r'<item name="android:(\w+)"[^>]*>[^<]*</item>',
                  lambda m: m.group(0) if known('attr', m.group(1)) else '', text)
    text = re.sub(r'<attr name="android:(\w+)"\s*/>',
                  lambda m: m.group(0) if known('attr', m.group(1)) else '<attr name="%s" format="float"/>' % m.group(1),
                  text)
    return text


def fix_xml(text):
    text = re.sub(r'\sandroid:(\w+)="[^"]*"',
                  lambda m: m.group(0) if known('attr', m.group(1)) else '', text)
    return text.replace('"@id/', '"@+id/')


def expand_macros(text, macros):
    return re.sub(r'@macro/(\w+)', lambda m: macros.get(m.group(1), m.group(0)), text)


def copy_res(src, dest):
    macros = {}
    for root, _, files in os.walk(src):
        for name in files:
            if name.endswith('.xml'):
                text = open(os.path.join(root, name), encoding='utf-8').read()
                for key, value in re.findall(r'<macro name="([^"]+)">([^<]*)</macro>', text):
                    macros[key] = value.strip()
    for root, _, files in os.walk(src):
        folder = os.path.basename(root)
        if NEW_DIR.search(folder):
            continue
        out_dir = os.path.join(dest, os.path.relpath(root, src))
        os.makedirs(out_dir, exist_ok=True)
        for name in files:
            path = os.path.join(root, name)
            if not name.endswith('.xml'):
                shutil.copy(path, out_dir)
                continue
            text = expand_macros(open(path, encoding='utf-8').read(), macros)
            text = fix_values(text) if folder.startswith('values') else fix_xml(text)
            with open(os.path.join(out_dir, name), 'w', encoding='utf-8') as f:
                f.write(text)


def unpack(aar, dest_classes):
    name = os.path.basename(aar)[:-4]
    out = os.path.join(aar_dir, name)
    info = {'name': name, 'res': None, 'package': None, 'symbols': None}
    with zipfile.ZipFile(aar) as z:
        entries = z.namelist()
        if 'classes.jar' in entries:
            unzip_jar(z.read('classes.jar'), dest_classes)
        for entry in entries:
            if entry.startswith('libs/') and entry.endswith('.jar'):
                unzip_jar(z.read(entry), dest_classes)
        if dest_classes != classes:
            return info
        manifest_text = z.read('AndroidManifest.xml').decode('utf-8')
        info['package'] = re.search(r'package="([^"]+)"', manifest_text).group(1)
        if 'R.txt' in entries:
            info['symbols'] = z.read('R.txt').decode('utf-8')
        if any(e.startswith('res/') and not e.endswith('/') for e in entries):
            raw = os.path.join(out, 'raw-res')
            shutil.rmtree(out, ignore_errors=True)
            for entry in entries:
                if entry.startswith('res/') and not entry.endswith('/'):
                    z.extract(entry, raw)
            copy_res(os.path.join(raw, 'res'), os.path.join(out, 'res'))
            info['res'] = os.path.join(out, 'res')
    return info


def parse_symbols(text):
    values = {}
    for line in text.splitlines():
        parts = line.split(' ', 3)
        if len(parts) == 4:
            values[(parts[1], parts[2])] = (parts[0], parts[3])
    return values


def write_r(package, symbols, app_values):
    lines = ['package %s;' % package, '', 'public final class R {']
    by_type = {}
    for line in symbols.splitlines():
        parts = line.split(' ', 3)
        if len(parts) < 3:
            continue
        by_type.setdefault(parts[1], []).append((parts[0], parts[2]))
    for kind, fields in sorted(by_type.items()):
        lines.append('  public static final class %s {' % kind)
        for java_type, field in fields:
            found = app_values.get((kind, field)) or app_values.get((kind, field.replace('_android_', '_')))
            if found and found[0] == java_type:
                value = found[1]
            else:
                value = '{}' if java_type == 'int[]' else '0'
            lines.append('    public static %s %s = %s;' % (java_type, field, value))
        lines.append('  }')
    lines.append('}')
    path = os.path.join(gen_dir, package.replace('.', '/'), 'R.java')
    os.makedirs(os.path.dirname(path), exist_ok=True)
    with open(path, 'w') as f:
        f.write('\n'.join(lines) + '\n')


def main():
    global FRAMEWORK
    FRAMEWORK = framework_names()
    main_aars = read_list('aars-main.txt')
    test_aars = [a for a in read_list('aars-test.txt') if a not in main_aars]
    os.makedirs(classes, exist_ok=True)
    libraries = [unpack(aar, classes) for aar in main_aars]
    for aar in test_aars:
        unpack(aar, test_classes)
    shutil.rmtree(gen_dir, ignore_errors=True)
    symbols_dir = os.path.join(target, 'r-txt')
    os.makedirs(gen_dir, exist_ok=True)
    os.makedirs(symbols_dir, exist_ok=True)
    command = [aapt, 'package', '-f', '-M', manifest, '-S', app_res]
    for lib in libraries:
        if lib['res']:
            command += ['-S', lib['res']]
    command += ['--auto-add-overlay', '-I', framework, '-F', os.path.join(target, 'resources.ap_'),
                '-J', gen_dir, '--output-text-symbols', symbols_dir]
    subprocess.run(command, check=True)
    app_values = parse_symbols(open(os.path.join(symbols_dir, 'R.txt')).read())
    packages = {}
    for lib in libraries:
        if lib['package'] and lib['package'] != APP_PACKAGE and lib['symbols'] is not None:
            packages[lib['package']] = packages.get(lib['package'], '') + lib['symbols'] + '\n'
    for package, symbols in packages.items():
        write_r(package, '\n'.join(sorted(set(symbols.splitlines()))), app_values)
    config = os.path.join(test_classes, 'com/android/tools/test_config.properties')
    os.makedirs(os.path.dirname(config), exist_ok=True)
    with open(config, 'w') as f:
        f.write('android_merged_manifest=%s\n' % manifest)
        f.write('android_resource_apk=%s\n' % os.path.join(target, 'resources.ap_'))
        f.write('android_custom_package=%s\n' % APP_PACKAGE)


main()
