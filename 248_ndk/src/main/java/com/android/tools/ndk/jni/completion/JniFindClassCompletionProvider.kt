/*
 * Offers Java classes as completions inside a FindClass string literal in native code. Every class
 * the Java contributor finds for the current prefix is added. Each class item gets a new insert
 * handler, which reports usage and writes the class's JVM-form name as a quoted literal. The time
 * spent gathering classes is measured and sent as a performance event from a finally block.
 */
package com.android.tools.ndk.jni.completion

import com.android.tools.ndk.jni.model.FullyQualifiedClassName
import com.android.tools.ndk.jni.utils.JniUsageEventReporter
import com.android.tools.ndk.jni.utils.random
import com.android.tools.ndk.jni.utils.sendJniEvent
import com.google.wireless.android.sdk.stats.JniInspectionEvent
import com.intellij.codeInsight.completion.CompletionParameters
import com.intellij.codeInsight.completion.CompletionProvider
import com.intellij.codeInsight.completion.CompletionResultSet
import com.intellij.codeInsight.completion.InsertHandler
import com.intellij.codeInsight.completion.JavaClassNameCompletionContributor
import com.intellij.codeInsight.completion.JavaPsiClassReferenceElement
import com.intellij.codeInsight.lookup.LookupElement
import com.intellij.util.ProcessingContext
import com.jetbrains.cidr.lang.OCLanguageUtilsBase
import java.time.Duration
import java.time.Instant

/**
 * Basic completion for `env->FindClass()`: when the user types string literal,
 * offer available java classes as autocompletion options
 */
class JniFindClassCompletionProvider : CompletionProvider<CompletionParameters>() {
  override fun addCompletions(
    parameters: CompletionParameters,
    context: ProcessingContext,
    result: CompletionResultSet,
  ) {
    // Returns before any work or timing when C++ support is disabled for the project.
    if (OCLanguageUtilsBase.isCppSupportDisabled(parameters.position.project)) return // Native Support is OFF

    val project = parameters.position.project
    val jniInspectionType = JniInspectionEvent.JniInspectionType.FIND_CLASS_COMPLETION_EVENT
    // Every event is reported
    val inverseSampleRate = 1
    val jniUsageEventReporter = JniUsageEventReporter(project, jniInspectionType)
    // The start time is taken before class gathering, so the reported delay covers only adding
    // completions and not later insertions.
    val startTime = Instant.now()
    try {
      val matcher = result.prefixMatcher
      JavaClassNameCompletionContributor.addAllClasses(parameters, false, matcher) { lookupItem ->
        val classLookupItem = lookupItem as? JavaPsiClassReferenceElement ?: return@addAllClasses
        // The handler is replaced so that choosing a class inserts a string literal instead of a
        // Java class reference.
        classLookupItem.insertHandler = InsertHandler<LookupElement> { ctx, _ ->
          jniUsageEventReporter.reportJniUsage()
          val computedClass = classLookupItem.`object`
          // The !! throws if no fully qualified name can be built for the chosen class.
          val className = FullyQualifiedClassName.fromJavaClass(computedClass)!!
          insertLiteralStringForCompletion(className.jvm, parameters, ctx)
        }
        result.addElement(classLookupItem)
      }
    } finally {
      // Because this sits in finally, the delay is reported even when gathering classes throws.
      if (random.nextInt(inverseSampleRate) == 0) {
        val endTime = Instant.now()
        project.sendJniEvent(
           JniInspectionEvent.newBuilder()
          .setType(jniInspectionType)
          .setEventCategory(JniInspectionEvent.EventCategory.PERFORMANCE_EVENT)
          .setPerformanceEvent(
            JniInspectionEvent.PerformanceEvent.newBuilder().setDelayMs(Duration.between(startTime, endTime).toMillis().toInt())
          )
        )
      }
    }
  }
}
