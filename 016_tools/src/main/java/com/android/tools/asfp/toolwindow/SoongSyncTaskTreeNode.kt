/*
 * Tree node for one sync task that keeps its title and console in the node's user object, plus a
 * status and start and end times in milliseconds. The status picks the icon and decides how the
 * elapsed time is worked out.
 */
package com.android.tools.asfp.toolwindow

import com.intellij.icons.AllIcons
import com.intellij.openapi.util.text.Formats
import com.intellij.ui.AnimatedIcon
import javax.swing.Icon
import javax.swing.tree.DefaultMutableTreeNode

class SoongSyncTaskTreeNode(title: String, console: SoongSyncConsoleView) : DefaultMutableTreeNode(Data(title, console)) {

    enum class Status {
        IDLE, IN_PROGRESS, PARTIAL_SUCCESS, SUCCESS, FAILURE, CANCELLED, SKIPPED
    }

    var status = Status.IDLE

    /**
     * Stays -1 until it is assigned, so it must be set before the status leaves IDLE, or the
     * duration is measured from -1.
     */
    var startTime = -1L

    var endTime = -1L

    /**
     * The cast holds only while the user object is still the Data built in the constructor.
     */
    val title get() = (userObject as Data).title

    val consoleView get() = (userObject as Data).consoleView

    fun getIcon(): Icon? = when (status) {
        Status.IDLE -> null
        Status.IN_PROGRESS -> AnimatedIcon.Default.INSTANCE
        Status.PARTIAL_SUCCESS -> AllIcons.General.Warning
        Status.SUCCESS -> AllIcons.Status.Success
        Status.FAILURE -> AllIcons.General.Error
        Status.CANCELLED -> AllIcons.Run.ShowIgnored
        Status.SKIPPED -> AllIcons.Run.ShowIgnored
    }

    /**
     * IN_PROGRESS measures against the current clock, so the value grows on each repaint. Finished
     * states use the stored pair, e.g. start 1000 and end 3500 give 2500 ms. The duration is
     * formatted with a thin-space separator.
     */
    fun getElapsedTime(): String? {
        val duration = when (status) {
            Status.IDLE -> null
            Status.IN_PROGRESS -> System.currentTimeMillis() - startTime
            else -> endTime - startTime
        }

        return duration?.let { Formats.formatDuration(it, "\u2009") }
    }

    data class Data(val title: String, val consoleView: SoongSyncConsoleView)
}
