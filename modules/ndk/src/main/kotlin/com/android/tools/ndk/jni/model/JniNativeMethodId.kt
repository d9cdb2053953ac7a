package com.android.tools.ndk.jni.model

/**
 * The name the JVM links a native method to: `Java_`, the mangled class name, `_`, the mangled method name and, for an
 * overloaded method ([argTypes] given), `__` and the mangled argument descriptors.
 *
 * Mangling keeps ASCII letters and digits, writes '/' as '_', and escapes '_' as `_1`, ';' as `_2`, '[' as `_3` and
 * any other character as `_0` with its four lower-case hex digits (so a nested class's '$' is `_00024`).
 */
data class JniNativeMethodId(
  val className: FullyQualifiedClassName,
  val methodName: String,
  val argTypes: List<JvmType>?,
) : NativeMethodId() {

  override val functionName: String
    get() = PREFIX + mangle(className.jvm) + "_" + mangle(methodName) +
      (argTypes?.let { types -> "__" + mangle(types.joinToString("") { it.toJvmType() }) } ?: "")

  companion object {
    private const val PREFIX = "Java_"

    private fun mangle(s: String): String = buildString {
      for (c in s) {
        when {
          c == '/' -> append('_')
          c == '_' -> append("_1")
          c == ';' -> append("_2")
          c == '[' -> append("_3")
          c in 'a'..'z' || c in 'A'..'Z' || c in '0'..'9' -> append(c)
          else -> append("_0").append(String.format("%04x", c.code))
        }
      }
    }

    /**
     * Parses a JNI function name back into the class, method and (for the long form) argument types; null for a name
     * that is not one (no `Java_` prefix, no class or method part, a bad escape or argument descriptor).
     */
    @JvmStatic
    fun fromJniMethodName(functionName: String): JniNativeMethodId? {
      if (!functionName.startsWith(PREFIX)) return null
      val s = functionName.substring(PREFIX.length)
      val parts = mutableListOf(StringBuilder())
      var args: String? = null
      var i = 0
      while (i < s.length) {
        val c = s[i]
        if (c != '_') {
          if (!(c in 'a'..'z' || c in 'A'..'Z' || c in '0'..'9')) return null
          parts.last().append(c)
          i++
          continue
        }
        val next = s.getOrNull(i + 1)
        when (next) {
          '0' -> {
            val code = s.substring(i + 2, minOf(i + 6, s.length)).takeIf { it.length == 4 }?.toIntOrNull(16) ?: return null
            parts.last().append(code.toChar())
            i += 6
          }
          '1' -> { parts.last().append('_'); i += 2 }
          '2', '3' -> return null
          '_' -> {
            // A separator followed by an escape starting the next name part, or the separator of the argument list.
            if (s.getOrNull(i + 2) in setOf('0', '1')) {
              parts += StringBuilder()
              i++
            } else {
              args = demangleArguments(s.substring(i + 2)) ?: return null
              break
            }
          }
          null -> return null
          else -> { parts += StringBuilder(); i++ }
        }
      }
      if (parts.size < 2 || parts.any { it.isEmpty() }) return null
      val argTypes = args?.let { parseArguments(it) ?: return null }
      val classParts = parts.dropLast(1).map { it.toString() }
      val className = FullyQualifiedClassName(classParts.dropLast(1), classParts.last().split('$'))
      if (className.classes.any { it.isEmpty() }) return null
      return JniNativeMethodId(className, parts.last().toString(), argTypes)
    }

    /** The argument descriptors of the long form: '_' is '/', and `_1`, `_2`, `_3`, `_0xxxx` are escapes. */
    private fun demangleArguments(s: String): String? = buildString {
      var i = 0
      while (i < s.length) {
        val c = s[i]
        if (c != '_') {
          append(c)
          i++
          continue
        }
        when (s.getOrNull(i + 1)) {
          '0' -> {
            val code = s.substring(i + 2, minOf(i + 6, s.length)).takeIf { it.length == 4 }?.toIntOrNull(16) ?: return null
            append(code.toChar())
            i += 6
          }
          '1' -> { append('_'); i += 2 }
          '2' -> { append(';'); i += 2 }
          '3' -> { append('['); i += 2 }
          else -> { append('/'); i++ }
        }
      }
    }

    private fun parseArguments(descriptors: String): List<JvmType>? {
      val chars = descriptors.iterator()
      val types = mutableListOf<JvmType>()
      while (chars.hasNext()) {
        types += try {
          JvmType.fromChars(chars)
        } catch (e: IllegalArgumentException) {
          return null
        }
      }
      return types
    }
  }
}
