#!/usr/bin/env python3
"""Install the plug-in bundle jar unpacked as plugins/<bsn>_<version>/ (file modes kept, the simulator
programs under simuls/ made executable) and list it in configuration/config.ini.
usage: addplugin.py <bundle.jar> <install-dir>"""
import sys, os, zipfile, shutil, re, stat
sys.path.insert(0, os.path.dirname(os.path.abspath(__file__)))
from mf import info
jar, dst = sys.argv[1], sys.argv[2]
i = info(jar)
if not i or not i['bsn']:
    sys.exit('not a bundle: ' + jar)
plugins = os.path.join(dst, 'plugins')
# drop any earlier copy of this bundle (another version or a jar)
for f in os.listdir(plugins):
    if f == i['bsn'] + '.jar' or f.startswith(i['bsn'] + '_'):
        p = os.path.join(plugins, f)
        shutil.rmtree(p) if os.path.isdir(p) else os.remove(p)
out = os.path.join(plugins, f"{i['bsn']}_{i['ver']}")
with zipfile.ZipFile(jar) as z:
    for e in z.infolist():
        z.extract(e, out)
        mode = (e.external_attr >> 16) & 0o777
        if mode and not e.is_dir():
            os.chmod(os.path.join(out, e.filename), mode)
simuls = os.path.join(out, 'simuls')
for root, dirs, files in os.walk(simuls):
    for f in files:
        p = os.path.join(root, f)
        os.chmod(p, os.stat(p).st_mode | stat.S_IXUSR | stat.S_IXGRP | stat.S_IXOTH)
ini = os.path.join(dst, 'configuration', 'config.ini')
s = open(ini).read()
m = re.search(r'^osgi\.bundles=((?:.*\\\n)*.*)$', s, re.M)
entries = [x.strip() for x in m.group(1).replace('\\\n', '').split(',') if x.strip()]
entries = [x for x in entries if re.split(r'[@]', x)[0] != i['bsn']]
entries.append(i['bsn'])
s = s[:m.start()] + 'osgi.bundles=' + ',\\\n  '.join(entries) + s[m.end():]
open(ini, 'w').write(s)
print('installed', os.path.relpath(out, dst))
