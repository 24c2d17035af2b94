#!/usr/bin/env bash
# Stands in for Amazon S3: s3rver (server.js) on 127.0.0.1 with the app's QoS bucket; objects in ../.run/s3-data.
# port: 4569
set -euo pipefail
cd "$(dirname "$0")"
[ -d node_modules/s3rver ] || npm ci --no-audit --no-fund
exec node server.js
