#!/usr/bin/env bash
# Build step that Maven runs in generate-sources, doing what the Android Gradle plugin would:
# puts the classes of the AARs on the class paths and packages the resources with Debian's aapt
# (R classes, target/resources.ap_), then tells Robolectric where they are.
set -euo pipefail
cd "$(dirname "$0")/.."
T=$PWD/target X=$PWD/target/aar-x CAP=node_modules/@capacitor/android/capacitor/src/main
[ -d "$CAP" ] || npm ci --no-audit --no-fund # Capacitor's and the socialsharing plugin's sources
rm -rf "$X" "$T/generated-sources/r"
mkdir -p "$X" "$T/classes" "$T/test-classes" "$T/generated-sources/r"

unpack() { # unpack <aar> <class folder>: its classes.jar and libs/*.jar, keeping META-INF's kotlin_module
  local d="$X/$(basename "$1" .aar)"
  unzip -qo "$1" -d "$d"
  for j in "$d"/classes.jar "$d"/libs/*.jar; do
    if [ -f "$j" ]; then unzip -qo "$j" -d "$2"; fi
  done
  rm -f "$2"/META-INF/MANIFEST.MF "$2"/META-INF/*.SF "$2"/META-INF/*.RSA "$2"/META-INF/*.DSA
}
for a in "$T"/aar/main/*.aar; do unpack "$a" "$T/classes"; done
for a in "$T"/aar/test/*.aar; do
  if [ ! -f "$T/aar/main/$(basename "$a")" ]; then unpack "$a" "$T/test-classes"; fi
done

# aapt v1 (Debian's, with API 29 framework-res) reads the library res only after these fixes.
res=() pkgs=com.getcapacitor.android
for d in "$X"/*/; do
  pkgs="$pkgs:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)"
  [ -d "$d/res" ] || continue
  find "$d/res" -maxdepth 1 -type d -regex '.*-v\(3[0-9]\|[4-9][0-9]\)\(-.*\)?' -exec rm -rf {} +
  find "$d/res" -name '*.xml' -exec sed -i -E \
    -e 's#<id name="([^"]*)"\s*/>#<item type="id" name="\1"/>#g' \
    -e 's#<attr name="android:lStar"\s*/>#<attr name="android_lStar" format="float"/>#g' \
    -e 's#<item name="android:lStar">[^<]*</item>##g' {} +
  res+=(-S "$d/res")
done

aapt package -f -m --auto-add-overlay --no-version-vectors \
  -M src/main/AndroidManifest.xml -S src/main/res -S "$CAP/res" "${res[@]}" \
  -A src/main/assets -A "$CAP/assets" \
  -I /usr/share/android-framework-res/framework-res.apk \
  --extra-packages "$pkgs" -J "$T/generated-sources/r" -F "$T/resources.ap_"
# The app's own R is committed (src/main/java/com/obmelor/app/R.java); res/values/public.xml keeps
# aapt's ids equal to its values.
rm "$T/generated-sources/r/com/obmelor/app/R.java"

mkdir -p "$T/test-classes/com/android/tools"
cat > "$T/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$T/resources.ap_
android_custom_package=com.obmelor.app
PROPS
