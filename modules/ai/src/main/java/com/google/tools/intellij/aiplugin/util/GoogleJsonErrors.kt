package com.google.tools.intellij.aiplugin.util

import com.google.api.client.googleapis.json.GoogleJsonResponseException

/** The reason the error's details give (their first `reason`, as in `SECURITY_POLICY_VIOLATED`), or null. */
fun GoogleJsonResponseException.getReason(): String? =
  details?.details?.firstNotNullOfOrNull { it["reason"] as? String }
