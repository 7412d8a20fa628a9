#!/usr/bin/env bash
# Prepares stubs/server: compiles it into target/server-classes and makes its TLS key pair
# (a SAN for every name in stubs/hosts) and the trust store the app's JVM uses (target/tls).
# With "start" it also runs the server in the foreground (the build runs it in the background);
# with "wait ADDRESS" it only waits, at most 60 s, until the server listens there.
set -euo pipefail
cd "$(dirname "$0")/.."
if [ "${1:-}" = wait ]; then
  for i in $(seq 60); do (exec 3<>"/dev/tcp/$2/80") 2>/dev/null && exit 0; sleep 1; done
  echo "stubs/server does not listen on $2:80 after 60 s" >&2; exit 1
fi
T=target/tls PASS=changeit
mkdir -p $T target/server-classes
if [ ! -f $T/truststore.jks ]; then
  san=$(awk '!/^#/ && NF>1 {printf "%sdns:%s", sep, $2; sep=","}' stubs/hosts),ip:127.0.0.1
  keytool -genkeypair -alias stub -keyalg RSA -keysize 2048 -validity 3650 -dname CN=stub-server \
    -ext "SAN=$san" -keystore $T/server.jks -storepass $PASS -keypass $PASS -noprompt >/dev/null
  keytool -exportcert -alias stub -keystore $T/server.jks -storepass $PASS -file $T/server.cer >/dev/null
  keytool -importcert -alias stub -file $T/server.cer -keystore $T/truststore.jks -storepass $PASS -noprompt >/dev/null
fi
javac -d target/server-classes $(find stubs/server/src -name '*.java')
if [ "${1:-}" = start ]; then
  exec java -cp target/server-classes stubserver.StubServer stubs/server/seed.json $T/server.jks $PASS
fi
