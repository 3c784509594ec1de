#!/usr/bin/env bash
# Stand-in: starts the local replacement of the app's remote HTTPS server (stub.server.StubServer)
# on https://127.0.0.1:443, serving the API hosts and the site list host api.sites.example.
#
# Usage (from any folder; needs root for port 443):  bash stubs/server/start.sh
# Idempotent: exits 0 at once if something already answers on 127.0.0.1:443. Otherwise it builds
# the server when target/classes is missing or older than the sources, makes the key store
# target/stub.p12 and the trust store target/trust.p12 (PKCS12, password changeit) when missing,
# starts the server in the background (log: target/server.log) and waits up to 60 s for the port.
# The app's JVM then needs -Djdk.net.hosts.file=<this folder>/hosts
# -Djavax.net.ssl.trustStore=<this folder>/target/trust.p12 -Djavax.net.ssl.trustStorePassword=changeit.
# Stop it with: pkill -f stub.server.StubServer
set -euo pipefail
DIR="$(cd "$(dirname "${BASH_SOURCE[0]}")" && pwd)"
T="$DIR/target"
MAIN=stub.server.StubServer

answers() { timeout 2 bash -c 'exec 3<>/dev/tcp/127.0.0.1/443' 2>/dev/null; }

answers && exit 0
mkdir -p "$T"
exec 9>"$T/start.lock"
flock 9
answers && exit 0

STAMP="$T/classes/stub/server/StubServer.class"
if [ ! -f "$STAMP" ] || [ -n "$(find "$DIR/src" "$DIR/pom.xml" -newer "$STAMP" -print -quit)" ]; then
  mvn -q -B -f "$DIR/pom.xml" package
  touch "$STAMP"
fi

if [ ! -f "$T/stub.p12" ]; then
  rm -f "$T/trust.p12" "$T/stub.crt"
  keytool -genkeypair -alias stub -keyalg RSA -keysize 2048 -validity 3650 -dname CN=localhost \
    -ext SAN=dns:api.sites.example,dns:localhost,ip:127.0.0.1 \
    -keystore "$T/stub.p12" -storetype PKCS12 -storepass changeit -keypass changeit
fi
if [ ! -f "$T/trust.p12" ]; then
  keytool -exportcert -rfc -alias stub -keystore "$T/stub.p12" -storepass changeit -file "$T/stub.crt"
  keytool -importcert -noprompt -alias stub -file "$T/stub.crt" \
    -keystore "$T/trust.p12" -storetype PKCS12 -storepass changeit
fi

nohup java -Djava.awt.headless=true -cp "$T/classes:$T/lib/*" "$MAIN" "$DIR" >>"$T/server.log" 2>&1 9>&- &
PID=$!
for _ in $(seq 1 120); do
  answers && exit 0
  kill -0 "$PID" 2>/dev/null || { echo "stub server exited; see $T/server.log" >&2; exit 1; }
  sleep 0.5
done
echo "stub server did not open port 443 within 60 s; see $T/server.log" >&2
exit 1
