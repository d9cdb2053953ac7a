// Stand-in for the IntelliJ Platform's com.intellij.build.events.impl.FailureImpl.
package com.intellij.build.events.impl

import com.intellij.build.events.Failure
import com.intellij.pom.Navigatable

class FailureImpl(override val message: String?, override val navigatable: Navigatable?) : Failure
