// Stand-in for the analytics message com.google.wireless.android.sdk.stats.LightbuildSyncFinishedEvent: what started
// a Lightbuild sync (nothing is sent anywhere).
package com.google.wireless.android.sdk.stats

class LightbuildSyncFinishedEvent {
  enum class Trigger { UNKNOWN_TRIGGER, STARTUP_ACTIVITY, FILE_CHANGED, USER_REQUEST }
}
