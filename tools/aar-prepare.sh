#!/usr/bin/env bash
# Does for Maven what the Android Gradle plugin would. Run by exec-maven-plugin in
# generate-sources with the project dir as working dir, after dependency:copy-dependencies
# put the AARs into target/aar/compile (compile scope) and target/aar/test (test scope).
#  1. explodes each AAR into target/aar-exploded/<groupId>.<artifactId>-<version>/ and unzips
#     its classes.jar (and libs/*.jar) into target/classes (compile AARs) or
#     target/test-classes (test AARs: androidx.test:monitor etc., which Robolectric needs);
#  2. runs Debian's aapt over src/main/res plus every AAR's res/ (the app's first, so it wins),
#     writing R.java for the app and for each AAR package with symbols (--extra-packages)
#     into target/generated-sources/r, and the binary resource APK (with src/main/assets)
#     to target/resources.ap_, which test_config.properties hands to Robolectric.
set -euo pipefail
T=${BUILD_DIR:-target}
FRAMEWORK_RES=${FRAMEWORK_RES:-/usr/share/android-framework-res/framework-res.apk}
if ! command -v aapt >/dev/null || [ ! -f "$FRAMEWORK_RES" ]; then
  echo "aar-prepare: needs 'apt-get install -y aapt android-framework-res unzip'" >&2
  exit 1
fi

rm -rf "$T/aar-exploded" "$T/generated-sources/r"
mkdir -p "$T/aar-exploded" "$T/classes" "$T/test-classes" "$T/generated-sources/r"

res_args=(-S src/main/res)
pkgs=()
for scope in compile test; do
  [ -d "$T/aar/$scope" ] || continue
  if [ "$scope" = test ]; then dest=$T/test-classes; else dest=$T/classes; fi
  for aar in "$T/aar/$scope"/*.aar; do
    [ -e "$aar" ] || continue
    x=$T/aar-exploded/$(basename "$aar" .aar)
    mkdir -p "$x"
    unzip -q -o "$aar" -d "$x"
    if [ -f "$x/classes.jar" ]; then unzip -q -o "$x/classes.jar" -d "$dest"; fi
    for lib in "$x"/libs/*.jar; do
      if [ -f "$lib" ]; then unzip -q -o "$lib" -d "$dest"; fi
    done
    if [ "$scope" = test ]; then continue; fi
    if [ -d "$x/res" ] && [ -n "$(find "$x/res" -type f -print -quit)" ]; then
      res_args+=(-S "$x/res")
    fi
    # An AAR's classes.jar lacks its R class: generate one for each AAR with symbols.
    if [ -s "$x/R.txt" ]; then
      p=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$x/AndroidManifest.xml" | head -n 1)
      if [ -n "$p" ]; then pkgs+=("$p"); fi
    fi
  done
done

extra_args=()
if [ ${#pkgs[@]} -gt 0 ]; then
  extra_args=(--extra-packages "$(printf '%s\n' "${pkgs[@]}" | sort -u | paste -sd: -)")
fi
asset_args=()
if [ -d src/main/assets ]; then asset_args=(-A src/main/assets); fi

aapt package -f -m --auto-add-overlay \
  -M src/main/AndroidManifest.xml \
  "${res_args[@]}" "${asset_args[@]}" "${extra_args[@]}" \
  -I "$FRAMEWORK_RES" \
  -J "$T/generated-sources/r" \
  -F "$T/resources.ap_"
