# Stand-in for a platform checkout's `m` (Soong and ninja; a host program that cannot be had). Run by
# the `m` function of build/envsetup.sh after `lunch`. It reads the checkout's Android.bp files and
#  - writes $ANDROID_PRODUCT_OUT/module-info.json, out/soong/module_bp_java_deps.json and
#    out/soong/module_bp_cc_deps.json on every analysis (as the sync reads them after `m nothing`; the
#    SOONG_COLLECT_JAVA_DEPS / SOONG_COLLECT_CC_DEPS settings that the sync adds change nothing here);
#  - builds the named modules (and what they depend on): Java sources with the machine's javac into
#    out/soong/.intermediates/<dir>/<name>/<variant>/javac/<name>.jar (an app's with its manifest), a java_import's
#    prebuilt `jars` (its graph entry's `imported_jars`) merged into that jar, C/C++ sources with cc/c++;
#  - one run at a time on an out folder, as the build serialises on its out dir: a run holds the lock file out/.lock and
#    waits while another run holds it;
#  - an `apex` module is built as a plain zip, <name>.apex, installed in the product's system/apex: its `manifest`
#    (apex_manifest.json by default) as apex_manifest.json, and the outputs of its binaries, native_shared_libs and
#    java_libs that this m builds (cc_*, java_*; built first) under bin/, lib64/ and javalib/;
#  - `<module>-target` and `<module>-host` (a variant goal, as debugging a native test builds) build the module's device or
#    host variant (a C/C++ module with `host_supported: true` has both, and `<module>` builds both);
#    a cc_test installs under data/nativetest64/<name> and testcases/<name>/<arch>, and a native module's device files
#    also go, unstripped (built with -g, sources under /b/f/w), under the product's symbols/;
#  - `clean` removes out/, `installclean` the product's installed files, a path under out/ is a
#    Soong output (the analysis writes it), `nothing` runs the analysis alone, `droid` (the default)
#    and `sync` (what adevice updates a device from) build every module.
# A real module takes a while to build; STANDIN_M_MODULE_SECONDS (seconds, default 0) makes each module's step last
# at least that long, so that a running build can be watched and stopped.
import fcntl
import json
import os
import platform
import re
import shutil
import subprocess
import sys
import tempfile
import time
import zipfile

TOP = os.environ.get("ANDROID_BUILD_TOP") or os.getcwd()
PRODUCT = os.environ.get("TARGET_PRODUCT", "")
PRODUCT_OUT = os.environ.get("ANDROID_PRODUCT_OUT") or os.path.join(TOP, "out", "target", "product", PRODUCT)
SOONG_OUT = os.path.join(TOP, "out", "soong")
MODULE_SECONDS = float(os.environ.get("STANDIN_M_MODULE_SECONDS") or 0)

CLASSES = {
    "java_library": "JAVA_LIBRARIES", "java_library_static": "JAVA_LIBRARIES",
    "java_library_host": "JAVA_LIBRARIES", "java_test": "JAVA_LIBRARIES", "java_test_host": "JAVA_LIBRARIES",
    "java_binary_host": "EXECUTABLES", "android_library": "JAVA_LIBRARIES", "java_import": "JAVA_LIBRARIES",
    "android_app": "APPS", "android_test": "APPS",
    "cc_library": "SHARED_LIBRARIES", "cc_library_shared": "SHARED_LIBRARIES",
    "cc_library_static": "STATIC_LIBRARIES", "cc_binary": "EXECUTABLES", "cc_test": "NATIVE_TESTS",
    "apex": "ETC",
}
JAVA_TYPES = {t for t, c in CLASSES.items() if t.startswith(("java_", "android_"))}
CC_TYPES = {t for t in CLASSES if t.startswith("cc_")}


class BpError(Exception):
    pass


def tokenize(text, path):
    tokens = []
    pattern = re.compile(r'\s+|//[^\n]*|/\*.*?\*/|"(?:\\.|[^"\\])*"|[A-Za-z_][A-Za-z0-9_]*|-?\d+|\+=|[{}\[\]():,=+]', re.S)
    pos = 0
    while pos < len(text):
        match = pattern.match(text, pos)
        if not match:
            line = text.count("\n", 0, pos) + 1
            raise BpError(f"{path}:{line}: unexpected character {text[pos]!r}")
        token = match.group(0)
        if not (token.isspace() or token.startswith("//") or token.startswith("/*")):
            tokens.append((token, text.count("\n", 0, pos) + 1))
        pos = match.end()
    return tokens


class Parser:
    def __init__(self, tokens, path, variables):
        self.tokens, self.i, self.path, self.variables = tokens, 0, path, variables

    def peek(self):
        return self.tokens[self.i][0] if self.i < len(self.tokens) else None

    def take(self, expected=None):
        if self.i >= len(self.tokens):
            raise BpError(f"{self.path}: unexpected end of file")
        token, line = self.tokens[self.i]
        if expected is not None and token != expected:
            raise BpError(f"{self.path}:{line}: expected {expected!r}, found {token!r}")
        self.i += 1
        return token

    def file(self):
        modules = []
        while self.peek() is not None:
            name = self.take()
            if self.peek() in ("=", "+="):
                op = self.take()
                value = self.value()
                self.variables[name] = self.variables.get(name) + value if op == "+=" else value
            else:
                self.take("{")
                props = self.map_body("}")
                modules.append((name, props))
        return modules

    def map_body(self, end):
        props = {}
        while self.peek() != end:
            key = self.take()
            self.take(":" if self.peek() == ":" else "=")
            props[key] = self.value()
            if self.peek() == ",":
                self.take()
        self.take(end)
        return props

    def value(self):
        value = self.single()
        while self.peek() == "+":
            self.take()
            value = value + self.single()
        return value

    def single(self):
        token = self.take()
        if token.startswith('"'):
            return json.loads(token)
        if token == "[":
            items = []
            while self.peek() != "]":
                items.append(self.value())
                if self.peek() == ",":
                    self.take()
            self.take("]")
            return items
        if token == "{":
            return self.map_body("}")
        if token in ("true", "false"):
            return token == "true"
        if re.fullmatch(r"-?\d+", token):
            return int(token)
        if token in self.variables:
            return self.variables[token]
        raise BpError(f"{self.path}: unknown variable {token!r}")


def read_modules():
    modules, defaults = {}, {}
    for root, dirs, files in os.walk(TOP):
        dirs[:] = sorted(d for d in dirs if not d.startswith(".") and not (root == TOP and d == "out"))
        if "Android.bp" not in files:
            continue
        path = os.path.join(root, "Android.bp")
        rel_dir = os.path.relpath(root, TOP)
        with open(path, encoding="utf-8") as f:
            parsed = Parser(tokenize(f.read(), path), path, {}).file()
        for module_type, props in parsed:
            name = props.get("name")
            if not name:
                continue
            if module_type.endswith("_defaults"):
                defaults[name] = props
                continue
            if name in modules:
                raise BpError(f"{path}: module {name!r} already defined in {modules[name]['dir']}/Android.bp")
            modules[name] = {"type": module_type, "dir": rel_dir, "props": props}
    for module in modules.values():
        for name in module["props"].get("defaults", []):
            for key, value in defaults.get(name, {}).items():
                if key == "name":
                    continue
                mine = module["props"].get(key)
                module["props"][key] = value + mine if isinstance(mine, list) and isinstance(value, list) else mine if mine is not None else value
    return modules


def deps_of(module):
    props = module["props"]
    return [d for key in ("static_libs", "libs", "shared_libs", "header_libs") for d in props.get(key, [])]


def machines(module):
    """The module's variants, as module-info.json's supported_variants names them: a native module with
    `host_supported: true` has a device and a host variant (built by `<module>-target` and `<module>-host`)."""
    host_supported = module["props"].get("host_supported") is True
    if module["type"].endswith("_host") or (host_supported and module["type"] not in CC_TYPES):
        return ["HOST"]
    return ["DEVICE", "HOST"] if host_supported else ["DEVICE"]


def is_host(module, machine=None):
    """Whether the variant `machine` ("DEVICE" or "HOST"; by default the module's first) is the host's."""
    return (machine or machines(module)[0]) == "HOST"


def variant(module, machine=None):
    if module["type"] in JAVA_TYPES or module["type"] == "apex":
        return "linux_glibc_common" if module["type"].endswith("_host") else "android_common"
    return "linux_glibc_x86_64" if is_host(module, machine) else "android_arm64_armv8-a"


def srcs_of(module):
    out = []
    for pattern in module["props"].get("srcs", []):
        if pattern.startswith(":"):
            continue
        base = os.path.join(TOP, module["dir"])
        if "*" in pattern:
            regex = re.compile("^" + re.escape(pattern).replace(r"\*\*/", "(?:.*/)?").replace(r"\*", "[^/]*") + "$")
            for root, _, files in os.walk(base):
                for f in files:
                    rel = os.path.relpath(os.path.join(root, f), base)
                    if regex.match(rel):
                        out.append(os.path.join(module["dir"], rel))
        else:
            out.append(os.path.join(module["dir"], pattern))
    return sorted(out)


def intermediates(name, module, machine=None):
    return os.path.join("out", "soong", ".intermediates", module["dir"], name, variant(module, machine))


def output_of(name, module, machine=None):
    base = intermediates(name, module, machine)
    if module["type"] in JAVA_TYPES:
        return os.path.join(base, "javac", name + ".jar")
    if module["type"] == "apex":
        return os.path.join(base, name + ".apex")
    if CLASSES[module["type"]] == "SHARED_LIBRARIES":
        return os.path.join(base, name + ".so")
    if CLASSES[module["type"]] == "STATIC_LIBRARIES":
        return os.path.join(base, name + ".a")
    return os.path.join(base, name)


def imported_jars(module):
    return [os.path.join(module["dir"], jar) for jar in module["props"].get("jars", [])] if module["type"] == "java_import" else []


def import_jars(module, jar):
    os.makedirs(os.path.dirname(jar), exist_ok=True)
    with zipfile.ZipFile(jar, "w") as z:
        for imported in imported_jars(module):
            if not os.path.isfile(os.path.join(TOP, imported)):
                return f"error: {imported} not found"
            with zipfile.ZipFile(os.path.join(TOP, imported)) as source:
                for entry in source.infolist():
                    if entry.filename not in z.namelist():
                        z.writestr(entry, source.read(entry))
    return None


def installed_of(name, module, machine=None):
    cls = CLASSES[module["type"]]
    if is_host(module, machine):
        if cls == "NATIVE_TESTS":
            return [os.path.join("out", "host", "linux-x86", "nativetest64", name, name)]
        return [os.path.join("out", "host", "linux-x86", "framework" if module["type"] in JAVA_TYPES else "bin", os.path.basename(output_of(name, module, machine)))]
    product = os.path.relpath(PRODUCT_OUT, TOP)
    if cls == "APPS":
        return [os.path.join(product, "system", "app", name, name + ".apk")]
    if cls == "JAVA_LIBRARIES":
        return [os.path.join(product, "system", "framework", name + ".jar")]
    if cls == "SHARED_LIBRARIES":
        return [os.path.join(product, "system", "lib64", name + ".so")]
    if cls == "NATIVE_TESTS":
        # A test installs under data/nativetest64 and its payload under testcases/<arch> (the machine's arch here).
        arch = "arm64" if platform.machine() in ("aarch64", "arm64") else platform.machine()
        return [os.path.join(product, "data", "nativetest64", name, name), os.path.join(product, "testcases", name, arch, name)]
    if cls == "EXECUTABLES":
        return [os.path.join(product, "system", "bin", name)]
    if cls == "ETC":
        return [os.path.join(product, "system", "apex", name + ".apex")]
    return []


def write_json(path, data, indent):
    os.makedirs(os.path.dirname(path), exist_ok=True)
    tmp = path + ".tmp"
    with open(tmp, "w", encoding="utf-8") as f:
        json.dump(data, f, indent=indent, sort_keys=True)
        f.write("\n")
    os.replace(tmp, path)


def analyze(modules):
    """Soong's analysis: writes the module-info and graph files computed from the Android.bp files."""
    known = [m for m in modules.values() if m["type"] in CLASSES]
    print(f"[ 50% 1/2] analyzing Android.bp files ({len(known)} modules)", flush=True)
    info, java_deps, cc_modules = {}, {}, {}
    for name, module in sorted(modules.items()):
        if module["type"] not in CLASSES:
            continue
        props, deps = module["props"], deps_of(module)
        for dep in deps:
            if dep not in modules:
                raise BpError(f"{module['dir']}/Android.bp: module {name!r} depends on undefined module {dep!r}")
        srcs = srcs_of(module)
        is_test = module["type"] in ("java_test", "java_test_host", "android_test", "cc_test")
        info[name] = {
            "class": [CLASSES[module["type"]]], "path": [module["dir"]], "tags": ["optional"],
            "installed": [f for machine in machines(module) for f in installed_of(name, module, machine)], "compatibility_suites": props.get("test_suites", []),
            "auto_test_config": [True] if is_test else [], "module_name": name, "test_config": [],
            "dependencies": deps, "shared_libs": props.get("shared_libs", []), "system_shared_libs": [],
            "srcs": srcs, "srcjars": [],
            "classes_jar": [output_of(name, module)] if module["type"] in JAVA_TYPES else [],
            "test_mainline_modules": [], "is_unit_test": "true" if is_test and "HOST" in machines(module) else "",
            "test_options_tags": [], "data": [], "runtime_dependencies": [], "static_dependencies": props.get("static_libs", []),
            "data_dependencies": [], "supported_variants": machines(module),
            "host_dependencies": [], "target_dependencies": [],
        }
        if module["type"] in JAVA_TYPES:
            java_deps[name] = {
                "module_type": module["type"], "class": [CLASSES[module["type"]]], "path": [module["dir"]],
                "dependencies": deps, "srcs": srcs, "srcjars": [],
                "jars": [] if module["type"] == "java_import" else [output_of(name, module)], "imported_jars": imported_jars(module),
                "jarjar_rules": [], "static_libs": props.get("static_libs", []), "libs": props.get("libs", []),
                "installed": info[name]["installed"],
                "resource_dirs": [os.path.join(module["dir"], d) for d in props.get("resource_dirs", [])],
                "asset_dirs": [os.path.join(module["dir"], d) for d in props.get("asset_dirs", [])],
                "manifest": os.path.join(module["dir"], props["manifest"]) if "manifest" in props else None,
            }
        elif module["type"] in CC_TYPES:
            include_dirs = [os.path.join(module["dir"], d) for d in props.get("local_include_dirs", [])]
            cc_modules[name] = {
                "module_name": name, "path": [module["dir"]], "srcs": srcs,
                "local_common_flags": {"flag": props.get("cflags", []), "header_search_path": include_dirs},
                "local_c_flags": {"flag": props.get("conlyflags", [])},
                "local_cpp_flags": {"flag": props.get("cppflags", [])},
            }
    write_json(os.path.join(PRODUCT_OUT, "module-info.json"), info, 1)
    write_json(os.path.join(SOONG_OUT, "module_bp_java_deps.json"), java_deps, "\t")
    # The checkout's clang: Debian's clang-19 (it takes the clang-only flags that the IDE adds; gcc refuses them).
    write_json(os.path.join(SOONG_OUT, "module_bp_cc_deps.json"),
               {"clang": shutil.which("clang-19") or "clang-19", "clang++": shutil.which("clang++-19") or "clang++-19", "modules": cc_modules}, "\t")
    print("[100% 2/2] writing module-info.json and the Soong graph", flush=True)


def build_order(modules, targets):
    """The (module, machine) steps that build `targets`, (module, machine) pairs, after what they depend on (in the same
    variant where a dependency has it)."""
    order, seen = [], set()

    def visit(name, machine, chain):
        if name in chain:
            raise BpError("dependency cycle: " + " -> ".join(chain + [name]))
        if (name, machine) in seen:
            return
        for dep in deps_of(modules[name]) + apex_contents(modules, modules[name]):
            visit(dep, machine if machine in machines(modules[dep]) else machines(modules[dep])[0], chain + [name])
        seen.add((name, machine))
        order.append((name, machine))

    for name, machine in targets:
        visit(name, machine, [])
    return order


def compile_java(name, module, modules, jar):
    srcs = [s for s in srcs_of(module) if s.endswith(".java")]
    classpath = [os.path.join(TOP, output_of(d, modules[d])) for d in deps_of(module) if modules[d]["type"] in JAVA_TYPES]
    with tempfile.TemporaryDirectory() as classes:
        if srcs:
            cmd = ["javac", "-d", classes, "-encoding", "UTF-8"]
            if classpath:
                cmd += ["-cp", os.pathsep.join(classpath)]
            result = subprocess.run(cmd + srcs, cwd=TOP, capture_output=True, text=True)
            output = result.stdout + result.stderr
            if result.returncode != 0:
                return output
        os.makedirs(os.path.dirname(jar), exist_ok=True)
        with zipfile.ZipFile(jar, "w") as z:
            for root, _, files in os.walk(classes):
                for f in files:
                    full = os.path.join(root, f)
                    z.write(full, os.path.relpath(full, classes))
            # An app's APK carries its manifest (as text; aapt's would be binary XML).
            if CLASSES[module["type"]] == "APPS" and "manifest" in module["props"]:
                z.write(os.path.join(TOP, module["dir"], module["props"]["manifest"]), "AndroidManifest.xml")
    return None


def compile_cc(name, module, out):
    srcs = srcs_of(module)
    if not srcs:
        return f"error: module {name!r} has no srcs"
    cls = CLASSES[module["type"]]
    compiler = "c++" if any(s.endswith((".cc", ".cpp", ".cxx")) for s in srcs) else "cc"
    # Debug info names the sources under the build servers' top, /b/f/w, which the debugger's source map takes back to TOP.
    flags = ["-g", "-fdebug-prefix-map=" + TOP + "=/b/f/w"] + module["props"].get("cflags", []) + ["-I" + os.path.join(module["dir"], d) for d in module["props"].get("local_include_dirs", [])]
    os.makedirs(os.path.dirname(out), exist_ok=True)
    if cls == "STATIC_LIBRARIES":
        cmd = [compiler, "-c"] + flags + srcs + ["-o", out]
        if len(srcs) > 1:
            cmd = [compiler, "-c"] + flags + srcs[:1] + ["-o", out]
    elif cls == "SHARED_LIBRARIES":
        cmd = [compiler, "-shared", "-fPIC"] + flags + srcs + ["-o", out]
    else:
        cmd = [compiler] + flags + srcs + ["-o", out]
    result = subprocess.run(cmd, cwd=TOP, capture_output=True, text=True)
    return (result.stdout + result.stderr) if result.returncode != 0 else None


APEX_CONTENTS = {"binaries": "bin", "native_shared_libs": "lib64", "java_libs": "javalib"}


def apex_contents(modules, module):
    """The modules that an apex module packs and this m builds."""
    if module["type"] != "apex":
        return []
    return [n for key in APEX_CONTENTS for n in module["props"].get(key, []) if n in modules and modules[n]["type"] in CLASSES]


def build_apex(name, module, modules, out):
    manifest = os.path.join(TOP, module["dir"], module["props"].get("manifest", "apex_manifest.json"))
    if not os.path.isfile(manifest):
        return f"error: {module['dir']}/Android.bp: module {name!r}: manifest {os.path.relpath(manifest, TOP)} does not exist"
    os.makedirs(os.path.dirname(out), exist_ok=True)
    with zipfile.ZipFile(out, "w") as z:
        z.write(manifest, "apex_manifest.json")
        for key, folder in APEX_CONTENTS.items():
            for content in module["props"].get(key, []):
                if content not in modules:
                    return f"error: {module['dir']}/Android.bp: module {name!r} depends on undefined module {content!r}"
                if modules[content]["type"] in CLASSES:
                    built = os.path.join(TOP, output_of(content, modules[content]))
                    z.write(built, os.path.join(folder, os.path.basename(built)))
    return None


def build(modules, targets):
    order = build_order(modules, targets)
    total = len(order)
    failed = []
    for i, (name, machine) in enumerate(order, 1):
        module = modules[name]
        out = os.path.join(TOP, output_of(name, module, machine))
        print(f"[{100 * i // total:3d}% {i}/{total}] //{module['dir']}:{name} {module['type']} {os.path.relpath(out, TOP)}", flush=True)
        time.sleep(MODULE_SECONDS)
        if module["type"] == "java_import":
            error = import_jars(module, out)
        elif module["type"] == "apex":
            error = build_apex(name, module, modules, out)
        elif module["type"] in JAVA_TYPES:
            error = compile_java(name, module, modules, out)
        else:
            error = compile_cc(name, module, out)
        if error is not None:
            print(f"FAILED: {os.path.relpath(out, TOP)}", flush=True)
            print(error.rstrip(), flush=True)
            failed.append(name)
            break
        for installed in installed_of(name, module, machine):
            dest = os.path.join(TOP, installed)
            os.makedirs(os.path.dirname(dest), exist_ok=True)
            shutil.copy(out, dest)
            # A device file of a native module also has its unstripped copy under symbols/<device path>.
            if module["type"] in CC_TYPES and dest.startswith(PRODUCT_OUT + os.sep):
                symbols = os.path.join(PRODUCT_OUT, "symbols", os.path.relpath(dest, PRODUCT_OUT))
                os.makedirs(os.path.dirname(symbols), exist_ok=True)
                shutil.copyfile(out, symbols)
    return failed


def lock_out_dir():
    """Holds out/.lock until this run ends, waiting while another run on the same out folder holds it."""
    os.makedirs(os.path.join(TOP, "out"), exist_ok=True)
    lock = open(os.path.join(TOP, "out", ".lock"), "w")
    try:
        fcntl.flock(lock, fcntl.LOCK_EX | fcntl.LOCK_NB)
    except BlockingIOError:
        print("Waiting for another build in this out folder to finish...", flush=True)
        fcntl.flock(lock, fcntl.LOCK_EX)
    return lock


def variant_goal(target, modules):
    """The module and machine of a variant goal, `<module>-target` (its device variant) or `<module>-host`, as debugging a
    test builds; None for a variant that the module does not have."""
    base, _, suffix = target.rpartition("-")
    machine = {"target": "DEVICE", "host": "HOST"}.get(suffix)
    return (base, machine) if base in modules and modules[base]["type"] in CLASSES and machine in machines(modules[base]) else None


def main(argv):
    start = time.time()
    lock = lock_out_dir()
    targets = [a for a in argv if not a.startswith("-")] or ["droid"]
    try:
        if targets == ["clean"]:
            shutil.rmtree(os.path.join(TOP, "out"), ignore_errors=True)
            print("Entire build directory removed.", flush=True)
            return finish(start, True)
        if targets == ["installclean"]:
            for sub in ("system", "data", "vendor"):
                shutil.rmtree(os.path.join(PRODUCT_OUT, sub), ignore_errors=True)
            print("Deleted images and staging directories.", flush=True)
            return finish(start, True)
        modules = read_modules()
        analyze(modules)
        wanted = []
        for target in targets:
            if target in ("nothing",) or target.startswith("out/") or target.startswith(os.path.relpath(PRODUCT_OUT, TOP)):
                continue
            if target in ("droid", "sync"):
                wanted += sorted((n, machine) for n, m in modules.items() if m["type"] in CLASSES for machine in machines(m))
            elif target in modules and modules[target]["type"] in CLASSES:
                wanted += [(target, machine) for machine in machines(modules[target])]
            elif variant_goal(target, modules):
                wanted.append(variant_goal(target, modules))
            else:
                print(f"error: ninja: unknown target '{target}'", flush=True)
                return finish(start, False)
        failed = build(modules, wanted) if wanted else []
        return finish(start, not failed)
    except BpError as e:
        print(f"error: {e}", flush=True)
        return finish(start, False)


def finish(start, ok):
    elapsed = int(time.time() - start)
    stamp = f"{elapsed // 60:02d}:{elapsed % 60:02d} (mm:ss)"
    if ok:
        print(f"\n#### build completed successfully ({stamp}) ####\n", flush=True)
        return 0
    print(f"\n#### failed to build some targets ({stamp}) ####\n", flush=True)
    return 1


if __name__ == "__main__":
    sys.exit(main(sys.argv[1:]))
