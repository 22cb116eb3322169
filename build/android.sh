#!/usr/bin/env bash
# Run by Maven in generate-sources. Unpacks the Android libraries (AARs) that copy-dependencies left
# in target/aars: their classes go onto the class path (the app's into target/classes, Robolectric's
# own into target/test-classes). Then Debian's aapt compiles src/main/res with the libraries'
# resources into R.java (the app's and each library's) and a resource APK that Robolectric loads.
set -euo pipefail
cd "$(dirname "$0")/.."
t=target
mkdir -p $t/aar $t/classes $t/test-classes $t/generated-sources/r $t/assets

# Edits that let aapt v1 read the libraries' resources.
fix_res() {
  local res=$1
  find "$res" -maxdepth 1 -type d -regex '.*-v3[0-9]' -exec rm -rf {} +
  find "$res" -path '*/values*' -name '*.xml' -exec sed -i -E \
    -e 's/<id name=/<item type="id" name=/g; s#</id>#</item>#g' \
    -e 's/<attr format="[^"]*" name="android:/<attr name="android:/g' \
    -e 's/<attr name="(android:[^"]*)" format="[^"]*"/<attr name="\1"/g' \
    -e 's#<attr name="android:lStar"/>#<attr name="android_lStar" format="float"/>#g' \
    -e 's#<dimen name="([^"]*)">([-0-9.]+%)</dimen>#<item type="dimen" format="fraction" name="\1">\2</item>#g' {} +
  find "$res" -name '*.xml' ! -path '*/values*' -exec sed -i 's/"@id\//"@+id\//g' {} +
}

res_args=() packages=()
for kind in main test; do
  dest=$t/classes; [ $kind = test ] && dest=$t/test-classes
  for aar in $t/aars/$kind/*.aar; do
    [ -e "$aar" ] || continue
    d=$t/aar/$(basename "$aar" .aar)
    if [ ! -e "$d.done" ]; then
      rm -rf "$d"; unzip -q -o "$aar" -d "$d"
      for jar in "$d"/classes.jar "$d"/libs/*.jar; do
        [ -e "$jar" ] && unzip -q -o "$jar" -d $dest
      done
      [ -d "$d/res" ] && fix_res "$d/res"
      [ -d "$d/assets" ] && cp -r "$d/assets/." $t/assets/
      touch "$d.done"
    fi
    [ $kind = main ] || continue
    [ -d "$d/res" ] && res_args+=(-S "$d/res")
    if [ -s "$d/R.txt" ]; then
      packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
    fi
  done
done

extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay --no-version-vectors \
  -M src/main/AndroidManifest.xml -S src/main/res "${res_args[@]}" -A $t/assets \
  -I /usr/share/android-framework-res/framework-res.apk \
  -J $t/generated-sources/r -F $t/resources.ap_ --extra-packages "$extra"

# Robolectric finds the manifest and the resource APK through this file on the test class path.
mkdir -p $t/test-classes/com/android/tools
cat > $t/test-classes/com/android/tools/test_config.properties <<PROPS
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$PWD/$t/resources.ap_
android_custom_package=com.obritia
PROPS
