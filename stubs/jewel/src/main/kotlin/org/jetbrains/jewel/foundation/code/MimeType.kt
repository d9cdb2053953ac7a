// Stand-in for Jewel's MimeType (org.jetbrains.jewel.foundation.code): a code language's mime type.
package org.jetbrains.jewel.foundation.code

@JvmInline
value class MimeType(private val mimeType: String) {
  override fun toString(): String = mimeType

  object Known {
    val TEXT = MimeType("text/plain")
    val JSON = MimeType("application/json")
    val PYTHON = MimeType("text/x-python")
    val KOTLIN = MimeType("text/kotlin")
    val JAVA = MimeType("text/java")
    val XML = MimeType("text/xml")
  }
}
