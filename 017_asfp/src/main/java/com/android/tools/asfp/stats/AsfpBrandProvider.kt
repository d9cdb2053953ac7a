/*
 * Reports the analytics IDE brand as the internal or public platform brand, depending on the
 * application manager's internal flag.
 */
package com.android.tools.asfp.stats

import com.android.tools.asfp.application.AsfpApplicationManager
import com.android.tools.idea.analytics.IdeBrandProvider
import com.google.wireless.android.sdk.stats.AndroidStudioEvent

class AsfpBrandProvider : IdeBrandProvider {
  override fun get(): AndroidStudioEvent.IdeBrand {
    return ideBrand
  }
}

/**
 * The internal flag is read only on first access, and every later caller shares that one result.
 */
val ideBrand: AndroidStudioEvent.IdeBrand by lazy {
  if (AsfpApplicationManager.getInstance().isInternal)
    AndroidStudioEvent.IdeBrand.ANDROID_STUDIO_FOR_PLATFORM_INTERNAL
  else
    AndroidStudioEvent.IdeBrand.ANDROID_STUDIO_FOR_PLATFORM
}
