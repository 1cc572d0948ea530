#!/usr/bin/env bash
# The Android part of the Maven build. Called by exec-maven-plugin in generate-sources (after maven-dependency-plugin
# copied the AARs to target/aars/{main,test}/*.aar in initialize).
#   1. explodes each AAR; puts its classes.jar (+ libs/*.jar) contents on the class
#      path by unzipping them into target/classes (compile-scope AARs) or
#      target/test-classes (test-scope AARs such as androidx.test:monitor);
#   2. runs Debian's aapt over app res + every AAR's res -> R.java for the app and
#      for every library package (target/generated-sources/r) + target/resources.ap_;
#   3. builds the native audio stand-in target/native/libSuperpoweredExample.so from stubs/c with gcc.
# Needs: apt-get install -y aapt android-framework-res gcc unzip
set -euo pipefail

BASE=${1:-$(pwd)}
OUT=${2:-$BASE/target}
JDK=${3:-${JAVA_HOME:-$(dirname "$(dirname "$(readlink -f "$(command -v javac)")")")}}
AAPT=${AAPT:-aapt}
FRAMEWORK_RES=${FRAMEWORK_RES:-/usr/share/android-framework-res/framework-res.apk}

command -v "$AAPT" >/dev/null || { echo "error: aapt missing: apt-get install -y aapt android-framework-res" >&2; exit 1; }
[ -f "$FRAMEWORK_RES" ] || { echo "error: $FRAMEWORK_RES missing: apt-get install -y android-framework-res" >&2; exit 1; }

# --- 1. AARs -------------------------------------------------------------------
explode() { # $1: folder of .aar files, $2: classes destination
  local aar d j
  mkdir -p "$2"
  for aar in "$1"/*.aar; do
    [ -e "$aar" ] || continue
    d="${aar%.aar}"
    rm -rf "$d"; mkdir -p "$d"
    unzip -q -o "$aar" -d "$d"
    for j in "$d"/classes.jar "$d"/libs/*.jar; do
      if [ -f "$j" ]; then unzip -q -o "$j" -d "$2"; fi
    done
  done
  rm -f "$2/META-INF/MANIFEST.MF"
}
explode "$OUT/aars/main" "$OUT/classes"
explode "$OUT/aars/test" "$OUT/test-classes"

# --- 2. resources ---------------------------------------------------------------
res_args=(-S "$BASE/src/main/res")          # first -S wins on conflicts
pkgs=(com.lordavia.lru)                     # MyApp reads com.lordavia.lru.R
for d in "$OUT"/aars/main/*/; do
  d=${d%/}
  if [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ]; then res_args+=(-S "$d/res"); fi
  # a library whose R.txt is non-empty references its own R class: generate it
  if [ -s "$d/R.txt" ]; then
    pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
  fi
done
asset_args=()
[ -d "$BASE/src/main/assets" ] && asset_args=(-A "$BASE/src/main/assets")

GEN="$OUT/generated-sources/r"
rm -rf "$GEN"; mkdir -p "$GEN"
extra=$(printf '%s\n' "${pkgs[@]}" | sort -u | paste -sd: -)
# .wav/.mp3/.ogg/.png/... are stored uncompressed by aapt's default list, so
# openRawResourceFd works for them; other raw types need "-0 <ext>" (compressed
# entries make openRawResourceFd throw Resources$NotFoundException, as on a device).
set -x
"$AAPT" package -f -m --auto-add-overlay \
  --extra-packages "$extra" \
  -M "$BASE/src/main/AndroidManifest.xml" \
  "${res_args[@]}" "${asset_args[@]}" \
  -I "$FRAMEWORK_RES" \
  -J "$GEN" \
  -F "$OUT/resources.ap_"
set +x

# --- 3. JNI library ---------------------------------------------------------------
if ls "$BASE"/stubs/c/*.c >/dev/null 2>&1; then
  mkdir -p "$OUT/native"
  gcc -shared -fPIC -O2 -I"$JDK/include" -I"$JDK/include/linux" \
      -o "$OUT/native/libSuperpoweredExample.so" "$BASE"/stubs/c/*.c -lm -lpthread
fi
