/*
 * Presents a Lightbuild task run as an IntelliJ process, so its output can appear in a console.
 * Nothing runs until startNotify. The task is then executed through LightbuildInvocationService,
 * and each output line goes to LightbuildTestOutputFilter for display and, once cleaned, to a
 * TaskOutputProcessor feeding the given adapters. The process ends with exit code 0 on success or
 * 1 on error.
 */
package com.android.tools.idea.projectsystem.lightbuild

import com.android.tools.idea.projectsystem.lightbuild.filters.LightbuildTestOutputFilter
import com.android.tools.utp.TaskOutputProcessor
import com.android.tools.utp.TaskOutputProcessorListener
import com.intellij.execution.process.AnsiEscapeDecoder
import com.intellij.execution.process.NopProcessHandler
import com.intellij.execution.process.ProcessOutputTypes
import com.intellij.openapi.components.service
import com.intellij.openapi.project.Project
import org.melrator.ide.api.model.schema.TaskInfo

class LightbuildAndroidTestProcessHandler(
    private val project: Project,
    private val adapters: Map<String, TaskOutputProcessorListener>,
    private val task: TaskInfo
) : NopProcessHandler() {

    private val decoder = AnsiEscapeDecoder()

    override fun startNotify() {
        // The base call comes first, so listeners attached to the handler see the start before any
        // text arrives.
        super.startNotify()

        val service = project.service<LightbuildInvocationService>()
        val filter = LightbuildTestOutputFilter { line ->
            decoder.escapeText(line, ProcessOutputTypes.STDOUT) { text, type ->
                notifyTextAvailable(text, type)
            }
        }

        val processor = TaskOutputProcessor(adapters)
        service.execute(task) { line ->
            filter.filter(line)
            processor.processLine(filter.cleanLine(line))
        }.onSuccess {
            notifyProcessTerminated(0)
        }.onError {
            notifyProcessTerminated(1)
        }
    }
}
