#!/usr/bin/env bash
# Unpacks target/aar/*.aar classes into target/classes; builds R and target/resources.ap_ with aapt2 (see ANDROID-BUILD.md).
set -e
cd "$(dirname "$0")/.."; T=$PWD/target
rm -rf "$T/aar-x" "$T/flat" "$T/generated-sources/r"; mkdir -p "$T/aar-x" "$T/flat" "$T/classes" "$T/generated-sources/r" "$T/test-classes/com/android/tools"
P=; R=()
for a in "$T"/aar/*.aar; do
  n=$(basename "$a" .aar); d=$T/aar-x/$n
  unzip -qo "$a" -d "$d"
  [ -f "$d/classes.jar" ] && unzip -qo "$d/classes.jar" -d "$T/classes"
  if [ -n "$(ls -A "$d/res" 2>/dev/null)" ]; then
    aapt2 compile --dir "$d/res" -o "$T/flat/$n.zip"; R+=(-R "$T/flat/$n.zip")
    P=$P${P:+:}$(sed -n 's/.*[[:space:]]package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)
  fi
done
aapt2 compile --dir src/main/res -o "$T/flat/app.zip"
aapt2 link -o "$T/resources.ap_" -I /usr/share/android-framework-res/framework-res.apk --manifest src/main/AndroidManifest.xml \
  --java "$T/generated-sources/r" --extra-packages "$P" --auto-add-overlay "${R[@]}" -R "$T/flat/app.zip"
printf 'android_merged_manifest=%s\nandroid_resource_apk=%s\nandroid_custom_package=valnorex.android.phonesmscodes\n' \
  "$PWD/src/main/AndroidManifest.xml" "$T/resources.ap_" > "$T/test-classes/com/android/tools/test_config.properties"
