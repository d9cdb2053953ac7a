package com.android.studio.ml.bot.action

import com.android.studio.ml.AndroidPluginServices
import com.android.studio.ml.SmlBundle
import com.android.studio.ml.SmlConversation.CodeChunk
import com.android.studio.ml.bot.getCurrentEditorPsiFile
import com.android.studio.ml.bot.getCurrentModule
import com.android.studio.ml.bot.getModuleFilter
import com.android.studio.ml.bot.getPsiDirectory
import com.android.studio.ml.bot.parse.isTest
import com.android.studio.ml.util.selectModule
import com.android.tools.idea.studiobot.MimeType
import com.android.tools.idea.studiobot.mimetype.displayName
import com.android.tools.idea.studiobot.mimetype.isGradle
import com.android.tools.idea.studiobot.mimetype.forPsiElement
import com.android.tools.idea.studiobot.mimetype.normalize
import com.intellij.openapi.module.Module
import com.intellij.openapi.module.ModuleManager
import com.intellij.openapi.module.ModuleUtilCore
import com.intellij.openapi.project.Project
import com.intellij.openapi.project.guessModuleDir
import com.intellij.openapi.roots.GeneratedSourcesFilter
import com.intellij.openapi.roots.ModuleRootManager
import com.intellij.openapi.roots.ProjectFileIndex
import com.intellij.openapi.vfs.VfsUtil
import com.intellij.openapi.vfs.findOrCreateDirectory
import com.intellij.psi.PsiDirectory
import com.intellij.psi.PsiJavaFile
import com.intellij.psi.PsiManager
import org.jetbrains.jps.model.java.JavaSourceRootType
import org.jetbrains.kotlin.idea.core.util.toPsiDirectory
import org.jetbrains.kotlin.idea.gradleCodeInsightCommon.KotlinGradleCodeInsightUtils
import org.jetbrains.kotlin.idea.base.util.isGradleModule
import org.jetbrains.kotlin.psi.KtFile

/**
 * Given a CodeChunk, will determine the most likely target folder where the content of a new file.
 *
 * Beware of the language of the CodeChunk vs the language of the module and the project.
 *
 * @param project the project
 * @param block the code chunk we want to insert into a new file
 */
fun getTargetFolder(project: Project, block: CodeChunk): PsiDirectory? {

  // TODO: Support Android - specific custom target locations, don't just assume everything goes in
  // the kotlin folder below.
  val chosenLanguage = block.language ?: MimeType.TEXT
  val androidPluginServices = AndroidPluginServices.current()

  // Easy: put a gradle file next to the build file
  if (block.language.isGradle || block.language == MimeType.PROGUARD) {
    // Only Gradle modules are offered, because the file belongs next to a build script. A null
    // result makes this branch return null.
    val module =
      selectModule(
        project = project,
        title =
          SmlBundle.message(
            "sml.studiobot.codeBlock.action.insertIntoNewFile.chooseModuleDialog.message",
            block.language!!.displayName(),
          ),
        predicate = { it.isGradleModule },
      )
    val buildScript = module?.let { KotlinGradleCodeInsightUtils.getBuildScriptPsiFile(it) }

    // The build script is null when no module was chosen or the module has none. Either way the
    // module root is used below.
    if (buildScript != null) {
      // Insert the new file next to the build file.
      val folder = buildScript.containingDirectory
      if (folder != null) {
        return folder
      }
    }

    // Not found. Fall back to the module root directory.
    return module?.guessModuleDir()?.toPsiDirectory(project)
  }

  val contextFile = project.getCurrentEditorPsiFile()
  // The open file's folder is reused only when both languages map to the same top folder, or are
  // Java and Kotlin. For example, Kotlin code while a Java file is open still qualifies.
  if (contextFile != null &&
      canShareSourceRoot(chosenLanguage, MimeType.forPsiElement(contextFile))
  ) {
    // Easy, matches the currently open file, in the same source root.
    val contentModule: Module? = ModuleUtilCore.findModuleForPsiElement(contextFile)

    val contentSourceRoot =
      ProjectFileIndex.getInstance(project).getContentRootForFile(contextFile.virtualFile, false)

    if (contentModule != null && contentSourceRoot != null) {
      if (block.isTest) {
        // If this chunk is a test, then we need to make sure we're in a test module of some sort.
        // TODO: Don't assume non-JVM tests are in the source root. This may not be the case for
        // android.

        if (getModuleTestFilter(androidPluginServices, block.isInstrumentationTest)(contentModule)) {
          // This checks that the module has a test source root under the open file's content root,
          // not that the open file itself sits in one. The open file's directory is returned
          // either way.
          ModuleRootManager.getInstance(contentModule)
            .getSourceRoots(JavaSourceRootType.TEST_SOURCE)
            .forEach { sourceRoot ->
              if (VfsUtil.isAncestor(contentSourceRoot, sourceRoot, false)) {
                return contextFile.containingDirectory
              }
            }
        }
      } else {
        // This is the non-test counterpart. It needs a production source root under the same
        // content root.
        ModuleRootManager.getInstance(contentModule)
          .getSourceRoots(JavaSourceRootType.SOURCE)
          .forEach { sourceRoot ->
            if (VfsUtil.isAncestor(contentSourceRoot, sourceRoot, false)) {
              return contextFile.containingDirectory
            }
          }
      }
    }
  }

  val currentModule: Module?

  val filter =
    if (block.isTest) getModuleTestFilter(androidPluginServices, block.isInstrumentationTest)
    else getModuleFilter(listOf(JavaSourceRootType.SOURCE))

  currentModule = getCurrentModule(project = project, contextFile = contextFile, filter = filter)

  // TODO: We should actually be using faceting to identify these modules. For now, take a
  // short-cut. Heuristic: try to select a *non-test* android module.
  // Heuristic: If it can not be found, select the first one.
  val resolvedModule =
    if (currentModule == null) {
      // Android content modules are preferred when the services exist. Otherwise every project
      // module is a candidate.
      val modules: Collection<Module> =
        androidPluginServices?.getContentModules(project)
          ?: ModuleManager.getInstance(project).modules.toList()
      when {
        // A non-test chunk prefers the first module that has an Android package. If none has one,
        // it takes the first module.
        !block.isTest ->
          modules.firstOrNull { androidPluginServices?.getPackage(it) != null }
            ?: modules.firstOrNull()
        // For tests, the first module is mapped to its instrumentation or unit-test module. A null
        // result falls through to the interactive module chooser.
        block.isInstrumentationTest ->
          modules.firstOrNull()?.let { androidPluginServices?.getInstrumentationModule(it) }
        else -> modules.firstOrNull()?.let { androidPluginServices?.getUnitTestModule(it) }
      } ?: selectModule(project)
    } else {
      // If neither the filtered lookup, the heuristics nor the chooser yields a module, no folder
      // is returned.
      currentModule
    } ?: return null

  var packageName =
    if (usesPackages(chosenLanguage)) {
      // The package comes from the open file even when the resolved module differs. Other files
      // fall back to the module's Android package, or an empty one.
      when (contextFile) {
        is PsiJavaFile -> contextFile.packageName
        is KtFile -> contextFile.packageFqName.asString()
        else -> androidPluginServices?.getPackage(resolvedModule).orEmpty()
      }
    } else {
      ""
    }

  // Choose the first non-generated content root. TODO: Do not depend on build folders here. This
  // will need to be more complex.
  val contentRoot =
    ModuleRootManager.getInstance(resolvedModule).getContentRoots().firstOrNull { contentRoot ->
      return@firstOrNull !GeneratedSourcesFilter.isGeneratedSourceByAnyFilter(contentRoot, project)
    }
  if (contentRoot != null) {
    val topLevelFolder = getTopFolder(chosenLanguage)

    // Apply the common content layout, creating kotlin and java folders as
    // needed if they don't exist. This picks the best guess between java and kotlin,
    // or creates the missing top level folder.
    val topLevelFolderObj =
      contentRoot.findFileByRelativePath(topLevelFolder)
        ?: when (topLevelFolder) {
          // Kotlin code goes into an existing java folder, and Java into an existing kotlin
          // folder. A folder is created only when neither exists.
          getTopFolder(MimeType.KOTLIN) ->
            contentRoot.findFileByRelativePath(getTopFolder(MimeType.JAVA))
          getTopFolder(MimeType.JAVA) ->
            contentRoot.findFileByRelativePath(getTopFolder(MimeType.KOTLIN))
          else -> null
        }
      // Fallback. Create a new one.
      ?: contentRoot.findOrCreateDirectory(topLevelFolder)

    // For example, "com.example.app" becomes "com/example/app".
    packageName = packageName.replace(".", "/")

    val virtualTarget =
      if (packageName.isNotEmpty()) {
        // Missing intermediate package directories are created along the whole path.
        topLevelFolderObj.findFileByRelativePath(packageName)
          ?: VfsUtil.createDirectoryIfMissing(topLevelFolderObj, packageName)
      } else {
        topLevelFolderObj
      }

    return PsiManager.getInstance(project).findDirectory(virtualTarget)
  }

  // Otherwise the best guess would be the old directory.
  if (contextFile != null) {
    val contextDirectory = contextFile.containingDirectory
    if (contextDirectory != null) {
      return contextDirectory
    }
  }

  // Or the module root.
  val moduleRoot = resolvedModule.guessModuleDir()
  if (moduleRoot != null) {
    return moduleRoot.getPsiDirectory(project)
  }

  return null
}

/**
 * Get a filter that can identify compatible modules.
 *
 * @param androidPluginServices used to tell instrumentation test modules apart, if available.
 * @param isInstrumentationTest if true, then the modules should be valid for instrumentation tests.
 */
private fun getModuleTestFilter(
  androidPluginServices: AndroidPluginServices?,
  isInstrumentationTest: Boolean,
): (Module) -> Boolean {
  // Only modules with a test source root pass.
  val filters =
    getModuleFilter(listOf(JavaSourceRootType.TEST_SOURCE))
  // A module counts as instrumentation only if it is its own instrumentation module. It must match
  // the requested kind. Without the services, the kind is not checked.
  val idAndAndroidFilter =
    if (androidPluginServices != null)
      ({ module: Module ->
        filters(module) &&
          isInstrumentationTest ==
            (androidPluginServices.getInstrumentationModule(module) == module)
      })
    else filters

  return idAndAndroidFilter
}

/** The top level folder that owns the code. */
private fun getTopFolder(language: MimeType?) =
  when (language?.normalize()) {
    // An empty string means the language has no dedicated folder. JSON, PROTO and PROPERTIES map
    // to the kotlin folder, and C and CPP share cpp.
    MimeType.KOTLIN -> "kotlin"
    MimeType.JAVA -> "java"
    MimeType.XML -> "res"
    MimeType.C -> "cpp"
    MimeType.CPP -> "cpp"
    MimeType.AIDL -> "aidl"
    MimeType.MANIFEST -> ""
    MimeType.PROGUARD -> ""
    MimeType.GRADLE -> ""
    MimeType.GRADLE_KTS -> ""
    MimeType.TOML -> ""
    MimeType.SQL -> ""
    MimeType.TEXT -> ""
    MimeType.REGEX -> ""
    MimeType.JSON -> "kotlin"
    MimeType.PROTO -> "kotlin"
    MimeType.PROPERTIES -> "kotlin"
    MimeType.SVG -> "res"
    else -> ""
  }

/**
 * Returns true if the language pairs should be saved into the same source root. For example, Java
 * and Kotlin.
 */
private fun canShareSourceRoot(language1: MimeType?, language2: MimeType?): Boolean {
  // Every language without a top folder maps to "", and so does null. Any two of them, e.g. TEXT
  // and SQL, count as shareable.
  return ((language1 == null && language2 == null) ||
    (language1 != null && language2 != null && language1 == language2) ||
    getTopFolder(language1) == getTopFolder(language2) ||
    (getTopFolder(language1) == getTopFolder(MimeType.JAVA) &&
      getTopFolder(language2) == getTopFolder(MimeType.KOTLIN)) ||
    (getTopFolder(language1) == getTopFolder(MimeType.KOTLIN) &&
      getTopFolder(language2) == getTopFolder(MimeType.JAVA)))
}

/**
 * AIDL and PROTO get package directories like Kotlin and Java.
 */
private fun usesPackages(language: MimeType) =
  when (language.normalize()) {
    MimeType.KOTLIN -> true
    MimeType.JAVA -> true
    MimeType.XML -> false
    MimeType.AIDL -> true
    MimeType.MANIFEST -> false
    MimeType.PROGUARD -> false
    MimeType.GRADLE -> false
    MimeType.GRADLE_KTS -> false
    MimeType.TOML -> false
    MimeType.SQL -> false
    MimeType.TEXT -> false
    MimeType.REGEX -> false
    MimeType.JSON -> false
    MimeType.PROTO -> true
    MimeType.PROPERTIES -> false
    MimeType.SVG -> false
    else -> false
  }

/** Returns true if the code chunk is likely for an instrumentation test. */
val CodeChunk.isInstrumentationTest: Boolean
  get() =
    fragments.any { it.text.contains("AndroidJUnit4") || it.text.contains("Instrumentation") }
