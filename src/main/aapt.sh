#!/bin/bash
# Makes R for the app and each AAR with Debian's aapt (aapt1), and puts the AARs' classes on the class path.
set -e
cd "$(dirname "$0")/../.."
t=target; S=""; P=""
mkdir -p $t/gen $t/classes
for a in $t/aar/*.aar; do
  d=${a%.aar}; rm -rf $d; unzip -q -o $a -d $d
  [ -f $d/classes.jar ] && unzip -q -o $d/classes.jar -d $t/classes
  if [ -d $d/res ]; then
    find $d/res -path '*/values*/*.xml' -exec sed -i -e 's#<id name=#<item type="id" name=#' -e '/android:lStar/d' {} +
    S="$S -S $d/res"
    P="$P:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' $d/AndroidManifest.xml | head -1)"
  fi
done
aapt package -f -m --auto-add-overlay -J $t/gen -M src/main/AndroidManifest.xml -S src/main/res $S \
  -I /usr/share/android-framework-res/framework-res.apk -F $t/app.ap_ --extra-packages ${P#:}
