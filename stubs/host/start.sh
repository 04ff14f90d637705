#!/usr/bin/env bash
# Starts the app on its host here (Robolectric) with the Google Maps stand-in; builds it if needed.
# Commands come one a line on standard input (see README).
set -euo pipefail
cd "$(dirname "$0")/../.."
if ! command -v aapt >/dev/null || [ ! -f /usr/share/android-framework-res/framework-res.apk ]; then
  apt-get update -qq >&2 && apt-get install -y -qq aapt android-framework-res >&2
fi
mvn -q -B test-compile dependency:build-classpath -Dmdep.includeScope=test \
  -Dmdep.outputFile=target/launcher.classpath >&2
exec java -Drobolectric.usePreinstrumentedJars=false \
  -cp "target/test-classes:target/classes:$(cat target/launcher.classpath)" fdrhost.Launcher
