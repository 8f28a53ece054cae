#!/usr/bin/env bash
# Run by Maven (generate-sources): unpacks the AARs that Maven copied, merges their classes into one
# jar for kotlinc and the tests, makes R for the app and each AAR package with aapt, and writes the
# resource apk that Robolectric loads through test_config.properties.
set -euo pipefail
gen=$1; testout=$2; root=$(cd "$(dirname "$0")" && pwd)
rm -rf "$gen/unpacked" "$gen/classes" "$gen/r"
mkdir -p "$gen/unpacked" "$gen/classes" "$gen/r" "$testout/com/android/tools"
res=(); pkgs=()
for aar in "$gen"/aar/*.aar; do
  d="$gen/unpacked/$(basename "$aar" .aar)"
  unzip -qo "$aar" -d "$d"
  for j in "$d"/classes.jar "$d"/libs/*.jar; do [ -f "$j" ] && unzip -qo "$j" -d "$gen/classes"; done
  [ -d "$d/res" ] && res+=(-S "$d/res")
  pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -n 1)")
done
rm -f "$gen/aar-classes.jar" && (cd "$gen/classes" && jar cf ../aar-classes.jar .)
aapt package -f -m --auto-add-overlay -M "$root/src/main/AndroidManifest.xml" -S "$root/src/main/res" "${res[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk \
  --extra-packages "$(printf '%s\n' "${pkgs[@]}" | sort -u | paste -sd:)" -J "$gen/r" -F "$gen/app.ap_"
printf 'android_resource_apk=%s\nandroid_merged_manifest=%s\n' "$gen/app.ap_" "$root/src/main/AndroidManifest.xml" \
  > "$testout/com/android/tools/test_config.properties"
