#!/usr/bin/env bash
# Build step (run by Maven in generate-sources): unpacks the AARs that Maven copied into
# target/aar-files, puts their classes into target/classes, links the app's, Capacitor's and the
# libraries' resources and assets with aapt into target/resources.ap_ and their R classes, and
# writes the test_config.properties that Robolectric reads to find the manifest and the .ap_.
set -euo pipefail
cd "$(dirname "$0")/.."
root=$(pwd)
target=target
capacitor=node_modules/@capacitor/android/capacitor/src/main
r_dir=$target/generated-sources/r

rm -rf "$target/aar" "$target/assets" "$r_dir"
mkdir -p "$target/aar" "$target/assets" "$target/classes" "$r_dir" "$target/test-classes/com/android/tools"

resources=(-S src/main/res -S "$capacitor/res")
packages=org.apache.cordova
for aar in "$target"/aar-files/*.aar; do
  dir=$target/aar/$(basename "$aar" .aar)
  unzip -qo "$aar" -d "$dir"
  for jar in "$dir/classes.jar" "$dir"/libs/*.jar; do
    if [ -f "$jar" ]; then unzip -qo "$jar" -d "$target/classes"; fi
  done
  if [ -d "$dir/res" ]; then
    # aapt v1 (Android 10) takes neither <id name="x"/> nor the API 31 attribute android:lStar.
    find "$dir/res" -path '*/values*' -name '*.xml' -exec sed -i -E \
      -e 's#<id name="([^"]+)"[[:space:]]*/>#<item type="id" name="\1"/>#g' \
      -e '/<attr name="android:lStar"[[:space:]]*\/>/d' {} +
    resources+=(-S "$dir/res")
    packages+=:$(grep -o 'package="[^"]*"' "$dir/AndroidManifest.xml" | head -1 | cut -d'"' -f2)
  fi
done

cp -r "$capacitor/assets/." src/main/assets/. "$target/assets/"

aapt package -f -m --auto-add-overlay --non-constant-id \
  -M src/main/AndroidManifest.xml "${resources[@]}" -A "$target/assets" \
  -I /usr/share/android-framework-res/framework-res.apk \
  -J "$r_dir" --custom-package com.getcapacitor.android --extra-packages "$packages" \
  -F "$target/resources.ap_"

# Compiled library code still reads the dropped attribute's index: it gets the one of app:lStar.
find "$r_dir" -name R.java -exec sed -i -E \
  's#^([[:space:]]*)public static int ColorStateListItem_lStar *= *([^;]+);#&\n\1public static int ColorStateListItem_android_lStar = \2;#' {} +

cat > "$target/test-classes/com/android/tools/test_config.properties" <<PROPERTIES
android_merged_manifest=$root/src/main/AndroidManifest.xml
android_resource_apk=$root/$target/resources.ap_
android_custom_package=com.briratia.pos
PROPERTIES
