#!/bin/bash
# Run by Maven in generate-sources: puts the unpacked AARs' classes on the class path, then has
# Debian's aapt build R.java (app + library packages) and the binary resources Robolectric loads.
set -e
cd "$(dirname "$0")/.."
t=target
mkdir -p $t/classes/com/android/tools $t/generated-sources/r
for aar in $t/aar/*.aar; do
  mkdir -p "${aar%.aar}" && unzip -qo "$aar" -d "${aar%.aar}"
done
for jar in $t/aar/*/classes.jar $t/aar/*/libs/*.jar; do
  [ -f "$jar" ] && unzip -qo "$jar" -d $t/classes
done
res=(-S src/main/res)
pkgs=()
for d in $t/aar/*/; do
  [ -d "$d/res" ] && res+=(-S "$d/res")
  pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
done
aapt package -f -m --auto-add-overlay --no-version-vectors \
  -I /usr/share/android-framework-res/framework-res.apk \
  -M src/main/AndroidManifest.xml "${res[@]}" \
  --extra-packages "$(IFS=:; echo "${pkgs[*]}")" \
  -J $t/generated-sources/r -F $t/resources.ap_
cat > $t/classes/com/android/tools/test_config.properties <<PROPS
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$PWD/$t/resources.ap_
android_custom_package=com.jaldarix.sphere
PROPS
