// Stand-in for the host's preview configuration: the device parameters a @Preview gives (here its locale, blank for the
// default), and applyTo, which sets them on the render's configuration.
package com.android.tools.preview

import com.android.ide.common.resources.Locale
import com.android.tools.configurations.Configuration

class PreviewConfiguration(val locale: String = "")

/** Sets the preview's parameters on [configuration]. */
fun ComposePreviewElementInstance<*>.applyTo(configuration: Configuration) {
  if (this.configuration.locale.isNotBlank()) configuration.locale = Locale.create(this.configuration.locale)
}
