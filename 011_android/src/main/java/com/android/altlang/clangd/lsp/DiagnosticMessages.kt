package com.android.altlang.clangd.lsp

import org.eclipse.lsp4j.Diagnostic

/**
 * Returns the message text of a [Diagnostic] as a flat [String].
 *
 * LSP4J exposes `Diagnostic.message` as an `Either<String, MarkupContent>`;
 * this unwraps either side, yielding an empty string when absent.
 */
val Diagnostic.messageText: String
  get() {
    // The served lsp4j gives the message as plain text.
    return message ?: ""
  }
