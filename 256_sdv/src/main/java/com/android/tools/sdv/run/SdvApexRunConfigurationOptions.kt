/*
 * Persisted settings holding the optional APEX name as a string property.
 */
package com.android.tools.sdv.run

import com.intellij.execution.configurations.LocatableRunConfigurationOptions

class SdvApexRunConfigurationOptions : LocatableRunConfigurationOptions() {
  var apexName by string()
}
