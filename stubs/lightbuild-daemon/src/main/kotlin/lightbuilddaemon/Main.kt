// Stand-in for the lightbuild-daemon of a Lightbuild distribution, which the command-line wrapper
// (LumeAndroidCli) starts as `lightbuild-daemon <project root> [--flags] <command> [targets]`.
// It runs this commit's engine: `build` configures each target's module through the Skyframe
// functions and the module's plugins, merges an Android application's manifests and packages them
// (the packaging is a plain stand-in: a zip holding the merged AndroidManifest.xml); `clean` deletes
// the modules' build folders; `resolve` writes the lockfiles. Anything else it reports it cannot do.
// Exit code 0 on success, 1 on a failed build, 2 on an unsupported command.
package lightbuilddaemon

import com.android.tools.lightbuild.android.manifest.ManifestMergerKey
import com.android.tools.lightbuild.android.manifest.ManifestMergerValue
import com.android.tools.lightbuild.internal.api.DefaultProblemReporter
import com.android.tools.lightbuild.internal.api.plugin.SkyframePlugin
import com.android.tools.lightbuild.internal.api.skyframe.ConfiguredModuleKey
import com.android.tools.lightbuild.internal.api.skyframe.ConfiguredModuleValue
import com.android.tools.lightbuild.internal.api.skyframe.CoreSkyframePlugin
import com.android.tools.lightbuild.internal.api.skyframe.SkyFunctionRegistry
import com.android.tools.lightbuild.internal.api.skyframe.SkyframeTraceEvent
import com.android.tools.lightbuild.internal.api.util.LumePaths
import com.android.tools.lightbuild.private_.api.LockfileUpdater
import com.android.tools.lightbuild.private_.api.ResolvedModule
import com.android.tools.lightbuild.private_.api.YamlParser
import com.android.tools.lightbuild.private_.api.plugin.PluginManager
import com.google.devtools.build.lib.events.Event
import com.google.devtools.build.lib.events.ExtendedEventHandler
import com.google.devtools.build.skyframe.SimpleSkyframeEvaluator
import com.google.devtools.build.skyframe.SkyFunction
import com.google.devtools.build.skyframe.SkyFunctionException
import com.google.devtools.build.skyframe.SkyFunctionName
import java.io.File
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import kotlin.system.exitProcess
import org.melrator.android.cli.target.TargetAddressParser

fun main(args: Array<String>) {
  exitProcess(Daemon(args.toList()).run())
}

class Daemon(args: List<String>, private val out: (String) -> Unit = ::println) {
  private val root = File(args.firstOrNull() ?: "").absoluteFile
  private val flags = args.drop(1).filter { it.startsWith("--") }
  private val command = args.drop(1).filterNot { it.startsWith("--") }
  private val reporter = DefaultProblemReporter()

  fun run(): Int {
    if (!File(root, "project.lightbuild.yaml").isFile) return fail("No project.lightbuild.yaml in $root")
    out("Lightbuild daemon: ${command.joinToString(" ")} in $root (${flags.joinToString(" ")})")
    return try {
      when (command.firstOrNull()) {
        "build" -> build(command.drop(1))
        "clean" -> clean(command.drop(1))
        "resolve" -> resolve()
        else -> 2.also { out("error: '${command.firstOrNull() ?: flags.joinToString(" ")}' is not supported by this daemon") }
      }
    } catch (e: SkyFunctionException) {
      fail(e.message ?: e.toString())
    } catch (e: IllegalArgumentException) {
      fail(e.message ?: e.toString())
    }
  }

  private fun fail(message: String): Int {
    out("error: $message")
    out("BUILD FAILED")
    return 1
  }

  private fun modules(): List<String> = YamlParser.parseProject(File(root, "project.lightbuild.yaml"), reporter).first.modules

  private fun modulePathOf(target: String): String =
    LumePaths.normalizeModuleName(TargetAddressParser.parse(target).modulePath.replace('/', ':'))

  private fun build(targets: List<String>): Int {
    if (targets.isEmpty()) return fail("No target to build")
    val pluginManager = PluginManager(root.toPath(), javaClass.classLoader, emptyList(), reporter)
    val functions = HashMap<SkyFunctionName, SkyFunction>()
    val registry = object : SkyFunctionRegistry {
      override fun register(functionName: SkyFunctionName, function: SkyFunction) {
        functions.putIfAbsent(functionName, function)
      }
    }
    CoreSkyframePlugin(root, pluginManager).registerFunctions(registry)
    val evaluator = SimpleSkyframeEvaluator(functions, object : ExtendedEventHandler {
      override fun handle(event: Event) = out("${event.kind.name.lowercase()}: ${event.message}")

      override fun post(obj: ExtendedEventHandler.Postable) {
        if (obj is SkyframeTraceEvent.Executing) out("> ${obj.description}")
      }
    })
    for (target in targets) {
      val modulePath = modulePathOf(target)
      if (modulePath !in modules().map { LumePaths.normalizeModuleName(it) }) return fail("Unknown module '$modulePath' in target '$target'")
      out("> Configuring $modulePath")
      val module = evaluator.evaluate(ConfiguredModuleKey(modulePath)) as ConfiguredModuleValue
      val resolved = module.moduleBuildConfig.resolvedModule as ResolvedModule
      resolved.appliedPlugins.mapNotNull { it.plugin as? SkyframePlugin }.forEach { it.registerFunctions(registry) }
      if (module.platform != "android" || module.type != "application") {
        return fail("Target '$target' is a ${module.platform} ${module.type} module; this daemon only packages Android applications")
      }
      val merged = evaluator.evaluate(ManifestMergerKey(modulePath)) as ManifestMergerValue
      val apk = resolved.resolvedTargets.first { it.targetName == "main" }.absoluteOutputFile!!.toFile()
      apk.parentFile.mkdirs()
      ZipOutputStream(apk.outputStream()).use { zip ->
        zip.putNextEntry(ZipEntry("AndroidManifest.xml"))
        zip.write(merged.mergedManifestFile.readBytes())
        zip.closeEntry()
      }
      out("> Packaged ${apk.relativeTo(root).invariantSeparatorsPath}")
    }
    out("BUILD SUCCESSFUL")
    return 0
  }

  private fun clean(targets: List<String>): Int {
    val paths = if (targets.isEmpty()) modules() else targets.map { modulePathOf(it) }
    paths.forEach { File(root, LumePaths.toFileSystemPath(it) + "/build").deleteRecursively().also { _ -> out("> Cleaned $it") } }
    out("BUILD SUCCESSFUL")
    return 0
  }

  /** The modules, each after the project modules its `dependencies` name (":lib"), whose lockfiles it merges. */
  private fun modulesInDependencyOrder(): List<String> {
    val byName = modules().associateBy { LumePaths.normalizeModuleName(it) }
    val ordered = LinkedHashSet<String>()
    fun visit(module: String, path: Set<String>) {
      if (module in ordered || module in path) return
      val raw = YamlParser.parseModule(File(root, LumePaths.toFileSystemPath(module)).resolve("lightbuild.yaml"), reporter)?.second
      (raw?.get("dependencies") as? Map<*, *>).orEmpty().values.flatMap { (it as? List<*>).orEmpty() }.filterIsInstance<String>()
        .filter { it.startsWith(":") }.mapNotNull { byName[LumePaths.normalizeModuleName(it)] }.forEach { visit(it, path + module) }
      ordered += module
    }
    byName.values.forEach { visit(it, emptySet()) }
    return ordered.toList()
  }

  private fun resolve(): Int {
    val context = LockfileUpdater.createResolutionContext(root, reporter)
    for (module in modulesInDependencyOrder()) {
      val result = LockfileUpdater.updateLockfile(File(root, LumePaths.toFileSystemPath(module)), context, validateSchema = true)
      out("> $module: $result")
    }
    reporter.problems.forEach { (severity, message) -> out("${severity.name.lowercase()}: $message") }
    return if (reporter.hasErrors) fail("Dependency resolution failed") else 0.also { out("BUILD SUCCESSFUL") }
  }
}
