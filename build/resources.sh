#!/bin/bash
# The resource step (run by Maven in generate-sources): unpacks the AARs that Maven copied to
# target/aar, puts their classes on the class paths, and links the app's, Capacitor's and the
# AARs' resources with Debian's aapt into target/resources.ap_ and the R classes.
set -e
cd "$(dirname "$0")/.."
T=target
CAP=node_modules/@capacitor/android/capacitor/src/main
rm -rf $T/aar/x $T/generated-sources/r
mkdir -p $T/aar/x $T/classes $T/test-classes/com/android/tools $T/generated-sources/r
res=(-S src/main/res -S $CAP/res)
pkgs=com.getcapacitor.android
for a in $T/aar/test/*.aar; do
  name=$(basename $a .aar); d=$T/aar/x/$name out=$T/classes
  [ -e $T/aar/main/$name.aar ] || out=$T/test-classes
  unzip -qo $a -d $d
  for j in $d/classes.jar $d/libs/*.jar; do [ -e $j ] && unzip -qo $j -d $out; done
  [ $out = $T/classes ] || continue
  pkgs+=:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' $d/AndroidManifest.xml | head -1)
  [ -d $d/res ] || continue
  # aapt v1 knows neither <id name="x"/> nor the API 31 attribute android:lStar.
  find $d/res -path '*/values*' -name '*.xml' -exec sed -i -e 's#<id name="\([^"]*\)"\s*/>#<item type="id" name="\1"/>#g' \
    -e 's#<attr name="android:lStar"\s*/>#<attr name="android_lStar" format="float"/>#g' {} +
  res+=(-S $d/res)
done
aapt package -f -m --auto-add-overlay --non-constant-id -M src/main/AndroidManifest.xml "${res[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk -A $CAP/assets -J $T/generated-sources/r \
  --extra-packages $pkgs -F $T/resources.ap_
# The app's own R is the committed one.
rm $T/generated-sources/r/com/drasaRex/app/R.java
cat > $T/test-classes/com/android/tools/test_config.properties <<EOP
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$PWD/$T/resources.ap_
android_custom_package=com.drasaRex.app
EOP
