#!/usr/bin/env bash
# Android build steps that Maven has no plugin for, run from the pom at generate-sources:
# unpacks the AARs that maven-dependency-plugin copied into target/aars, puts their classes on the
# class paths, runs aapt on the app's and the AARs' resources (R.java and the resource table), and
# writes the test_config.properties through which Robolectric finds the manifest and resources.
set -euo pipefail
cd "$(dirname "$0")/.."
root=$(pwd)
t=$root/target
framework=/usr/share/android-framework-res/framework-res.apk

rm -rf "$t/aar" "$t/generated-sources/r"
mkdir -p "$t/aar" "$t/classes" "$t/test-classes/com/android/tools" "$t/generated-sources/r" "$t/assets"

# unpack KIND DEST: each AAR of target/aars/KIND into its own folder, its jars into DEST
unpack() {
  local aar name
  for aar in "$t/aars/$1"/*.aar; do
    [ -e "$aar" ] || continue
    name=$(basename "$aar" .aar)
    unzip -q -o "$aar" -d "$t/aar/$name"
    for jar in "$t/aar/$name/classes.jar" "$t/aar/$name"/libs/*.jar; do
      [ -e "$jar" ] && unzip -q -o "$jar" -d "$2"
    done
  done
  return 0
}
unpack main "$t/classes"
unpack test "$t/test-classes"

# The app's resources come first: with aapt the first -S wins.
res=(-S "$root/src/main/res")
packages=()
for dir in "$t/aar"/*/; do
  [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ] && res+=(-S "$dir/res")
  if [ -s "$dir/R.txt" ]; then
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
  fi
done
extra=$(IFS=:; echo "${packages[*]}")

aapt package -f -m --auto-add-overlay \
  -M "$root/src/main/AndroidManifest.xml" "${res[@]}" \
  -I "$framework" -J "$t/generated-sources/r" --extra-packages "$extra" \
  -F "$t/coubdownloader.ap_"

cat > "$t/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$root/src/main/AndroidManifest.xml
android_merged_resources=$root/src/main/res
android_merged_assets=$t/assets
android_resource_apk=$t/coubdownloader.ap_
android_custom_package=com.cyrilia.cyrilia.coubdownloader
PROPS
