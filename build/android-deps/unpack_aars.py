"""Unpacks each AAR in target/aar-files: its classes (classes.jar, libs/*.jar, and the Kotlin module
files that list their top-level functions) into target/classes,
its res/ into target/aars/<name>/res. core's android:lStar (API 31) is unknown to Debian's
framework-res.apk, so that attribute is renamed to a local android_lStar, whose styleable field
keeps the name ColorStateListItem_android_lStar that core's classes read."""
import glob, io, os, re, shutil, sys, zipfile

target = sys.argv[1]
classes = os.path.join(target, "classes")
packages = []
for aar in sorted(os.listdir(os.path.join(target, "aar-files"))):
    name = aar[:-4]
    with zipfile.ZipFile(os.path.join(target, "aar-files", aar)) as z:
        for entry in z.namelist():
            if entry == "classes.jar" or (entry.startswith("libs/") and entry.endswith(".jar")):
                with zipfile.ZipFile(io.BytesIO(z.read(entry))) as jar:
                    for member in jar.namelist():
                        if member.endswith(".kotlin_module") or not (member.startswith("META-INF/") or member.endswith("/")):
                            jar.extract(member, classes)
            elif entry.startswith("res/") and not entry.endswith("/"):
                z.extract(entry, os.path.join(target, "aars", name))
        if any(e.startswith("res/") for e in z.namelist()):
            packages.append(re.search(r'package="([^"]+)"', z.read("AndroidManifest.xml").decode("utf-8")).group(1))
# The packages whose R classes aapt generates (--extra-packages) for the libraries' classes to read.
open(os.path.join(target, "aars", "packages.txt"), "w").write(":".join(packages))
# Newer AAPT2 syntax that aapt 1 lacks: <id> tags become id items, macros are inlined where used,
# attributes listed twice in one declare-styleable are listed once, framework attributes get no
# format of their own, and forward @id references become @+id. Resources for API 31 and newer,
# which Android 10's framework-res.apk can't link, are left out.
macros = {}
for path in glob.glob(os.path.join(target, "aars", "*", "res", "values*", "*.xml")):
    for name, value in re.findall(r'<macro name="([^"]+)">([^<]*)</macro>', open(path, encoding="utf-8").read()):
        macros[name] = value


def styleable_once(match):
    seen = set()
    def once(attr):
        if attr.group(1) in seen:
            return ""
        seen.add(attr.group(1))
        return attr.group(0)
    return re.sub(r'\s*<attr name="([^"]+)"[^>]*?(?:/>|>.*?</attr>)', once, match.group(0), flags=re.S)


for path in glob.glob(os.path.join(target, "aars", "*", "res", "*", "*.xml")):
    text = original = open(path, encoding="utf-8").read()
    text = re.sub(r'<id name="([^"]+)"\s*/>', r'<item type="id" name="\1"/>', text)
    text = re.sub(r'\s*<macro name="[^"]+">[^<]*</macro>', "", text)
    while "@macro/" in text:
        text = re.sub(r'@macro/([\w.]+)', lambda m: macros[m.group(1)], text)
    text = re.sub(r'<attr format="[^"]*" name="android:', '<attr name="android:', text)
    text = re.sub(r'<dimen name="([^"]+)">([\d.]+%)</dimen>', r'<item type="dimen" format="fraction" name="\1">\2</item>', text)
    if "/layout" in path:
        text = text.replace('"@id/', '"@+id/')
    text = re.sub(r'<declare-styleable name="[^"]+">.*?</declare-styleable>', styleable_once, text, flags=re.S)
    if text != original:
        open(path, "w", encoding="utf-8").write(text)

for folder in glob.glob(os.path.join(target, "aars", "*", "res", "*-v3[1-9]*")):
    shutil.rmtree(folder)

values = os.path.join(target, "aars", "core", "res", "values", "values.xml")
if os.path.exists(values):
    text = open(values, encoding="utf-8").read()
    if "android_lStar" not in text:
        text = text.replace('name="android:lStar"', 'name="android_lStar"')
        text = text.replace("<resources>", '<resources>\n    <attr format="float" name="android_lStar"/>', 1)
        open(values, "w", encoding="utf-8").write(text)
