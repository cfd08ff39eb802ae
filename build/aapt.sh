#!/bin/bash
# Run by exec-maven-plugin (generate-sources): unpacks the AARs copied by maven-dependency-plugin,
# makes R and the resource APK with Debian's aapt, and writes Robolectric's test_config.properties.
# Usage: build/aapt.sh <project dir> <build dir>
set -euo pipefail
base=$1
out=$2
fw=/usr/share/android-framework-res/framework-res.apk
command -v aapt >/dev/null || { echo "aapt.sh: aapt is missing (apt-get install aapt android-framework-res)" >&2; exit 1; }
[ -f "$fw" ] || { echo "aapt.sh: $fw is missing (apt-get install android-framework-res)" >&2; exit 1; }

mkdir -p "$out/classes" "$out/test-classes/com/android/tools" "$out/generated-sources/r" "$out/aar/exploded"
mkdir -p "$base/src/main/assets"

# main AARs: classes.jar into classes, res and manifest package for aapt
res_args=()
pkgs=()
for aar in "$out"/aar/main/*.aar; do
	[ -e "$aar" ] || continue
	name=$(basename "$aar" .aar)
	dir="$out/aar/exploded/$name"
	if [ ! -f "$dir/.done" ] || [ "$aar" -nt "$dir/.done" ]; then
		rm -rf "$dir"; mkdir -p "$dir"
		unzip -qo "$aar" -d "$dir"
		[ -f "$dir/classes.jar" ] && unzip -qo "$dir/classes.jar" -d "$out/classes"
		touch "$dir/.done"
	fi
	[ -d "$dir/res" ] && res_args+=(-S "$dir/res")
	pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)
	[ -n "$pkg" ] && pkgs+=("$pkg")
done

# test AARs (androidx.test:monitor): classes.jar into test-classes
for aar in "$out"/aar/test/*.aar; do
	[ -e "$aar" ] || continue
	unzip -qo -p "$aar" classes.jar > "$out/aar/exploded/test.jar"
	unzip -qo "$out/aar/exploded/test.jar" -d "$out/test-classes"
done

extra=()
if [ ${#pkgs[@]} -gt 0 ]; then
	extra=(--extra-packages "$(IFS=:; echo "${pkgs[*]}")")
fi
aapt package -f -m --auto-add-overlay "${extra[@]}" \
	-J "$out/generated-sources/r" \
	-M "$base/src/main/AndroidManifest.xml" \
	-S "$base/src/main/res" "${res_args[@]}" \
	-A "$base/src/main/assets" \
	-I "$fw" \
	-F "$out/resources.ap_"

cat > "$out/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$base/src/main/AndroidManifest.xml
android_resource_apk=$out/resources.ap_
android_merged_assets=$base/src/main/assets
android_custom_package=com.mivorio.dev516441.app480089
PROPS
