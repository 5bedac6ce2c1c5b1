#!/usr/bin/env bash
# Android build steps that Maven has no plugin for, run by the pom at generate-sources:
# unpacks the AARs that the pom copied to target/aar, links the app's, Capacitor's and the AARs'
# resources with Debian's aapt, and tells Robolectric where the result is.
set -euo pipefail
cap=$1
t=$PWD/target
rm -rf "$t/aar-res" "$t/generated-sources/r" "$t/assets"
mkdir -p "$t/classes" "$t/test-classes/com/android/tools" "$t/aar-res" "$t/generated-sources/r" "$t/assets"

unpack() { # AAR, class dir
  local d=$t/aar-res/$(basename "$1" .aar)
  unzip -qo "$1" -d "$d"
  unzip -qo "$d/classes.jar" -d "$2"
  for j in "$d"/libs/*.jar; do [ -e "$j" ] && unzip -qo "$j" -d "$2"; done
  true
}

res=(-S src/main/res -S "$cap/res")
pkgs=com.getcapacitor.android
for aar in "$t"/aar/main/*.aar; do
  unpack "$aar" "$t/classes"
  d=$t/aar-res/$(basename "$aar" .aar)
  [ -d "$d/res" ] || continue
  # aapt v1 reads only the long form of an id declaration. Debian's framework-res.apk (API 29)
  # lacks API 31's android:lStar, which core names in one styleable: a local attr keeps its
  # R.styleable.ColorStateListItem_android_lStar field.
  sed -i -E -e 's#<id name="([^"]*)" */>#<item type="id" name="\1"/>#g' \
    -e 's#<attr name="android:lStar"/>#<attr name="android_lStar" format="float"/>#' \
    "$d"/res/values*/*.xml 2>/dev/null || true
  res+=(-S "$d/res")
  pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)
  # these two keep the R classes committed under src/main/java
  case $pkg in androidx.coordinatorlayout|androidx.recyclerview) ;; *) pkgs+=:$pkg ;; esac
done
for aar in "$t"/aar/test/*.aar; do unpack "$aar" "$t/test-classes"; done

cp "$cap"/assets/* "$t/assets/"
cp -r src/main/assets/. "$t/assets/"
aapt package -f -m --auto-add-overlay --no-version-vectors -M src/main/AndroidManifest.xml \
  -I /usr/share/android-framework-res/framework-res.apk "${res[@]}" -A "$t/assets" \
  -F "$t/resources.ap_" -J "$t/generated-sources/r" --extra-packages "$pkgs"
# the app's own R classes are committed
rm "$t/generated-sources/r/top/allarix/player/R.java"

cat > "$t/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_merged_assets=$t/assets
android_resource_apk=$t/resources.ap_
android_custom_package=top.allarix.player
PROPS
