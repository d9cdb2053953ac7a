// Stand-in for the IntelliJ Platform's com.intellij.openapi.util.NlsActions: annotations marking an action's texts.
package com.intellij.openapi.util

object NlsActions {
  @Target(AnnotationTarget.TYPE, AnnotationTarget.VALUE_PARAMETER, AnnotationTarget.FUNCTION, AnnotationTarget.PROPERTY, AnnotationTarget.FIELD)
  annotation class ActionText

  @Target(AnnotationTarget.TYPE, AnnotationTarget.VALUE_PARAMETER, AnnotationTarget.FUNCTION, AnnotationTarget.PROPERTY, AnnotationTarget.FIELD)
  annotation class ActionDescription
}
