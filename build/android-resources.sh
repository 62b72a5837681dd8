#!/usr/bin/env bash
# Unpacks the AARs Maven copied, puts their classes on the class path and lets Debian's aapt make R
# (for the app and every AAR package) and the resource APK that Robolectric reads.
set -euo pipefail
base=$1; out=$2
aars=$out/aars; un=$out/aar-unpacked
mkdir -p "$un" "$out/classes" "$out/test-aar-classes" "$out/generated-sources/r" "$out/generated-test-resources/com/android/tools"
resdirs=(); pkgs=()
for aar in "$aars"/main/*.aar "$aars"/test/*.aar; do
  [ -e "$aar" ] || continue
  name=$(basename "$aar" .aar); d=$un/$name
  case "$aar" in */test/*) [ -e "$aars/main/$name.aar" ] && continue; dest=$out/test-aar-classes; test=1;; *) dest=$out/classes; test=0;; esac
  if [ ! -d "$d" ]; then
    mkdir -p "$d" && unzip -qo "$aar" -d "$d"
    [ -f "$d/classes.jar" ] && unzip -qo "$d/classes.jar" -d "$dest" -x 'META-INF/*'
    # Kotlin finds a library's top-level functions through its module file.
    [ -f "$d/classes.jar" ] && { unzip -qo "$d/classes.jar" 'META-INF/*.kotlin_module' -d "$dest" 2>/dev/null || true; }
    for j in "$d"/libs/*.jar; do [ -e "$j" ] && unzip -qo "$j" -d "$dest" -x 'META-INF/*'; done
    if [ -d "$d/res" ]; then
      # aapt 1 refuses a few forms that aapt2 accepts: patch them.
      find "$d/res" -name '*.xml' -path '*values*' -exec sed -i -E \
        -e 's#<attr format="[^"]*" name="(android:[^"]*)"#<attr name="\1"#g' \
        -e 's#<attr name="(android:[^"]*)" format="[^"]*"#<attr name="\1"#g' \
        -e 's#<id name="([^"]*)"\s*/>#<item type="id" name="\1"/>#g' {} +
    fi
  fi
  [ "$test" = 1 ] && continue
  if [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ]; then resdirs+=(-S "$d/res"); fi
  pkg=$(grep -o 'package="[^"]*"' "$d/AndroidManifest.xml" | head -1 | cut -d'"' -f2)
  [ -n "$pkg" ] && pkgs+=("$pkg")
done
# Ids referenced as @id/x before any @+id/x: declare them all.
ids=$out/aar-ids/values; mkdir -p "$ids"
{ echo '<resources>'; grep -rhoE '@id/[A-Za-z0-9_]+' "$un"/*/res 2>/dev/null | sed 's#@id/##' | sort -u | sed 's#.*#<item type="id" name="&"/>#'; echo '</resources>'; } > "$ids/ids.xml"
extra=$(printf '%s\n' "${pkgs[@]}" | sort -u | grep -v '^nl.obdebex.android$' | paste -sd: -)
aapt package -f -m --auto-add-overlay --no-version-vectors -M "$base/src/main/AndroidManifest.xml" \
  -S "$base/src/main/res" "${resdirs[@]}" -S "$out/aar-ids" \
  -I /usr/share/android-framework-res/framework-res.apk --extra-packages "$extra" \
  -J "$out/generated-sources/r" -F "$out/resources.ap_"
cat > "$out/generated-test-resources/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$base/src/main/AndroidManifest.xml
android_resource_apk=$out/resources.ap_
android_custom_package=nl.obdebex.android
PROPS
