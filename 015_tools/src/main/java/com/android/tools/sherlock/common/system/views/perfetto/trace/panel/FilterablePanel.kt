package com.android.tools.sherlock.common.system.views.perfetto.trace.panel

/** A panel that a track filter matches by its title and tags. */
interface FilterablePanel : Panel {
  fun include(matcher: QueryMatcher): Boolean

  fun include(query: String, isRegex: Boolean): Boolean = include(QueryMatcher.create(query, isRegex))

  /**
   * Matches a title and tags against a query: a regular expression found in one of them, or plain
   * words that must all be found, ignoring case, each in the title or a tag.
   */
  class QueryMatcher private constructor(private val regex: Regex?, private val terms: List<String>) {
    fun matches(title: String, tags: Collection<String>): Boolean {
      if (regex != null) return regex.containsMatchIn(title) || tags.any { regex.containsMatchIn(it) }
      return terms.all { term -> title.contains(term, ignoreCase = true) || tags.any { it.contains(term, ignoreCase = true) } }
    }

    companion object {
      /** An invalid regular expression matches nothing. */
      fun create(query: String, isRegex: Boolean): QueryMatcher =
        if (isRegex) {
          QueryMatcher(runCatching { Regex(query) }.getOrElse { Regex("(?!)") }, emptyList())
        } else {
          QueryMatcher(null, parsePlainQueryTerms(query))
        }
    }
  }

  companion object {
    /** The words of a plain query. */
    fun parsePlainQueryTerms(query: String): List<String> = query.trim().split(Regex("\\s+")).filter { it.isNotEmpty() }
  }
}
