package com.android.studio.ml.bot.ui

import com.android.studio.ml.bot.ui.compose.timeline.DeprecationBannerState
import com.android.studio.ml.deprecation.DeprecationPolicy
import com.android.studio.ml.deprecation.DeprecationPolicy.DeprecationStatus
import kotlin.test.assertEquals
import kotlin.test.assertIs
import org.junit.jupiter.api.Test

class DeprecationBannerStateTest {
  @Test
  fun `an unsupported version's banner stays, a deprecated one's can be closed, a supported version has none`() {
    val unsupported = DeprecationBannerState.fromDeprecationPolicy(DeprecationPolicy(DeprecationStatus.UNSUPPORTED))
    assertIs<DeprecationBannerState.Shown>(unsupported)
    assertEquals(false, unsupported is DeprecationBannerState.Shown.Dismissible)
    val deprecated = DeprecationBannerState.fromDeprecationPolicy(DeprecationPolicy(DeprecationStatus.DEPRECATED))
    assertIs<DeprecationBannerState.Shown.Dismissible>(deprecated)
    assertEquals(false, deprecated.dismissed.value)
    assertEquals(
      DeprecationBannerState.None,
      DeprecationBannerState.fromDeprecationPolicy(DeprecationPolicy(DeprecationStatus.SUPPORTED)),
    )
  }
}
