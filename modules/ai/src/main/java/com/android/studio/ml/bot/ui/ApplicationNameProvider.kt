package com.android.studio.ml.bot.ui

import com.intellij.openapi.application.ApplicationManager

/** The name the assistant's pages give the IDE it runs in. */
interface ApplicationNameProvider {
  val applicationName: String

  companion object {
    private val DEFAULT = object : ApplicationNameProvider {
      override val applicationName: String
        get() = System.getProperty("idea.application.name", "the IDE")
    }

    fun getInstance(): ApplicationNameProvider =
      ApplicationManager.getApplication().getService(ApplicationNameProvider::class.java) ?: DEFAULT
  }
}
