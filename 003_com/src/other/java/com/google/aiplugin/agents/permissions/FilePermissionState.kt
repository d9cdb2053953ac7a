package com.google.aiplugin.agents.permissions

import com.intellij.openapi.util.io.FileUtil
import java.io.File
import org.jetbrains.annotations.CheckReturnValue

/**
 * Stores which files the agent is permitted to access, as a list of included roots and a list of
 * excluded roots. A root with the path `*` stands for all files.
 */
data class FilePermissionState(
  val included: List<File> = emptyList(),
  val excluded: List<File> = emptyList(),
) : PermissionState() {

  override fun toString(): String {
    return "included=$included, excluded=$excluded"
  }

  fun isIncluded(file: File) = getDecision(file) is PermissionDecision.Approved

  fun isExcluded(file: File) = getDecision(file) is PermissionDecision.Denied

  /**
   * Returns a decision for the given file. This will find the most precise included or excluded
   * permission for the file. If both an included and an excluded root match, then the more
   * specific one wins. If there is no match then the decision is [PermissionDecision.ASK].
   */
  fun getDecision(file: File): PermissionDecision {
    var bestIncluded: File? = null
    var bestExcluded: File? = null

    for (included in included) {
      when {
        // A `*` root ends the scan and wins over any narrower root, whether listed before or after
        // it.
        included.path == "*" -> {
          bestIncluded = included
          break
        } 
        FileUtil.isAncestor(included, file, false) -> {
          // Replace only with a root strictly inside the current best, which keeps the deepest
          // match. Roots /a and /a/b for /a/b/c.txt give /a/b.
          if (bestIncluded == null || FileUtil.isAncestor(bestIncluded, included, true)) {
            bestIncluded = included
          }
        }
      }
    }

    for(excluded in excluded) {
      when {
        excluded.path == "*" -> {
          bestExcluded = excluded
          break
        }
        FileUtil.isAncestor(excluded, file, false) -> {
          if (bestExcluded == null || FileUtil.isAncestor(bestExcluded, excluded, true)) {
            bestExcluded = excluded
          }
        }
      }
    }

    // The order that we should consider whether a file is included or excluded
    // Cover edge cases: 1) file match both included and excluded AND 2) file match nothing
    when {
      bestIncluded == null && bestExcluded == null -> {
        // The file doesn't match anything
        return PermissionDecision.ASK
      }
      bestIncluded != null && bestExcluded != null -> {
        // The more specific directory wins; otherwise the excluded directory takes priority
        when {
          // Edge case: "excluded directory is the same as the included directory" then we consider it "excluded"
          FileUtil.pathsEqual(bestIncluded.path, bestExcluded.path) -> {
            return PermissionDecision.DENIED
          }
          // Excluded directory is a child of the included directory, then we consider it "excluded"
          FileUtil.isAncestor(bestIncluded, bestExcluded, true) -> {
            return PermissionDecision.DENIED
          }
          // Included directory is a child of the excluded directory, then we consider it "included"
          bestExcluded.path == "*" || FileUtil.isAncestor(bestExcluded, bestIncluded, true) -> {
            return PermissionDecision.APPROVED
          }
          // included/excluded directories have no relation,  then we consider it "excluded"
          else -> {
            return PermissionDecision.DENIED
          }
        }
      }
      // Only this arm builds a decision that carries the state and the matching root; the other
      // arms return fixed values.
      bestIncluded != null && bestExcluded == null -> {
        // "bestIncluded" is the best match
        return PermissionDecision.Approved(details = setOf(this, bestIncluded))
      }
      else -> {
        // "bestExcluded" is the best match (the file is excluded)
        return PermissionDecision.DENIED
      }
    }
  }

  override fun toSerializedString(): String {
    return serializeLists(
      included.map { it.path },
      excluded.map { it.path }
    )
  }

  /**
   * Equality and hash use only the two lists, in order, so the same roots listed in a different
   * order compare unequal.
   */
  override fun hashCode(): Int {
    var result = included.hashCode()
    result = 31 * result + excluded.hashCode()
    return result
  }

  override fun equals(other: Any?): Boolean {
    if (this === other) return true
    if (other !is FilePermissionState) return false
    if (included != other.included) return false
    if (excluded != other.excluded) return false
    return true
  }

  companion object {

    /**
     * Creates new state by modifying this state with the given file sets.
     */
    @CheckReturnValue
    fun PermissionState?.updateIncludedFiles(
      add: List<File> = emptyList(),
      remove: List<File> = emptyList()
    ): FilePermissionState {
      // Adding `*` replaces the whole state and drops every excluded root.
      if (PermissionState.isAllFiles(add)) {
        // Special case when adding "all" files.
        return FilePermissionState(
          included = listOf(File("*")),
        )
      }
      when (this) {
        is FilePermissionState -> {
          // Removing `*` leaves exactly the added roots. With `*` already included and nothing
          // removed, the added roots are covered and are not appended.
          val included =
            if (PermissionState.isAllFiles(remove)) { 
              add 
            } else if (PermissionState.isAllFiles(included) && remove.isEmpty()) {
              included
            } else { 
              // Existing roots inside an added or removed root are dropped before the added roots
              // are appended. For example, included [/a/b] with add [/a] gives [/a].
              included.filter { file -> add.none { FileUtil.isAncestor(it, file, false) } &&
                  remove.none { FileUtil.isAncestor(it, file, false) } } + add
            }

          // Exclusions inside an added root are dropped so they can't override the new inclusion.
          // Exclusions above it stay, and lose to it by specificity.
          return copy(
            included = included,
            excluded = excluded.filter { file -> add.none { FileUtil.isAncestor(it, file, false) } },
          )
        }
        else -> {
          // With a null or non-file state, remove is ignored and the result holds only the added
          // roots.
          return FilePermissionState(add)
        }
      }
    }


    /**
     * Creates new state by modifying this state with the given file sets.
     */
    @CheckReturnValue
    fun PermissionState?.updateExcludedFiles(
      add: List<File> = emptyList(),
      remove: List<File> = emptyList(),
    ): FilePermissionState {
      if (PermissionState.isAllFiles(add)) {
        // Special case when adding "all" files.
        return FilePermissionState(
          excluded = listOf(File("*")),
        )
      }
      when (this) {
        is FilePermissionState -> {
          // Mirrors updateIncludedFiles with the included and excluded lists swapped.
          return copy(
            included = included.filter { file -> add.none { FileUtil.isAncestor(it, file, false) } },
            excluded = if (PermissionState.isAllFiles(remove)) { 
                add 
              } else if (PermissionState.isAllFiles(excluded) && remove.isEmpty()) { 
                excluded
              } else {
                excluded.filter { file -> add.none { FileUtil.isAncestor(it, file, false) } &&
                  remove.none { FileUtil.isAncestor(it, file, false) } } + add
              },
          )
        }
        else -> {
          return FilePermissionState(excluded = add)
        }
      }
    }

    fun fromSerializedString(s: String): FilePermissionState {
      val (included, excluded) = PermissionState.deserializeLists(s)
      return FilePermissionState(
        included.map { File(it) },
        excluded.map { File(it) },
      )
    }

  }
}
