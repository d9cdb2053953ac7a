/*
 * Keeps one Gemini API key in the IDE password safe, under a product-specific service name with no
 * user name, and mirrors in a state flow whether the key is non-blank. When the shared entry is
 * missing, reading falls back to an older per-user entry and copies any value it finds into the
 * shared entry, which also updates the flag. The flag is filled in asynchronously on first access,
 * so it reads false until that read finishes.
 */
package com.android.studio.ml.bot.configuration

import com.android.studio.ml.Authenticator
import com.intellij.credentialStore.CredentialAttributes
import com.intellij.credentialStore.Credentials
import com.intellij.credentialStore.generateServiceName
import com.intellij.ide.passwordSafe.PasswordSafe
import com.intellij.util.PlatformUtils
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

class GeminiApiKeyServiceImpl(scope: CoroutineScope) : GeminiApiKeyService {

  private val _hasGeminiApiKey = MutableStateFlow(false)
  override val hasGeminiApiKey: StateFlow<Boolean> by
    lazy(LazyThreadSafetyMode.NONE) {
      scope.launch { _hasGeminiApiKey.value = getGeminiApiKey().isNullOrBlank().not() }
      _hasGeminiApiKey.asStateFlow()
    }

  // Legacy location: the key stored under the logged-in user's name
  private fun legacyUsernameSpecificApiKey(): String? {
    // This entry can only be found while a user is logged in with a friendly name; otherwise the
    // method returns null.
    val productName = PlatformUtils.getPlatformPrefix()
    return Authenticator.current().loggedInUser?.friendlyName?.let { currentUsername ->
      val credentialAttributes =
        CredentialAttributes(generateServiceName("Gemini in $productName", "API Key"), currentUsername)
      PasswordSafe.instance.get(credentialAttributes)?.getPasswordAsString()
    }
  }

  private fun createCredentialAttributes(): CredentialAttributes {
    val productName = PlatformUtils.getPlatformPrefix()
    return CredentialAttributes(generateServiceName("Gemini in $productName", "API Key"), null as String?)
  }

  override fun getGeminiApiKey() =
    createCredentialAttributes().let { PasswordSafe.instance.get(it)?.getPasswordAsString() }
      ?: legacyUsernameSpecificApiKey()?.also { setGeminiApiKey(it) }

  override fun setGeminiApiKey(apiKey: String) {
    // A blank key such as "  " becomes null, so it is stored as a null password and the flag drops
    // to false.
    val nullableApiKey = apiKey.ifBlank { null }
    _hasGeminiApiKey.value = nullableApiKey != null
    val credentialAttributes = createCredentialAttributes()
    val credentials = Credentials(null, nullableApiKey) // no user name
    PasswordSafe.instance.set(credentialAttributes, credentials)
  }
}
