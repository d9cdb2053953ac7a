/*
 * Lists the bundle templates a user can pick, each shown by its display name through toString.
 */
package com.android.tools.sdv.bundle

enum class ServiceBundleTemplate(val displayName: String, val description: String) {
  PUB_SUB(
    "Pub/sub",
    "Publish-subscribe pattern for topic-based messaging between bundles."
  ),
  RPC(
    "RPC client/server",
    "Remote Procedure Call client and server interfaces between bundles."
  );

  override fun toString() = displayName
}
