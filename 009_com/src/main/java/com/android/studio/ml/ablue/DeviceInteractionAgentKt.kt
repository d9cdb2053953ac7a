package com.android.studio.ml.ablue

import com.android.studio.ml.device.AdbShellInputTool
import com.android.studio.ml.device.UiStateTool

private val ROLE: String =
  """You are a savvy Android developer who is highly experienced in Android application development, QA
and automation of Android testing."""

/**
 * Tool names are interpolated from the tool objects, so the text always names the registered
 * tools.
 */
private val INSTRUCTIONS: String =
  """
You are asked perform a single high level action on the running application on the Android Device.

First, use the ${UiStateTool.name} to capture the current state of the application and understand
what the application is like.
     
Next think step-by-step on how you would perform this task by interacting with the device.

In each interaction step, formulate what you'd like to accomplish. Then perform the action by using
the ${AdbShellInputTool.name} to interact with the device. After the interaction use
${UiStateTool.name} to observe the result of the change in the application.
"""
    .trimIndent()

private val INPUT_TEXT: String =
  """
Remember, when inputting text to a text box. Click on the textbox first and verify you are in text
input mode. Verify the textbox's prefilled text and delete the prefilled text first if necessary.
Use the ${AdbShellInputTool.name} with text as command. Send an "enter" event after you are done.
When deleting existing text, delete character one by one. Do verify that the text box is exactly
what you expected before continuing.
"""
    .trimIndent()

/**
 * The three parts are joined as they are, with no separator added between them.
 */
internal val EXECUTE_ACTION_PROMPT: String = "$ROLE$INSTRUCTIONS$INPUT_TEXT"
