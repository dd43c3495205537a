#!/usr/bin/env bash
# Build step (run by Maven's antrun plugin): unpacks each AAR that Maven copied, puts its classes
# on the class path (target/classes, or target/test-classes for test-only AARs), links the app's
# res with the AARs' res through Debian's aapt into R classes and a resource apk, and tells
# Robolectric where they are.
# Arguments: AAR folder (with main/ and test/), target folder, framework-res.apk, resource apk.
set -euo pipefail
aars=$1 target=$2 framework=$3 apk=$4
gen=$target/generated-sources/r
rm -rf "$gen"
mkdir -p "$gen" "$target/classes" "$target/test-classes/com/android/tools"
res=(-S src/main/res)
packages=()
for kind in main test; do
    out=$target/classes
    [ "$kind" = test ] && out=$target/test-classes
    for aar in "$aars/$kind"/*.aar; do
        [ -e "$aar" ] || continue
        dir=${aar%.aar}
        rm -rf "$dir"
        unzip -qo "$aar" -d "$dir"
        for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
            [ -f "$jar" ] && unzip -qo "$jar" -d "$out"
        done
        if [ "$kind" = main ] && [ -n "$(ls -A "$dir/res" 2>/dev/null)" ]; then
            res+=(-S "$dir/res")
            packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
        fi
    done
done

# androidx.core defines again three attrs that the support library already defines: keep its
# references to them, drop its definitions.
for values in "$aars"/main/androidx.core.core-*/res/values/values.xml; do
    perl -0pi -e 's#<attr (?:format="\w+" )?name="(fontProviderFetchStrategy|fontProviderFetchTimeout|fontStyle)">.*?</attr>#<attr name="$1"/>#gs' "$values"
done

aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml "${res[@]}" \
    -I "$framework" -J "$gen" -F "$apk" --extra-packages "$(IFS=:; echo "${packages[*]}")"

printf 'android_resource_apk=%s\nandroid_merged_manifest=%s\nandroid_custom_package=exotic.reversemagnet\n' \
    "$apk" "$PWD/src/main/AndroidManifest.xml" > "$target/test-classes/com/android/tools/test_config.properties"
