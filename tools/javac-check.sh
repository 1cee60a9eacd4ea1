#!/usr/bin/env bash
# Developer aid: compile-check some source files against the whole tree, outside Maven's target/.
# Usage: tools/javac-check.sh [-o REGEX] FILE_OR_DIR...
#   Compiles the given .java files (dirs: every .java below) with javac into a temp folder, with
#   -sourcepath src/main/java:stubs:<R sources>, so whatever they use is compiled along (errors there too).
#   -o REGEX: print only the error blocks whose file path matches REGEX (e.g. -o 'db/SecureCommDBManager').
# Needs the class path snapshot in $CPCACHE (default /work/cpcache: cp.txt, classes/, r/), made by
# tools/cpcache.sh after one `mvn generate-sources`. Kotlin files are not compiled here.
set -u
ROOT=$(cd "$(dirname "$0")/.." && pwd)
CPCACHE=${CPCACHE:-/work/cpcache}
ONLY=""
if [ "${1:-}" = "-o" ]; then ONLY=$2; shift 2; fi
[ -f "$CPCACHE/cp.txt" ] || { echo "no $CPCACHE/cp.txt yet" >&2; exit 2; }
LIST=$(mktemp); OUT=$(mktemp -d)
for a in "$@"; do
  if [ -d "$a" ]; then find "$a" -name '*.java'; else echo "$a"; fi
done > "$LIST"
CP="$CPCACHE/classes:$CPCACHE/kt:$(cat "$CPCACHE/cp.txt")"
javac -nowarn -proc:none -encoding UTF-8 -Xmaxerrs 100000 -implicit:none -d "$OUT" \
  -cp "$CP" -sourcepath "$ROOT/src/main/java:$ROOT/stubs:$CPCACHE/r" @"$LIST" > "$OUT.log" 2>&1
rc=$?
if [ -n "$ONLY" ]; then
  python3 - "$OUT.log" "$ONLY" <<'PY'
import re,sys
log=open(sys.argv[1],errors='replace').read().split('\n'); pat=re.compile(sys.argv[2])
blk=[];keep=False;n=0
for l in log:
    m=re.match(r'^(\S+\.java):\d+: error:',l)
    if m:
        if keep: print('\n'.join(blk))
        blk=[l];keep=bool(pat.search(m.group(1)));n+=keep
    else: blk.append(l)
if keep: print('\n'.join(blk))
print(f'-- {n} error(s) in files matching {sys.argv[2]}')
PY
else
  cat "$OUT.log"
fi
rm -rf "$OUT" "$OUT.log" "$LIST"
exit $rc
