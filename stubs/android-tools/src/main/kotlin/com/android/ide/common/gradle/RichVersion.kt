// Stand-in for the Android tools' com.android.ide.common.gradle.RichVersion: a dependency's version as written.
package com.android.ide.common.gradle

data class RichVersion(private val text: String) {
  /** The version as a dependency's coordinate writes it. */
  fun toIdentifier(): String? = text

  override fun toString() = text

  companion object {
    @JvmStatic fun parse(text: String): RichVersion = RichVersion(text)
  }
}
