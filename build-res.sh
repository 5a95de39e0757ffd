#!/usr/bin/env bash
# Run by Maven (generate-sources) in target/: unpacks each AAR that Maven copied to aar-files/, puts
# its classes into classes/, and has aapt compile the app's res with every AAR's res into R.java
# (app and library packages) and resources.ap_, the resource apk that Robolectric loads.
set -e
base=$1; framework=$2
mkdir -p aar classes generated-sources/r test-classes/com/android/tools
res=''; pkgs=''
for f in aar-files/*.aar; do
  d=$PWD/aar/$(basename "$f" .aar)
  mkdir -p "$d"; (cd "$d" && jar xf "../../$f")
  (cd classes && jar xf "$d/classes.jar")
  # androidx res repeats the support library's under the same names: its R classes still get them
  case "$f" in aar-files/androidx.*) ;; *) if [ -d "$d/res" ]; then res="$res -S $d/res"; fi ;; esac
  pkgs="$pkgs $(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml")"
done
aapt package -f -m --auto-add-overlay -M "$base/src/main/AndroidManifest.xml" -S "$base/src/main/res" $res \
  -I "$framework" -J generated-sources/r -F resources.ap_ \
  --extra-packages "$(echo $pkgs | tr ' ' '\n' | sort -u | paste -sd: -)"
printf 'android_merged_manifest=%s\nandroid_resource_apk=%s\nandroid_custom_package=com.cydevia.lagupeterpan\n' \
  "$base/src/main/AndroidManifest.xml" "$PWD/resources.ap_" > test-classes/com/android/tools/test_config.properties
