/*
 * Collects the highlights IntelliJ has already computed for the file in the selected editor and
 * returns them as JSON. handle runs inside a read action and resolves the editor, document and PSI
 * file. It refuses files excluded by AiExcludeService. Then getHighlightInfos gathers the
 * highlights, and getAnalysisResults turns each one into an AnalysisResult holding the text of its
 * line. Every failure, including a thrown exception, becomes a Response carrying a short error
 * message instead of propagating.
 */
package com.google.aiplugin.agents.tools.analyze

import com.intellij.codeInsight.daemon.impl.HighlightInfo
import com.intellij.lang.annotation.HighlightSeverity
import com.intellij.openapi.application.runReadAction
import com.intellij.openapi.editor.Document
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.TextRange

class AnalyzeCurrentFileToolHandler(val context: com.google.aiplugin.agents.tools.ToolContext, val args: com.google.aiplugin.agents.NoArgs) : com.google.aiplugin.agents.ToolHandler {
    data class AnalysisResult(val filePath: String, val severity: String, val description: String, val lineContent: String)

    override suspend fun handle(): com.google.aiplugin.agents.Response {
        val project = context.project
        return runReadAction {
            try {
                val editor = com.intellij.openapi.fileEditor.FileEditorManager.getInstance(project).selectedTextEditor
                    ?: return@runReadAction com.google.aiplugin.agents.Response(null, "no file open", null)

                val document = editor.document
                val psiFile = com.intellij.psi.PsiDocumentManager.getInstance(project).getPsiFile(document)
                    ?: return@runReadAction com.google.aiplugin.agents.Response(null, "could not get PSI file", null)

                // virtualFile is asserted non-null; if it is null, the exception is caught below
                // and reported as an analysis error.
                if(com.android.tools.idea.studiobot.AiExcludeService.getInstance(context.project).isFileExcluded(psiFile.virtualFile!!)) {
                    return@runReadAction com.google.aiplugin.agents.Response(null, "file blocked by aiexclude", null)
                }

                val filePath = psiFile.virtualFile!!.path

                // Use DaemonCodeAnalyzerEx to get all highlights
                val highlights = getHighlightInfos(project, document)
                val analysisResults = getAnalysisResults(document, highlights, filePath)

                com.google.aiplugin.agents.Response(com.google.gson.Gson().toJson(analysisResults))
            } catch (e: Exception) {
                com.google.aiplugin.agents.Response(null, "Error analyzing file: ${e.message}", null)
            }
        }

    }

    private fun getHighlightInfos(project: Project, document: Document): List<HighlightInfo> {
        val highlights = mutableListOf<HighlightInfo>()
        // Highlights of WEAK_WARNING severity or higher across the whole document, from offset 0
        // to textLength, are gathered. The processor returns true, so iteration never stops early.
        com.intellij.codeInsight.daemon.impl.DaemonCodeAnalyzerEx.processHighlights(
            document,
            project,
            HighlightSeverity.WEAK_WARNING,
            0,
            document.textLength
        ) { hi ->
            highlights.add(hi)
            true
        }
        return highlights
    }

    private fun getAnalysisResults(document: Document, highlights: List<HighlightInfo>, filePath: String) = highlights.map { hi ->
        val lineNumber = document.getLineNumber(hi.startOffset)
        val lineStartOffset = document.getLineStartOffset(lineNumber)
        val lineEndOffset = document.getLineEndOffset(lineNumber)
        val lineText = document.getText(TextRange(lineStartOffset, lineEndOffset))

        AnalysisResult(
            filePath = filePath,
            severity = hi.severity.toString(),
            description = hi.description,
            lineContent = lineText
        )
    }
}
