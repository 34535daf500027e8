#!/usr/bin/env python3
"""Android build steps that Maven has no plugin for (run by exec-maven-plugin at generate-sources).

1. Puts the classes of every AAR dependency (target/aars.txt, written by dependency:list) into
   target/classes, or target/test-classes for test scope.
2. Links src/main/res with the libraries' resources by Debian's aapt (v1) into target/resources.ap_.
   aapt v1 predates some constructs of the libraries' res, so a copy of each is rewritten first.
3. Compiles the libraries' R classes with the linked ids, checks that the committed R.java files
   agree with the link, and writes Robolectric's test_config.properties.

Usage: android_res.py <project dir> <framework-res.apk> <android-all.jar>
"""
import glob, os, re, shutil, subprocess, sys, zipfile
import xml.etree.ElementTree as ET

ROOT, FRAMEWORK, ANDROID_ALL = sys.argv[1:4]
TARGET = os.path.join(ROOT, "target")
WORK = os.path.join(TARGET, "android")
APP_PACKAGE = "ru.zendafen.cfu.healthring"
COMMITTED_R = ["src/main/java/ru/zendafen/cfu/healthring/R.java", "src/main/java/ru/zendafen/healthring/R.java"]
ANDROID_NS = "http://schemas.android.com/apk/res/android"
AAPT_NS = "http://schemas.android.com/aapt"
for prefix, uri in (("android", ANDROID_NS), ("aapt", AAPT_NS),
                    ("app", "http://schemas.android.com/apk/res-auto"), ("tools", "http://schemas.android.com/tools")):
    ET.register_namespace(prefix, uri)


def run(cmd):
    proc = subprocess.run(cmd, capture_output=True, text=True)
    if proc.returncode != 0:
        sys.exit("FAILED: %s\n%s%s" % (" ".join(cmd[:3]), proc.stdout, proc.stderr))
    return proc.stdout


def read_aars():
    """(scope, path) of each AAR that dependency:list wrote."""
    aars = []
    for line in open(os.path.join(TARGET, "aars.txt"), encoding="utf-8"):
        m = re.match(r"\s*[^:\s]+:[^:]+:aar:[^:]+:(\w+):(.+\.aar)", line.strip())
        if m:
            aars.append((m.group(1), m.group(2).strip()))
    return aars


def unpack_aars(aars):
    """Extracts each AAR once and copies its jars' classes onto the class path."""
    libs = []
    for scope, path in aars:
        name = os.path.basename(path)[:-4]
        out = os.path.join(WORK, "aar", name)
        if not os.path.isdir(out):
            with zipfile.ZipFile(path) as z:
                z.extractall(out)
        classes = os.path.join(TARGET, "test-classes" if scope == "test" else "classes")
        for jar in [os.path.join(out, "classes.jar")] + glob.glob(os.path.join(out, "libs", "*.jar")):
            if os.path.isfile(jar):
                with zipfile.ZipFile(jar) as z:
                    z.extractall(classes)
        package = re.search(r'package="([^"]+)"', open(os.path.join(out, "AndroidManifest.xml")).read()).group(1)
        if scope != "test":
            libs.append((name, out, package))
    return libs


# ---- rewriting res for aapt v1 -------------------------------------------------------------

def res_files(res):
    for d in sorted(os.listdir(res)):
        for f in sorted(os.listdir(os.path.join(res, d))):
            yield d, f, os.path.join(res, d, f)


def copy_res(src, dst):
    """Copies a res tree; navigation graphs go to xml/ plus an alias, as aapt v1 has no such type."""
    shutil.copytree(src, dst)
    for nav in glob.glob(os.path.join(dst, "navigation*")):
        qualifier = os.path.basename(nav)[len("navigation"):]
        xml_dir = os.path.join(dst, "xml" + qualifier)
        values_dir = os.path.join(dst, "values" + qualifier)
        os.makedirs(xml_dir, exist_ok=True)
        os.makedirs(values_dir, exist_ok=True)
        items = []
        for f in os.listdir(nav):
            shutil.move(os.path.join(nav, f), os.path.join(xml_dir, f))
            items.append('<item type="navigation" name="%s">@xml/%s</item>' % (f[:-4], f[:-4]))
        os.rmdir(nav)
        with open(os.path.join(values_dir, "navigation_aliases.xml"), "w") as out:
            out.write("<resources>%s</resources>\n" % "".join(items))


def collect_macros(res_dirs):
    macros = {}
    for res in res_dirs:
        for d, f, path in res_files(res):
            if d.startswith("values"):
                for name, value in re.findall(r'<macro name="([^"]+)">([^<]*)</macro>', open(path, encoding="utf-8").read()):
                    macros[name] = value.strip()
    return macros


def rewrite_res(res, macros):
    for d, f, path in list(res_files(res)):
        if not f.endswith(".xml"):
            continue
        text = open(path, encoding="utf-8").read()
        new = re.sub(r"@macro/([\w.]+)", lambda m: macros[m.group(1)], text)
        if d.startswith("values"):
            new = re.sub(r'\s*<macro name="[^"]+">[^<]*</macro>', "", new)
            new = re.sub(r'<id name="([^"]+)"\s*/>', r'<item type="id" name="\1"/>', new)
            new = re.sub(r'<attr format="[^"]*" (name="android:[^"]+")', r"<attr \1", new)
            new = re.sub(r'(<attr name="android:[^"]+")\s+format="[^"]*"', r"\1", new)
            new = re.sub(r'<dimen name="([^"]+)">([\d.]+%)</dimen>',
                         r'<item name="\1" type="dimen" format="fraction">\2</item>', new)
        else:
            new = re.sub(r'"@id/', '"@+id/', new)
        if new != text:
            with open(path, "w", encoding="utf-8") as out:
                out.write(new)
        if "aapt:attr" in new:
            extract_inline_attrs(res, d, f[:-4], path)


def extract_inline_attrs(res, folder, base, path):
    """Moves each inline <aapt:attr> into a resource file of its own and refers to it."""
    tree = ET.parse(path)
    count = [0]

    def visit(element):
        for child in list(element):
            visit(child)
            if child.tag != "{%s}attr" % AAPT_NS:
                continue
            attr = child.get("name")
            inner = list(child)[0]
            kind = {"animation": "animator", "drawable": "drawable"}.get(attr.split(":")[-1], "drawable")
            count[0] += 1
            name = "%s__%d" % (base, count[0])
            qualifier = folder.split("-", 1)[1] if "-" in folder else ""
            out_dir = os.path.join(res, kind + ("-" + qualifier if qualifier else ""))
            os.makedirs(out_dir, exist_ok=True)
            ET.ElementTree(inner).write(os.path.join(out_dir, name + ".xml"), encoding="utf-8", xml_declaration=True)
            element.remove(child)
            ns, local = attr.split(":")
            element.set("{%s}%s" % (ANDROID_NS, local) if ns == "android" else attr, "@%s/%s" % (kind, name))

    visit(tree.getroot())
    tree.write(path, encoding="utf-8", xml_declaration=True)


# ---- android names that the API-29 framework-res lacks ------------------------------------

def framework_names():
    names = set()
    for line in run(["aapt", "dump", "resources", FRAMEWORK]).splitlines():
        m = re.search(r"spec resource 0x\w+ android:(\w+)/(\w+)", line)
        if m:
            names.add((m.group(1), m.group(2)))
    return names


def android_r_ids(types):
    out = run(["javap", "-constants", "-classpath", ANDROID_ALL] + ["android.R$" + t for t in sorted(types)])
    ids, current = {}, None
    for line in out.splitlines():
        m = re.match(r".*class android\.R\$(\w+)", line)
        if m:
            current = m.group(1)
        m = re.match(r"\s*public static final int (\w+) = (-?\d+);", line)
        if m:
            ids[(current, m.group(1))] = int(m.group(2)) & 0xFFFFFFFF
    return ids


def build_framework_extras(res_dirs, manifest):
    """A tiny package "android" holding the missing framework names under their real ids."""
    used = set()
    pattern = re.compile(r'android:(\w+)=|[@?]android:(?:(\w+)/)?(\w+)|<item name="android:(\w+)"')
    for path in [manifest] + [p for res in res_dirs for _, f, p in res_files(res) if f.endswith(".xml")]:
        for attr, rtype, rname, item in pattern.findall(open(path, encoding="utf-8").read()):
            if attr or item:
                used.add(("attr", attr or item))
            else:
                used.add((rtype or "attr", rname))
    missing = sorted(used - framework_names())
    ids = android_r_ids({t for t, _ in missing})
    missing = [m for m in missing if m in ids]
    extras = os.path.join(WORK, "framework-extras")
    shutil.rmtree(extras, ignore_errors=True)
    os.makedirs(os.path.join(extras, "res", "values"))
    with open(os.path.join(extras, "AndroidManifest.xml"), "w") as out:
        out.write('<manifest xmlns:android="%s" package="android"/>\n' % ANDROID_NS)
    lines = []
    for rtype, name in missing:
        lines.append('<public type="%s" name="%s" id="0x%08x"/>' % (rtype, name, ids[(rtype, name)]))
        if rtype == "attr":
            lines.append('<attr name="%s" format="reference|string|color|dimension|boolean|integer|float|fraction"/>' % name)
        elif rtype == "color":
            lines.append('<color name="%s">#ff808080</color>' % name)
        else:
            lines.append('<item type="%s" name="%s">0</item>' % (rtype, name))
    with open(os.path.join(extras, "res", "values", "extras.xml"), "w") as out:
        out.write("<resources>\n%s\n</resources>\n" % "\n".join(lines))
    apk = os.path.join(extras, "extras.apk")
    run(["aapt", "package", "-f", "-x", "-M", os.path.join(extras, "AndroidManifest.xml"),
         "-S", os.path.join(extras, "res"), "-I", FRAMEWORK, "-F", apk])
    return apk


# ---- R classes ---------------------------------------------------------------------------

def read_r_txt(path):
    entries = {}
    for line in open(path, encoding="utf-8"):
        parts = line.split(None, 3)
        if len(parts) == 4:
            entries[(parts[1], parts[2])] = (parts[0], parts[3].strip())
    return entries


def write_library_r(libs, linked):
    src = os.path.join(WORK, "r-src")
    shutil.rmtree(src, ignore_errors=True)
    done = set()
    for name, out, package in libs:
        r_txt = os.path.join(out, "R.txt")
        if package in done or package == APP_PACKAGE or not os.path.isfile(r_txt) or os.path.getsize(r_txt) == 0:
            continue
        done.add(package)
        by_type = {}
        for (rtype, rname), (kind, _) in read_r_txt(r_txt).items():
            value = linked.get((rtype, rname), (kind, "{ }" if kind == "int[]" else "0"))[1]
            by_type.setdefault(rtype, []).append("public static %s %s = %s;" % (kind, rname, value))
        body = "".join("public static final class %s { %s }\n" % (t, " ".join(f)) for t, f in sorted(by_type.items()))
        path = os.path.join(src, *package.split("."), "R.java")
        os.makedirs(os.path.dirname(path), exist_ok=True)
        with open(path, "w") as f:
            f.write("package %s;\npublic final class R {\n%s}\n" % (package, body))
    sources = glob.glob(os.path.join(src, "**", "R.java"), recursive=True)
    run(["javac", "-nowarn", "-encoding", "UTF-8", "--release", "17", "-d", os.path.join(TARGET, "classes")] + sources)


def check_committed_r(linked):
    drift = []
    for path in COMMITTED_R:
        rtype = None
        for line in open(os.path.join(ROOT, path), encoding="utf-8"):
            m = re.search(r"static final class (\w+)", line)
            if m:
                rtype = m.group(1)
            m = re.search(r"public static int (\w+) = (0x[0-9a-fA-F]+|\d+);", line)
            if m:
                want = int(m.group(2), 0)
                got = linked.get((rtype, m.group(1)))
                if got is None or int(got[1], 0) != want:
                    drift.append("%s %s.%s: committed 0x%08x, linked %s" % (path, rtype, m.group(1), want, got and got[1]))
    if drift:
        sys.exit("Resource ids drifted from the committed R classes:\n" + "\n".join(drift))


def main():
    os.makedirs(WORK, exist_ok=True)
    libs = unpack_aars(read_aars())
    manifest = os.path.join(ROOT, "src", "main", "AndroidManifest.xml")
    res_root = os.path.join(WORK, "res")
    shutil.rmtree(res_root, ignore_errors=True)
    res_dirs = []
    app_res = os.path.join(res_root, "app")
    copy_res(os.path.join(ROOT, "src", "main", "res"), app_res)
    res_dirs.append(app_res)
    for name, out, _ in libs:
        if os.path.isdir(os.path.join(out, "res")) and os.listdir(os.path.join(out, "res")):
            copy_res(os.path.join(out, "res"), os.path.join(res_root, name))
            res_dirs.append(os.path.join(res_root, name))
    macros = collect_macros(res_dirs)
    for res in res_dirs:
        rewrite_res(res, macros)
    extras = build_framework_extras(res_dirs, manifest)

    gen = os.path.join(WORK, "gen")
    os.makedirs(gen, exist_ok=True)
    cmd = ["aapt", "package", "-f", "--auto-add-overlay", "--no-version-vectors", "-M", manifest,
           "-I", extras, "-I", FRAMEWORK, "-F", os.path.join(TARGET, "resources.ap_"),
           "-J", gen, "--output-text-symbols", WORK]
    for res in res_dirs:
        cmd += ["-S", res]
    run(cmd)
    linked = read_r_txt(os.path.join(WORK, "R.txt"))
    check_committed_r(linked)
    write_library_r(libs, linked)

    config = os.path.join(TARGET, "test-classes", "com", "android", "tools", "test_config.properties")
    os.makedirs(os.path.dirname(config), exist_ok=True)
    with open(config, "w") as f:
        f.write("android_merged_manifest=%s\nandroid_resource_apk=%s\nandroid_custom_package=%s\n"
                % (manifest, os.path.join(TARGET, "resources.ap_"), APP_PACKAGE))


main()
