#!/usr/bin/env bash
# Unpacks each aar copied by Maven into its own folder and its classes.jar into the classes
# folder, then runs aapt once over the app's and the libraries' resources: it writes R for the
# app and each library, and the resource apk that Robolectric reads.
set -euo pipefail
aars=$1 gen=$2 classes=$3
top=$(cd "$(dirname "$0")/.." && pwd)
mkdir -p "$gen" "$classes"
res_args=() packages=()
for aar in "$aars"/*.aar; do
    dir=${aar%.aar}
    if [ ! -d "$dir" ]; then
        mkdir -p "$dir"
        unzip -q -o "$aar" -d "$dir"
        # an empty classes.jar (support-v4) makes unzip exit non-zero
        unzip -q -o "$dir/classes.jar" -x 'META-INF/*' -d "$classes" || true
    fi
    if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
        res_args+=(-S "$dir/res")
    fi
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
done
extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay \
    -M "$top/src/main/AndroidManifest.xml" \
    -S "$top/src/main/res" "${res_args[@]}" \
    -I /usr/share/android-framework-res/framework-res.apk \
    -J "$gen" --extra-packages "$extra" \
    -A "$top/src/main/assets" \
    -F "$top/target/resources.ap_"
