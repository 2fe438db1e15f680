#!/usr/bin/env bash
# Unpacks the aar libraries that Maven copied to target/aars, puts their classes in
# target/classes (those of target/test-aars in target/test-libs), and runs Debian's aapt over the
# app's resources and theirs: R classes for the app and each library package go to
# target/generated-sources/r, the resource apk to target/app.ap_ (Robolectric reads it, see
# src/test/resources/com/android/tools).
# Arguments: framework-res.apk, the build folder (target).
set -euo pipefail
framework_res=${1:-/usr/share/android-framework-res/framework-res.apk}
t=${2:-target}
rm -rf "$t/aar" "$t/generated-sources/r" "$t/test-libs"
mkdir -p "$t/aar" "$t/classes" "$t/generated-sources/r"

res_args=(-S src/main/res)
packages=()
for aar in "$t"/aars/*.aar; do
    dir="$t/aar/$(basename "$aar" .aar)"
    unzip -qo "$aar" -d "$dir"
    if [ -f "$dir/classes.jar" ]; then
        unzip -qo "$dir/classes.jar" -d "$t/classes"
    fi
    if [ -d "$dir/res" ]; then
        res_args+=(-S "$dir/res")
    fi
    if [ -s "$dir/R.txt" ]; then
        package=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)
        # androidx.cardview's R is the project's own (src/main/java/androidx/cardview/R.java).
        if [ -n "$package" ] && [ "$package" != "androidx.cardview" ]; then
            packages+=("$package")
        fi
    fi
done

# Aars that only the tests use (Robolectric's androidx.test) give classes to the tests alone.
mkdir -p "$t/test-libs"
for aar in "$t"/test-aars/*.aar; do
    [ -e "$aar" ] || continue
    dir="$t/aar/test-$(basename "$aar" .aar)"
    unzip -qo "$aar" -d "$dir"
    if [ -f "$dir/classes.jar" ]; then
        unzip -qo "$dir/classes.jar" -d "$t/test-libs"
    fi
done

extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay \
    -M src/main/AndroidManifest.xml "${res_args[@]}" \
    -I "$framework_res" \
    -J "$t/generated-sources/r" \
    -F "$t/app.ap_" \
    --extra-packages "$extra"
