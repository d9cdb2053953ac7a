// Stand-in for the IntelliJ Platform's com.intellij.util.xmlb.annotations.XMap.
package com.intellij.util.xmlb.annotations

/** A map property is saved as one tag per entry, its key in an attribute. */
@Target(AnnotationTarget.FUNCTION, AnnotationTarget.PROPERTY_GETTER, AnnotationTarget.FIELD)
@Retention(AnnotationRetention.RUNTIME)
annotation class XMap(val entryTagName: String = "entry", val keyAttributeName: String = "key")
