package com.android.tools.asfp.cuttlefish

import com.android.tools.asfp.project.getAndroidBuildTop
import com.android.tools.asfp.project.getAsfpConfig
import com.android.tools.cuttlefish.CvdConfig
import com.android.tools.cuttlefish.CvdConfigProvider
import com.intellij.openapi.project.Project

/**
 * Supplies the default Cuttlefish configuration (build top and lunch target) of the ASFP project.
 */
class AsfpCvdConfigProvider : CvdConfigProvider {
  override fun getDefaultConfig(project: Project): CvdConfig? {
    // Projects without an ASFP configuration get no default, so callers receive null instead of a
    // partial config.
    val config = project.getAsfpConfig() ?: return null
    return CvdConfig(project.getAndroidBuildTop(), config.lunch)
  }
}
