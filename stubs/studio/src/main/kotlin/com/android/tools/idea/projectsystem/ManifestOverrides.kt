// Stand-in for the IDE's com.android.tools.idea.projectsystem.ManifestOverrides: manifest values the build system sets
// over the merged manifest's.
package com.android.tools.idea.projectsystem

import com.android.manifmerger.ManifestSystemProperty

data class ManifestOverrides(val directOverrides: Map<ManifestSystemProperty, String> = emptyMap())
