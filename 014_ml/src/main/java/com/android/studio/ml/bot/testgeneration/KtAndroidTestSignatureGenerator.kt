/*
 * Exposes ktAndroidTestSignatureGenerator as a named (name, description) -> String function
 * object.
 */
package com.android.studio.ml.bot.testgeneration

object KtAndroidTestSignatureGenerator : (String, String) -> String {
  override fun invoke(name: String, description: String): String =
    ktAndroidTestSignatureGenerator(name, description)
}
