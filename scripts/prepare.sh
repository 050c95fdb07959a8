#!/bin/bash
# Unpacks the support library AARs and runs aapt before the Maven build (Maven puts no AAR on a
# class path and resolves system jars before any plugin runs). Output: build/ (see README).
set -e
cd "$(dirname "$0")/.."
ROOT=$(pwd)
B=build
rm -rf $B && mkdir -p $B/aars $B/res $B/classes $B/monitor $B/gen $B/test-config/com/android/tools
mvn -q -B -f scripts/aars.xml dependency:copy-dependencies -DoutputDirectory=$ROOT/$B/aars -Dmdep.prependGroupId=true

RES=()
for f in $B/aars/*; do
  name=$(basename "${f%.*}")
  out=$B/classes; case $name in androidx.test.*) out=$B/monitor;; esac
  case $f in
    *.jar) unzip -qo "$f" -x 'META-INF/*' -d $out ;;
    *.aar)
      unzip -p "$f" classes.jar > $B/tmp.jar
      unzip -qo $B/tmp.jar -x 'META-INF/*' -d $out
      if unzip -l "$f" 'res/*' | grep -q 'res/.\+/'; then
        unzip -qo "$f" 'res/*' -d $B/res/$name
        RES+=(-S $B/res/$name/res)
      fi ;;
  esac
done
rm -f $B/tmp.jar
(cd $B/classes && jar cf ../support.jar .)
(cd $B/monitor && jar cf ../monitor.jar .)

# The app's R ids stay constants (the screens switch on them); the libraries get R classes too.
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${RES[@]}" -A src/main/assets \
  -I /usr/share/android-framework-res/framework-res.apk -J $B/gen -F $B/app.ap_ \
  --extra-packages android.support.v7.appcompat:android.support.compat:android.support.v7.recyclerview:android.support.coordinatorlayout

cat > $B/test-config/com/android/tools/test_config.properties <<PROPS
android_merged_manifest=$ROOT/src/main/AndroidManifest.xml
android_resource_apk=$ROOT/$B/app.ap_
android_custom_package=com.mivorio.dev775341.app914411
android_merged_assets=$ROOT/src/main/assets
PROPS

# Class path for a plain javac compile check (see README).
mvn -q -B dependency:build-classpath -Dmdep.outputFile=$ROOT/$B/classpath.txt
