/*
 * Hex-encodes a string's SHA-256 digest as lowercase byte pairs, and cuts character sequences to a
 * maximum length.
 */
package com.google.aiplugin.rag.embedding

import java.security.MessageDigest

fun sha256(input: String): String {
  return MessageDigest.getInstance("SHA-256")
    .digest(input.toByteArray())
    .joinToString("") { "%02x".format(it) }
}

fun CharSequence.limit(maxLength: Int) = if (length > maxLength) subSequence(0, maxLength) else this
