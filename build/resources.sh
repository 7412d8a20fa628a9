#!/usr/bin/env bash
# Unpacks the AAR dependencies (classes onto target/classes, res/ for aapt) and has
# Debian's aapt build R and target/resources.ap_ from src/main/res and the AARs' res/.
set -euo pipefail
cd "$(dirname "$0")/.."
T=target
R_DIR=${R_DIR:-$T/generated-sources/r} AP_FILE=${AP_FILE:-$T/resources.ap_}
mkdir -p $T/aar $T/classes "$R_DIR"
res_args=() packages=()
for aar in $T/aars/*.aar; do
  name=$(basename "$aar" .aar)
  dir=$T/aar/$name
  if [ ! -d "$dir" ]; then
    mkdir -p "$dir" && (cd "$dir" && jar xf "../../../$aar")
    for j in "$dir"/classes.jar "$dir"/libs/*.jar; do
      [ -f "$j" ] && (cd $T/classes && jar xf "../../$j")
    done
    rm -rf $T/classes/META-INF/*.SF $T/classes/META-INF/*.RSA $T/classes/META-INF/*.DSA
  fi
  case "$name" in com.cloudinary.*|com.google.android.material.*) continue;; esac
  if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
    # The old support libraries' res repeats androidx's under the same names: only their R is
    # made (from the merged table), for classes that still read it (Facebook's LoginButton).
    case "$name" in com.android.support.*) ;; *) res_args+=(-S "$dir/res");; esac
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)")
  fi
done
extra=$(IFS=:; echo "${packages[*]}")
assets=(); [ -d src/main/assets ] && assets=(-A src/main/assets)
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${res_args[@]}" \
  --extra-packages "$extra" "${assets[@]}" -I /usr/share/android-framework-res/framework-res.apk \
  -J "$R_DIR" -F "$AP_FILE"
