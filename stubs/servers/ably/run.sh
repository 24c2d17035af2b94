#!/usr/bin/env bash
# Runs the Ably realtime stand-in (server.js) in the foreground on loopback, accepting the app's key (AblyToken of
# app/src/main/res/raw/awsconfiguration.json). Installs its npm packages on first use.
# port: 4580
set -euo pipefail
cd "$(dirname "$0")"
[ -d node_modules ] || npm ci --no-audit --no-fund
export ABLY_PORT=4580
export ABLY_KEY="${ABLY_KEY:-$(node -p 'require("../../../app/src/main/res/raw/awsconfiguration.json").AblyToken')}"
exec node server.js
