package com.android.studio.ml.bot.agents.tools.build

/** Where a build stands. */
enum class Status { Unknown, Waiting, Interrupted, FinishedSuccessfully, FinishedWithErrors, Failed }
