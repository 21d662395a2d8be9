#!/usr/bin/env bash
# AARs copied by maven-dependency-plugin to target/aar/{main,test} -> classes in target/(test-)classes,
# R.java for the app + every AAR package, resources.ap_ + test_config.properties for Robolectric.
# Usage: android-prep.sh <basedir> <build dir> <app package> <android-all jar>
set -euo pipefail
BASE=$1; T=$2; APP_PKG=$3; ANDROID_ALL=$4
FW=/usr/share/android-framework-res/framework-res.apk        # Debian android-framework-res (API 29)
command -v aapt >/dev/null && [ -f "$FW" ] || { echo "android-prep: apt-get install aapt android-framework-res" >&2; exit 1; }
A=$T/aar; X=$A/x; RES=$A/res; ST=$A/stub; GEN=$T/generated-sources/r
rm -rf "$X" "$RES" "$ST" "$GEN"; mkdir -p "$X" "$RES" "$ST/res/values" "$GEN" "$T/classes" "$T/test-classes"

for f in "$A"/main/*.aar "$A"/test/*.aar; do         # test/ repeats main/'s AARs: first copy wins
  [ -e "$f" ] || continue; n=$(basename "$f" .aar); [ -d "$X/$n" ] && continue
  dest=$T/classes; case "$f" in "$A"/test/*) dest=$T/test-classes;; esac
  mkdir -p "$X/$n"; unzip -q -o "$f" -d "$X/$n"
  for j in "$X/$n"/classes.jar "$X/$n"/libs/*.jar; do [ -e "$j" ] && unzip -q -o "$j" -d "$dest"; done
  if [ -d "$X/$n/res" ] && [ -n "$(ls -A "$X/$n/res")" ]; then    # aapt v1 lacks aapt2's <id name=".."/>
    cp -r "$X/$n/res" "$RES/$n"
    find "$RES/$n" -path '*/values*/*.xml' -exec sed -i -E 's#<id name="([^"]+)"[[:space:]]*/>#<item name="\1" type="id"/>#g' {} +
  fi
done

# API 30+ android:attr (lStar in androidx.core, usesPermissionFlags, ...) are not in API-29 framework-res:
# a stub package "android" (aapt -x => package id 0x01) with their real ids from android-all's android.R$attr
javap -constants -cp "$ANDROID_ALL" 'android.R$attr' | sed -n 's/.*public static final int \([A-Za-z0-9_]*\) = \([0-9]*\);/\1 \2/p' \
  | awk '$2 > 16844294' > "$ST/attrs.txt"                 # 16844294 = 0x01010606, last attr of API 29
{ echo '<resources>'; awk '{printf "<attr name=\"%s\"/>\n", $1}' "$ST/attrs.txt"; echo '</resources>'; } > "$ST/res/values/attrs.xml"
{ echo '<resources>'; awk '{printf "<public type=\"attr\" name=\"%s\" id=\"0x%08x\"/>\n", $1, $2}' "$ST/attrs.txt"; echo '</resources>'; } > "$ST/res/values/public.xml"
echo '<manifest xmlns:android="http://schemas.android.com/apk/res/android" package="android"/>' > "$ST/AndroidManifest.xml"
aapt package -f -x -M "$ST/AndroidManifest.xml" -S "$ST/res" -F "$ST/android-stub.apk" 2>&1 | grep -v '^ResourceType W' || true

MAN=$A/AndroidManifest.xml                           # aapt v1 needs package= (AGP 8 keeps it in namespace)
if grep -q 'package="' "$BASE/src/main/AndroidManifest.xml"; then cp "$BASE/src/main/AndroidManifest.xml" "$MAN"
else sed "0,/<manifest /s//<manifest package=\"$APP_PKG\" /" "$BASE/src/main/AndroidManifest.xml" > "$MAN"; fi
S=(-S "$BASE/src/main/res"); for d in "$RES"/*/; do [ -d "$d" ] && S+=(-S "${d%/}"); done
PKGS=$(for m in "$X"/*/AndroidManifest.xml; do sed -n 's/.*package="\([^"]*\)".*/\1/p' "$m" | head -1; done | sort -u | paste -sd: -)
ASSETS=(); [ -d "$BASE/src/main/assets" ] && ASSETS=(-A "$BASE/src/main/assets")
set +e
aapt package -f -m --auto-add-overlay -M "$MAN" "${S[@]}" "${ASSETS[@]}" -I "$FW" -I "$ST/android-stub.apk" \
  -J "$GEN" --extra-packages "$PKGS" -F "$A/resources.ap_" > "$A/aapt.log" 2>&1
rc=$?; set -e
grep -vE '^ResourceType W|^warning: Package not found for resource' "$A/aapt.log" || true   # harmless noise
[ $rc -eq 0 ] || { echo "android-prep: aapt failed ($rc)" >&2; exit $rc; }

mkdir -p "$T/test-classes/com/android/tools"
printf 'android_merged_manifest=%s\nandroid_resource_apk=%s\nandroid_custom_package=%s\n' "$MAN" "$A/resources.ap_" "$APP_PKG" \
  > "$T/test-classes/com/android/tools/test_config.properties"
echo "android-prep: $(ls "$X" | wc -l) AARs, $(ls "$RES" | wc -l) with res, $(wc -l < "$ST/attrs.txt") stub attrs"
