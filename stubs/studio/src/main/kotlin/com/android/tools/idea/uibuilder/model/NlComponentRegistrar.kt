// Stand-in for the host's com.android.tools.idea.uibuilder.model.NlComponentRegistrar: what a layout model's components
// are set up with; this host's models hold no components.
package com.android.tools.idea.uibuilder.model

object NlComponentRegistrar
