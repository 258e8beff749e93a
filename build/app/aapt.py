"""Packages src/main/res with Debian's aapt, against the AARs' res/ (unpacked by android-deps).

R.java stays the app's R: a public.xml written from it, for the resources that exist, gives the
packaged resources exactly its ids. aapt's R for com.draritra.app is dropped; the R classes it
writes for the libraries' packages are compiled, since the AARs' classes read them. Robolectric
finds the package through com/android/tools/test_config.properties on the test class path.
Arguments: project root, unpacked AARs, target directory."""
import glob, os, re, shutil, subprocess, sys

root, aars, target = (os.path.abspath(a) for a in sys.argv[1:4])
res = os.path.join(root, "src", "main", "res")
manifest = os.path.join(root, "src", "main", "AndroidManifest.xml")
framework = "/usr/share/android-framework-res/framework-res.apk"

# What src/main/res holds: file resources by directory type, value resources by element.
existing = set()
for path in glob.glob(os.path.join(res, "*", "*")):
    folder, name = os.path.basename(os.path.dirname(path)), os.path.basename(path)
    kind = folder.split("-")[0]
    if kind == "values":
        for tag, attrs in re.findall(r"<([a-z-]+)\s([^>]*name=\"[^\"]+\"[^>]*)>", open(path, encoding="utf-8").read()):
            kind_of = {"string-array": "array", "integer-array": "array", "item": None}.get(tag, tag)
            if tag == "item":
                kind_of = (re.search(r'type="([^"]+)"', attrs) or [None, None])[1]
            if kind_of:
                existing.add((kind_of, re.search(r'name="([^"]+)"', attrs).group(1).replace(".", "_")))
    else:
        existing.add((kind, name.split(".")[0]))

# The ids of R.java, and public.xml for those that exist (every declared view id exists).
publics, ids = [], []
kind = None
for line in open(os.path.join(root, "src", "main", "java", "com", "draritra", "app", "R.java"), encoding="utf-8"):
    m = re.search(r"class (\w+) \{", line)
    if m:
        kind = m.group(1)
    m = re.search(r"int (\w+)\s*=\s*(0x[0-9a-fA-F]+);", line)
    if m and kind != "R":
        name, value = m.groups()
        if kind == "id":
            ids.append(name)
        elif (kind, name) not in existing:
            continue
        publics.append((kind, name, value))

# Style names hold dots where R.java has underscores.
styles = {}
for path in glob.glob(os.path.join(res, "values*", "*.xml")):
    for name in re.findall(r'<style\s+name="([^"]+)"', open(path, encoding="utf-8").read()):
        styles[name.replace(".", "_")] = name
generated = os.path.join(target, "generated-res")
shutil.rmtree(generated, ignore_errors=True)
os.makedirs(os.path.join(generated, "values"))
with open(os.path.join(generated, "values", "public.xml"), "w", encoding="utf-8") as out:
    out.write("<?xml version=\"1.0\" encoding=\"utf-8\"?>\n<resources>\n")
    for name in ids:
        out.write(f'    <item type="id" name="{name}"/>\n')
    for kind, name, value in publics:
        out.write(f'    <public type="{kind}" name="{styles.get(name, name) if kind == "style" else name}" id="{value}"/>\n')
    out.write("</resources>\n")

sources = os.path.join(target, "generated-sources", "aapt")
shutil.rmtree(sources, ignore_errors=True)
os.makedirs(sources)
assets = os.path.join(target, "generated-assets")
os.makedirs(assets, exist_ok=True)
apk = os.path.join(target, "resources.ap_")
command = ["aapt", "package", "-f", "--auto-add-overlay", "--no-version-vectors", "-M", manifest, "-I", framework,
           "-S", generated, "-S", res]
for lib in sorted(glob.glob(os.path.join(aars, "*", "res"))):
    command += ["-S", lib]
command += ["-A", assets, "-F", apk, "-m", "-J", sources,
            "--extra-packages", open(os.path.join(aars, "packages.txt")).read().strip()]
subprocess.run(command, check=True)
os.remove(os.path.join(sources, "com", "draritra", "app", "R.java"))

config = os.path.join(target, "test-classes", "com", "android", "tools")
os.makedirs(config, exist_ok=True)
with open(os.path.join(config, "test_config.properties"), "w") as out:
    out.write(f"android_resource_apk={apk}\nandroid_merged_manifest={manifest}\n"
              f"android_merged_assets={assets}\nandroid_custom_package=com.draritra.app\n")
