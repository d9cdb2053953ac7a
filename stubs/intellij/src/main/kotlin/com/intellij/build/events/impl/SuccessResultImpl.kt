// Stand-in for the IntelliJ Platform's com.intellij.build.events.impl.SuccessResultImpl.
package com.intellij.build.events.impl

import com.intellij.build.events.SuccessResult

class SuccessResultImpl : SuccessResult
