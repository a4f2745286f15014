#!/usr/bin/env bash
# Android part of the Maven build (run by maven-antrun-plugin in generate-sources, from the project root):
# unpacks the AARs that maven-dependency-plugin copied to target/aars and target/test-aars, puts their classes.jar
# and libs/*.jar on the class path (target/classes, target/test-classes), then makes R.java and the resource APK
# with Debian's aapt, and writes the test_config.properties through which Robolectric finds manifest and resources.
set -euo pipefail
target=$(realpath -m "${1:-target}")
root=$(pwd)
framework=/usr/share/android-framework-res/framework-res.apk

unpack() { # $1: folder of .aar files, $2: classes folder
    mkdir -p "$2"
    for aar in "$1"/*.aar; do
        [ -e "$aar" ] || continue
        name=$(basename "$aar" .aar)
        [ "$1" != "$target/aars" ] && [ -e "$target/aars/$name.aar" ] && continue
        out="$target/aar/$name"
        if [ ! -f "$out/.unpacked" ]; then
            rm -rf "$out" && mkdir -p "$out"
            unzip -q -o "$aar" -d "$out"
            touch "$out/.unpacked"
        fi
        if [ ! -f "$2/.aar-$name" ]; then
            for jar in "$out"/classes.jar "$out"/libs/*.jar; do
                [ -f "$jar" ] && { unzip -qq -o "$jar" -d "$2" -x 'META-INF/*' || [ $? = 11 ]; }
            done
            touch "$2/.aar-$name"
        fi
    done
}
unpack "$target/aars" "$target/classes"
unpack "$target/test-aars" "$target/test-classes"

# R and resources: the project's res/ first, then each library's res as an overlay
res=(-S src/main/res)
packages=com.garvefen.baseutils:com.dalvovo.baseutils
for aar in "$target"/aars/*.aar; do
    [ -e "$aar" ] || continue
    out="$target/aar/$(basename "$aar" .aar)"
    [ -d "$out/res" ] && res+=(-S "$out/res")
    pkg=$(grep -o 'package="[^"]*"' "$out/AndroidManifest.xml" | head -n 1 | cut -d'"' -f2)
    [ -n "$pkg" ] && packages="$packages:$pkg"
done
rm -rf "$target/generated-sources/r" && mkdir -p "$target/generated-sources/r"
aapt package -f -m --auto-add-overlay \
    -M src/main/AndroidManifest.xml -I "$framework" "${res[@]}" -A src/main/assets \
    -J "$target/generated-sources/r" -F "$target/resources.ap_" \
    --extra-packages "$packages"

config="$target/test-classes/com/android/tools"
mkdir -p "$config"
cat > "$config/test_config.properties" <<EOF
android_merged_manifest=$root/src/main/AndroidManifest.xml
android_resource_apk=$target/resources.ap_
android_custom_package=com.garvefen.hp
EOF
