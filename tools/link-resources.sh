#!/usr/bin/env bash
# Links the resources with Debian's aapt: writes com.pn.sdk.R and the R of each AAR with resources
# into <target>/generated-sources/r, <target>/AndroidManifest.xml and <target>/resources.apk (own assets included), which
# Robolectric reads through src/test/resources/com/android/tools/test_config.properties.
# The AARs are copied to <target>/aars by the pom's dependency:copy.
# Usage: bash tools/link-resources.sh <target dir>
set -euo pipefail
target=$1
aars=$target/aars
framework=/usr/share/android-framework-res/framework-res.apk
gen=$target/generated-sources/r
mkdir -p "$gen" "$target/lstar/res/values"

# androidx.core names android:lStar, which the API 29 framework-res lacks: a second -I declares it at its API 35 id.
echo '<manifest xmlns:android="http://schemas.android.com/apk/res/android" package="android"/>' > "$target/lstar/AndroidManifest.xml"
echo '<resources><attr name="lStar" format="float"/><public type="attr" name="lStar" id="0x01010647"/></resources>' > "$target/lstar/res/values/attrs.xml"
aapt package -f -x -M "$target/lstar/AndroidManifest.xml" -S "$target/lstar/res" -F "$target/lstar.apk"

for aar in "$aars"/*.aar; do
  [ -d "${aar%.aar}" ] || unzip -qo "$aar" 'classes.jar' 'libs/*' 'res/*' AndroidManifest.xml -d "${aar%.aar}" 2>/dev/null || true
done

# The merged manifest: ${applicationId} becomes the package, as the host's manifest merger does.
sed 's/\${applicationId}/com.pn.sdk/g' src/main/AndroidManifest.xml > "$target/AndroidManifest.xml"

res=() packages=()
for dir in "$aars"/*/; do
  [ -d "$dir/res" ] || continue
  # aapt v1 reads <id name="x"/> in values only as <item type="id" name="x"/>
  find "$dir/res" -path '*/values*/*.xml' -exec sed -i -E 's#<id name="([^"]+)"[[:space:]]*/>#<item type="id" name="\1"/>#g' {} +
  res+=(-S "$dir/res")
  packages+=("$(grep -o 'package="[^"]*"' "$dir/AndroidManifest.xml" | head -1 | cut -d'"' -f2)")
done
extra=$(printf '%s\n' "${packages[@]}" | sort -u | paste -sd: -)

aapt package -f -m --auto-add-overlay --non-constant-id \
  -M "$target/AndroidManifest.xml" -S src/main/res "${res[@]}" -A src/main/assets \
  --extra-packages "$extra" -I "$framework" -I "$target/lstar.apk" \
  -J "$gen" -F "$target/resources.apk" 2>&1 | grep -vE 'entry count inconsistent|is beyond type entryCount|nothing matches overlay'  || true
test -f "$gen/com/pn/sdk/R.java"

# Maven puts no AAR on a class path: their classes (classes.jar and libs/*.jar) go to one folder the pom adds.
mkdir -p "$target/aar-classes"
for jar in "$aars"/*/classes.jar "$aars"/*/libs/*.jar; do
  [ -f "$jar" ] && unzip -qo "$jar" -d "$target/aar-classes"
done
true
