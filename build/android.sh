#!/usr/bin/env bash
# Unzips the AARs that Maven fetched, links the app's and the libraries' resources with aapt2
# (R.java and the resource apk for Robolectric), and writes the class paths into aars.properties.
set -euo pipefail
out=$1
framework=/usr/share/android-framework-res/framework-res.apk
cd "$(dirname "$0")/.."
mkdir -p "$out/aars" "$out/res" "$out/generated-sources/r"
main_cp=() test_cp=() packages=() inputs=()
for aar in "$out"/aar/all/*.aar; do
  name=$(basename "$aar" .aar)
  dir=$out/aars/$name
  [ -d "$dir" ] || { mkdir -p "$dir" && unzip -qo "$aar" -d "$dir"; }
  jars=("$dir/classes.jar")
  [ -d "$dir/libs" ] && jars+=("$dir"/libs/*.jar)
  for j in "${jars[@]}"; do
    [ -f "$j" ] || continue
    test_cp+=("$j")
    [ -f "$out/aar/main/$name.aar" ] && main_cp+=("$j")
  done
  if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
    # Against the API 29 framework table these folders and this attribute don't link.
    case "$name" in
      androidx.glance.glance-1*) rm -rf "$dir/res/values-v31" "$dir/res/values-night-v31" ;;
      androidx.glance.glance-appwidget-1*) rm -rf "$dir/res/values-v31" "$dir/res/drawable-v31" ;;
      androidx.core.core-1*) sed -i '/<attr name="android:lStar"\/>/d' "$dir/res/values/values.xml" ;;
    esac
    [ -f "$out/res/$name.zip" ] || aapt2 compile --dir "$dir/res" -o "$out/res/$name.zip"
    inputs+=(-R "$out/res/$name.zip")
    [ -s "$dir/R.txt" ] && packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)")
  fi
done
rm -f "$out/res/app.zip"
aapt2 compile --dir src/main/res -o "$out/res/app.zip"
extra=$(IFS=:; echo "${packages[*]}")
# The API 29 table has no specialUse service type; Robolectric reads the type from the source manifest.
sed 's/ *android:foregroundServiceType="[^"]*"//' src/main/AndroidManifest.xml > "$out/AndroidManifest.xml"
aapt2 link -o "$out/resources.ap_" -I "$framework" --manifest "$out/AndroidManifest.xml" \
  --auto-add-overlay --extra-packages "$extra" -A src/main/assets --java "$out/generated-sources/r" \
  "${inputs[@]}" -R "$out/res/app.zip"
{
  echo "aar.main.cp=$(IFS=:; echo "${main_cp[*]}")"
  echo "aar.test.cp=$(IFS=:; echo "${test_cp[*]}")"
  echo "aar.test.elements=$(IFS=,; echo "${test_cp[*]}")"
} > "$out/aars.properties"
