/*
 * Exposes javaTestSignatureGenerator as a named (name, description) -> String function object.
 */
package com.android.studio.ml.bot.testgeneration

object JavaTestSignatureGenerator : (String, String) -> String {
  override fun invoke(name: String, description: String): String =
    javaTestSignatureGenerator(name, description)
}
