#!/bin/sh
# Puts the Android libraries of android-libs.txt on the class path and links the app's resources with them (Debian's aapt).
set -e
L=target/libs C=target/classes X=target/aar
mkdir -p $L $C $X target/generated-sources/r target/test-classes/com/android/tools
[ -f $L/done ] || { xargs -P 4 -I % mvn -q dependency:copy -Dartifact=% -DoutputDirectory=$L < android-libs.txt; touch $L/done; }
S= P=
for f in $L/*.jar; do unzip -qo $f -d $C; done
for f in $L/*.aar; do
  d=$X/$(basename $f .aar)
  [ -d $d ] || { unzip -qo $f -d $d; [ ! -d $d/res ] || find $d/res -name '*.xml' -exec sed -i -e 's|<id name="\([^"]*\)"/>|<item name="\1" type="id"/>|g' -e '/android:lStar/d' {} +; }
  [ ! -f $d/classes.jar ] || unzip -qo $d/classes.jar -d $C
  [ ! -d $d/res ] || { S="$S -S $d/res"; P="$P:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' $d/AndroidManifest.xml)"; }
done
rm -rf $C/META-INF/*.SF $C/META-INF/*.RSA $C/META-INF/versions
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res $S --extra-packages ${P#:} \
  -I /usr/share/android-framework-res/framework-res.apk -J target/generated-sources/r -F target/resources.ap_ > target/aapt.log 2>&1 \
  || { cat target/aapt.log; exit 1; }
echo android_resource_apk=$PWD/target/resources.ap_ > target/test-classes/com/android/tools/test_config.properties
