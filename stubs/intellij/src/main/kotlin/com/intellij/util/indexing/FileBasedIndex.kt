// Stand-in for the IntelliJ Platform's com.intellij.util.indexing.FileBasedIndex: looks words up in the open projects'
// files. This host keeps no index: it reads the files under each open project's folder when asked.
package com.intellij.util.indexing

import com.intellij.openapi.project.ProjectManager
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.openapi.vfs.VirtualFileManager
import com.intellij.psi.impl.cache.impl.id.IdIndexEntry
import com.intellij.psi.search.GlobalSearchScope
import java.nio.file.Files
import java.nio.file.Path

open class FileBasedIndex {
  /** The files in [filter] that hold [dataKey]: for the identifier index, its word as a whole identifier. */
  fun <K, V> getContainingFiles(indexId: ID<K, V>, dataKey: K, filter: GlobalSearchScope): Collection<VirtualFile> {
    val entry = dataKey as? IdIndexEntry ?: return emptyList()
    val option = if (entry.caseSensitively) emptySet() else setOf(RegexOption.IGNORE_CASE)
    val word = Regex("(?<![A-Za-z0-9_$])" + Regex.escape(entry.word) + "(?![A-Za-z0-9_$])", option)
    return filesIn(filter).filter { word.containsMatchIn(it.contentsToByteArray().decodeToString()) }
  }

  /** Every key of [indexId] in [scope]'s files, each once, until [processor] returns false. */
  fun <K> processAllKeys(indexId: ID<K, *>, processor: com.intellij.util.Processor<in K>, scope: GlobalSearchScope, filter: IdFilter?): Boolean =
    keyedFiles(indexId, scope).values.flatten().distinct().all { processor.process(it) }

  /** The files of [scope] holding one of [keys] in [indexId], until [processor] returns false. */
  fun <K> getFilesWithKey(indexId: ID<K, *>, keys: Set<K>, processor: com.intellij.util.Processor<in VirtualFile>, scope: GlobalSearchScope): Boolean =
    keyedFiles(indexId, scope).filterValues { fileKeys -> fileKeys.any { it in keys } }.keys.all { processor.process(it) }

  private fun <K> keyedFiles(indexId: ID<K, *>, scope: GlobalSearchScope): Map<VirtualFile, Collection<K>> {
    val keysByFile = indexId.keysByFile ?: return emptyMap()
    return ProjectManager.getInstance().openProjects.map(keysByFile).fold(LinkedHashMap()) { all, keys ->
      all.apply { putAll(keys.filterKeys { scope.contains(it) }) }
    }
  }

  companion object {
    private val instance = FileBasedIndex()

    @JvmStatic
    fun getInstance(): FileBasedIndex = instance

    /** The regular files under the open projects' folders (hidden folders and build output left out) in [scope]. */
    internal fun filesIn(scope: GlobalSearchScope): List<VirtualFile> =
      ProjectManager.getInstance().openProjects.mapNotNull { it.basePath }.distinct().flatMap { base ->
        Files.walk(Path.of(base)).use { paths ->
          paths.filter { Files.isRegularFile(it) && Path.of(base).relativize(it).none { part -> part.toString().startsWith(".") || part.toString().startsWith("target") } }
            .toList()
        }
      }.mapNotNull { VirtualFileManager.getInstance().findFileByNioPath(it) }.filter { scope.contains(it) }
  }
}
