package com.google.aiplugin.agents.permissions

import org.jetbrains.annotations.CheckReturnValue

/**
 * The URL-based permission state. A URL matching an entry of [included] is approved and a URL
 * matching an entry of [excluded] is denied; when both match, the more specific entry decides.
 * A URL matching neither list needs to be asked for.
 */
data class UrlPermissionState(
  val included: List<String> = emptyList(),
  val excluded: List<String> = emptyList(),
) : PermissionState() {

  override fun toString(): String {
    return "included=$included, excluded=$excluded"
  }

  /**
   * The list order must match the destructuring in fromSerializedString: included first, then
   * excluded.
   */
  override fun toSerializedString(): String = serializeLists(included, excluded)

  fun isIncluded(url: String): Boolean =
    this.getDecision(url) is PermissionDecision.Approved

  fun isExcluded(url: String): Boolean =
    this.getDecision(url) is PermissionDecision.Denied

  fun getDecision(url: String): PermissionDecision {
    var incMatch: String? = null
    var excMatch: String? = null
    for (allowedRoot in included) {
      // "*" stands as the match unless a more specific entry in this list also matches.
      if (allowedRoot == "*") {
        if (incMatch == null) incMatch = allowedRoot
        continue
      }
      if (urlMatches(allowedRoot, url)) {
        if (incMatch == null || urlMatches(incMatch, allowedRoot)) {
          incMatch = allowedRoot
        }
      }
    }
    for (excludedRoot in excluded) {
      if (excludedRoot == "*") {
        if (excMatch == null) excMatch = excludedRoot
        continue
      }
      if (urlMatches(excludedRoot, url)) {
        if (excMatch == null || urlMatches(excMatch, excludedRoot)) {
          excMatch = excludedRoot
        }
      }
    }
    if (incMatch == null && excMatch == null) return PermissionDecision.ASK
    if (incMatch != null && excMatch != null) {
      return when {
        // The same entry in both lists resolves to a denial.
        incMatch == excMatch -> PermissionDecision.DENIED
        urlMatches(incMatch, excMatch) -> PermissionDecision.DENIED // excluded closer
        urlMatches(excMatch, incMatch) -> PermissionDecision.APPROVED // included closer
        else -> PermissionDecision.DENIED // neither is more specific, deny.
      }
    }
    return if (incMatch != null) PermissionDecision.APPROVED else PermissionDecision.DENIED
  }

  companion object {
    /**
     * Updates the current state by adding and/or removing included URLs.
     *
     * @param add a list of URLs to add to the set of included URLs. During update, each of these
     *   URLs will be checked against all existing included URLs. If an existing included URL is
     *   "included" by any URL in this `add` list, that existing included URL will be removed.
     *   Existing excluded URLs "included" by any URL in this list are removed as well.
     * @param remove a list of URLs to remove from the set of included URLs. If an existing
     *   included URL is "included" by any URL in this list, that existing URL is removed.
     * @return A new [UrlPermissionState] with the URLs updated. If the receiver is not a
     *   [UrlPermissionState], a new one is created holding only the `add` URLs.
     */
    @CheckReturnValue
    fun PermissionState?.updateIncludedUrls(
      add: List<String> = emptyList(),
      remove: List<String> = emptyList(),
    ): UrlPermissionState {
      // An all-match add replaces the whole state, which drops every exclusion.
      if (PermissionState.isAllMatch(add)) {
        return UrlPermissionState(listOf("*"))
      }
      // A null or non-URL receiver keeps nothing from its old state.
      if (this !is UrlPermissionState) {
        return UrlPermissionState(add)
      }
      val newIncluded =
        when {
          PermissionState.isAllMatch(remove) -> add // everything removed, just add.
          // Nothing to add or remove and "*" already includes everything.
          PermissionState.isAllMatch(included) && remove.isEmpty() && add.isEmpty() -> included
          else ->
            // Start with current included URLs, filter out those that are "subsumed" by the new
            // `add` URLs or by the `remove` URLs, then append all new `add` URLs.
            included.filter { currentUrl ->
              add.none { newUrl -> urlMatches(newUrl, currentUrl) } &&
                remove.none { removeUrl -> urlMatches(removeUrl, currentUrl) }
            } + add
        }
      // Exclusions lying under a newly included URL are dropped, even when "remove" is all-match,
      // so a more specific denial cannot override the new grant.
      val newExcluded =
        excluded.filter { existingExcluded ->
          // drop exclusions covered by the newly included URLs
          add.none { urlMatches(it, existingExcluded) }
        }
      return UrlPermissionState(newIncluded, newExcluded)
    }

    /**
     * Updates the current state by adding and/or removing excluded URLs.
     *
     * @param add a list of URLs to add to the set of excluded URLs. During update, each of these
     *   URLs will be checked against all existing excluded URLs. If an existing excluded URL is
     *   "included" by any URL in this `add` list, that existing excluded URL will be replaced.
     *   Existing included URLs "included" by any URL in this list are removed as well.
     * @param remove a list of URLs to remove from the set of excluded URLs. If an existing
     *   excluded URL is "included" by any URL in this list, that existing URL is removed.
     * @return A new [UrlPermissionState] with the URLs updated. If the receiver is not a
     *   [UrlPermissionState], a new one is created holding only the `add` URLs as excluded.
     */
    @CheckReturnValue
    fun PermissionState?.updateExcludedUrls(
      add: List<String> = emptyList(),
      remove: List<String> = emptyList(),
    ): UrlPermissionState {
      // An all-match add leaves only "*" as excluded and clears every inclusion.
      if (PermissionState.isAllMatch(add)) {
        return UrlPermissionState(emptyList(), listOf("*"))
      }
      if (this !is UrlPermissionState) {
        return UrlPermissionState(emptyList(), add)
      }
      val newExcluded =
        when {
          PermissionState.isAllMatch(remove) -> add // everything removed, just add.
          // Nothing to add or remove and "*" already excludes everything.
          PermissionState.isAllMatch(excluded) && remove.isEmpty() && add.isEmpty() -> excluded
          else ->
            // Start with current excluded URLs, filter out those that are "subsumed" by the new
            // `add` URLs or by the `remove` URLs, then append all new `add` URLs.
            excluded.filter { currentUrl ->
              add.none { newUrl -> urlMatches(newUrl, currentUrl) } &&
                remove.none { removeUrl -> urlMatches(removeUrl, currentUrl) }
            } + add
        }
      // Inclusions lying under a newly excluded URL are dropped so the new denial takes effect.
      val newIncluded =
        included.filter { existingIncluded ->
          // drop inclusions covered by the newly excluded URLs
          add.none { newUrl -> urlMatches(newUrl, existingIncluded) }
        }
      return UrlPermissionState(newIncluded, newExcluded)
    }

    fun fromSerializedString(s: String): UrlPermissionState {
      val (included, excluded) = PermissionState.deserializeLists(s)
      return UrlPermissionState(included, excluded)
    }

    /**
     * Checks if a [url] is "included" by a given [baseUrl]. This is true if [baseUrl] is "*", if
     * the [url] is equal to [baseUrl], or if it starts with [baseUrl] at a delimiter boundary.
     */
    fun urlMatches(baseUrl: String, url: String): Boolean {
      if (baseUrl == "*") return true // everything will be included by "*".
      if (url == baseUrl) return true // exact match
      // If the included url is a prefix, we need to check if it's followed by one of the allowed
      // characters/delimiters.
      if (!url.startsWith(baseUrl)) return false // quick check.
      val last = baseUrl.lastOrNull()
      // if the stem of the url ends with one of these chars, we're good.
      if (last != null && last in listOf('/', '?', '#', ';', '&')) return true
      // nothing follows the base url.
      val nextChar = url.getOrNull(baseUrl.length) ?: return true
      // valid chars.
      return nextChar in listOf('/', '?', '#', ';', '&')
    }
  }
}
