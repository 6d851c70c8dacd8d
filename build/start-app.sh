#!/usr/bin/env bash
# The start: the stand-ins in stubs/, then SleeplessApp and MainActivity under Robolectric (the app's
# host here), pointed at them; prints what the first screen shows and writes target/start-screen.png.
set -uo pipefail
cd "$(dirname "$0")/.."
bash build/test.sh -Dtest=StartApp -Dsurefire.failIfNoSpecifiedTests=false -Dtest.redirect=false -Ddownloads.fork.skip=true \
  "$@"
