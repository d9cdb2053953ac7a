/*
 * Runs the update, statistics and brand initializers directly, as the IDE would at startup. It
 * then reads back the services, channel rules and settings they install. The update customization
 * is also tested on its own: how it picks a default channel from canary or stable, and how it
 * compares build numbers.
 */
package com.android.tools.asfp.external

import com.android.tools.asfp.external.update.AsfpExternalInitializer
import com.android.tools.asfp.external.update.AsfpExternalResourceUrls
import com.android.tools.asfp.external.update.AsfpExternalUpdateStrategyCustomization
import com.android.tools.asfp.external.update.isCanaryBuild
import com.android.tools.asfp.stats.AsfpBrandProvider
import com.android.tools.asfp.stats.AsfpStatsInitializer
import com.google.wireless.android.sdk.stats.AndroidStudioEvent
import com.intellij.internal.statistic.persistence.UsageStatisticsPersistenceComponent
import com.intellij.openapi.actionSystem.ActionManager
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.updateSettings.UpdateStrategyCustomization
import com.intellij.openapi.updateSettings.impl.ChannelStatus
import com.intellij.openapi.updateSettings.impl.UpdateChannel
import com.intellij.openapi.util.BuildNumber
import com.intellij.platform.ide.customization.ExternalProductResourceUrls
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertIs
import kotlin.test.assertTrue
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.Test

/** The brand, statistics and update initializers, as the IDE runs them at start. */
class ProductCustomizationTest {
  @Test
  fun `the update initializer puts the platform product's feed and channel rules in place`() {
    // execute installs the services that getService returns next; before it runs, they need not be
    // the ones checked.
    runBlocking { AsfpExternalInitializer().execute() }
    val app = ApplicationManager.getApplication()
    val urls = app.getService(ExternalProductResourceUrls::class.java)
    assertIs<AsfpExternalResourceUrls>(urls)
    // The update metadata URL must be set, and it must point at an updates.xml feed.
    assertTrue(urls.updateMetadataUrl!!.toExternalForm().endsWith("/updates.xml"))
    assertIs<AsfpExternalUpdateStrategyCustomization>(app.getService(UpdateStrategyCustomization::class.java))
  }

  @Test
  fun `canary builds follow the canary channel, and versions compare by their fourth component`() {
    // isCanaryBuild decides from the full product name: with "Canary" in it the build is canary,
    // and without it the build is not.
    assertTrue(isCanaryBuild("Android Studio for Platform 2024.3.2 Canary 5"))
    assertFalse(isCanaryBuild("Android Studio for Platform 2024.3.2"))
    val canary = AsfpExternalUpdateStrategyCustomization(isCanary = true)
    val stable = AsfpExternalUpdateStrategyCustomization(isCanary = false)
    // The default channel is replaced outright, to EAP for canary and to RELEASE for stable,
    // whichever one is passed in.
    assertEquals(ChannelStatus.EAP, canary.changeDefaultChannel(ChannelStatus.RELEASE))
    assertEquals(ChannelStatus.RELEASE, stable.changeDefaultChannel(ChannelStatus.EAP))
    // A stable install on the release channel does not take updates from an EAP channel.
    assertFalse(stable.isChannelApplicableForUpdates(UpdateChannel("eap", ChannelStatus.EAP), ChannelStatus.RELEASE))

    // The current build's components are 243, 100, 5 and 2431; the fourth, 2431, leads the
    // comparisons below.
    val current = BuildNumber("AI", 243, 100, 5, 2431)
    // 2432 beats 2431 in the fourth component, so this build is newer despite its lower 90 against
    // 100.
    assertTrue(stable.isNewerVersion(BuildNumber("AI", 243, 90, 1, 2432), current))
    // 2421 is below 2431, so this build is older even though 200 beats 100.
    assertFalse(stable.isNewerVersion(BuildNumber("AI", 243, 200, 1, 2421), current))
    // With the fourth components equal, 200 against 100 decides, and the build is newer.
    assertTrue(stable.isNewerVersion(BuildNumber("AI", 243, 200, 1, 2431), current))
    // Both builds share 243 first, yet they differ in the fourth component, 2432 against 2431, so
    // they are not the same major version.
    assertFalse(stable.haveSameMajorVersion(BuildNumber("AI", 243, 1, 1, 2432), current))
  }

  @Test
  fun `internal users get their brand and statistics turned on`() {
    // The internal-user property is read by the initializer, so it must be set before customize
    // runs.
    System.setProperty("asfp.is.googler", "true")
    AsfpStatsInitializer().customize(ActionManager.getInstance())
    val statistics = UsageStatisticsPersistenceComponent.getInstance()
    assertTrue(statistics.isAllowed)
    // Statistics are allowed outright, so no consent notification is asked for.
    assertFalse(statistics.isShowNotification)
    assertEquals(AndroidStudioEvent.IdeBrand.ANDROID_STUDIO_FOR_PLATFORM_INTERNAL, AsfpBrandProvider().get())
  }
}
