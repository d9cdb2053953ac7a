// Stand-in for the IntelliJ Platform's com.intellij.ide.passwordSafe.PasswordSafe: this host keeps secrets in memory
// for the session (no system keychain), by service and user name.
package com.intellij.ide.passwordSafe

import com.intellij.credentialStore.CredentialAttributes
import com.intellij.credentialStore.Credentials
import java.util.concurrent.ConcurrentHashMap

class PasswordSafe {
  private val secrets = ConcurrentHashMap<CredentialAttributes, Credentials>()

  fun get(attributes: CredentialAttributes): Credentials? = secrets[attributes]

  /** Stores [credentials] under [attributes]; none (or no password) removes what was there. */
  fun set(attributes: CredentialAttributes, credentials: Credentials?) {
    if (credentials?.getPasswordAsString() == null) secrets.remove(attributes) else secrets[attributes] = credentials
  }

  companion object {
    @JvmStatic val instance: PasswordSafe = PasswordSafe()
  }
}
