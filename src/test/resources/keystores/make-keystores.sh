#!/usr/bin/env bash
# Makes the keystores of the tests and the example with the JDK's keytool, every one with PASSWORD:
#   keystore.p12    node (RSA key, chain node <- root), self (self-signed RSA key), root (trusted)
#   truststore.p12  root (trusted)
#   encryption.p12  encryption (AES-256 secret key)
# Usage: make-keystores.sh FOLDER PASSWORD
set -eu
folder=$1 pass=$2
mkdir -p "$folder"
cd "$folder"
rm -f keystore.p12 truststore.p12 encryption.p12
tmp=$(mktemp -d)
trap 'rm -rf "$tmp"' EXIT
kt() { keytool -storetype PKCS12 -storepass "$pass" "$@"; }
kt -genkeypair -keystore "$tmp/root.p12" -alias root -keyalg RSA -dname CN=Root -ext bc:c -validity 3650
kt -exportcert -keystore "$tmp/root.p12" -alias root -file "$tmp/root.cer"
kt -genkeypair -keystore keystore.p12 -alias node -keyalg RSA -dname CN=Node -validity 3650
kt -certreq -keystore keystore.p12 -alias node | kt -gencert -keystore "$tmp/root.p12" -alias root -validity 3650 > "$tmp/node.cer"
kt -importcert -keystore keystore.p12 -alias root -file "$tmp/root.cer" -noprompt
kt -importcert -keystore keystore.p12 -alias node -file "$tmp/node.cer"
kt -genkeypair -keystore keystore.p12 -alias self -keyalg RSA -dname CN=Self -validity 3650
kt -importcert -keystore truststore.p12 -alias root -file "$tmp/root.cer" -noprompt
kt -genseckey -keystore encryption.p12 -alias encryption -keyalg AES -keysize 256
