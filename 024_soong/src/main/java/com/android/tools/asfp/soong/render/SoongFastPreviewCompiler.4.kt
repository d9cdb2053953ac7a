package com.android.tools.asfp.soong.render

import com.android.tools.asfp.soong.lastModifiedMillisOrNull
import java.nio.file.Files
import java.nio.file.Path

object SoongFastPreviewCompiler {

  /**
   * Looks for resources newly added under transitive resource dirs (dirs not owned by
   * [unitsToCompile]) that [compilerOutput] refers to. If any is found, returns a
   * [FastCompileResult.NeedsFullBuild] naming the owning modules and the plan module.
   */
  private fun promoteTransitiveNewResourceIfReferenced(
    normTop: Path,
    plan: RenderPlan,
    unitsToCompile: List<RenderSourceUnit>,
    existingPoolRJars: List<Path>,
    compilerOutput: String,
  ): FastCompileResult.NeedsFullBuild? {
    if (existingPoolRJars.isEmpty()) return null
    // Files edited after the newest pool R jar are considered new.
    val baselineMtime =
      existingPoolRJars.maxOfOrNull { lastModifiedMillisOrNull(it) ?: 0L } ?: 0L
    // Without a usable baseline (every pool jar's mtime unreadable), nothing can count as new, so
    // the check is skipped.
    if (baselineMtime <= 0L) return null

    val unitDirs =
      unitsToCompile.flatMap { it.resourceDirs }.map { resolve(normTop, it) }.toSet()
    val transitiveDirs =
      plan.resourceDirs
        .map { resolve(normTop, it) }
        .filter { !unitDirs.contains(it) && Files.isDirectory(it) }

    val editedFilesByDir = LinkedHashMap<Path, MutableList<Path>>()
    for (dir in transitiveDirs) {
      val files =
        runCatching {
            Files.walk(dir).use { stream ->
              stream
                .filter {
                  // Strictly newer than the newest pool R jar. A file whose mtime can't be read
                  // counts as 0, so it is never treated as new.
                  Files.isRegularFile(it) && (lastModifiedMillisOrNull(it) ?: 0L) > baselineMtime
                }
                .toList()
            }
          }
          .getOrDefault(emptyList())
      if (files.isNotEmpty()) {
        editedFilesByDir[dir] = files.toMutableList()
      }
    }
    val allEditedFiles = editedFilesByDir.values.flatten()
    if (allEditedFiles.isEmpty()) return null

    val newRes = ResourceDirRJarSynthesizer.findNewResources(allEditedFiles, existingPoolRJars)
    if (newRes.isEmpty()) return null

    // Entries are "<type>/<name>"; keep those the compiler output mentions.
    val matched =
      newRes.filter { entry ->
        val resType = entry.substringBefore('/')
        val symbolName = entry.substringAfter('/')
        // An entry such as "string/" has an empty name, and an empty pattern would match almost
        // any output.
        if (symbolName.isBlank()) {
          false
        } else {
          val escSymbol = Regex.escape(symbolName)
          val escType = Regex.escape(resType)
          // Matches both source form and binary form, e.g. "R.drawable.icon" or "R$drawable.icon".
          val rDotPattern = Regex("\\bR(?:\\.|\\\$)" + escType + "\\." + escSymbol + "\\b")
          if (rDotPattern.containsMatchIn(compilerOutput)) {
            true
          } else {
            val unresolvedRefPattern =
              Regex("(?i)\\bunresolved\\s+reference\\b[^\\r\\n]*\\b" + escSymbol + "\\b")
            if (unresolvedRefPattern.containsMatchIn(compilerOutput)) {
              true
            } else {
              val javacSymbolPattern = Regex("symbol:\\s+variable\\s+" + escSymbol + "\\b")
              javacSymbolPattern.containsMatchIn(compilerOutput)
            }
          }
        }
      }
    if (matched.isEmpty()) return null

    val ownerGoals = ArrayList<String>()
    for (dir in editedFilesByDir.keys) {
      // Owner keys may be absolute, relative to the top, or in another form that resolves to the
      // same dir, so each lookup is tried in turn.
      val owner =
        plan.resourceDirOwners[dir]
          ?: plan.resourceDirOwners[normTop.relativize(dir)]
          ?: plan.resourceDirOwners.entries.firstOrNull { resolve(normTop, it.key) == dir }?.value
      if (owner != null) {
        ownerGoals.add(owner)
      }
    }
    // The plan module is always a goal, added after the owners; distinct() keeps first-seen order.
    ownerGoals.add(plan.module)
    val distinctGoals = ownerGoals.distinct()
    return FastCompileResult.NeedsFullBuild(
      distinctGoals,
      "NEW_RESOURCE: added " +
        matched.joinToString(", ") +
        "; a Soong build (m " +
        distinctGoals.joinToString(" ") +
        ") is needed to generate R ids.",
      NeedsFullBuildKind.NEW_RESOURCE,
    )
  }

  fun resolveBootClasspath(buildTop: Path, plan: RenderPlan): ResolvedBootClasspath {
    val normTop = buildTop.toAbsolutePath().normalize()
    val bootClasspath = LinkedHashSet<Path>()
    val missingRequired = LinkedHashSet<String>()
    var resolvedProvidesAndroidApi = false
    var needsAndroidJarFallback = false

    // Jars listed in a module's stages are left for the stage loop below, so they join the
    // classpath only through stage resolution.
    val stagePaths = plan.compileBootModules.flatMap { it.stages.flatten() }.toSet()
    for (bootPath in plan.compileBootJars) {
      if (!stagePaths.contains(bootPath)) {
        val res = resolve(normTop, bootPath)
        if (Files.isRegularFile(res)) {
          bootClasspath.add(res)
          if (jarProvidesAndroidApi(bootPath)) {
            resolvedProvidesAndroidApi = true
          }
        }
      }
    }

    for (entry in plan.compileBootModules) {
      val isPlatformFramework =
        SoongRenderResolver.PLATFORM_FRAMEWORK_BOOT_MODULES.contains(entry.module)
      val moduleProvidesAndroid = entry.allowAndroidJarFallback || isPlatformFramework
      // First stage with at least one existing jar wins.
      val resolvedStage =
        entry.stages.firstNotNullOfOrNull { stage ->
          stage
            .map { resolve(normTop, it) }
            .filter { Files.isRegularFile(it) }
            .takeIf { it.isNotEmpty() }
        }
      if (resolvedStage != null) {
        bootClasspath.addAll(resolvedStage)
        if (moduleProvidesAndroid || resolvedStage.any { jarProvidesAndroidApi(it) }) {
          resolvedProvidesAndroidApi = true
        }
      } else if (isPlatformFramework && entry.required) {
        missingRequired.add(entry.module)
      } else if (entry.allowAndroidJarFallback) {
        needsAndroidJarFallback = true
      } else if (entry.required) {
        missingRequired.add(entry.module)
      }
    }

    // The android.jar fallback is used only when nothing required is missing and no resolved jar
    // supplies the Android API.
    if (
      missingRequired.isEmpty() &&
        !resolvedProvidesAndroidApi &&
        (needsAndroidJarFallback || bootClasspath.isEmpty())
    ) {
      val fallbackAndroidJar = findFallbackAndroidJar(normTop)
      if (fallbackAndroidJar != null) {
        bootClasspath.add(fallbackAndroidJar)
      } else if (needsAndroidJarFallback) {
        plan.compileBootModules
          .filter { it.required && it.allowAndroidJarFallback }
          .forEach { missingRequired.add(it.module) }
      }
    }
    return ResolvedBootClasspath(bootClasspath, missingRequired.toList())
  }

  private fun jarProvidesAndroidApi(path: Path): Boolean {
    val name = path.fileName?.toString() ?: return false
    val parentName = path.parent?.fileName?.toString()
    // An android.jar inside a "core" directory is not counted.
    if (name == "android.jar") {
      return parentName != "core"
    }
    val stem = name.removeSuffix(".jar")
    return SoongRenderResolver.PLATFORM_FRAMEWORK_BOOT_MODULES.contains(stem) ||
      SoongRenderResolver.ANDROID_SDK_STUB_REGEX.matches(stem) ||
      stem == "test_frameworks_core"
  }

  fun compileContract(
    buildTop: Path,
    cacheDir: Path,
    plan: RenderPlan,
    inputs: RenderInputs,
    moduleName: String = plan.module,
  ): CompileContract {
    val normTop = buildTop.toAbsolutePath().normalize()
    val ordered =
      resolveOrderedRJars(
          normTop,
          cacheDir,
          plan,
          inputs,
          plan.sourceUnits,
          FastCompileCancellation.NONE,
        )
        .all(inputs.rClassJars)
    return CompileContract(
      kotlinModuleName(normTop, moduleName, candidatesFor(plan, moduleName)),
      ordered,
    )
  }
}
