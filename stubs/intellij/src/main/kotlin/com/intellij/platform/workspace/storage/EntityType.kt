// Stand-in for the IntelliJ Platform's com.intellij.platform.workspace.storage.EntityType: the factory of a
// generated entity's builder.
package com.intellij.platform.workspace.storage

abstract class EntityType<E : WorkspaceEntity, B : WorkspaceEntity.Builder<E>> {
  abstract val entityClass: Class<E>

  /** The generated builder class, with a constructor that takes no arguments. */
  abstract val entityImplBuilderClass: Class<*>

  @Suppress("UNCHECKED_CAST")
  fun builder(): B = entityImplBuilderClass.getDeclaredConstructor().newInstance() as B
}
