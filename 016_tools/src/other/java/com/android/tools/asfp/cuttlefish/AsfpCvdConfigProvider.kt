/*
 * Builds the default CvdConfig from the repo and lunch values of the project's asfpConfig,
 * returning null when the project manager has none.
 */
package com.android.tools.asfp.cuttlefish

import com.android.tools.asfp.project.AsfpProjectManager
import com.android.tools.cuttlefish.CvdConfig
import com.android.tools.cuttlefish.CvdConfigProvider
import com.intellij.openapi.project.Project

class AsfpCvdConfigProvider() : CvdConfigProvider {
  override fun getDefaultConfig(project: Project): CvdConfig? {
    return AsfpProjectManager.getInstance(project).asfpConfig?.let {
      CvdConfig(it.repo, it.lunch)
    }
  }
}
