// Stand-in for the IntelliJ Platform's com.intellij.platform.workspace.storage.GeneratedCodeImplVersion.
package com.intellij.platform.workspace.storage

@Retention(AnnotationRetention.RUNTIME)
annotation class GeneratedCodeImplVersion(val version: Int)
