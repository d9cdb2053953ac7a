// Stand-in for the IntelliJ Platform's com.intellij.util.xmlb.annotations.Text.
package com.intellij.util.xmlb.annotations

/** Saves a property as the text of its element. */
@Target(AnnotationTarget.PROPERTY, AnnotationTarget.FIELD, AnnotationTarget.FUNCTION, AnnotationTarget.VALUE_PARAMETER)
@Retention(AnnotationRetention.RUNTIME)
annotation class Text
