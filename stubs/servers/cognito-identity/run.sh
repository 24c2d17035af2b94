#!/usr/bin/env bash
# Stands in for Amazon Cognito Identity (identity pool) for AWSMobileClient's credentials: server.js over TLS.
# port: 9230
set -euo pipefail
cd "$(dirname "$0")"
tls=$(bash ../tls.sh)
exec node server.js "$tls"
