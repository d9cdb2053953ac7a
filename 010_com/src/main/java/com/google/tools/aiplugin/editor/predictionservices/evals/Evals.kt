/*
 * Replays a recorded log of file diffs through a next-edit predictor and scores how many predicted
 * lines reappear in the edits that follow. The constructor installs a mock IntelliJ application
 * and project, and runEvals builds its prediction model on that project, so an Evals instance must
 * exist before any run. runEvals seeds an EditHistory from a diff whose old path is the string
 * "null", then slides a bounded queue of upcoming diffs along the log, asking for a prediction
 * after each applied edit. Every sample becomes a Result inside one EvalCase per edit, and
 * printDebugReport summarizes them. main turns flags and the NEP_MODEL_ID environment variable
 * into one call to runEvals.
 */
package com.google.tools.aiplugin.editor.predictionservices.evals

import com.android.studio.ml.bot.StudioBotFlags
import com.android.studio.ml.experimental.GeminiModel
import com.android.studio.ml.experimental.GeminiModels
import com.google.common.collect.EvictingQueue
import com.google.tools.aiplugin.editor.prediction.Diff
import com.google.tools.aiplugin.editor.prediction.DiffReader
import com.google.tools.aiplugin.editor.prediction.EditHistory
import com.google.tools.aiplugin.editor.prediction.LineType
import com.google.tools.aiplugin.editor.prediction.NextEditPredictor
import com.google.tools.aiplugin.editor.predictionservices.StudioPredictionModel
import com.intellij.mock.MockApplication
import com.intellij.mock.MockProject
import com.intellij.openapi.Disposable
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.extensions.ExtensionPoint
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.Disposer
import java.io.BufferedReader
import java.io.File
import java.io.FileReader
import java.nio.file.Paths
import kotlinx.coroutines.runBlocking

class Evals(val geminiKey: String) {
  val disposable: Disposable = Disposer.newDisposable()
  val application = MockApplication(disposable)
  val project: Project

  init {
    // Makes the mock application the global instance that ApplicationManager returns, with its
    // lifetime tied to disposable.
    ApplicationManager.setApplication(application, disposable)

    // Declares the StudioBotFlags extension point as an interface point on the mock application,
    // so lookups of that point have a registered point to query.
    application.extensionArea.registerExtensionPoint(
      StudioBotFlags.EP_NAME.name,
      StudioBotFlags::class.java.getName(),
      ExtensionPoint.Kind.INTERFACE,
      false,
    )

    project = MockProject(null, disposable)
  }

  /**
   * Runs evals over the diff log at [evalSource], predicting after each edit and matching the
   * predicted lines against the next [predictionLookahead] edits, [runsPerEval] times per edit.
   */
  fun runEvals(
    model: GeminiModels,
    evalSource: String,
    predictionLookahead: Int,
    runsPerEval: Int,
  ) {
    BufferedReader(FileReader(evalSource)).use { reader ->
      val diffReader = DiffReader(reader)
      var origin: Diff? = null
      var originTimestamp: Long? = null
      // Holds at most predictionLookahead diffs, and adding to a full queue drops the oldest. A
      // negative lookahead makes create throw.
      val futureQueue = EvictingQueue.create<Diff>(predictionLookahead)
      // Shadows the model parameter, and the API key is supplied lazily from geminiKey.
      val model = GeminiModel(model, apiKeyProvider = { geminiKey })
      val predictor = NextEditPredictor(StudioPredictionModel(project, model))

      // The first diff in a new buffer (previous path of "null") will create our edit history
      while (futureQueue.size < predictionLookahead) {
        val diff = diffReader.readDiff() ?: break

        if (diff.oldFile!!.path == "null") {
          origin = diff
          originTimestamp = diff.oldFile!!.stamp!!
        } else {
          futureQueue.add(diff)
        }
      }

      // Start buffer with create file diff, but with empty content
      val results = ArrayList<EvalCase>()
      // Throws NullPointerException if the prefill read no creation diff, which always happens
      // when predictionLookahead is 0.
      val original = origin!!
      val createFile = original.newFile!!
      var history = EditHistory()
      // Applying the creation diff to empty text yields the file's initial content, stamped with
      // the new file's stamp.
      history.reset(Paths.get(createFile.path), original.apply(""), createFile.stamp!!)

      var i = 0
      println("Running Evals:")
      // Each pass moves the oldest queued diff into history and reads one more from the log. The
      // queue therefore keeps the next predictionLookahead edits after the current one, then
      // drains once the log is exhausted. Diffs read here are queued without the creation check.
      while (futureQueue.isNotEmpty()) {
        val diff = futureQueue.remove()
        history.addDiff(diff)
        val futureDiff = diffReader.readDiff()
        if (futureDiff != null) {
          futureQueue.add(futureDiff)
        }

        val currentResult = EvalCase()
        results.add(currentResult)
        // A runsPerEval of 0 still records an EvalCase, but with no results.
        for (sample in 0..<runsPerEval) {
          val sampleStr = if (runsPerEval > 1) " - sample ${sample + 1}/$runsPerEval" else ""
          val status = "  Prediction ${i}${sampleStr}..."
          print(status)
          try {
            // Blocks until the suspending predict returns. Any throwable here, including a null
            // history, is recorded as a model error.
            val prediction = runBlocking { predictor.predict(history.history!!) }
            try {
              // Only checks that the prediction applies to the current text, and the result is
              // discarded. IllegalStateException counts as a diff error, while any other exception
              // reaches the outer catch as a model error.
              prediction.diff.apply(history.history!!.after)
              val goodLines = futureQueue.flatMap { it.flatten() }.filter { it.type != LineType.CONTEXT }

              val predictionLines = prediction.diff.flatten().filter { it.type != LineType.CONTEXT }
              // A predicted non-context line matches if any queued future line has equal,
              // non-blank content, whether it is an addition or a removal. Each predicted line is
              // counted on its own, so two identical predictions both match one future line. If 4
              // lines are predicted and 3 appear ahead, linesAccepted is 3.
              val matches = predictionLines.count { predicted ->
                goodLines.any { it.content.isNotBlank() && it.content == predicted.content }
              }
              val currentEntry = Result(
                modelError = null,
                diffApplicationError = null,
                linesPredicted = predictionLines.size,
                linesAccepted = matches,
              )
              currentResult.results.add(currentEntry)
              println("done.")
            } catch (e: IllegalStateException) {
              println("failed to apply.")
              currentResult.results.add(
                Result(modelError = null, diffApplicationError = e, linesPredicted = 0, linesAccepted = 0)
              )
            }
          } catch (e: Throwable) {
            println("model error.")
            currentResult.results.add(
              Result(modelError = e, diffApplicationError = null, linesPredicted = 0, linesAccepted = 0)
            )
          }
        }
        i++
      }
      println("Finished Evals.")

      printDebugReport(results)
    }
  }

  private fun printDebugReport(cases: List<EvalCase>) {
    // Checks only the first case, so a later case may still have empty results.
    if (cases.isEmpty() || cases[0].results.isEmpty()) {
      println("No evals occurred.")
      return
    }

    println("Edits evaluated: " + cases.size)
    for ((ientry, entry) in cases.withIndex()) {
      val modelErrors = entry.results.count { it.modelError != null }
      val diffErrors = entry.results.count { it.diffApplicationError != null }
      val linesPredicted = entry.results.sumOf { it.linesPredicted }
      // Fractional rate: 3 accepted of 4 prints 0.75, and 4 of 4 prints 1.0.
      val acceptanceRate = if (linesPredicted == 0) 0.0 else entry.results.sumOf { it.linesAccepted }.toDouble() / linesPredicted
      println("  Edit #$ientry model errors: $modelErrors, diff errors: $diffErrors, acceptance rate: $acceptanceRate")
    }
    // Counts edits whose samples all succeeded. An edit with no samples also counts, because all
    // is true on an empty list.
    println("Well-formed predictions: " + cases.count { it.results.all { it.modelError == null && it.diffApplicationError == null } })

    val allResults = cases.flatMap { it.results }
    // The filter excludes error results, and those already carry zero for both line counts.
    val totalLinesAccepted = allResults
      .filter { it.modelError == null && it.diffApplicationError == null }
      .sumOf { it.linesAccepted }
    val totalLinesPredicted = allResults
      .filter { it.modelError == null && it.diffApplicationError == null }
      .sumOf { it.linesPredicted }
    println("Lines accepted: $totalLinesAccepted / $totalLinesPredicted")
    // The numerator counts samples that failed to apply. The denominator is edits times
    // the first case's sample count.
    println("Diff errors: " + allResults.count { it.modelError == null && it.diffApplicationError != null } + " / " + cases.size * cases[0].results.size)
  }

  /**
   * Exactly one of the two error fields is set on a failed sample. Both are null on success, and
   * the line counts are nonzero only then.
   */
  private data class Result(val modelError: Throwable?, val diffApplicationError: Throwable?, val linesPredicted: Int, val linesAccepted: Int)

  private data class EvalCase(val results: MutableList<Result> = mutableListOf())

  companion object {
    @JvmStatic
    fun main(args: Array<String>) {
      // Defaults used when an option is absent. The key must be given, and the path is taken from
      // the non-option argument.
      var runs = 1
      var predictionLookahead = 10
      var key = ""
      var modelStr = "GEMINI_2_5_FLASH_LITE"
      var next = ""

      try {
        // Options match by prefix and take the text after the first "=" up to any second one. A
        // missing "=" or a non-integer number throws and leads to the usage text. Any other
        // argument becomes the path, and the last one wins.
        for (arg in args) {
          if (arg.startsWith("--runs_per_eval")) {
            runs = arg.split("=")[1].toInt()
          } else if (arg.startsWith("--prediction_lookahead")) {
            predictionLookahead = arg.split("=")[1].toInt()
          } else if (arg.startsWith("--gemini_model_id")) {
            modelStr = arg.split("=")[1]
          } else if (arg.startsWith("--gemini_key")) {
            key = arg.split("=")[1]
          } else {
            next = arg
          }
        }

        if (key.isBlank()) {
          throw RuntimeException("No gemini key specified. Use '--gemini_key=<key>' option.")
        }

        if (!File(next).isFile) {
          if(!next.isBlank()) {
            throw RuntimeException("$next is not a valid file.")
          }
          throw RuntimeException("No valid path specified.")
        }
      } catch (e: Throwable) {
        println(e)
        println(
          """Usage:
  [options] path_to_evals_file

  Options:
  --runs_per_eval=<Int>:
      Specifies the number of times to run each evaluation. Default is 1.
  --prediction_lookahead=<Int>:
      Specifies the number of edits in the future to inspect for matches. Default is 10.
  --gemini_model_id=<String>:
      Specify to chose a different model. Default is Gemini 2.5 Flash Lite.
  --debug_print=<Boolean>:
      Whether or not to print debugging information to TTY.
  --gemini_key=<String>:
      [REQUIRED] Specify the key for Gemini service.""")
        return
      }

      // Chooses the model by precedence: the --gemini_model_id flag, then NEP_MODEL_ID, then Flash
      // Lite. valueOf throws on a name that is not an enum constant.
      val envModel = System.getenv("NEP_MODEL_ID")
      var model: GeminiModels = GeminiModels.GEMINI_2_5_FLASH_LITE
      if (envModel != null) {
        model = GeminiModels.valueOf(envModel) ?: GeminiModels.GEMINI_2_5_FLASH_LITE
      }
      if (args.any { it.startsWith("--gemini_model_id") }) {
        model = GeminiModels.valueOf(modelStr)
      }
      Evals(key).runEvals(model, next, predictionLookahead, runs)
    }
  }
}
