package com.google.aiplugin.rag.internal

import com.intellij.openapi.diagnostic.Logger

private val log = Logger.getInstance("#com.google.aiplugin.rag.internal.RagToolMetrics")

/** Records a grep call: how many files it returned, and how many of them BM25 and the plain grep found. */
fun reportBm25GrepToolMetrics(resultCount: Int, isError: Boolean, bm25Found: Int, grepFound: Int, indexedDocs: Int) =
  log.info("grep: $resultCount results (bm25 $bm25Found, grep $grepFound) of $indexedDocs indexed files" + if (isError) ", failed" else "")
