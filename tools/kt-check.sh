#!/usr/bin/env bash
# Developer aid: compile-check every Kotlin file against the whole tree (Java sources are read, not compiled),
# outside Maven's target/. Usage: tools/kt-check.sh [-o REGEX]   (REGEX: print only errors whose path matches)
# Needs the class path snapshot made by tools/cpcache.sh; on success the classes go to $CPCACHE/kt, which
# tools/javac-check.sh puts on its class path.
set -u
ROOT=$(cd "$(dirname "$0")/.." && pwd); CPCACHE=${CPCACHE:-/work/cpcache}
ONLY=.; if [ "${1:-}" = "-o" ]; then ONLY=$2; fi
M2=${M2_REPO:-$HOME/.m2/repository}/org/jetbrains
KV=2.2.21
KCP=$M2/kotlin/kotlin-compiler-embeddable/$KV/kotlin-compiler-embeddable-$KV.jar:$M2/kotlin/kotlin-stdlib/$KV/kotlin-stdlib-$KV.jar:$M2/kotlin/kotlin-script-runtime/$KV/kotlin-script-runtime-$KV.jar:$M2/kotlin/kotlin-daemon-embeddable/$KV/kotlin-daemon-embeddable-$KV.jar:$(ls $M2/intellij/deps/trove4j/*/trove4j-*.jar | head -1):$(ls $M2/kotlin/kotlin-reflect/*/kotlin-reflect-*.jar | tail -1):$(ls $M2/../jetbrains/kotlinx/kotlinx-coroutines-core-jvm/1.8.0/*.jar | head -1):$(ls $M2/annotations/13.0/annotations-13.0.jar)
OUT=$CPCACHE/kt.new; rm -rf "$OUT"; mkdir -p "$OUT"
java -Xmx4g -cp "$KCP" org.jetbrains.kotlin.cli.jvm.K2JVMCompiler -nowarn -jvm-target 17 -Xnullability-annotations=@android.annotation:warn -no-reflect \
  -Xplugin="$M2/kotlin/kotlin-parcelize-compiler/$KV/kotlin-parcelize-compiler-$KV.jar" \
  -cp "$CPCACHE/classes:$(cat "$CPCACHE/cp.txt")" -d "$OUT" \
  "$ROOT/src/main/java" "$ROOT/stubs" "$CPCACHE/r" -no-stdlib 2>&1 | grep -E ": error: |^exception|^error" | grep -E -- "$ONLY"
if [ -n "$(ls "$OUT")" ]; then rm -rf "$CPCACHE/kt"; mv "$OUT" "$CPCACHE/kt"; else rm -rf "$OUT"; fi
