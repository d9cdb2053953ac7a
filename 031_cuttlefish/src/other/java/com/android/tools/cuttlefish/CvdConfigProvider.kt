/*
 * Defines an IntelliJ extension point through which plugins can supply a default CvdConfig for a
 * project.
 */
package com.android.tools.cuttlefish

import com.intellij.openapi.extensions.ExtensionPointName
import com.intellij.openapi.project.Project

interface CvdConfigProvider {

    /**
     * The return type is nullable, so a provider may return null to offer no config.
     */
    fun getDefaultConfig(project: Project): CvdConfig?

    companion object {
        internal val EP_NAME = ExtensionPointName.create<CvdConfigProvider>("com.android.tools.cuttlefish.configProvider")
    }
}
