#!/usr/bin/env bash
# Plays the host's part against a running plug-in (mvn jetty:run) and RA stand-in (see the README):
# a connectivity test, then one Run Deployment task executed until it is no longer running.
set -euo pipefail
PLUGIN=${PLUGIN:-http://localhost:8080}
ENDPOINT='{"url":"'${RA_URL:-http://localhost:8090}'","username":"ra-admin","password":"ra-secret"}'
TASK='{"application":"Payments","environment":"Testing","project":"Payments Core","deploymentPlan":"Weekly Release","build":"1.1.0","deployment":"weekly-42"}'

post() { curl -sS -X POST -H 'Content-Type: application/json' "$PLUGIN/$1" -d "$2"; }

echo "Connectivity test:"
post connectivity-test "$ENDPOINT" | jq .

context='{}'
while :; do
    result=$(post tasks/run-deployment/execute \
        "{\"endPointProperties\":$ENDPOINT,\"taskProperties\":$TASK,\"executionContext\":$context}")
    echo "$result" | jq -c '{status, title, progress, description}'
    [ "$(echo "$result" | jq -r .status)" = RUNNING ] || break
    context=$(echo "$result" | jq -c .executionContext)
    sleep 1
done
