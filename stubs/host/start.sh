#!/bin/sh
# The start: builds the app and runs it under Robolectric (androidhost.AppStart) with the
# stand-in media store over FOLDER, until standard input closes or SECONDS pass.
# Usage: bash stubs/host/start.sh FOLDER [SECONDS]
set -e
cd "$(dirname "$0")/../.."
mvn -q -DskipTests test-compile dependency:build-classpath \
    -Dmdep.outputFile=target/test.classpath -Dmdep.includeScope=test
cp="target/test-classes:target/classes:$(cat target/test.classpath):target/aar/monitor/classes.jar"
exec stubs/host/netns/bin/java -Drobolectric.usePreinstrumentedJars=false --add-opens=java.base/java.io=ALL-UNNAMED -cp "$cp" androidhost.AppStart "$@"
