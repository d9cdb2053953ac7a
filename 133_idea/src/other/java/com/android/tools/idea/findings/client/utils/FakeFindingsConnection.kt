/*
 * Supplies a fixed Connection for an app ID and display name, always configured, never preferred
 * or project-matching, with null SDK app ID and project identifiers.
 */
package com.android.tools.idea.findings.client.utils

import com.android.tools.idea.insights.model.connection.Connection

internal data class FakeFindingsConnection(override val appId: String, override val displayName: String) :
  Connection {
  override val mobileSdkAppId: String? = null
  override val projectId: String? = null
  override val projectNumber: String? = null
  /**
   * Derived from appId, so appId "x" yields "play-findings:x"; data-class equality compares only
   * appId and displayName.
   */
  override val clientId: String = "play-findings:$appId"
  override val isConfigured: Boolean = true
  override val isPreferredConnection: Boolean
    get() = false

  override val isMatchingProject: Boolean
    get() = false
}
