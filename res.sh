#!/usr/bin/env bash
# Unpacks the aar dependencies that Maven copied to target/aar: their classes go to target/classes,
# their res/ and packages to Debian's aapt, which makes R for the app and every library, and the
# resource apk that Robolectric reads (target/resources.ap_).
set -e
cd "$(dirname "$0")/target/aar"
S=() P=()
for a in *.aar; do
    d=${a%.aar}
    rm -rf "$d" && unzip -qo "$a" -d "$d"
    [ -f "$d/classes.jar" ] && unzip -qo "$d/classes.jar" -d ../classes
    if [ -d "$d/res" ]; then
        find "$d/res" -name '*.xml' -path '*values*' -exec sed -i 's|<id name=\("[^"]*"\) */>|<item type="id" name=\1/>|g' {} +
        S+=(-S "$d/res")
    fi
    P+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml")")
done
mkdir -p ../generated-sources/r
aapt package -f -m --auto-add-overlay -M ../../src/main/AndroidManifest.xml -S ../../src/main/res "${S[@]}" \
    --extra-packages "$(IFS=:; echo "${P[*]}")" -I /usr/share/android-framework-res/framework-res.apk \
    -J ../generated-sources/r -F ../resources.ap_
