#!/bin/bash
# Starts the stand-in backend (parse-server + maps service on 127.0.0.1:1337, see index.js) and
# seeds it. Idempotent: installs, creates and starts only what is missing, then leaves it running.
set -e
cd "$(dirname "$0")"

DB_NAME=pogo
DB_USER=parse
DB_PASSWORD=parse
export DATABASE_URI="postgres://$DB_USER:$DB_PASSWORD@127.0.0.1:5432/$DB_NAME"
export PARSE_MASTER_KEY="${PARSE_MASTER_KEY:-pogo-master-key}"

# npm ci writes node_modules/.package-lock.json; a newer package-lock.json means it is stale.
if [ ! -f node_modules/.package-lock.json ] || [ package-lock.json -nt node_modules/.package-lock.json ]; then
    npm ci --no-audit --no-fund
fi

if ! pg_isready -q -h 127.0.0.1 -p 5432; then
    pg_ctlcluster 15 main start
    for i in $(seq 1 30); do pg_isready -q -h 127.0.0.1 -p 5432 && break; sleep 1; done
fi

runuser -u postgres -- psql -q -X -v ON_ERROR_STOP=1 -v db="$DB_NAME" -v role="$DB_USER" -v pw="$DB_PASSWORD" <<'SQL'
SELECT NOT EXISTS (SELECT 1 FROM pg_roles WHERE rolname = :'role') AS need_role \gset
\if :need_role
CREATE ROLE :"role" LOGIN PASSWORD :'pw';
\endif
SELECT NOT EXISTS (SELECT 1 FROM pg_database WHERE datname = :'db') AS need_db \gset
\if :need_db
CREATE DATABASE :"db" OWNER :"role";
\endif
\c :"db"
SET client_min_messages TO warning;
CREATE EXTENSION IF NOT EXISTS postgis;
SQL

if ! curl -sf http://127.0.0.1:1337/parse/health > /dev/null; then
    setsid nohup node index.js >> server.log 2>&1 < /dev/null &
    echo $! > server.pid
    for i in $(seq 1 60); do
        curl -sf http://127.0.0.1:1337/parse/health > /dev/null && break
        if ! kill -0 "$(cat server.pid)" 2> /dev/null; then
            echo "The server stopped; see stubs/server/server.log" >&2
            tail -20 server.log >&2
            exit 1
        fi
        sleep 1
    done
    curl -sf http://127.0.0.1:1337/parse/health > /dev/null
fi

node seed.js
