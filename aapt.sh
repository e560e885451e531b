#!/bin/sh
# Unpacks the AARs that Maven resolved, links their resources with the app's own (Debian's aapt) and writes R.java
# for the app and every AAR package; Robolectric finds the linked resources through test_config.properties.
set -e
cd "$(dirname "$0")"
T=target; rm -rf $T/aar $T/generated-sources/r; mkdir -p $T/aar $T/generated-sources/r $T/classes
S=""; P=""
for f in $T/deps/*.aar; do
  d=$T/aar/$(basename "$f" .aar); mkdir -p "$d"; (cd "$d" && unzip -q -o "$OLDPWD/$f")
  [ -f "$d/classes.jar" ] && (cd $T/classes && unzip -q -o "$OLDPWD/$d/classes.jar")
  if [ -d "$d/res" ]; then
    find "$d/res" -path '*values*' -name '*.xml' -exec sed -i -E 's#<id name="([^"]+)"\s*/>#<item type="id" name="\1"/>#g' {} +
    S="$S -S $d/res"
  fi
  P="$P:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)"
done
A=""; [ -d src/main/assets ] && A="-A src/main/assets"
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res $S $A \
  -I /usr/share/android-framework-res/framework-res.apk -J $T/generated-sources/r --extra-packages "${P#:}" -F $T/resources.ap_
mkdir -p $T/test-classes/com/android/tools
printf 'android_resource_apk=%s\nandroid_custom_package=com.irancell_charge.app\n' "$PWD/$T/resources.ap_" > $T/test-classes/com/android/tools/test_config.properties
