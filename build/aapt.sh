#!/usr/bin/env bash
# Unpacks the aar files that Maven copied, then makes R and the resource apk with Debian's aapt.
set -e
cd "$(dirname "$0")/.."
t=target
rm -rf $t/aar
mkdir -p $t/aar $t/classes $t/test-classes/com/android/tools $t/generated-sources/r
res=(-S src/main/res)
packages=()
for f in $t/aars/*.aar $t/test-aars/*.aar; do
  d=$t/aar/$(basename "$f" .aar)
  unzip -qo "$f" -d "$d"
  case "$f" in
    $t/test-aars/*) out=$t/test-classes ;;
    *) out=$t/classes
       if [ -d "$d/res" ]; then
         res+=(-S "$d/res")
         packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
       fi ;;
  esac
  if [ -f "$d/classes.jar" ]; then unzip -qo "$d/classes.jar" -d $out; fi
done
aapt package -f -m --auto-add-overlay --extra-packages "$(IFS=:; echo "${packages[*]}")" \
  -M src/main/AndroidManifest.xml "${res[@]}" -A src/main/assets \
  -I /usr/share/android-framework-res/framework-res.apk -J $t/generated-sources/r -F $t/app.ap_
cat > $t/test-classes/com/android/tools/test_config.properties <<END
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$PWD/$t/app.ap_
android_merged_assets=$PWD/src/main/assets
android_custom_package=com.music.akhilsongs
END
