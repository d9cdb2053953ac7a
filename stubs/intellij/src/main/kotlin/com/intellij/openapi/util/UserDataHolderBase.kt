// Stand-in for the IntelliJ Platform's com.intellij.openapi.util.UserDataHolderBase: a UserDataHolder on a map.
package com.intellij.openapi.util

import java.util.concurrent.ConcurrentHashMap

open class UserDataHolderBase : UserDataHolder {
  private val userData = ConcurrentHashMap<Key<*>, Any>()

  @Suppress("UNCHECKED_CAST")
  override fun <T> getUserData(key: Key<T>): T? = userData[key] as T?

  override fun <T> putUserData(key: Key<T>, value: T?) {
    if (value == null) userData.remove(key) else userData[key] = value
  }

  /** Data that is copied along with the holder (this host keeps it beside the other data). */
  fun <T> putCopyableUserData(key: Key<T>, value: T?) = putUserData(key, value)

  fun <T> getCopyableUserData(key: Key<T>): T? = getUserData(key)
}
