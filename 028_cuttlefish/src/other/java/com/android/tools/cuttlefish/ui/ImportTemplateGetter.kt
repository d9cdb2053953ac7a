/*
 * Zero-argument function that reads the instance builder's import template by delegating invoke to
 * getImportTemplate.
 */
package com.android.tools.cuttlefish.ui

import com.google.android_cuttlefish.base.cvd.cuttlefish.host.commands.cvd.cli.parser.CvdConfig

private class ImportTemplateGetter(instanceBuilder: CvdConfig.Instance.Builder) :
  Function0<String> by (instanceBuilder::getImportTemplate)
