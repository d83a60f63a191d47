#!/bin/sh
# Unpacks the AARs that Maven copied to $1: their classes go beside the compiled classes under $3
# (androidx.test's beside the test classes), and Debian's aapt makes R for the app and for each
# AAR's package into $2, with the resource table that Robolectric reads in $3/unifiedhostsmanager.ap_.
set -e
aars=$1; gen=$2; target=$3
res=""; packages=""
for aar in "$aars"/*.aar; do
    dir=${aar%.aar}
    rm -rf "$dir"
    unzip -q "$aar" -d "$dir"
    case $aar in
        */androidx.test.*) unzip -q -o "$dir/classes.jar" -d "$target/test-classes" -x 'META-INF/*'; continue ;;
        *) unzip -q -o "$dir/classes.jar" -d "$target/classes" -x 'META-INF/*' ;;
    esac
    res="$res -S $dir/res"
    packages="$packages:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml")"
done
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml \
    -I /usr/share/android-framework-res/framework-res.apk -S src/main/res $res \
    --extra-packages "${packages#:}" -J "$gen" -F "$target/unifiedhostsmanager.ap_"
