// Stand-in for the host's ComposePreviewElement: a @Preview function, by the JVM name of its method
// (<package>.<File>Kt.<function>). A plain @Preview has one configuration (no multipreview here).
package com.android.tools.preview

class ComposePreviewElement(val methodFqn: String) {
  fun resolve(): Sequence<ComposePreviewElementInstance<*>> = sequenceOf(ComposePreviewElementInstance<Any>(methodFqn))
}
