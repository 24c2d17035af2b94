#!/usr/bin/env bash
# Stands in for the public TLS certificates of the AWS endpoints: makes (once) a self-signed certificate for 127.0.0.1 that the
# TLS stand-ins (dynamodb, cognito, cognito-identity, sns) serve, and a JVM trust store (the JDK's CA certificates plus this one) for the app's test run:
#   -Djavax.net.ssl.trustStore=stubs/servers/.run/tls/truststore.p12 -Djavax.net.ssl.trustStorePassword=changeit
# Prints the folder. Safe to run from several run.sh at once.
set -euo pipefail
dir="$(cd "$(dirname "$0")" && pwd)/.run/tls"
mkdir -p "$(dirname "$dir")"
until mkdir "$dir.lock" 2>/dev/null; do sleep 0.1; done
trap 'rmdir "$dir.lock"' EXIT
if [ ! -s "$dir/truststore.p12" ]; then
  mkdir -p "$dir"
  openssl req -x509 -newkey rsa:2048 -nodes -days 3650 -subj "/CN=127.0.0.1" \
    -addext "subjectAltName=IP:127.0.0.1,DNS:localhost" \
    -keyout "$dir/standin-key.pem" -out "$dir/standin-cert.pem" 2>/dev/null
  java_home=$(java -XshowSettings:properties -version 2>&1 | awk -F' = ' '/java.home/ {print $2}')
  keytool -importkeystore -noprompt -srckeystore "$java_home/lib/security/cacerts" -srcstorepass changeit \
    -destkeystore "$dir/truststore.tmp.p12" -deststoretype PKCS12 -deststorepass changeit >/dev/null 2>&1
  keytool -importcert -noprompt -alias parvel-standin -file "$dir/standin-cert.pem" \
    -keystore "$dir/truststore.tmp.p12" -storetype PKCS12 -storepass changeit >/dev/null
  mv "$dir/truststore.tmp.p12" "$dir/truststore.p12"
fi
echo "$dir"
