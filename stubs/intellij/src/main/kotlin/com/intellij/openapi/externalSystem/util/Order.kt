// Stand-in for the IntelliJ Platform's com.intellij.openapi.externalSystem.util.Order: a data service's run order.
package com.intellij.openapi.externalSystem.util

@Retention(AnnotationRetention.RUNTIME)
@Target(AnnotationTarget.CLASS)
annotation class Order(val value: Int)
