#!/bin/bash
# Unpacks the AAR dependencies onto the classpath and generates R with aapt (see GUIDE.md).
set -euo pipefail
T=target
mkdir -p $T/classes $T/test-classes $T/generated-sources/r $T/aar
res=()
pkgs=()
for aar in $T/aars/*.aar; do
    name=$(basename "$aar" .aar)
    dir=$T/aar/$name
    rm -rf "$dir" && mkdir -p "$dir"
    (cd "$dir" && jar xf "$OLDPWD/$aar")
    case "$name" in
        monitor-*|espresso-idling-resource-*) out=$T/test-classes ;;
        *) out=$T/classes
           pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)")
           if [ -d "$dir/res" ]; then res+=(-S "$dir/res"); fi ;;
    esac
    for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
        if [ -f "$jar" ]; then (cd "$out" && jar xf "$OLDPWD/$jar"); fi
    done
done
# The sample content in src/main/content ships as the raw resource R.raw.bundled.
mkdir -p $T/generated-res/raw
rm -f $T/generated-res/raw/bundled.zip
jar cfM $T/generated-res/raw/bundled.zip -C src/main/content .
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res -S $T/generated-res "${res[@]}" \
    -A src/main/assets -I /usr/share/android-framework-res/framework-res.apk \
    -J $T/generated-sources/r -F $T/resources.ap_ --extra-packages "$(IFS=:; echo "${pkgs[*]}")"
