// Stand-in for the Kotlin compiler's org.jetbrains.kotlin.util.capitalizeDecapitalize (the real jar carries the
// compiler's own PSI, which the host's stand-ins replace): the string helpers that are called.
package org.jetbrains.kotlin.util.capitalizeDecapitalize

/** The string with its first character upper-cased if it is an ASCII letter. */
fun String.capitalizeAsciiOnly(): String =
  if (isNotEmpty() && this[0] in 'a'..'z') this[0].uppercaseChar() + substring(1) else this
