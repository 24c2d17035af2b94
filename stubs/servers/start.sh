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
# each run.sh names its port(s) on a line "# port: N"; a stand-in that exits before listening fails the start
for run in */run.sh; do
  name=$(dirname "$run")
  for port in $(grep -o '^# port: [0-9]*' "$run" | awk '{print $3}'); do
    until (echo > "/dev/tcp/127.0.0.1/$port") 2>/dev/null; do
      kill -0 "$(cat ".run/$name.pid")" 2>/dev/null || { echo "stand-in $name did not start; see stubs/servers/.run/$name.log" >&2; tail -5 ".run/$name.log" >&2; exit 1; }
      [ "$SECONDS" -lt 600 ] || { echo "stand-in $name is not listening on $port after 10 minutes" >&2; exit 1; }
      sleep 0.2
    done
  done
done
echo "stand-ins up: $(ls */run.sh | xargs -n1 dirname | paste -sd' ' -)"
