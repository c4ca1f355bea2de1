#!/usr/bin/env bash
# Fetches the androidx AARs (their POMs name AAR dependencies as jars, so each is taken alone), unpacks
# their classes into target/classes, compiles the resources with Debian's aapt into target/res.apk and
# the libraries' R classes, then runs Maven with the given arguments (default: test).
set -e; cd "$(dirname "$0")"; T=target A=target/aar
if [ ! -f $T/res.apk ]; then
 mkdir -p $A $T/classes $T/gen
 d() { for a in ${2//,/ }; do echo "<dependency><groupId>$1</groupId><artifactId>$a</artifactId><version>$3</version><type>aar</type><exclusions><exclusion><groupId>*</groupId><artifactId>*</artifactId></exclusion></exclusions></dependency>"; done; }
 C=androidx.compose
 { echo '<project><modelVersion>4.0.0</modelVersion><groupId>aar</groupId><artifactId>aar</artifactId><version>1</version><dependencies>'
 d $C.runtime runtime-android,runtime-saveable-android 1.7.6
 d $C.ui ui-android,ui-geometry-android,ui-graphics-android,ui-text-android,ui-unit-android,ui-util-android,ui-test-android,ui-test-junit4-android 1.7.6
 d $C.animation animation-android,animation-core-android 1.7.6
 d $C.foundation foundation-android,foundation-layout-android 1.7.6
 d $C.material material-ripple-android,material-icons-core-android,material-icons-extended-android 1.7.6
 d $C.material3 material3-android 1.3.1
 d androidx.activity activity,activity-compose 1.9.3
 d androidx.core core,core-ktx 1.13.1
 d androidx.arch.core core-runtime 2.2.0
 d androidx.lifecycle lifecycle-runtime-android,lifecycle-runtime-compose-android,lifecycle-viewmodel-android,lifecycle-viewmodel-savedstate 2.8.7
 d androidx.savedstate savedstate 1.2.1
 d androidx.customview customview-poolingcontainer 1.0.0
 d androidx.emoji2 emoji2 1.3.0
 d androidx.tracing tracing 1.2.0
 d androidx.test core 1.7.0; d androidx.test monitor 1.8.0; d androidx.test.ext junit 1.3.0
 d androidx.test.espresso espresso-core,espresso-idling-resource 3.7.0
 echo '</dependencies></project>'; } > $A/pom.xml
 mvn -q -B $(printf '%s\n' "$@" | grep '^-' || true) -f $A/pom.xml dependency:copy-dependencies -DoutputDirectory=.
 S= P=
 for f in $A/*.aar; do n=${f%.aar}; unzip -qo $f -d $n
  for j in $n/classes.jar $n/libs/*.jar; do [ ! -f $j ] || unzip -qo $j -d $T/classes; done
  [ -d $n/res ] || continue; S+=" -S $n/res"; P+=:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' $n/AndroidManifest.xml)
  # aapt 1 and Debian's framework-res know no android:lStar and no <id> element
  sed -i -e '/android:lStar/d' -e 's/<id name=/<item type="id" name=/; s/<\/id>/<\/item>/' $n/res/values*/*.xml 2>/dev/null || true
 done
 aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res $S -I /usr/share/android-framework-res/framework-res.apk --extra-packages ${P#:} -J $T/gen -F $T/res.apk
 rm $T/gen/com/galnetra/messenger/R.java; javac -nowarn -d $T/classes $(find $T/gen -name R.java)
fi
mvn -B "${@:-test}"
