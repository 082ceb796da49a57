#!/usr/bin/env bash
# Unpacks the AARs that Maven copied: the classes of target/aar go to target/classes, those of
# target/aar-test (the tests' AARs) to target/test-classes. The res/ of target/aar is linked with
# the app's by Debian's aapt, which writes R for the app's packages and for each AAR's package,
# and the resource APK that Robolectric loads.
set -euo pipefail
out=target
packages=com.tencent.trtc.apiexample:com.tencent.trtc.videocall
res=(-S src/main/res)
mkdir -p "$out/classes" "$out/test-classes" "$out/generated-sources/r"
for aar in "$out"/aar/*.aar "$out"/aar-test/*.aar; do
    dir="${aar%.aar}"
    rm -rf "$dir"
    unzip -q -o "$aar" -d "$dir"
    classes="$out/classes"
    [[ "$aar" == "$out"/aar-test/* ]] && classes="$out/test-classes"
    [ -f "$dir/classes.jar" ] && unzip -q -o "$dir/classes.jar" -d "$classes"
    if [ "$classes" = "$out/classes" ] && [ -d "$dir/res" ]; then
        # Debian's aapt reads <item type="id" name="..."/> but not <id name="..."/>.
        find "$dir/res" -name '*.xml' -path '*values*' \
            -exec sed -i 's/<id name="\([^"]*\)"\/>/<item type="id" name="\1"\/>/g' {} +
        res+=(-S "$dir/res")
        packages="$packages:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml")"
    fi
done
aapt package -f -m --auto-add-overlay -J "$out/generated-sources/r" "${res[@]}" \
    -M src/main/AndroidManifest.xml -I /usr/share/android-framework-res/framework-res.apk \
    -F "$out/resources.ap_" --extra-packages "$packages"
