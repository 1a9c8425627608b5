#!/usr/bin/env bash
# Unpacks the AndroidX AARs onto the class paths and makes R with Debian's aapt (generate-sources).
set -eu
cd "$(dirname "$0")/.."
t=${1:-target}
mkdir -p "$t/generated-sources/aapt" "$t/aapt" "$t/classes" "$t/test-classes" "$t/exploded"
res=(-S src/main/res)
pkgs=com.google.firebase
for kind in main test; do
  [ "$kind" = main ] && out="$t/classes" || out="$t/test-classes"
  for aar in "$t/aar/$kind"/*.aar; do
    [ -f "$aar" ] || continue
    name=$(basename "$aar" .aar)
    [ "$kind" = test ] && [ -f "$t/aar/main/$name.aar" ] && continue
    dir="$t/exploded/$name"
    if [ ! -f "$dir/.unpacked" ]; then
      rm -rf "$dir"; mkdir -p "$dir"
      unzip -q -o "$aar" -d "$dir"
      [ -f "$dir/classes.jar" ] && unzip -q -o "$dir/classes.jar" -d "$out"
      for jar in "$dir"/libs/*.jar; do [ -f "$jar" ] && unzip -q -o "$jar" -d "$out"; done
      touch "$dir/.unpacked"
    fi
    [ "$kind" = main ] || continue
    if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
      # aapt2-only <id name="x"/> in values becomes <item type="id" name="x"/>
      find "$dir/res" -path '*values*' -name '*.xml' -exec sed -i 's|<id name="\([^"]*\)"/>|<item type="id" name="\1"/>|g' {} +
      res+=(-S "$dir/res")
    fi
    if [ -s "$dir/R.txt" ]; then
      pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)
      [ -n "$pkg" ] && pkgs="$pkgs:$pkg"
    fi
  done
done
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml "${res[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk --extra-packages "$pkgs" \
  -J "$t/generated-sources/aapt" -F "$t/aapt/resources.ap_"
