#!/bin/bash
# Unpacks the AARs that Maven copied (target/aar/{main,test}), puts their classes on the class
# path (target/classes, target/test-classes) and runs aapt to make the R classes and the resource
# APK that Robolectric reads. Usage: aapt.sh <build dir> <extra R packages, joined by :>
set -euo pipefail
out="$1"; extra="$2"
base="$(cd "$(dirname "$0")/.." && pwd)"
fwres=/usr/share/android-framework-res/framework-res.apk

unpack() { # $1 = aar folder, $2 = classes folder
  mkdir -p "$2"
  for aar in "$out/aar/$1"/*.aar; do
    [ -e "$aar" ] || continue
    dir="$out/aar-x/$(basename "$aar" .aar)"
    if [ ! -e "$dir/.done" ]; then
      rm -rf "$dir"; mkdir -p "$dir"
      unzip -q -o "$aar" -d "$dir"
      for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
        if [ -e "$jar" ]; then unzip -q -o "$jar" -d "$2" -x 'META-INF/*' || [ $? -eq 11 ]; fi
      done
      touch "$dir/.done"
    fi
  done
}
unpack main "$out/classes"
unpack test "$out/test-classes"

res_args=(-S "$base/src/main/res")
packages="$extra"
for aar in "$out/aar/main"/*.aar; do
  dir="$out/aar-x/$(basename "$aar" .aar)"
  if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
    res_args+=(-S "$dir/res")
  fi
  pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)
  [ -n "$pkg" ] && packages="$packages:$pkg"
done

stamp="$out/aapt.stamp"
if [ -e "$stamp" ] && [ -z "$(find "$base/src/main/res" "$base/src/main/assets" "$base/src/main/AndroidManifest.xml" -newer "$stamp" 2>/dev/null | head -1)" ]; then
  exit 0
fi
rm -rf "$out/generated-sources/r"; mkdir -p "$out/generated-sources/r"
assets=()
[ -d "$base/src/main/assets" ] && assets=(-A "$base/src/main/assets")
aapt package -f -m --auto-add-overlay -M "$base/src/main/AndroidManifest.xml" "${res_args[@]}" \
  -I "$fwres" -J "$out/generated-sources/r" -F "$out/elrelia.ap_" "${assets[@]}" \
  --extra-packages "$packages"
touch "$stamp"
