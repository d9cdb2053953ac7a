/*
 * One-argument function forwarding each string it receives to setImportTemplate on the held
 * instance builder, returning Unit.
 */
package com.android.tools.cuttlefish.ui

import com.google.android_cuttlefish.base.cvd.cuttlefish.host.commands.cvd.cli.parser.CvdConfig

private class ImportTemplateSetter(private val instanceBuilder: CvdConfig.Instance.Builder) :
  Function1<String, Unit> {
  override fun invoke(value: String) {
    instanceBuilder.setImportTemplate(value)
  }
}
