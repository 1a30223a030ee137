#!/usr/bin/env bash
# Starts the app as a phone's launcher would, under Robolectric (the app's host here): prints what the first
# screen shows and saves a screenshot to target/start.png.
set -euo pipefail
cd "$(dirname "$0")/.."
mvn -B -ntp -q test-compile
if [ ! -f target/classes/com/BRIRARO/jishismart/view/MainActivity.class ]; then
  echo "MainActivity is not in the build yet: it still needs files that don't compile. Files left out (pom.xml):"
  sed -n 's|.*<exclude>\(.*\)</exclude>.*|  \1|p' pom.xml
  exit 1
fi
mvn -B -ntp -q surefire:test -Dtest=StartApp -Dsurefire.failIfNoSpecifiedTests=false "$@"
