#!/usr/bin/env bash
# Unpacks the AARs that Maven copied into target/aar, puts their classes on the class paths and
# compiles the app's resources with theirs into R.java and target/resources.ap_ (Debian's aapt).
# Usage: build/android.sh <framework-res.apk>
set -euo pipefail
cd "$(dirname "$0")/.."
framework=$1
t=target
mkdir -p $t/classes $t/test-classes/com/android/tools $t/generated-sources/r
res=() packages=()
for aar in $t/aar/main/*.aar $t/aar/test/*.aar; do
    name=$(basename "$aar" .aar)
    out=$t/classes
    if [[ $aar == $t/aar/test/* ]]; then
        [[ -e $t/aar/main/$name.aar ]] && continue
        out=$t/test-classes
    fi
    dir=$t/aar/unpacked/$name
    rm -rf "$dir" && mkdir -p "$dir" && unzip -qo "$aar" -d "$dir"
    for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
        [[ -e $jar ]] && unzip -qo "$jar" -d $out
    done
    if [[ $out == $t/classes && -s $dir/R.txt ]]; then
        [[ -d $dir/res ]] && res+=(-S "$dir/res")
        packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)")
    fi
done
extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay --no-version-vectors -M src/main/AndroidManifest.xml \
    -I "$framework" -S src/main/res "${res[@]}" --extra-packages "$extra" \
    -J $t/generated-sources/r -F $t/resources.ap_
root=$(pwd)
cat > $t/test-classes/com/android/tools/test_config.properties <<PROPS
android_merged_manifest=$root/src/main/AndroidManifest.xml
android_resource_apk=$root/$t/resources.ap_
android_custom_package=com.elvovia.rewardstobitcoin
PROPS
