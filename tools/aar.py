#!/usr/bin/env python3
"""Build step (run by Maven in generate-sources): unpacks the AARs that
dependency:copy-dependencies put in target/aar, puts their classes in
target/classes, links the resources with Debian's aapt into R.java and
target/resources.ap_, and writes Robolectric's test_config.properties."""
import glob, os, re, shutil, subprocess, zipfile

ROOT = os.path.dirname(os.path.dirname(os.path.abspath(__file__)))
T = os.path.join(ROOT, "target")
FRAMEWORK = "/usr/share/android-framework-res/framework-res.apk"
os.makedirs(os.path.join(T, "classes"), exist_ok=True)

res_dirs, packages = [], []
for aar in sorted(glob.glob(os.path.join(T, "aar", "*.aar"))):
    out = os.path.join(T, "aar-x", os.path.basename(aar)[:-4])
    if not os.path.exists(out + ".done"):
        shutil.rmtree(out, ignore_errors=True)
        with zipfile.ZipFile(aar) as z:
            z.extractall(out)
        for xml in glob.glob(os.path.join(out, "res", "values*", "*.xml")):
            text = open(xml, encoding="utf-8").read()
            fixed = re.sub(r'<id name="([^"]+)"\s*/>', r'<item type="id" name="\1"/>', text)
            if fixed != text:
                open(xml, "w", encoding="utf-8").write(fixed)
        for jar in [os.path.join(out, "classes.jar")] + glob.glob(os.path.join(out, "libs", "*.jar")):
            if os.path.exists(jar):
                with zipfile.ZipFile(jar) as z:
                    for name in z.namelist():
                        if name.endswith(".class") and not name.endswith("module-info.class"):
                            z.extract(name, os.path.join(T, "classes"))
        open(out + ".done", "w").close()
    res = os.path.join(out, "res")
    if os.path.isdir(res) and os.listdir(res):
        res_dirs.append(res)
        manifest = open(os.path.join(out, "AndroidManifest.xml"), encoding="utf-8").read()
        packages.append(re.search(r'package="([^"]+)"', manifest).group(1))

gen = os.path.join(T, "generated-sources", "r")
os.makedirs(gen, exist_ok=True)
cmd = ["aapt", "package", "-f", "-m", "--auto-add-overlay",
       "-M", os.path.join(ROOT, "src/main/AndroidManifest.xml"), "-S", os.path.join(ROOT, "src/main/res")]
for res in res_dirs:
    cmd += ["-S", res]
cmd += ["-I", FRAMEWORK, "-J", gen, "-F", os.path.join(T, "resources.ap_")]
if packages:
    cmd += ["--extra-packages", ":".join(sorted(set(packages)))]
subprocess.run(cmd, check=True)

config = os.path.join(T, "test-classes", "com", "android", "tools")
os.makedirs(config, exist_ok=True)
with open(os.path.join(config, "test_config.properties"), "w") as f:
    f.write("android_merged_manifest=%s\n" % os.path.join(ROOT, "src/main/AndroidManifest.xml"))
    f.write("android_resource_apk=%s\n" % os.path.join(T, "resources.ap_"))
    f.write("android_merged_assets=%s\n" % os.path.join(ROOT, "src/main/assets"))
    f.write("android_custom_package=com.dalleren.guidatv.se\n")
