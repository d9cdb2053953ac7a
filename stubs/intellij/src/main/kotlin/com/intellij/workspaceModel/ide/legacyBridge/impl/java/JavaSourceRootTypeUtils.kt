// Stand-in for the IntelliJ Platform's com.intellij.workspaceModel.ide.legacyBridge.impl.java.JavaSourceRootTypeUtils:
// the type ids of Java source and test roots.
package com.intellij.workspaceModel.ide.legacyBridge.impl.java

import com.intellij.platform.workspace.jps.entities.SourceRootTypeId

object JavaSourceRootTypeUtils {
  @JvmField val JAVA_SOURCE_ROOT_ENTITY_TYPE_ID = SourceRootTypeId("java-source")
  @JvmField val JAVA_TEST_ROOT_ENTITY_TYPE_ID = SourceRootTypeId("java-test")
}
