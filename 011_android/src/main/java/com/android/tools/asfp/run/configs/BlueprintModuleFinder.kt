/*
 * Casts a PSI element to a Blueprint module definition, or yields null.
 */
package com.android.tools.asfp.run.configs

import com.android.altlang.soong.psi.BlueprintModuleDef
import com.intellij.psi.PsiElement

private val moduleFinder: (PsiElement) -> BlueprintModuleDef? = { it as? BlueprintModuleDef }
