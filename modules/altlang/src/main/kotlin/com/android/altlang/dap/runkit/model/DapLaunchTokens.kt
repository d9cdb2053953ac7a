package com.android.altlang.dap.runkit.model

/**
 * `$NAME` placeholders in a launch template (NAME in upper case, digits and '_'). A string that is only a
 * placeholder becomes the resolved value itself (e.g. the pid as a number); one inside other text is replaced by
 * the value's text. A placeholder that resolves to null stays as written.
 */
object DapLaunchTokens {
  private val TOKEN = Regex("\\$([A-Z_][A-Z0-9_]*)")

  fun expand(document: Map<String, Any?>, resolve: (String) -> Any?): Map<String, Any?> =
    document.mapValuesTo(LinkedHashMap()) { (_, value) -> expandValue(value, resolve) }

  private fun expandValue(value: Any?, resolve: (String) -> Any?): Any? = when (value) {
    is String -> expandString(value, resolve)
    is Map<*, *> -> value.entries.associateTo(LinkedHashMap()) { (k, v) -> k to expandValue(v, resolve) }
    is List<*> -> value.map { expandValue(it, resolve) }
    else -> value
  }

  private fun expandString(text: String, resolve: (String) -> Any?): Any? {
    TOKEN.matchEntire(text)?.let { whole -> return resolve(whole.groupValues[1]) ?: text }
    return TOKEN.replace(text) { match -> resolve(match.groupValues[1])?.toString() ?: match.value }
  }
}
