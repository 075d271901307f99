#!/usr/bin/env bash
# Run by Maven: the AARs' classes onto the class paths; R classes and Robolectric's resource apk
# from Debian's aapt; the hosts file and certificate that point the app at stubs/.
set -euo pipefail
capacitor=$1
t=target
mkdir -p $t/aar/x $t/classes $t/test-classes/com/android/tools $t/generated-sources/r $t/assets
res=() packages=()
for aar in $t/aar/test/*.aar; do
  name=$(basename "$aar" .aar) dir=$t/aar/x/$name
  unzip -q -o "$aar" -d "$dir"
  classes=$t/test-classes
  [ -e "$t/aar/main/$name.aar" ] && classes=$t/classes
  [ -e "$dir/classes.jar" ] && unzip -q -o "$dir/classes.jar" -d "$classes"
  packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml")")
  if [ -d "$dir/res" ]; then
    find "$dir/res" -name '*.xml' -path '*values*' -exec sed -i 's/<id name="\([^"]*\)"\/>/<item type="id" name="\1"\/>/g' {} +
    res+=(-S "$dir/res")
  fi
done
cp -r "$capacitor/assets/." src/main/assets/. $t/assets/
aapt package -f -m --auto-add-overlay --non-constant-id -M src/main/AndroidManifest.xml \
  -I /usr/share/android-framework-res/framework-res.apk -S src/main/res -S "$capacitor/res" "${res[@]}" \
  -A $t/assets --custom-package io.ellelio.gostumblr.unused \
  --extra-packages "com.getcapacitor.android$(printf ':%s' "${packages[@]}")" \
  -J $t/generated-sources/r -F $t/resources.apk
cat > $t/test-classes/com/android/tools/test_config.properties <<PROPS
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$PWD/$t/resources.apk
android_custom_package=io.ellelio.gostumblr
PROPS
printf '127.0.0.1 app.gostumblr.com\n127.0.0.1 localhost\n' > $t/hosts
[ -e $t/stand-in.p12 ] || keytool -genkeypair -alias stand-in -keyalg RSA -validity 3650 \
  -dname CN=app.gostumblr.com -ext SAN=dns:app.gostumblr.com -storetype PKCS12 \
  -keystore $t/stand-in.p12 -storepass stand-in -keypass stand-in 2>/dev/null
