#!/usr/bin/env bash
# Unpacks the aar dependencies into target/classes and makes R with aapt (run by Maven in generate-sources).
set -euo pipefail
target="$PWD/target"
mkdir -p "$target/classes" "$target/generated-sources/r" "$target/test-classes/com/android/tools" "$target/aar-x"
res_args=()
packages=""
for aar in "$target"/aar/*.aar; do
  dir="$target/aar-x/$(basename "$aar" .aar)"
  if [ ! -d "$dir" ]; then
    unzip -q -o "$aar" -d "$dir"
    if [ -f "$dir/classes.jar" ]; then
      unzip -q -o "$dir/classes.jar" -x 'META-INF/*' -d "$target/classes" || [ $? -eq 11 ]
    fi
  fi
  if [ -d "$dir/res" ]; then
    res_args+=(-S "$dir/res")
  fi
  package=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)
  if [ -n "$package" ]; then
    packages="$packages:$package"
  fi
done
# Robolectric's own aar dependencies (androidx.test) go on the test classpath.
for aar in "$target"/aar-test/*.aar; do
  dir="$target/aar-x/test-$(basename "$aar" .aar)"
  if [ ! -d "$dir" ]; then
    unzip -q -o "$aar" classes.jar -d "$dir"
    unzip -q -o "$dir/classes.jar" -x 'META-INF/*' -d "$target/test-classes" || [ $? -eq 11 ]
  fi
done
assets=()
if [ -d src/main/assets ]; then
  assets=(-A src/main/assets)
fi
aapt package -f -m --auto-add-overlay -J "$target/generated-sources/r" \
  -M src/main/AndroidManifest.xml -S src/main/res "${res_args[@]}" "${assets[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk -F "$target/resources.ap_" \
  --extra-packages "${packages#:}:co.mellevel.lib.res"
cat > "$target/test-classes/com/android/tools/test_config.properties" <<EOF
android_resource_apk=$target/resources.ap_
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_custom_package=free.vpn.proxy.master.vpn
EOF
