// Stand-in for the IntelliJ Platform's com.intellij.credentialStore.Credentials: a user name and its password.
package com.intellij.credentialStore

class Credentials(val userName: String?, private val password: String?) {
  fun getPasswordAsString(): String? = password
}
