#!/usr/bin/env bash
# Stands in for the app's Amazon Cognito user pool: cognito-local (npm) over TLS, with the app's pool and app client
# (see start.js). Data (users, their sign-up and attribute codes) in stubs/servers/.run/cognito/.cognito/db/<PoolId>.json.
# port: 9229
set -euo pipefail
cd "$(dirname "$0")"
[ -d node_modules/cognito-local ] || npm ci --no-audit --no-fund
tls=$(bash ../tls.sh)
exec node start.js "$tls"
