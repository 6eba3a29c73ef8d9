#!/usr/bin/env bash
# Builds the app and starts it on Robolectric through the launcher Launch (see README).
cd "$(dirname "$0")" && exec mvn -q -B test -Dtest=Launch -Dsurefire.failIfNoSpecifiedTests=false \
  "-Dlaunch.args=$(printf '%s\037' "$@")"
