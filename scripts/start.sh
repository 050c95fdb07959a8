#!/bin/bash
# Starts a screen (Audio482585, Audio482642 or Website687873) under Robolectric and writes target/<screen>.png.
set -e
cd "$(dirname "$0")/.."
bash scripts/prepare.sh
mvn -B -q test -Dtest=StartScreen -Dsurefire.failIfNoSpecifiedTests=false -Dscreen="${1:-Audio482585}"
