package com.android.studio.ml

import com.intellij.openapi.application.ApplicationManager

/**
 * The product's own feedback channel (an application service an edition may register); `/bug` opens it when there is
 * one, else the issue tracker in the browser.
 */
interface FeedbackSubmitter {
  fun showFeedbackDialog()

  companion object {
    fun isAvailable(): Boolean = ApplicationManager.getApplication().getService(FeedbackSubmitter::class.java) != null

    fun getInstance(): FeedbackSubmitter = ApplicationManager.getApplication().getService(FeedbackSubmitter::class.java)
  }
}
