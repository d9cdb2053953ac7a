/*
 * Helpers for JNI tooling that work over Java, Kotlin and C/C++ PSI. They find native methods and
 * their JVM owner classes, derive constructor and method signature infos, map C types to JNI
 * primitive types, and recognise `JNINativeMethod` registration tables. `findAllJniCalls` and
 * `narrowDown` work together to find C calls to a named function, limited to files tied to the JNI
 * headers. Per-feature cached values are keyed by name plus a thread-local RegisterNative flag,
 * which `handleRegisterNative` sets for the length of a block. Usage and sampled timing events are
 * sent to the usage tracker.
 */
package com.android.tools.ndk.jni.utils

import com.android.tools.analytics.UsageTracker
import com.android.tools.idea.flags.StudioFlags
import com.android.tools.idea.stats.UsageTrackerUtils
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
import com.intellij.lang.jvm.JvmMethod
import com.intellij.lang.jvm.JvmModifier
import com.intellij.lang.jvm.JvmModifiersOwner
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.Computable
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
import com.intellij.util.Processor
import com.intellij.util.indexing.FileBasedIndex
import com.jetbrains.cidr.lang.preprocessor.OCImportGraph
import com.jetbrains.cidr.lang.psi.OCCallExpression
import com.jetbrains.cidr.lang.psi.OCCompoundInitializer
import com.jetbrains.cidr.lang.psi.OCDeclarator
import com.jetbrains.cidr.lang.psi.OCFile
import com.jetbrains.cidr.lang.psi.OCFunctionDeclaration
import com.jetbrains.cidr.lang.psi.OCLiteralExpression
import com.jetbrains.cidr.lang.symbols.OCResolveContext
import com.jetbrains.cidr.lang.symbols.OCSymbol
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
import org.jetbrains.kotlin.psi.KtEscapeStringTemplateEntry
import org.jetbrains.kotlin.psi.KtFile
import org.jetbrains.kotlin.psi.KtFunction
import org.jetbrains.kotlin.psi.KtLiteralStringTemplateEntry
import org.jetbrains.kotlin.psi.KtObjectDeclaration
import org.jetbrains.kotlin.psi.KtProperty
import org.jetbrains.kotlin.psi.KtStringTemplateExpression
import org.jetbrains.kotlin.psi.KtValueArgument
import org.jetbrains.kotlin.psi.psiUtil.getContainingClassOrObject
import org.jetbrains.kotlin.resolve.BindingContext
import org.jetbrains.kotlin.resolve.lazy.BodyResolveMode
import org.jetbrains.kotlin.types.KotlinType
import org.jetbrains.kotlin.types.typeUtil.supertypes

private val END_WITH_NUMBER_PATTERN = Regex("""(.*)_(\d+)""")
/**
 * Holds a per-project Guava cache of `findAllJniCalls` results in the project's user data, keyed
 * by function name and search scope.
 */
internal val findJniCallCacheKey = Key.create<Cache<Pair<String, SearchScope>, List<OCCallExpression>>>("ANDROID_STUDIO_JNI_FIELD_INFO_ANNOTATION")

val PsiType.isThrowable: Boolean
    get() {
        return InheritanceUtil.isInheritor(this, "java.lang.Throwable")
    }

val PsiClass.isThrowable: Boolean
    get() {
        return InheritanceUtil.isInheritor(this, "java.lang.Throwable")
    }


val JvmModifiersOwner.isStatic: Boolean get() = hasModifier(JvmModifier.STATIC)
val JvmMethod.isNative: Boolean get() = hasModifier(JvmModifier.NATIVE)

fun PsiJavaFile.findAllNativeMethods(
    predicate: (PsiMethod) -> Boolean = { it.isNative }
): List<PsiMethod> {
    return classes.flatMap { clazz -> clazz.findAllNativeMethods(predicate) }
}

fun PsiClass.findAllNativeMethods(
    predicate: (PsiMethod) -> Boolean = { it.isNative }
): List<PsiMethod> {
    // The class itself plus every nested inner class at any depth; only methods that are native
    // and also pass `predicate` are kept, so a custom predicate cannot admit non-native methods.
    return (listOf(this) + innerClasses.flatMap { it.generateRecursively { innerClasses.asList() } })
        .flatMap { clazz ->
            clazz.methods.filter { it.isNative && predicate(it) }
        }
}

fun PsiClass.findAllMethodsByName(name: String): List<JvmMethodInfo> {
    // The JVM constructor name routes to constructor infos, which include a default constructor
    // when none is declared.
    return if (name == "<init>") {
        allConstructorInfos
    } else {
        // Searches base classes too, and drops infos with the same method type, so an override and
        // the method it overrides give one entry with the first one found kept.
        findMethodsByName(name, true)
            .mapNotNull(JvmMethodInfo.Companion::fromJavaMethod)
            .distinctBy { it.methodType }
    }
}

val PsiClass.allMethodInfos: List<JvmMethodInfo>
    get() {
        val methodInfos = allMethods.mapNotNull {
            // `allMethods` also returns constructors of superclasses, which are not constructors
            // of this class, so those are dropped.
            if (it.isConstructor && it.containingClass != this) null else JvmMethodInfo.fromJavaMethod(
                it
            )
        }.distinctBy { it.methodType }
        val defaultConstructorInfo = generateDefaultConstructorInfo()
        // A class with no declared constructor still has an implicit no-argument one, so a default
        // `<init>` info is appended; it is left out when the class name cannot be formed.
        return if (methodInfos.none { it.isConstructor } && defaultConstructorInfo != null) {
            methodInfos + defaultConstructorInfo
        } else {
            methodInfos
        }
    }

val PsiClass.allConstructorInfos: List<JvmMethodInfo>
    get() = constructors.mapNotNull(JvmMethodInfo.Companion::fromJavaMethod).ifEmpty {
        // Falls back to the synthesized default constructor only when no declared constructor
        // yields an info.
        listOfNotNull(generateDefaultConstructorInfo())
    }

/**
 * Generate a constructor method signature info for a java class
 */
fun PsiClass.generateDefaultConstructorInfo(): JvmMethodInfo? =
    FullyQualifiedClassName.fromJavaClass(this)?.let {
        JvmMethodInfo(
            it,
            "<init>",
            emptyList(),
            VOID_TYPE,
            isNative = false,
            isStatic = false,
            isConstructor = true,
            psi = this
        )
    }

val KotlinType.isThrowable: Boolean
    get() {
        // Matches when the type itself or any of its supertypes has the standard name `Throwable`.
        return getNameIfStandardType()?.asString() == "Throwable" || supertypes().any {
            it.getNameIfStandardType()?.asString() == "Throwable"
        }
    }

val KtFunction.jvmName: String?
    get() = overriddenJvmName ?: name

fun KtDeclaration.isStatic(): Boolean =
    parent is KtFile || annotationEntries.findAnnotation("JvmStatic") != null

fun KtFunction.isNative(): Boolean = modifierList?.let {
    // A function counts as native only with `external` and without `internal`; with no modifier
    // list it is not native.
    it.hasModifier(KtTokens.EXTERNAL_KEYWORD) && !it.hasModifier(KtTokens.INTERNAL_KEYWORD)
} ?: false

fun KtDeclaration.getContainingJvmClass(): FullyQualifiedClassName? {
    val containingClassOrObject = getContainingClassOrObject()

    return when {
        // Top-level functions and property
        containingClassOrObject == null -> containingKtFile.jvmClass
        // @JvmStatic functions/properties in companion
        containingClassOrObject.isCompanion() && isStatic() ->
            containingClassOrObject.getContainingClassOrObject()?.jvmClass
        // Named objects and companion
        else -> containingClassOrObject.jvmClass
    }
}

fun KtProperty.hasBackingField(): Boolean {
    // Yields false when the descriptor is not a property descriptor, and also when the binding
    // context has no entry for it.
    val descriptor = descriptor as? PropertyDescriptor ?: return false
    return analyze(BodyResolveMode.PARTIAL)
        .get(BindingContext.BACKING_FIELD_REQUIRED, descriptor) ?: false
}

val KtFile.jvmClass: FullyQualifiedClassName
    get() = FullyQualifiedClassName.fromString(javaFileFacadeFqName.asString())

fun PsiFile.isCpp() = OCLanguageKindCalculator.calculateLanguageKindFast(this).isCpp

/**
 * After the smart cast, the inner `isCompanion()` resolves to the member of `KtObjectDeclaration`,
 * because members win over extensions, so this does not recurse.
 */
fun KtClassOrObject.isCompanion() = this is KtObjectDeclaration && isCompanion()
val KtClassOrObject.jvmClass: FullyQualifiedClassName?
    get() {
        // Anonymous objects and declarations with an empty name have no JVM class here, and
        // neither do any classes nested inside them.
        val thisClassShortName = name?.takeIf(String::isNotEmpty) ?: return null
        return when (val containingClassOrObject = getContainingClassOrObject()) {
            null -> {
                val packageName = containingKtFile.packageFqName.asString()
                // The default package gives an empty package list; a name with an empty segment,
                // such as one with a doubled dot, makes the whole result null.
                val packages = (if (packageName.isEmpty()) emptyList() else packageName.split('.'))
                    .takeIf { parts -> parts.all(String::isNotEmpty) }
                    ?: return null
                FullyQualifiedClassName(packages, listOf(thisClassShortName))
            }
            else -> {
                containingClassOrObject.jvmClass?.let {
                    // Nested names are appended to the parent's class list; for example, `Inner`
                    // in `Outer` in package `a.b` gives packages `[a, b]` and classes `[Outer,
                    // Inner]`.
                    it.copy(classes = it.classes + thisClassShortName)
                }
            }
        }
    }

fun KtFile.findAllNativeFunctions(
    predicate: KtFunction.() -> Boolean = { isNative() }
): List<KtFunction> = declarations.findAllNativeFunctions(predicate)

fun KtClassOrObject.findAllNativeFunctions(
    predicate: KtFunction.() -> Boolean = { isNative() }
): List<KtFunction> = declarations.findAllNativeFunctions(predicate)

private fun List<KtDeclaration>.findAllNativeFunctions(
    predicate: KtFunction.() -> Boolean = { isNative() }
): List<KtFunction> {
    val functions = mutableListOf<KtFunction>()
    // Walks nested classes and objects but not function bodies, so local functions are not
    // collected.
    forEach { it.collectNativeFunctions(predicate, functions) }
    return functions
}

val KtAnnotated.overriddenJvmName: String?
    get() = annotationEntries.findAnnotation("JvmName")?.extractFirstStringValue()

private fun List<KtAnnotationEntry>.findAnnotation(shortName: String): KtAnnotationEntry? =
    find { it.shortName?.asString() == shortName }

private fun KtAnnotationEntry.extractFirstStringValue(): String? =
    valueArguments.firstNotNullOfOrNull { argument ->
        (argument as? KtValueArgument)
            ?.getArgumentExpression()
            ?.let { it as? KtStringTemplateExpression }
            ?.let {
                // Literal and escape entries are concatenated after trimming; any other entry,
                // such as a template expression, is kept as its source text prefixed by a fixed
                // marker string.
                it.entries.joinToString("") { entry ->
                    when (entry) {
                        is KtLiteralStringTemplateEntry -> entry.text.trim()
                        is KtEscapeStringTemplateEntry -> entry.unescapedValue.trim()
                        else -> "^%^" + entry.text.trim()
                    }
                }
            }
    }

fun OCType.resolveRealTypeName(): String? {
    // Each pointer level adds a leading `*`, so `JNINativeMethod*` resolves to `*JNINativeMethod`;
    // an unnamed struct falls back to its typedef name.
    return when (this) {
        is OCStructType -> symbol.name.takeIf { it != "<unnamed>" } ?: typedefName
        is OCVoidType -> "void"
        is OCPointerType -> "*" + refType.resolveRealTypeName()
        else -> null
    }
}

fun OCNumericType.resolvePrimitiveJniType(containingFile: PsiFile): JvmPrimitiveType? {
    return when (this) {
        is OCIntType -> when (this.getSizeInBytes(containingFile, null, containingFile.project)) {
            // In one byte, signed maps to byte and unsigned to boolean; in two bytes, signed maps
            // to short and unsigned to char, matching jbyte/jboolean and jshort/jchar in JNI.
            1-> if (this.isSigned) BYTE_TYPE else BOOLEAN_TYPE
            2-> if (this.isSigned) SHORT_TYPE else CHAR_TYPE
            // JNI has no unsigned 32- or 64-bit Java type, so unsigned ints of these sizes have no
            // mapping.
            4-> if (this.isSigned) INT_TYPE else null
            8-> if (this.isSigned) LONG_TYPE else null
            else -> null
        }
        is OCRealType -> when (this.cTypeId) {
            CTypeId.FLOAT -> FLOAT_TYPE
            CTypeId.DOUBLE -> DOUBLE_TYPE
            else -> null
        }
        else -> null
    }
}

fun OCFile.hasJniHeader(): Boolean {
    // Resolves `JNIEnv` in this file's context and checks whether any resolved symbol is declared
    // in a file named `jni.h`.
    return OCResolveContext.forPsi(this)
        .resolveToSymbols(OCSymbolReference.getLocalReference("JNIEnv", this))
        .any { it.containingFile?.name == "jni.h" }
}


/**
 * Checks whether a string literal is the first field of a `JNINativeMethod` initializer, which in
 * JNI holds name, signature and function pointer in that order.
 */
fun OCLiteralExpression.isMethodNameInJniNativeMethodInitializer(isMethodTypeOptional: Boolean): Boolean {
    val stringParent = parent as? OCCompoundInitializer ?: return false
    val minArgCount = if (isMethodTypeOptional) 1 else 2
    // The literal must be the first element of a braced initializer that has at least 1 entry (or
    // 2 when the type is required) and at most 3 entries.
    if (minArgCount <= stringParent.initializers.size && stringParent.initializers.size < 4 && stringParent.initializerExpressions[0] == this) {
        // Case of an array such as `JNINativeMethod m[] = {{"foo", "()V", f}}`: the row's parent
        // is the outer initializer, whose parent is the declarator.
        if (stringParent.parent is OCCompoundInitializer) {
            val declarator = stringParent.parent?.parent as? OCDeclarator
            if (declarator?.resolvedType?.resolveRealTypeName() == "*JNINativeMethod") {
                return true
            }
        } else {
            // Case of a single struct such as `JNINativeMethod m = {"foo", "()V", f}`, where the
            // braces sit directly under the declarator.
            val declarator = stringParent.parent as? OCDeclarator
            if (declarator?.resolvedType?.resolveRealTypeName() == "JNINativeMethod") {
                return true
            }
        }
    }
    return false
}

fun Project.findAllJniCalls(
    functionName: String,
    scope: SearchScope = GlobalSearchScope.projectScope(this)
): List<OCCallExpression> {
    // Locking on the project means concurrent callers create and store at most one cache per
    // project.
    val cache = synchronized(this) {
        getUserData(findJniCallCacheKey) ?: run {
            // Entries expire one second after being written, so repeated lookups within a short
            // burst reuse the result while later calls search again.
            CacheBuilder.newBuilder().expireAfterWrite(Duration.ofSeconds(1))
                .build<Pair<String, SearchScope>, List<OCCallExpression>>()
                .apply {
                    putUserData(findJniCallCacheKey, this)
                }
        }
    }
    return try {
        cache.get(functionName to scope) {
            val allDeclarations = mutableListOf<OCFunctionDeclaration>()
            // Collects every function declaration among the definitions of symbols with the given
            // qualified name; returning true keeps the processor going over all of them.
            OCGlobalProjectSymbolsCache.processByQualifiedName(
                this,
                Processor<OCSymbol> { symbol ->
                    val declaration = symbol.locateDefinition(this)
                    if (declaration is OCFunctionDeclaration) {
                        allDeclarations.add(declaration)
                    }
                    true
                }, functionName
            )

            // References are searched only in the narrowed scope, and each is mapped to its
            // nearest enclosing call expression, starting above the reference itself; references
            // outside any call are dropped.
            allDeclarations.flatMap { body ->
                ReferencesSearch.search(body, scope.narrowDown(this@findAllJniCalls, functionName)).findAll().mapNotNull {
                    PsiTreeUtil.getParentOfType(
                        it.element,
                        OCCallExpression::class.java, true
                    )
                }
            }
        }
    } catch (e: UncheckedExecutionException) {
        // Guava wraps unchecked exceptions thrown by the loader, so the underlying exception is
        // rethrown and callers see it unwrapped.
        throw e.cause!!
    }
}

fun SearchScope.narrowDown(project: Project, identifier: String? = null, literals: List<String> = emptyList()): SearchScope {
    // Only global scopes are narrowed; local scopes are returned unchanged.
    if (this !is GlobalSearchScope) {
        return this
    }

    val ocImportGraph = OCImportGraph.getInstance(project)
    val headerPaths = NativeHeaderDirCache.getInstance(project).getJniHeaders()
        .flatMap { ocImportGraph.getAllHeaderRoots(it) }
    // First restricts the scope to the files that the import graph reports as header roots of the
    // project's JNI headers.
    var jniScope = intersectWith(GlobalSearchScope.filesScope(project, headerPaths))

    if (identifier != null) {
        // Keeps only files whose word index holds the identifier, matched case-sensitively.
        val containingFiles = FileBasedIndex.getInstance().getContainingFiles(IdIndex.NAME, IdIndexEntry(identifier, true), jniScope)
        jniScope = jniScope.intersectWith(GlobalSearchScope.filesScope(project, containingFiles))
    }

    if (literals.isNotEmpty()) {
        val filesPerLiteral = literals.map { literal ->
            buildSet {
                PsiSearchHelper.getInstance(project).processAllFilesWithWordInLiterals(literal, jniScope) { file -> add(file.virtualFile) }
            }
        }

        // Intersecting the per-literal file sets means a file must contain every literal; `reduce`
        // is reached only when the list is non-empty.
        val filesContainingLiterals = filesPerLiteral.reduce { accumulator, p1 -> accumulator intersect p1 }
        jniScope = jniScope.intersectWith(GlobalSearchScope.filesScope(project, filesContainingLiterals))
    }

    return jniScope
}

private fun KtDeclaration.collectNativeFunctions(
    predicate: KtFunction.() -> Boolean,
    functions: MutableList<KtFunction>
) {
    // Only direct functions and class or object members are visited; other declaration kinds are
    // ignored.
    when (this) {
        is KtFunction -> { if (isNative() && predicate()) functions += this }
        is KtClassOrObject -> declarations.forEach { it.collectNativeFunctions(predicate, functions) }
    }
}

/**
 * Returns the receiver and everything reachable from it through `generator`, in depth-first
 * preorder as an insertion-ordered set.
 */
fun <T> T.generateRecursively(generator: T.() -> Iterable<T>): Set<T> {
    return mutableSetOf<T>().apply { generateRecursivelyHelper(this@generateRecursively, this, generator) }
}

private fun <T> generateRecursivelyHelper(item: T, accumulator: MutableSet<T>, generator: T.() -> Iterable<T>) {
    // `add` returns false for items already seen, which stops cycles and repeated subtrees.
    if (accumulator.add(item)) {
        item.generator().forEach { generateRecursivelyHelper(it, accumulator, generator) }
    }
}

/**
 * Published so the public inline `handleRegisterNative` can reach it after inlining; the value is
 * per thread.
 */
@PublishedApi
internal val handlingRegisterNative = ThreadLocal.withInitial { false }

inline fun <T> handleRegisterNative(block: () -> T): T {
    try {
        handlingRegisterNative.set(true)
        return block()
    } finally {
        // Resets the flag to false rather than to an earlier value, so when the calls are nested,
        // the inner call clears the flag for the rest of the outer block.
        handlingRegisterNative.set(false)
    }
}

fun isHandlingRegisterNative(): Boolean {
    return handlingRegisterNative.get()
}

/**
 * Interns keys by name, because each `Key.create` call makes a distinct key and cached values can
 * only be found again through the same key instance.
 */
private val JNI_FEATURE_KEY_CACHE = hashMapOf<String, Key<CachedValue<*>>>()

@Suppress("UNCHECKED_CAST")
fun <T> String.asJniFeatureKey(): Key<CachedValue<T>> {
    synchronized(JNI_FEATURE_KEY_CACHE) {
        // While RegisterNative handling is active, a `-RegisterNative` suffix is added, so `foo`
        // and `foo-RegisterNative` cache their results apart.
        val keyName = "${this}${if (isHandlingRegisterNative()) "-RegisterNative" else ""}"
        return JNI_FEATURE_KEY_CACHE.computeIfAbsent(keyName) { Key.create<CachedValue<*>>(it) } as Key<CachedValue<T>>
    }
}

fun <T> PsiElement.createCacheResult(key: Key<CachedValue<T>>, block: () -> T?): CachedValueProvider.Result<T>? {
    // A null result means nothing is cached: the feature flag is off or the element is no longer
    // valid.
    if (!StudioFlags.ADVANCED_JNI_ASSISTANCE.get()) return null
    if (!this.isValid) return null
    // Guards against re-entering the same element and key on one thread; in that case `block` is
    // not run and the value is null.
    val value = RecursionManager.doPreventingRecursion(this to key, true, Computable(block))
    // The cached value depends on the containing file, and also on the value itself when it is a
    // modification tracker.
    return if (value is ModificationTracker) CachedValueProvider.Result<T>(value, containingFile, value)
    else CachedValueProvider.Result<T>(value, containingFile)
}

fun String.quoted(): String {
    // Wraps the text in double quotes without escaping any quotes already inside it.
    return "\"$this\""
}

/**
 * Send a JNI usage metric event to Studio.
 */
fun Project.reportJniUsage(inspectionType: JniInspectionEvent.JniInspectionType) {
    sendJniEvent(
        JniInspectionEvent
            .newBuilder()
            .setType(inspectionType)
            .setEventCategory(JniInspectionEvent.EventCategory.USAGE_EVENT)
    )
}

/**
 * Execute [block] and report the duration and [inspectionType].
 *
 * The performance is sampled at a rate of 1/[inverseSampleRate].
 */
inline fun <T> Project.reportJniPerf(
    inspectionType: JniInspectionEvent.JniInspectionType,
    inverseSampleRate: Int = 1,
    block: (JniUsageEventReporter) -> T
): T {
    val reporter = JniUsageEventReporter(this, inspectionType)
    val startTime = Instant.now()
    try {
        return block(reporter)
    } finally {
        // Sampling happens in `finally`, so failed runs are timed as well; `nextInt(n) == 0` holds
        // with odd 1 in n, so a rate of 10 reports about one call in ten, and the rate must be
        // positive.
        if (random.nextInt(inverseSampleRate) == 0) {
            val endTime = Instant.now()
            // The delay is measured from before `block` ran to the end of it, in whole
            // milliseconds cast to Int.
            sendJniEvent(
                JniInspectionEvent
                    .newBuilder()
                    .setType(inspectionType)
                    .setEventCategory(JniInspectionEvent.EventCategory.PERFORMANCE_EVENT)
                    .setPerformanceEvent(
                        JniInspectionEvent.PerformanceEvent.newBuilder()
                            .setDelayMs(Duration.between(startTime, endTime).toMillis().toInt())
                    )
            )
        }
    }
}

fun Project.sendJniEvent(eventBuilder: JniInspectionEvent.Builder) {
    // Every JNI event is wrapped as a `JNI_INSPECTION` Studio event and tagged with this project's
    // id before logging.
    val event = AndroidStudioEvent.newBuilder()
        .setKind(AndroidStudioEvent.EventKind.JNI_INSPECTION)
        .setJniInspectionEvent(eventBuilder)
    UsageTracker.log(UsageTrackerUtils.withProjectId(event, this))
}

/**
 * [Random] instance intended for use in reporting JNI usage events in
 * [reportJniPerf].
 */
@JvmField
val random = Random()
