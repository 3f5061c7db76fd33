#!/bin/bash
# Unpacks the AARs that Maven copied to <target>/aar and <target>/test-aar and puts their classes
# into target/classes and target/test-classes (Maven puts no AAR on a class path), then links
# the app's resources (src/main/res, copied to <target>/res with the backend port filled in)
# with the resources of the main AARs through Debian's aapt in one run: the R classes
# of the app, of each AAR's package and of the maker's library packages go to
# <target>/generated-sources/r, the resource apk that Robolectric reads to <target>/resources.ap_.
set -e
target=$1
unpack() {
    mkdir -p "$2"
    for aar in "$1"/*.aar; do
        dir=${aar%.aar}
        [ -d "$dir" ] && continue
        mkdir -p "$dir"
        (cd "$dir" && jar xf "$aar")
        [ -f "$dir/classes.jar" ] && (cd "$2" && jar xf "$dir/classes.jar" && rm -rf META-INF)
    done
}
unpack "$target/aar" "$target/classes"
unpack "$target/test-aar" "$target/test-classes"
res=(-S "$target/res")
packages=mobi.zennotix.pellatix.common:mobi.zennotix.android.common.views
for dir in "$target"/aar/*/; do
    [ -d "$dir/res" ] && res+=(-S "$dir/res")
    package=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)
    [ -n "$package" ] && packages="$packages:$package"
done
assets=()
[ -d src/main/assets ] && assets=(-A src/main/assets)
mkdir -p "$target/generated-sources/r"
aapt package -f -m -M src/main/AndroidManifest.xml "${res[@]}" "${assets[@]}" --auto-add-overlay \
    --extra-packages "$packages" -I /usr/share/android-framework-res/framework-res.apk \
    -J "$target/generated-sources/r" -F "$target/resources.ap_"
