#!/usr/bin/env bash
# Run by Maven (generate-sources): unzips the AARs that the build copied to target/aar, puts their
# classes on the class path (target/classes; androidx.test:monitor in target/test-classes), links
# the app's resources with theirs through Debian's aapt into target/resources.ap_ and compiles
# the generated R classes into target/classes.
set -euo pipefail
cd "$(dirname "$0")/.."
target=target
framework=/usr/share/android-framework-res/framework-res.apk
mkdir -p "$target/classes" "$target/test-classes" "$target/aars" "$target/generated-sources/r"
rm -rf "$target/assets" && mkdir -p "$target/assets"
[ -d src/main/assets ] && cp -r src/main/assets/. "$target/assets/"
res=(-S src/main/res)
packages=()
for aar in "$target"/aar/*.aar; do
    name=$(basename "$aar" .aar)
    dir="$target/aars/$name"
    if [ ! -d "$dir" ]; then
        mkdir -p "$dir" && unzip -q -o "$aar" -d "$dir"
    fi
    classes="$target/classes"
    case "$name" in monitor-*) classes="$target/test-classes" ;; esac
    for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
        [ -f "$jar" ] && unzip -q -o "$jar" -d "$classes"
    done
    [ -d "$dir/assets" ] && cp -r "$dir/assets/." "$target/assets/"
    package=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)
    # support-compat 28's attributes clash with androidx.core's: its package keeps an R, its res stays out.
    case "$name" in support-compat-*|monitor-*) ;; *) [ -d "$dir/res" ] && res+=(-S "$dir/res") ;; esac
    [ -n "$package" ] && [ "$package" != com.brarator ] && packages+=("$package")
done
extra=$(printf '%s\n' "${packages[@]}" | sort -u | paste -sd: -)
aapt package -f -m --auto-add-overlay --no-version-vectors \
    -M src/main/AndroidManifest.xml "${res[@]}" -A "$target/assets" -I "$framework" \
    --extra-packages "$extra" -J "$target/generated-sources/r" -F "$target/resources.ap_"
find "$target/generated-sources/r" -name R.java > "$target/r-sources.txt"
javac -nowarn -encoding UTF-8 -d "$target/classes" @"$target/r-sources.txt"
