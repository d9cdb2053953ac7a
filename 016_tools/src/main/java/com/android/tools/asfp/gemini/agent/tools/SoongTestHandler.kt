/*
 * Test-specific handler that calls itself "Soong test" in console messages and builds a
 * SoongTestTask from the tool arguments; execution and result mapping come from SoongTaskHandler.
 */
package com.android.tools.asfp.gemini.agent.tools

import com.android.tools.asfp.soong.build.SoongTestTask
import com.google.aiplugin.agents.tools.ToolContext

class SoongTestHandler(context: ToolContext, args: SoongTestArgs) :
    SoongTaskHandler<SoongTestArgs>(context, args) {

    override val taskName: String = "Soong test"

    /**
     * The argument list `args` goes to additionalArgs, not to the target.
     */
    override fun createTask(args: SoongTestArgs) =
        SoongTestTask(
            project = context.project,
            target = args.target,
            isDeviceTest = args.isDeviceTest,
            additionalArgs = args.args,
        )

}
