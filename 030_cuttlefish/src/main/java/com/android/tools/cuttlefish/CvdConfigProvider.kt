/*
 * Extension point through which contributors supply a default CvdConfig for a project. A null
 * result means that contributor offers no default.
 */
package com.android.tools.cuttlefish

import com.intellij.openapi.extensions.ExtensionPointName
import com.intellij.openapi.project.Project

interface CvdConfigProvider {
    companion object {
        internal val EP_NAME: ExtensionPointName<CvdConfigProvider> = ExtensionPointName.create("com.android.tools.cuttlefish.configProvider")
    }

    fun getDefaultConfig(project: Project): CvdConfig?
}
