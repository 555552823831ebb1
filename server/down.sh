#!/usr/bin/env bash
# Stops what up.sh started: Parse Server (pid in run/) and the PostgreSQL cluster in data/pg.
set -uo pipefail

cd "$(dirname "$0")"
SERVER=$(pwd)
PGBIN=/usr/lib/postgresql/15/bin
PGDATA=$SERVER/data/pg

PID=$(cat run/parse-server.pid 2>/dev/null || true)
if [ -n "$PID" ] && grep -qs index.js "/proc/$PID/cmdline"; then
  kill "$PID"
  for _ in $(seq 30); do kill -0 "$PID" 2>/dev/null || break; sleep 1; done
  kill -9 "$PID" 2>/dev/null || true
fi
rm -f run/parse-server.pid

if [ -f "$PGDATA/PG_VERSION" ] &&
   (cd / && runuser -u postgres -- "$PGBIN/pg_ctl" -D "$PGDATA" status >/dev/null 2>&1); then
  (cd / && runuser -u postgres -- "$PGBIN/pg_ctl" -D "$PGDATA" -m fast -w stop >/dev/null)
fi
echo "backend down"
