// Stand-in for the IDE's LLM API Blob: binary data (an image) with its mime type.
package com.android.tools.idea.studiobot

class Blob(val data: ByteArray, val mimeType: MimeType) {
  override fun equals(other: Any?) = other is Blob && other.mimeType == mimeType && other.data.contentEquals(data)
  override fun hashCode() = data.contentHashCode() * 31 + mimeType.hashCode()
}
