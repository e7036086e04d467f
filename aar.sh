#!/bin/bash
# Run by Maven (generate-sources) from the project dir. Inputs: target/aar-main.txt and target/aar-all.txt
# (':'-separated AAR paths written by dependency:build-classpath).
# 1. each AAR's classes.jar + libs/*.jar -> target/classes (main) or target/test-classes (test-only)
# 2. aapt: one R.java per package (app + every AAR whose R.txt is non-empty) + target/resources.ap_
# 3. target/test-classes/com/android/tools/test_config.properties, which tells Robolectric where the .ap_ is
set -euo pipefail
T=$PWD/target PKG=es.renretia.app FW=/usr/share/android-framework-res/framework-res.apk
rm -rf "$T/aar" "$T/generated-sources/r" && mkdir -p "$T/aar" "$T/generated-sources/r" "$T/classes" "$T/test-classes"
res=() pkgs=() i=0
for f in $(tr ':' ' ' < "$T/aar-all.txt"); do
  d="$T/aar/$((i++))-$(basename "$f" .aar)"; mkdir -p "$d"; unzip -qo "$f" -d "$d"
  dest="$T/test-classes"; grep -qF "$f" "$T/aar-main.txt" && dest="$T/classes"
  for j in "$d"/classes.jar "$d"/libs/*.jar; do [ -f "$j" ] && unzip -qo "$j" -d "$dest"; done
  # aapt (v1) lacks aapt2's <id name="x"/> shorthand: rewrite as <item type="id" name="x"/>; framework-res.apk
  # is API 29, so drop the only line naming a newer framework attr (<attr name="android:lStar"/>, androidx.core)
  if [ -d "$d/res" ]; then
    find "$d/res" -name '*.xml' -path '*values*' -exec sed -i -e '/android:lStar/d' \
      -e 's|<id name="\([^"]*\)"/>|<item type="id" name="\1"/>|g' {} +
    res+=(-S "$d/res")
  fi
  [ -s "$d/R.txt" ] && pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
done
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -I "$FW" \
  -S src/main/res "${res[@]}" -A src/main/assets --extra-packages "$(IFS=:; echo "${pkgs[*]}")" \
  -J "$T/generated-sources/r" -F "$T/resources.ap_"
mkdir -p "$T/test-classes/com/android/tools"
# the .ap_ carries manifest, resources and assets; the XML manifest is still needed for Robolectric to register its receivers
printf 'android_resource_apk=%s\nandroid_custom_package=%s\nandroid_merged_manifest=%s\n' "$T/resources.ap_" "$PKG" "$PWD/src/main/AndroidManifest.xml" \
  > "$T/test-classes/com/android/tools/test_config.properties"
