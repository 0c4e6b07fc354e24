#!/bin/bash
# Run by maven-antrun-plugin in generate-sources, after copy-dependencies has put every AAR in
# target/aar-files. 1) Unzips each AAR and puts its classes.jar (and libs/*.jar) into target/classes.
# 2) aapt (Debian's aapt 1, with the API 29 framework): the resources and assets of each app, with
#    every library's resources, into target/sn-customer.apk and target/sn-owner.apk, and an R class
#    for every library package into target/generated-sources/r.
set -euo pipefail
cd "$(dirname "$0")"
T=target; AARS=$T/aars; W=$T/res-work; GEN=$T/generated-sources/r
FW=/usr/share/android-framework-res/framework-res.apk
[ -f $FW ] || { echo "missing $FW: apt-get install aapt android-framework-res" >&2; exit 1; }
rm -rf $AARS $W $GEN; mkdir -p $AARS $W/libres $W/gen $W/customer $W/owner $GEN $T/classes
S_ARGS=(); PKGS=()
for f in $T/aar-files/*.aar; do
  n=$(basename "$f" .aar); d=$AARS/$n
  mkdir -p $d; unzip -q -o "$f" -d $d
  for j in $d/classes.jar $d/libs/*.jar; do
    if [ -f "$j" ]; then unzip -q -o "$j" -d $T/classes -x META-INF/MANIFEST.MF 2>/dev/null || [ $? = 11 ]; fi
  done
  [ -f $d/AndroidManifest.xml ] || continue
  pkg=$(grep -o 'package="[^"]*"' $d/AndroidManifest.xml | head -1 | cut -d'"' -f2)
  if [ -d $d/res ] && [ -n "$(ls -A $d/res)" ]; then
    cp -r $d/res $W/libres/$n
    S_ARGS+=(-S $W/libres/$n)
  fi
  # an R class for every library with resource symbols
  if [ -s $d/R.txt ]; then PKGS+=("$pkg"); fi
done
# aapt 1 knows neither aapt2's <id name=…/> nor the API 31 attribute android:lStar
find $W/libres -name '*.xml' -path '*/values*' -print0 | xargs -0 sed -i -E \
  -e 's#<id name="([^"]*)"[[:space:]]*/>#<item type="id" name="\1"/>#g' \
  -e '/android:lStar/d'
PKGLIST=$(printf '%s\n' "${PKGS[@]}" | sort -u | paste -sd:)
for app in customer owner; do
  src=src/main/AndroidManifest.xml; [ $app = owner ] && src=src/owner/AndroidManifest.xml
  # manifest attributes of API 31+ are unknown to the API 29 framework
  sed -E 's#android:(dataExtractionRules|enableOnBackInvokedCallback|localeConfig)="[^"]*"##g' $src > $W/$app/AndroidManifest.xml
  R_ARGS=(); [ $app = customer ] && R_ARGS=(-m -J $W/gen --extra-packages "$PKGLIST")
  aapt package -f --auto-add-overlay --no-version-vectors "${R_ARGS[@]}" \
    -M $W/$app/AndroidManifest.xml -S src/main/res "${S_ARGS[@]}" -A src/main/assets \
    -I $FW -F $T/sn-$app.apk
done
# kg.sn.customer.R is hand-written (its ids are pinned by res/values/public.xml): drop aapt's copy
rm -f $W/gen/kg/sn/customer/R.java
cp -r $W/gen/. $GEN/
# androidx.core reads R.styleable.ColorStateListItem_android_lStar, dropped above: alias it to the
# library's own lStar attribute
find $GEN -name R.java -print0 | xargs -0 sed -i -E \
  's#^([[:space:]]*)public static final int ColorStateListItem_lStar = ([0-9]+);#&\n\1public static final int ColorStateListItem_android_lStar = \2;#'
echo "build-res: $(ls $T/aar-files | wc -l) AARs, $((${#S_ARGS[@]} / 2)) with resources, R for $(echo $PKGLIST | tr ':' '\n' | wc -l) packages"
