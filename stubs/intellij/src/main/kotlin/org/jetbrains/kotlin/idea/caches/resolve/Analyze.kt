// Stand-in for the Kotlin plug-in's org.jetbrains.kotlin.idea.caches.resolve.analyze: the binding context of an
// element's analysis. This host keeps its resolution in toDescriptor and records no facts in a context.
package org.jetbrains.kotlin.idea.caches.resolve

import org.jetbrains.kotlin.psi.KtElement
import org.jetbrains.kotlin.resolve.BindingContext
import org.jetbrains.kotlin.resolve.lazy.BodyResolveMode

fun KtElement.analyze(bodyResolveMode: BodyResolveMode = BodyResolveMode.FULL): BindingContext = BindingContext()
