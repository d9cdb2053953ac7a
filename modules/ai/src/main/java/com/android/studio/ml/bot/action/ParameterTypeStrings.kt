package com.android.studio.ml.bot.action

import com.intellij.psi.PsiParameter
import org.jetbrains.kotlin.psi.KtParameter

/** The parameter's type as written. */
fun KtParameter.getTypeString(): String = typeReference?.text.orEmpty()

/** The parameter's type as Java shows it. */
fun PsiParameter.getTypeString(): String = type.presentableText
