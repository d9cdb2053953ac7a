package com.google.aiplugin.agents.tools.execute

/** Where a shell command call stands, as its terminal view shows it. */
enum class Status { Unknown, Waiting, FinishedSuccessfully, FinishedWithErrors, Interrupted }
