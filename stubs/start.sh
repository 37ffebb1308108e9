#!/usr/bin/env bash
# The program's start (README): starts the backend stub on this machine, then launches the app's
# launcher activity (SplashScreenActivity) under Robolectric, follows it to the main screen, prints
# what the screen shows and saves a screenshot as target/screens/main.png. Stops the stub at the end.
set -euo pipefail
cd "$(dirname "$0")/.."
python3 stubs/backend.py --port 8701 --state-dir target/stubs/backend &
backend=$!
trap 'kill $backend 2>/dev/null; wait $backend 2>/dev/null || true' EXIT
mvn -B -q test -Dtest=StartTest -Dsurefire.failIfNoSpecifiedTests=false 2>&1 | grep -E "^(Main screen|Drawer|Shows|Opens):" || true
ls target/screens/main.png
