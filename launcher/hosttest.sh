#!/bin/bash
# usage: launcher/hosttest.sh [TestClass,...]
# Runs the in-host tests: builds the plug-in and the test fragment hosttests/ (JCOP_SKIP_BUILD=1
# reuses the jars already built), assembles Eclipse 4.31 (prepare.sh), starts it with the fragment
# under Xvfb (a display of its own, unless DISPLAY is set and usable) and
# -Djcop.hosttests=<results file>; the fragment runs every *Test class (or the ones named) and closes
# the IDE. Prints the results; exit 1 on a failed test or a timeout (JCOP_HOSTTEST_TIMEOUT, 480 s).
# Private -data and -configuration under launcher/target/hosttest/ (or $JCOP_HOSTTEST_OUT); stops
# everything it started.
LAUNCHER=$(cd "$(dirname "${BASH_SOURCE[0]}")" && pwd)
ROOT=$(dirname "$LAUNCHER")
if [ "${JCOP_SKIP_BUILD:-0}" != 1 ]; then
	echo "== building the plug-in and the test fragment"
	(cd "$ROOT" && mvn -B -q -pl hosttests -am package -DskipTests) || exit 1
fi
JCOP_SKIP_BUILD=1 source "$LAUNCHER/prepare.sh" || exit 1
set +e
OUT=${JCOP_HOSTTEST_OUT:-$LAUNCHER/target/hosttest}
rm -rf "$OUT"; mkdir -p "$OUT/configuration" "$OUT/fragment"
FRAG=$(ls "$ROOT"/hosttests/target/jcop-hosttests-*.jar 2>/dev/null | head -1)
[ -n "$FRAG" ] || { echo "no fragment jar in hosttests/target" >&2; exit 1; }
FDIR=$OUT/fragment/com.ibm.bluez.jcop.eclipse.hosttests_1.0.0
python3 -m zipfile -e "$FRAG" "$FDIR" || exit 1
# the install's config.ini plus the fragment (by reference, the install stays as it is)
python3 - "$ECLIPSE/configuration/config.ini" "$OUT/configuration/config.ini" "$FDIR" <<'PY'
import sys, re
s = open(sys.argv[1]).read()
s = re.sub(r'^(osgi\.bundles=(?:.*\\\n)*.*)$', lambda m: m.group(1) + ',\\\n  reference:file:' + sys.argv[3], s, count=1, flags=re.M)
open(sys.argv[2], 'w').write(s)
PY

trap stop EXIT

if [ -z "$DISPLAY" ] || ! timeout 10 xdpyinfo >/dev/null 2>&1; then
	command -v Xvfb >/dev/null || { echo "no DISPLAY and no Xvfb (Debian: apt-get install xvfb libgtk-3-0)" >&2; exit 1; }
	# Xvfb picks a free display itself and writes its number to fd 3
	Xvfb -displayfd 3 -screen 0 1280x1024x24 -nolisten tcp 3> "$OUT/display" > "$OUT/xvfb.log" 2>&1 &
	XPID=$!
	for i in $(seq 50); do [ -s "$OUT/display" ] && break; sleep 0.2; done
	[ -s "$OUT/display" ] || { echo "Xvfb did not start" >&2; cat "$OUT/xvfb.log" >&2; exit 1; }
	export DISPLAY=:$(head -1 "$OUT/display")
fi

RES=$OUT/results.txt
cd "$ECLIPSE"
java -Xmx1g -Djcop.hosttests="$RES" -Djcop.hosttests.only="$1" \
	-jar plugins/org.eclipse.equinox.launcher_*.jar -clean -consoleLog \
	-configuration "$OUT/configuration" -data "$OUT/workspace" > "$OUT/eclipse.log" 2>&1 &
EPID=$!

TIMEOUT=${JCOP_HOSTTEST_TIMEOUT:-480}
done=
for i in $(seq $TIMEOUT); do
	grep -Eq '^[0-9]+ passed, [0-9]+ failed$' "$RES" 2>/dev/null && { done=1; break; }
	kill -0 $EPID 2>/dev/null || break
	sleep 1
done
# the runner closes the workbench: give it a moment, stop() does the rest
for i in $(seq 20); do kill -0 $EPID 2>/dev/null || break; sleep 0.5; done
echo "== host test results ($RES)"
cat "$RES" 2>/dev/null
if [ -z "$done" ]; then
	echo "HOST TESTS: no result line (timeout after $TIMEOUT s or the IDE ended); last of $OUT/eclipse.log:" >&2
	tail -40 "$OUT/eclipse.log" >&2
	exit 1
fi
grep -Eq '^[0-9]+ passed, 0 failed$' "$RES" || { echo "HOST TESTS FAILED (logs in $OUT)" >&2; exit 1; }
# every text the tests showed is in the plug-in's resource bundle
grep -s -A3 MissingResourceException "$OUT/workspace/.metadata/.log" >&2 \
	&& { echo "HOST TESTS FAILED: a missing text is logged (MissingResourceException)" >&2; exit 1; }
echo "HOST TESTS OK"
