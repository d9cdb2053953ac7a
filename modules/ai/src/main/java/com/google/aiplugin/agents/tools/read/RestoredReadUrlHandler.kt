package com.google.aiplugin.agents.tools.read

import com.google.aiplugin.agents.Response

/** A read_url call read back from the history; [approved] tells whether the user let it read the URL. */
class RestoredReadUrlHandler(override val args: ReadUrlArgs, val approved: Boolean) : ReadUrlHandler {
  override suspend fun handle(): Response = error("RestoredReadUrlHandler should not be invoked")
}
