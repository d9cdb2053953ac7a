package com.google.aiplugin.agents.permissions

import com.google.aiplugin.agents.permissions.PermissionDecision.APPROVED
import com.google.aiplugin.agents.permissions.PermissionDecision.ASK
import com.google.aiplugin.agents.permissions.PermissionDecision.DENIED
import com.intellij.openapi.util.io.FileUtil.isAncestor
import com.intellij.openapi.util.io.FileUtil.pathsEqual
import java.io.File
import org.jetbrains.annotations.CheckReturnValue

/**
 * Keeps list of directories which are allowed or denied
 */
internal data class FilePermissionState(val included: List<File> = emptyList(), val excluded: List<File> = emptyList()) : PermissionState() {
  /**
   * Returns false for ASK as well as DENIED.
   */
  fun isIncluded(file: File): Boolean = getDecision(file) == APPROVED

  fun isExcluded(file: File): Boolean = getDecision(file) == DENIED

  /**
   * Looks for a most deep directory containing the file. If such directory exists both in include and exclude lists, exclude is used.
   */
  fun getDecision(file: File): PermissionDecision {
    var bestIncluded: File? = null
    var bestExcluded: File? = null
    for (root in included) {
      // A "*" entry matches every file; any deeper matching root in this list takes precedence over it.
      if (root.path == "*") {
        if (bestIncluded == null) bestIncluded = root
        continue
      }
      // The match is not strict, so a root equal to the file counts. A later root replaces the
      // current best only if it lies strictly inside it or the best is "*", so the deepest matching root wins.
      if (isAncestor(root, file, false) && (bestIncluded == null || bestIncluded!!.path == "*" || isAncestor(bestIncluded!!, root, true))) {
        bestIncluded = root
      }
    }
    for (root in excluded) {
      if (root.path == "*") {
        bestExcluded = root
        break
      }
      if (isAncestor(root, file, false) && (bestExcluded == null || isAncestor(bestExcluded!!, root, true))) {
        bestExcluded = root
      }
    }
    if (bestIncluded == null && bestExcluded == null) return ASK
    if (bestIncluded != null && bestExcluded != null) {
      return when {
        // The deeper of the two roots decides. On a tie, or when neither root contains the other,
        // exclusion wins.
        pathsEqual(bestIncluded!!.path, bestExcluded!!.path) -> DENIED
        isAncestor(bestIncluded!!, bestExcluded!!, true) -> DENIED
        isAncestor(bestExcluded!!, bestIncluded!!, true) -> APPROVED
        else -> DENIED
      }
    }
    return if (bestIncluded != null) APPROVED else DENIED
  }

  val includedFiles: List<File> get() = included

  val excludedFiles: List<File> get() = excluded

  override fun toString(): String = "included=$included, excluded=$excluded"

  override fun toSerializedString(): String {
    // Example: included [a, b] and excluded [c] give "a;b$$c".
    return included.joinToString(";") + "$" + "$" + excluded.joinToString(";")
  }

  companion object {
    @JvmName("addIncludedFilesTo")
    fun addIncludedFiles(state: PermissionState?, files: List<File>): FilePermissionState = state.addIncludedFiles(files)

    @JvmName("addExcludedFilesTo")
    fun addExcludedFiles(state: PermissionState?, files: List<File>): FilePermissionState = state.addExcludedFiles(files)

    /**
     * Adds provided [files] to included list, removing any existing ones under them
     */
    @CheckReturnValue
    fun PermissionState?.addIncludedFiles(files: List<File>): FilePermissionState {
      return when {
        // When isAllFiles holds, the previous state is discarded, including its exclusions.
        isAllFiles(files) -> FilePermissionState(listOf(File("*")))
        // Existing entries under the new files are dropped from both lists, so the new grant
        // overrides narrower rules beneath it.
        this is FilePermissionState -> copy(
          included = included.filter { existingFile ->  files.none { isAncestor(it, existingFile, false)}} + files,
          excluded = excluded.filter { existingFile ->  files.none { isAncestor(it, existingFile, false)}}
        )
        else -> FilePermissionState(included = files)
      }
    }

    /**
     * Adds provided [files] to excluded list, removing any existing ones under them
     */
    @CheckReturnValue
    fun PermissionState?.addExcludedFiles(files: List<File>): FilePermissionState {
      return when {
        isAllFiles(files) -> FilePermissionState(excluded = listOf(File("*")))
        this is FilePermissionState -> copy(
          included = included.filter { existingFile ->  files.none { isAncestor(it, existingFile, false) }},
          excluded = excluded.filter { existingFile ->  files.none { isAncestor(it, existingFile, false)}} + files
        )
        else -> FilePermissionState(excluded = files)
      }
    }

    /** Adds [files] to the included list (as [addIncludedFiles]) after dropping [removedFiles] from it. */
    fun updateIncludedFiles(state: PermissionState?, files: List<File> = emptyList(), removedFiles: List<File> = emptyList()): FilePermissionState {
      val current = state as? FilePermissionState ?: FilePermissionState()
      val kept = current.copy(included = current.included.filter { f -> removedFiles.none { pathsEqual(it.path, f.path) } })
      return if (files.isEmpty()) kept else kept.addIncludedFiles(files)
    }

    /** Adds [files] to the excluded list (as [addExcludedFiles]) after dropping [removedFiles] from it. */
    fun updateExcludedFiles(state: PermissionState?, files: List<File> = emptyList(), removedFiles: List<File> = emptyList()): FilePermissionState {
      val current = state as? FilePermissionState ?: FilePermissionState()
      val kept = current.copy(excluded = current.excluded.filter { f -> removedFiles.none { pathsEqual(it.path, f.path) } })
      return if (files.isEmpty()) kept else kept.addExcludedFiles(files)
    }

    fun fromSerializedString(s: String): FilePermissionState {
      val sep = s.indexOf("$" + "$")
      // An empty part is mapped to an empty list rather than split.
      val included = if (sep == 0) emptyList() else s.substring(0, sep).split(";").map{ File(it) }
      val excluded = if (sep == s.length - 2) emptyList() else s.substring(sep + 2).split(";").map{ File(it) }
      return FilePermissionState(included, excluded)
    }
  }
}
