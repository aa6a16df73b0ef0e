#!/usr/bin/env bash
# Called by Maven (exec-maven-plugin, phase generate-sources) after maven-dependency-plugin copied the
# AARs to target/aar/main (compile scope) and target/aar/test (test scope).
#  1. unpack each AAR; its classes.jar (and libs/*.jar) go into target/classes (main) or
#     target/test-classes (test), so javac and surefire see them;
#  2. run Debian's aapt once over the app's res/ and every library's res/: R.java for the app
#     package and for each library package (--extra-packages), and the binary resources apk;
#  3. write com/android/tools/test_config.properties, which Robolectric reads from the test class path.
set -euo pipefail
basedir=$1; target=$2; framework=$3

command -v aapt >/dev/null || { echo "aapt not found: apt-get install aapt android-framework-res" >&2; exit 1; }
[ -f "$framework" ] || { echo "$framework not found: apt-get install android-framework-res" >&2; exit 1; }

manifest=$basedir/src/main/AndroidManifest.xml
gen=$target/generated-sources/r
apk=$target/android/resources.ap_
work=$target/aar/unpacked
rm -rf "$gen" "$work"; mkdir -p "$gen" "$work" "$target/android" "$target/classes" "$target/test-classes/com/android/tools"

res_args=(-S "$basedir/src/main/res")
asset_args=()
[ -d "$basedir/src/main/assets" ] && asset_args=(-A "$basedir/src/main/assets")
packages=()
for scope in main test; do
  dest=$target/classes; [ $scope = test ] && dest=$target/test-classes
  for aar in "$target/aar/$scope"/*.aar; do
    [ -e "$aar" ] || continue
    d=$work/$(basename "$aar" .aar)
    mkdir -p "$d"
    unzip -qo "$aar" -d "$d"
    for j in "$d"/classes.jar "$d"/libs/*.jar; do
      if [ -e "$j" ]; then unzip -qo "$j" -d "$dest"; fi
    done
    # a library with resources (R.txt not empty) needs its own R class, named after its manifest package
    if [ -s "$d/R.txt" ]; then
      packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
    fi
    if [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ]; then res_args+=(-S "$d/res"); fi
    # a library's assets (e.g. PdfBox-Android's fonts and tables) go into the apk beside the app's
    if [ -d "$d/assets" ]; then asset_args+=(-A "$d/assets"); fi
  done
done

# consumed: the next build copies afresh, so an AAR dropped from the pom is not picked up again
rm -rf "$target/aar/main" "$target/aar/test"

extra_args=()
extra=$(printf '%s\n' "${packages[@]}" | sort -u | paste -sd: -)
[ -n "$extra" ] && extra_args=(--extra-packages "$extra")
aapt package -f -m --auto-add-overlay \
  -M "$manifest" \
  -I "$framework" \
  "${res_args[@]}" \
  "${asset_args[@]}" \
  "${extra_args[@]}" \
  -J "$gen" \
  -F "$apk"

app_package=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$manifest" | head -1)
cat > "$target/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$manifest
android_resource_apk=$apk
android_custom_package=$app_package
PROPS
echo "android-prepare: R.java for $app_package${extra:+:$extra}; resources apk $apk"
