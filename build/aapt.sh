#!/usr/bin/env bash
# Runs Debian's aapt over the app's res and each unpacked AAR's res: R.java for the app and for every
# AAR's package (-m: one file each) into <r-folder>, and the resource apk that Robolectric loads.
# Usage: build/aapt.sh <unpacked-aar-folder> <r-folder> <resources.ap_>
set -euo pipefail
cd "$(dirname "$0")/.."
aars=$1 out=$2 apk=$3
res=() pkgs=()
for dir in "$aars"/*/; do
  [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ] && res+=(-S "$dir/res")
  pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)
  [ -n "$pkg" ] && [ -d "$dir/res" ] && pkgs+=("$pkg")
done
rm -rf "$out" && mkdir -p "$out" "$(dirname "$apk")"
extra=$(IFS=:; echo "${pkgs[*]}")
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml \
  -I /usr/share/android-framework-res/framework-res.apk \
  -S src/main/res "${res[@]}" --extra-packages "$extra" -J "$out" -F "$apk"
# The manifest's own permission makes aapt write com/torratec/pogo/Manifest.java, which the app
# already holds in its sources.
rm -f "$out/com/torratec/pogo/Manifest.java"
