#!/bin/bash
# Build step run by Maven (exec-maven-plugin, generate-sources): unpacks the AARs that
# maven-dependency-plugin copied to target/aars, puts their classes on the class path
# (target/classes), compiles the AIDL and makes R and target/app.apk for the tests with aapt.
set -euo pipefail
target=target
aidl_out=$target/generated-sources/aidl
r_out=$target/generated-test-sources/r
mkdir -p "$target/classes" "$aidl_out" "$r_out"

res_args=()
packages=()
for aar in "$target"/aars/*.aar; do
    dir=${aar%.aar}
    rm -rf "$dir" && mkdir -p "$dir"
    unzip -q -o "$aar" -d "$dir"
    if [ -f "$dir/classes.jar" ]; then
        unzip -q -o "$dir/classes.jar" -d "$target/classes"
    fi
    values=$dir/res/values/values.xml
    # aapt v1 reads only resources of AARs that have values; it rejects AAPT2's <id name=".."/>.
    if [ -f "$values" ]; then
        sed -i 's/<id name="\([^"]*\)"\/>/<item type="id" name="\1"\/>/g' "$values"
        res_args+=(-S "$dir/res")
        packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)")
    fi
done

for file in $(find src/main/aidl -name '*.aidl'); do
    aidl -o"$aidl_out" "$file"
done

aapt package -f -m --auto-add-overlay \
    -M src/test/AndroidManifest.xml \
    -I /usr/share/android-framework-res/framework-res.apk \
    "${res_args[@]}" \
    --extra-packages "$(IFS=:; echo "${packages[*]}")" \
    -J "$r_out" -F "$target/app.apk"
