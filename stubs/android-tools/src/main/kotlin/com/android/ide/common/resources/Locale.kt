// Stand-in for sdk-common's com.android.ide.common.resources.Locale: a resource locale by its folder qualifier
// ("en", "fr-rCA"); "__" is the default (no locale).
package com.android.ide.common.resources

class Locale private constructor(val qualifier: String) {
  override fun toString() = qualifier

  companion object {
    @JvmStatic fun create(qualifier: String): Locale = Locale(qualifier)
  }
}
