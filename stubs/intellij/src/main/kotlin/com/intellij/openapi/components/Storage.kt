// Stand-in for the IntelliJ Platform's com.intellij.openapi.components.Storage.
package com.intellij.openapi.components

/** The file, in the settings folder, that holds a component's state. */
@Retention(AnnotationRetention.RUNTIME)
annotation class Storage(val value: String = "", val roamingType: RoamingType = RoamingType.DEFAULT)
