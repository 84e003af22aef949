#!/usr/bin/env bash
# Android build steps Maven has no plugin for: AAR classes onto the class path, aapt over the res
# (R.java, resources.ap_), merged assets, and Robolectric's test_config.properties.
set -euo pipefail
cd "$(dirname "$0")/.."
T=$(mkdir -p "${1:-target}" && cd "${1:-target}" && pwd)
mkdir -p $T
# one build at a time may write here
exec 9>$T/.android.lock
flock 9
mkdir -p $T/aar $T/aar-res $T/classes $T/test-classes/com/android/tools $T/generated-sources/r $T/merged-assets
res_args=(-S src/main/res)
packages=()
for aar in $T/aars/*.aar; do
  name=$(basename "$aar" .aar)
  dir=$T/aar/$name
  if [ ! -f "$dir/.done" ] || [ "$aar" -nt "$dir/.done" ]; then
    rm -rf "$dir" "$T/aar-res/$name"
    mkdir -p "$dir"
    unzip -q -o "$aar" -d "$dir"
    for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
      [ -f "$jar" ] && unzip -q -o "$jar" -d $T/classes -x "META-INF/*" 2>/dev/null || true
    done
    if [ -d "$dir/res" ] && [[ "$name" != support-* ]]; then
      cp -r "$dir/res" "$T/aar-res/$name"
      # three idioms of newer AAR res that aapt v1 rejects
      find "$T/aar-res/$name" -path '*/values*' -name '*.xml' -exec sed -i -E \
        -e 's#<id name="([^"]+)" */>#<item type="id" name="\1"/>#g' \
        -e 's#<attr format="[^"]*" name="(android:[^"]+)"#<attr name="\1"#g' \
        -e 's#<attr name="(android:[^"]+)" format="[^"]*"#<attr name="\1"#g' {} +
      find "$T/aar-res/$name" -name '*.xml' ! -path '*/values*' -exec sed -i -E 's#"@id/#"@+id/#g' {} +
    fi
    touch "$dir/.done"
  fi
  if [ -d "$T/aar-res/$name" ]; then
    res_args+=(-S "$T/aar-res/$name")
    if [ -s "$dir/R.txt" ]; then
      packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)")
    fi
  fi
  [ -d "$dir/assets" ] && cp -ru "$dir/assets/." $T/merged-assets/
done
[ -d src/main/assets ] && cp -ru src/main/assets/. $T/merged-assets/
extra=$(IFS=:; echo "${packages[*]}")
# aapt again only when the res, the manifest, the assets or the AARs changed
if [ ! -f $T/resources.ap_ ] || [ -n "$(find src/main/res src/main/AndroidManifest.xml $T/merged-assets $T/aars -newer $T/resources.ap_ 2>/dev/null | head -1)" ]; then
  rm -rf $T/r-new && mkdir -p $T/r-new
  aapt package -f -m --auto-add-overlay --no-crunch -M src/main/AndroidManifest.xml \
    -I /usr/share/android-framework-res/framework-res.apk "${res_args[@]}" -A $T/merged-assets \
    --extra-packages "$extra" -J $T/r-new -F $T/resources.ap_.new
  # out of the reach of the compiler's exclude of the first commit's androidx/cardview/R.java
  mkdir -p $T/r-new/cardview
  mv $T/r-new/androidx/cardview/R.java $T/r-new/cardview/R.java
  # only the R.java files that changed are replaced, so that a javac running beside this one reads whole files
  changed=
  while read -r f; do
    cmp -s "$T/r-new/$f" "$T/generated-sources/r/$f" && continue
    changed=1
    mkdir -p "$(dirname "$T/generated-sources/r/$f")"
    cp "$T/r-new/$f" "$T/generated-sources/r/$f.tmp"
    mv "$T/generated-sources/r/$f.tmp" "$T/generated-sources/r/$f"
  done < <(cd $T/r-new && find . -name R.java)
  # R's ids are compiled into the classes that read them: those are compiled again
  [ -n "$changed" ] && rm -rf $T/classes/jp $T/test-classes/jp $T/classes/stub $T/test-classes/stub
  mv $T/resources.ap_.new $T/resources.ap_
fi
cat > $T/test_config.tmp <<PROPS
android_resource_apk=$T/resources.ap_
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_merged_assets=$T/merged-assets
android_custom_package=jp.braretix.android.kpku
PROPS
mv $T/test_config.tmp $T/test-classes/com/android/tools/test_config.properties
