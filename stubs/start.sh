#!/usr/bin/env bash
# Starts the app here: the servers (stubs/servers.sh), then the example under Robolectric that
# plays React Native's part and calls Kapture.openChat, then stops the servers.
#   stubs/start.sh [customerCode [supportKey [encryptionKey]]]
set -euo pipefail
cd "$(dirname "$0")/.."
trap 'stubs/servers.sh stop' EXIT
stubs/servers.sh start
mkdir -p target
if ! mvn -B test -Dtest=KaptureExample -Dsurefire.failIfNoSpecifiedTests=false \
  -Dkapture.customerCode="${1:-alice}" -Dkapture.supportKey="${2:-demo-support-key}" \
  -Dkapture.encryptionKey="${3:-demo-encryption-key}" > target/kapture-start.log 2>&1; then
  tail -40 target/kapture-start.log
  exit 1
fi
grep -o 'kapture: .*' target/kapture-start.log
