#!/usr/bin/env bash
# Developer aid: snapshot the class path for tools/javac-check.sh into $CPCACHE (default /work/cpcache):
# jars of the compile class path, AAR classes unpacked by tools/android-res.sh, and the R sources.
# Run after `mvn generate-sources` has passed once.
set -eu
ROOT=$(cd "$(dirname "$0")/.." && pwd); CPCACHE=${CPCACHE:-/work/cpcache}
cd "$ROOT"
mkdir -p "$CPCACHE.new"
mvn -B -q dependency:build-classpath -Dmdep.outputFile="$CPCACHE.new/cp.all" -Dmdep.includeScope=compile >/dev/null
tr ':' '\n' < "$CPCACHE.new/cp.all" | grep -v '\.aar$' | paste -sd: - > "$CPCACHE.new/cp.txt"
rm -rf "$CPCACHE.new/classes" "$CPCACHE.new/r"
cp -r target/classes "$CPCACHE.new/classes"
cp -r target/generated-sources/r "$CPCACHE.new/r"
rm -rf "$CPCACHE"; mv "$CPCACHE.new" "$CPCACHE"
