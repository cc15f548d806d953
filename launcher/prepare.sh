#!/bin/bash
# Sourced by start.sh and smoke.sh. Assembles Eclipse 4.31 from Maven Central into
# launcher/target/eclipse (once; again when pom.xml, assemble.py or the CPU changes), builds the
# plug-in (mvn package of 001_eclipse and what it needs) and installs it unpacked into plugins/.
# Sets ROOT, LAUNCHER, ECLIPSE and ARCH. JCOP_SKIP_BUILD=1 reuses the plug-in jar already built.
set -e
LAUNCHER=$(cd "$(dirname "${BASH_SOURCE[0]}")" && pwd)
ROOT=$(dirname "$LAUNCHER")
ECLIPSE=$LAUNCHER/target/eclipse
case "$(uname -m)" in
	x86_64|amd64) ARCH=x86_64 ;;
	aarch64|arm64) ARCH=aarch64 ;;
	*) echo "no SWT for CPU $(uname -m) (x86_64 and aarch64 only)" >&2; exit 1 ;;
esac

stamp="$ARCH $(cat "$LAUNCHER/pom.xml" "$LAUNCHER/assemble.py" | sha1sum | cut -d' ' -f1)"
if [ "$(cat "$ECLIPSE/.assembled" 2>/dev/null)" != "$stamp" ]; then
	echo "== assembling Eclipse 4.31 ($ARCH) in $ECLIPSE"
	rm -rf "$LAUNCHER/target/m2jars" "$ECLIPSE"
	mvn -B -q -f "$LAUNCHER/pom.xml" -Dswt.arch=$ARCH \
		dependency:copy-dependencies -DoutputDirectory="$LAUNCHER/target/m2jars"
	python3 "$LAUNCHER/assemble.py" "$LAUNCHER/target/m2jars" "$ECLIPSE"
	echo "$stamp" > "$ECLIPSE/.assembled"
fi

if [ "${JCOP_SKIP_BUILD:-0}" != 1 ]; then
	echo "== building the plug-in"
	(cd "$ROOT" && mvn -B -q -pl 001_eclipse -am package -DskipTests)
fi
BUNDLE=$(ls "$ROOT"/001_eclipse/target/jcop-plugin-*.jar 2>/dev/null | head -1)
[ -n "$BUNDLE" ] || { echo "no plug-in jar in 001_eclipse/target" >&2; exit 1; }
python3 "$LAUNCHER/addplugin.py" "$BUNDLE" "$ECLIPSE"
# every mandatory Import-Package / Require-Bundle must be there (prints the unmet ones)
unmet=$(cd "$ECLIPSE/plugins" && python3 "$LAUNCHER/check.py" .)
[ -z "$unmet" ] || { echo "unmet bundle requirements:" >&2; echo "$unmet" >&2; exit 1; }

# for smoke.sh and hosttest.sh (trap stop EXIT): stops the Eclipse (EPID) and Xvfb (XPID) they start
XPID=; EPID=
stop() {
	[ -n "$EPID" ] && kill "$EPID" 2>/dev/null && { for i in $(seq 20); do kill -0 "$EPID" 2>/dev/null || break; sleep 0.5; done; kill -9 "$EPID" 2>/dev/null; }
	[ -n "$XPID" ] && kill "$XPID" 2>/dev/null
	wait 2>/dev/null
}
