#!/usr/bin/env bash
# Unpacks the support aars (classes into target/classes, res for aapt) and makes R and
# target/classes/resources.ap_ with aapt, as the Android build would.
set -euo pipefail
cd "$(dirname "$0")"
rm -rf target/aar target/generated-sources/r
mkdir -p target/aar target/classes target/generated-sources/r
res=()
for aar in target/aars/*.aar; do
    dir=target/aar/$(basename "$aar" .aar)
    unzip -qo "$aar" -d "$dir"
    [ -f "$dir/classes.jar" ] && unzip -qo "$dir/classes.jar" -d target/classes
    [ -d "$dir/res" ] && res+=(-S "$dir/res")
done
unzip -qo target/test-aars/monitor.aar classes.jar -d target/test-aars/monitor
assets=()
[ -d src/main/assets ] && assets=(-A src/main/assets)
aapt package -f -m --auto-add-overlay -0 "" \
    --extra-packages android.support.compat:android.support.v7.recyclerview \
    -J target/generated-sources/r -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" "${assets[@]}" \
    -I /usr/share/android-framework-res/framework-res.apk -F target/classes/resources.ap_
