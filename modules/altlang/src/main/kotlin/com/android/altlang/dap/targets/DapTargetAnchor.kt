package com.android.altlang.dap.targets

import com.intellij.psi.PsiElement

/** A place in a file (e.g. a module's name) where [target] can be run or debugged from the gutter. */
data class DapTargetAnchor(val element: PsiElement, val target: DapTarget, val hostAttributes: Map<String, String> = emptyMap())
