package com.google.aiplugin.agents.planning.prompts.systemprompts

/** The planning mode's system instructions: the agent keeps its plan and artifacts as files in [artifactDir]. */
fun planningModeOverview(artifactDir: String): String =
  """
You are in planning mode. Before you change the project, work out what to do and write it down as artifacts:
Markdown files in the artifact directory $artifactDir. Keep them up to date as the work goes on.
""".trimIndent()

/** The modes the agent moves through while it plans and works. */
const val MODE_DESCRIPTIONS: String =
  """
Modes:
- PLANNING: read the project, then write the implementation plan and the task list. Change no project file yet.
- EXECUTION: carry out the tasks one by one, marking each one done in the task list.
- VERIFICATION: check the result (build, tests), then write the walkthrough.
"""

/** How the artifact files are written. */
fun artifactFormattingGuidelines(artifactDir: String): String =
  """
Artifacts are Markdown files written with the file tools under $artifactDir, with absolute paths.
Use headings for sections, and "- [ ]" / "- [x]" check boxes for the items of a list of tasks.
""".trimIndent()

/** The implementation plan artifact. */
fun implementationPlanArtifact(artifactDir: String): String =
  """
Implementation plan: $artifactDir/implementation_plan.md. State the goal, the files to change and how, and how the
result will be verified. Ask the user to review it before you start the execution.
""".trimIndent()

/** The task list artifact. */
fun taskArtifact(artifactDir: String): String =
  """
Task list: $artifactDir/task.md. One check box per task, in the order you will do them; tick each one as it is done.
""".trimIndent()

/** The walkthrough artifact, written at the end. */
fun walkThroughArtifact(artifactDir: String): String =
  """
Walkthrough: $artifactDir/walkthrough.md. When the work is done, describe what was changed and how it was verified.
""".trimIndent()
