/*
 * Turns a Java PSI method or a Kotlin function into a JVM-level description, meaning its owning
 * class, name, typed arguments and return type. From that description it derives the JVM signature
 * string, JNI native function identifiers and a C/C++ stub. Kotlin functions are resolved through
 * the Analysis API in K2 mode and through descriptors otherwise. The instance also acts as a
 * ModificationTracker tied to its containing file's stamp, so cached results built from it go
 * stale when that file changes or the element becomes invalid.
 */
package com.android.tools.ndk.jni.model

import com.android.sdklib.SdkVersionInfo
import com.android.tools.ndk.jni.service.JniMethodResolver
import com.android.tools.ndk.jni.utils.NameGenerator
import com.android.tools.ndk.jni.utils.containingJvmClass
import com.android.tools.ndk.jni.utils.jvmName
import com.android.tools.ndk.jni.utils.isNative
import com.android.tools.ndk.jni.utils.isStatic
import com.intellij.openapi.application.runReadAction
import com.intellij.openapi.util.ModificationTracker
import com.intellij.psi.PsiClass
import com.intellij.psi.PsiElement
import com.intellij.psi.PsiMethod
import org.jetbrains.kotlin.analysis.api.KaSession
import org.jetbrains.kotlin.analysis.api.analyze
import org.jetbrains.kotlin.analysis.api.permissions.allowAnalysisOnEdt
import org.jetbrains.kotlin.analysis.api.renderer.types.impl.KaTypeRendererForSource
import org.jetbrains.kotlin.analysis.api.symbols.KaFunctionSymbol
import org.jetbrains.kotlin.descriptors.FunctionDescriptor
import org.jetbrains.kotlin.idea.base.plugin.KotlinPluginModeProvider
import org.jetbrains.kotlin.idea.core.toDescriptor
import org.jetbrains.kotlin.idea.search.usagesSearch.getDescriptor
import org.jetbrains.kotlin.psi.KtConstructor
import org.jetbrains.kotlin.psi.KtElement
import org.jetbrains.kotlin.psi.KtFunction
import org.jetbrains.kotlin.psi.KtNamedFunction
import org.jetbrains.kotlin.types.Variance

/**
 * Represents a JVM method.
 */
data class JvmMethodInfo constructor(
  val className: FullyQualifiedClassName,
  val methodName: String,
  val args: List<Pair<String, JvmType>>,
  val returnType: JvmType,
  val isStatic: Boolean,
  val isNative: Boolean,
  val isConstructor: Boolean,
  override val psiElement: PsiElement
) : MethodInfo(), ModificationTracker {

  // File stamp at creation; getModificationCount() reports a change once the element is invalid.
  private val modificationStamp: Long = psiElement.containingFile!!.modificationStamp

  companion object {
    /**
     * Name given to the extension receiver, which is prepended as the first argument, the same
     * position the JVM gives it as a parameter.
     */
    const val RECEIVER_PARAMETER_NAME = "_receiver"

    @JvmStatic
    fun fromJavaMethod(method: PsiMethod): JvmMethodInfo? = runReadAction {
        val containingClass = method.containingClass ?: return@runReadAction null
        val className = FullyQualifiedClassName.fromJavaClass(containingClass) ?: return@runReadAction null
        val args = method.parameterList.parameters.map { p ->
            Pair(p.name, JvmType.fromJavaType(p.type) ?: return@runReadAction null)
        }
        // Constructors are named "<init>" with a void return, and are never marked static or
        // native.
        if (method.isConstructor) {
            JvmMethodInfo(
                className = className,
                methodName = "<init>",
                args = args,
                returnType = VOID_TYPE,
                isStatic = false,
                isNative = false,
                isConstructor = true,
                method
            )
        } else {
            JvmMethodInfo(
                className = className,
                methodName = method.name,
                args = args,
                returnType = JvmType.fromJavaType(method.returnType ?: return@runReadAction null)
                    ?: return@runReadAction null,
                method.isStatic(),
                method.isNative(),
                isConstructor = false,
                method
            )
        }
    }

    @JvmStatic
    fun fromKotlinFunction(function: KtFunction) = runReadAction {
        // In K2 mode, allowAnalysisOnEdt permits the analyze session even when called on the event
        // dispatch thread.
        if (KotlinPluginModeProvider.isK2Mode()) {
            allowAnalysisOnEdt {
                analyze(function) {
                    fromKotlinFunctionByAnalysisApi(this, function)
                }
            }
        } else {
            fromKotlinFunctionByDescriptors(function)
        }
    }

    private fun fromKotlinFunctionByDescriptors(function: KtFunction): JvmMethodInfo? {
      // A missing or non-function descriptor makes args null below, so the function returns null.
      val functionDescriptor = getDescriptor(function) as? FunctionDescriptor
      val extensionArg =
        functionDescriptor?.extensionReceiverParameter?.let { receiver ->
          Pair(RECEIVER_PARAMETER_NAME, JvmType.fromKotlinType(receiver.type) ?: return null)
        }
      val args =
        functionDescriptor?.valueParameters?.map { p ->
          Pair(p.name.asString(), JvmType.fromKotlinType(p.type) ?: return null)
        } ?: return null
      return buildMethodInfo(
        function,
        args = listOfNotNull(extensionArg) + args,
        JvmType.fromKotlinType(functionDescriptor.returnType ?: return null, true) ?: return null
      )
    }

    private fun fromKotlinFunctionByAnalysisApi(
      analysisSession: KaSession,
      function: KtFunction,
    ): JvmMethodInfo? {
      // Only named functions and constructors have a symbol here; any other KtFunction yields
      // null.
      val klass =
        with(analysisSession) {
          when (function) {
            is KtNamedFunction -> function.symbol
            is KtConstructor<*> -> function.symbol
            else -> return null
          }
        }
          as KaFunctionSymbol
      val extensionArg =
        klass.receiverParameter?.type?.let { type ->
          Pair(RECEIVER_PARAMETER_NAME, JvmType.fromKtType(analysisSession, type) ?: return null)
        }
      val args =
        klass.valueParameters.map { p ->
          Pair(
            p.name.asString(),
            JvmType.fromKtType(analysisSession, p.returnType) ?: return null,
          )
        }
      return buildMethodInfo(
        function,
        args = listOfNotNull(extensionArg) + args,
        JvmType.fromKtType(analysisSession, klass.returnType, true) ?: return null
      )
    }

    /**
     * Returns null when the function has no containing JVM class or, for non-constructors, no
     * jvmName. For constructors this ignores the computed returnType and jvmName and forces
     * "<init>", void and non-static.
     */
    private fun buildMethodInfo(
      function: KtFunction,
      args: List<Pair<String, JvmType>>,
      returnType: JvmType
    ): JvmMethodInfo? =
      JvmMethodInfo(
        className = function.containingJvmClass ?: return null,
        methodName = if (function is KtConstructor<*>) "<init>" else function.jvmName ?: return null,
        args = args,
        returnType = if (function is KtConstructor<*>) VOID_TYPE else returnType,
        isStatic = function !is KtConstructor<*> && function.isStatic(),
        isNative = function.isNative,
        isConstructor = function is KtConstructor<*>,
        psiElement = function
      )
  }

  /**
   * After invalidation the value is fixed at the creation stamp plus one, so it differs from any
   * count seen while valid and stays stable on repeated queries.
   */
  override val modificationCount: Long get() {
    return if (!psiElement.isValid) modificationStamp + 1 else psiElement.containingFile!!.modificationStamp
  }

  /** [JvmMethodInfo] must always be created from a valid [PsiMethod], [PsiClass] or [KtFunction]. */
  init {
    // nameIdentifier relies on this check, since its else branch assumes no other element type
    // reaches it.
    assert(
      psiElement is PsiMethod || psiElement is KtFunction || psiElement is PsiClass,
      {
        "JvmMethodInfo must be created from a valid PsiMethod, PsiClass, or KtFunction"
      })
  }

  /**
   * False for an invalid element. Otherwise asks the project resolver whether the class has
   * several methods with this name, which decides whether JNI names must carry argument types.
   */
  fun isOverloadedNativeMethod() =
    psiElement.isValid &&
      JniMethodResolver.getInstance(psiElement.project).isOverloaded(className, methodName)

  override val nameIdentifier: PsiElement get() =
    when (psiElement) {
      is PsiMethod -> psiElement.nameIdentifier!!
      is KtFunction -> {
        // Constructors and other unnamed KtFunctions have no name identifier, so the whole element
        // stands in for it.
        if (psiElement is KtNamedFunction) psiElement.nameIdentifier!! else psiElement
      }
      is PsiClass -> psiElement.nameIdentifier!!
      else -> throw AssertionError("impossible by constructor check")
    }

  fun toJvmMethodId(): JvmMethodId = JvmMethodId(className, methodName, methodType)

  fun getHumanReadableParameterTypes(): List<String> {
    // Returns an empty list for an invalid element and also for a PsiClass-backed constructor,
    // which matches neither branch. Entries follow the same order as args: the receiver first,
    // then the parameters.
    if (!psiElement.isValid) return emptyList()
    val result: MutableList<String> = ArrayList()
    when (psiElement) {
      is KtFunction -> {
        if (KotlinPluginModeProvider.isK2Mode()) {
          allowAnalysisOnEdt {
            analyze(psiElement as KtElement) {
              val symbol =
                psiElement.symbol as? KaFunctionSymbol ?: return@analyze result
              symbol.receiverParameter?.type?.let {
                result.add(it.render(KaTypeRendererForSource.WITH_SHORT_NAMES, Variance.INVARIANT))
              }
              symbol.valueParameters.forEach {
                result.add(
                  it.returnType.render(KaTypeRendererForSource.WITH_SHORT_NAMES, Variance.INVARIANT)
                )
              }
            }
          }
          // Return here so the descriptor path below is skipped in K2 mode.
          return result
        }

        // K1 path: types are rendered with KotlinType.toString rather than the source renderer.
        val descriptor = psiElement.toDescriptor() as? FunctionDescriptor ?: return result
        descriptor.extensionReceiverParameter?.type?.let { result.add(it.toString()) }
        descriptor.valueParameters.forEach { param -> result.add(param.type.toString()) }
      }
      is PsiMethod -> {
        psiElement.parameterList.parameters.forEach { result.add(it.type.presentableText) }
      }
    }
    return result
  }

  fun getHumanReadableReturnType(): String? =
    when (psiElement) {
      is KtFunction -> {
        if (KotlinPluginModeProvider.isK2Mode()) {
          allowAnalysisOnEdt {
            analyze(psiElement as KtElement) {
              (psiElement.symbol as? KaFunctionSymbol)?.returnType?.render(
                KaTypeRendererForSource.WITH_SHORT_NAMES,
                Variance.INVARIANT
              )
            }
          }
        } else {
          (psiElement.toDescriptor() as? FunctionDescriptor)?.returnType?.toString()
        }
      }
      is PsiMethod -> {
        // Null when the PSI method has no return type.
        psiElement.returnType?.presentableText
      }
      // constructor
      is PsiClass -> "void"
      else -> null
    }

  /**
   * The default depends on the overload check. Erased IDs pass null for the argument list, while
   * non-erased ones keep every argument's type so overloads can be told apart.
   */
  @JvmOverloads
  fun toJniNativeMethodId(
    eraseArgs: Boolean = !isOverloadedNativeMethod()
  ): JniNativeMethodId =
    if (eraseArgs) JniNativeMethodId(className, methodName, null)
    else JniNativeMethodId(className, methodName, args.map { it.second })

  val methodType: String
    get() = "(${args.joinToString(separator = "") { it.second.toJvmType() }})${returnType.toJvmType()}"

  val isKotlin: Boolean
    get() = psiElement is KtElement

  /**
   * Uses short Java type names joined by ", ", so a method foo with int and String arguments might
   * read foo(int, String).
   */
  val description: String
    get() = "$methodName(${args.joinToString { it.second.toShortJavaType() }})"

  @JvmOverloads
  fun generateNativeMethod(cpp: Boolean, eraseArgs: Boolean = !isOverloadedNativeMethod()): String {
    // In C++ the extern "C" line keeps the function name unmangled so the JVM can bind it by its
    // JNI name.
    val externDeclaration = if (cpp) "extern \"C\"\n" else ""
    val otherArgs = generateNativeParameterDeclarations()
    // trimIndent removes the template's shared leading indentation, so the stub starts at column
    // zero after the optional extern line.
    return externDeclaration + """
        JNIEXPORT ${returnType.toJniType()} JNICALL
        ${toJniNativeMethodId(eraseArgs).functionName}(${otherArgs.joinToString()}) {
            // TODO: implement $methodName()
        }
      """.trimIndent()
  }

  fun generateNativeParameterDeclarations(): List<SimpleParameterDeclaration> {
    // Reserving "env" and the receiver name stops a Java argument with that name from clashing
    // with the first two JNI parameters; generateUniqueName picks another name instead.
    val nameGenerator =
      NameGenerator(reservedNames = arrayOf("env", if (isStatic) "clazz" else "thiz"))
    // JNI order is fixed: the JNIEnv pointer, then jclass for static methods or jobject for
    // instance methods, then the Java arguments in declaration order.
    return (listOf(
        Pair("JNIEnv *", "env"),
        if (isStatic) Pair("jclass", "clazz") else Pair("jobject", "thiz")
      ) +
        args.map { (name, type) ->
          Pair(
            type.toJniType(),
            nameGenerator.generateUniqueName(SdkVersionInfo.camelCaseToUnderlines(name)),
          )
        })
      .map { SimpleParameterDeclaration(it) }
  }
}
