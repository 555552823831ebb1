#!/usr/bin/env bash
# Brings the app's backend up: its own PostgreSQL 15 cluster (data/pg, run as the postgres user,
# 127.0.0.1:5433, trust auth, no socket) with a database "parse" that has PostGIS, then Parse Server
# (index.js) at http://127.0.0.1:1337/parse, in the background. Idempotent; run as root.
# Needs the Debian packages postgresql (15) and postgresql-15-postgis-3, and Node.js 20.
# Logs and pids: run/. Mail stand-in log: run/mail.log. Stop: down.sh.
# Fresh data: down.sh && rm -rf data && up.sh.
set -euo pipefail

cd "$(dirname "$0")"
SERVER=$(pwd)
PGBIN=/usr/lib/postgresql/15/bin
PGDATA=$SERVER/data/pg
PGPORT=5433
RUN=$SERVER/run
mkdir -p "$RUN" "$SERVER/data"

as_postgres() { (cd / && runuser -u postgres -- "$@"); }
psql_su() { as_postgres "$PGBIN/psql" -h 127.0.0.1 -p "$PGPORT" -U postgres -v ON_ERROR_STOP=1 -qtA "$@"; }

# PostgreSQL
if [ ! -f "$PGDATA/PG_VERSION" ]; then
  rm -rf "$PGDATA"
  mkdir -p "$PGDATA"
  chown postgres:postgres "$PGDATA"
  chmod 700 "$PGDATA"
  if ! as_postgres test -w "$PGDATA"; then
    echo "up.sh: the postgres user cannot reach $PGDATA (a parent folder is not o+x)" >&2
    exit 1
  fi
  as_postgres "$PGBIN/initdb" -D "$PGDATA" -U postgres --auth=trust -E UTF8 --locale=C.UTF-8 >"$RUN/initdb.log"
fi
touch "$RUN/postgres.log"
chown postgres:postgres "$RUN/postgres.log"
if ! as_postgres "$PGBIN/pg_ctl" -D "$PGDATA" status >/dev/null 2>&1; then
  as_postgres "$PGBIN/pg_ctl" -D "$PGDATA" -l "$RUN/postgres.log" -w -t 60 \
    -o "-p $PGPORT -c listen_addresses=127.0.0.1 -c unix_socket_directories=''" start >/dev/null ||
    { tail -n 20 "$RUN/postgres.log" >&2; exit 1; }
fi
if [ "$(psql_su -d postgres -c "SELECT 1 FROM pg_roles WHERE rolname = 'parse'")" != 1 ]; then
  psql_su -d postgres -c "CREATE ROLE parse LOGIN"
fi
if [ "$(psql_su -d postgres -c "SELECT 1 FROM pg_database WHERE datname = 'parse'")" != 1 ]; then
  psql_su -d postgres -c "CREATE DATABASE parse OWNER parse"
fi
psql_su -d parse -c "SET client_min_messages = warning; CREATE EXTENSION IF NOT EXISTS postgis"

# Parse Server
[ -d node_modules ] || npm ci --no-audit --no-fund

health() {
  node -e 'fetch("http://127.0.0.1:1337/parse/health", { signal: AbortSignal.timeout(5000) })
    .then((r) => r.json()).then((b) => process.exit(b.status === "ok" ? 0 : 1), () => process.exit(1))'
}
ours() { [ -n "$1" ] && grep -qs index.js "/proc/$1/cmdline"; }

PID=$(cat "$RUN/parse-server.pid" 2>/dev/null || true)
if ! ours "$PID"; then
  nohup node index.js >"$RUN/parse-server.log" 2>&1 </dev/null &
  PID=$!
  echo "$PID" >"$RUN/parse-server.pid"
fi

deadline=$((SECONDS + 120))
while [ "$SECONDS" -lt "$deadline" ]; do
  if health && grep -qs "parse-server up at" "$RUN/parse-server.log"; then
    echo "parse-server up at http://127.0.0.1:1337/parse (pid $PID)"
    exit 0
  fi
  ours "$PID" || break
  sleep 1
done
echo "up.sh: parse-server did not become healthy; last lines of $RUN/parse-server.log:" >&2
tail -n 40 "$RUN/parse-server.log" >&2
kill "$PID" 2>/dev/null || true
rm -f "$RUN/parse-server.pid"
exit 1
