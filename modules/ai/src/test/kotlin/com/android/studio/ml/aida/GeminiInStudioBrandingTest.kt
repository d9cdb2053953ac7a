/*
 * Checks the first-party chat branding: its agent-mode sample queries and greeting, and a tier
 * banner shown for business users but not for free ones. It also checks that the default model
 * kept in the app settings is read back as a first-party model.
 */
package com.android.studio.ml.aida

import com.android.studio.ml.GeminiUserInfo
import com.android.studio.ml.ProductBrandingProviderFactory
import com.android.studio.ml.bot.ResponseMode
import com.android.studio.ml.bot.ChatModelPickerImpl
import com.android.studio.ml.bot.StudioBotFlags
import com.android.studio.ml.bot.configuration.StudioBotAppSettings
import com.android.studio.ml.bot.defaultModelId
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertIs
import kotlin.test.assertNull

class GeminiInStudioBrandingTest {
  @Test
  fun `the chat's first-party branding suggests per mode and marks business users`() {
    val branding = assertIs<GeminiInStudioBranding>(ProductBrandingProviderFactory.getInstance().forFirstParty())

    assertEquals(listOf("Add a settings screen to my app", "Fix the build errors in my project"), branding.sampleQueries(ResponseMode.Agent))
    assertEquals("What should I work on?", branding.greetingSecondLine(ResponseMode.Agent))
    val flags = StudioBotFlags.getInstance()
    // Only the business tier gets banner text. The free tier gets null, meaning no banner is
    // shown.
    assertEquals("Business", branding.bottomTimelineTierBannerText(flags, GeminiUserInfo.Business))
    assertNull(branding.bottomTimelineTierBannerText(flags, GeminiUserInfo.Free))
  }

  @Test
  fun `the default model kept in the settings is still first party after a restart`() {
    StudioBotAppSettings.getInstance().chatModelId = defaultModelId
    // A new picker reads the stored model id from the app settings, as it would after a restart.
    val kept = ChatModelPickerImpl().userSelectedModel.value!!

    // The chat shows the first-party branding (its sample queries) only for a model that is not third party.
    assertEquals(defaultModelId, kept)
    assertFalse(kept.isThirdPartyModel)
  }
}
