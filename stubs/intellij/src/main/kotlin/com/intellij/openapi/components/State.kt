// Stand-in for the IntelliJ Platform's com.intellij.openapi.components.State.
package com.intellij.openapi.components

/** Names a persistent component's state and the file it is stored in (the first of [storages]). */
@Target(AnnotationTarget.CLASS)
@Retention(AnnotationRetention.RUNTIME)
annotation class State(val name: String, val storages: Array<Storage> = [])
