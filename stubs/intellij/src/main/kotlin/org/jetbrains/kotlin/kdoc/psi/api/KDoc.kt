// Stand-in for the Kotlin plug-in's org.jetbrains.kotlin.kdoc.psi.api.KDoc: a `/** ... */` comment on a declaration.
package org.jetbrains.kotlin.kdoc.psi.api

import com.intellij.psi.PsiDocCommentBase

interface KDoc : PsiDocCommentBase
