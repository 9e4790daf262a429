#!/usr/bin/env bash
# Build step that Maven runs in generate-sources, after the AARs are copied to target/aar: puts their
# classes in target/classes, packs the app's resources with theirs by Debian's aapt into
# target/ucas.ap_ with their R classes, and makes the stand-in server's certificate for ucas.example.
set -euo pipefail
cd "$(dirname "$0")/.."
t=target
mkdir -p $t/classes $t/generated-sources/aapt $t/stub
res=() pkgs=()
for aar in $t/aar/*.aar; do
    dir=$t/aar-unpacked/$(basename "$aar" .aar)
    rm -rf "$dir" && mkdir -p "$dir" && unzip -qo "$aar" -d "$dir"
    for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
        if [ -f "$jar" ]; then unzip -qo "$jar" -d $t/classes; fi
    done
    if [ -d "$dir/res" ]; then
        # aapt v1 does not take aapt2's shorthand <id name="x"/>.
        find "$dir/res" -name '*.xml' -exec sed -i -E 's#<id name="([^"]+)"\s*/>#<item type="id" name="\1"/>#g' {} +
        res+=(-S "$dir/res")
        pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml")
        if [ "$pkg" != androidx.appcompat ]; then pkgs+=("$pkg"); fi
    fi
done
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" \
    -I /usr/share/android-framework-res/framework-res.apk -F $t/ucas.ap_ -J $t/generated-sources/aapt \
    --custom-package androidx.appcompat --extra-packages "$(IFS=:; echo "${pkgs[*]}")"
if [ ! -f $t/stub/trust.p12 ]; then
    keytool -genkeypair -alias ucas -keyalg RSA -keysize 2048 -validity 3650 -dname CN=ucas.example \
        -ext SAN=dns:ucas.example -keystore $t/stub/server.p12 -storetype PKCS12 -storepass changeit
    keytool -exportcert -alias ucas -keystore $t/stub/server.p12 -storepass changeit -file $t/stub/ucas.cer
    keytool -importcert -noprompt -alias ucas -file $t/stub/ucas.cer -keystore $t/stub/trust.p12 \
        -storetype PKCS12 -storepass changeit
fi
