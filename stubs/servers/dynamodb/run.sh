#!/usr/bin/env bash
# Stands in for Amazon DynamoDB: dynalite on 127.0.0.1 (TLS, see ../tls.sh) with the tables of schema.json.
# port: 4567
set -euo pipefail
cd "$(dirname "$0")"
[ -d node_modules/dynalite ] || npm ci --no-audit --no-fund
export STANDIN_TLS_DIR="$(bash ../tls.sh)"
exec node server.js
