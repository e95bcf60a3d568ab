#!/usr/bin/env bash
# Packages res/ and the manifest with Debian's aapt, beside the resources of every androidx AAR, and
# puts each AAR's classes on the class path (Maven puts no AAR there). Run by the build from target/.
# Usage: aapt-resources.sh FRAMEWORK_RES_APK GEN_DIR RESOURCES_APK
set -euo pipefail
framework=$1 gen=$2 apk=$3
rm -rf aar "$gen" && mkdir -p aar "$gen" classes
res_dirs=() packages=()
for f in aars/*.aar; do
  d=aar/$(basename "$f" .aar)
  unzip -qo "$f" -d "$d"
  if [ -f "$d/classes.jar" ]; then unzip -qo "$d/classes.jar" -d classes; fi
  if [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ]; then
    # aapt v1 takes neither the short id form nor the API 31 attribute lStar.
    find "$d/res" -name '*.xml' -exec sed -i -e 's|<id name="\([^"]*\)"[ ]*/>|<item type="id" name="\1"/>|g' \
      -e '/<attr name="android:lStar"[ ]*\/>/d' {} +
    res_dirs+=(-S "$d/res")
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
  fi
done
extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay -M ../src/main/AndroidManifest.xml -I "$framework" \
  -S ../src/main/res "${res_dirs[@]}" --extra-packages "$extra" -J "$gen" -F "$apk"
# The app's own R.java is checked in, with the same ids (res/values/public.xml).
rm "$gen/com/hg/app/R.java"
