#!/bin/bash
# Run by Maven (generate-sources): the AARs that Maven copied to target/aar give their classes to
# target/classes and their resources to aapt, which makes every R class and the resource apk that
# Robolectric loads (its test_config.properties names it).
set -euo pipefail
t=${1:-target}
rm -rf $t/aar-res $t/generated-sources/r
mkdir -p $t/aar-res $t/generated-sources/r $t/classes $t/test-classes/com/android/tools
S=(); P=()
for a in $t/aar/*.aar; do
  n=$(basename "$a" .aar); d=$t/aar/$n
  rm -rf "$d"; mkdir -p "$d"; unzip -qo "$a" -d "$d"
  if [ -f "$d/classes.jar" ]; then unzip -qo "$d/classes.jar" -d $t/classes; fi
  if [ -d "$d/res" ]; then
    cp -r "$d/res" $t/aar-res/$n
    # aapt (v1) reads <item type="id"> but not the newer <id> tag
    { grep -rl '<id name=' $t/aar-res/$n || true; } | xargs -r sed -i -E 's#<id name="([^"]+)"\s*/>#<item type="id" name="\1"/>#g'
    S+=(-S $t/aar-res/$n)
    P+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
  fi
done
rm -rf $t/classes/META-INF
A=(); if [ -d src/main/assets ]; then A=(-A src/main/assets); fi  # Robolectric reads assets from the apk
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${A[@]}" "${S[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk -J $t/generated-sources/r \
  --extra-packages "$(IFS=:; echo "${P[*]}")" -F $t/resources.ap_
cat > $t/test-classes/com/android/tools/test_config.properties <<EOT
android_resource_apk=$(cd $t && pwd)/resources.ap_
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_merged_assets=$PWD/src/main/assets
android_custom_package=com.zenlerio.jio.jioswitch
EOT
