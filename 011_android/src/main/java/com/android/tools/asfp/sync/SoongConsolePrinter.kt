/*
 * Acts as a string callback by delegating each call to the console's print.
 */
package com.android.tools.asfp.sync

import com.android.tools.asfp.toolwindow.SoongSyncConsoleView

private class SoongConsolePrinter(private val console: SoongSyncConsoleView): (String) -> Unit by { console.print(it) }
