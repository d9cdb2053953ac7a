// Part of the IntelliJ Platform stand-in: com.intellij.platform.workspace.storage's reified entities().
@file:JvmName("EntityStorageEntities")
package com.intellij.platform.workspace.storage

/** Every entity of type [T]. */
inline fun <reified T : WorkspaceEntity> EntityStorage.entities(): Sequence<T> = entities(T::class.java)
