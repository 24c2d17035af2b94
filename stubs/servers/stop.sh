#!/usr/bin/env bash
# Stops the stand-ins start.sh started.
cd "$(dirname "$0")"
for p in .run/*.pid; do [ -f "$p" ] && { pkill -P "$(cat "$p")" 2>/dev/null; kill "$(cat "$p")" 2>/dev/null; rm -f "$p"; }; done
true
