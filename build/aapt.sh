#!/usr/bin/env bash
# Build step for the Android parts Maven lacks (called by the pom):
#   aapt.sh <target dir>        unpacks the app's AARs' classes into classes/, runs Debian's aapt:
#                               R.java (package org.bikenatureguide, as the code imports it) and
#                               the resource APK Robolectric loads.
#   aapt.sh <target dir> test   unpacks the test AARs' classes into test-classes/ and writes
#                               com/android/tools/test_config.properties for Robolectric.
set -euo pipefail
target=$(cd "$1" && pwd)
root=$(cd "$(dirname "$0")/.." && pwd)
if [ "${2:-}" = test ]; then
  mkdir -p "$target/test-classes/com/android/tools"
  for aar in "$target"/aar-test/*.aar; do unzip -p "$aar" classes.jar > "$target/monitor.jar"; unzip -qo "$target/monitor.jar" -d "$target/test-classes"; done
  cat > "$target/test-classes/com/android/tools/test_config.properties" <<PROPS
android_resource_apk=$target/resources.ap_
android_merged_manifest=$root/src/main/AndroidManifest.xml
android_merged_assets=$root/src/main/assets
android_custom_package=org.bikenatureguide
PROPS
  exit 0
fi
mkdir -p "$target/classes" "$target/generated-sources/r"
res=() pkgs=()
for file in "$target"/aar-main/*.aar; do
  aar=${file%.aar}; rm -rf "$aar"; unzip -qo "$file" -d "$aar"
  [ -f "$aar/classes.jar" ] && unzip -qo "$aar/classes.jar" -d "$target/classes"
  if [ -d "$aar/res" ] && [ -n "$(ls -A "$aar/res")" ]; then
    res+=(-S "$aar/res")
    pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$aar/AndroidManifest.xml" | head -1)")
  fi
done
extra=$(IFS=:; echo "${pkgs[*]}")
aapt package -f -m --auto-add-overlay --no-version-vectors \
  -M "$root/src/main/AndroidManifest.xml" -S "$root/src/main/res" "${res[@]}" \
  -A "$root/src/main/assets" -I /usr/share/android-framework-res/framework-res.apk \
  -J "$target/generated-sources/r" --custom-package org.bikenatureguide \
  ${extra:+--extra-packages "$extra"} -F "$target/resources.ap_"
