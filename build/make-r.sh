#!/usr/bin/env bash
# Unzips each support-library AAR (classes onto the class path, res into a folder of its own)
# and makes the R classes with Debian's aapt.
# Usage: make-r.sh AAR_DIR CLASSES_DIR GEN_DIR FRAMEWORK_RES_APK OUT_AP_
set -e
aars=$1; classes=$2; gen=$3; framework=$4; out=$5
cd "$(dirname "$0")/.."
res_args=(); packages=()
for aar in "$aars"/*.aar; do
  name=$(basename "$aar" .aar)
  dir="$aars/$name"
  rm -rf "$dir"; mkdir -p "$dir"
  unzip -q -o "$aar" -d "$dir"
  [ -f "$dir/classes.jar" ] && unzip -q -o "$dir/classes.jar" -d "$classes" -x 'META-INF/*'
  if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
    res_args+=(-S "$dir/res")
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)")
  fi
done
extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay -J "$gen" -M src/main/AndroidManifest.xml \
  -S src/main/res "${res_args[@]}" --extra-packages "$extra" -I "$framework" \
  -A src/main/assets -F "$out"
