/*
 * Collects the dependencies and plugins that a new-project or new-module template asks for and
 * writes template files into a Lightbuild layout, producing project.lightbuild.yaml and per-module
 * lightbuild.yaml files instead of editing Gradle scripts. File operations (save, append,
 * mergeXml, copy, open) first pass through redirectPath, which moves module sources under a
 * sibling "<module>-core" directory and a ".core" sub-package. rewriteContent then adjusts package
 * names in Kotlin, Java and XML text to match. The dependency calls only fill in-memory lists.
 * applyChanges must run after rendering, because it reads those lists to generate the YAML, an
 * optional version catalog and local.properties.
 */
package com.android.tools.idea.projectsystem.lightbuild.templates

import com.android.ide.common.gradle.Dependency
import com.android.sdklib.AndroidVersion
import com.android.support.AndroidxNameUtils
import com.android.tools.idea.flags.StudioFlags
import com.android.tools.idea.gradle.repositories.RepositoryUrlManager
import com.android.tools.idea.projectsystem.lightbuild.catalog.LightbuildCatalogWriter
import com.android.tools.idea.templates.recipe.RecipeUtils
import com.android.tools.idea.templates.recipe.RenderingContext
import com.android.tools.idea.templates.recipe.squishEmptyLines
import com.android.tools.idea.templates.resolveDependency
import com.android.tools.idea.wizard.template.ModuleTemplateData
import com.android.tools.idea.wizard.template.ProjectTemplateData
import com.android.tools.idea.wizard.template.RecipeExecutor
import com.android.tools.idea.wizard.template.SourceSetType
import com.android.tools.idea.wizard.template.findResource
import com.android.tools.idea.wizard.template.withoutSkipLines
import com.android.tools.lightbuild.internal.api.LightbuildVersion
import com.android.tools.lightbuild.internal.api.util.LumePaths
import com.android.tools.lightbuild.private_.api.YamlParser
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.LocalFileSystem
import com.intellij.openapi.vfs.VfsUtil
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.psi.XmlElementFactory
import java.io.File
import java.io.IOException
import org.yaml.snakeyaml.DumperOptions
import org.yaml.snakeyaml.Yaml

/**
 * Executor that collects dependencies during recipe rendering and outputs
 * a lightbuild.yaml instead of modifying Gradle files.
 */
class LightbuildRecipeExecutor(private val context: RenderingContext,
                               private val lightbuildVersion: LightbuildVersion) : RecipeExecutor {

  /**
   * Versions at or below this threshold get the older YAML shapes: "//"-prefixed module names, a
   * top-level dependencies block and a scalar kotlin entry.
   */
  private val FIRST_RELEASED = LightbuildVersion.parse("0.0.10-alpha01")
  /**
   * Lightbuild versions at or above this may have a version catalog written, if the feature flag
   * is also on.
   */
  private val VERSION_CATALOG_INTRODUCED = LightbuildVersion.parse("0.0.20-alpha03")

  private val project: Project get() = context.project
  private val projectTemplateData: ProjectTemplateData get() = context.projectTemplateData
  private val moduleTemplateData: ModuleTemplateData? get() = context.moduleTemplateData

  /**
   * Lazy so that RepositoryUrlManager.get() runs only once a versioned dependency actually needs
   * resolving.
   */
  private val repositoryUrlManager: RepositoryUrlManager by lazy {
    RepositoryUrlManager.get()
  }

  /**
   * Entries after resolution, keyed by configuration; this is what
   * generateAppCoreDependenciesBlock turns into YAML.
   */
  private val dependencies = mutableListOf<Pair<String, String>>() // configuration to mavenCoordinate
  /**
   * Plugin ids are kept only so applyChangesImpl can tell whether the template requested anything;
   * they are not written to YAML.
   */
  private val plugins = mutableListOf<String>()

  /**
   * Coordinates before version resolution; applyChangesImpl only checks whether this list is
   * empty.
   */
  private val requestedDependencies = mutableListOf<Pair<String, String>>()
  /**
   * Generated Lightbuild files whose timestamps applyChanges refreshes once everything has been
   * written.
   */
  private val lightbuildFiles = mutableListOf<java.io.File>()

  /**
   * Falls back to the major version of the compile-SDK flag when no module data is present.
   */
  private val lightbuildTargetApi: Int
    get() = moduleTemplateData?.apis?.targetApi?.apiLevel ?: StudioFlags.NPW_COMPILE_SDK_VERSION.get().majorVersion

  private val lightbuildCompileSdkVersion: AndroidVersion
    get() = moduleTemplateData?.apis?.buildApi
      ?: AndroidVersion(StudioFlags.NPW_COMPILE_SDK_VERSION.get())

  /**
   * Defaults to 24 when the template has no module data or no min API.
   */
  private val lightbuildMinApi: Int
    get() = moduleTemplateData?.apis?.minApi?.apiLevel ?: 24

  private fun convertToAndroidX(mavenCoordinate: String): String {
    return AndroidxNameUtils.getVersionedCoordinateMapping(mavenCoordinate)
  }

  /** Normalizes Maven coordinates to match the Androidx and Kotlin mappings. */
  private fun normalizeCoordinate(mavenCoordinate: String): String {
    val dynamicKotlinVersion = context.projectTemplateData.kotlinVersion
    // Maps support-library coordinates to AndroidX first, then replaces every occurrence of the
    // project's Kotlin version string with the fixed "2.3.20", so Kotlin artifacts match the
    // Kotlin version written in project.lightbuild.yaml.
    return convertToAndroidX(mavenCoordinate).replace(dynamicKotlinVersion, "2.3.20")
  }

  override fun addDependency(
    mavenCoordinate: String,
    configuration: String,
    minRev: String?,
    moduleDir: java.io.File?,
    toBase: Boolean,
    sourceSetName: String?
  ) {
    // The normalized coordinate is recorded before resolution so the request counts even if
    // resolution changes it.
    val normalized = normalizeCoordinate(mavenCoordinate)
    requestedDependencies.add(configuration to normalized)
    // A coordinate without a version is stored unchanged; a versioned one is resolved against the
    // repository, honouring minRev.
    val resolvedMavenCoordinate = if (Dependency.parse(normalized).version == null) {
      normalized
    } else {
      resolveDependency(repositoryUrlManager, normalized, minRev)
    }
    dependencies.add(configuration to resolvedMavenCoordinate.toString())
  }

  /**
   * Only the plugin id is recorded; revision and minRev are ignored.
   */
  override fun applyPlugin(plugin: String, revision: String?, minRev: String?) {
    plugins.add(plugin)
  }

  private fun addTargetFile(file: File) {
    // Relative paths are taken against the render output root, matching how save and the other
    // writers resolve paths.
    val targetFile = if (file.isAbsolute) file else File(context.outputRoot, file.path)
    context.targetFiles.add(targetFile)
  }

  private fun redirectPath(file: File): File {
    // Without module data nothing is moved, so project-level templates write exactly where they
    // ask.
    val rootDir = moduleTemplateData?.rootDir ?: return file
    val rootPath = rootDir.absolutePath
    val f = file.absolutePath

    // 1. Redirect java path to kotlin path if using java but aiming for Kotlin
    // e.g. src/main/java -> src/main/kotlin
    val javaSrcPath = "${File.separatorChar}src${File.separatorChar}main${File.separatorChar}java${File.separatorChar}"
    val kotlinSrcPath = "${File.separatorChar}src${File.separatorChar}main${File.separatorChar}kotlin${File.separatorChar}"
    
    var effectivePath = f
    // The java-to-kotlin swap happens first, so the src-prefix check below sees the Kotlin path.
    if (effectivePath.contains(javaSrcPath)) {
        effectivePath = effectivePath.replace(javaSrcPath, kotlinSrcPath)
    }

    // 2. Redirect module path to :app-core module
    // e.g. .../app/src/... -> .../app-core/src/...
    val srcPath = if (rootPath.endsWith(File.separatorChar)) {
      "${rootPath}src${File.separatorChar}"
    } else {
      "$rootPath${File.separatorChar}src${File.separatorChar}"
    }
    
    // Example: rootDir /p/app and /p/app/src/main/java/com/ex/app/Main.kt become
    // /p/app/src/main/kotlin/com/ex/app/Main.kt, then
    // /p/app-core/src/main/kotlin/com/ex/app/core/Main.kt. A resource such as src/main/res/x.xml
    // only moves to /p/app-core/src/main/res/x.xml.
    if (effectivePath.startsWith(srcPath)) {
      val newRootPath = "$rootPath-core"
      val newSrcPath = if (newRootPath.endsWith(File.separatorChar)) {
        "${newRootPath}src${File.separatorChar}"
      } else {
        "$newRootPath${File.separatorChar}src${File.separatorChar}"
      }
      var relativeSrcPath = effectivePath.substring(srcPath.length)
      
      val packageName = moduleTemplateData?.packageName
      val sourceSets = listOf("main", "test", "androidTest")
      // Only code under the main, test or androidTest source sets gets the package directory
      // rewrite; resources and other files just change module.
      val isSourceFile = sourceSets.any { 
        relativeSrcPath.startsWith("$it${File.separatorChar}kotlin${File.separatorChar}") || 
        relativeSrcPath.startsWith("$it${File.separatorChar}java${File.separatorChar}") 
      }
      
      if (packageName != null && isSourceFile) {
        val packageDir = packageName.replace('.', File.separatorChar)
        // The first occurrence of the package directory and any later ones are all replaced, since
        // String.replace rewrites every match.
        if (relativeSrcPath.contains(packageDir)) {
          val newPackageDir = "$packageDir${File.separatorChar}core"
          relativeSrcPath = relativeSrcPath.replace(packageDir, newPackageDir)
        }
      }
      return File(newSrcPath + relativeSrcPath)
    }
    
    // Paths outside the module's src directory still keep the java -> kotlin redirection
    if (effectivePath != f) {
        return File(effectivePath)
    }

    return file
  }

  private fun rewriteContent(content: String): String {
    // Example with package com.ex.app: "package com.ex.app" becomes "package com.ex.app.core",
    // "import com.ex.app.ui.X" becomes "import com.ex.app.core.ui.X", and manifest
    // package="com.ex.app" becomes package="com.ex.app.core". This keeps file contents in line
    // with the directories that redirectPath moved.
    val packageName = moduleTemplateData?.packageName ?: return content
    return content
      .replace("assertEquals(\"${packageName}\"", "assertEquals(\"${packageName}.core.test\"")
      .replace("package $packageName", "package $packageName.core")
      .replace("import $packageName.", "import $packageName.core.")
      .replace("package=\"$packageName\"", "package=\"$packageName.core\"")
  }

  /** In XML files, drops the package prefix from a tools:context value that starts with the package. */
  private fun extractFullyQualifiedNames(to: File, content: String): String {
    val path = to.path
    if (!path.endsWith(".xml")) return content

    // Prefers the application package and falls back to the module package.
    var packageName = projectTemplateData.applicationPackage
    if (packageName == null)
      packageName = moduleTemplateData?.packageName
    val factory = XmlElementFactory.getInstance(project)
    // Parses the whole document as one tag; malformed XML throws here, and both callers catch and
    // ignore that.
    val root = factory.createTagFromText(content)
    val context = root.getAttribute("context", "http://schemas.android.com/tools")?.getValue()
    // Example: package com.ex.app and tools:context "com.ex.app.MainActivity" become
    // ".MainActivity". The substring keeps the leading dot.
    if (packageName != null && context != null && context.startsWith("$packageName.")) {
      val newContext = context.substring(packageName.length)
      root.setAttribute("context", "http://schemas.android.com/tools", newContext);
      // Re-serialising the tag drops any original prolog, so the standard XML declaration is
      // prepended again.
      return "<?xml version=\"1.0\" encoding=\"utf-8\"?>\n" + root.text
    }
    return content
  }

  override fun save(source: String, to: File) {
    // Paths are resolved and redirected before anything is written, so the content and its
    // recorded target both use the moved location.
    val targetFile = if (to.isAbsolute) to else File(context.outputRoot, to.path)
    val redirectedTo = redirectPath(targetFile)
    redirectedTo.parentFile?.mkdirs()
    var content = source.withoutSkipLines
    val path = redirectedTo.path
    val isXml = path.endsWith(".xml")
    if (isXml) {
      try {
        // Runs before rewriteContent, so a tools:context that has already been shortened to ".X"
        // is not given the ".core" rewrite.
        content = extractFullyQualifiedNames(redirectedTo, content)
      } catch (ignored: Exception) {
        // parsing xml failed...
      }
    }
    // Whitespace is normalised only in save; append keeps its source exactly as given.
    content = content.trim().squishEmptyLines()
    if (path.endsWith(".kt")) {
      content = rewriteContent(content)
    } else if (path.endsWith(".java") || isXml) {
      content = rewriteContent(content)
    }
    redirectedTo.writeText(content)
    // Refreshing the VFS makes the newly written file visible to the IDE straight away.
    LocalFileSystem.getInstance().refreshAndFindFileByIoFile(redirectedTo)
    addTargetFile(redirectedTo)
    // These names are collected so applyChanges can touch their timestamps after all generation
    // finishes.
    if (redirectedTo.name == "project.lightbuild.yaml" || redirectedTo.name == "lightbuild.yaml" || redirectedTo.name == "resolved.deps" || redirectedTo.name == "local.properties") {
      lightbuildFiles.add(redirectedTo)
    }
  }

  /**
   * Unlike save, no skip-line stripping, trimming or XML tools:context handling is done, and only
   * Kotlin and Java text gets package rewriting.
   */
  override fun append(source: String, to: File) {
    val targetFile = if (to.isAbsolute) to else File(context.outputRoot, to.path)
    val redirectedTo = redirectPath(targetFile)
    redirectedTo.parentFile?.mkdirs()
    var content = source
    val path = redirectedTo.path
    if (path.endsWith(".kt")) {
      content = rewriteContent(content)
    } else if (path.endsWith(".java")) {
      content = rewriteContent(content)
    }
    redirectedTo.appendText(content)
    LocalFileSystem.getInstance().refreshAndFindFileByIoFile(redirectedTo)
    addTargetFile(redirectedTo)
  }

  override fun mergeXml(source: String, to: File) {
    val targetFile = if (to.isAbsolute) to else File(context.outputRoot, to.path)
    val redirectedTo = redirectPath(targetFile)
    // The redirected path is given as both the merge source and the destination. Missing files
    // read as null, new files go through save, and merged output is written by the last callback.
    RecipeUtils.mergeXml(
      context,
      source,
      redirectedTo,
      redirectedTo,
      { f -> if (f.exists()) f.readText() else null },
      { s, f -> save(s, f) },
      { contents, f ->
        if (contents != null) {
          // Writes straight to the file it is given without calling redirectPath again, but still
          // applies tools:context shortening and package rewriting. Null contents write nothing.
          f.parentFile?.mkdirs()
          var c: String = contents
          try {
            c = extractFullyQualifiedNames(f, c)
          } catch (ignored: Exception) {
          }
          c = rewriteContent(c)
          f.writeText(c)
          LocalFileSystem.getInstance().refreshAndFindFileByIoFile(f)
          addTargetFile(f)
        }
      }
    )
  }

  override fun createDirectory(at: File) {
    // Redirected the same way as file writes, so empty directories end up in the -core module too.
    val redirectedAt = redirectPath(at)
    redirectedAt.mkdirs()
    LocalFileSystem.getInstance().refreshAndFindFileByIoFile(redirectedAt)
  }

  override fun copy(from: File, to: File) {
    val targetFile = if (to.isAbsolute) to else File(context.outputRoot, to.path)
    val redirectedTo = redirectPath(targetFile)
    // First tries the template's bundled resource, looked up relative to the template data class.
    try {
      val sourceUrl = findResource(context.templateData.javaClass, from)
      val sourceFile = VfsUtil.findFileByURL(sourceUrl)
        ?: throw IOException("Source file not found: $from ($sourceUrl)")
      if (sourceFile.isDirectory) {
        // A directory resource is copied recursively, and each file is registered as a target
        // through copyDirectory.
        copyDirectory(sourceFile, redirectedTo)
      } else {
        redirectedTo.parentFile?.mkdirs()
        redirectedTo.writeBytes(sourceFile.contentsToByteArray())
        addTargetFile(redirectedTo)
      }
    } catch (e: Exception) {
      // The fallback treats from as a local filesystem path; if that does not exist either, the
      // original error is wrapped and rethrown.
      if (!from.exists()) {
        throw IOException("Failed to copy $from to $redirectedTo: ${e.message}", e)
      }
      if (from.isDirectory) {
        // Copied bytes are written as they are, with no package rewriting and no per-file path
        // redirection inside the directory.
        from.copyRecursively(redirectedTo, overwrite = true)
      } else {
        from.copyTo(redirectedTo, overwrite = true)
        addTargetFile(redirectedTo)
      }
    }
    LocalFileSystem.getInstance().refreshAndFindFileByIoFile(redirectedTo)
  }

  /**
   * Mirrors the virtual directory tree into dest, creating each directory before writing its
   * children.
   */
  private fun copyDirectory(src: VirtualFile, dest: File) {
    dest.mkdirs()
    for (child in src.children) {
      val targetChild = File(dest, child.name)
      if (child.isDirectory) {
        copyDirectory(child, targetChild)
      } else {
        targetChild.writeBytes(child.contentsToByteArray())
        addTargetFile(targetChild)
      }
    }
  }

  override fun open(file: File) {
    val targetFile = if (file.isAbsolute) file else File(context.outputRoot, file.path)
    // The redirected path is queued so the editor opens the file where it was actually written.
    context.filesToOpen.add(redirectPath(targetFile))
  }

  override fun addPlugin(pluginId: String, classpath: String) {
    plugins.add(pluginId)
    // Classpath coordinates are stored under the "classpath" configuration, which
    // generateAppCoreDependenciesBlock filters out. They still count as a request.
    val normalizedClasspath = normalizeCoordinate(classpath)
    dependencies.add("classpath" to normalizedClasspath)
    requestedDependencies.add("classpath" to normalizedClasspath)
  }

  override fun addPlugin(pluginId: String, classpathModule: String, version: String) {
    plugins.add(pluginId)
    // Only an exact match with the project's Kotlin version is replaced by the fixed "2.3.20"; any
    // other version passes through.
    val fixedVersion = if (version == context.projectTemplateData.kotlinVersion) "2.3.20" else version
    dependencies.add("classpath" to "$classpathModule:$fixedVersion")
    requestedDependencies.add("classpath" to "$classpathModule:$fixedVersion")
  }

  override fun addPluginDeclaration(pluginId: String, classpathModule: String, version: String) {
    // Records only the id, which counts toward the "anything requested" check.
    plugins.add(pluginId)
  }

  override fun applyPluginInModule(plugin: String, module: com.intellij.openapi.module.Module, revision: String?, minRev: String?) {
    // No-op for Lightbuild
  }

  override fun applyPluginWithClasspathInModule(
    pluginId: String,
    module: com.intellij.openapi.module.Module,
    classpathModule: String,
    version: String
  ) {
    // No-op for Lightbuild
  }

  override fun addClasspathDependency(mavenCoordinate: String, minRev: String?, forceAdding: Boolean) {
    // No-op for Lightbuild
  }

  override fun addModuleDependency(configuration: String, moduleName: String, toModule: java.io.File) {
    // No-op for Lightbuild
  }

  /**
   * Platform coordinates are not resolved; they are stored normalized.
   */
  override fun addPlatformDependency(mavenCoordinate: String, configuration: String, enforced: Boolean) {
    val normalized = normalizeCoordinate(mavenCoordinate)
    requestedDependencies.add(configuration to normalized)

    // Dynamic versions are kept as they are; the Lightbuild system resolves them during build.
    if (normalized.contains("+")) {
        Logger.getInstance(LightbuildRecipeExecutor::class.java).warn(
            "Unresolved dynamic platform dependency version for $normalized. The Lightbuild system will resolve this during build."
        )
    }

    dependencies.add(configuration to normalized)
  }

  override fun addFileDependency(file: String, configuration: String) {
     // No-op for Lightbuild
  }

  override fun addProjectGradleProperty(propertyName: String, textToAdd: String) {
     // No-op for Lightbuild
  }

  override fun addSourceSet(type: SourceSetType, name: String, dir: java.io.File) {
    // No-op for Lightbuild
  }

  override fun setExtVar(name: String, value: String) {
    // No-op for Lightbuild
  }

  /**
   * With no variables in Lightbuild, templates always get their fallback literal.
   */
  override fun getExtVar(name: String, valueIfNotFound: String): String {
    return valueIfNotFound
  }

  override fun getClasspathDependencyVarName(mavenCoordinate: String, valueIfNotFound: String): String {
    return valueIfNotFound
  }

  override fun getDependencyVarName(mavenCoordinate: String, valueIfNotFound: String): String {
    return valueIfNotFound
  }

  override fun addIncludeToSettings(moduleName: String) {
    // No-op for Lightbuild
  }

  override fun addJourneysTestSuite(testSuiteName: String, targetVariant: String?) {
    // No-op for Lightbuild
  }

  override fun setBuildFeature(name: String, value: Boolean) {
    // No-op for Lightbuild
  }

  override fun setViewBinding(value: Boolean) {
    // No-op for Lightbuild
  }

  override fun setCppOptions(cppFlags: String, cppPath: String, cppVersion: String) {
    // No-op for Lightbuild
  }

  @Deprecated("Use setJavaKotlinCompileOptions instead")
  override fun requireJavaVersion(version: String, kotlinSupport: Boolean) {
    // No-op for Lightbuild
  }

  override fun setJavaKotlinCompileOptions(isKotlin: Boolean, moduleDir: File?) {
    // No-op
  }

  override fun addDynamicFeature(name: String, toModule: File) {
     // No-op for Lightbuild
  }

  override suspend fun getJavaVersion(defaultVersion: String): String {
    return defaultVersion
  }

  override fun useLibrary(name: String) {
    // No-op for Lightbuild
  }

  override fun addCompileSdk(androidVersion: AndroidVersion, isKotlinMultiplatform: Boolean) {
    // compileSdk is configured in lightbuild.yaml
  }

  /**
   * Returns null both on a parse error and when the top level is not a map; callers then keep the
   * raw YAML text.
   */
  private fun parseYamlMap(yamlText: String): MutableMap<String, Any?>? {
    return try {
      val yaml = YamlParser.createSnakeYaml()
      @Suppress("UNCHECKED_CAST")
      yaml.load<Any>(yamlText) as? MutableMap<String, Any?>
    } catch (e: Exception) {
      null
    }
  }

  /**
   * Gathers Maven strings from the top-level dependencies and from the dependencies of each entry
   * under tests. Order is kept and duplicates are left for the caller to remove.
   */
  private fun extractMavenCoordinates(model: Map<String, Any?>?): List<String> {
    if (model == null) return emptyList()
    val result = mutableListOf<String>()
    collectMavenFromDepsMap(result, model["dependencies"])
    @Suppress("UNCHECKED_CAST")
    val tests = model["tests"] as? Map<String, Any?>
    if (tests != null) {
      for (testConfig in tests.values) {
        @Suppress("UNCHECKED_CAST")
        val testMap = testConfig as? Map<String, Any?> ?: continue
        collectMavenFromDepsMap(result, testMap["dependencies"])
      }
    }
    return result
  }

  private fun replaceMavenWithCatalog(model: MutableMap<String, Any?>, coordinateToAlias: Map<String, String>) {
    // Changes the model in place; the value that transformDeps returns is not needed.
    val mainDeps = model["dependencies"]
    if (mainDeps != null) {
      transformDeps(coordinateToAlias, mainDeps)
    }
    @Suppress("UNCHECKED_CAST")
    val tests = model["tests"] as? MutableMap<String, Any?>
    if (tests != null) {
      for (testConfig in tests.values) {
        @Suppress("UNCHECKED_CAST")
        val testMap = testConfig as? MutableMap<String, Any?> ?: continue
        val testDeps = testMap["dependencies"]
        if (testDeps != null) {
          transformDeps(coordinateToAlias, testDeps)
        }
      }
    }
  }

  /**
   * Block style with a two-space indent gives output in the same nested layout as the hand-written
   * templates.
   */
  private fun dumpYaml(model: Map<String, Any?>): String {
    val options = DumperOptions().apply {
      defaultFlowStyle = DumperOptions.FlowStyle.BLOCK
      isPrettyFlow = true
      indent = 2
    }
    val yaml = Yaml(options)
    return yaml.dump(model)
  }

  private fun generateAppCoreDependenciesBlock(): String {
    // Main dependencies leave out classpath entries, any coordinate containing "gradle-plugin",
    // and both test configurations. Duplicates are dropped while first-seen order is kept.
    val deps = dependencies.filter { it.first != "classpath" && !it.second.contains("gradle-plugin") && it.first != "testImplementation" && it.first != "androidTestImplementation" }.map { it.second }.distinct()
    val mavenDeps = mutableListOf<String>()
    // Entries starting with "//" are module references and go under module:; everything else goes
    // under maven:.
    val moduleDeps = deps.filter { it.startsWith("//") }
    mavenDeps.addAll(deps.filter { !it.startsWith("//") })
    
    val builder = StringBuilder()
    if (deps.isNotEmpty()) {
      builder.append("dependencies:\n")
      if (moduleDeps.isNotEmpty()) {
        builder.append("  module:\n")
        moduleDeps.forEach { builder.append("    - $it\n") }
      }
      if (mavenDeps.isNotEmpty()) {
        builder.append("  maven:\n")
        mavenDeps.forEach { builder.append("    - $it\n") }
      }
    }
    val depsBlock = builder.toString()

    // Add tests block if present
    val unitDeps = dependencies.filter { it.first == "testImplementation" }.map { it.second }.distinct()
    val instrDeps = dependencies.filter { it.first == "androidTestImplementation" }.map { it.second }.distinct()
    
    val testBuilder = StringBuilder()
    if (unitDeps.isNotEmpty() || instrDeps.isNotEmpty()) {
      testBuilder.append("\ntests:\n")
      if (unitDeps.isNotEmpty()) {
        testBuilder.append("  test:\n    dependencies:\n")
        val unitMaven = unitDeps.filter { !it.startsWith("//") }
        val unitModule = unitDeps.filter { it.startsWith("//") }
        if (unitModule.isNotEmpty()) {
          testBuilder.append("      module:\n")
          unitModule.forEach { testBuilder.append("        - $it\n") }
        }
        if (unitMaven.isNotEmpty()) {
          testBuilder.append("      maven:\n")
          unitMaven.forEach { testBuilder.append("        - $it\n") }
        }
      }
      if (instrDeps.isNotEmpty()) {
        // Instrumented tests always get the AndroidJUnitRunner runner line along with their
        // dependencies.
        testBuilder.append("  androidTest:\n    runner: androidx.test.runner.AndroidJUnitRunner\n    dependencies:\n")
        val instrMaven = instrDeps.filter { !it.startsWith("//") }
        val instrModule = instrDeps.filter { it.startsWith("//") }
        if (instrModule.isNotEmpty()) {
          testBuilder.append("      module:\n")
          instrModule.forEach { testBuilder.append("        - $it\n") }
        }
        if (instrMaven.isNotEmpty()) {
          testBuilder.append("      maven:\n")
          instrMaven.forEach { testBuilder.append("        - $it\n") }
        }
      }
    }
    // The trim removes the leading newline of the tests block when there are no main dependencies.
    return (depsBlock + testBuilder.toString()).trim()
  }

  private fun generateProjectLightbuildYaml(moduleName: String): String {
    // Newer versions take a nested kotlin map. The stanza's second line carries ten spaces so
    // that, after trimIndent removes six, it sits under kotlin: at four spaces.
    val kotlinStanza = if (lightbuildVersion > LightbuildVersion.parse("0.0.10-alpha01")) {
      "kotlin:\n          version: 2.3.20"
    } else {
      "kotlin: 2.3.20"
    }
    // Module entries are "//"-prefixed only for versions at or below FIRST_RELEASED.
    val prefix = if (lightbuildVersion <= FIRST_RELEASED) "//" else ""
    return """
      project:
        name: "${project.name.replace("\"", "\\\"")}"

      modules:
        - $prefix$moduleName
        - $prefix$moduleName-core

      repositories:
        - google
        - mavenCentral

      lightbuild:
        version: $lightbuildVersion

      build:
        java:
          version: 17
        $kotlinStanza
    """.trimIndent()
  }

  /**
   * Runs once rendering has finished; any Throwable is logged rather than passed to the caller.
   */
  fun applyChanges() {
    try {
      applyChangesImpl()
      
      // Give the generated Lightbuild files a fresh timestamp and refresh them in the VFS.
      val now = System.currentTimeMillis()
      for (f in lightbuildFiles) {
        try {
          // Failures on single files are ignored so the remaining files still get refreshed.
          f.setLastModified(now)
          LocalFileSystem.getInstance().refreshAndFindFileByIoFile(f)
        } catch (ignored: Exception) {
        }
      }
        
    } catch (t: Throwable) {
      Logger.getInstance(LightbuildRecipeExecutor::class.java).error("LightbuildRecipeExecutor.applyChanges failed", t)
    }
  }

  private fun applyChangesImpl() {
    // Module templates carry their project data inside the module data; project templates supply
    // it directly.
    val moduleData = context.templateData as? ModuleTemplateData
    val projectData = (context.templateData as? ProjectTemplateData) ?: moduleData?.projectTemplateData

    // A project-only template writes root-level files, each only if it does not exist yet, and
    // never creates module YAML.
    if (moduleData == null) {
      if (projectData?.rootDir != null) {
        val rootDir = projectData.rootDir
        val lightbuildYaml = rootDir.resolve("project.lightbuild.yaml")
        if (!lightbuildYaml.exists()) {
           val content = generateProjectLightbuildYaml("app")
           save(content, lightbuildYaml)
        }

        val gitIgnore = rootDir.resolve(".gitignore")
        if (!gitIgnore.exists()) {
           val content = """
              *.iml
              .gradle
              /local.properties
              /.idea/workspace.xml
              /.idea/libraries
              /.idea/modules.xml
              .DS_Store
              build/
              /captures
              .externalNativeBuild
              .cxx
              .lightbuild
              .idea/lightbuild.yaml
           """.trimIndent()
           save(content, gitIgnore)
        }

        val agentsMd = rootDir.resolve("AGENTS.md")
        if (!agentsMd.exists()) {
           val content = """
              This project uses the Lightbuild build system. It is configured by `project.lightbuild.yaml` at the
              project root and a `lightbuild.yaml` file in each module.

              Run `lightbuild skill` before making changes. It prints the instructions for the Lightbuild CLI and
              for the Lightbuild version this project pins, including the build file format and every command.

              If the `lightbuild` command is not found, install it with the Android CLI (`android`), using the
              `lightbuild.version` from `project.lightbuild.yaml` as `<version>`:

              1. Download the Lightbuild distribution, which contains the CLI:
                 ```shell
                 android sdk install build/lightbuild/<version>
                 ```
                 The CLI is then at `<sdk>/build/lightbuild/<version>/cli/lightbuild` (`lightbuild.exe` on
                 Windows), where `<sdk>` is the path printed by `android info sdk`.
              2. Run the install script shipped next to the CLI. It copies the CLI to `~/.local/bin`
                 (`%USERPROFILE%\AppData\LightbuildCLI` on Windows) and adds that directory to your `PATH`:
                 - Linux and macOS:
                   ```shell
                   bash "$(android info sdk)/build/lightbuild/<version>/cli/install.sh"
                   ```
                   Then restart the terminal, or `source` the shell profile the script reports.
                 - Windows (PowerShell):
                   ```powershell
                   & "$(android info sdk)\build\lightbuild\<version>\cli\install.cmd"
                   ```
                 - Windows (Command Prompt):
                   ```bat
                   for /f "delims=" %p in ('android info sdk') do "%p\build\lightbuild\<version>\cli\install.cmd"
                   ```
           """.trimIndent()
           save(content, agentsMd)
        }
      }
      return
    }
    val packageName = moduleData.packageName

    // For an existing module nothing is written.
    if (moduleData.isNewModule) {
      // Create project.lightbuild.yaml
      val lightbuildYaml = moduleData.projectTemplateData.rootDir.resolve("project.lightbuild.yaml")
      // Unlike the project-only branch, this overwrites any existing project.lightbuild.yaml.
      val content = generateProjectLightbuildYaml(moduleData.name)
      save(content, lightbuildYaml)

      // Create local.properties
      val sdkDir = moduleData.projectTemplateData.sdkDir
      if (sdkDir != null) {
        // Backslashes are doubled because the properties format treats a backslash as an escape,
        // e.g. C:\sdk is written as C:\\sdk.
        val escapedSdk = sdkDir.absolutePath.replace("\\", "\\\\")
        val content = "sdk.dir=${escapedSdk}\n"
        save(content, moduleData.projectTemplateData.rootDir.resolve("local.properties"))
      }

      // Only proceed with Lightbuild yaml generation if dependencies were added
      if (requestedDependencies.isEmpty() && plugins.isEmpty()) {
        return
      }

      val commandName = getTemplateId(context.commandName)
      // A template may ship fixed dependency YAML under a resource directory named after its id;
      // otherwise the block is generated from the recorded dependencies.
      val resourcePathPrefix = "/com/android/tools/idea/projectsystem/lightbuild/templates/$commandName/"
      
      val rawAppCoreDependenciesStr = this.javaClass.getResourceAsStream(resourcePathPrefix + "app-core-dependencies.yml")?.let { stream ->
        stream.bufferedReader().use { it.readText() }
      } ?: generateAppCoreDependenciesBlock()
      
      val rawAppDependenciesStr = this.javaClass.getResourceAsStream(resourcePathPrefix + "app-dependencies.yml")?.let { stream ->
        stream.bufferedReader().use { it.readText() }
      } ?: """
        dependencies:
          module:
            - //app-core
      """.trimIndent()

      val appCoreDependenciesStr: String
      val appDependenciesStr: String
      // In catalog mode, Maven coordinates from both modules are deduplicated, written as one
      // catalog, and then replaced by aliases in each model. A model that fails to parse keeps its
      // raw text.
      if (StudioFlags.NEW_LIGHTBUILD_PROJECT_WITH_CATALOG_ENABLE.get() && lightbuildVersion >= VERSION_CATALOG_INTRODUCED) {
        val appCoreModel = parseYamlMap(rawAppCoreDependenciesStr)
        val appModel = parseYamlMap(rawAppDependenciesStr)
        val allMavenDeps = (extractMavenCoordinates(appCoreModel) + extractMavenCoordinates(appModel)).distinct()
        val catalogResult = LightbuildCatalogWriter.buildCatalog(allMavenDeps)
        // Write the version catalog for the project
        val catalogFile = LumePaths.versionCatalogFile(moduleData.projectTemplateData.rootDir)
        save(catalogResult.catalogYaml, catalogFile)
        appCoreDependenciesStr = if (appCoreModel != null) { replaceMavenWithCatalog(appCoreModel, catalogResult.coordinateToAlias); dumpYaml(appCoreModel) } else rawAppCoreDependenciesStr
        appDependenciesStr = if (appModel != null) { replaceMavenWithCatalog(appModel, catalogResult.coordinateToAlias); dumpYaml(appModel) } else rawAppDependenciesStr
      } else {
        appCoreDependenciesStr = rawAppCoreDependenciesStr
        appDependenciesStr = rawAppDependenciesStr
      }

      // Create :app-core lightbuild.yaml
      val coreDir = File(moduleData.projectTemplateData.rootDir, "${moduleData.name}-core")
      val coreLightbuildYaml = coreDir.resolve("lightbuild.yaml")
      // For versions at or below FIRST_RELEASED the dependencies block sits at the top level;
      // later versions nest it under android:, indented two extra spaces by prependIndent, with
      // trim dropping the first line's duplicate indent.
      val coreContent = """
platform: android
type: library

${if (lightbuildVersion <= FIRST_RELEASED) appCoreDependenciesStr.trimEnd().trim() else "[THIS LINE SHOULD NOT BE RENDERED!]"}

android:
  namespace: "${packageName}.core"
  compileSdk:
    version:
      release:
        apiLevel: ${lightbuildCompileSdkVersion.androidApiLevel.majorVersion}
  minSdk:
    version:
      release:
        apiLevel: ${lightbuildMinApi}
  ${if (lightbuildVersion > FIRST_RELEASED) appCoreDependenciesStr.trimEnd().prependIndent("  ").trim() else "[THIS LINE SHOULD NOT BE RENDERED!]"}
        """.trimIndent().trimMargin()
      save(coreContent, coreLightbuildYaml)

      // Create :app lightbuild.yaml
      val appContent = """
platform: android
type: application

${if (lightbuildVersion <= FIRST_RELEASED) appDependenciesStr.trimEnd().replace("//app-core", "//${moduleData.name}-core").trim() else "[THIS LINE SHOULD NOT BE RENDERED!]"}

android:
  namespace: "${packageName}"
  compileSdk:
    version:
      release:
        apiLevel: ${lightbuildCompileSdkVersion.androidApiLevel.majorVersion}
  minSdk:
    version:
      release:
        apiLevel: ${lightbuildMinApi}
  targetSdk:
    version:
      release:
        apiLevel: ${lightbuildTargetApi}
  applicationId: "${packageName}"
  versionCode: 1
  versionName: "1.0"
  ${if (lightbuildVersion > FIRST_RELEASED) appDependenciesStr.trimEnd().replace("//app-core", "//${moduleData.name}-core").prependIndent("  ").trim() else "[THIS LINE SHOULD NOT BE RENDERED!]"}
        """.trimIndent().trimMargin()
      val appLightbuildYaml = moduleData.rootDir.resolve("lightbuild.yaml")
      save(appContent, appLightbuildYaml)
    }
  }

  @Suppress("UNCHECKED_CAST")
  private fun collectMavenFromDepsMap(result: MutableList<String>, depsMap: Any?) {
    // Anything that is not a map with a list under "maven" adds nothing; non-string list items are
    // skipped.
    val map = depsMap as? Map<String, Any?> ?: return
    val mavenList = map["maven"] as? List<*> ?: return
    mavenList.filterIsInstance<String>().forEach { result.add(it) }
  }

  @Suppress("UNCHECKED_CAST")
  private fun transformDeps(coordinateToAlias: Map<String, String>, depsObj: Any?): Any? {
    // Returns the input unchanged when it is not a mutable map or has no maven list.
    val depsMap = depsObj as? MutableMap<String, Any?> ?: return depsObj
    val mavenList = depsMap["maven"] as? List<*> ?: return depsObj

    // Existing catalog aliases are kept first and new aliases are appended after them.
    val catalogList = (depsMap["catalog"] as? List<*>)?.filterIsInstance<String>()?.toMutableList() ?: mutableListOf()
    val newMavenList = mutableListOf<String>()

    for (item in mavenList) {
      val s = item as? String ?: continue
      val alias = coordinateToAlias[s]
      // Example: maven [a:b:1, c:d:2] with aliases {a:b:1 to "ab"} leaves catalog [ab] and maven
      // [c:d:2]; if every coordinate has an alias, the maven key is removed altogether.
      if (alias != null) {
        catalogList.add(alias)
      } else {
        newMavenList.add(s)
      }
    }

    depsMap.remove("maven")
    if (catalogList.isNotEmpty()) {
      depsMap["catalog"] = catalogList
    }
    if (newMavenList.isNotEmpty()) {
      depsMap["maven"] = newMavenList
    }
    return depsMap
  }

}
