// Stand-in for the JPS model's org.jetbrains.jps.model.java.JavaSourceRootType: the Java source and test source roots
// (the workspace model's `java-source` and `java-test` root types).
package org.jetbrains.jps.model.java

import org.jetbrains.jps.model.module.JpsModuleSourceRootType

class JavaSourceRootType private constructor(isForTests: Boolean, val typeId: String) : JpsModuleSourceRootType<Any>(isForTests) {
  companion object {
    @JvmField val SOURCE = JavaSourceRootType(false, "java-source")
    @JvmField val TEST_SOURCE = JavaSourceRootType(true, "java-test")
  }
}
