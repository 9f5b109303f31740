#!/bin/bash
# Starts PostgreSQL and the Parse server (http://127.0.0.1:1337/parse); log in server/parse-server.log.
cd "$(dirname "$0")"
HEALTH=http://127.0.0.1:1337/parse/health
curl -sf "$HEALTH" >/dev/null && exit 0
pg_lsclusters -h | while read -r ver name port status rest; do
	[ "$status" = online ] || pg_ctlcluster "$ver" "$name" start
done
runuser -u postgres -- psql -tAc "SELECT 1 FROM pg_roles WHERE rolname='calleria'" | grep -q 1 ||
	runuser -u postgres -- psql -c "CREATE ROLE calleria LOGIN PASSWORD 'calleria'"
runuser -u postgres -- psql -tAc "SELECT 1 FROM pg_database WHERE datname='calleria'" | grep -q 1 ||
	runuser -u postgres -- createdb -O calleria calleria
[ -d node_modules ] || npm ci
nohup node_modules/.bin/parse-server config.json > parse-server.log 2>&1 &
for i in $(seq 90); do
	curl -sf "$HEALTH" >/dev/null && exit 0
	sleep 1
done
echo "Parse server did not answer $HEALTH; see $PWD/parse-server.log" >&2
exit 1
