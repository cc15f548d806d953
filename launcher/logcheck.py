#!/usr/bin/env python3
"""Print the ERROR entries of Eclipse logs (-consoleLog output, <workspace>/.metadata/.log) that name
the plug-in; exit 1 if there is any. One entry is known and allowed: the plug-in logs at start that
its resource bundle com.ibm.bluez.jcop.eclipse.internal.ui.jcop is absent (getString then returns
the key), see shared/GAPS.md.
usage: logcheck.py <log>..."""
import sys, re, os
BSN = 'com.ibm.bluez.jcop.eclipse'
KNOWN = re.compile(r"MissingResourceException: Can't find bundle for base name com\.ibm\.bluez\.jcop\.eclipse\.internal\.ui\.jcop")
bad = 0
for f in sys.argv[1:]:
    if not os.path.exists(f): continue
    text = open(f, encoding='utf-8', errors='replace').read()
    for e in re.split(r'\n(?=!ENTRY )', '\n' + text):
        m = re.match(r'!ENTRY (\S+) (\d+)', e)
        if not m or m.group(2) != '4': continue          # 4 = IStatus.ERROR
        if BSN not in e and 'jcop' not in e.lower(): continue
        if m.group(1) == BSN and KNOWN.search(e): continue
        bad += 1
        print('--- error in', f); print(e.strip()[:3000])
sys.exit(1 if bad else 0)
