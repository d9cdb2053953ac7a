package com.android.studio.ml.designer.compose.preview.transform.utils

import com.intellij.psi.PsiClass
import com.intellij.psi.PsiMethod

/**
 * instantiationMethod may be null, so callers must handle its absence.
 */
data class ComposableDependency(
  val psiClass: PsiClass,
  val instantiationMethod: PsiMethod? // Method to create an instance of the class
)
