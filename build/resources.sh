#!/usr/bin/env bash
# Runs in Maven's generate-sources phase. Maven copies the AARs to target/aar but puts none on a
# class path: this unpacks each one, puts its classes in target/classes (test-only AARs in
# target/test-classes), and runs Debian's aapt over the app's and the libraries' resources. aapt
# writes R for the app and for each library package, and the resource package that Robolectric
# reads through com/android/tools/test_config.properties.
set -euo pipefail
cd "$(dirname "$0")/.."
top=$(pwd)
t=$top/target
rm -rf "$t/aar-x" "$t/generated-sources/r"
mkdir -p "$t/aar-x" "$t/generated-sources/r" "$t/classes" "$t/test-classes/com/android/tools"

res=()
packages=()
for aar in "$t"/aar/*.aar; do
    name=$(basename "$aar" .aar)
    dir=$t/aar-x/$name
    mkdir -p "$dir"
    (cd "$dir" && jar xf "$aar")
    case $name in
        monitor-*|espresso-*) dest=$t/test-classes ;;
        *) dest=$t/classes ;;
    esac
    for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
        [ -f "$jar" ] && (cd "$dest" && jar xf "$jar")
    done
    rm -rf "$dest/META-INF"
    [ "$dest" = "$t/classes" ] || continue
    [ -d "$dir/res" ] && res+=(-S "$dir/res")
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
done

aapt package -f -m --auto-add-overlay \
    -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" -A src/main/assets \
    -I /usr/share/android-framework-res/framework-res.apk \
    -J "$t/generated-sources/r" --extra-packages "$(IFS=:; echo "${packages[*]}")" \
    -F "$t/resources.ap_"

cat > "$t/test-classes/com/android/tools/test_config.properties" <<PROPS
android_resource_apk=$t/resources.ap_
android_merged_manifest=$top/src/main/AndroidManifest.xml
android_merged_assets=$top/src/main/assets
android_custom_package=tj.pgroup.logictj
PROPS
