#!/usr/bin/env bash
# Build step run by Maven at generate-sources: copies the app's sources, unpacks the AARs' classes onto
# the class path, and makes R classes and the resource apk with Debian's aapt.
# Usage: android-res.sh TARGET_DIR FRAMEWORK_RES_APK
set -euo pipefail
T=$1 FW=$2
cd "$(dirname "$0")/.."
mkdir -p "$T/src-main" "$T/classes" "$T/test-classes/com/android/tools" "$T/aar-x" "$T/generated-sources/r"

# 1. The app's sources (mtimes kept for incremental compilation).
rsync -a --delete src/main/java/ "$T/src-main/"

# 2. Each AAR: classes onto the main (or, for test-only AARs, the test) class path; res kept for aapt.
unpack() { # aar, classes dir
  local aar=$1 out=$2 name x
  name=$(basename "$aar" .aar); x="$T/aar-x/$name"
  [ -f "$x/.done" ] && return 0
  rm -rf "$x"; mkdir -p "$x"
  unzip -q -o "$aar" -d "$x" 'classes.jar' 'libs/*' 'res/*' 'AndroidManifest.xml' 'R.txt' 2>/dev/null || true
  for j in "$x/classes.jar" "$x"/libs/*.jar; do
    [ -f "$j" ] || continue
    [ "$(unzip -Z1 "$j" | grep -c '\.class$')" -gt 0 ] || continue   # class-less jars would overwrite kotlin_module files
    unzip -q -o "$j" -d "$out"
  done
  if [ -d "$x/res" ]; then # aapt (API 29) can't read these two forms
    grep -rl '<id name=' "$x/res/values"* 2>/dev/null | xargs -r sed -i -E 's#<id name="([^"]+)"\s*/>#<item name="\1" type="id"/>#g' || true
    grep -rl 'android:lStar' "$x/res/values"* 2>/dev/null | xargs -r sed -i -E 's#<attr name="android:lStar"\s*/>#<attr format="float" name="android_lStar"/>#g; s#android:lStar#android_lStar#g' || true
  fi
  touch "$x/.done"
}
main=()
for a in "$T"/aars/main/*.aar; do unpack "$a" "$T/classes"; main+=("$(basename "$a")"); done
for a in "$T"/aars/all/*.aar; do
  [ -f "$T/aars/main/$(basename "$a")" ] || unpack "$a" "$T/test-classes"
done

# 3. R for the app and every library package, and the resource apk (assets inside it).
args=(); pkgs=()
for n in "${main[@]}"; do
  x="$T/aar-x/${n%.aar}"
  [ -d "$x/res" ] && args+=(-S "$x/res")
  if [ -s "$x/R.txt" ]; then pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$x/AndroidManifest.xml" | head -1)"); fi
done
gen="$T/generated-sources/r"; rm -rf "$gen"; mkdir -p "$gen"
assets=(); [ -d src/main/assets ] && assets=(-A src/main/assets)
aapt package -f -m --auto-add-overlay --no-version-vectors --non-constant-id \
  -M src/main/AndroidManifest.xml -I "$FW" -S src/main/res "${args[@]}" "${assets[@]}" \
  --extra-packages "$(IFS=:; echo "${pkgs[*]}")" -J "$gen" -F "$T/resources.ap_"
rm -f "$gen/co/bridador/streams/R.java"   # the app's own R.java is in src/main/java (ids pinned by public.xml)

# 4. Where Robolectric finds the manifest and the resources.
cat > "$T/test-classes/com/android/tools/test_config.properties" <<P
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$T/resources.ap_
android_custom_package=co.bridador.streams
P
