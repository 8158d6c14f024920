#!/usr/bin/env bash
# Unpacks the AARs Maven copied, puts their classes on the class path and makes R and the
# resources .ap_ with aapt; writes Robolectric's test_config.properties.
set -euo pipefail
target="$1"; framework="$2"; base="$(cd "$(dirname "$0")" && pwd)"
mkdir -p "$target/aars" "$target/classes" "$target/test-classes/com/android/tools" "$target/generated-sources/r" "$target/assets"
unpack() { # aar-dir classes-dir
  for aar in "$1"/*.aar; do
    [ -e "$aar" ] || continue
    name="$(basename "$aar" .aar)"; dir="$target/aars/$name"
    if [ ! -d "$dir" ]; then
      mkdir -p "$dir"; unzip -q -o "$aar" -d "$dir"
      [ -d "$dir/res" ] && find "$dir/res" -path '*/values*' -name '*.xml' -exec sed -i -E 's#<id name="([^"]*)"[[:space:]]*/>#<item type="id" name="\1"/>#g' {} +
      for jar in "$dir/classes.jar" "$dir"/libs/*.jar; do
        if [ -e "$jar" ]; then unzip -q -o "$jar" -d "$2" -x "META-INF/*"; fi
      done
    fi
  done
}
unpack "$target/aar-files" "$target/classes"
unpack "$target/aar-files-test" "$target/test-classes"
res=(-S "$base/src/main/res"); pkgs=()
for aar in "$target/aar-files"/*.aar; do
  dir="$target/aars/$(basename "$aar" .aar)"
  [ -d "$dir/res" ] && res+=(-S "$dir/res")
  pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)")
done
assets="$base/src/main/assets"; [ -d "$assets" ] || assets="$target/assets"
aapt package -f -m --auto-add-overlay -M "$base/src/main/AndroidManifest.xml" -I "$framework" "${res[@]}" \
  -A "$assets" -J "$target/generated-sources/r" --extra-packages "$(IFS=:; echo "${pkgs[*]}")" \
  -F "$target/resources.ap_"
cat > "$target/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$base/src/main/AndroidManifest.xml
android_resource_apk=$target/resources.ap_
android_custom_package=com.greendrivenew
PROPS
