// Stand-in for the IntelliJ Platform's com.intellij.platform.workspace.storage.GeneratedCodeApiVersion.
package com.intellij.platform.workspace.storage

@Retention(AnnotationRetention.RUNTIME)
annotation class GeneratedCodeApiVersion(val version: Int)
