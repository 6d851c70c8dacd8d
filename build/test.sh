#!/usr/bin/env bash
# The build-and-test command: starts the stand-ins in stubs/, runs `mvn test` against them, stops them.
set -uo pipefail
cd "$(dirname "$0")/.."
PORT=${SLEEPLESS_PORT:-8077}
bash stubs/start.sh --port "$PORT" >/tmp/sleepless-stubs.log 2>&1 || { cat /tmp/sleepless-stubs.log; exit 1; }
trap 'bash stubs/stop.sh >/dev/null 2>&1' EXIT
mvn -B ${MVN_OPTS:-} test -Dsleepless.baseUrl="http://127.0.0.1:$PORT" "$@"
