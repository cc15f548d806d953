#!/usr/bin/env python3
"""(from shared/eclipse-host; reads unpacked bundle folders too) Static check of mandatory Import-Package / Require-Bundle across a plugins dir (ignores versions)."""
import sys, os, zipfile, re
def headers(path):
    if os.path.isdir(path):  # a bundle installed unpacked (folder)
        mf = open(os.path.join(path, 'META-INF', 'MANIFEST.MF'), 'rb').read().decode('utf-8', 'replace').replace('\r', '')
    else:
        mf = zipfile.ZipFile(path).read('META-INF/MANIFEST.MF').decode('utf-8', 'replace').replace('\r', '')
    mf = re.sub(r'\n ', '', mf)
    h = {}
    for l in mf.split('\n'):
        if ':' in l: k, v = l.split(':', 1); h[k.strip()] = v.strip()
    return h
def clauses(v):
    return [c.strip() for c in re.split(r',(?=(?:[^"]*"[^"]*")*[^"]*$)', v) if c.strip()] if v else []
d = sys.argv[1]
B = {}
for f in os.listdir(d):
    h = headers(os.path.join(d, f)); B[f] = h
exports = set(); bsns = set()
for f, h in B.items():
    bsns.add(h.get('Bundle-SymbolicName', '').split(';')[0].strip())
    for c in clauses(h.get('Export-Package', '')): exports.add(c.split(';')[0].strip())
sysp = re.compile(r'^(javax\.|org\.w3c\.|org\.xml\.|org\.ietf\.|com\.sun\.|sun\.|jdk\.)')
missing = {}
for f, h in sorted(B.items()):
    for c in clauses(h.get('Import-Package', '')):
        if 'resolution:=optional' in c or 'resolution:="optional"' in c: continue
        p = c.split(';')[0].strip()
        if p in exports or sysp.match(p) or p.startswith('org.osgi.framework') or p in ('org.osgi.service.packageadmin','org.osgi.service.startlevel','org.osgi.service.url','org.osgi.service.condition','org.osgi.service.log','org.osgi.service.resolver','org.osgi.util.tracker','org.osgi.resource','org.osgi.service.permissionadmin','org.osgi.service.condpermadmin','org.osgi.dto','org.osgi.annotation.bundle','org.osgi.annotation.versioning'): continue
        missing.setdefault('pkg ' + p, []).append(f)
    for c in clauses(h.get('Require-Bundle', '')):
        if 'resolution:=optional' in c or 'resolution:="optional"' in c: continue
        b = c.split(';')[0].strip()
        if b in bsns or b in ('system.bundle', 'org.eclipse.osgi'): continue
        missing.setdefault('bundle ' + b, []).append(f)
    fh = h.get('Fragment-Host', '').split(';')[0].strip()
    if fh and fh not in bsns and fh not in ('system.bundle', 'org.eclipse.osgi'): missing.setdefault('host ' + fh, []).append(f)
for k, v in sorted(missing.items()): print(k, '<-', ', '.join(x.split('_')[0] for x in v))
