// Stand-in for the IDE's LLM API MimeType (com.android.tools.idea.studiobot): a content type, with attributes after
// ';' (for example "text/x-kotlin; role=gradle").
package com.android.tools.idea.studiobot

/**
 * Wraps one content-type string, which toString returns as is. The companion holds fixed values
 * for common formats, some sharing a base type and differing only by their role attribute.
 */
@JvmInline
value class MimeType(val mimeType: String) {
  /** The mime type text. */
  val value: String get() = mimeType

  override fun toString() = mimeType

  companion object {
    val UNKNOWN = MimeType("application/octet-stream")
    val TEXT = MimeType("text/plain")
    val KOTLIN = MimeType("text/kotlin")
    val JAVA = MimeType("text/java")
    val GROOVY = MimeType("text/groovy")
    val XML = MimeType("text/xml")
    val MANIFEST = MimeType("text/xml; role=manifest")
    val GRADLE = MimeType("text/groovy; role=gradle")
    val GRADLE_KTS = MimeType("text/kotlin; role=gradle")
    val TOML = MimeType("text/toml")
    val JSON = MimeType("application/json")
    val PROPERTIES = MimeType("text/properties")
    val PROTO = MimeType("text/x-protobuf")
    val PROGUARD = MimeType("text/x-proguard")
    val AIDL = MimeType("text/x-aidl")
    val AGSL = MimeType("text/x-agsl")
    val C = MimeType("text/c")
    val CPP = MimeType("text/c++")
    val DART = MimeType("text/dart")
    val RUST = MimeType("text/rust")
    val PYTHON = MimeType("text/python")
    val JAVASCRIPT = MimeType("text/javascript")
    val TYPESCRIPT = MimeType("text/typescript")
    val SHELL = MimeType("application/x-sh")
    val SQL = MimeType("text/x-sql")
    val REGEX = MimeType("text/x-regex")
    val DIFF = MimeType("text/x-diff")
    val SVG = MimeType("image/svg+xml")
    val PNG = MimeType("image/png")
    val JPEG = MimeType("image/jpeg")
    val WEBP = MimeType("image/webp")
    val HEIC = MimeType("image/heic")
    val HEIF = MimeType("image/heif")
  }
}
