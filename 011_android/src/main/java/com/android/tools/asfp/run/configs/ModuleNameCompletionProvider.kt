package com.android.tools.asfp.run.configs

import com.android.altlang.soong.psi.index.BlueprintModuleSummaryIndex
import com.android.tools.asfp.debug.dap.soong.SoongModuleCategory
import com.android.tools.asfp.debug.dap.soong.SoongModuleResolver
import com.intellij.codeInsight.completion.CompletionParameters
import com.intellij.openapi.application.ReadAction
import com.intellij.openapi.progress.ProgressManager
import com.intellij.openapi.project.DumbService
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.psi.search.GlobalSearchScope
import com.intellij.ui.TextFieldWithAutoCompletion
import com.intellij.util.indexing.DumbModeAccessType
import com.intellij.util.indexing.FileBasedIndex

/**
 * [TextFieldWithAutoCompletion.StringsCompletionProvider] that adds Soong module names
 * matching the typed prefix to the provider's own items.
 */
internal class ModuleNameCompletionProvider(
  private val project: Project,
) : TextFieldWithAutoCompletion.StringsCompletionProvider(null, null) {

  override fun getItems(
    prefix: String?,
    cached: Boolean,
    parameters: CompletionParameters,
  ): Collection<String> {
    // Cached requests and blank prefixes return only the provider's own items. A blank prefix
    // would otherwise match every indexed key.
    if (cached || prefix.isNullOrBlank()) return super.getItems(prefix, cached, parameters)
    val indexed = ReadAction.nonBlocking<List<String>> {
      if (DumbService.isDumb(project)) {
        // While indexing, use the module-info cache when it is ready; otherwise query the
        // index with dumb-mode access restricted to reliable data.
        val resolver = SoongModuleResolver.getInstance(project)
        if (resolver.isModuleInfoReady()) {
          // Only these four categories are offered, capped like the index path. Matching here goes
          // by prefix, while the index path matches anywhere in the name.
          resolver.searchByPrefix(
            prefix,
            setOf(
              SoongModuleCategory.NATIVE_TEST,
              SoongModuleCategory.NATIVE_EXECUTABLE,
              SoongModuleCategory.JAVA_TEST,
              SoongModuleCategory.ANDROID_APP,
            ),
            MAX_INDEXED_ITEMS,
          )
            .map { it.moduleName }
        }
        else {
          // This reads the index during indexing but accepts only data marked reliable, so results
          // may be partial.
          DumbModeAccessType.RELIABLE_DATA_ONLY.ignoreDumbMode { indexedModuleNames(prefix) }
        }
      } else indexedModuleNames(prefix)
    }.executeSynchronously()
    // Provider items come first. distinct() drops names that appear in both lists.
    return (super.getItems(prefix, cached, parameters) + indexed).distinct()
  }

  /**
   * Module names from the Blueprint index that contain [prefix] (ignoring case), sorted,
   * limited to keys with at least one file in the project scope, and capped.
   */
  private fun indexedModuleNames(prefix: String): List<String> {
    val index = FileBasedIndex.getInstance()
    val scope = GlobalSearchScope.allScope(project)
    val softmaxKeys = ArrayList<String>()
    index.processAllKeys(BlueprintModuleSummaryIndex.Util.INDEX_ID, { name ->
      ProgressManager.checkCanceled()
      // A case-insensitive substring match, so "bar" also matches "FooBar".
      if (name.contains(prefix, ignoreCase = true)) softmaxKeys += name
      true
    }, scope, null)
    // Sorting before filtering and taking makes the cap keep the alphabetically first in-scope
    // matches.
    return softmaxKeys.sorted()
      .asSequence()
      .filter { key ->
        ProgressManager.checkCanceled()
        // Each collected key is checked again for a file in scope before it counts toward the cap.
        var inScope = false
        // Stop at the first file found for the key.
        index.getFilesWithKey(BlueprintModuleSummaryIndex.Util.INDEX_ID, setOf(key), { _: VirtualFile ->
          inScope = true
          // Returning false stops the scan once one file is found.
          false
        }, scope)
        inScope
      }
      .take(MAX_INDEXED_ITEMS)
      .toList()
  }

  private companion object {
    const val MAX_INDEXED_ITEMS = 200
  }
}
