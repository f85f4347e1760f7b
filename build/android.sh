#!/usr/bin/env bash
# Called by the pom: unpacks the support library's AARs (Maven puts no AAR on a class path) and
# makes R.java and the resource package that Robolectric loads, with Debian's aapt.
# Arguments: AAR folder, classes folder, folder for the test AARs' classes, generated-sources folder, resource package.
set -euo pipefail
aars=$1 classes=$2 test_classes=$3 gen=$4 apk=$5
base=$(cd "$(dirname "$0")/.." && pwd)
res=() packages=
for kind in main test; do
  into=$classes; [ $kind = test ] && into=$test_classes
  mkdir -p "$into"
  for aar in "$aars/$kind"/*.aar; do
    dir=$aars/unpacked/$(basename "$aar" .aar)
    rm -rf "$dir" && mkdir -p "$dir" && unzip -q -o "$aar" -d "$dir"
    [ -f "$dir/classes.jar" ] && unzip -q -o "$dir/classes.jar" -d "$into" -x 'META-INF/*'
    if [ $kind = main ] && [ -d "$dir/res" ]; then
      res+=(-S "$dir/res")
      packages+=${packages:+:}$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)
    fi
  done
done
mkdir -p "$gen"
aapt package -f -m --auto-add-overlay --extra-packages "$packages" \
  -M "$base/src/main/AndroidManifest.xml" -S "$base/src/main/res" "${res[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk -J "$gen" -F "$apk"
