package com.google.tools.intellij.aiplugin.util

import com.android.tools.idea.studiobot.Status
import com.android.tools.idea.studiobot.toHttpStatusCode
import com.google.api.client.googleapis.json.GoogleJsonResponseException

/** The error's status: the name its body gives (e.g. FAILED_PRECONDITION), else the one its HTTP code stands for. */
fun GoogleJsonResponseException.status(): Status? =
  details?.status?.let { name -> Status.entries.firstOrNull { it.name == name } }
    ?: Status.entries.firstOrNull { it != Status.OK && it.toHttpStatusCode() == statusCode }
