// Stand-in for the IntelliJ Platform's com.intellij.ide.caches.CachesInvalidator (extension point
// com.intellij.cachesInvalidator): what "Invalidate Caches" clears besides the platform's own caches.
package com.intellij.ide.caches

abstract class CachesInvalidator {
  open fun getDescription(): String? = null

  abstract fun invalidateCaches()
}
