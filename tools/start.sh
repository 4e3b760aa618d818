#!/usr/bin/env bash
# Start command (not part of the app): runs the app here on the device stand-in (stubs/host/device),
# with the back end's stand-in. Builds what's needed, then reads steps from stdin, e.g.
#   printf 'type etEmail mario.rossi@example.com\nquit\n' | bash tools/start.sh
# Steps: type <id> <text>, tap <id or text>, back, wait <ms>, ime <id>, select <id> <index>,
# refresh <id>, scroll <id>, allow, deny, photo, notify <json>, open <uri>, referrer <text>,
# shot <file.png>, away <step>, quit.
set -euo pipefail
cd "$(dirname "$0")/.."
# Maven must not read the steps meant for the device; what it prints goes to stderr, without colour codes.
mvn -q -B -ntp test-compile dependency:build-classpath -Dmdep.outputFile=target/cp.txt \
    -DincludeScope=test -DexcludeTypes=aar </dev/null 2>&1 | sed 's/\x1b\[[0-9;]*m//g' >&2
tls=target/tls
# The same flags as surefire's argLine in pom.xml (robolectric.usePreinstrumentedJars and stub.args).
exec java -Drobolectric.usePreinstrumentedJars=false --add-opens=java.base/java.io=ALL-UNNAMED \
    -Djdk.net.hosts.file=$tls/hosts -Djavax.net.ssl.trustStore=$tls/stub.p12 \
    -Djavax.net.ssl.trustStorePassword=semplice -Djavax.net.ssl.trustStoreType=PKCS12 \
    -cp "target/classes:target/test-classes:$(cat target/cp.txt)" device.Start "$@"
