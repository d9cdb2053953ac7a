/*
 * Infers the Java-side meaning of JNI expressions in C and C++ code: a value's Java type, or the
 * Java field or method that a jfieldID or jmethodID refers to. Each public entry point maps a PSI
 * element to its enclosing OCExpression, runs under a read action and caches the result on that
 * expression under a per-feature key. Type inference reads the C type first and, for generic
 * references, traces data flow: a variable leads back to the call or parameter that produced it. A
 * call is then resolved by its JNI kind, recursing into the other infer methods for its arguments;
 * a parameter is resolved through the matching Java native method. The three infer methods call
 * one another, so one query can lead to many cached sub-results.
 */
package com.android.tools.ndk.jni.service

import com.android.tools.ndk.jni.model.AllocObjectCall
import com.android.tools.ndk.jni.model.ClassTypeInfo
import com.android.tools.ndk.jni.model.FindClassCall
import com.android.tools.ndk.jni.model.FullyQualifiedClassName
import com.android.tools.ndk.jni.model.GetArrayLengthCall
import com.android.tools.ndk.jni.model.GetFieldCall
import com.android.tools.ndk.jni.model.GetFieldIdCall
import com.android.tools.ndk.jni.model.GetMethodIdCall
import com.android.tools.ndk.jni.model.GetObjectArrayElementCall
import com.android.tools.ndk.jni.model.GetObjectClassCall
import com.android.tools.ndk.jni.model.GetSuperclassCall
import com.android.tools.ndk.jni.model.IllegalTypeInfo
import com.android.tools.ndk.jni.model.JvmArrayType
import com.android.tools.ndk.jni.model.JvmFieldInfo
import com.android.tools.ndk.jni.model.JvmMethodCall
import com.android.tools.ndk.jni.model.JvmMethodInfo
import com.android.tools.ndk.jni.model.JvmObjectType
import com.android.tools.ndk.jni.model.JvmPrimitiveType
import com.android.tools.ndk.jni.model.JvmType
import com.android.tools.ndk.jni.model.JvmTypeInfo
import com.android.tools.ndk.jni.model.MethodInfo
import com.android.tools.ndk.jni.model.NativeMethodInfo
import com.android.tools.ndk.jni.model.NewObjectArrayCall
import com.android.tools.ndk.jni.model.NewObjectCall
import com.android.tools.ndk.jni.model.NewPrimitiveArrayCall
import com.android.tools.ndk.jni.model.NewRefCall
import com.android.tools.ndk.jni.model.ReturnJvmValueCall
import com.android.tools.ndk.jni.model.SimpleTypeInfo
import com.android.tools.ndk.jni.model.charArrayTypeInfo
import com.android.tools.ndk.jni.model.booleanArrayTypeInfo
import com.android.tools.ndk.jni.model.byteArrayTypeInfo
import com.android.tools.ndk.jni.model.doubleArrayTypeInfo
import com.android.tools.ndk.jni.model.floatArrayTypeInfo
import com.android.tools.ndk.jni.model.intArrayTypeInfo
import com.android.tools.ndk.jni.model.intTypeInfo
import com.android.tools.ndk.jni.model.longArrayTypeInfo
import com.android.tools.ndk.jni.model.shortArrayTypeInfo
import com.android.tools.ndk.jni.model.toClassTypeInfo
import com.android.tools.ndk.jni.model.toTypeInfo
import com.android.tools.ndk.jni.model.toJniCall
import com.android.tools.ndk.jni.utils.CallExpressionDataSource
import com.android.tools.ndk.jni.utils.DataSource
import com.android.tools.ndk.jni.utils.ParameterDeclarationDataSource
import com.android.tools.ndk.jni.utils.getDataSource
import com.android.tools.ndk.jni.utils.asJniFeatureKey
import com.android.tools.ndk.jni.utils.createCacheResult
import com.android.tools.ndk.jni.utils.findAllMethodsByName
import com.android.tools.ndk.jni.utils.isThrowable
import com.android.tools.ndk.jni.utils.resolvePrimitiveJniType
import com.android.tools.ndk.jni.utils.resolveRealTypeName
import com.intellij.openapi.application.runReadAction
import com.intellij.openapi.components.Service
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.Key
import com.intellij.psi.JavaPsiFacade
import com.intellij.psi.PsiClass
import com.intellij.psi.PsiElement
import com.intellij.psi.search.GlobalSearchScope
import com.intellij.psi.util.CachedValue
import com.intellij.psi.util.CachedValuesManager
import com.intellij.psi.util.PsiTreeUtil
import com.jetbrains.cidr.lang.psi.OCCallExpression
import com.jetbrains.cidr.lang.psi.OCExpression
import com.jetbrains.cidr.lang.psi.OCFunctionDeclaration
import com.jetbrains.cidr.lang.psi.OCParameterDeclaration
import com.jetbrains.cidr.lang.psi.OCParameterList
import com.jetbrains.cidr.lang.psi.OCReferenceExpression
import com.jetbrains.cidr.lang.types.OCNumericType
import com.jetbrains.cidr.lang.types.OCPointerType
import com.jetbrains.cidr.lang.workspace.OCLanguageKindCalculator

/**
 * Provides helper functions to facilitate the analysis of Java types and signatures in native code.
 */
@Service(Service.Level.PROJECT)
class JniInfoInferencer private constructor(val project: Project) {

  /**
   * Fetched once per service instance and reused by findPsiClass for every class lookup.
   */
  private val javaPsiFacade = JavaPsiFacade.getInstance(project)

  /**
   * Accepts any element, such as a leaf token under the caret; it returns null when no enclosing
   * expression exists.
   */
  fun inferFieldInfo(psiElement: PsiElement): JvmFieldInfo? {
    val expr = toOCExpression(psiElement)
    return expr?.let { inferFieldInfo(it) }
  }

  /**
   * Returns null for invalidated PSI and otherwise caches per expression, so repeated queries on
   * an unchanged expression skip the data-flow walk.
   */
  fun inferFieldInfo(expr: OCExpression): JvmFieldInfo? = runReadAction {
    if (!expr.isValid) return@runReadAction null

    CachedValuesManager.getCachedValue(expr, "ANDROID_STUDIO_JNI_FIELD_INFO_ANNOTATION".asJniFeatureKey()) {
      expr.createCacheResult("ANDROID_STUDIO_JNI_FIELD_INFO_ANNOTATION".asJniFeatureKey()) {
        // Only expressions whose resolved type name is "*_jfieldID" are considered; all others are
        // cached as null.
        val resolvedType = expr.resolvedType.resolveRealTypeName() ?: return@createCacheResult null
        if (resolvedType == "*_jfieldID") {
          when (expr) {
            is OCReferenceExpression -> {
              // For a variable, the search follows its data source back to the call that assigned
              // it. A parameter or any other source gives null, because no GetFieldID call is
              // visible.
              getDataSource(expr).let { dataSource ->
                when (dataSource) {
                  is CallExpressionDataSource -> dataSource.callExpression?.let {
                    // Recurses into the OCExpression overload, which caches the result on the call
                    // as well and then takes the GetFieldIdCall branch.
                    inferFieldInfo(it)
                  }
                  else -> null
                }
              }
            }
            is OCCallExpression -> {
              // Only a direct GetFieldID or GetStaticFieldID call can yield field info.
              when (val call = expr.toJniCall()) {
                is GetFieldIdCall -> inferFieldInfo(call)
                else -> null
              }
            }
            else -> null
          }
        } else null
      }
    }
  }

  /**
   * Every link must resolve: the class argument must infer to a class object rather than an
   * instance, and both the name and the signature must be string literals. Any gap returns null.
   */
  private fun inferFieldInfo(call: GetFieldIdCall): JvmFieldInfo? {
    val clsType = inferTypeInfo(call.classExpression) as? ClassTypeInfo ?: return null
    val psiClass = findPsiClass(clsType.classType) ?: return null
    val fieldName = call.fieldNameExpression?.stringLiteral ?: return null
    val fieldTypeName = call.fieldTypeExpression?.stringLiteral ?: return null
    // The second argument makes the lookup include inherited fields, matching JNI, which also
    // finds fields declared in superclasses.
    val psiField = psiClass.findFieldByName(fieldName, true) ?: return null
    val fieldInfo = JvmFieldInfo.fromPsiField(psiField) ?: return null
    // The signature literal must equal the field's JVM descriptor, and the static flag must match
    // the call variant. For example, GetStaticFieldID naming an instance field, or "I" for a long
    // field, yields null.
    return if (fieldInfo.fieldType.toJvmType() == fieldTypeName && fieldInfo.isStatic == call.isStatic) {
      fieldInfo
    } else {
      null
    }
  }

  /**
   * Same element-to-expression step as the field overload.
   */
  fun inferMethodInfo(psiElement: PsiElement): JvmMethodInfo? {
    val expr = toOCExpression(psiElement)
    return expr?.let { inferMethodInfo(it) }
  }

  /**
   * Mirrors the field version but looks for "*_jmethodID" values, caching under a separate key.
   */
  fun inferMethodInfo(expr: OCExpression): JvmMethodInfo? = runReadAction {
    if (!expr.isValid) return@runReadAction null

    CachedValuesManager.getCachedValue(expr, "ANDROID_STUDIO_JNI_METHOD_INFO_ANNOTATION".asJniFeatureKey()) {
      expr.createCacheResult("ANDROID_STUDIO_JNI_METHOD_INFO_ANNOTATION".asJniFeatureKey()) {
        val resolvedType = expr.resolvedType.resolveRealTypeName() ?: return@createCacheResult null
        if (resolvedType == "*_jmethodID") {
          when (expr) {
            is OCReferenceExpression -> {
              // Variables are followed to the call that assigned them; method IDs that arrive as
              // parameters stay unresolved.
              getDataSource(expr).let { dataSource ->
                when (dataSource) {
                  is CallExpressionDataSource -> dataSource.callExpression?.let {
                    inferMethodInfo(it)
                  }
                  else -> null
                }
              }
            }
            is OCCallExpression -> {
              // Only GetMethodID or GetStaticMethodID calls are resolved.
              when (val call = expr.toJniCall()) {
                is GetMethodIdCall -> inferMethodInfo(call)
                else -> null
              }
            }
            else -> null
          }
        } else null
      }
    }
  }

  /**
   * The class argument must infer to a class object, and the method name and signature must be
   * literals.
   */
  private fun inferMethodInfo(call: GetMethodIdCall): JvmMethodInfo? {
    val clsType = inferTypeInfo(call.classExpression) as? ClassTypeInfo ?: return null
    val psiClass = findPsiClass(clsType.classType) ?: return null
    val methodName = call.methodNameExpression?.stringLiteral ?: return null
    val methodTypeName = call.methodTypeExpression?.stringLiteral ?: return null
    // Overloads with the same name are told apart by exact descriptor equality plus the static
    // flag. The first match is returned, including methods found through findAllMethodsByName
    // beyond the class's own.
    return psiClass.findAllMethodsByName(methodName)
      .firstOrNull { it.methodType == methodTypeName && it.isStatic == call.isStatic }
  }

  /**
   * Infers the Java type of a given PsiElement. The element may be part of an
   * [com.jetbrains.cidr.lang.psi.OCExpression]. If it's not part of an expression, null is returned.
   */
  fun inferTypeInfo(psiElement: PsiElement): JvmTypeInfo? {
    // Returns null when the element has no enclosing OCExpression.
    val expr = toOCExpression(psiElement)
    return expr?.let { inferTypeInfo(it) }
  }

  /**
   * Uses the element itself if it is an expression. Otherwise it takes the nearest strict ancestor
   * expression.
   */
  private fun toOCExpression(psiElement: PsiElement): OCExpression? =
    psiElement as? OCExpression
      ?: PsiTreeUtil.getParentOfType(psiElement, OCExpression::class.java, true)

  /**
   * Yields a type only when the expression is known to hold a class object (jclass). An instance
   * reference infers to SimpleTypeInfo and gives null here.
   */
  fun inferJvmClassType(expr: OCExpression): JvmType? =
    when (val clsType = inferTypeInfo(expr)) {
      is ClassTypeInfo -> clsType.classType
      else -> null
    }

  /**
   * Two failure results differ: IllegalTypeInfo means the C type is not a JNI value type, while
   * null means it is a JNI reference whose Java type data flow could not determine.
   */
  fun inferTypeInfo(expr: OCExpression): JvmTypeInfo? = runReadAction {
    if (!expr.isValid) return@runReadAction null

    CachedValuesManager.getCachedValue(expr, "ANDROID_STUDIO_JNI_TYPE_INFO_ANNOTATION".asJniFeatureKey()) {
      expr.createCacheResult("ANDROID_STUDIO_JNI_TYPE_INFO_ANNOTATION".asJniFeatureKey()) {
        val resolvedType = expr.resolvedType
        when (resolvedType) {
          is OCNumericType -> {
            // Numeric C types map to JNI primitives. A numeric type with no JNI counterpart
            // becomes IllegalTypeInfo.
            val primitiveJniType = resolvedType.resolvePrimitiveJniType(expr.containingFile!!)
            primitiveJniType?.toTypeInfo() ?: IllegalTypeInfo
          }
          is OCPointerType -> {
            // In C++ each JNI reference type points to its own struct, so the pointee name tells
            // the reference kind. Primitive arrays and strings map directly. Object, class,
            // throwable, array and object-array references need data flow, because the struct name
            // does not reveal the Java class.
            if (OCLanguageKindCalculator.calculateLanguageKindFast(expr.containingFile!!).isCpp) {
              when (resolvedType.refType.resolveRealTypeName()) {
                "_jcharArray" -> charArrayTypeInfo
                "_jshortArray" -> shortArrayTypeInfo
                "_jbyteArray" -> byteArrayTypeInfo
                "_jthrowable" -> resolveThroughDataFlowAnalysis(expr)
                "_jintArray" -> intArrayTypeInfo
                "_jobject" -> resolveThroughDataFlowAnalysis(expr)
                "_jstring" -> SimpleTypeInfo(JvmType.fromJvmString("Ljava/lang/String;"))
                "_jfloatArray" -> floatArrayTypeInfo
                "_jdoubleArray" -> doubleArrayTypeInfo
                "_jbooleanArray" -> booleanArrayTypeInfo
                "_jarray" -> resolveThroughDataFlowAnalysis(expr)
                "_jclass" -> resolveThroughDataFlowAnalysis(expr)
                "_jobjectArray" -> resolveThroughDataFlowAnalysis(expr)
                "_jlongArray" -> longArrayTypeInfo
                else -> IllegalTypeInfo
              }
            } else {
              // In C code JNI references are void pointers, so their type is found through data flow.
              if (resolvedType.refType.resolveRealTypeName() == "void") {
                // Only void pointers are treated as JNI references in C; other pointers are not
                // JNI values.
                resolveThroughDataFlowAnalysis(expr)
              } else {
                IllegalTypeInfo
              }
            }
          }
          else -> {
            // Values that are neither numeric nor pointers, such as structs, are not JNI values.
            IllegalTypeInfo
          }
        }
      }
    }
  }

  /**
   * Tries to resolve the type of an [expression] through data flow analysis.
   *
   * [expression], must be an [OCCallExpression], or an [OCReferenceExpression] or
   * [OCParameterDeclaration] that refers back to a call expression.
   *
   * @return the inferred Java type, or null if it wasn't possible to infer the type.
   */
  internal fun resolveThroughDataFlowAnalysis(expression: OCExpression): JvmTypeInfo? {
    // Reference expressions are resolved through resolveWithCache, so every reference to the same
    // variable or parameter shares one result cached on the declaring element.
    return when (expression) {
      is OCReferenceExpression -> resolveWithCache(expression, "ANDROID_STUDIO_JNI_TYPE_INFO_ANNOTATION".asJniFeatureKey()) { dataSource ->
        when (dataSource) {
          is CallExpressionDataSource -> inferCallExpressionType(dataSource.callExpression)
          is ParameterDeclarationDataSource -> inferParameterDeclarationType(dataSource.parameterDeclaration)
          else -> null
        }
      }
      is OCCallExpression -> inferCallExpressionType(expression)
      is OCParameterDeclaration -> inferParameterDeclarationType(expression)
      else -> null
    }
  }

  /**
   * Returns null when the reference has no traceable data source; otherwise the block result is
   * cached on the source element under the given key.
   */
  private fun <T : Any> resolveWithCache(
    receiver: OCReferenceExpression,
    key: Key<CachedValue<T>>,
    block: (dataSource: DataSource) -> T?,
  ): T? {
    val dataSource = getDataSource(receiver) ?: return null
    return CachedValuesManager.getCachedValue(dataSource.sourceElement, key) {
      dataSource.sourceElement.createCacheResult(key) {
        block(dataSource)
      }
    }
  }

  /**
   * Only calls that return a JVM value are typed. Any other call, or one that toJniCall does not
   * recognise, yields null.
   */
  private fun inferCallExpressionType(expr: OCCallExpression): JvmTypeInfo? {
    // AllocObject and NewObject turn a class object into an instance of that class; GetObjectClass
    // does the reverse. GetArrayLength always gives int, whatever its argument.
    return when (val call = expr.toJniCall()) {
      is ReturnJvmValueCall -> {
        // GetObjectArrayElement needs an array-typed argument and yields its element type.
        // GetSuperclass resolves the class in PSI and steps to its superclass, so an unresolvable
        // class or one without a superclass gives null. NewObjectArray wraps the element class in
        // an array type. Method calls and field reads take their types from the resolved method or
        // field. NewRef keeps its argument's type.
        when (call) {
          is AllocObjectCall -> (inferTypeInfo(call.classExpression) as? ClassTypeInfo)
            ?.classType?.toTypeInfo()
          is FindClassCall -> {
            // Only a literal class name can be resolved; a name built at runtime gives null.
            val name = call.classNameExpression?.stringLiteral
            // The name is wrapped as ClassTypeInfo, since FindClass returns the class object, not
            // an instance.
            name?.toJvmTypeAsClassName()?.toClassTypeInfo()
          }
          is GetObjectArrayElementCall -> (inferTypeInfo(call.arrayExpression) as? SimpleTypeInfo)
            ?.type
            ?.let { it as? JvmArrayType }
            ?.elementType
            ?.toTypeInfo()
          is GetArrayLengthCall -> intTypeInfo
          is GetFieldCall -> inferFieldInfo(call.fieldIdExpression)
            ?.fieldType
            ?.toTypeInfo()
          is GetObjectClassCall -> (inferTypeInfo(call.objectExpression) as? SimpleTypeInfo)
            ?.type
            ?.toClassTypeInfo()
          is GetSuperclassCall -> (inferTypeInfo(call.baseClassExpression) as? ClassTypeInfo)
            ?.classType
            ?.let { findPsiClass(it) }
            ?.let { it.superClass }
            ?.let { toJvmType(it) }
            ?.toClassTypeInfo()
          is NewObjectArrayCall -> (inferTypeInfo(call.elementClassExpression) as? ClassTypeInfo)
            ?.classType
            ?.let { JvmArrayType(it) }
            ?.toTypeInfo()
          is NewPrimitiveArrayCall -> SimpleTypeInfo(JvmArrayType(call.type))
          is NewObjectCall -> (inferTypeInfo(call.classExpression) as? ClassTypeInfo)
            ?.classType?.toTypeInfo()
          is JvmMethodCall -> inferMethodInfo(call.methodIdExpression)
            ?.returnType
            ?.toTypeInfo()
          is NewRefCall -> inferTypeInfo(call.objectExpression)
        }
      }
      else -> null
    }
  }

  /**
   * Parameter positions follow the JNI calling convention. For a Java method "static native void
   * f(int x)", the C function takes (JNIEnv*, jclass, jint): index 0 is IllegalTypeInfo, index 1
   * is class info for the declaring class, and index 2 maps to args[0], an int.
   */
  private fun inferParameterDeclarationType(parameterDeclaration: OCParameterDeclaration): JvmTypeInfo? {
    // Null for parameters outside a function declaration.
    val ocFunction = PsiTreeUtil.getParentOfType(parameterDeclaration, OCFunctionDeclaration::class.java) ?: return null
    // Null when no single Java native method matches this C function.
    val correspondingJvmMethod = getCorrespondingJvmMethod(ocFunction) ?: return null
    // A parameter missing from its list gives -1, which falls to the else branch, where getOrNull
    // returns null.
    val parameterIndex = (parameterDeclaration.parent as? OCParameterList)?.parameterDeclarations?.indexOf(parameterDeclaration) ?: return null
    return when (parameterIndex) {
      0 -> IllegalTypeInfo // JNIEnv
      // The second JNI parameter is the receiver: the class object for static methods or the
      // instance for instance methods.
      1 -> {
        val clsType = JvmObjectType(correspondingJvmMethod.className)
        if (correspondingJvmMethod.isStatic) {
          clsType.toClassTypeInfo()
        } else {
          clsType.toTypeInfo()
        }
      }
      else -> {
        // Java arguments start after JNIEnv and the receiver, hence the offset of two. Extra C
        // parameters beyond the Java signature give null.
        correspondingJvmMethod.args.getOrNull(parameterIndex - 2)?.second?.toTypeInfo()
      }
    }
  }

  /**
   * Only a C function recognised as a native method implementation is considered. When the
   * resolver returns zero or several candidates, the result is null rather than a guess.
   */
  private fun getCorrespondingJvmMethod(element: OCFunctionDeclaration): JvmMethodInfo? {
    return MethodInfo.fromPsiElement(element)
      ?.let { it as? NativeMethodInfo }
      ?.let { JniMethodResolver.getInstance(element.project).resolveNativeMethod(it).singleOrNull() }
  }

  /**
   * Find a PSI class declaration for the given [type], or null if there is no such class.
   */
  fun findPsiClass(type: JvmType, strict: Boolean = true): PsiClass? =
    when (type) {
      is JvmPrimitiveType -> null
      is JvmObjectType -> javaPsiFacade.findClass(type.className.java, GlobalSearchScope.allScope(project))
      is JvmArrayType -> when {
        // In strict mode arrays have no class. In non-strict mode the search recurses through
        // nested arrays to the innermost element type, so String[][] resolves to String.
        strict -> null
        else -> findPsiClass(type.elementType, strict = false)
      }
    }

  /**
   * Null when no fully qualified name can be built for the class. The throwable flag is carried so
   * that later lookups can tell exception types apart.
   */
  private fun toJvmType(psiClass: PsiClass): JvmObjectType? =
    FullyQualifiedClassName.fromJavaClass(psiClass)?.let {
      JvmObjectType(
        it,
        isThrowable = psiClass.isThrowable()
      )
    }

  companion object {

    /**
     * Returns the single project-level instance registered through the Service annotation.
     */
    @JvmStatic
    fun getInstance(project: Project): JniInfoInferencer = project.getService(JniInfoInferencer::class.java)
  }
}
