#!/bin/bash
# Stand-in for the app's backend and the salary portal (portal.PortalServer starts both): compiles stubs/server with javac and starts it in the background,
# HTTP on port 80 and HTTPS on 443 of the loopback address (BACKEND_HTTP_PORT / BACKEND_HTTPS_PORT change them).
# Usage: stubs/run.sh        start (waits until it answers)
#        stubs/run.sh stop   stop the server this script started
#        stubs/run.sh push N the editors send news item N as a push to the "news" topic (delivered by the launcher)
#        stubs/run.sh personale U_ID "title" "text"  the editors send their personal message to user U_ID's device
set -e
DIR=$(cd "$(dirname "$0")" && pwd)
OUT=$(dirname "$DIR")/target/stubs-server
PIDFILE=$OUT/server.pid
HTTP_PORT=${BACKEND_HTTP_PORT:-80}
HTTPS_PORT=${BACKEND_HTTPS_PORT:-443}

if [ "$1" = stop ]; then
    if [ -f "$PIDFILE" ] && kill "$(cat "$PIDFILE")" 2>/dev/null; then echo "Backend stand-in stopped."; else echo "Backend stand-in not running."; fi
    rm -f "$PIDFILE"
    exit 0
fi
if [ "$1" = push ]; then
    curl -sS "http://localhost:$HTTP_PORT/push/news?id=$2"; echo
    exit 0
fi
if [ "$1" = personale ]; then
    curl -sS -G "http://localhost:$HTTP_PORT/push/personale" --data-urlencode "uid=$2" --data-urlencode "title=$3" --data-urlencode "body=$4"; echo
    exit 0
fi
if [ -f "$PIDFILE" ] && kill -0 "$(cat "$PIDFILE")" 2>/dev/null; then
    echo "Backend stand-in already running (pid $(cat "$PIDFILE"))."
    exit 0
fi

mkdir -p "$OUT/classes"
javac -encoding UTF-8 -d "$OUT/classes" $(find "$DIR/server" -name '*.java')
nohup java -Dbackend.seed="$DIR/server/seed.txt" -Dbackend.keystore="$DIR/tls/server.p12" \
    -Dbackend.http.port="$HTTP_PORT" -Dbackend.https.port="$HTTPS_PORT" -Dportal.accounts="$DIR/server/portal/accounts.txt" \
    -cp "$OUT/classes" portal.PortalServer > "$OUT/server.log" 2>&1 &
echo $! > "$PIDFILE"

for i in $(seq 1 50); do
    if (exec 3<>"/dev/tcp/localhost/$HTTP_PORT") 2>/dev/null; then
        echo "Backend stand-in (pid $(cat "$PIDFILE")) listening on http://localhost:$HTTP_PORT and https://localhost:$HTTPS_PORT"
        echo "Hosts: app.example files.example chat-files.example link.example and the portal's (see stubs/hosts); log: $OUT/server.log"
        exit 0
    fi
    if ! kill -0 "$(cat "$PIDFILE")" 2>/dev/null; then break; fi
    sleep 0.2
done
echo "Backend stand-in did not start:" >&2
cat "$OUT/server.log" >&2
rm -f "$PIDFILE"
exit 1
