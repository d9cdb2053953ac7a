package com.android.studio.ml.bot.ui.compose.timeline

import java.util.concurrent.CancellationException

/** Why a query's job stops when the user presses Stop. */
class UserQueryCancellationException(message: String) : CancellationException(message)
