#!/usr/bin/env bash
# Maven's generate-sources step (pom.xml): does what the Android Gradle plugin would.
#  - unpacks the AARs that maven-dependency-plugin copied to target/aar (and Robolectric's own, in
#    target/aar-test): their classes go to target/classes (Maven puts no AAR on a class path),
#    their resources are linked by Debian's aapt with the app's into R.java and a resource package;
#  - writes Robolectric's test_config.properties, which points at the manifest and that package;
#  - makes the stand-in server's certificate and the hosts file that sends the app's server
#    names to this machine (stubs/host, README).
set -euo pipefail
base=$(cd "$(dirname "$0")/.." && pwd)
t="$base/target"
fw=/usr/share/android-framework-res/framework-res.apk
command -v aapt >/dev/null && [ -f "$fw" ] || {
  echo "prepare-android: needs Debian's aapt and android-framework-res (apt-get install aapt android-framework-res)" >&2
  exit 1
}

unpack() { # $1 aar, $2 where its classes go
  local name dir
  name=$(basename "$1" .aar); dir="$t/aar-x/$name"
  [ -d "$dir" ] && return 0
  mkdir -p "$dir" "$2"
  unzip -q -o "$1" -d "$dir"
  for jar in "$dir/classes.jar" "$dir"/libs/*.jar; do
    [ -f "$jar" ] && unzip -q -o "$jar" -x 'META-INF/*' -d "$2"
  done
  # aapt v1 rejects <id name="x"/> and a format on an android: attribute in a styleable
  if [ -d "$dir/res" ]; then
    find "$dir/res" -path '*/values*' -name '*.xml' -print0 | xargs -0 -r sed -i -E \
      -e 's#<id name="([^"]+)"\s*/>#<item type="id" name="\1"/>#g' \
      -e 's#(<attr name="android:[^"]+") format="[^"]*"#\1#g' \
      -e 's#<attr format="[^"]*" (name="android:[^"]+")#<attr \1#g'
  fi
}

for aar in "$t"/aar/*.aar; do unpack "$aar" "$t/classes"; done
for aar in "$t"/aar-test/*.aar; do
  [ -f "$t/aar/$(basename "$aar")" ] || unpack "$aar" "$t/aar-test-classes"
done

# Every library with resources gets its own R; the app's res goes first (first -S wins).
res_args=(-S "$base/src/main/res")
pkgs=com.solbeza.reactnativepushnotification
ids="$t/aar-ids/values"; mkdir -p "$ids"
for aar in "$t"/aar/*.aar; do
  dir="$t/aar-x/$(basename "$aar" .aar)"
  [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ] || continue
  res_args+=(-S "$dir/res")
  pkgs="$pkgs:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n1)"
done
# forward @id/ references (material) need every @+id declared up front
{
  echo '<resources>'
  grep -rhoE '@\+id/[A-Za-z0-9_]+' "$base/src/main/res" "$t"/aar-x/*/res 2>/dev/null \
    | sed 's#@+id/##' | sort -u | sed 's#.*#  <item type="id" name="&"/>#'
  echo '</resources>'
} > "$ids/ids.xml"
res_args+=(-S "$t/aar-ids")

mkdir -p "$t/generated-sources/r"
aapt package -f -m --auto-add-overlay --no-version-vectors \
  -M "$base/src/main/AndroidManifest.xml" "${res_args[@]}" -I "$fw" \
  -J "$t/generated-sources/r" --custom-package com.zaldevo.telecoms.shik \
  --extra-packages "$pkgs" -F "$t/resources.ap_"

# R classes are plain constants: compiled here, so Kotlin and javac read them as classes.
find "$t/generated-sources/r" -name R.java > "$t/r-sources.txt"
javac -nowarn -encoding UTF-8 -d "$t/classes" @"$t/r-sources.txt"

mkdir -p "$t/test-config/com/android/tools"
cat > "$t/test-config/com/android/tools/test_config.properties" <<EOF
android_merged_manifest=$base/src/main/AndroidManifest.xml
android_resource_apk=$t/resources.ap_
android_custom_package=com.zaldevo.telecoms.shik
EOF

# The stand-in server's certificate, made here and never committed, and the JVM's hosts file.
s="$t/stub-server"
if [ ! -f "$s/trust.p12" ]; then
  mkdir -p "$s"
  keytool -genkeypair -alias stub -keyalg RSA -keysize 2048 -validity 3650 -storetype PKCS12 \
    -keystore "$s/server.p12" -storepass changeit -dname "CN=voip-host.example" \
    -ext "SAN=dns:voip-host.example,dns:webphone.example" >/dev/null 2>&1
  keytool -exportcert -alias stub -keystore "$s/server.p12" -storepass changeit -file "$s/stub.cer" >/dev/null 2>&1
  keytool -importcert -noprompt -alias stub -file "$s/stub.cer" -storetype PKCS12 \
    -keystore "$s/trust.p12" -storepass changeit >/dev/null 2>&1
fi
echo "127.0.0.1 voip-host.example webphone.example localhost" > "$s/hosts"
