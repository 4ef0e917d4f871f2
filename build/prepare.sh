#!/bin/sh
# Called by the pom: AARs in $1 onto the class path, R by aapt, view bindings by $2.
set -e
cd target
rm -rf classes aar gen generated-sources
mkdir -p classes gen aar
for aar in $(echo $1 | tr : '\n' | grep '\.aar$'); do
  d=aar/$(basename $aar .aar)
  unzip -qo $aar -d $d
  [ ! -f $d/classes.jar ] || unzip -qo $d/classes.jar -d classes
  if [ -d $d/res ]; then
    find $d/res -name '*.xml' -exec sed -i 's/<id name=/<item type="id" name=/' {} +
    res="$res -S $d/res"
    packages="$packages:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' $d/AndroidManifest.xml)"
  fi
done
aapt package -f -m --auto-add-overlay -M ../src/main/AndroidManifest.xml -S ../src/main/res $res \
  -I /usr/share/android-framework-res/framework-res.apk -J gen -F resources.ap_ --extra-packages ${packages#:}
java -cp "$2" ../build/Bindings.java ../src/main/res/layout gen
javac -nowarn -d classes -cp "classes:$1" $(find gen -name '*.java')
