#!/usr/bin/env bash
# Run by Maven in generate-sources: unpacks the AARs that it copied to target/aar into
# target/classes and links the app's, the AARs' and Capacitor's resources with Debian's aapt into
# target/res.apk, with the R classes of Capacitor and of each AAR in target/r.
set -euo pipefail
cd "$(dirname "$0")"
capacitor=node_modules/@capacitor/android/capacitor/src/main
res=()
pakete=()
for aar in target/aar/*.aar; do
    d=${aar%.aar}
    rm -rf "$d"
    unzip -qo "$aar" -d "$d"
    for jar in "$d"/classes.jar "$d"/libs/*.jar; do
        if [ -f "$jar" ]; then unzip -qo "$jar" -d target/classes; fi
    done
    if [ -d "$d/res" ]; then
        # aapt1 knows neither API 31's android:lStar nor the <id> tag.
        find "$d/res" -name '*.xml' -exec sed -i -e '/android:lStar/d' -e 's/<id name=/<item type="id" name=/' {} +
        res+=(-S "$d/res")
    fi
    if [ -s "$d/R.txt" ]; then
        pakete+=("$(grep -o 'package="[^"]*"' "$d/AndroidManifest.xml" | cut -d'"' -f2)")
    fi
done
rm -rf target/r
mkdir -p target/r
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml \
    -I /usr/share/android-framework-res/framework-res.apk \
    -S src/main/res "${res[@]}" -S $capacitor/res -A src/main/assets -A $capacitor/assets \
    -F target/res.apk -J target/r \
    --custom-package com.getcapacitor.android --extra-packages "$(IFS=:; echo "${pakete[*]}")"
# androidx.core reads the index of android:lStar, whose line was dropped above: give it lStar's.
sed -i "s/\( ColorStateListItem_lStar\)\( = [0-9]*;\)/&\n        public static final int ColorStateListItem_android_lStar\2/" target/r/androidx/core/R.java
