#!/usr/bin/env bash
# Unpacks the AARs that Maven copied to target/aar, puts their classes on the class path
# and links the app's and the AARs' resources with aapt into R.java and target/app.ap_.
set -e
t=$1 r=$2 res=() pk=()
mkdir -p "$t/tmp" "$r" "$t/classes" "$t/test-classes"
for a in "$t"/aar/*/*/*.aar; do
  d=${a%.aar}; rm -rf "$d"; unzip -qo "$a" -d "$d"
  [[ $a == */aar/test/* ]] && out=test-classes || out=classes
  [ -f "$d/classes.jar" ] && unzip -qo "$d/classes.jar" -d "$t/$out"
  if [[ $out == classes && -d $d/res ]]; then
    find "$d/res" -path '*values*' -name '*.xml' -exec sed -i 's/<id name=/<item type="id" name=/g' {} +
    res+=(-S "$d/res"); pk+=($(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml"))
  fi
done
aapt package -f -m --auto-add-overlay --no-crunch -M src/main/AndroidManifest.xml \
  -I /usr/share/android-framework-res/framework-res.apk -S src/main/res "${res[@]}" \
  --extra-packages "$(IFS=:; echo "${pk[*]}")" -J "$r" -F "$t/app.ap_"
