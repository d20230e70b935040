#!/usr/bin/env bash
# The start: builds the app with its stubs, then runs phone.Phone (the phone, under Robolectric, with
# the back end replacement) on the actions read from standard input. Run from anywhere.
set -euo pipefail
cd "$(dirname "$0")/.."
mvn -q test-compile dependency:build-classpath -Dmdep.includeScope=test -Dmdep.outputFile=target/classpath.txt </dev/null >&2
exec java -Drobolectric.usePreinstrumentedJars=false \
  -cp "target/test-classes:target/classes:$(cat target/classpath.txt)" phone.Phone
