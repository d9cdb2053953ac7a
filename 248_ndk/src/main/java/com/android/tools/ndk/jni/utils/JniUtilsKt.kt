/*
 * Links JVM-side native method declarations to the C/C++ JNI code that implements or calls them.
 * Java and Kotlin PSI helpers find native (external) methods, decide whether they are static and
 * build their JVM class names. C/C++ helpers map native types to JNI primitive types, recognise
 * JNINativeMethod initializers, and find calls to jni.h functions through a short-lived
 * per-project cache and a narrowed search scope. A thread-local flag set by handleRegisterNative
 * gives asJniFeatureKey separate cache keys, and createCacheResult wraps computed values as
 * recursion-guarded CachedValue results. The remaining helpers send JNI usage events and sampled
 * timing events to UsageTracker.
 */
package com.android.tools.ndk.jni.utils

import com.android.tools.analytics.UsageTracker
import com.android.tools.analytics.UsageTrackerUtils
import com.android.tools.ndk.jni.model.BOOLEAN_TYPE
import com.android.tools.ndk.jni.model.BYTE_TYPE
import com.android.tools.ndk.jni.model.CHAR_TYPE
import com.android.tools.ndk.jni.model.DOUBLE_TYPE
import com.android.tools.ndk.jni.model.FLOAT_TYPE
import com.android.tools.ndk.jni.model.FullyQualifiedClassName
import com.android.tools.ndk.jni.model.INT_TYPE
import com.android.tools.ndk.jni.model.JvmMethodInfo
import com.android.tools.ndk.jni.model.JvmPrimitiveType
import com.android.tools.ndk.jni.model.LONG_TYPE
import com.android.tools.ndk.jni.model.SHORT_TYPE
import com.android.tools.ndk.jni.model.VOID_TYPE
import com.android.tools.ndk.sync.NativeHeaderDirCache
import com.google.common.cache.Cache
import com.google.common.cache.CacheBuilder
import com.google.common.util.concurrent.UncheckedExecutionException
import com.google.wireless.android.sdk.stats.AndroidStudioEvent
import com.google.wireless.android.sdk.stats.JniInspectionEvent
import com.google.wireless.android.sdk.stats.JniInspectionEvent.JniInspectionType
import com.intellij.lang.jvm.JvmMethod
import com.intellij.lang.jvm.JvmModifier
import com.intellij.lang.jvm.JvmModifiersOwner
import com.intellij.openapi.progress.EmptyProgressIndicator
import com.intellij.openapi.progress.ProgressManager
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.Key
import com.intellij.openapi.util.ModificationTracker
import com.intellij.openapi.util.RecursionManager
import com.intellij.psi.PsiClass
import com.intellij.psi.PsiElement
import com.intellij.psi.PsiFile
import com.intellij.psi.PsiJavaFile
import com.intellij.psi.PsiMethod
import com.intellij.psi.PsiType
import com.intellij.psi.impl.cache.impl.id.IdIndex
import com.intellij.psi.impl.cache.impl.id.IdIndexEntry
import com.intellij.psi.search.GlobalSearchScope
import com.intellij.psi.search.PsiSearchHelper
import com.intellij.psi.search.SearchScope
import com.intellij.psi.search.searches.ReferencesSearch
import com.intellij.psi.util.CachedValue
import com.intellij.psi.util.CachedValueProvider
import com.intellij.psi.util.InheritanceUtil
import com.intellij.psi.util.PsiTreeUtil
import com.intellij.util.indexing.FileBasedIndex
import com.jetbrains.cidr.lang.OCLanguageUtilsBase
import com.jetbrains.cidr.lang.preprocessor.OCImportGraph
import com.jetbrains.cidr.lang.psi.OCCallExpression
import com.jetbrains.cidr.lang.psi.OCCompoundInitializer
import com.jetbrains.cidr.lang.psi.OCDeclarator
import com.jetbrains.cidr.lang.psi.OCFile
import com.jetbrains.cidr.lang.psi.OCFunctionDeclaration
import com.jetbrains.cidr.lang.psi.OCLiteralExpression
import com.jetbrains.cidr.lang.symbols.OCResolveContext
import com.jetbrains.cidr.lang.symbols.OCSymbolKind
import com.jetbrains.cidr.lang.symbols.OCSymbolReference
import com.jetbrains.cidr.lang.symbols.symtable.OCGlobalProjectSymbolsCache
import com.jetbrains.cidr.lang.types.CTypeId
import com.jetbrains.cidr.lang.types.OCIntType
import com.jetbrains.cidr.lang.types.OCNumericType
import com.jetbrains.cidr.lang.types.OCPointerType
import com.jetbrains.cidr.lang.types.OCRealType
import com.jetbrains.cidr.lang.types.OCStructType
import com.jetbrains.cidr.lang.types.OCType
import com.jetbrains.cidr.lang.types.OCVoidType
import com.jetbrains.cidr.lang.workspace.OCLanguageKindCalculator
import java.time.Duration
import java.time.Instant
import java.util.Random
import org.jetbrains.kotlin.descriptors.PropertyDescriptor
import org.jetbrains.kotlin.fileClasses.javaFileFacadeFqName
import org.jetbrains.kotlin.idea.caches.resolve.analyze
import org.jetbrains.kotlin.idea.search.usagesSearch.descriptor
import org.jetbrains.kotlin.js.descriptorUtils.getNameIfStandardType
import org.jetbrains.kotlin.lexer.KtTokens
import org.jetbrains.kotlin.psi.KtAnnotated
import org.jetbrains.kotlin.psi.KtAnnotationEntry
import org.jetbrains.kotlin.psi.KtClassOrObject
import org.jetbrains.kotlin.psi.KtDeclaration
import org.jetbrains.kotlin.psi.KtFile
import org.jetbrains.kotlin.psi.KtFunction
import org.jetbrains.kotlin.psi.KtObjectDeclaration
import org.jetbrains.kotlin.psi.KtProperty
import org.jetbrains.kotlin.psi.KtStringTemplateExpression
import org.jetbrains.kotlin.psi.KtValueArgument
import org.jetbrains.kotlin.psi.psiUtil.containingClassOrObject
import org.jetbrains.kotlin.resolve.BindingContext
import org.jetbrains.kotlin.resolve.lazy.BodyResolveMode
import org.jetbrains.kotlin.types.KotlinType
import org.jetbrains.kotlin.types.typeUtil.supertypes

fun PsiType.isThrowable(): Boolean = InheritanceUtil.isInheritor(this, "java.lang.Throwable")

fun PsiClass.isThrowable(): Boolean = InheritanceUtil.isInheritor(this, "java.lang.Throwable")

fun JvmModifiersOwner.isStatic(): Boolean = hasModifier(JvmModifier.STATIC)

fun JvmMethod.isNative(): Boolean = hasModifier(JvmModifier.NATIVE)

/**
 * Only top-level classes are listed here; the PsiClass overload reaches nested classes at any
 * depth.
 */
fun PsiJavaFile.findAllNativeMethods(predicate: (PsiMethod) -> Boolean = { true }): List<PsiMethod> = classes.flatMap { it.findAllNativeMethods(predicate) }

/**
 * The class comes first, then each inner class with all of its own nested classes. Only methods
 * that are native are passed to predicate, because && stops after isNative() fails.
 */
fun PsiClass.findAllNativeMethods(predicate: (PsiMethod) -> Boolean = { true }): List<PsiMethod> = listOf(this)
  // DFS
  .plus(innerClasses.flatMap { it.generateRecursively { it.innerClasses.asIterable() } })
  .flatMap { it.methods.filter { it.isNative() && predicate(it) } }

/**
 * Search for all visible methods with the given name
 * */
fun PsiClass.findAllMethodsByName(name: String) = when (name) {
  // Constructors need special handling as PsiClass#findMethodsByName matches PsiMethod.getName
  "<init>" -> allConstructorInfos
  else -> this.findMethodsByName(name, true)
    .mapNotNull { JvmMethodInfo.fromJavaMethod(it) }
    .distinctBy { it.methodType }
}

/**
 * Search for all visible methods
 * */
val PsiClass.allMethodInfos get() = allMethods
  .mapNotNull { if (it.isConstructor && it.containingClass != this) { null } else { JvmMethodInfo.fromJavaMethod(it) } }
  // PsiClass#allMethods could return some methods with exactly the same types
  // Also it may not return a default ctor if not defined separately
  .distinctBy { it.methodType }
  .let {
    // This is null when FullyQualifiedClassName.fromJavaClass cannot name the class.
    val defaultConstructorInfo = generateDefaultConstructorInfo()
    // Constructors of other classes were dropped above, so a class that declares no constructor of
    // its own still gets the synthetic no-argument one here.
    if (it.none { it.isConstructor } && defaultConstructorInfo != null) {
      (it + defaultConstructorInfo)
    } else {
      it
    }
  }

/**
 * Search for all constructors, falling back to the default one
 * */
val PsiClass.allConstructorInfos get() = constructors
  .mapNotNull { JvmMethodInfo.fromJavaMethod(it) }
  .let {
    when {
      // With no declared constructors, the result is the synthetic no-argument constructor, or an
      // empty list when the class cannot be named.
      it.isEmpty() -> listOfNotNull(generateDefaultConstructorInfo())
      else -> it
    }
  }

/**
 * Builds an `<init>` entry with no parameters and a void return, owned by this class. It returns
 * null exactly when the class has no FullyQualifiedClassName.
 */
fun PsiClass.generateDefaultConstructorInfo(): JvmMethodInfo? {
  val name = FullyQualifiedClassName.fromJavaClass(this) ?: return null
  return JvmMethodInfo(
    name,
    "<init>",
    emptyList(),
    VOID_TYPE,
    false,
    false,
    true,
    this
  )
}

/**
 * Matching is by the standard-type short name "Throwable", checked on the type itself and on each
 * of its supertypes.
 */
fun KotlinType.isThrowable(): Boolean = this.getNameIfStandardType()?.asString() == "Throwable" || this.supertypes().any { it.getNameIfStandardType()?.asString() == "Throwable" }

val KtFunction.jvmName get() = overriddenJvmName ?: name

fun KtDeclaration.isStatic(): Boolean {
  // Declarations directly in a file compile to static members of the file facade class.
  if (parent is KtFile) {
    return true
  }
  // Elsewhere, static means an annotation whose short name is JvmStatic.
  return annotationEntries.findAnnotation("JvmStatic") != null
}

val KtFunction.isNative: Boolean
  get() {
    // With no modifier list, the function is not native. `external internal` functions are
    // excluded.
    return modifierList?.run {
      hasModifier(KtTokens.EXTERNAL_KEYWORD) && !hasModifier(KtTokens.INTERNAL_KEYWORD)
    } ?: false
  }

/**
 * The JVM class that holds this declaration; top-level declarations belong to [KtFile.jvmClass].
 */
val KtDeclaration.containingJvmClass: FullyQualifiedClassName?
  get() {
    // Top-level declarations map to the file facade class. A @JvmStatic member of a companion maps
    // to the companion's outer class, so for `class A { companion object { @JvmStatic external fun
    // f() } }` in package p the result is p.A, not p.A.Companion.
    val containerKtClass = containingClassOrObject
    return when {
      containerKtClass == null -> containingKtFile.jvmClass
      // JvmStatic is only effective on companion objects
      containerKtClass.isCompanion() && isStatic() -> containerKtClass.containingClassOrObject?.jvmClass
      else -> containerKtClass.jvmClass
    }
  }

/**
 * Parses the facade class name that Kotlin derives for the file's top-level declarations.
 */
val KtFile.jvmClass: FullyQualifiedClassName get() = FullyQualifiedClassName.fromString(javaFileFacadeFqName.asString())

fun PsiFile.isCpp() = OCLanguageKindCalculator.calculateLanguageKindFast(this).isCpp

/**
 * Anything that is not an object declaration counts as not a companion.
 */
fun KtClassOrObject.isCompanion() = (this as? KtObjectDeclaration)?.isCompanion() == true

fun KtProperty.hasBackingField(): Boolean {
    // Without a PropertyDescriptor, and when the binding context has no BACKING_FIELD_REQUIRED
    // entry, the answer is false.
    val descriptor = descriptor as? PropertyDescriptor ?: return false
    return analyze(BodyResolveMode.PARTIAL)
        .get(BindingContext.BACKING_FIELD_REQUIRED, descriptor) ?: false
}

/**
 * @return the qualified JVM class name for the given KtClassOrObject
 */
val KtClassOrObject.jvmClass: FullyQualifiedClassName?
  get() {
    // A class or object without a name has no JVM class here.
    val thisClassShortName = name?.takeIf { it.isNotEmpty() } ?: return null
    return when (val containerKtClass = containingClassOrObject) {
      null -> {
        // The package is split on dots, so package com.x with class Foo gives segments [com, x]
        // and classes [Foo]. The default package gives an empty segment list, and any empty
        // segment, as in "a..b", makes the result null.
        FullyQualifiedClassName(containingKtFile.packageFqName.asString().takeIf { it.isNotEmpty() }?.split('.').orEmpty().takeIf {
          // Package name should not have any empty portion
          it.all { p -> p.isNotEmpty() }
        } ?: return null, listOf(thisClassShortName))
      }

      else -> containerKtClass.jvmClass?.let {
        // A nested class appends its name to the enclosing class, so [Outer] becomes [Outer,
        // Inner]. It is null when any enclosing class is unnamed.
        it.copy(classes = it.classes + thisClassShortName)
      }
    }
  }

fun KtFile.findAllNativeFunctions(predicate: (KtFunction) -> Boolean = { true }) = declarations.findAllNativeFunctions(predicate)

fun KtClassOrObject.findAllNativeFunctions(predicate: (KtFunction) -> Boolean = { true }): List<KtFunction> = declarations.findAllNativeFunctions(predicate)

/**
 * Recurses into nested classes and objects, but only direct KtFunction declarations are collected,
 * not functions declared inside function bodies.
 */
private fun List<KtDeclaration>.findAllNativeFunctions(predicate: (KtFunction) -> Boolean = { true }) = mutableListOf<KtFunction>().apply {
  for (it in this@findAllNativeFunctions) {
    when (it) {
      is KtFunction -> {
        if (it.isNative && predicate(it)) {
          add(it)
        }
      }

      is KtClassOrObject -> {
        addAll(it.findAllNativeFunctions(predicate))
      }
    }
  }
}

val KtAnnotated.overriddenJvmName: String? get() = annotationEntries.findAnnotation("JvmName")?.extractFirstStringValue()

/**
 * Matching is by short name only.
 */
private fun List<KtAnnotationEntry>.findAnnotation(shortName: String) = find { it.shortName?.asString() == shortName }

private fun KtAnnotationEntry.extractFirstStringValue(): String? {
  for (valueArgument in valueArguments) {
    val s = (valueArgument as? KtValueArgument)?.argumentExpression
    if (s is KtStringTemplateExpression) {
      // Entry texts are joined as written in source, so template entries and escapes are kept
      // verbatim, not evaluated.
      return s.entries.joinToString("") { it.text }
    }
  }
  return null
}

/**
 * Produces the names compared in isMethodNameInJniNativeMethodInitializer. A struct gives its
 * name, or its typedef name when unnamed, and each pointer level adds a leading '*', so
 * JNINativeMethod** gives "**JNINativeMethod".
 */
fun OCType.resolveRealTypeName(): String? {
  return when (this) {
    is OCStructType -> {
      symbol.name
        .takeIf { it != "<unnamed>" }
        ?: typedefName
    }

    is OCVoidType -> "void"
    is OCPointerType -> "*${refType.resolveRealTypeName()}"
    else -> null
  }
}

fun OCNumericType.resolvePrimitiveJniType(containingFile: PsiFile): JvmPrimitiveType? {
  return when (this) {
    is OCIntType -> when (getSizeInBytes(containingFile, null, containingFile.project)) {
      1 -> when (isSigned) {
        true -> BYTE_TYPE
        false -> BOOLEAN_TYPE
      }
      2 -> when (isSigned) {
        true -> SHORT_TYPE
        false -> CHAR_TYPE
      }

      4 -> when (isSigned) {
        true -> INT_TYPE
        false -> null
      }
      8 -> when (isSigned) {
        true -> LONG_TYPE
        false -> null
      }
      else -> null
    }
    is OCRealType -> {
      // Only float and double map; any other real type gives null.
      when (cTypeId) {
        CTypeId.FLOAT -> FLOAT_TYPE
        CTypeId.DOUBLE -> DOUBLE_TYPE

        else -> null
      }
    }
    else -> null
  }
}

/**
 * Resolves JNIEnv as seen from this file and is true when any resolved symbol lives in a file
 * named jni.h.
 */
fun OCFile.hasJniHeader() = OCResolveContext.forPsi(this)
  .resolveToSymbols(OCSymbolReference.getLocalReference("JNIEnv", this))
  .any { it.containingFile?.name == "jni.h" }

fun OCLiteralExpression.isMethodNameInJniNativeMethodInitializer(isMethodTypeOptional: Boolean): Boolean {
  val initializer = parent as? OCCompoundInitializer ?: return false
  // A JNINativeMethod entry has at most three parts, so the brace initializer must have 2 to 3
  // elements, or 1 to 3 when the method type may be omitted.
  if (initializer.initializers.size !in (if (isMethodTypeOptional) 1..3 else 2..3)) return false
  // The literal must be the first element. For a nested entry, the outer declarator's type must
  // render as "*JNINativeMethod". For a single entry, the directly enclosing declarator's type
  // must render as "JNINativeMethod".
  return initializer.initializerExpressions[0] == this && when {
    initializer.parent is OCCompoundInitializer -> (initializer.parent?.parent as? OCDeclarator)?.resolvedType?.resolveRealTypeName() == "*JNINativeMethod"
    else -> (initializer.parent as? OCDeclarator)?.resolvedType?.resolveRealTypeName() == "JNINativeMethod"
  }
}

/**
 * User-data key under which each project stores its call cache.
 */
val findJniCallCacheKey = Key.create<Cache<Pair<String, SearchScope>, List<OCCallExpression>>>("ANDROID_STUDIO_JNI_FIELD_INFO_ANNOTATION")

/**
 * Because (.*) is greedy, a whole-string match of "foo_bar_12" captures "foo_bar" and "12".
 */
internal val END_WITH_NUMBER_PATTERN = """(.*)_(\d+)""".toRegex()

/**
 * [ThreadLocal] that stores if we are currently doing RegisterNatives.
 */
val handlingRegisterNative = ThreadLocal.withInitial { false }

/**
 * Finds the call expressions that reference functions named functionName declared in jni.h, within
 * scope.
 */
fun Project.findAllJniCalls(functionName: String, scope: SearchScope = GlobalSearchScope.projectScope(this)): List<OCCallExpression> {
  // With C/C++ support disabled, no cache is created and nothing is searched.
  if (OCLanguageUtilsBase.isCppSupportDisabled(this)) {
    return emptyList()
  }

  val cache = run {
    // Locking the project while reading or installing the cache stops two threads from installing
    // separate caches.
    synchronized(this) {
      getUserData(findJniCallCacheKey) ?: CacheBuilder
        .newBuilder()
        // Entries expire one second after being written
        .expireAfterWrite(Duration.ofSeconds(1))
        .build<Pair<String, SearchScope>, List<OCCallExpression>>()
        .also { putUserData(findJniCallCacheKey, it) }
    }
  }
  val task = {
    try {
      // The Guava loader runs once per (name, scope) pair while the entry is live. Other callers
      // for the same key wait and share the list, which expires one second after it is written.
      cache.get(functionName to scope) {
        val allDeclarations = mutableListOf<OCFunctionDeclaration>()
        // Visits every symbol whose qualified name is functionName. Struct fields are included so
        // that function-pointer members declared in jni.h can match.
        OCGlobalProjectSymbolsCache.processByQualifiedName(this, { symbol ->
          if (symbol.kind in setOf(
              OCSymbolKind.STRUCT_FIELD,
              OCSymbolKind.FUNCTION_DECLARATION,
              OCSymbolKind.FUNCTION_PREDECLARATION)) {
            (symbol.locateDefinition(this)?.parent as? OCFunctionDeclaration)?.takeIf { f ->
              // Only functions declared in jni.h
              f.containingFile?.name == "jni.h"
            }?.let {
              allDeclarations += it
            }
          }
          // Returning true keeps the symbol iteration going over all matches.
          true
        }, functionName)

        allDeclarations.flatMap {
          // The scope is narrowed to JNI-including files that contain the identifier, which limits
          // the files the reference search must scan.
          ReferencesSearch.search(it, scope.narrowDown(this, functionName))
            .findAll()
        }
          .mapNotNull {
            // strict = true skips the reference element itself and returns the nearest enclosing
            // call. References outside any call are dropped.
            PsiTreeUtil.getParentOfType(it.element, OCCallExpression::class.java, true)
          }
      }
    } catch (e: UncheckedExecutionException) {
      // Guava wraps unchecked loader exceptions, so the original cause, for example a
      // cancellation, is rethrown unwrapped.
      throw e.cause!!
    }
  }
  // Without a current indicator, the task runs under an EmptyProgressIndicator so that search code
  // checking for cancellation has one.
  return if (ProgressManager.getInstance().hasProgressIndicator()) {
    task()
  } else {
    ProgressManager.getInstance().runProcess(task, EmptyProgressIndicator())
  }
}

/**
 * Restrict a global search scope to the files that include the JNI headers, then to the files
 * containing [identifier] (if given) and all of the [literals].
 */
fun SearchScope.narrowDown(project: Project, identifier: String? = null, literals: List<String> = emptyList()): SearchScope {
  // Non-global scopes are returned unchanged, and identifier and literals are ignored for them.
  if (this !is GlobalSearchScope) return this

  val ocImportGraph = OCImportGraph.getInstance(project)

  // Each known JNI header is expanded through the import graph into its header roots, which form
  // the base scope.
  val headerRoots = NativeHeaderDirCache.getInstance(project).jniHeaders.flatMap {
    ocImportGraph.getAllHeaderRoots(it)
  }

  var jniScope = intersectWith(GlobalSearchScope.filesScope(project, headerRoots))

  if (identifier != null) {
    // IdIndex returns the files holding identifier as an exact, case-sensitive word, searched only
    // within jniScope.
    val filesContainingIdentifier = FileBasedIndex.getInstance().getContainingFiles(
      IdIndex.NAME, IdIndexEntry(identifier, /* caseSensitively = */ true), jniScope)

    jniScope = jniScope.intersectWith(GlobalSearchScope.filesScope(project, filesContainingIdentifier))
  }

  if (literals.isNotEmpty()) {
    // Keep only the files that contain every literal
    val filesContainingAllLiterals = literals.map {
      buildSet {
        PsiSearchHelper.getInstance(project).processAllFilesWithWordInLiterals(it, jniScope) {
          add(it.virtualFile)
        }
      }
    }.reduce { acc, files -> acc.intersect(files) }

    jniScope = jniScope.intersectWith(GlobalSearchScope.filesScope(project, filesContainingAllLiterals))
  }

  return jniScope
}

/**
 * Run a DFS from the current node to any next node as determined by the [generator].
 */
fun <T> T.generateRecursively(generator: (T) -> Iterable<T>): Set<T> {
  // The same insertion-ordered set serves as both visited marker and result, so nodes appear in
  // depth-first preorder, starting with the receiver.
  return mutableSetOf<T>().apply {
    this@generateRecursively.generateRecursivelyHelper(this, generator)
  }
}

private fun <T> T.generateRecursivelyHelper(accumulator: MutableSet<T>, generator: (T) -> Iterable<T>) {
  // add returns false for a node already seen, so shared nodes and cycles are expanded once.
  if (accumulator.add(this)) {
    generator(this).forEach {
      it.generateRecursivelyHelper(accumulator, generator)
    }
  }
}

/**
 * Run [block] with [handlingRegisterNative] set to true.
 * */
inline fun <T> handleRegisterNative(block: () -> T): T {
  // The flag is per thread. The finally block clears it even when block throws.
  handlingRegisterNative.set(true)
  return try {
    block()
  } finally {
    handlingRegisterNative.set(false)
  }
}

/**
 * Retrieve [handlingRegisterNative].
 *
 * @return A [Boolean] indicating whether RegisterNatives is being handled.
 * */
fun isHandlingRegisterNative(): Boolean = handlingRegisterNative.get()

/**
 * Key.create makes a new, distinct key on every call, so this map keeps a single key per name.
 * Access is synchronized in asJniFeatureKey.
 */
private val JNI_FEATURE_KEY_CACHE = hashMapOf<String, Key<CachedValue<*>>>()

/**
 * The random source used by reportJniPerf's sampling.
 */
@JvmField
val random = Random()

/**
 * Return the cached [Key] for this feature name, kept apart while [handlingRegisterNative] is set.
 * */
@Suppress("UNCHECKED_CAST")
fun <T : Any> String.asJniFeatureKey(): Key<CachedValue<T>> {
  return synchronized(JNI_FEATURE_KEY_CACHE) {
    // While RegisterNatives is being handled, "foo" becomes "foo-RegisterNative", so values
    // computed then are cached apart from normal ones.
    val key = "${this}${if (isHandlingRegisterNative()) { "-RegisterNative" } else { "" }}"
    JNI_FEATURE_KEY_CACHE.computeIfAbsent(key) {
      // The map stores CachedValue<*> keys, hence the unchecked cast to the caller's type.
      Key.create(it)
    } as Key<CachedValue<T>>
  }
}

/**
 * Create [CachedValueProvider.Result] wrapping the provided value
 *
 * @param key [Key] representing the result
 * @param block Execution block for producing the payload for result.
 * @return [CachedValueProvider.Result] if [PsiElement.isValid] is true, otherwise null.
 * */
fun <T : Any> PsiElement.createCacheResult(key: Key<CachedValue<T>>, block: () -> T?): CachedValueProvider.Result<T?>? {
  // An invalid element yields no result.
  if (!isValid) {
    return null
  }

  // Keyed on the element and key pair. If the same pair is already being computed on this thread,
  // block is not run and t is null.
  val t = RecursionManager.doPreventingRecursion(this to key, true) {
    block()
  }

  // A ModificationTracker value is also its own dependency. Otherwise the result depends only on
  // the containing file, which must exist or `!!` throws.
  return when (t) {
    is ModificationTracker -> CachedValueProvider.Result(t, containingFile!!, t)
    else -> CachedValueProvider.Result(t, containingFile!!)
  }
}

/**
 * Wraps the string in double quotes without escaping, so abc becomes "abc".
 */
fun String.quoted() = "\"$this\""

/**
 * Sends one usage-category event for the inspection type.
 */
fun Project.reportJniUsage(inspectionType: JniInspectionType) {
  sendJniEvent(
    JniInspectionEvent.newBuilder()
      .setType(inspectionType)
      .setEventCategory(JniInspectionEvent.EventCategory.USAGE_EVENT)
  )
}

/**
 * Times block, including when it throws, and passes it a reporter for this project and type. An
 * event is sent with probability 1/inverseSampleRate, so 10 gives about one in ten. The value must
 * be positive, or nextInt throws. The delay is sent as whole milliseconds converted to Int.
 */
inline fun <T> Project.reportJniPerf(inspectionType: JniInspectionType, inverseSampleRate: Int = 1, block: (JniUsageEventReporter) -> T): T {
  val reporter = JniUsageEventReporter(this, inspectionType)
  val startTime = Instant.now()
  return try {
    block(reporter)
  } finally {
    if (random.nextInt(inverseSampleRate) == 0) {
      val endTime = Instant.now()
      sendJniEvent(
        JniInspectionEvent.newBuilder()
          .setType(inspectionType)
          .setEventCategory(JniInspectionEvent.EventCategory.PERFORMANCE_EVENT)
          .setPerformanceEvent(JniInspectionEvent.PerformanceEvent.newBuilder()
                                 .setDelayMs(Duration.between(startTime, endTime).toMillis().toInt())
          )
      )
    }
  }
}

fun Project.sendJniEvent(eventBuilder: JniInspectionEvent.Builder) {
  // Wraps the JNI event in an AndroidStudioEvent of kind JNI_INSPECTION, tags it with this
  // project's id and logs it.
  UsageTracker.log(
    UsageTrackerUtils.withProjectId(
      AndroidStudioEvent.newBuilder()
        .setKind(AndroidStudioEvent.EventKind.JNI_INSPECTION)
        .setJniInspectionEvent(eventBuilder), this)
  )
}
