#!/bin/bash
# Unpacks the support-library AARs (Maven puts no AAR on a class path): their classes go into
# the build's classes, their resources through aapt together with the app's, which also writes R.
# $1: the build directory (target by default).
set -e
t=${1:-target}; res=(); pkgs=()
mkdir -p $t/classes $t/test-classes
for a in $t/aar/*.aar; do
  d=${a%.aar}; rm -rf $d; mkdir -p $d; unzip -q -o $a -d $d
  [ -f $d/classes.jar ] && unzip -q -o $d/classes.jar -d $t/classes -x 'META-INF/*'
  if [ -n "$(ls -A $d/res 2>/dev/null)" ]; then
    res+=(-S $d/res); pkgs+=($(sed -n 's/.*package="\([^"]*\)".*/\1/p' $d/AndroidManifest.xml))
  fi
done
for a in $t/aar-test/*.aar; do unzip -p $a classes.jar > $t/tmp.jar && unzip -q -o $t/tmp.jar -d $t/test-classes -x 'META-INF/*'; done
rm -f $t/tmp.jar; mkdir -p $t/generated-sources/r
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk -J $t/generated-sources/r -F $t/resources.ap_ \
  --extra-packages "$(IFS=:; echo "${pkgs[*]}")"
