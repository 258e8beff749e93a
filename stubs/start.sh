#!/usr/bin/env bash
# Stand-in servers for DrariTra (see stubs/server.py): makes the cert, JVM hosts file and truststore in
# target/stubs/, then (re)starts the stand-in HTTPS server on $STUBS_ADDR:443 (default 127.0.0.1) and
# waits until it answers. Another loopback address (127.0.0.2, ...) lets a second checkout run its own.
# Usage (from the repo root, as root): bash stubs/start.sh   -- idempotent.
set -euo pipefail
ADDR="${STUBS_ADDR:-127.0.0.1}"
ROOT="$(cd "$(dirname "${BASH_SOURCE[0]}")/.." && pwd)"
OUT="$ROOT/target/stubs"
mkdir -p "$OUT"
cd "$OUT"

if [ ! -s cert.pem ] || [ ! -s key.pem ]; then
  openssl req -x509 -newkey rsa:2048 -nodes -days 3650 -keyout key.pem -out cert.pem \
    -subj "/CN=snapmarket.example" \
    -addext "subjectAltName=DNS:snapmarket.example,DNS:app.example,DNS:voice-relay.example,DNS:dns.example,DNS:shop.example" \
    >/dev/null 2>&1
  rm -f truststore.p12
fi
if [ ! -s truststore.p12 ]; then
  keytool -importcert -noprompt -alias draritra-stubs -file cert.pem -keystore truststore.p12 \
    -storetype PKCS12 -storepass changeit >/dev/null 2>&1
fi
# jdk.net.hosts.file format; shop.example is left out on purpose (the app must find it over DoH).
echo "$ADDR snapmarket.example app.example voice-relay.example dns.example" > hosts

# Stop a previous stand-in: the one in server.pid, and any other "python3 stubs/server.py $ADDR" still
# holding the port (e.g. after "mvn clean" removed the pid file).
OLD="$(cat server.pid 2>/dev/null || true)"
for P in /proc/[0-9]*; do
  tr '\0' ' ' 2>/dev/null < "$P/cmdline" | grep -qE "(^|/)python3?[.0-9]* stubs/server\\.py ${ADDR//./\\.} ?\$" && OLD="$OLD ${P#/proc/}"
done
for OPID in $OLD; do
  if tr '\0' ' ' 2>/dev/null < "/proc/$OPID/cmdline" | grep -q 'stubs/server\.py'; then
    kill "$OPID" 2>/dev/null || true
    for _ in $(seq 50); do [ -e "/proc/$OPID" ] || break; sleep 0.1; done
    kill -9 "$OPID" 2>/dev/null || true
  fi
done
rm -f server.pid

cd "$ROOT"
STUBS_DIR="$OUT" setsid nohup python3 stubs/server.py "$ADDR" </dev/null >"$OUT/server.log" 2>&1 &
PID=$!
echo $PID > "$OUT/server.pid"

for _ in $(seq 100); do
  if kill -0 $PID 2>/dev/null && grep -q listening "$OUT/server.log" && ADDR="$ADDR" python3 - <<'EOF' 2>/dev/null
import socket, ssl
ctx = ssl.create_default_context(); ctx.check_hostname = False; ctx.verify_mode = ssl.CERT_NONE
with ctx.wrap_socket(socket.create_connection((__import__("os").environ["ADDR"], 443), timeout=2), server_hostname="snapmarket.example") as s:
    s.sendall(b"GET /profiles/api/app/photographers?limit=1 HTTP/1.1\r\nHost: snapmarket.example\r\nConnection: close\r\n\r\n")
    assert s.recv(64).startswith(b"HTTP/1.1 200")
EOF
  then
    echo "stand-in servers up (pid $PID, log $OUT/server.log)"
    exit 0
  fi
  kill -0 $PID 2>/dev/null || break
  sleep 0.2
done
echo "stand-in servers failed to start; log follows:" >&2
cat "$OUT/server.log" >&2
exit 1
