package com.android.studio.ml

/** A usage event of the recent chats list, reported to [MetricsReporter]; the reporters log it as it is. */
interface RecentChatsEvent
