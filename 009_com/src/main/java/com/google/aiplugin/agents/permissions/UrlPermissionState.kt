package com.google.aiplugin.agents.permissions

import com.intellij.openapi.util.io.FileUtil
import org.jetbrains.annotations.CheckReturnValue

/**
 * Represents a set of permissions for a set of urls.
 * @property included set of urls for which the permission has been approved
 * @property excluded set of urls for which the permission has been denied
 */
data class UrlPermissionState(
  val included: List<String> = emptyList(),
  val excluded: List<String> = emptyList(),
) : PermissionState() {
  override fun toString(): String {
    return "included=${included}, excluded=${excluded}"
  }

  override fun toSerializedString(): String {
    // Two spaces separate the lists, so included [a, b] and excluded [c] give "a b  c"; an entry
    // holding a space would not survive fromSerializedString.
    return included.joinToString(" ") + "  " + excluded.joinToString(" ")
  }

  fun isIncluded(url: String): Boolean {
    return getDecision(url) == PermissionDecision.APPROVED
  }

  fun isExcluded(url: String): Boolean {
    return getDecision(url) == PermissionDecision.DENIED
  }
  fun getDecision(url: String): PermissionDecision {
    val bestIncluded = included.fold<String, String?>(null) { best, root ->
      when {
        best == "*" -> best  // once the wildcard is found, later roots are ignored
        root == "*" -> root  // wildcard matches any url
        FileUtil.isAncestor(root, url, false) -> {
          // urlMatches(best, root) holds when root lies at or under best, so the fold keeps the
          // deepest matching root; for url a/b/c with roots a and a/b, a/b wins.
          if (best == null || urlMatches(best, root)) {
            root // if no previous match or root is more specific than the previous match
          } else best  // if root is less specific than the previous match
        }
        else -> best // no match
      }
    }
    val bestExcluded = excluded.fold<String, String?>(null) { best, root ->
      when {
        best == "*" -> best  // once the wildcard is found, later roots are ignored
        root == "*" -> root  // wildcard matches any url
        FileUtil.isAncestor(root, url, false) -> {
          if (best == null || urlMatches(best, root)) {
            root // if no previous match or root is more specific than the previous match
          } else best  // if root is less specific than the previous match
        }
        else -> best // no match
      }
    }
    if (bestIncluded == null && bestExcluded == null) {
      return PermissionDecision.ASK
    } else if (bestIncluded != null && bestExcluded != null) {
      // resolve conflicts between included and excluded urls
      if (bestIncluded == bestExcluded) {
        return PermissionDecision.DENIED // conflict, exclude takes precedence
      }
      // The excluded root lies under the included one, so the narrower exclusion wins; with
      // included a and excluded a/b, url a/b/c is denied.
      if (urlMatches(bestIncluded, bestExcluded)) {
        return PermissionDecision.DENIED // conflict, exclude takes precedence
      } else if (bestExcluded == "*" || urlMatches(bestExcluded, bestIncluded)) {
        // Here the included root is the narrower one, e.g. excluded a and included a/b.
        return PermissionDecision.APPROVED // included an excluded url
      }
      // some urls are not in included or excluded
      return PermissionDecision.DENIED
    } else if (bestIncluded != null) {
      return PermissionDecision.APPROVED
    } else {
      return PermissionDecision.DENIED
    }
  }

  companion object {
    @JvmName("addIncludedUrlsTo")
    fun addIncludedUrls(state: PermissionState?, urls: List<String>): UrlPermissionState = state.addIncludedUrls(urls)

    @JvmName("addExcludedUrlsTo")
    fun addExcludedUrls(state: PermissionState?, urls: List<String>): UrlPermissionState = state.addExcludedUrls(urls)

    @CheckReturnValue
    fun PermissionState?.addIncludedUrls(urls: List<String>): UrlPermissionState {
      // A match-all request replaces the state with a lone wildcard and discards every exclusion.
      return if (isAllMatch(urls)) {
        UrlPermissionState(listOf("*"))
      } else if (this is UrlPermissionState) {
        // Existing entries at or under a new url are dropped from both lists, so the new grant
        // replaces narrower rules instead of conflicting with them.
        val newIncluded = included
          .filter { existing -> urls.none {
            urlMatches(it, existing)
          } }
          .plus(urls)
        val newExcluded = excluded
          .filter { existing ->
            urls.none {
              urlMatches(it, existing)
            }
          }
        UrlPermissionState(included = newIncluded, excluded = newExcluded)
      } else {
        // A null receiver or another kind of state is not merged; only the new urls are kept.
        UrlPermissionState(included = urls)
      }
    }

    @CheckReturnValue
    fun PermissionState?.addExcludedUrls(urls: List<String>): UrlPermissionState {
      return if (isAllMatch(urls)) {
        UrlPermissionState(excluded = listOf("*"))
      } else if (this is UrlPermissionState) {
        // The same pruning as addIncludedUrls applies here, but the new urls are added as
        // exclusions.
        val newExcluded = excluded
          .filter { existing -> urls.none {
            urlMatches(it, existing)
          } }
          .plus(urls)
        val newIncluded = included
          .filter { existing ->
            urls.none {
              urlMatches(it, existing)
            }
          }
        UrlPermissionState(included = newIncluded, excluded = newExcluded)
      } else {
        UrlPermissionState(excluded = urls)
      }
    }

    /** Adds [urls] to the included list (as [addIncludedUrls]) after dropping [removedUrls] from it. */
    fun updateIncludedUrls(state: PermissionState?, urls: List<String> = emptyList(), removedUrls: List<String> = emptyList()): UrlPermissionState {
      val current = state as? UrlPermissionState ?: UrlPermissionState()
      val kept = current.copy(included = current.included - removedUrls.toSet())
      return if (urls.isEmpty()) kept else kept.addIncludedUrls(urls)
    }

    /** Adds [urls] to the excluded list (as [addExcludedUrls]) after dropping [removedUrls] from it. */
    fun updateExcludedUrls(state: PermissionState?, urls: List<String> = emptyList(), removedUrls: List<String> = emptyList()): UrlPermissionState {
      val current = state as? UrlPermissionState ?: UrlPermissionState()
      val kept = current.copy(excluded = current.excluded - removedUrls.toSet())
      return if (urls.isEmpty()) kept else kept.addExcludedUrls(urls)
    }

    fun fromSerializedString(s: String): UrlPermissionState {
      val sep = s.indexOf("  ")
      // A separator at index 0 means the included list was empty, so "  c" yields no included urls
      // and excluded [c].
      val includedString = if (sep == 0) "" else s.substring(0, sep)
      val included = if (includedString.isEmpty()) emptyList() else includedString.split(" ")
      val excludedString = if (sep == s.length - 2) "" else s.substring(sep + 2)
      val excluded = if (excludedString.isEmpty()) emptyList() else excludedString.split(" ")
      return UrlPermissionState(included, excluded)
    }

    // true if url equals baseUrl or lies under it
    fun urlMatches(baseUrl: String, url: String): Boolean =  url == baseUrl ||
      (
        url.startsWith(baseUrl) &&
        (url.get(baseUrl.length) == '/' || url.get(baseUrl.length) == '&')
      )
  }
}
