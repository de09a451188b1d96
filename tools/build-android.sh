#!/usr/bin/env bash
# The part of an Android build that comes before javac, for Maven: unpacks the AARs that
# maven-dependency-plugin copied into target/aar, puts their classes on the class path
# (as dexing into an APK would), makes R and target/resources.ap_ with Debian's aapt, and
# makes the TLS key pair of the replacement server in stubs/ (see README).
set -euo pipefail
target=$1 framework=$2
aars=$target/aar
mkdir -p "$target/classes" "$target/test-classes" "$target/generated-sources/r"

res=() packages=()
for f in "$aars"/*.aar; do
    d=${f%.aar} name=$(basename "${f%.aar}")
    if [ ! -f "$d/.unpacked" ] || [ "$f" -nt "$d/.unpacked" ]; then
        rm -rf "$d" && mkdir -p "$d" && (cd "$d" && jar xf "$f")
        # What Robolectric brings (androidx.test) belongs to the tests alone.
        dest=$target/classes
        case $name in androidx.test.*) dest=$target/test-classes ;; esac
        for j in "$d"/classes.jar "$d"/libs/*.jar; do
            [ -f "$j" ] && (cd "$dest" && jar xf "$j")
        done
        touch "$d/.unpacked"
    fi
    # drop-in's styles name an attribute support 28 no longer has; the app only builds an Intent to it.
    [ -d "$d/res" ] && [ "$name" != com.braintreepayments.api.drop-in ] && res+=(-S "$d/res")
    if [ -s "$d/R.txt" ] && [ "$name" != com.braintreepayments.api.drop-in ]; then
        packages+=("$(grep -o 'package="[^"]*"' "$d/AndroidManifest.xml" | head -1 | cut -d'"' -f2)")
    fi
done
rm -rf "$target/META-INF" "$target/classes/META-INF"

extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay \
    -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" \
    -I "$framework" -J "$target/generated-sources/r" -F "$target/resources.ap_" \
    --extra-packages "$extra"

# The replacement server's key pair, with a name for each host it serves, and a trust store holding its certificate.
if [ ! -f "$target/truststore.jks" ]; then
    keytool -genkeypair -keystore "$target/stub-keystore.jks" -storepass changeit -keypass changeit \
        -alias stub -keyalg RSA -keysize 2048 -validity 3650 -dname CN=passenger-api.example \
        -ext SAN=dns:passenger-api.example,dns:maps.googleapis.com,dns:api.clickatell.com
    keytool -exportcert -keystore "$target/stub-keystore.jks" -storepass changeit -alias stub -file "$target/stub.cer"
    keytool -importcert -noprompt -keystore "$target/truststore.jks" -storepass changeit -alias stub -file "$target/stub.cer"
fi
