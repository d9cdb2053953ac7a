// Stand-in for the IntelliJ Platform's com.intellij.configurationStore.Property.
package com.intellij.configurationStore

/** Marks a state property that is saved although it has no setter. */
@Target(AnnotationTarget.PROPERTY, AnnotationTarget.FIELD)
@Retention(AnnotationRetention.RUNTIME)
annotation class Property
