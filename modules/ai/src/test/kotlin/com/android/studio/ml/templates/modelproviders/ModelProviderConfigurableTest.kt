/*
 * Checks how model providers are stored, shown and validated. Provider lists are saved through
 * ModelDataStateManager. ModelProviderConfigurable's reset loads them without marking the page
 * modified, and apply refuses a nameless provider. DataValidator is called directly to check which
 * rule it reports first. Each test gets a fresh config folder so no stored providers carry over.
 */
package com.android.studio.ml.templates.modelproviders

import com.android.studio.ml.templates.modelproviders.data.DataValidator
import com.android.studio.ml.templates.modelproviders.data.ModelDataStateManager
import com.android.studio.ml.templates.modelproviders.data.ModelDetails
import com.android.studio.ml.templates.modelproviders.data.ProviderData
import com.android.studio.ml.templates.modelproviders.data.ProviderDetails
import com.android.studio.ml.templates.modelproviders.data.ProviderType
import com.intellij.openapi.options.ConfigurationException
import java.nio.file.Files
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertFalse
import kotlin.test.assertNull
import org.junit.jupiter.api.BeforeEach

class ModelProviderConfigurableTest {
  @BeforeEach
  fun settingsFolder() {
    System.setProperty("idea.config.path", Files.createTempDirectory("ai-settings").toString())
  }

  /**
   * A remote provider with one model and, unless given, an empty key.
   */
  private fun remote(name: String, url: String, key: String = "") =
    ProviderDetails(name, ProviderType.REMOTE, listOf(ModelDetails("M", "m-1")), ProviderData.RemoteProviderData(url, key))

  private fun local(name: String, port: String) = ProviderDetails(name, ProviderType.LOCAL, providerData = ProviderData.LocalProviderData(port))

  @Test
  fun `a provider added on the page is stored and shown again, one without a name is refused`() {
    val added = remote("Model stand-in", "http://127.0.0.1:7101/v1", "key-123")
    ModelDataStateManager.saveState(listOf(added))

    // createComponent must come before reset, which fills the page from the stored providers.
    val page = ModelProviderConfigurable()
    page.createComponent()
    page.reset()
    // Loading the stored list changes neither the page's modified state nor the list itself.
    assertFalse(page.isModified())
    assertEquals(listOf(added), ModelDataStateManager.getPersistedState())

    // Stored straight through saveState, which lets the nameless provider in; only the page's
    // apply rejects it.
    ModelDataStateManager.saveState(listOf(added, remote("", "http://127.0.0.1:7102/v1")))
    page.reset()
    val error = assertFailsWith<ConfigurationException> { page.apply() }
    assertEquals("A provider has no name.", error.message)
  }

  @Test
  fun `the validator reports the first rule broken`() {
    // null when execute does not throw, else the message of the first broken rule.
    fun message(vararg providers: ProviderDetails) =
      runCatching { DataValidator.execute(providers.toList()) }.exceptionOrNull()?.message

    assertNull(message(local("a", "8080"), remote("b", "http://x")))
    // A port of only a space counts as no port.
    assertEquals("A local provider has no port.", message(local("a", " ")))
    assertEquals("A port must be a number from 0 to 65535.", message(local("a", "70000")))
    // "08080" and "8080" count as the same port, so ports are compared as numbers.
    assertEquals("Two local providers use the same port.", message(local("a", "8080"), local("b", "08080")))
    // " a " and "a" clash, so names are compared without their outer spaces.
    assertEquals("Two providers have the same name.", message(local("a", "1"), remote(" a ", "http://y")))
    assertEquals("Two remote providers use the same URL.", message(remote("a", "http://x"), remote("b", "http://x")))
    assertEquals("A remote provider has no URL.", message(remote("a", "")))
    // Names are checked before ports.
    assertEquals("A provider has no name.", message(local("", "x")))
  }
}
