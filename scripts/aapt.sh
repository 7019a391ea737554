#!/usr/bin/env bash
# Unpacks the aars that Maven copied to target/aar/files, then runs Debian's aapt over the app's and
# the aars' resources: R.java for the app, the tracking library and each aar package (one set of ids),
# the resources apk, and the test_config.properties that Robolectric reads.
set -euo pipefail
base=$1
out=$2
framework=$3
android_all=$4
aar=$out/aar
rm -rf "$aar/classes" "$aar/res" "$aar/x"
mkdir -p "$aar/classes" "$aar/res" "$aar/x" "$out/generated-sources/r" "$out/generated-test-resources/com/android/tools"
packages=obvalin.tookantrack
resdirs=()
appres=()
[ -d "$base/src/main/res" ] && appres=(-S "$base/src/main/res")
for f in "$aar"/files/*.aar; do
  n=$(basename "$f" .aar)
  unzip -q -o "$f" classes.jar 'libs/*' AndroidManifest.xml 'res/*' -d "$aar/x/$n" 2>/dev/null || true
  for j in "$aar/x/$n"/classes.jar "$aar/x/$n"/libs/*.jar; do
    [ -f "$j" ] && unzip -qq -o "$j" -x 'META-INF/*' -d "$aar/classes" 2>/dev/null || true
  done
  if [ -d "$aar/x/$n/res" ]; then
    mv "$aar/x/$n/res" "$aar/res/$n"
    resdirs+=(-S "$aar/res/$n")
    packages="$packages:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$aar/x/$n/AndroidManifest.xml" | head -1)"
  fi
done
# The SDK stand-ins (stubs/sdk) replace the aars' classes of the same name, inner classes too.
for s in $(cd "$base/stubs/sdk" && find . -name '*.java' -o -name '*.kt'); do
  c=$aar/classes/${s%.*}; rm -f "$c.class" "$c"\$*.class
done
# aapt v1 can't read some of what newer aars ship: rewrite it in the unpacked copies
# (macros inlined, the <id name> form, percent dimens, formats on android attrs, @id/ used before its @+id/).
python3 - "$aar/res" <<'PY'
import os, re, sys
files = [os.path.join(d, f) for d, _, fs in os.walk(sys.argv[1]) for f in fs if f.endswith('.xml')]
macro = re.compile(r'<macro name="([^"]*)">([^<]*)</macro>\s*')
macros = {}
for f in files:
    if '/values' in f:
        macros.update(macro.findall(open(f, encoding='utf-8').read()))
for f in files:
    t = open(f, encoding='utf-8').read()
    u = macro.sub('', t)
    u = re.sub(r'@macro/([\w.]+)', lambda m: macros[m.group(1)], u)
    u = re.sub(r'<id name="([^"]*)" */>', r'<item type="id" name="\1"/>', u)
    u = re.sub(r'<dimen name="([^"]*)">([\d.]+%)</dimen>', r'<item name="\1" type="dimen">\2</item>', u)
    u = re.sub(r'<attr format="[^"]*" name="android:', '<attr name="android:', u)
    if '/layout' in f:
        u = u.replace('"@id/', '"@+id/')
    if u != t:
        open(f, 'w', encoding='utf-8').write(u)
PY
# Resources newer than the framework-res (API 29) that the aars use, with their ids from android-all.
stub=$out/android-stub
rm -rf "$stub"; mkdir -p "$stub/res/values"
python3 - "$android_all" "$stub" <<'PY'
import re, subprocess, sys
jar, stub = sys.argv[1:]
def ids(cls, pattern):
    text = subprocess.run(['javap', '-cp', jar, '-constants', 'android.R$' + cls], capture_output=True, text=True).stdout
    return [(n, int(v)) for n, v in re.findall(r'int (\w+) = (\d+);', text) if re.fullmatch(pattern, n)]
attrs = ids('attr', 'lStar')
colors = ids('color', r'system_(accent|neutral)[123]_\d+')
with open(stub + '/AndroidManifest.xml', 'w') as f:
    f.write('<manifest xmlns:android="http://schemas.android.com/apk/res/android" package="android"/>\n')
with open(stub + '/res/values/values.xml', 'w') as f:
    f.write('<resources>\n')
    f.writelines('<attr name="%s" format="float"/>\n' % n for n, _ in attrs)
    f.writelines('<color name="%s">#ff808080</color>\n' % n for n, _ in colors)
    f.write('</resources>\n')
with open(stub + '/res/values/public.xml', 'w') as f:
    f.write('<resources>\n')
    f.writelines('<public type="attr" name="%s" id="0x%08x"/>\n' % a for a in attrs)
    f.writelines('<public type="color" name="%s" id="0x%08x"/>\n' % c for c in colors)
    f.write('</resources>\n')
PY
aapt package -f -x -M "$stub/AndroidManifest.xml" -S "$stub/res" -F "$stub/android-stub.apk" 2>"$out/aapt.log" || { cat "$out/aapt.log"; exit 1; }
aapt package -f -m --auto-add-overlay --no-version-vectors \
  -M "$base/src/main/AndroidManifest.xml" "${appres[@]}" "${resdirs[@]}" \
  -I "$framework" -I "$stub/android-stub.apk" --extra-packages "$packages" \
  -J "$out/generated-sources/r" -F "$out/resources.ap_" 2>"$out/aapt.log" || { grep -v 'nothing matches overlay' "$out/aapt.log"; exit 1; }
cat > "$out/generated-test-resources/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$base/src/main/AndroidManifest.xml
android_resource_apk=$out/resources.ap_
android_custom_package=za.co.alletro.dash
PROPS
