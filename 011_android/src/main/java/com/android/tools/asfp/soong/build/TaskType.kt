/*
 * Kinds of task: a build, a test run, or a plain command.
 */
package com.android.tools.asfp.soong.build

enum class TaskType {
  BUILD,
  TEST,
  COMMAND
}
