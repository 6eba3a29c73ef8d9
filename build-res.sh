#!/usr/bin/env bash
# Unpacks the AARs that Maven copied to target/aar (classes into target/classes) and runs aapt over the
# app's, Capacitor's and the AARs' resources: target/res.apk for Robolectric, R classes in target/gen.
set -e
cd "$(dirname "$0")/target"
cap=../node_modules/@capacitor/android/capacitor/src/main
rm -rf aar-x gen && mkdir -p aar-x gen classes
res=(-S ../src/main/res -S $cap/res) pkgs=()
for aar in aar/*.aar; do
  d=aar-x/$(basename "$aar" .aar)
  unzip -qo "$aar" -d "$d"
  [ -f "$d/classes.jar" ] && unzip -qo "$d/classes.jar" -d classes
  [ -d "$d/res" ] && res+=(-S "$d/res")
  [ -s "$d/R.txt" ] && pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml")")
done
# aapt 1 reads neither <id name=".."/> in values nor API 31's android:lStar.
sed -i 's#<id name="\([^"]*\)"\s*/>#<item type="id" name="\1"/>#g' aar-x/*/res/values/values.xml
sed -i '/android:lStar/d' aar-x/core-1*/res/values/values.xml
aapt package -f -m --auto-add-overlay -M ../src/main/AndroidManifest.xml -I /usr/share/android-framework-res/framework-res.apk \
  -A ../src/main/assets -A $cap/assets -F res.apk -J gen --custom-package com.getcapacitor.android \
  --extra-packages "$(IFS=:; echo "${pkgs[*]}")" "${res[@]}"
sed -i 's/\(\s*\)public static \(final \)\?int ColorStateListItem_lStar=\(.*\)/&\n\1public static \2int ColorStateListItem_android_lStar=\3/' $(grep -rl ColorStateListItem_lStar gen)
