#!/usr/bin/env bash
# Runs in generate-sources (pom.xml): installs the npm packages, puts the AARs' classes on the
# class path, and packs the resources with Debian's aapt into target/app.ap_, generating the
# libraries' R classes. The app's own R.java is committed and stays its R.
set -euo pipefail
target=$1
framework=$2
cd "$(dirname "$0")/.."

npm ci --no-audit --no-fund --loglevel=error

res_dirs=(-S src/main/res
  -S node_modules/@capacitor/android/capacitor/src/main/res
  -S node_modules/@capacitor/local-notifications/android/src/main/res)
packages=com.capacitorjs.plugins.localnotifications
mkdir -p "$target/classes" "$target/generated-sources/r"
for aar in "$target"/aar/*.aar; do
  dir=${aar%.aar}
  if [ ! -d "$dir" ]; then
    unzip -q -o "$aar" -d "$dir"
    for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
      [ -f "$jar" ] && unzip -q -o "$jar" -x 'META-INF/*' -d "$target/classes"
    done
    # aapt v1 reads framework-res of API 29: no android:lStar, and no short <id> form.
    if [ -d "$dir/res" ]; then
      find "$dir/res" -path '*/values*/*.xml' -exec sed -i \
        -e '/<attr name="android:lStar"\/>/d' \
        -e 's/<id name=/<item type="id" name=/g' -e 's#</id>#</item>#g' {} +
    fi
  fi
  if [ -d "$dir/res" ]; then
    res_dirs+=(-S "$dir/res")
    package=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)
    [ -n "$package" ] && packages="$packages:$package"
  fi
done

# framework-res (API 29) lacks the foregroundServiceType flag shortService (API 34): aapt reads a
# copy without it; Robolectric reads the manifest itself.
sed 's/|shortService"/"/' src/main/AndroidManifest.xml > "$target/AndroidManifest.xml"
aapt package -f -m --auto-add-overlay --non-constant-id \
  -M "$target/AndroidManifest.xml" -I "$framework" "${res_dirs[@]}" \
  -A src/main/assets -A node_modules/@capacitor/android/capacitor/src/main/assets \
  -J "$target/generated-sources/r" -F "$target/app.ap_" \
  --custom-package com.getcapacitor.android --extra-packages "$packages"
