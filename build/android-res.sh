#!/usr/bin/env bash
# Android build steps Maven has no plugin for (../shared/BUILD.md): unpack the AARs onto the class
# paths, link the resources with aapt2 against Debian's framework-res.apk, compile the library R
# classes, and write Robolectric's test config.   usage: android-res.sh <basedir>
set -euo pipefail
base=$1; t=$base/target; fw=/usr/share/android-framework-res/framework-res.apk
mkdir -p "$t/classes" "$t/test-classes/com/android/tools" "$t/aar" "$t/res-zip" "$t/gen-r"
unpack() {  # $1 aar, $2 classes dir
  local d=$t/aar/$(basename "$1" .aar)
  if [ ! -d "$d" ]; then
    unzip -qo "$1" -d "$d"
    for j in "$d/classes.jar" "$d"/libs/*.jar; do [ -f "$j" ] && unzip -qo "$j" -d "$2"; done
    if [ -d "$d/res" ]; then
      find "$d/res" -path '*/values*/*.xml' -exec sed -i 's#<attr name="android:lStar"/>#<attr name="android_lStar" format="float"/>#' {} +
      grep -rl '@android:color/system_' "$d/res" | grep '/values-v' | xargs -r rm -f || true
    fi
  fi
  return 0
}
links=(); pkgs=()
for a in "$t"/aars/*.aar; do
  unpack "$a" "$t/classes"
  d=$t/aar/$(basename "$a" .aar)
  pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
  if [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ]; then
    z=$t/res-zip/$(basename "$a" .aar).zip
    [ -f "$z" ] || aapt2 compile --dir "$d/res" -o "$z"
    links+=(-R "$z")
  fi
done
for a in "$t"/test-aars/*.aar; do
  [ -f "$t/aars/$(basename "$a")" ] || unpack "$a" "$t/test-classes"
done
rm -f "$t/res-zip/app.zip"; aapt2 compile --dir "$base/src/main/res" -o "$t/res-zip/app.zip"
assets=(); [ -d "$base/src/main/assets" ] && assets=(-A "$base/src/main/assets")
rm -rf "$t/gen-r"; mkdir -p "$t/gen-r"
aapt2 link --auto-add-overlay -I "$fw" --manifest "$base/src/main/AndroidManifest.xml" "${links[@]}" \
  -R "$t/res-zip/app.zip" "${assets[@]}" -o "$t/app.apk" --java "$t/gen-r" \
  --extra-packages "$(IFS=:; echo "${pkgs[*]}")"
rm -f "$t/gen-r/org/belnelor/kick/R.java"
find "$t/gen-r" -name R.java > "$t/gen-r/files.txt"
javac -nowarn -d "$t/classes" @"$t/gen-r/files.txt"
printf 'android_resource_apk=%s\nandroid_merged_manifest=%s\nandroid_custom_package=org.belnelor.kick\n' \
  "$t/app.apk" "$base/src/main/AndroidManifest.xml" > "$t/test-classes/com/android/tools/test_config.properties"
