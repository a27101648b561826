#!/usr/bin/env bash
# Called by pom.xml (initialize): unpacks the AARs that Maven copied to target/aar, puts their classes
# on the class paths, makes R and the resource APK with Debian's aapt, and writes the
# test_config.properties that tells Robolectric where they are.
set -euo pipefail
cd "$(dirname "$0")"
T=$PWD/target
X=$T/aar-unpacked
FRAMEWORK=/usr/share/android-framework-res/framework-res.apk
rm -rf "$X" "$T/generated-sources/r"
mkdir -p "$X" "$T/classes" "$T/test-classes/com/android/tools" "$T/generated-sources/r" "$T/lstar/res/values"

# $1: main or test; $2: where their classes go
unpack() {
  for aar in "$T/aar/$1"/*.aar; do
    [ -f "$aar" ] || continue
    dir=$X/$1/$(basename "$aar" .aar)
    mkdir -p "$dir" && unzip -qo "$aar" -d "$dir"
    for jar in "$dir/classes.jar" "$dir"/libs/*.jar; do
      [ -f "$jar" ] && unzip -qo "$jar" -d "$2" -x 'META-INF/*'
    done
  done
  return 0
}
unpack main "$T/classes"
unpack test "$T/test-classes"

# framework-res of API 29 lacks android:lStar, which androidx.core uses: a tiny "android" package adds it.
echo '<manifest package="android"/>' > "$T/lstar/AndroidManifest.xml"
echo '<resources><attr name="lStar" format="float"/><public type="attr" name="lStar" id="0x01010647"/></resources>' \
  > "$T/lstar/res/values/lstar.xml"
aapt package -f -x -M "$T/lstar/AndroidManifest.xml" -S "$T/lstar/res" -F "$T/lstar.apk"

args=() packages=()
for dir in "$X"/main/*/; do
  if [ -d "$dir/res" ]; then
    # aapt 1 reads no short <id name="x"/>
    find "$dir/res" -path '*/values*' -name '*.xml' -exec sed -i -E 's#<id name="([^"]*)"[[:space:]]*/>#<item type="id" name="\1"/>#g' {} +
    args+=(-S "$dir/res")
    packages+=("$(sed -nE 's/.*package="([^"]+)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)")
  fi
done
extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay --non-constant-id -M src/main/AndroidManifest.xml -S src/main/res "${args[@]}" \
  -I "$FRAMEWORK" -I "$T/lstar.apk" --extra-packages "$extra" -J "$T/generated-sources/r" -F "$T/resources.ap_" \
  2> >(grep -v "is beyond type entryCount" >&2)

cat > "$T/test-classes/com/android/tools/test_config.properties" <<EOF
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$T/resources.ap_
android_custom_package=br.com.belvenix.velotrack.app
EOF
