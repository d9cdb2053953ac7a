# Stand-in for a platform checkout's `atest` (a host program that cannot be had). Run by the `atest` function of
# build/envsetup.sh after `lunch`. It builds the test module named by the run target with build/soong/standin_m.py,
# runs the test classes of its jar on the host (build/soong/atest/TestRunner.java), or a cc_test's binary (with
# --gtest_filter for a class and methods: on the host, or pushed to the device with build/soong/bin/adb and run there;
# its gtest `[       OK ]` and `[  FAILED  ]` lines are the results), and reports each test and the summary in atest's
# output form; the exit code is 0 only when every test ran and passed.
# Run target: <module>[:<class>[#<method>[,<method>...]]]; flags: --host, --serial=<serial> or -s <serial>; others
# are accepted and ignored, and what follows `--` goes to Trade Federation (of which --abi is read).
# With --collect-tests-only (how the debugger prepares a cc_test: `--collect-tests-only --disable-teardown -it -s <serial>
# -- --abi <abi>`), a cc_test's binary is pushed to /data/local/tmp/<module>/<module> and left there, its tests are
# listed (--gtest_list_tests) and counted, not run, and the results folder's log/ holds what Trade Federation logs:
# `<abi> <module>/module-configuration_0.xml` (its GTest test object) and host_log_0.txt ("I/GTest: Running gtest
# <binary>").
import os
import subprocess
import sys
import tempfile
import zipfile

sys.path.insert(0, os.path.dirname(os.path.abspath(__file__)))
import standin_m  # noqa: E402

TOP = standin_m.TOP
MODULES = {}
TEST_TYPES = {"java_test", "java_test_host", "cc_test"}
ADB = os.path.join(os.path.dirname(os.path.abspath(__file__)), "bin", "adb")


def parse(argv):
    """Run targets, serial, --host, --collect-tests-only, and the Trade Federation options after `--` (e.g. --abi)."""
    targets, serial, host, collect, tradefed, i = [], None, False, False, [], 0
    while i < len(argv):
        arg = argv[i]
        if arg == "--":
            tradefed = argv[i + 1:]
            break
        if arg == "--host":
            host = True
        elif arg == "--collect-tests-only":
            collect = True
        elif arg.startswith("--serial="):
            serial = arg.split("=", 1)[1]
        elif arg in ("-s", "--serial") and i + 1 < len(argv):
            i += 1
            serial = argv[i]
        elif not arg.startswith("-"):
            targets.append(arg)
        i += 1
    abi = tradefed[tradefed.index("--abi") + 1] if "--abi" in tradefed[:-1] else "arm64-v8a"
    return targets, serial, host, collect, abi


def split_target(target):
    module, _, rest = target.partition(":")
    cls, _, methods = rest.partition("#")
    return module, cls or None, [m for m in methods.split(",") if m] or None


def java_classpath(name, modules, seen=None):
    seen = seen if seen is not None else set()
    if name in seen:
        return []
    seen.add(name)
    module = modules[name]
    jars = [os.path.join(TOP, standin_m.output_of(name, module))]
    for dep in standin_m.deps_of(module):
        if modules[dep]["type"] in standin_m.JAVA_TYPES:
            jars += java_classpath(dep, modules, seen)
    return jars


def runner_dir():
    source = os.path.join(TOP, "build", "soong", "atest", "TestRunner.java")
    out = os.path.join(TOP, "out", "host", "linux-x86", "standin-atest")
    compiled = os.path.join(out, "TestRunner.class")
    if not os.path.exists(compiled) or os.path.getmtime(compiled) < os.path.getmtime(source):
        os.makedirs(out, exist_ok=True)
        subprocess.run(["javac", "-d", out, source], check=True)
    return out


def test_classes(jar, cls):
    with zipfile.ZipFile(jar) as z:
        names = [n[:-6].replace("/", ".") for n in z.namelist() if n.endswith(".class") and "$" not in n]
    if cls:
        return [n for n in names if n == cls or n.rsplit(".", 1)[-1] == cls]
    return sorted(n for n in names if n.endswith("Test") or n.endswith("Tests"))


def run_machine(module, on_host):
    """The variant of [module] that a run uses: its host variant on the host where it has one, else its first."""
    machines = standin_m.machines(MODULES[module])
    return "HOST" if on_host and "HOST" in machines else machines[0]


def gtest_rows(module, cls, methods, serial, collect=False):
    """Runs a cc_test's binary (on the device [serial] when given) and reads its gtest result lines; with [collect], lists
    its tests (a binary that ignores --gtest_list_tests runs them, and its `[ RUN      ]` lines name them)."""
    binary = os.path.join(TOP, standin_m.output_of(module, MODULES[module], run_machine(module, not serial)))
    args = ["--gtest_list_tests"] if collect else []
    if cls:
        args.append("--gtest_filter=" + ":".join(f"{cls}.{m}" for m in methods) if methods else f"--gtest_filter={cls}.*")
    if serial:
        remote = f"/data/local/tmp/{module}/{module}"
        for step in (["shell", f"mkdir -p /data/local/tmp/{module}"], ["push", binary, remote], ["shell", f"chmod 755 {remote}"]):
            subprocess.run([ADB, "-s", serial] + step, check=True, capture_output=True)
        result = subprocess.run([ADB, "-s", serial, "shell", " ".join([remote] + args)], capture_output=True, text=True)
    else:
        result = subprocess.run([binary] + args, cwd=TOP, capture_output=True, text=True)
    if collect:
        suite, rows = "", []
        for line in result.stdout.splitlines():
            if line.startswith("[ RUN      ] "):
                rows.append((line[13:].strip(), "COLLECTED", "0", ""))
            elif line.startswith("  ") and suite:
                rows.append((suite + line.strip(), "COLLECTED", "0", ""))
            elif line.endswith(".") and not line.startswith("["):
                suite = line
        return rows
    rows, lines = [], []
    for line in result.stdout.splitlines():
        for status, mark in (("PASSED", "[       OK ] "), ("FAILED", "[  FAILED  ] ")):
            if line.startswith(mark) and "(" in line:
                name, _, ms = line[len(mark):].partition(" (")
                rows.append((name, status, ms.split(" ")[0], "\\n".join(lines)))
                lines = []
                break
        else:
            if not line.startswith("["):
                lines.append(line)
    return rows


def write_collection_logs(logs, collected, abi, serial):
    """Trade Federation's logs of a collection: each module's configuration and the host log naming its binary."""
    host_log = []
    for module, rows in collected:
        folder = os.path.join(logs, "log", f"{abi} {module}")
        os.makedirs(folder, exist_ok=True)
        binary = f"/data/local/tmp/{module}/{module}" if serial else os.path.join(TOP, standin_m.output_of(module, MODULES[module], run_machine(module, True)))
        with open(os.path.join(folder, "module-configuration_0.xml"), "w") as f:
            f.write(f"""<configuration description="Runs {module}.">
  <test class="com.android.tradefed.testtype.GTest">
    <option name="native-test-device-path" value="/data/local/tmp" />
    <option name="module-name" value="{module}" />
  </test>
</configuration>
""")
        host_log.append(f"I/GTest: Running gtest {binary} ({len(rows)} tests collected)")
    with open(os.path.join(logs, "log", "host_log_0.txt"), "w") as f:
        f.write("\n".join(host_log) + "\n")


def main(argv):
    targets, serial, host, collect, abi = parse(argv)
    if not targets:
        print("atest: no test target given", flush=True)
        return 2
    modules = standin_m.read_modules()
    MODULES.update(modules)
    standin_m.analyze(modules)
    runs = []
    for target in targets:
        module, cls, methods = split_target(target)
        if module not in modules or modules[module]["type"] not in TEST_TYPES:
            print(f"Cannot find modules: {module}", flush=True)
            return 1
        if collect and modules[module]["type"] != "cc_test":
            print(f"{module}: --collect-tests-only collects cc_test modules only", flush=True)
            return 1
        if modules[module]["type"] != "cc_test" and not host and (serial or not standin_m.is_host(modules[module])):
            print(f"{module}: device tests need a device; this checkout runs host tests only (use --host)", flush=True)
            return 1
        runs.append((module, cls, methods))
    print("Building Dependencies...", flush=True)
    if standin_m.build(modules, sorted({(r[0], run_machine(r[0], host or not serial)) for r in runs})):
        print("Build failed, not running tests.", flush=True)
        return 1
    print("\nRunning Tests...", flush=True)
    summary, results, failed_total, ran_total, collected = [], [], 0, 0, []
    for module, cls, methods in runs:
        if modules[module]["type"] == "cc_test":
            rows = gtest_rows(module, cls, methods, None if host else serial, collect)
        else:
            jar_path = os.path.join(TOP, standin_m.output_of(module, modules[module]))
            classes = test_classes(jar_path, cls)
            if not classes:
                print(f"{module}: no test class {cls or ''} found", flush=True)
                return 1
            args = []
            for name in classes:
                args += [name, ",".join(methods) if methods else "-"]
            classpath = os.pathsep.join([runner_dir()] + java_classpath(module, modules))
            result = subprocess.run(["java", "-cp", classpath, "TestRunner"] + args, cwd=TOP, capture_output=True, text=True)
            rows = [line.split("\t", 3) for line in result.stdout.splitlines() if line.count("\t") >= 3]
            if result.returncode != 0:
                print(result.stdout + result.stderr, flush=True)
                return 1
        print(f"\n{module} ({len(rows)} Test{'s' if len(rows) != 1 else ''})", flush=True)
        if collect:
            collected.append((module, rows))
            continue
        passed = failed = 0
        for i, (test, status, ms, trace) in enumerate(rows, 1):
            print(f"[{i}/{len(rows)}] {test}: {status} ({ms}ms)", flush=True)
            results.append(f"{test}: {status}")
            if status == "PASSED":
                passed += 1
            else:
                failed += 1
                trace = trace.replace("\\n", "\n").replace("\\t", "\t").replace("\\\\", "\\")
                print(f"\nSTACKTRACE:\n{trace.rstrip()}\n", flush=True)
        ran_total += len(rows)
        failed_total += failed
        summary.append(f"{module}: Passed: {passed}, Failed: {failed}, Ignored: 0, Assumption Failed: 0")
    # The results file the IDE reads back when a run fails (test_result in the folder named by the line below).
    os.makedirs(os.path.join(TOP, "out", "atest_results"), exist_ok=True)
    logs = tempfile.mkdtemp(prefix="atest_", dir=os.path.join(TOP, "out", "atest_results"))
    with open(os.path.join(logs, "test_result"), "w") as f:
        f.write("\n".join(results + summary) + "\n")
    if collect:
        write_collection_logs(logs, collected, abi, None if host else serial)
    print(f"\nAtest results and logs directory: {logs}", flush=True)
    if collect:
        return 0
    print("\nSummary\n-------", flush=True)
    for line in summary:
        print(line, flush=True)
    if ran_total == 0:
        print("\nNo tests ran.", flush=True)
        return 1
    if failed_total:
        print(f"\n{failed_total} test{'s' if failed_total != 1 else ''} failed", flush=True)
        return 1
    print("\nAll tests passed!", flush=True)
    return 0


if __name__ == "__main__":
    sys.exit(main(sys.argv[1:]))
