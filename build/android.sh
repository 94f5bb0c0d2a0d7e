#!/usr/bin/env bash
# Build step run by Maven (generate-sources): puts the AARs' classes on the class path, links the
# app's resources with the AARs' through Debian's aapt (R classes and the resource apk Robolectric
# loads) and builds the native stand-in library of stubs/ for this machine.
set -euo pipefail
t=target
mkdir -p $t/classes $t/generated-sources/r $t/test-classes/com/android/tools $t/aar $t/aar-res $t/native
packages=()
res=()
for a in $t/aars/*.aar; do
  n=$(basename "$a" .aar)
  d=$t/aar/$n
  [ -d "$d" ] || unzip -qo "$a" -d "$d"
  [ -f "$d/classes.jar" ] && unzip -qqo "$d/classes.jar" -d $t/classes
  for j in "$d"/libs/*.jar; do [ -f "$j" ] && unzip -qqo "$j" -d $t/classes; done
  [ -d "$d/res" ] || continue
  packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
  # aapt v1 reads a copy, rewritten where it refuses what the AARs ship
  rm -rf $t/aar-res/$n && cp -r "$d/res" $t/aar-res/$n
  # what needs a newer platform than Debian's framework-res (API 29) is left to the base folders
  find $t/aar-res/$n -maxdepth 1 -type d -regex '.*-v\(3[0-9]\)\b.*' -exec rm -rf {} +
  find $t/aar-res/$n -name '*.xml' -exec sed -i -E \
    -e 's#<id name="([^"]*)"\s*/>#<item type="id" name="\1"/>#g' \
    -e '/<macro /d' -e 's#<attr name="android:lStar"/>##' \
    -e 's#<attr format="[^"]*" name="(android:[^"]*)"#<attr name="\1"#g' \
    -e 's#<dimen name="([^"]*)">([0-9.]+%)</dimen>#<item name="\1" type="dimen" format="fraction">\2</item>#' \
    -e 's#"@id/#"@+id/#g' {} +
  res+=(-S $t/aar-res/$n)
done
extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay -J $t/generated-sources/r -M src/main/AndroidManifest.xml \
  -S src/main/res "${res[@]}" -A src/main/assets --extra-packages "$extra" \
  -I /usr/share/android-framework-res/framework-res.apk -F $t/resources.apk
# android:lStar (API 31) reads as the library's own lStar
find $t/generated-sources/r -name R.java -exec sed -i -E \
  's#^(\s*public static (final )?int ColorStateListItem_)lStar( *= *[0-9]+;)#&\n\1android_lStar\3#' {} +
cat > $t/test-classes/com/android/tools/test_config.properties <<EOF
android_resource_apk=$PWD/$t/resources.apk
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_custom_package=com.elsarel.streamshow
EOF
# the ONVIF library's stand-in (stubs/onvif), for the JVM that runs the tests
JAVA_HOME=${JAVA_HOME:-$(dirname "$(dirname "$(readlink -f "$(command -v javac)")")")}
gcc -shared -fPIC -O2 -I"$JAVA_HOME/include" -I"$JAVA_HOME/include/linux" stubs/onvif/onvif.c -o $t/native/libOnvif.so
