#!/usr/bin/env bash
# Points the stand-ins' host names at this machine for the test JVM: a hosts file for
# jdk.net.hosts.file, and a self-signed certificate naming every host, in a keystore for the
# stand-in server and in a trust store for the app. Nothing of it is committed.
set -euo pipefail
names=$(grep -v '^#' "$1" | xargs)
out=$2
rm -rf "$out"
mkdir -p "$out"
for n in $names; do echo "127.0.0.1 $n"; done > "$out/hosts"
san=$(printf 'dns:%s,' $names)
keytool -genkeypair -alias stand-in -keyalg RSA -keysize 2048 -validity 3650 -dname CN=stand-in \
  -ext "SAN=${san%,}" -keystore "$out/keystore.p12" -storetype PKCS12 -storepass stand-in -keypass stand-in
keytool -exportcert -alias stand-in -keystore "$out/keystore.p12" -storepass stand-in -file "$out/stand-in.cer"
keytool -importcert -noprompt -alias stand-in -file "$out/stand-in.cer" -keystore "$out/truststore.p12" \
  -storetype PKCS12 -storepass stand-in
