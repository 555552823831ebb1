#!/usr/bin/env bash
# Builds the app and runs its tests against the local Parse Server, which it starts and stops.
set -euo pipefail
cd "$(dirname "$0")/.."
bash server/up.sh
trap 'bash server/down.sh' EXIT
mvn -B -ntp test "$@"
