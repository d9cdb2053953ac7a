// Stand-in for the IDE's LLM API mime type properties (com.android.tools.idea.studiobot.mimetype): a type's base and
// kind, read as properties (the same names also stand as functions in MimeTypes.kt).
package com.android.tools.idea.studiobot.mimetype

/** The type without its attributes ("text/kotlin; role=gradle" gives "text/kotlin"). */
val MimeType.base: MimeType
  get() = MimeType(mimeType.substringBefore(';').trim())

val MimeType.isText: Boolean
  get() = isText()

val MimeType.isKotlin: Boolean
  get() = isKotlin()

val MimeType.isJava: Boolean
  get() = isJava()

val MimeType.isXml: Boolean
  get() = isXml()

val MimeType?.isGradle: Boolean
  get() = this?.isGradle() == true
