/*
 * Helpers that rewrite C/C++ source text for JNI completion, all through OCChangeUtil.changeText.
 * The literal inserter replaces the completion target with a quoted string. The lookup builder's
 * insert handler reuses it to write the method name. When the call already has a method-type
 * argument, that expression is overwritten separately. Otherwise the name and type are written
 * together in one literal.
 */
package com.android.tools.ndk.jni.completion

import com.android.tools.ndk.jni.model.JniCall
import com.android.tools.ndk.jni.model.JvmMethodInfo
import com.android.tools.ndk.jni.utils.quoted
import com.intellij.codeInsight.completion.CompletionParameters
import com.intellij.codeInsight.completion.InsertionContext
import com.intellij.codeInsight.lookup.LookupElementBuilder
import com.intellij.psi.PsiClass
import com.intellij.psi.PsiMethod
import com.intellij.util.PlatformIcons
import com.jetbrains.cidr.lang.psi.OCExpression
import com.jetbrains.cidr.lang.psi.OCFile
import com.jetbrains.cidr.lang.refactoring.util.OCChangeUtil

fun insertLiteralStringForCompletion(
  stringLiteral: String,
  parameters: CompletionParameters,
  context: InsertionContext
) {
  val file = context.file as OCFile
  val originalPosition = parameters.originalPosition
  val replaceString = stringLiteral.quoted()
  // With a PSI element at the original position, that element's text span is replaced and the
  // caret is moved. Without one, the insertion context's start-to-tail span is replaced and the
  // caret is left where it is.
  if (originalPosition != null) {
    val offset = originalPosition.textOffset
    OCChangeUtil.changeText(
      context.project,
      file,
      offset,
      originalPosition.textLength,
      replaceString,
      false
    )
    // The caret lands just after the inserted literal, for example offset 40 plus a 6-character
    // literal gives 46.
    context.editor.caretModel.moveToOffset(offset + replaceString.length)
  } else {
    OCChangeUtil.changeText(
      context.project,
      file,
      context.startOffset,
      context.tailOffset - context.startOffset,
      replaceString,
      false
    )
  }
}

/**
 * Overwrites only the identifier's span in the call's file with functionName, leaving the call's
 * arguments as they are.
 */
fun JniCall.updateFunctionIdentifier() {
  val identifier = functionIdentifier
  OCChangeUtil.changeText(
    callExpression.project,
    callExpression.containingFile,
    identifier.textOffset,
    identifier.textLength,
    functionName,
    false
  )
}

fun JvmMethodInfo.toLookupItem(
  parameters: CompletionParameters,
  classForCompletion: PsiClass,
  methodTypeExpression: OCExpression?,
  extraModification: (JvmMethodInfo) -> Unit = {}
): LookupElementBuilder? {
  val method = psiElement as? PsiMethod
  // When psiElement is not a PsiMethod, the completed class stands in, so such items are always
  // shown bold.
  val lookupContainingClass = method?.containingClass ?: classForCompletion
  return LookupElementBuilder.create(description)
    .withIcon(PlatformIcons.METHOD_ICON)
    .withTailText(" (${className.shortName})")
    .withTypeText(returnType.toShortJavaType())
    .withBoldness(lookupContainingClass == classForCompletion)
    .withStrikeoutness(method?.isDeprecated ?: false)
    .withInsertHandler { context, _ ->
      val file = parameters.originalFile as OCFile
      if (methodTypeExpression == null) {
        // With no separate type argument, the embedded quote-comma-quote sequence places the name
        // and the type inside a single inserted string.
        insertLiteralStringForCompletion("$methodName\", \"$methodType", parameters, context)
      } else {
        // The existing type expression is replaced before the name is inserted at the completion
        // position.
        val offset = methodTypeExpression.textOffset
        OCChangeUtil.changeText(
          psiElement.project,
          file,
          offset,
          methodTypeExpression.textLength,
          methodType.quoted(),
          false
        )
        insertLiteralStringForCompletion(methodName, parameters, context)
      }
      // This runs after both text edits, so callers can make follow-up changes to the finished
      // call.
      extraModification(this)
    }
}
