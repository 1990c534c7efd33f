"""Build step before javac: unpacks the AARs that Maven copied, makes R with Debian's aapt for the
app and every library package, and builds the JNI stand-in library of stubs/native."""
import glob
import os
import re
import shutil
import subprocess
import zipfile

ROOT = os.path.dirname(os.path.dirname(os.path.abspath(__file__)))
TARGET = os.path.join(ROOT, 'target')
AARS = os.path.join(TARGET, 'aar')
UNPACKED = os.path.join(TARGET, 'aar-x')
GEN = os.path.join(TARGET, 'generated-sources', 'r')
CLASSES = os.path.join(TARGET, 'classes')
IDS = os.path.join(TARGET, 'ids-res')
FRAMEWORK = '/usr/share/android-framework-res/framework-res.apk'
APP_RES = os.path.join(ROOT, 'src', 'main', 'res')


def unpack():
    """Each AAR's classes (and libs/*.jar) go into target/classes, so javac and the tests see them."""
    libraries = []
    for aar in sorted(glob.glob(os.path.join(AARS, '*.aar'))):
        folder = os.path.join(UNPACKED, os.path.basename(aar)[:-4])
        with zipfile.ZipFile(aar) as z:
            z.extractall(folder)
        for jar in [os.path.join(folder, 'classes.jar')] + glob.glob(os.path.join(folder, 'libs', '*.jar')):
            if os.path.exists(jar):
                with zipfile.ZipFile(jar) as z:
                    z.extractall(CLASSES, [n for n in z.namelist() if not n.startswith('META-INF/')])
        libraries.append(folder)
    return libraries


def fix_res(res):
    """aapt 1 reads neither <id name=...> nor a format on an android: attr."""
    for path in glob.glob(os.path.join(res, 'values*', '*.xml')):
        with open(path, encoding='utf-8') as f:
            text = f.read()
        fixed = re.sub(r'<id name=', '<item type="id" name=', text)
        fixed = re.sub(r'(<attr name="android:[^"]*")\s+format="[^"]*"', r'\1', fixed)
        fixed = re.sub(r'<attr format="[^"]*" name="android:', '<attr name="android:', fixed)
        if fixed != text:
            with open(path, 'w', encoding='utf-8') as f:
                f.write(fixed)


def referenced_ids(res_dirs):
    """Ids named as @id/x: aapt 1 wants them defined before use, so all are declared up front."""
    names = set()
    for res in res_dirs:
        for path in glob.glob(os.path.join(res, '*', '*.xml')):
            with open(path, encoding='utf-8', errors='replace') as f:
                names.update(re.findall(r'"@id/([A-Za-z0-9_.]+)"', f.read()))
    os.makedirs(os.path.join(IDS, 'values'), exist_ok=True)
    with open(os.path.join(IDS, 'values', 'ids.xml'), 'w') as f:
        f.write('<resources>\n')
        for name in sorted(names):
            f.write('<item type="id" name="%s"/>\n' % name)
        f.write('</resources>\n')


def library_r(libraries):
    """R for each library package, holding the symbols of its R.txt with the app's values."""
    values = {}
    with open(os.path.join(GEN, 'R.txt')) as f:
        for line in f:
            kind, rtype, name, value = line.rstrip('\n').split(' ', 3)
            values[(rtype, name)] = (kind, value)
    for folder in libraries:
        rtxt = os.path.join(folder, 'R.txt')
        if not os.path.exists(rtxt) or os.path.getsize(rtxt) == 0:
            continue
        with open(os.path.join(folder, 'AndroidManifest.xml'), encoding='utf-8') as f:
            package = re.search(r'package="([^"]+)"', f.read()).group(1)
        types = {}
        with open(rtxt) as f:
            for line in f:
                _, rtype, name, _ = line.rstrip('\n').split(' ', 3)
                if (rtype, name) in values:
                    types.setdefault(rtype, []).append((name,) + values[(rtype, name)])
        out = os.path.join(GEN, *package.split('.'))
        os.makedirs(out, exist_ok=True)
        with open(os.path.join(out, 'R.java'), 'w') as f:
            f.write('package %s;\n\npublic final class R {\n' % package)
            for rtype, fields in sorted(types.items()):
                f.write('  public static final class %s {\n' % rtype)
                for name, kind, value in fields:
                    value = value.replace('{', '').replace('}', '').strip()
                    if kind == 'int[]':
                        f.write('    public static int[] %s = { %s };\n' % (name, value))
                    else:
                        f.write('    public static int %s = %s;\n' % (name, value))
                f.write('  }\n')
            f.write('}\n')


def aapt(libraries):
    res_dirs = [d for d in (os.path.join(l, 'res') for l in libraries) if os.path.isdir(d)]
    for res in res_dirs:
        fix_res(res)
    referenced_ids([APP_RES] + res_dirs)
    command = ['aapt', 'package', '-f', '-m', '--auto-add-overlay', '--no-crunch',
               '-M', os.path.join(ROOT, 'src', 'main', 'AndroidManifest.xml'), '-I', FRAMEWORK,
               '-J', GEN, '--output-text-symbols', GEN, '-F', os.path.join(TARGET, 'res.apk'),
               '-A', os.path.join(ROOT, 'src', 'main', 'assets'), '-S', APP_RES]
    for res in res_dirs + [IDS]:
        command += ['-S', res]
    subprocess.run(command, check=True)


def native():
    """The JNI stand-in that SelectActivity's natives load, for the JVM that runs the tests."""
    java_home = os.environ.get('JAVA_HOME') or os.path.dirname(os.path.dirname(os.path.realpath(shutil.which('javac'))))
    out = os.path.join(TARGET, 'native')
    os.makedirs(out, exist_ok=True)
    subprocess.run(['gcc', '-shared', '-fPIC', '-O2', '-I', os.path.join(java_home, 'include'),
                    '-I', os.path.join(java_home, 'include', 'linux'), '-o', os.path.join(out, 'libnative-lib.so'),
                    os.path.join(ROOT, 'stubs', 'native', 'native-lib.c')], check=True)


if __name__ == '__main__':
    for folder in (UNPACKED, GEN, IDS):
        shutil.rmtree(folder, ignore_errors=True)
    os.makedirs(GEN)
    os.makedirs(CLASSES, exist_ok=True)
    libs = unpack()
    aapt(libs)
    library_r(libs)
    native()
