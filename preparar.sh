#!/usr/bin/env bash
# Run by Maven (generate-sources). Installs aapt if missing, unpacks the AARs that
# copy-dependencies left in target/aar/<scope>/ (their classes onto the class path, their
# resources for aapt), builds the resources and the libraries' R classes with aapt, and tells
# Robolectric where the manifest and the resources are.
set -euo pipefail
cd "$(dirname "$0")"
FW=/usr/share/android-framework-res/framework-res.apk
if ! command -v aapt >/dev/null || ! command -v unzip >/dev/null || [ ! -f "$FW" ]; then
    apt-get update -qq
    DEBIAN_FRONTEND=noninteractive apt-get install -y -qq aapt android-framework-res unzip >/dev/null
fi

T=target
RES=() PAQUETES=()
for alcance in compile test; do
    destino=$T/classes; [ "$alcance" = test ] && destino=$T/test-classes
    mkdir -p "$destino"
    for aar in "$T/aar/$alcance"/*.aar; do
        [ -e "$aar" ] || continue
        d=$T/aar/x/$(basename "$aar" .aar)
        rm -rf "$d"; mkdir -p "$d"; unzip -q -o "$aar" -d "$d"
        for jar in "$d"/classes.jar "$d"/libs/*.jar; do
            [ -e "$jar" ] && unzip -q -o "$jar" -d "$destino"
        done
        [ "$alcance" = compile ] || continue
        if [ -d "$d/res" ]; then
            # aapt 1 reads neither the short <id name="x"/> nor android:lStar.
            find "$d/res" -name '*.xml' -exec sed -i -E \
                -e 's#<id name="([^"]+)"\s*/>#<item name="\1" type="id"/>#g' \
                -e '/<attr name="android:lStar"\s*\/>/d' {} +
            RES+=(-S "$d/res")
        fi
        if [ -s "$d/R.txt" ]; then
            PAQUETES+=("$(sed -nE 's/.*package="([^"]+)".*/\1/p' "$d/AndroidManifest.xml" | head -n 1)")
        fi
    done
done

GEN=$T/generated-sources/r
rm -rf "$GEN"; mkdir -p "$GEN" "$T/aapt"
# framework-res is API 29: it knows no foregroundServiceType="systemExempted" (API 34), so aapt
# reads a copy without it; Robolectric reads the manifest itself.
sed -E 's/ android:foregroundServiceType="[^"]*"//' src/main/AndroidManifest.xml > "$T/aapt/AndroidManifest.xml"
aapt package -f -m --auto-add-overlay -M "$T/aapt/AndroidManifest.xml" -S src/main/res "${RES[@]}" \
    -I "$FW" -J "$GEN" --output-text-symbols "$T/aapt" \
    --extra-packages "$(IFS=:; echo "${PAQUETES[*]}")" -F "$T/aapt/resources.ap_"
# The app's own R.java is checked in; its ids must be the ones aapt gave.
rm -f "$GEN/net/alraro/pava/R.java"
awk '/static final class/ { tipo = $5 } /public static int/ { sub(";", ""); print tipo, $4, $6 }' \
    src/main/java/net/alraro/pava/R.java | while read -r tipo nombre id; do
    hex=$(awk -v t="$tipo" -v n="$nombre" '$2 == t && $3 == n { print $4 }' "$T/aapt/R.txt")
    [ -n "$hex" ] && [ $((hex)) -eq "$id" ] || { echo "R.java: $tipo/$nombre is $hex in aapt, $id here" >&2; exit 1; }
done

mkdir -p "$T/test-classes/com/android/tools"
cat > "$T/test-classes/com/android/tools/test_config.properties" <<EOF
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$PWD/$T/aapt/resources.ap_
android_custom_package=net.alraro.pava
EOF
