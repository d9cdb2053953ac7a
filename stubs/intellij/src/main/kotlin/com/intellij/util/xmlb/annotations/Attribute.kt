// Stand-in for the IntelliJ Platform's com.intellij.util.xmlb.annotations.Attribute.
package com.intellij.util.xmlb.annotations

/** Saves a property as an attribute of its element. */
@Target(AnnotationTarget.PROPERTY, AnnotationTarget.FIELD, AnnotationTarget.FUNCTION, AnnotationTarget.VALUE_PARAMETER, AnnotationTarget.PROPERTY_GETTER)
@Retention(AnnotationRetention.RUNTIME)
annotation class Attribute(val value: String = "", val converter: kotlin.reflect.KClass<out com.intellij.util.xmlb.Converter<*>> = com.intellij.util.xmlb.Converter::class)
