#!/usr/bin/env bash
# The program's start (README): starts the stubs on this machine (the socket.io server, the backend
# stub and the MQTT broker), then launches the app's launcher activity (SplashScreenActivity) under
# Robolectric, follows it to the main screen, prints what the screen shows and saves a screenshot as
# target/screens/main.png. Stops the stubs at the end.
set -euo pipefail
cd "$(dirname "$0")/.."
[ -d stubs/socket/node_modules ] || npm ci --prefix stubs/socket --no-audit --no-fund
node stubs/socket/server.js --port 8702 &
socket=$!
python3 stubs/backend.py --port 8701 --state-dir target/stubs/backend &
backend=$!
bash stubs/mqtt/broker.sh target/stubs/backend &
broker=$!
trap 'kill $broker $backend $socket 2>/dev/null; wait $broker $backend $socket 2>/dev/null || true' EXIT
mvn -B -q test -Dtest=StartTest -Dsurefire.failIfNoSpecifiedTests=false 2>&1 | grep -E "^(Main screen|Drawer|Shows|Opens):" || true
ls target/screens/main.png
