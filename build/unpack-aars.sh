#!/usr/bin/env bash
# Unzips each AAR of a folder into <work>/<name>/ and its classes.jar (and libs/*.jar) into <classes>.
# Usage: build/unpack-aars.sh <aar-folder> <work-folder> <classes-folder>
set -euo pipefail
aars=$1 work=$2 classes=$3
mkdir -p "$work" "$classes"
for aar in "$aars"/*.aar; do
  [ -e "$aar" ] || continue
  dir="$work/$(basename "$aar" .aar)"
  rm -rf "$dir" && mkdir -p "$dir"
  unzip -q -o "$aar" -d "$dir"
  for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
    [ -e "$jar" ] && { unzip -q -o "$jar" -d "$classes" -x "META-INF/*" || [ $? -eq 11 ]; }  # 11: an empty jar
  done
done
exit 0
