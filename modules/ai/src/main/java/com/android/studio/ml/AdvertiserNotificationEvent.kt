package com.android.studio.ml

/** A usage event of the advertiser's notifications, reported to [MetricsReporter]; the reporters log it as it is. */
interface AdvertiserNotificationEvent
