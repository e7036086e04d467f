#!/usr/bin/env bash
# Creates the self-signed PKCS12 keystore (alias "cima", password "changeit") used by the local
# CIMA stand-in server (stubs/cima/CimaServer.java). Usage: bash stubs/cima/make-cert.sh target/cima.p12
set -euo pipefail
out="${1:?usage: make-cert.sh <keystore.p12>}"
if [ -e "$out" ]; then exit 0; fi
mkdir -p "$(dirname "$out")"
keytool -genkeypair -alias cima -keyalg RSA -keysize 2048 -dname CN=cima.aemps.es \
  -ext SAN=dns:cima.aemps.es -validity 3650 -storetype PKCS12 -keystore "$out" \
  -storepass changeit -keypass changeit -noprompt
