#!/bin/bash
# Run by Maven before compiling: unpacks the AARs onto the class paths and has Debian's aapt build the
# R classes (with Capacitor's sources, into target/gen) and target/resources.ap_ that Robolectric reads.
set -eo pipefail
cd target
cap=../node_modules/@capacitor/android/capacitor/src/main
rm -rf aarx gen assets && mkdir -p aarx gen assets classes test-classes
cp -r $cap/java/. gen/
res=(-S ../src/main/res -S $cap/res) pkgs=()
for aar in aar/*.aar; do
  d=aarx/$(basename $aar .aar) out=classes
  unzip -qo $aar -d $d
  case $d in *monitor-*|*espresso-*) out=test-classes ;; esac
  for jar in $d/classes.jar $d/libs/*.jar; do [ ! -f $jar ] || unzip -qo $jar -d $out; done
  [ $out = classes ] || continue
  [ ! -d $d/assets ] || cp -r $d/assets/. assets/
  if [ -d $d/res ]; then
    find $d/res -path '*values*' -name '*.xml' -exec sed -i 's|<id name="\([^"]*\)"\s*/>|<item name="\1" type="id"/>|g' {} +
    res+=(-S $d/res)
  fi
  pkgs+=($(sed -n 's/.*package="\([^"]*\)".*/\1/p' $d/AndroidManifest.xml | head -1))
done
cp -r $cap/assets/. ../src/main/assets/. assets/
# core's res names android:lStar (API 31), which API 29's framework-res lacks: a second "android"
# package declares it under its real id.
mkdir -p lstar/res/values
echo '<manifest package="android"/>' > lstar/AndroidManifest.xml
echo '<resources><attr name="lStar" format="float"/><public type="attr" name="lStar" id="0x01010647"/></resources>' > lstar/res/values/attrs.xml
aapt package -f -x -M lstar/AndroidManifest.xml -S lstar/res -F lstar.apk
aapt package -f -m --auto-add-overlay --non-constant-id -M ../src/main/AndroidManifest.xml \
  -I /usr/share/android-framework-res/framework-res.apk -I lstar.apk "${res[@]}" -A assets -J gen \
  --custom-package com.getcapacitor.android --extra-packages $(IFS=:; echo "${pkgs[*]}") -F resources.ap_ 2>&1 | sed '/ResourceType W/d'
