#!/usr/bin/env bash
# Stops what stubs/start.sh started (by the pids it wrote).
RUN="${STUB_DIR:-/tmp/stubs-run}"
for p in backend prosody; do
  f="$RUN/$p.pid"
  [ -f "$f" ] || continue
  pid="$(cat "$f")"
  if kill -0 "$pid" 2>/dev/null; then
    kill "$pid"
    for i in $(seq 1 20); do kill -0 "$pid" 2>/dev/null || break; sleep 0.25; done
    kill -0 "$pid" 2>/dev/null && kill -9 "$pid"
  fi
  rm -f "$f"
done
