/*
 * Supplies analytics with a constant IDE brand, the Android Studio for Platform value, on every
 * request.
 */
package com.android.tools.asfp.external.stats

import com.android.tools.idea.analytics.IdeBrandProvider
import com.google.wireless.android.sdk.stats.AndroidStudioEvent

/**
 * IdeBrandProvider implementation for ASFP external builds.
 */
class AsfpExternalBrandProvider : IdeBrandProvider {

  /**
   * Keeps no state, so each call returns the same enum constant.
   */
  override fun get(): AndroidStudioEvent.IdeBrand {
    return AndroidStudioEvent.IdeBrand.ANDROID_STUDIO_FOR_PLATFORM
  }
}
