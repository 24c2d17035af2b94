#!/usr/bin/env bash
# Stands in for the SNTP time source the app's setting "NtpServer" (awsconfiguration.json) names: a small node server
# (server.js, no npm packages) on 127.0.0.1:123/udp (UDP: start.sh does not wait for it).
set -euo pipefail
cd "$(dirname "$0")"
exec node server.js
