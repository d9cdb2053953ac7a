// Stand-in for the IntelliJ Platform's com.intellij.openapi.util.NlsContexts: annotations naming a text's place.
package com.intellij.openapi.util

object NlsContexts {
  @Target(AnnotationTarget.TYPE, AnnotationTarget.VALUE_PARAMETER, AnnotationTarget.FUNCTION, AnnotationTarget.PROPERTY)
  annotation class DetailedDescription
}
