#!/usr/bin/env bash
# Points the app's fixed server names at this machine for tests and the start (BUILD.md, "Servers on this machine"):
# makes, under target/gateway/ (or $1),
#   hosts           gateway.example and api.tracker-service.example -> 127.0.0.1, for -Djdk.net.hosts.file
#   keystore.p12    the gateway stand-in's self-signed certificate and key (SAN: both names)
#   truststore.p12  that certificate alone, for -Djavax.net.ssl.trustStore
# Both stores' password is changeit. The certificate is made once and kept.
set -euo pipefail
out=${1:-"$(dirname "$0")/../../target/gateway"}
mkdir -p "$out"
cd "$out"
# With a hosts file the JVM resolves names from it alone, so it names this machine too.
printf '127.0.0.1 localhost %s gateway.example api.tracker-service.example\n' "$(hostname)" > hosts
if [ ! -f keystore.p12 ] || [ ! -f truststore.p12 ]; then
  rm -f keystore.p12 truststore.p12 gateway.cer
  keytool -genkeypair -noprompt -alias gateway -keyalg RSA -keysize 2048 -validity 3650 -dname CN=gateway.example \
    -ext SAN=dns:gateway.example,dns:api.tracker-service.example \
    -keystore keystore.p12 -storetype PKCS12 -storepass changeit
  keytool -exportcert -alias gateway -keystore keystore.p12 -storepass changeit -file gateway.cer
  keytool -importcert -noprompt -alias gateway -file gateway.cer -keystore truststore.p12 -storetype PKCS12 -storepass changeit
fi
