#!/usr/bin/env bash
# Puts the AARs' classes on the class path and links the app's resources with Debian's aapt.
# $1: the build directory (target), $2: the framework-res.apk to link against.
set -euo pipefail
target=$1
framework=$2
base=$(cd "$(dirname "$0")/.." && pwd)
work=$target/aars/unpacked
rm -rf "$work"
mkdir -p "$work" "$target/classes" "$target/test-classes" "$target/generated-sources/r"
res_args=()
packages=
for aar in "$target"/aars/all/*.aar; do
  name=$(basename "$aar" .aar)
  mkdir -p "$work/$name"
  unzip -q -o "$aar" -d "$work/$name"
  if [ -f "$target/aars/main/$name.aar" ]; then
    classes=$target/classes
    [ -d "$work/$name/res" ] && res_args+=(-S "$work/$name/res")
    pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$work/$name/AndroidManifest.xml" | head -n 1)
    [ -n "$pkg" ] && packages="${packages:+$packages:}$pkg"
  else
    classes=$target/test-classes
  fi
  [ -f "$work/$name/classes.jar" ] && unzip -q -o "$work/$name/classes.jar" -d "$classes" -x 'META-INF/*'
done
aapt package -f -m --auto-add-overlay \
  -M "$base/src/main/AndroidManifest.xml" \
  -S "$base/src/main/res" "${res_args[@]}" \
  -I "$framework" \
  -J "$target/generated-sources/r" \
  -F "$target/resources.ap_" \
  --extra-packages "$packages"
