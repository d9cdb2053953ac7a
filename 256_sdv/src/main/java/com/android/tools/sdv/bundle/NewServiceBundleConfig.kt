/*
 * Holds the dialog's choices; for PUB_SUB the second bundle and name are subscriber and topic, for
 * RPC they are client and service.
 */
package com.android.tools.sdv.bundle

import java.nio.file.Path

data class NewServiceBundleConfig(
  val template: ServiceBundleTemplate,
  val bundleName: String,
  val packageName: String,
  val location: Path,
  val targetApi: String,
  val vsidlcPath: Path,
  val secondBundleName: String,
  val topicOrInterfaceName: String
)
