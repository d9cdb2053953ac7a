// Stand-in for the IntelliJ Platform's com.intellij.serviceContainer.AlreadyDisposedException: a disposed container or
// module was used.
package com.intellij.serviceContainer

import java.util.concurrent.CancellationException

class AlreadyDisposedException(message: String) : CancellationException(message)
