// Stand-in for the IntelliJ Platform's com.intellij.util.xmlb.annotations.Tag.
package com.intellij.util.xmlb.annotations

/** The element name a state class is saved under. */
@Target(AnnotationTarget.CLASS, AnnotationTarget.PROPERTY, AnnotationTarget.FIELD)
@Retention(AnnotationRetention.RUNTIME)
annotation class Tag(val value: String = "")
