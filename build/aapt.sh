#!/usr/bin/env bash
# Unpacks the AARs that Maven copied to target/aars (classes into target/classes, the test-only
# androidx.test ones into target/test-aar-classes, on the tests' class path) and compiles the
# app's resources together with theirs: R classes into target/generated-sources/r, the resource
# table into target/resources.ap_.
set -e
target=$1; framework=$2
mkdir -p "$target/classes" "$target/test-aar-classes" "$target/generated-sources/r"
res=(-S src/main/res)
packages=com.staticads:com.google.android.libraries.cast.companionlibrary
for aar in "$target"/aars/*.aar; do
  dir="${aar%.aar}"
  out="$target/classes"
  case "$(basename "$aar")" in androidx.test*) out="$target/test-aar-classes" ;; esac
  if [ ! -d "$dir" ]; then
    unzip -qo "$aar" -d "$dir"
    for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
      if [ -f "$jar" ]; then unzip -qo "$jar" -d "$out" -x 'META-INF/*' || [ $? -eq 11 ]; fi
    done
  fi
  case "$out" in *test-aar-classes) continue ;; esac
  if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
    res+=(-S "$dir/res")
    packages+=":$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)"
  fi
done
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml "${res[@]}" -A src/main/assets \
  -I "$framework" --extra-packages "$packages" -J "$target/generated-sources/r" -F "$target/resources.ap_"
