#!/bin/sh
# Run by Maven in generate-sources: unpacks the AARs that maven-dependency-plugin copied, makes R
# with Debian's aapt, tells Robolectric where the compiled resources are, and makes the localhost
# TLS key of the stand-in appliance with the trust store that the tests' JVM uses.
set -e
cd "$(dirname "$0")"
T="$PWD/target"
FRAMEWORK=/usr/share/android-framework-res/framework-res.apk

# unpack <aar folder> <classes folder>: each AAR's classes.jar and libs/*.jar go to the class folder
unpack() {
	for aar in "$T/$1"/*.aar; do
		[ -e "$aar" ] || continue
		d="${aar%.aar}"
		rm -rf "$d"
		mkdir -p "$d" "$2"
		unzip -qo "$aar" -d "$d"
		for jar in "$d"/classes.jar "$d"/libs/*.jar; do
			[ -e "$jar" ] && unzip -qo "$jar" -d "$2" -x 'META-INF/*'
		done
		# aapt v1 does not take the bare <id name="x"/> tags of newer library values.xml
		[ -f "$d/res/values/values.xml" ] && sed -i 's/<id name=/<item type="id" name=/g' "$d/res/values/values.xml"
	done
	return 0
}
unpack aar "$T/classes"
unpack aar-test "$T/test-classes"

res="-S src/main/res"
packages=""
for d in "$T"/aar/*/; do
	[ -d "$d/res" ] && res="$res -S $d/res"
	if [ -s "$d/R.txt" ]; then
		p=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -n 1)
		packages="${packages:+$packages:}$p"
	fi
done
mkdir -p "$T/generated-sources/r"
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml $res -I "$FRAMEWORK" \
	-J "$T/generated-sources/r" -F "$T/resources.ap_" --extra-packages "$packages"

mkdir -p "$T/test-classes/com/android/tools"
cat > "$T/test-classes/com/android/tools/test_config.properties" <<EOF
android_resource_apk=$T/resources.ap_
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_custom_package=com.lantarex.thinpin.android
EOF

mkdir -p "$T/tls"
if [ ! -f "$T/tls/trust.p12" ]; then
	keytool -genkeypair -alias localhost -keyalg RSA -keysize 2048 -validity 3650 -dname CN=localhost \
		-ext SAN=dns:localhost -storetype PKCS12 -keystore "$T/tls/localhost.p12" -storepass changeit
	keytool -exportcert -alias localhost -keystore "$T/tls/localhost.p12" -storepass changeit -file "$T/tls/localhost.cer"
	keytool -importcert -noprompt -alias localhost -file "$T/tls/localhost.cer" -storetype PKCS12 \
		-keystore "$T/tls/trust.p12" -storepass changeit
fi
