#!/usr/bin/env bash
# Android build steps that Maven has no plugin for: unpacks the AARs that
# dependency:copy-dependencies put in target/aars, runs Debian's aapt on the app's, Capacitor's
# and each AAR's resources (R for every package, and the resource APK), writes Robolectric's
# test_config.properties, and makes the stand-in server's certificate and hosts file.
set -euo pipefail
cd "$(dirname "$0")/.."
root=$PWD
target=$root/target
capacitor=$root/node_modules/@capacitor/android/capacitor/src/main
framework=/usr/share/android-framework-res/framework-res.apk

rm -rf "$target/aar" "$target/generated-sources/r"
mkdir -p "$target/aar" "$target/classes" "$target/test-classes/com/android/tools" "$target/generated-sources/r"

res_args=(-S "$root/src/main/res" -S "$capacitor/res")
packages=com.getcapacitor.android
for aar in "$target"/aars/*.aar; do
    dir=$target/aar/$(basename "$aar" .aar)
    unzip -q -o "$aar" -d "$dir"
    # Maven puts no AAR on a class path: their classes go where javac and Robolectric see them.
    [ -f "$dir/classes.jar" ] && unzip -q -o "$dir/classes.jar" -d "$target/classes" -x 'META-INF/*'
    for jar in "$dir"/libs/*.jar; do [ -f "$jar" ] && unzip -q -o "$jar" -d "$target/classes" -x 'META-INF/*'; done
    if [ -d "$dir/res" ]; then
        # aapt1 rejects <id name="…"/>.
        find "$dir/res" -name '*.xml' -exec sed -i -E 's#<id name="([^"]+)"\s*/>#<item type="id" name="\1"/>#g' {} +
        res_args+=(-S "$dir/res")
    fi
    package=$(sed -n -E 's/.*package="([^"]+)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)
    [ -n "$package" ] && packages=$packages:$package
done

aapt package -f -m --auto-add-overlay -M "$root/src/main/AndroidManifest.xml" "${res_args[@]}" \
    -I "$framework" -J "$target/generated-sources/r" -F "$target/app.ap_" --extra-packages "$packages"

cat > "$target/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$root/src/main/AndroidManifest.xml
android_resource_apk=$target/app.ap_
android_merged_assets=$capacitor/assets
android_custom_package=fr.welrotra.app
PROPS

# The stand-in server's certificate (SAN for appli.example and uploads.example), a trust store
# holding it, and a hosts file that points both names at this machine.
if [ ! -f "$target/stub-trust.p12" ]; then
    keytool -genkeypair -alias stub -keyalg RSA -keysize 2048 -validity 3650 -dname CN=appli.example \
        -ext SAN=dns:appli.example,dns:uploads.example -storetype PKCS12 \
        -keystore "$target/stub-server.p12" -storepass welrotra
    keytool -exportcert -alias stub -keystore "$target/stub-server.p12" -storepass welrotra -file "$target/stub.cer"
    keytool -importcert -noprompt -alias stub -file "$target/stub.cer" -storetype PKCS12 \
        -keystore "$target/stub-trust.p12" -storepass welrotra
fi
echo "127.0.0.1 appli.example uploads.example" > "$target/hosts"
