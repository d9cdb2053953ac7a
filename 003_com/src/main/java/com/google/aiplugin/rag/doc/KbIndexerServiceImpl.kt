package com.google.aiplugin.rag.doc

import org.jetbrains.annotations.VisibleForTesting

@VisibleForTesting
const val READY_FILE_NAME = "index_ready.json"
private const val READY_FILE_POLL_INTERVAL_MS = 500L
/**
 * At 500 ms intervals, a 30 s timeout allows about 60 checks.
 */
private const val READY_FILE_TIMEOUT_MS = 30000L
private const val FETCHED_DOC_CONTENT_LIMIT = 240000
private const val KB_ZIP_BASE_URL: String = "https://dl.google.com/dac/"
private const val KB_ZIP_REL_PATH: String = "dac_kb.zip"
private const val KB_ZIP_DIR: String = "kbzip"
private const val KB_ZIP_CACHE_DIR: String = "cache"
private const val KB_ZIP_NETWORK_TIMEOUT_MS: Int = 30_000
/**
 * 720 hours is 30 days.
 */
private const val KB_ZIP_CACHE_EXPIRARY_HOURS: Int = 720
// Query quality priorities.
private const val USE_QUERY_PARSER = true
private const val TITLE_BOOST = 10.0f
private const val PHRASE_BOOST = 10.0f
private const val MIN_OR_MATCHES = 0.4f
