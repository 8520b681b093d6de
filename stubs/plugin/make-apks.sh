#!/usr/bin/env bash
# Stand-in plugin APKs for the tests and the example: make-apks.sh <build dir> <framework-res.apk>
# Writes <build dir>/apks/stub-<version>.apk signed with the good key, badkey/ and nolauncher/
# variants, keys/good.md5 (the good certificate's MD5) and a Robolectric host app whose assets hold
# stub_asset.apk (1.0.0).
set -euo pipefail
here=$(cd "$(dirname "$0")" && pwd)
out=$1 res=$2
mkdir -p "$out/keys" "$out/apks/badkey" "$out/apks/nolauncher" "$out/host/assets"
for key in good bad; do
    [ -f "$out/keys/$key.jks" ] || keytool -genkeypair -keystore "$out/keys/$key.jks" -storepass android \
        -alias "$key" -dname "CN=$key" -keyalg RSA -keysize 2048 -validity 10000 >/dev/null 2>&1
done
keytool -exportcert -keystore "$out/keys/good.jks" -storepass android -alias good | md5sum | cut -d' ' -f1 \
    > "$out/keys/good.md5"

# apk <file> <versionName> <key> [manifest]
apk() {
    rm -f "$1"
    aapt package -f -M "${4:-$here/AndroidManifest.xml}" -I "$res" --version-code 1 --version-name "$2" -F "$1"
    jarsigner -keystore "$out/keys/$3.jks" -storepass android -sigalg SHA256withRSA -digestalg SHA-256 \
        "$1" "$3" >/dev/null
}
for v in 1.0.0 1.1.0 2.0.0; do apk "$out/apks/stub-$v.apk" $v good; done
apk "$out/apks/badkey/stub-1.1.0.apk" 1.1.0 bad
mkdir -p "$out/nolauncher"
grep -v Launcher "$here/AndroidManifest.xml" > "$out/nolauncher/AndroidManifest.xml"
apk "$out/apks/nolauncher/stub-1.1.0.apk" 1.1.0 good "$out/nolauncher/AndroidManifest.xml"

# The host app: Robolectric serves its assets through test_config.properties.
cp "$out/apks/stub-1.0.0.apk" "$out/host/assets/stub_asset.apk"
cat > "$out/host/AndroidManifest.xml" <<XML
<manifest xmlns:android="http://schemas.android.com/apk/res/android"
    package="com.example.host" android:versionCode="3" android:versionName="1.0">
    <uses-sdk android:minSdkVersion="21" android:targetSdkVersion="34" />
    <application />
</manifest>
XML
aapt package -f -M "$out/host/AndroidManifest.xml" -I "$res" -A "$out/host/assets" -F "$out/host/host.apk"
mkdir -p "$out/test-classes/com/android/tools"
printf 'android_merged_manifest=%s\nandroid_resource_apk=%s\n' "$out/host/AndroidManifest.xml" \
    "$out/host/host.apk" > "$out/test-classes/com/android/tools/test_config.properties"
