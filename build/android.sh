#!/usr/bin/env bash
# Build step for the Android parts that Maven does not know: unpacks the AARs that
# maven-dependency-plugin copied to target/aars, puts their classes into target/classes, and
# compiles src/main/res with the support library's res/ into R.java (target/generated-sources/r,
# for the app and every library package) and into the resource package that Robolectric reads.
set -euo pipefail
cd "$(dirname "$0")/.."
out=target/aar-unpacked
gen=target/generated-sources/r
rm -rf "$out" "$gen"
mkdir -p "$out" "$gen" target/classes
res=()
packages=()
for aar in target/aars/*.aar; do
    dir="$out/$(basename "$aar" .aar)"
    unzip -qo "$aar" -d "$dir"
    for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
        if [ -f "$jar" ]; then unzip -qo "$jar" -d target/classes; fi
    done
    if [ -s "$dir/R.txt" ]; then
        packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
        # The androidx res/ that Firebase brings clash with the support library's: left out.
        case "$(basename "$dir")" in
            com.android.support.*|android.arch.*) if [ -d "$dir/res" ]; then res+=(-S "$dir/res"); fi ;;
        esac
    fi
done
aapt package -f -m --auto-add-overlay \
    -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" \
    -I /usr/share/android-framework-res/framework-res.apk \
    --extra-packages "$(IFS=:; echo "${packages[*]}")" \
    -J "$gen" -F target/resources.ap_
