#!/bin/sh
# Maven has no aar handler: unpacks the support library aars, puts their classes beside the app's
# (the androidx.test ones beside the tests'), makes R with aapt from the app's and the libraries'
# resources, and tells Robolectric where the resources are.
set -e
target=$1
base=$(cd "$target/.." && pwd)
res=""
for scope in main test; do
    if [ $scope = main ]; then classes=$target/classes; else classes=$target/test-classes; fi
    mkdir -p "$classes"
    for aar in "$target"/aar/$scope/*.aar; do
        [ -f "$aar" ] || continue
        dir=$target/aar/unpacked/$(basename "$aar" .aar)
        mkdir -p "$dir"
        unzip -qo "$aar" -d "$dir"
        unzip -qo "$dir/classes.jar" -x 'META-INF/*' -d "$classes"
        if [ $scope = main ] && [ -d "$dir/res" ]; then res="$res -S $dir/res"; fi
    done
done
mkdir -p "$target/generated-sources/r"
assets=""
if [ -d "$base/src/main/assets" ]; then assets="-A $base/src/main/assets"; fi
aapt package -f -m --auto-add-overlay \
    --extra-packages android.support.v7.appcompat:android.support.v7.recyclerview:android.support.compat \
    -J "$target/generated-sources/r" -M "$base/src/main/AndroidManifest.xml" -S "$base/src/main/res" $res \
    -I /usr/share/android-framework-res/framework-res.apk $assets -F "$target/resources.ap_"
mkdir -p "$target/test-classes/com/android/tools"
cat > "$target/test-classes/com/android/tools/test_config.properties" <<PROPS
android_resource_apk=$target/resources.ap_
android_merged_manifest=$base/src/main/AndroidManifest.xml
android_custom_package=com.mivorio.dev677982.app721848
PROPS
