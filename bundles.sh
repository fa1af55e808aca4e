#!/bin/bash
# Lays out the OSGi bundles from the compiled classes (run by the pom at package):
# the plug-in com.m7.nitrox as a directory bundle (manifest, plugin.xml, data/, icons/, its classes
# and resources, lib/ filled by the pom), and each stand-in stubs/bundles/<name>/ (manifest, plugin.xml)
# with the classes of the packages its manifest exports.
set -e
top=$(cd "$(dirname "$0")" && pwd)
out=${1:-$top/target/bundles}
classes=$top/target/classes

p=$out/com.m7.nitrox
mkdir -p "$p/META-INF"
cp "$top/META-INF/MANIFEST.MF" "$p/META-INF/"
cp "$top/plugin.xml" "$p/"
for d in data icons; do [ -d "$top/$d" ] && cp -r "$top/$d" "$p/"; done
[ -f "$top/contexts.xml" ] && cp "$top/contexts.xml" "$p/"
for d in com/m7 com/bea/wlp; do
  [ -d "$classes/$d" ] && mkdir -p "$p/$d" && cp -r "$classes/$d/." "$p/$d/"
done

for m in "$top"/stubs/bundles/*/META-INF/MANIFEST.MF; do
  [ -f "$m" ] || continue
  src=$(dirname "$(dirname "$m")")
  b=$out/$(basename "$src")
  rm -rf "$b"; mkdir -p "$b"
  cp -r "$src/." "$b/"
  # the packages of Export-Package (continuation lines folded), each copied without its sub-packages
  for pkg in $(awk '/^[^ ]/{h=0} /^Export-Package:/{h=1; sub(/^Export-Package:/,"")} h{print}' "$m" \
               | tr -d ' \r\n' | tr ',' '\n' | sed 's/;.*//'); do
    d=${pkg//./\/}
    mkdir -p "$b/$d"
    find "$classes/$d" -maxdepth 1 -type f -exec cp {} "$b/$d/" \; 2>/dev/null || true
  done
done
