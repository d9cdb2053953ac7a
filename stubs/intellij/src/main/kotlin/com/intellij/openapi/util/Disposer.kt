// Stand-in for the IntelliJ Platform's com.intellij.openapi.util.Disposer.
package com.intellij.openapi.util

import com.intellij.openapi.Disposable
import java.util.Collections
import java.util.IdentityHashMap
import java.util.WeakHashMap

/** The tree of [Disposable]s: disposing a parent disposes its children first, the last registered first. */
object Disposer {
  private val children = IdentityHashMap<Disposable, MutableList<Disposable>>()
  private val parents = IdentityHashMap<Disposable, Disposable>()
  private val disposed: MutableSet<Disposable> = Collections.newSetFromMap(WeakHashMap())

  @JvmStatic
  fun register(parent: Disposable, child: Disposable) {
    check(tryRegister(parent, child)) { "Parent $parent has already been disposed" }
  }

  @JvmStatic
  fun tryRegister(parent: Disposable, child: Disposable): Boolean = synchronized(this) {
    if (parent in disposed) return false
    parents.put(child, parent)?.let { children[it]?.remove(child) }
    children.getOrPut(parent) { mutableListOf() }.add(child)
    true
  }

  @JvmStatic
  fun dispose(disposable: Disposable) {
    val kids = synchronized(this) {
      if (!disposed.add(disposable)) return
      parents.remove(disposable)?.let { children[it]?.remove(disposable) }
      children.remove(disposable).orEmpty()
    }
    // A child whose dispose throws stops the rest here, where the IDE still disposes the others
    // and reports the failure afterwards.
    kids.asReversed().forEach { dispose(it) }
    disposable.dispose()
  }

  @JvmStatic
  fun isDisposed(disposable: Disposable): Boolean = synchronized(this) { disposable in disposed }

  @JvmStatic
  fun newDisposable(): Disposable = newDisposable("newDisposable")

  @JvmStatic
  fun newDisposable(debugName: String): Disposable = object : Disposable {
    override fun dispose() {}
    override fun toString() = debugName
  }

  @JvmStatic
  fun newDisposable(parent: Disposable, debugName: String = "newDisposable"): Disposable =
    newDisposable(debugName).also { register(parent, it) }
}
