package com.android.tools.asfp.debug.dap.soong

/**
 * Read-only contract for resolving Soong module metadata from a backing store.
 */
interface SoongModuleSource {
  /**
   * True once the backing store is ready to answer lookups.
   */
  val isReady: Boolean

  /**
   * Resolves [moduleName] to a descriptor or null when the source has no
   * entry.
   */
  fun findByName(moduleName: String): SoongTargetDescriptor?

  /**
   * True when the source knows about [moduleName].
   */
  fun isDeclared(moduleName: String): Boolean

  /**
   * Returns up to [limit] descriptors whose module name begins with [prefix],
   * restricted to [categories].
   */
  fun searchByPrefix(prefix: String, categories: Set<SoongModuleCategory>, limit: Int): List<SoongTargetDescriptor>

  /**
   * Resolves a process's executable path / process name to a module match.
   */
  fun identifyProcess(executablePath: String?, processName: String?): SoongModuleMatch?

  /**
   * Resolves an image's `(devicePath, fileName)` to a module match,
   * restricted to [categories].
   */
  fun identifyImage(
    devicePath: String,
    fileName: String,
    categories: Set<SoongModuleCategory>
  ): SoongModuleMatch?

  /**
   * Returns every descriptor that includes [relFilePath].
   */
  fun findTargetsForSourceFile(relFilePath: String): List<SoongTargetDescriptor>
}
