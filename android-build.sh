#!/usr/bin/env bash
# Android build step, run by pom.xml at generate-sources: installs Capacitor's npm package when
# node_modules lacks it, puts each AAR's classes (copied to target/aars) on the class path, and
# links the app's, Capacitor's and the AARs' res and assets with Debian's aapt into target/app.ap_
# and the R classes, which Robolectric is told of by com/android/tools/test_config.properties.
set -euo pipefail
cd "$(dirname "$0")"
[ -d node_modules/@capacitor/android ] || npm ci --no-audit --no-fund
cap=node_modules/@capacitor/android/capacitor/src/main
t=target
rm -rf $t/aar $t/assets && mkdir -p $t/aar $t/classes/com/android/tools $t/generated-sources/r
cp -r $cap/assets $t/assets && cp -r src/main/assets/. $t/assets
res=(-S src/main/res -S $cap/res) pkgs=()
for a in $t/aars/*.aar; do
  d=$t/aar/$(basename $a .aar)
  unzip -qo $a -d $d
  for j in $d/classes.jar $d/libs/*.jar; do [ ! -f $j ] || unzip -qo $j -d $t/classes; done
  [ -f $d/R.txt ] || continue
  pkgs+=($(sed -n 's/.*package="\([^"]*\)".*/\1/p' $d/AndroidManifest.xml))
  [ -d $d/res ] || continue
  res+=(-S $d/res)
  # aapt 1 reads neither <id name="x"/> nor core's android:lStar (API 31) attribute.
  find $d/res -name '*.xml' -exec sed -i -E 's#<id name="([^"]*)"\s*/>#<item name="\1" type="id"/>#g; /android:lStar/d' {} +
done
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml \
  -I /usr/share/android-framework-res/framework-res.apk "${res[@]}" -A $t/assets \
  --custom-package com.getcapacitor.android --extra-packages "$(IFS=:; echo "${pkgs[*]}")" \
  -J $t/generated-sources/r -F $t/app.ap_
printf "android_resource_apk=%s\nandroid_merged_manifest=%s\nandroid_merged_assets=%s\n" \
  "$PWD/$t/app.ap_" "$PWD/src/main/AndroidManifest.xml" "$PWD/$t/assets" > $t/classes/com/android/tools/test_config.properties
