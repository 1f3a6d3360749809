#!/usr/bin/env bash
# Run by Maven before compiling: takes classes and res out of the AARs that pom.xml copies to
# target/libs, then links them with the app's and Capacitor's res in one aapt call into the resource
# APK that Robolectric loads (target/recursos.ap_) and the library R classes (target/r).
set -euo pipefail
cd "$(dirname "$0")/../target"
cap=../node_modules/@capacitor/android/capacitor/src/main
rm -rf aar r assets && mkdir -p aar r assets classes
for f in libs/*.aar; do unzip -qo "$f" -d "aar/$(basename "$f" .aar)"; done
for d in aar/*; do [ "$d" = aar/monitor ] || unzip -qo "$d/classes.jar" -d classes; done
# aapt refuses the short form <id name="x"/>.
sed -i 's|<id name="\([^"]*\)"/>|<item name="\1" type="id"/>|' aar/*/res/values/values.xml
pacotes=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' aar/*/AndroidManifest.xml | paste -sd:)
cp -r ../src/main/assets/. "$cap/assets/." assets/
aapt package -f -m --auto-add-overlay -M ../src/main/AndroidManifest.xml \
    -I /usr/share/android-framework-res/framework-res.apk \
    -S ../src/main/res -S "$cap/res" $(printf -- '-S %s ' aar/*/res) \
    --extra-packages "$pacotes:com.getcapacitor.android" -J r -A assets -F recursos.ap_
# The app's own R is src/main/java/com/elbelor/tela/R.java.
rm -r r/com/elbelor
