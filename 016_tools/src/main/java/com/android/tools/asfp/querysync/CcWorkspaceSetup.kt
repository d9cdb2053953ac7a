package com.android.tools.asfp.querysync

import com.intellij.openapi.vfs.LocalFileSystem
import com.intellij.openapi.vfs.VirtualFile
import com.jetbrains.cidr.lang.toolchains.CidrCompilerSwitches
import com.jetbrains.cidr.lang.workspace.OCResolveConfiguration
import com.jetbrains.cidr.lang.workspace.OCWorkspace
import com.jetbrains.cidr.lang.workspace.compiler.ClangCompilerKind
import java.io.File
import java.nio.file.Path

/**
 * Initializes an OCWorkspace for C/C++ files by registering configurations
 * and sources with their compiler settings.
 *
 * @param sourceInfos Sequence to process for setup
 * @param allRequestedModules Set of all module names that should be configured
 * @param workspace The modifiable workspace model to populate
 * @param soongRootFolder Root folder of the soong instance
 * @param internFunction Function to intern compiler switches (defaults to identity)
 * @param isSupportedFile Predicate to check if a file is supported by the project
 * @return Result containing statistics and configurations
 */
fun setupCcWorkspace(
  sourceInfos: Sequence<AsfpQuerySyncAnalyzer.CcSourceInfo>,
  allRequestedModules: Set<String>,
  workspace: OCWorkspace.ModifiableModel,
  soongRootFolder: File,
  internFunction: (CidrCompilerSwitches) -> CidrCompilerSwitches = { it },
  isSupportedFile: (VirtualFile) -> Boolean,
): CcWorkspaceSetupResult {
  val localFileSystem = LocalFileSystem.getInstance()

  val irregularFiles = mutableSetOf<Path>()
  val noVirtualFile = mutableSetOf<Path>()
  val unsupportedFile = mutableSetOf<Path>()
  val modulesWithConfiguredSources = mutableSetOf<String>() // Names of Configurations
  val touchedConfigurations = mutableMapOf<String, OCResolveConfiguration.ModifiableModel>()
  var configuredFilesCount = 0

  for ((moduleName, source, language, compiler, flags) in sourceInfos) {
    // An absolute source path is returned unchanged by resolve.
    val src = soongRootFolder.toPath().resolve(source.toPath())
    val srcFile = src.toFile()
    // Each rejected path lands in exactly one set. The sets drop repeats, but configuredFilesCount
    // counts repeated sources.
    if (!srcFile.isFile) {
      irregularFiles.add(src)
      continue
    }
    val virtualFile = localFileSystem.findFileByIoFile(srcFile)
    if (virtualFile == null) {
      noVirtualFile.add(src)
      continue
    }
    if (!isSupportedFile(virtualFile)) {
      unsupportedFile.add(src)
      continue
    }
    // The module name is both ID and display name. Get-or-add makes all sources of a module share
    // one configuration.
    val configurationID = moduleName
    val configuration =
      workspace.getConfigurationById(configurationID)
        ?: workspace.addConfiguration(configurationID, configurationID)

    configuredFilesCount++
    modulesWithConfiguredSources.add(moduleName)
    touchedConfigurations[configurationID] = configuration

    // Language-level settings are overwritten by each source, so the last source of a language
    // sets them. Per-source settings below keep each file's own compiler and flags.
    val cleanSwitches = internFunction(CidrCompilerSwitches(cleanCcDepsFlags(flags)))
    val settings = configuration.getLanguageCompilerSettings(language)
    settings.setCompiler(ClangCompilerKind, compiler, soongRootFolder)
    settings.compilerSwitches = cleanSwitches

    val sourceSettings = configuration.addSource(virtualFile, language)
    sourceSettings.setCompiler(ClangCompilerKind, compiler, soongRootFolder)
    sourceSettings.compilerSwitches = cleanSwitches
  }

  // This is the number of requested modules that got no source. It is exact only when every
  // configured module is in allRequestedModules.
  val skippedConfigsCount = allRequestedModules.size - modulesWithConfiguredSources.size

  return CcWorkspaceSetupResult(
    configuredFilesCount,
    irregularFiles.size,
    noVirtualFile.size,
    unsupportedFile.size,
    skippedConfigsCount,
    touchedConfigurations,
  )
}
