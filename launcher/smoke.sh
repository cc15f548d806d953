#!/bin/bash
# CI smoke check: start Eclipse 4.31 with the plug-in under Xvfb and fail unless the bundle
# com.ibm.bluez.jcop.eclipse resolves, starts (ACTIVE, asked through the OSGi console on
# 127.0.0.1) and declares its extension points, or if the logs hold an error naming the plug-in.
# Installs nothing: needs java 17, mvn, python3, Xvfb and GTK 3 (Debian: xvfb libgtk-3-0).
# The IDE part is bounded (about 3 minutes at most); everything started here is stopped on exit.
# Keeps its logs in launcher/target/smoke/.
source "$(dirname "$0")/prepare.sh"
set +e
BSN=com.ibm.bluez.jcop.eclipse
OUT=$LAUNCHER/target/smoke
rm -rf "$OUT"; mkdir -p "$OUT"
trap stop EXIT
trap 'exit 1' TERM INT
fail() { echo "SMOKE FAILED: $*" >&2; echo "(logs in $OUT)" >&2; tail -40 "$OUT/eclipse.log" >&2; exit 1; }

# a free X display and a free console port on 127.0.0.1
for d in $(seq 91 140); do [ -e /tmp/.X11-unix/X$d ] || [ -e /tmp/.X$d-lock ] || break; done
PORT=$(python3 -c 'import socket; s=socket.socket(); s.bind(("127.0.0.1", 0)); print(s.getsockname()[1])')
Xvfb :$d -screen 0 1280x1024x24 -nolisten tcp > "$OUT/xvfb.log" 2>&1 &
XPID=$!
sleep 1
kill -0 $XPID 2>/dev/null || fail "Xvfb did not start"
export DISPLAY=:$d

cd "$ECLIPSE"
java -Xmx1g -jar plugins/org.eclipse.equinox.launcher_*.jar -clean -consoleLog \
	-data "$OUT/workspace" -console 127.0.0.1:$PORT > "$OUT/eclipse.log" 2>&1 &
EPID=$!

# wait (at most 150 s) for the console and a started workbench
up=
for i in $(seq 150); do
	kill -0 $EPID 2>/dev/null || fail "Eclipse exited early"
	if python3 "$LAUNCHER/console.py" $PORT "ss org.eclipse.ui.workbench" > "$OUT/console-wait.txt" 2>/dev/null \
		&& grep -q "ACTIVE.*org.eclipse.ui.workbench_" "$OUT/console-wait.txt"; then up=1; break; fi
	sleep 1
done
[ -n "$up" ] || fail "the workbench did not come up within 150 s"
sleep 5

python3 "$LAUNCHER/console.py" $PORT "ss $BSN" > "$OUT/console.txt"
ID=$(sed -n "s/^\([0-9][0-9]*\)[[:space:]].*${BSN}_.*/\1/p" "$OUT/console.txt" | head -1)
[ -n "$ID" ] || { cat "$OUT/console.txt"; fail "bundle $BSN is not installed"; }
# a lazy bundle waits in STARTING until a class is loaded: start it, then ask again
python3 "$LAUNCHER/console.py" $PORT "diag $ID" "start $ID" "ss $BSN" "ns -v $BSN" >> "$OUT/console.txt"
cat "$OUT/console.txt"
grep -q "ACTIVE.*${BSN}_" "$OUT/console.txt" || fail "bundle $BSN is not ACTIVE"
for p in cardapis cardconfigs cardtypes readerproviders simulations templatewizards demos shellplugins profilingMemFieldKeys; do
	grep -q "$BSN\.$p" "$OUT/console.txt" || fail "extension point $BSN.$p not registered"
done
sleep 2
python3 "$LAUNCHER/logcheck.py" "$OUT/eclipse.log" "$OUT/workspace/.metadata/.log" || fail "errors naming $BSN in the logs"
echo "SMOKE OK: $BSN resolved and ACTIVE, its extension points registered, no errors logged"
