#!/usr/bin/env bash
# Called by Maven (antrun) with three lists of AARs: compile, provided and test scope.
# Unpacks their classes, makes R and the resources .ap_ with Debian's aapt v1, and writes
# Robolectric's test config.
set -euo pipefail
t=target
rm -rf $t/aar
mkdir -p $t/aar $t/classes $t/test-classes/com/android/tools $t/generated-sources/r src/main/assets
res=() pkgs=()

unpack() { # aar, classes folder -> sets $d
    d=$t/aar/$(basename "$1" .aar)
    unzip -qo "$1" -d "$d"
    if [ -f "$d/classes.jar" ]; then unzip -qo "$d/classes.jar" -d "$2" -x 'META-INF/*'; fi
}

for a in $1; do
    unpack "$a" $t/classes
    if [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ]; then
        # aapt v1 rejects three forms that aapt2 accepts
        find "$d/res" -name '*.xml' -path '*/values*' -exec sed -i -E 's/<id name=/<item type="id" name=/g;
            s/<attr format="[^"]*" name="android:/<attr name="android:/g' {} +
        find "$d/res" -name '*.xml' ! -path '*/values*' -exec sed -i 's#"@id/#"@+id/#g' {} +
        res+=(-S "$d/res")
        pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
    fi
done
for a in $2; do unpack "$a" $t/classes; done
for a in $3; do unpack "$a" $t/test-classes; done

aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" \
    -A src/main/assets -I /usr/share/android-framework-res/framework-res.apk \
    --extra-packages "$(IFS=:; echo "${pkgs[*]}")" -J $t/generated-sources/r -F $t/resources.ap_

cat > $t/test-classes/com/android/tools/test_config.properties <<EOF
android_resource_apk=$PWD/$t/resources.ap_
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_custom_package=com.gospelidea.ipuaradio
EOF
