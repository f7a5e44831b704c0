#!/bin/bash
# generate-sources step (after dependency:copy-dependencies put every AAR in target/aar):
#  1. the AARs' classes.jar and libs/*.jar -> target/classes (so they are on every class path)
#  2. Debian aapt: R.java for the app and for every AAR package with resources, and target/resources.ap_
#  3. com/android/tools/test_config.properties for Robolectric's binary resource mode
set -euo pipefail
PKG=$1; OWN=${2:-}   # the app package; our other R packages, colon-separated
cd "$(dirname "$0")/.."
T=$PWD/target; AAR=$T/aar; FW=/usr/share/android-framework-res/framework-res.apk
mkdir -p "$T/classes" "$T/generated-sources/r" "$T/test-classes/com/android/tools"
for a in "$AAR"/*.aar; do unzip -qqo "$a" -d "${a%.aar}"; done; rm -f "$T/classes/META-INF/MANIFEST.MF"
find "$AAR" \( -name classes.jar -o -path '*/libs/*.jar' \) | while read -r j; do unzip -qqo "$j" -d "$T/classes"; done; rm -f "$T/classes/META-INF/MANIFEST.MF"
# AARs built on the old support library (spectrum, pdfium-android) name android.support classes: rewrite them to AndroidX
find "$T/classes" \( -path "$T/classes/android" -o -path "$T/classes/androidx" \) -prune -o -name '*.class' -print0 \
  | { xargs -0 grep -lZ 'android/support/' || true; } | xargs -0 -r java tools/Jetify.java
# aapt (Android 10) knows neither the <id> shorthand, <macro>, re-declared android: attrs, forward @id/ refs, % dimens, nor attrs newer than API 29
find "$AAR" -path '*/res/*' -type d -regextype egrep -regex '.*-v(3[0-9]|[4-9][0-9])' -prune -exec rm -rf {} +
find "$AAR" -path '*/res/*' -name '*.xml' -print0 | xargs -0 sed -i -E \
  -e 's#<id name="([^"]*)"[[:space:]]*/>#<item type="id" name="\1"/>#g' \
  -e 's#<attr name="android:(lStar)"[[:space:]]*/>#<attr name="android_\1" format="float"/>#g' \
  -e 's#[[:space:]]android:lStar="[^"]*"##g' \
  -e 's#<attr format="[^"]*" name="(android:[^"]*)"#<attr name="\1"#g' \
  -e 's#<dimen name="([^"]*)">([0-9.]+%)</dimen>#<item name="\1" type="dimen" format="fraction">\2</item>#g'
find "$AAR" -path '*/res/*' -name '*.xml' -not -path '*/res/values*' -print0 | xargs -0 sed -i 's#"@id/#"@+id/#g'  # forward refs
{ grep -rhoE '<macro name="[^"]+">[^<]*</macro>' "$AAR" --include='*.xml' || true; } \
  | sed -E 's#<macro name="([^"]+)">([^<]*)</macro>#s~@macro/\1([^a-z0-9_]|$)~\2\\1~g#' > "$T/macros.sed"
if [ -s "$T/macros.sed" ]; then
  grep -rlZ -e '@macro/' -e '<macro ' "$AAR" --include='*.xml' | xargs -0 sed -i -E -f "$T/macros.sed" -f "$T/macros.sed" -e '/<macro name=/d'
fi
RES=(); PKGS=()
while read -r m; do
  d=$(dirname "$m")
  [ -d "$d/res" ] && RES+=(-S "$d/res")
  [ -s "$d/R.txt" ] && PKGS+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$m" | head -1)")
done < <(find "$AAR" -name AndroidManifest.xml | sort)
EXTRA=$(printf '%s\n' "${PKGS[@]}" ${OWN//:/ } | grep -vx "$PKG" | sort -u | paste -sd:)
ASSETS=(); [ -d src/main/assets ] && ASSETS=(-A src/main/assets)  # Robolectric's binary mode reads assets from the apk
aapt package -f -m --auto-add-overlay --no-version-vectors \
  -M src/main/AndroidManifest.xml -S src/main/res "${RES[@]}" "${ASSETS[@]}" -I "$FW" \
  -J "$T/generated-sources/r" --extra-packages "$EXTRA" -F "$T/resources.ap_"
cat > "$T/test-classes/com/android/tools/test_config.properties" <<PROPS
android_resource_apk=$T/resources.ap_
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_merged_assets=$PWD/src/main/assets
android_custom_package=$PKG
PROPS
