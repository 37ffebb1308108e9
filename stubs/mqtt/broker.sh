#!/usr/bin/env bash
# Stands in for: the MQTT push broker that the app's PushService connects to (ssl://<host_mqtt_broker>:8883,
# hosts.xml: 127.0.0.1). It is Debian's mosquitto (package mosquitto), run with stubs/mqtt/mosquitto.conf:
# TLS on 127.0.0.1:8883 with the broker certificate of the backend stub's push CA, and a client
# certificate from that CA required (the app's comes in mystore.bks through certificate_download;
# the backend stub publishes with its own, see backend_push.py).
# Usage: bash stubs/mqtt/broker.sh STATE_DIR [PORT]
#   STATE_DIR: the backend stub's --state-dir (its certs/ folder holds the CA); the CA and the broker
#   certificate are made there first if the backend has not made them yet; the broker keeps its sessions
#   there (mosquitto.db). Stop: SIGTERM / Ctrl-C.
set -euo pipefail
here="$(cd "$(dirname "$0")" && pwd)"
mkdir -p "$1"
state="$(cd "$1" && pwd)"
port="${2:-8883}"
python3 - "$here/.." "$state" <<'PY'
import sys
sys.path.insert(0, sys.argv[1])
import backend
backend.Backend(sys.argv[2], 8701, []).ca()
PY
sed -e "s#@STATE@#$state#g" -e "s#@CERTS@#$state/certs#g" -e "s#@PORT@#$port#g" "$here/mosquitto.conf" > "$state/mosquitto.conf"
exec mosquitto -c "$state/mosquitto.conf"
