// Stand-in for the IntelliJ Platform's com.intellij.util.xml.SubTagList: marks a DOM member that lists the sub-tags of
// the given name.
package com.intellij.util.xml

@Target(AnnotationTarget.FUNCTION, AnnotationTarget.PROPERTY_GETTER)
@Retention(AnnotationRetention.RUNTIME)
annotation class SubTagList(val value: String)
