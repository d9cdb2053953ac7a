// Stand-in for the IDE's com.android.tools.idea.analytics.IdeBrandProvider: names the product in usage statistics.
package com.android.tools.idea.analytics

import com.google.wireless.android.sdk.stats.AndroidStudioEvent

interface IdeBrandProvider {
  fun get(): AndroidStudioEvent.IdeBrand
}
