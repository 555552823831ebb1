#!/usr/bin/env bash
# Starts the app in its host here, Robolectric: boots BraraTorApplication, opens MainActivity,
# prints the screen it routes to and saves a screenshot under target/screens/.
set -euo pipefail
cd "$(dirname "$0")/.."
bash server/up.sh
trap 'bash server/down.sh' EXIT
mvn -B -ntp -q test -Dtest=Launcher -Dsurefire.failIfNoSpecifiedTests=false
