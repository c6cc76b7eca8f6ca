#!/bin/bash
# Build step (generate-sources): unpacks the AARs that maven-dependency-plugin copied to
# target/aars, puts their classes on the class path (target/classes) and runs Debian's aapt
# over this app's resources and theirs, giving the R sources and the resource apk that
# Robolectric loads (src/test/resources/com/android/tools/test_config.properties).
set -euo pipefail
cd "$(dirname "$0")/.."
target=target
framework=/usr/share/android-framework-res/framework-res.apk
mkdir -p "$target/classes" "$target/aar" "$target/generated-sources/r"

res_args=(-S src/main/res)
packages=()
for aar in "$target"/aars/*.aar; do
	name=$(basename "$aar" .aar)
	dir="$target/aar/$name"
	rm -rf "$dir" && mkdir -p "$dir"
	(cd "$dir" && jar xf "$OLDPWD/$aar")
	for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
		[ -f "$jar" ] && (cd "$target/classes" && jar xf "$OLDPWD/$jar")
	done
	rm -rf "$target/classes/META-INF"
	if [ -d "$dir/res" ]; then
		# aapt v1 wants <item type="id"> where newer tools write <id>
		find "$dir/res" -path '*/values*' -name '*.xml' \
			-exec sed -i -e 's#<id name=#<item type="id" name=#g' -e 's#</id>#</item>#g' {} +
		res_args+=(-S "$dir/res")
		packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
	fi
done

extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay \
	-M src/main/AndroidManifest.xml \
	-I "$framework" \
	"${res_args[@]}" \
	--extra-packages "$extra" \
	-J "$target/generated-sources/r" \
	-F "$target/resources.ap_"
