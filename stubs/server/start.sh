#!/usr/bin/env bash
# Starts the stand-in for the app's backend (for local runs and tests), in the background,
# on 127.0.0.1:443 (TLS) and 127.0.0.1:80 (plain http). Run from anywhere, e.g. from the repo root:
#   bash stubs/server/start.sh
# Builds the jar if needed, makes a self-signed certificate for every backend host name
# (target/server.p12) and a truststore for the app's JVM (target/truststore.jks, password changeit;
# PEM copy for curl: target/server.pem), then waits until port 443 answers.
# Output: target/server.log; pid: target/server.pid. Stop with: bash stubs/server/stop.sh
set -euo pipefail
DIR="$(cd "$(dirname "${BASH_SOURCE[0]}")" && pwd)"
T="$DIR/target"
PASS=changeit
HOSTS=(www.api-host.example www.app-host.example www.app-server.example www.app.example
       www.poetry-app.example www.poetry-service.example www.poetryapp.example
       www.sample-host.example www.verses-site.example app.example)
JAR="$T/meupoema-stub-server.jar"

if [[ -f "$T/server.pid" ]] && kill -0 "$(cat "$T/server.pid")" 2>/dev/null; then
  echo "stub server already running (pid $(cat "$T/server.pid"))"
  exit 0
fi

if [[ ! -f "$JAR" ]] || [[ -n "$(find "$DIR/src" "$DIR/pom.xml" -newer "$JAR" -print -quit)" ]]; then
  echo "building stub server..."
  mvn -B -q -f "$DIR/pom.xml" package
fi

mkdir -p "$T"
if [[ ! -f "$T/server.p12" || ! -f "$T/truststore.jks" ]]; then
  rm -f "$T/server.p12" "$T/truststore.jks" "$T/server.pem"
  SAN=$(printf 'dns:%s,' "${HOSTS[@]}"); SAN="${SAN%,}"
  keytool -genkeypair -alias server -keyalg RSA -keysize 2048 -validity 3650 \
    -dname "CN=app.example, O=stub server" -ext "SAN=$SAN" \
    -keystore "$T/server.p12" -storetype PKCS12 -storepass "$PASS" -keypass "$PASS" 2>/dev/null
  keytool -exportcert -rfc -alias server -keystore "$T/server.p12" -storepass "$PASS" -file "$T/server.pem" 2>/dev/null
  keytool -importcert -noprompt -alias meupoema-stub -file "$T/server.pem" \
    -keystore "$T/truststore.jks" -storetype JKS -storepass "$PASS" 2>/dev/null
fi

setsid nohup java -Dstub.keystore="$T/server.p12" -Dstub.storepass="$PASS" \
  -Dstub.bind=127.0.0.1 -Dstub.https=443 -Dstub.http=80 \
  -jar "$JAR" >"$T/server.log" 2>&1 </dev/null &
echo $! >"$T/server.pid"

for _ in $(seq 1 150); do
  if (exec 3<>/dev/tcp/127.0.0.1/443) 2>/dev/null; then
    echo "stub server up (pid $(cat "$T/server.pid")); truststore: $T/truststore.jks (password $PASS)"
    exit 0
  fi
  if ! kill -0 "$(cat "$T/server.pid")" 2>/dev/null; then
    echo "stub server failed to start; see $T/server.log:" >&2
    tail -n 20 "$T/server.log" >&2
    rm -f "$T/server.pid"
    exit 1
  fi
  sleep 0.2
done
echo "stub server did not answer on 127.0.0.1:443 in time; see $T/server.log" >&2
exit 1
