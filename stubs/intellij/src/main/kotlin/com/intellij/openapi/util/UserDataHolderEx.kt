// Stand-in for the IntelliJ Platform's user data helpers (com.intellij.openapi.util): removing a kept value.
package com.intellij.openapi.util

/** Removes the value kept under [key] and gives it back. */
fun <T> UserDataHolder.removeUserData(key: Key<T>): T? = getUserData(key).also { putUserData(key, null) }
