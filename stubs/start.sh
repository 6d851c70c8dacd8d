#!/usr/bin/env bash
# Starts the stand-ins: the app's backend (stubs/backend, Ktor) and its live-chat server (Debian's
# prosody, config in stubs/prosody). Usage: stubs/start.sh [--port P] [--seed FILE]
# Env: STUB_DIR (run folder, default /tmp/stubs-run), STUB_XMPP_PORT (prosody BOSH port, default 5280).
set -euo pipefail
HERE="$(cd "$(dirname "${BASH_SOURCE[0]}")" && pwd)"
PORT="${STUB_PORT:-8077}"; SEED="$HERE/seed.json"
while [ $# -gt 0 ]; do
  case "$1" in
    --port) PORT="$2"; shift 2 ;;
    --seed) SEED="$(cd "$(dirname "$2")" && pwd)/$(basename "$2")"; shift 2 ;;
    *) echo "usage: $0 [--port P] [--seed FILE]" >&2; exit 2 ;;
  esac
done
RUN="${STUB_DIR:-/tmp/stubs-run}"; XPORT="${STUB_XMPP_PORT:-5280}"
JAR="$HERE/backend/target/stub-backend.jar"

"$HERE/stop.sh" >/dev/null 2>&1 || true

# Tools from Debian's packages (root on these machines).
if ! command -v ffmpeg >/dev/null || ! command -v prosody >/dev/null; then
  echo "installing ffmpeg and prosody..." >&2
  (apt-get update -q && DEBIAN_FRONTEND=noninteractive apt-get install -y -q ffmpeg prosody) >"$RUN.apt.log" 2>&1 \
    || { echo "apt-get failed, see $RUN.apt.log" >&2; exit 1; }
fi

# Build the backend when its jar is missing or older than its sources.
if [ ! -f "$JAR" ] || [ -n "$(find "$HERE/backend/src" "$HERE/backend/pom.xml" -newer "$JAR" -print -quit)" ]; then
  echo "building the stand-in backend..." >&2
  (cd "$HERE/backend" && { mvn -q -B -o package >"$RUN.build.log" 2>&1 || mvn -q -B package >"$RUN.build.log" 2>&1; }) \
    || { echo "backend build failed, see $RUN.build.log" >&2; exit 1; }
fi

mkdir -p "$RUN/prosody" "$RUN/data"
# The seed's app release: no real build of the app is published here, so a stand-in file (a zip
# holding the seed) is made beside the seed when it is missing.
python3 - "$SEED" <<'PY'
import json, os, sys, zipfile
seed = sys.argv[1]
rel = (json.load(open(seed)).get("release") or {}).get("file")
if rel:
    path = rel if os.path.isabs(rel) else os.path.join(os.path.dirname(os.path.abspath(seed)), rel)
    if not os.path.isfile(path):
        os.makedirs(os.path.dirname(path), exist_ok=True)
        with zipfile.ZipFile(path, "w") as z: z.write(seed, "stand-in-release.json")
PY
rm -rf "$RUN/prosody"/* 
export STUB_PROSODY_DATA="$RUN/prosody" STUB_PROSODY_HTTP="$XPORT"
CFG="$HERE/prosody/prosody.cfg.lua"

setsid prosody --config "$CFG" -F >"$RUN/prosody.log" 2>&1 < /dev/null &
echo $! > "$RUN/prosody.pid"
setsid java -Xmx384m -jar "$JAR" --port "$PORT" --seed "$SEED" --data "$RUN/data" \
  --bosh "http://127.0.0.1:$XPORT/http-bind" --xmpp-domain localhost --prosody-config "$CFG" \
  >"$RUN/backend.log" 2>&1 < /dev/null &
echo $! > "$RUN/backend.pid"

up() { curl -s -o /dev/null -m 2 "$1"; }
for i in $(seq 1 120); do
  if up "http://127.0.0.1:$PORT/api/mobile/v1/community" && up "http://127.0.0.1:$XPORT/http-bind"; then
    echo "http://127.0.0.1:$PORT"
    exit 0
  fi
  for p in prosody backend; do
    kill -0 "$(cat "$RUN/$p.pid")" 2>/dev/null || { echo "$p exited, see $RUN/$p.log" >&2; tail -20 "$RUN/$p.log" >&2; "$HERE/stop.sh"; exit 1; }
  done
  sleep 0.5
done
echo "the stand-ins did not answer in time; logs in $RUN" >&2
"$HERE/stop.sh"; exit 1
