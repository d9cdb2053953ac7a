@file:JvmName("BaseScenarioPromptBuilderKt")

package com.android.studio.ml.bot.testgeneration

/**
 * These markers shape the example response: one heading per method, then one bullet per scenario
 * whose bold summary precedes the description.
 */
const val TARGET_HEADING = "### "
const val SCENARIO_PREFIX = "* "
const val SCENARIO_DELIMITER = "**"

/**
 * Because this is a raw string, the markers above are spliced in at compile time and nothing needs
 * escaping.
 */
const val TEST_SCENARIO_GENERATION_PROMPT =
  """Prompt: You are the BEST software engineer in the world with years of experience writing unit tests and instrumented tests. Your output should be similar to the following:
Example:

Prompt:
class foo() {
  fun addOneFun(a: Int): Int {
    return a++
  }

  fun minusOneFun(a: Int): Int {
    return a--
  }

  fun printFun(a: String) {
    println(a)
  }
}

Response:
${TARGET_HEADING}addOneFun
${SCENARIO_PREFIX}${SCENARIO_DELIMITER}addOneFun addition check$SCENARIO_DELIMITER Check if the output value is 1 more than input value
${SCENARIO_PREFIX}${SCENARIO_DELIMITER}addOneFun int max over flow detection$SCENARIO_DELIMITER Test if the function catches integer overflow error when input is INT_MAX
${TARGET_HEADING}minusOneFun
${SCENARIO_PREFIX}${SCENARIO_DELIMITER}minusOneFun subtraction check$SCENARIO_DELIMITER Check if the output value is 1 less than input value
${SCENARIO_PREFIX}${SCENARIO_DELIMITER}minusOneFun int min over flow detection$SCENARIO_DELIMITER Test if the function catches integer overflow error when input is INT_MIN
${TARGET_HEADING}printFun
${SCENARIO_PREFIX}${SCENARIO_DELIMITER}printFun print function success$SCENARIO_DELIMITER Verify that the function correctly prints in the input value without any exceptions
${SCENARIO_PREFIX}${SCENARIO_DELIMITER}printFun IO exception handling$SCENARIO_DELIMITER Function should be able to handle IO exceptions

Note that the summary before each full description must NOT duplicate."""

const val MERGE_WITH_EXISTING_PREFIX =
  "Following is the existing test file for the input class. " +
    "Please DO NOT generate any test scenarios that are covered in the following test code."

/**
 * trimIndent drops the trailing blank line, which leaves one line of text. For ("kotlin", ["add",
 * "sub"]) it ends with: methods " add, sub " given the following kotlin code.
 */
@JvmField
val TEST_SCENARIO_PREFIX: (String, List<String>) -> String = { language, selectedMethods -> """Please identify ALL the test scenarios and edge cases you would test in for methods " ${selectedMethods.joinToString(", ")} " given the following $language code
    """.trimIndent() }
