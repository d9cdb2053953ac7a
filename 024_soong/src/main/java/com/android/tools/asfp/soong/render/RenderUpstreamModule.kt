package com.android.tools.asfp.soong.render

import java.nio.file.Path

/**
 * Upstream module together with its source files.
 *
 * @property module Name of the module.
 * @property sources The source files for that module.
 */
data class RenderUpstreamModule(val module: String, val sources: List<Path>)
