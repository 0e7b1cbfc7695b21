#!/usr/bin/env bash
# Android resource step of the Maven build: puts the unpacked AARs' classes on the class paths and runs
# aapt once over the app's and every AAR's resources, writing every R class and the resource file
# that Robolectric reads (through com/android/tools/test_config.properties).
# Usage: aapt.sh <folder of the AARs> <generated sources> <target>
set -euo pipefail
aars=$1 gen=$2 target=$3
root=$(cd "$(dirname "$0")/../.." && pwd)
manifest=$root/src/main/AndroidManifest.xml
mkdir -p "$gen" "$target/classes" "$target/test-aar-classes" "$target/test-classes/com/android/tools"
res=(-S "$root/src/main/res")
packages=com.braranex.www.chat:com.norreto.sos.core.android
for aar in "$aars"/*.aar; do
  dir=${aar%.aar}
  [ -d "$dir" ] || unzip -qo "$aar" -d "$dir"
  case $(basename "$dir") in androidx.test.*) out=$target/test-aar-classes ;; *) out=$target/classes ;; esac
  for jar in "$dir/classes.jar" "$dir"/libs/*.jar; do
    [ -f "$jar" ] && unzip -qo "$jar" -x 'META-INF/*' -d "$out"
  done
  [ "$out" = "$target/classes" ] || continue
  # androidx's resources repeat the support library's: its R takes them from there
  case $(basename "$dir") in androidx.*) ;; *) [ -d "$dir/res" ] && res+=(-S "$dir/res") ;; esac
  package=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)
  [ -n "$package" ] && packages+=:$package
done
aapt package -f -m --auto-add-overlay --no-version-vectors -M "$manifest" "${res[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk -J "$gen" -F "$target/resources.ap_" \
  --extra-packages "$packages"
cat > "$target/test-classes/com/android/tools/test_config.properties" <<PROPS
android_resource_apk=$target/resources.ap_
android_merged_manifest=$manifest
android_custom_package=com.sos.escolar
PROPS
