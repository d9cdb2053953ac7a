// Stand-in for the IntelliJ Platform's toMutableWorkspaceList (com.intellij.platform.workspace.storage.impl.containers).
package com.intellij.platform.workspace.storage.impl.containers

fun <T> List<T>.toMutableWorkspaceList(): MutableWorkspaceList<T> = MutableWorkspaceList(this)
