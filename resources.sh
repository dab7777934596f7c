#!/bin/bash
# Makes the Android parts that Maven can't: puts the AndroidX AARs' classes into target/classes,
# gathers the assets (with crypto-js from its webjar) and runs Debian's aapt, which writes the R
# classes to $1 and the resource apk, with the assets, that Robolectric reads.
set -e
GEN=$1
T=target
rm -rf $T/aar-x $T/assets
mkdir -p $T/aar-x $T/classes $T/assets/crypto-js "$GEN"
for a in $T/aar/*.aar; do
    n=$(basename "$a" .aar)
    unzip -qo "$a" -d $T/aar-x/$n
    if [ -f $T/aar-x/$n/classes.jar ]; then unzip -qo $T/aar-x/$n/classes.jar -d $T/classes -x 'META-INF/*'; fi
done
# aapt 1 refuses <id name="…"/>: give it the <item type="id" …/> form.
sed -i 's|<id name=\("[^"]*"\) */>|<item type="id" name=\1/>|g' $T/aar-x/*/res/values/values.xml
cp -r src/main/assets/. $T/assets/
cp $T/webjar/META-INF/resources/webjars/crypto-js/4.1.1/crypto-js.js $T/assets/crypto-js/
RES=""
for n in core-1.6.0 fragment-1.3.6 lifecycle-runtime-2.3.1 lifecycle-viewmodel-2.3.1 savedstate-1.1.0 swiperefreshlayout-1.1.0; do
    RES="$RES -S $T/aar-x/$n/res"
done
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res $RES -A $T/assets \
    -I /usr/share/android-framework-res/framework-res.apk \
    --extra-packages com.alvavex.svenbenny.applib:androidx.core:androidx.fragment:androidx.lifecycle.runtime:androidx.lifecycle.viewmodel:androidx.savedstate:androidx.swiperefreshlayout \
    -J "$GEN" -F $T/resources.ap_
