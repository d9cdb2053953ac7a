// Stand-in for the IntelliJ Platform's com.intellij.openapi.util.NlsSafe: marks a string that needs no translation.
package com.intellij.openapi.util

@Retention(AnnotationRetention.SOURCE)
@Target(AnnotationTarget.FUNCTION, AnnotationTarget.PROPERTY_GETTER, AnnotationTarget.VALUE_PARAMETER, AnnotationTarget.FIELD, AnnotationTarget.TYPE)
annotation class NlsSafe
