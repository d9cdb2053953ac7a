// Stand-in for the IntelliJ Platform's com.intellij.util.containers.ContainerUtil: collection helpers.
package com.intellij.util.containers

import java.util.concurrent.CopyOnWriteArrayList

object ContainerUtil {
  @JvmStatic fun <T> createLockFreeCopyOnWriteList(): MutableList<T> = CopyOnWriteArrayList()
}
