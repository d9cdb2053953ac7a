// Stand-in for the host's com.android.tools.rendering.ProblemSeverity: how bad a render problem is.
package com.android.tools.rendering

enum class ProblemSeverity { ERROR, WARNING, INFO }
