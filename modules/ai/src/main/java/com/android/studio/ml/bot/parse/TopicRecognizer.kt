package com.android.studio.ml.bot.parse

/**
 * Finds the [Topic]s that an answer's text talks about: a topic is found when one of its keywords stands in the text
 * (as a whole word and/or with its case, as the topic says). Each topic is listed once, in the order of [TOPICS].
 */
object TopicRecognizer {
  val TOPICS = listOf(
    Topic("Jetpack Compose", "https://developer.android.com/develop/ui/compose", listOf("Compose", "@Composable"), true, false),
    Topic("Kotlin coroutines", "https://kotlinlang.org/docs/coroutines-overview.html", listOf("coroutine", "suspend fun"), false, false),
    Topic("Gradle", "https://docs.gradle.org/current/userguide/userguide.html", listOf("gradle"), false, true),
  )

  fun find(text: String, topics: List<Topic> = TOPICS): List<Topic> = topics.filter { topic ->
    topic.keywords.any { keyword ->
      val options = if (topic.caseSensitive) emptySet() else setOf(RegexOption.IGNORE_CASE)
      val pattern = Regex.escape(keyword).let { if (topic.wholeWord) "(?<!\\w)$it(?!\\w)" else it }
      Regex(pattern, options).containsMatchIn(text)
    }
  }
}
