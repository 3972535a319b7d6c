# Run by Maven before compiling: fetches Capacitor's Android library from npm, unpacks the AARs
# where javac and Robolectric see their classes, and links all resources into target/app.apk.
set -e
cd target
[ -d cap ] || { npm pack -q @capacitor/android@6.2.1 >/dev/null; mkdir cap; tar xzf capacitor-android-6.2.1.tgz -C cap; }
res=(-S ../src/main/res -S cap/package/capacitor/src/main/res)
pkgs=androidx.core
for aar in aar/*.aar; do
  d=${aar%.aar}
  unzip -qo $aar -d $d
  unzip -qo $d/classes.jar -d classes
  [ -d $d/res ] || continue
  # aapt v1 at API 29 reads neither <id> tags nor the API 31 attribute android:lStar
  grep -rlE '<id |android:lStar' $d/res | xargs -r sed -i -E 's/<id ([^>]*)\/>/<item type="id" \1\/>/; s/"android:lStar"/"android_lStar" format="float"/'
  res+=(-S $d/res)
  pkgs+=:$(sed -nE 's/.*package="([^"]*)".*/\1/p' $d/AndroidManifest.xml)
done
mkdir -p gen
aapt package -f --auto-add-overlay -M ../src/main/AndroidManifest.xml -I /usr/share/android-framework-res/framework-res.apk \
  "${res[@]}" -A ../src/main/assets -A cap/package/capacitor/src/main/assets -m -J gen \
  --custom-package com.getcapacitor.android --extra-packages $pkgs -F app.apk
