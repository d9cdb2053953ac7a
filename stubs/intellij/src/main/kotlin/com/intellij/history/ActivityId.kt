// Stand-in for the IntelliJ Platform's com.intellij.history.ActivityId: who made a change that local history records.
package com.intellij.history

data class ActivityId(val providerId: String, val kind: String)
