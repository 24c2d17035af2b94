#!/usr/bin/env bash
# Stands in for Amazon SNS: a small node server (server.js, no npm packages) for Publish, on 127.0.0.1 over TLS (see ../tls.sh).
# port: 4575
set -euo pipefail
cd "$(dirname "$0")"
export STANDIN_TLS_DIR="$(bash ../tls.sh)"
exec node server.js
