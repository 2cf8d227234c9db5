#!/bin/bash
# android-prepare.sh <project.basedir> <project.build.directory> [<test java.io.tmpdir>]
#
# Runs in the generate-sources phase (exec-maven-plugin), after
# maven-dependency-plugin:copy-dependencies has put the AAR files into
#   target/aar-files/main/*.aar   (compile-scope AARs of the app, transitive)
#   target/aar-files/test/*.aar   (test-scope AARs, e.g. Robolectric's androidx.test:monitor)
#
# It
#   1. unpacks every AAR into target/aar/<file-name-without-.aar>/
#   2. extracts classes.jar (+ libs/*.jar) of main AARs into target/classes and of
#      test AARs into target/test-classes  -> they are on javac's and surefire's
#      classpath without declaring any (system-scope) dependency
#   3. runs Debian's aapt (aapt1) once:
#        - R.java for it.synonor.nfccardreader and for every AAR package that has an R.txt
#        - target/android/resources.ap_ (resources.arsc + compiled xml + manifest + assets)
set -euo pipefail
shopt -s inherit_errexit nullglob   # errexit also inside $(...) ; empty globs expand to nothing

BASEDIR=$1
BUILD=$2
TEST_TMPDIR=${3:-$BUILD/tmp}
FRAMEWORK_RES=${FRAMEWORK_RES:-/usr/share/android-framework-res/framework-res.apk}
AAPT=${AAPT:-aapt}

AARDIR=$BUILD/aar
GEN=$BUILD/generated-sources/r
OUT=$BUILD/android
# TEST_TMPDIR is java.io.tmpdir of the forked test JVM and must exist
mkdir -p "$AARDIR" "$OUT" "$BUILD/classes" "$BUILD/test-classes" "$TEST_TMPDIR"
rm -rf "$GEN"; mkdir -p "$GEN"

unpack() {   # unpack <aar> <classes-dest>
  local aar=$1 dest=$2 name d
  name=$(basename "$aar" .aar)
  d=$AARDIR/$name
  rm -rf "$d"; mkdir -p "$d"
  unzip -q -o "$aar" -d "$d"
  for j in "$d/classes.jar" "$d"/libs/*.jar; do
    [ -f "$j" ] || continue
    if unzip -Z1 "$j" 'META-INF/*' >/dev/null 2>&1; then   # exit 11 = no META-INF entries
      unzip -q -o "$j" -x 'META-INF/*' -d "$dest"
    else
      unzip -q -o "$j" -d "$dest"
    fi
  done
  echo "$d"
}

MAIN_DIRS=()
for aar in "$BUILD"/aar-files/main/*.aar; do MAIN_DIRS+=("$(unpack "$aar" "$BUILD/classes")"); done
for aar in "$BUILD"/aar-files/test/*.aar; do unpack "$aar" "$BUILD/test-classes" >/dev/null; done

# resources: app first, then the libraries (first match wins in aapt1; the
# support 27.0.2 libraries only re-declare identical values, so order among
# them does not matter here)
RES_ARGS=(-S "$BASEDIR/src/main/res")
PKGS=()
for d in "${MAIN_DIRS[@]}"; do
  if [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ]; then RES_ARGS+=(-S "$d/res"); fi
  if [ -s "$d/R.txt" ]; then
    pkg=$(tr '\n' ' ' < "$d/AndroidManifest.xml" | sed -n 's/.*<manifest[^>]*package="\([^"]*\)".*/\1/p')
    [ -n "$pkg" ] || { echo "no package attribute in $d/AndroidManifest.xml" >&2; exit 1; }
    PKGS+=("$pkg")
  fi
done
EXTRA=$(IFS=:; echo "${PKGS[*]}")

set -x
"$AAPT" package -f -m \
  --auto-add-overlay \
  -M "$BASEDIR/src/main/AndroidManifest.xml" \
  "${RES_ARGS[@]}" \
  -A "$BASEDIR/src/main/assets" \
  -I "$FRAMEWORK_RES" \
  -J "$GEN" \
  --extra-packages "$EXTRA" \
  -F "$OUT/resources.ap_"
