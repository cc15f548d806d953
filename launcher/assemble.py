#!/usr/bin/env python3
"""Assemble an Equinox plugins/ dir + configuration/config.ini from Maven jars
(adapted from shared/eclipse-host; the OSGi console bundles start too).
usage: assemble.py <m2jars-dir> <install-dir>"""
import sys, os, zipfile, shutil, re
sys.path.insert(0, os.path.dirname(os.path.abspath(__file__)))
from mf import info
src, dst = sys.argv[1], sys.argv[2]
plugins = os.path.join(dst, 'plugins'); os.makedirs(plugins, exist_ok=True)
conf = os.path.join(dst, 'configuration'); os.makedirs(conf, exist_ok=True)
SKIP = ('animal-sniffer', 'org.eclipse.jdt.launching.macosx', 'osgi.annotation')
MERGE_BATIK = ('batik-', 'xmlgraphics-commons', 'xml-apis-ext')

def wrap_manifest(lines):
    # manifest lines must be <=72 bytes; continuation lines start with a space
    out = []
    for l in lines:
        b = l
        first = True
        while len(b) > (70 if first else 69):
            cut = 70 if first else 69
            out.append((' ' if not first else '') + b[:cut]); b = b[cut:]; first = False
        out.append((' ' if not first else '') + b)
    return '\r\n'.join(out) + '\r\n\r\n'

def pkgs_of(z):
    s = set()
    for n in z.namelist():
        if n.endswith('.class') and '/' in n and not n.startswith('META-INF'):
            s.add(n.rsplit('/', 1)[0].replace('/', '.'))
    return s

def make_bundle(out, jars, bsn, ver, extra_exports_ver=None, extra_headers=()):
    seen = set(); pk = set()
    with zipfile.ZipFile(out, 'w', zipfile.ZIP_DEFLATED) as zo:
        for j in jars:
            with zipfile.ZipFile(j) as zi:
                pk |= pkgs_of(zi)
                for e in zi.infolist():
                    n = e.filename
                    if n in seen or n.upper().startswith('META-INF/MANIFEST.MF') or n.upper().endswith(('.SF', '.RSA', '.DSA')): continue
                    seen.add(n); zo.writestr(e, zi.read(n))
        exp = []
        for p in sorted(pk):
            v = (extra_exports_ver or {}).get(p, ver)
            exp.append(f'{p};version="{v}"')
        lines = ['Manifest-Version: 1.0', 'Bundle-ManifestVersion: 2', f'Bundle-SymbolicName: {bsn}',
                 f'Bundle-Version: {ver}', 'Export-Package: ' + ','.join(exp), 'DynamicImport-Package: *'] + list(extra_headers)
        zo.writestr('META-INF/MANIFEST.MF', wrap_manifest(lines))

names = []
batik = []
for f in sorted(os.listdir(src)):
    p = os.path.join(src, f)
    if f.startswith(SKIP): continue
    if f.startswith(MERGE_BATIK): batik.append(p); continue
    m = re.match(r'lucene-(.+)-(\d+\.\d+\.\d+)\.jar$', f)
    if m:
        # plain jars on Central; help.base requires them as bundles org.apache.lucene.<name>
        bsn = 'org.apache.lucene.' + m.group(1)
        make_bundle(os.path.join(plugins, f"{bsn}_{m.group(2)}.jar"), [p], bsn, m.group(2))
        names.append((bsn, False)); continue
    i = info(p)
    if f.startswith('commons-jxpath'):
        # commons-jxpath 1.3 on Central imports servlet/beanutils/jdom mandatorily: rewrite imports as optional
        zi = zipfile.ZipFile(p)
        out = os.path.join(plugins, f"org.apache.commons.jxpath_1.3.0.jar")
        with zipfile.ZipFile(out, 'w', zipfile.ZIP_DEFLATED) as zo:
            for e in zi.infolist():
                if e.filename == 'META-INF/MANIFEST.MF':
                    mf = zi.read(e.filename).decode().replace('\r', '')
                    mf = re.sub(r'\n ', '', mf)
                    def fix(m):
                        items = re.split(r',(?=(?:[^"]*"[^"]*")*[^"]*$)', m.group(1))
                        items = [it if it.startswith('org.apache.commons.jxpath') or it.startswith(('javax.xml', 'org.w3c')) else it + ';resolution:=optional' for it in items]
                        return 'Import-Package: ' + ','.join(items)
                    mf = re.sub(r'^Import-Package: (.*)$', fix, mf, flags=re.M)
                    lines = [l for l in mf.split('\n') if l.strip()]
                    zo.writestr('META-INF/MANIFEST.MF', wrap_manifest(lines))
                else:
                    zo.writestr(e, zi.read(e.filename))
        names.append(('org.apache.commons.jxpath', False)); continue
    if not i or not i['bsn']:
        print('NOT A BUNDLE, skipped:', f); continue
    ver = i['ver']
    shutil.copy(p, os.path.join(plugins, f"{i['bsn']}_{ver}.jar"))
    names.append((i['bsn'], bool(i['frag'])))
if batik:
    make_bundle(os.path.join(plugins, 'org.apache.batik.css_1.17.0.jar'), batik, 'org.apache.batik.css', '1.17.0',
                {'org.w3c.css.sac': '1.3.0', 'org.w3c.css.sac.helpers': '1.3.0'})
    names.append(('org.apache.batik.css', False))
START = {'org.eclipse.equinox.common': '@2:start', 'org.apache.felix.scr': '@2:start', 'org.eclipse.equinox.event': '@2:start',
         'org.eclipse.core.runtime': '@start',
         'org.apache.felix.gogo.runtime': '@start', 'org.apache.felix.gogo.command': '@start', 'org.eclipse.equinox.console': '@start'}
entries = []
for bsn, frag in sorted(set(names)):
    if bsn in ('org.eclipse.osgi', 'org.eclipse.equinox.launcher'): continue
    entries.append(bsn + START.get(bsn, ''))
with open(os.path.join(conf, 'config.ini'), 'w') as fo:
    fo.write('osgi.bundles=' + ',\\\n  '.join(entries) + '\n')
    fo.write('osgi.bundles.defaultStartLevel=4\n')
    fo.write('eclipse.application=org.eclipse.ui.ide.workbench\n')
    fo.write('osgi.instance.area.default=@user.home/workspace\n')
    fo.write('eclipse.buildId=maven-central-assembled\n')
    fo.write('gosh.args=--nointeractive\n')
print(len(entries), 'bundles listed')
