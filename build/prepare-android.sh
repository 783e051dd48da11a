#!/usr/bin/env bash
# Makes the served Android libraries usable by Maven and compiles the app's resources; run it before mvn.
# Maven puts no AAR on a class path: each AAR's classes.jar goes into the local repository as the jar of
# the same coordinates and `<type>aar</type>` is dropped from the POMs there, pass after pass, until the
# dependency tree holds no AAR without its jar. Then Debian's aapt links src/main/res with the AARs' res
# into target/app.ap_ (read by Robolectric) and writes the libraries' R classes to
# target/generated-sources/aapt. The app's own R is src/main/java/com/zenteria/gtropf1/R.java.
set -euo pipefail
cd "$(dirname "$0")/.."
repo=${MAVEN_REPO:-$HOME/.m2/repository}
work=target/android
mkdir -p "$work"

nodes() {  # prints "group artifact type version" for each node of the dependency tree
    mvn -B -q org.apache.maven.plugins:maven-dependency-plugin:3.8.1:tree -DoutputFile="$work/tree.txt" >/dev/null
    tail -n +2 "$work/tree.txt" | sed 's/^[-+|\\ ]*//; s/ .*//' |
        awk -F: '{ if (NF == 6) print $1, $2, $3, $5; else print $1, $2, $3, $4 }'
}

for pass in 1 2 3 4 5; do
    : > "$work/missing.txt"
    nodes > "$work/nodes.txt"
    while read -r g a t v; do
        dir=$repo/${g//.//}/$a/$v
        sed -i 's#<type>aar</type>##' "$dir/$a-$v.pom"
        if [ ! -f "$dir/$a-$v.jar" ] && { [ "$t" = aar ] || grep -q '<packaging>aar</packaging>' "$dir/$a-$v.pom"; }; then
            echo "$g $a $v" >> "$work/missing.txt"
        fi
    done < "$work/nodes.txt"
    [ -s "$work/missing.txt" ] || break
    # One version of each library a pass; the next pass finds the rest.
    sort -u -k1,2 "$work/missing.txt" | awk '{ printf "<dependency><groupId>%s</groupId><artifactId>%s</artifactId><version>%s</version><type>aar</type><exclusions><exclusion><groupId>*</groupId><artifactId>*</artifactId></exclusion></exclusions></dependency>\n", $1, $2, $3 }' > "$work/deps.xml"
    mkdir -p "$work/fetch"
    { echo '<project><modelVersion>4.0.0</modelVersion><groupId>local</groupId><artifactId>fetch</artifactId><version>1</version><dependencies>'
      cat "$work/deps.xml"; echo '</dependencies></project>'; } > "$work/fetch/pom.xml"
    mvn -B -q -f "$work/fetch/pom.xml" org.apache.maven.plugins:maven-dependency-plugin:3.8.1:resolve >/dev/null
    while read -r g a v; do
        dir=$repo/${g//.//}/$a/$v
        if unzip -l "$dir/$a-$v.aar" classes.jar >/dev/null 2>&1; then
            unzip -p "$dir/$a-$v.aar" classes.jar > "$dir/$a-$v.jar"
        else
            mkdir -p "$work/empty" && jar cf "$dir/$a-$v.jar" -C "$work/empty" .
        fi
    done < <(sort -u -k1,2 "$work/missing.txt")
done

# Resources of every library that came as an AAR (the nodes of the last pass, which left nothing
# missing), with the three forms aapt 1 rejects rewritten.
rm -rf "$work/res" target/generated-sources/aapt
res_args=(-S src/main/res)
packages=()
while read -r g a t v; do
    aar=$repo/${g//.//}/$a/$v/$a-$v.aar
    [ -f "$aar" ] || continue
    dest=$work/res/$g.$a
    mkdir -p "$dest"
    unzip -q -o "$aar" 'res/*' AndroidManifest.xml -d "$dest" 2>/dev/null || true
    packages+=("$(grep -o 'package="[^"]*"' "$dest/AndroidManifest.xml" | cut -d'"' -f2)")
    [ -d "$dest/res" ] || continue
    find "$dest/res" -name '*.xml' -exec sed -i -E \
        -e 's#<id name="([^"]*)"#<item type="id" name="\1"#g' \
        -e 's#<attr format="[^"]*" name="android:#<attr name="android:#g' \
        -e 's#"@id/#"@+id/#g' {} +
    res_args+=(-S "$dest/res")
done < "$work/nodes.txt"

mkdir -p target/generated-sources/aapt
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml "${res_args[@]}" \
    -I /usr/share/android-framework-res/framework-res.apk \
    --extra-packages "$(printf '%s\n' "${packages[@]}" | sort -u | paste -sd:)" \
    -J target/generated-sources/aapt -F target/app.ap_
rm target/generated-sources/aapt/com/zenteria/gtropf1/R.java
