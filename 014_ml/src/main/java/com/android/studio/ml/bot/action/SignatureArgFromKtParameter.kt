/*
 * Adapts a Kotlin parameter to its type string, usable wherever a (KtParameter) -> CharSequence
 * function is expected.
 */
package com.android.studio.ml.bot.action

import org.jetbrains.kotlin.psi.KtParameter

private object SignatureArgFromKtParameter : ((KtParameter) -> CharSequence) {

  override fun invoke(p1: KtParameter): CharSequence {
    return p1.getTypeString()
  }
}
