#!/usr/bin/env python3
"""Print the ERROR entries of Eclipse logs (-consoleLog output, <workspace>/.metadata/.log) that name
the plug-in (such as a MissingResourceException for a text it lacks); exit 1 if there is any.
usage: logcheck.py <log>..."""
import sys, re, os
BSN = 'com.ibm.bluez.jcop.eclipse'
bad = 0
for f in sys.argv[1:]:
    if not os.path.exists(f): continue
    text = open(f, encoding='utf-8', errors='replace').read()
    for e in re.split(r'\n(?=!ENTRY )', '\n' + text):
        m = re.match(r'!ENTRY (\S+) (\d+)', e)
        if not m or m.group(2) != '4': continue          # 4 = IStatus.ERROR
        if BSN not in e and 'jcop' not in e.lower(): continue
        bad += 1
        print('--- error in', f); print(e.strip()[:3000])
sys.exit(1 if bad else 0)
