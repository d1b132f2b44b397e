#!/usr/bin/env bash
# Unpacks each AAR: its classes.jar and libs/*.jar go into the class folder, its res to aapt.
# Then aapt compiles the app's and the AARs' resources into R (for the app and each AAR whose
# R.txt is not empty) and the resource package.
set -euo pipefail
aar=$1 gen=$2 classes=$3 framework=$4 out=$5
res=() pkgs=()
for f in "$aar"/files/*.aar; do
  d="$aar/x/$(basename "$f" .aar)"
  mkdir -p "$d"
  unzip -qo "$f" -d "$d"
  for j in "$d"/classes.jar "$d"/libs/*.jar; do
    [ -f "$j" ] && unzip -qo "$j" -d "$classes"
  done
  [ -d "$d/res" ] && res+=(-S "$d/res")
  pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)
  case "$pkg" in
    # src/main/java holds these two packages' R$layout classes
    androidx.asynclayoutinflater|androidx.legacy.coreutils) ;;
    *) [ -s "$d/R.txt" ] && pkgs+=("$pkg") ;;
  esac
done
extra=$(IFS=:; echo "${pkgs[*]}")
aapt package -f -m --auto-add-overlay -I "$framework" -M src/main/AndroidManifest.xml \
  -S src/main/res "${res[@]}" -J "$gen" -F "$out" --extra-packages "$extra"
