#!/bin/bash
# usage: launcher/start.sh [workspace-folder]   (default: ~/jcop-workspace)
# Assembles Eclipse 4.31 once (launcher/target/eclipse), builds and installs the plug-in, and
# starts the IDE on the current DISPLAY. Extra arguments after the workspace go to Eclipse.
source "$(dirname "$0")/prepare.sh"
WS=${1:-$HOME/jcop-workspace}; shift || true
[ -n "$DISPLAY" ] || { echo "DISPLAY is not set (under Xvfb: Xvfb :99 & export DISPLAY=:99)" >&2; exit 1; }
mkdir -p "$WS"
cd "$ECLIPSE"
exec java -Xmx1g -jar plugins/org.eclipse.equinox.launcher_*.jar -clean -consoleLog -data "$WS" "$@"
