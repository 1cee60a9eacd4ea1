#!/usr/bin/env bash
# Compile app + AAR resources with Debian's aapt (aapt1), emit R.java for the app package and every
# AAR package, unpack AAR classes for javac/kotlinc, and write Robolectric's test_config.properties.
# Usage: android-res.sh BASEDIR BUILDDIR APP_PACKAGE FRAMEWORK_RES_APK
set -euo pipefail
BASE=$1; OUT=$2; APP_PKG=$3; FRAMEWORK=$4
AARS=$OUT/aars            # main AARs, copied by maven-dependency-plugin, unzipped here (one dir each)
TEST_AARS=$OUT/test-aars  # test-only AARs (androidx.test:monitor, ...)
GEN=$OUT/generated-sources/r
APK=$OUT/android/resources.ap_
command -v aapt >/dev/null && command -v unzip >/dev/null || { echo "need: apt-get install aapt android-framework-res unzip" >&2; exit 1; }
[ -f "$FRAMEWORK" ] || { echo "$FRAMEWORK missing: apt-get install android-framework-res" >&2; exit 1; }

# aapt1 can't read some resources written for aapt2; rewrite a res/ tree in place:
#  <id name="x"/>                        -> <item type="id" name="x"/>
#  <attr format=".." name="android:x"/>   -> <attr name="android:x"/>  (framework attrs can't be redefined)
#  res/*-v30 ... res/*-v99 dirs           -> dropped (API-29 framework-res lacks what they use)
#  <dimen name="x">30%</dimen>            -> <item type="dimen" format="fraction" ...>
#  <attr name="android:lStar"/> (API 31) -> <attr name="android_lStar"/> (same R.styleable field name;
#                                            defined once in the app res copy, below)
#  android:lStar="..." in color XML       -> dropped
#  "@id/x" in layout/menu/xml/...         -> "@+id/x"                  (aapt1 rejects forward references)
fix_res() {
  [ -d "$1" ] || return 0
  find "$1" -mindepth 1 -maxdepth 1 -type d -regex '.*-v\(3[0-9]\|[4-9][0-9]\)\(-.*\)?' -exec rm -rf {} +
  find "$1" -path '*/values*/*.xml' -exec sed -i -E \
    -e 's#<id name="([^"]+)"[[:space:]]*/>#<item type="id" name="\1"/>#g' \
    -e 's#<attr format="[^"]*" name="(android:[^"]+)"#<attr name="\1"#g' \
    -e 's#<attr name="(android:[^"]+)" format="[^"]*"#<attr name="\1"#g' \
    -e 's#<dimen name="([^"]+)">([-0-9.]+%p?)</dimen>#<item name="\1" type="dimen" format="fraction">\2</item>#g' \
    -e 's#<attr name="android:lStar"[[:space:]]*/>#<attr name="android_lStar"/>#g' {} +
  find "$1" -name '*.xml' ! -path '*/values*/*' -exec sed -i -E -e 's#[[:space:]]android:lStar="[^"]*"##g' {} +
  find "$1" -name '*.xml' ! -path '*/values*/*' -exec sed -i -e 's#"@id/#"@+id/#g' {} +
}

# 0. unzip each copied .aar into a directory of the same name (again only when the .aar is newer)
for aar in "$AARS"/*.aar "$TEST_AARS"/*.aar; do
  [ -f "$aar" ] || continue
  dir=${aar%.aar}
  if [ ! -d "$dir" ] || [ "$aar" -nt "$dir" ]; then
    rm -rf "$dir"; unzip -qo "$aar" -d "$dir"; fix_res "$dir/res"; touch "$dir"
  fi
done
# the app's own res/ gets the same treatment, on a copy
APP_RES=$OUT/android/res
rm -rf "$APP_RES"; mkdir -p "$OUT/android"
[ -d "$BASE/src/main/res" ] && cp -r "$BASE/src/main/res" "$APP_RES" && fix_res "$APP_RES"
# aapt1 knows no res/navigation type: the graphs go to xml/ in the copy, and R gets R.navigation aliases (below)
NAV=()
if [ -d "$APP_RES/navigation" ]; then
  mkdir -p "$APP_RES/xml"
  for f in "$APP_RES"/navigation/*.xml; do
    n=$(basename "$f" .xml); mv "$f" "$APP_RES/xml/$n.xml"; NAV+=("$n")
  done
  rmdir "$APP_RES/navigation"
  find "$APP_RES" -name '*.xml' -exec sed -i -e 's#"@navigation/#"@xml/#g' {} +
fi
# the plain attr that stands in for android:lStar (core >= 1.7 reads R.styleable.ColorStateListItem_android_lStar)
mkdir -p "$APP_RES/values"
printf '<?xml version="1.0" encoding="utf-8"?>\n<resources>\n    <attr name="android_lStar" format="float"/>\n</resources>\n' > "$APP_RES/values/aapt1-compat.xml"

# 1. classes.jar (+ libs/*.jar) of each AAR -> target/classes (main) or target/test-classes (test)
unpack_classes() { # $1 = dir of unpacked AARs, $2 = destination
  [ -d "$1" ] || return 0
  mkdir -p "$2"
  for jar in "$1"/*/classes.jar "$1"/*/libs/*.jar; do
    [ -f "$jar" ] || continue
    unzip -qo "$jar" -d "$2" || [ $? -eq 1 ]   # 1: warnings only (e.g. an empty classes.jar)
  done
  rm -rf "$2/module-info.class" "$2/META-INF/versions" "$2/META-INF/MANIFEST.MF"
}
unpack_classes "$AARS" "$OUT/classes"
unpack_classes "$TEST_AARS" "$OUT/test-classes"

# 2. resources: app res first (wins), then every AAR's res/ as overlay
RES_ARGS=()
[ -d "$APP_RES" ] && RES_ARGS+=(-S "$APP_RES")
PKGS=()
for d in "$AARS"/*/; do
  [ -f "$d/AndroidManifest.xml" ] || continue
  # the old support library (patternlock's base) brings classes only: androidx holds the same resources
  case "$(basename "$d")" in com.android.support.*) ;; *) [ -d "$d/res" ] && RES_ARGS+=(-S "${d}res") ;; esac
  pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -n1)
  # an R class is needed only if the library has symbols (non-empty R.txt)
  [ -n "$pkg" ] && [ -s "$d/R.txt" ] || continue
  # skip packages whose R.java the sources already carry
  [ -f "$BASE/src/main/java/${pkg//.//}/R.java" ] && continue
  [ "$pkg" = "$APP_PKG" ] || PKGS+=("$pkg")
done
EXTRA=$(printf '%s\n' "${PKGS[@]}" | sort -u | paste -sd: -)
ASSETS=(); [ -d "$BASE/src/main/assets" ] && ASSETS=(-A "$BASE/src/main/assets")
rm -rf "$GEN"; mkdir -p "$GEN"
aapt package -f -m --auto-add-overlay --no-crunch \
  -M "$BASE/src/main/AndroidManifest.xml" \
  -I "$FRAMEWORK" \
  "${RES_ARGS[@]}" "${ASSETS[@]}" \
  --custom-package "$APP_PKG" \
  ${EXTRA:+--extra-packages "$EXTRA"} \
  -J "$GEN" -F "$APK"

# aapt writes Manifest.java (the manifest declares a permission); the sources carry the app's own
find "$GEN" -name Manifest.java | while read -r f; do
  if [ -f "$BASE/src/main/java/${f#$GEN/}" ]; then rm -f "$f"; fi
done

# R.navigation.<graph> for the code, pointing at the graph's id under R.xml
if [ ${#NAV[@]} -gt 0 ]; then
  R_APP=$GEN/${APP_PKG//.//}/R.java
  sed -i '$ d' "$R_APP"
  { echo "    public static final class navigation {"
    for n in "${NAV[@]}"; do echo "        public static final int $n = xml.$n;"; done
    echo "    }"; echo "}"; } >> "$R_APP"
fi

# 3. tell Robolectric where the binary resources are (read from the test class path)
mkdir -p "$OUT/test-classes/com/android/tools"
cat > "$OUT/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$BASE/src/main/AndroidManifest.xml
android_resource_apk=$APK
android_custom_package=$APP_PKG
PROPS
