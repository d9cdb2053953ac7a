// Stand-in for the Android template engine's com.android.template.engine.TemplateDefinition: a project template's name
// and its thumbnail images (light and dark), when it has them.
package com.android.template.engine

import java.nio.file.Path

data class TemplateDefinition(val name: String, val thumbnail: Path? = null, val darkThumbnail: Path? = null)
