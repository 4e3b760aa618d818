#!/usr/bin/env bash
# Build step (Maven generate-sources): unpacks the AARs that maven-dependency-plugin copied,
# puts their classes on the class path, runs aapt over the app's and the libraries' resources
# (R.java and the resource package that Robolectric loads), and makes the hosts file and the
# self-signed certificate that point the app's host names at the back end's stand-in.
set -euo pipefail
cd "$(dirname "$0")/.."
target=target
gen=$target/generated-sources/r
mkdir -p "$target/aar" "$target/classes" "$target/test-classes" "$gen"

unpack() { # $1: folder of AARs, $2: where their classes go
    for aar in "$1"/*.aar; do
        [ -e "$aar" ] || continue
        dir=$target/aar/$(basename "$aar" .aar)
        if [ ! -d "$dir" ] || [ "$aar" -nt "$dir" ]; then
            rm -rf "$dir" && mkdir -p "$dir" && unzip -qo "$aar" -d "$dir"
            for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
                if [ -e "$jar" ]; then unzip -qo "$jar" -d "$2" -x 'META-INF/*' || [ $? -eq 11 ]; fi
            done
        fi
    done
}
unpack "$target/aars/main" "$target/classes"
unpack "$target/aars/test" "$target/test-classes"

res_args=() packages=()
for aar in "$target"/aars/main/*.aar; do
    dir=$target/aar/$(basename "$aar" .aar)
    [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ] && res_args+=(-S "$dir/res")
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)")
done
tmp=$target/r-tmp
rm -rf "$tmp" && mkdir -p "$tmp"
aapt package -f -m --auto-add-overlay --no-version-vectors \
    -M src/main/AndroidManifest.xml -S src/main/res "${res_args[@]}" -A src/main/assets \
    -I /usr/share/android-framework-res/framework-res.apk \
    -J "$tmp" --extra-packages "$(IFS=:; echo "${packages[*]}")" -F "$target/semplice.ap_"
# Copy only the R files that changed, so javac does not recompile all of them each build.
(cd "$tmp" && find . -name '*.java') | while read -r f; do
    cmp -s "$tmp/$f" "$gen/$f" || { mkdir -p "$(dirname "$gen/$f")" && cp "$tmp/$f" "$gen/$f"; }
done

# The back end's stand-in answers on this machine under every host name the app calls (STUB_IP
# gives another loopback address, so that two checkouts can run their tests at once).
hosts="api.app.example rest.service.example api.backend.example api.service.example api.condo-service.example
       api.condo-portal.example api.semplice.app api.maintenance-portal.example api.backend-service.example"
tls=$target/tls
if [ ! -f "$tls/stub.p12" ]; then
    mkdir -p "$tls"
    for h in $hosts; do echo "${STUB_IP:-127.0.0.1} $h"; done > "$tls/hosts"
    keytool -genkeypair -alias stub -keyalg RSA -keysize 2048 -dname CN=semplice-stub -validity 3650 \
        -ext "san=$(for h in $hosts; do printf 'dns:%s,' "$h"; done | sed 's/,$//')" \
        -storetype PKCS12 -keystore "$tls/stub.p12" -storepass semplice -keypass semplice >/dev/null 2>&1
fi
