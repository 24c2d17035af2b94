#!/usr/bin/env bash
# Starts every local server stand-in of stubs/servers/ on loopback: each folder's run.sh (installs its npm packages on first
# use, then runs its server in the foreground). Logs and pids go to stubs/servers/.run/. Stop them with stop.sh.
set -euo pipefail
cd "$(dirname "$0")"
mkdir -p .run
for run in */run.sh; do
  name=$(dirname "$run")
  [ -f ".run/$name.pid" ] && kill -0 "$(cat ".run/$name.pid")" 2>/dev/null && continue
  (cd "$name" && exec bash run.sh) > ".run/$name.log" 2>&1 &
  echo $! > ".run/$name.pid"
done
# each run.sh names its port(s) on a line "# port: N"
for port in $(grep -ho '^# port: [0-9]*' */run.sh | awk '{print $3}'); do
  for i in $(seq 1 900); do (echo > /dev/tcp/127.0.0.1/$port) 2>/dev/null && break; sleep 0.2; done
  (echo > /dev/tcp/127.0.0.1/$port) 2>/dev/null || { echo "stand-in on port $port did not start; see stubs/servers/.run/" >&2; exit 1; }
done
echo "stand-ins up: $(ls */run.sh | xargs -n1 dirname | paste -sd' ' -)"
