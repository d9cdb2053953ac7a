package com.google.aiplugin.rag.bm25

/** The BM25 index that the grep tool searches beside its plain grep. */
typealias Bm25Indexer = Bm25IndexerService
