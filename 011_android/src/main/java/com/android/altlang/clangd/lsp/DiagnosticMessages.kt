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
    val msg = message ?: return ""
    // For MarkupContent, the raw value is returned with its markup kept.
    return if (msg.isLeft) msg.left ?: "" else msg.right?.value ?: ""
  }
