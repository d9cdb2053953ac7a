package com.google.aiplugin.rag.doc

import com.google.gson.annotations.SerializedName
import com.intellij.openapi.application.ApplicationManager

/** The Android documentation knowledge base: its articles, indexed for search and read by their relative URL. */
interface KbIndexerService {
  /** Whether the articles are indexed and can be searched. */
  fun isReady(): Boolean

  /** Whether the knowledge base could not be fetched or indexed (it then stays not ready). */
  fun isFailed(): Boolean

  /** The articles that best match [query], best first. */
  suspend fun search(query: String): List<KbSearchResult>

  /** The articles of [relativeUrls], in that order; a URL that names no article gives an entry saying so. */
  suspend fun fetchByRelativeUrls(relativeUrls: List<String>): List<KbArticle>

  companion object {
    /** The application's knowledge base, or null when none is registered. */
    fun getInstance(): KbIndexerService? = ApplicationManager.getApplication()?.getService(KbIndexerService::class.java)
  }
}

/** An article found by a search: its title, keywords, a short description and the URL it is read by. */
data class KbSearchResult(
  val title: String,
  val keywords: List<String>,
  val description: String,
  @SerializedName("relative_url") val relativeUrl: String,
)

/** An article's text, read by its relative URL. */
data class KbArticle(
  @SerializedName("relative_url") val relativeUrl: String,
  val title: String,
  val content: String,
)
