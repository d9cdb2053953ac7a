/*
 * Each test writes an app tree (jni.h under cpp/include, C sources, Native.kt), opens it, and
 * hands NativeDataService a hand-built NDK model. The model's compile_commands.json compiles every
 * source with -I on that include directory. With the native model in place, the tests query the
 * registered search, marker, completion, reference and inspection code on the resulting PSI.
 * findUsages turns each hit into "file:line: text" and sorts the hits per target. Projects are
 * closed in finally, so no test's project outlives it.
 */
package com.android.tools.ndk.jni.reference

import com.android.tools.idea.gradle.project.model.NdkModuleModel
import com.android.tools.idea.gradle.project.model.V2NdkModel
import com.android.tools.idea.gradle.project.model.VariantAbi
import com.android.tools.idea.gradle.project.sync.idea.data.service.AndroidProjectKeys
import com.android.tools.ndk.sync.NativeDataService
import com.intellij.openapi.externalSystem.model.DataNode
import com.intellij.openapi.externalSystem.service.project.IdeModifiableModelsProvider
import com.intellij.openapi.module.Module
import com.intellij.openapi.project.ProjectManager
import com.intellij.openapi.roots.ModifiableRootModel
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.openapi.vfs.VirtualFileManager
import com.intellij.psi.PsiElement
import com.intellij.psi.PsiManager
import com.intellij.psi.search.searches.ReferencesSearch
import org.jetbrains.kotlin.asJava.toLightMethods
import org.jetbrains.kotlin.psi.KtClassOrObject
import org.jetbrains.kotlin.psi.KtFile
import org.jetbrains.kotlin.psi.KtNamedFunction
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import java.io.File
import kotlin.test.assertEquals

/**
 * Find usages of a Kotlin function's JVM method, through the registered `referencesSearch` executors, lists the C
 * string literals that name it in JNI calls and RegisterNatives tables of the files that include the synced jni.h.
 */
class JniReferencesSearchTest {
  @TempDir lateinit var root: File

  /**
   * A cut-down jni.h holding only the typedefs and the three JNINativeInterface slots the sources
   * call through (*env)->.
   */
  private val jniHeader = """
    typedef int jint;
    typedef long long jlong;
    typedef void *jobject;
    typedef jobject jclass;
    typedef struct _jmethodID *jmethodID;
    typedef const struct JNINativeInterface *JNIEnv;
    typedef struct {
      const char *name;
      const char *signature;
      void *fnPtr;
    } JNINativeMethod;
    struct JNINativeInterface {
      jclass (*FindClass)(JNIEnv *, const char *);
      jmethodID (*GetMethodID)(JNIEnv *, jclass, const char *, const char *);
      jint (*RegisterNatives)(JNIEnv *, jclass, const JNINativeMethod *, jint);
    };
  """

  /**
   * The usages ("file:line: literal") of class Native, when [methods] names it, and of each of its methods named in
   * [methods] (one list per method, overloads in order), in a project of [kotlin] and the C [sources].
   */
  private fun findUsages(kotlin: String, sources: Map<String, String>, vararg methods: String): List<List<String>> {
    val project = openProject(kotlin, sources)
    val ktFile = psiFile(project, "java/com/example/Native.kt") as KtFile
    // single requires Native.kt to hold exactly one top-level class or object.
    val native = ktFile.declarations.filterIsInstance<KtClassOrObject>().single()
    // The class itself is searched as itself, a function through its light method.
    val targets = listOf<PsiElement>(native).filter { it is KtClassOrObject && native.name in methods } +
      native.declarations.filterIsInstance<KtNamedFunction>().sortedBy { methods.indexOf(it.name) }.filter { it.name in methods }
        .map { it.toLightMethods().single() }
    // For "onResult", "add", the targets are onResult and then both add overloads in declaration
    // order, since sortedBy is stable and names not in methods are filtered out.
    try {
      // A hit's line is one plus the newlines before the element's offset; the strings sort as
      // text, so "native.c:19" comes before "native.c:4".
      return targets.map { target ->
        ReferencesSearch.search(target).findAll().map { reference ->
          val file = reference.element.containingFile!!
          "${file.name}:${file.text.substring(0, reference.element.textOffset).count { it == '\n' } + 1}: ${reference.element.text}"
        }.sorted()
      }
    } finally {
      // Closing here keeps the project from leaking into the next test even when a search throws.
      ProjectManager.getInstance().closeProject(project)
    }
  }

  /** A synced project of the Kotlin file Native.kt, [kotlin], and the C [sources] beside jni.h. */
  private fun openProject(kotlin: String, sources: Map<String, String>): com.intellij.openapi.project.Project {
    // Sources go in app/src/main/cpp with jni.h in its include subdirectory; the keys of sources
    // are also the files listed in the compile commands.
    val cpp = File(root, "app/src/main/cpp").apply { mkdirs() }
    File(cpp, "include").mkdirs()
    File(cpp, "include/jni.h").writeText(jniHeader.trimIndent())
    sources.forEach { (name, text) -> File(cpp, name).writeText(text.trimIndent()) }
    File(root, "app/src/main/java/com/example/Native.kt").apply { parentFile.mkdirs(); writeText(kotlin.trimIndent()) }
    // The project is synced right after it opens, so the native model is in place before any test
    // reads PSI.
    return ProjectManager.getInstance().loadAndOpenProject(root.path)!!.also { sync(it, cpp, sources.keys) }
  }

  /** The PSI of [path] under app/src/main. */
  private fun psiFile(project: com.intellij.openapi.project.Project, path: String) =
    PsiManager.getInstance(project).findFile(VirtualFileManager.getInstance().findFileByNioPath(File(root, "app/src/main/$path").toPath())!!)!!

  /** The elements of [file], outermost first. */
  private fun elements(file: PsiElement) = generateSequence(listOf(file)) { level -> level.flatMap { it.children.toList() }.ifEmpty { null } }.flatten().toList()

  /** NDK sync of a CMake build compiling [sources] with `-I<cpp>/include`, as Gradle sync hands its native model on. */
  private fun sync(project: com.intellij.openapi.project.Project, cpp: File, sources: Set<String>) {
    // The NDK directory holds only source.properties and an executable shell script at the clang
    // path the compile commands name.
    val ndk = File(root, "ndk").apply { mkdirs() }
    File(ndk, "source.properties").writeText("Pkg.Desc = Android NDK\nPkg.Revision = 26.1.10909125\n")
    val clang = File(ndk, "toolchains/llvm/prebuilt/linux-x86_64/bin/clang").apply { parentFile.mkdirs(); writeText("#!/bin/sh\n"); setExecutable(true) }
    val cxx = File(root, "app/.cxx/Debug/arm64-v8a").apply { mkdirs() }
    val commands = File(cxx, "compile_commands.json")
    // One JSON entry per source, each compiling it as C with the include directory on the search
    // path; joinToString adds the enclosing brackets and ",\n" between entries.
    commands.writeText(sources.joinToString(",\n", "[\n", "\n]") { name ->
      """{"directory": "$cxx", "command": "$clang -target aarch64-none-linux-android24 -I$cpp/include -x c -o $name.o -c $cpp/$name", "file": "$cpp/$name"}"""
    })
    // A minimal Module named app: findIdeModule answers only for that name, and every root model
    // request gets the same ModifiableRootModel.
    val module = object : Module {
      override val name = "app"
      override val project = project
    }
    val rootModel = ModifiableRootModel(module)
    val models = object : IdeModifiableModelsProvider {
      override fun findIdeModule(ideModuleName: String) = module.takeIf { ideModuleName == "app" }
      override fun getModifiableRootModel(module: Module) = rootModel
      override fun getSourceRoots(module: Module) = emptyArray<VirtualFile>()
    }
    // One variant and ABI, debug on arm64-v8a, whose NativeAbi points at the compile_commands.json
    // written above.
    val debugArm64 = VariantAbi("debug", "arm64-v8a")
    val model = NdkModuleModel(
      "app", File(root, "app"),
      V2NdkModel(listOf(File(root, "app/CMakeLists.txt")), mapOf(debugArm64 to V2NdkModel.NativeAbi(commands))),
      debugArm64,
    )
    // The model goes in as a single NDK_MODEL DataNode with no parent.
    NativeDataService().importData(mutableListOf(DataNode(AndroidProjectKeys.NDK_MODEL, model, null)), null, project, models)
  }

  /**
   * Two external add overloads and an ordinary onResult, shared by most tests.
   */
  private val native = """
    package com.example

    class Native {
      external fun add(a: Int, b: Int): Int
      external fun add(a: Long, b: Long): Long
      fun onResult(value: Int) {}
    }
  """

  private val registration = """
    #include <jni.h>

    static jint native_add(JNIEnv *env, jobject thiz, jint a, jint b) {
      jclass cls = (*env)->FindClass(env, "com/example/Native");
      jmethodID callback = (*env)->GetMethodID(env, cls, "onResult", "(I)V");
      return a + b;
    }

    static jlong native_add_long(JNIEnv *env, jobject thiz, jlong a, jlong b) {
      return a + b;
    }

    static JNINativeMethod methods[] = {
      {"add", "(II)I", (void *) native_add},
      {"add", "(JJ)J", (void *) native_add_long},
    };

    jint register_natives(JNIEnv *env) {
      jclass cls = (*env)->FindClass(env, "com/example/Native");
      return (*env)->RegisterNatives(env, cls, methods, 2);
    }
  """

  /**
   * Result lists follow the order of the names passed, onResult first, then the add overloads in
   * declaration order, each found only at the entry whose descriptor matches it.
   */
  @Test
  fun `find usages of a method lists its GetMethodID and RegisterNatives literals`() {
    // Each overload of add is bound by its own table entry, told apart by the entry's signature.
    assertEquals(
      listOf(listOf("native.c:5: \"onResult\""), listOf("native.c:14: \"add\""), listOf("native.c:15: \"add\"")),
      findUsages(native, mapOf("native.c" to registration), "onResult", "add"))
  }

  @Test
  fun `only files that include the synced jni header are searched`() {
    // plain.c is the same text without the include line and is still in the compile commands, yet
    // it yields no hit.
    val usages = findUsages(native, mapOf("native.c" to registration, "plain.c" to registration.replace("#include <jni.h>", "")), "onResult")
    assertEquals(listOf(listOf("native.c:5: \"onResult\"")), usages)
  }

  @Test
  fun `a name passed through a variable is found at the literal that set it`() {
    val usages = findUsages(native, mapOf("native.c" to """
      #include <jni.h>

      static void notify(JNIEnv *env, jobject thiz) {
        char *name = "onResult";
        jclass cls = (*env)->FindClass(env, "com/example/Native");
        jmethodID id = (*env)->GetMethodID(env, cls, name, "(I)V");
      }
    """), "onResult")
    assertEquals(listOf(listOf("native.c:4: \"onResult\"")), usages)
  }

  @Test
  fun `find usages of a class lists its FindClass literals`() {
    assertEquals(
      listOf(listOf("native.c:19: \"com/example/Native\"", "native.c:4: \"com/example/Native\"")),
      findUsages(native, mapOf("native.c" to registration), "Native"))
  }

  @Test
  fun `gutter markers link a JNI function and its native Kotlin method, both ways`() {
    val project = openProject(native, mapOf("native.c" to "#include <jni.h>\njint Java_com_example_Native_add(JNIEnv *env, jobject thiz, jint a, jint b) { return a + b; }\n"))
    // Collects markers over every element of the file, outermost first, keeping each marker's
    // element text and the first trimmed line of its tooltip.
    fun markers(path: String) = mutableListOf<com.intellij.codeInsight.daemon.RelatedItemLineMarkerInfo<*>>().also {
      JniRelatedItemMarkerProvider().collectNavigationMarkers(elements(psiFile(project, path)).toMutableList(), it, false)
    }.map { it.element.text to it.lineMarkerTooltip!!.lines().first().trim() }
    try {
      // The short JNI name links both overloads of add.
      assertEquals(listOf("Java_com_example_Native_add" to "JNI declarations:"), markers("cpp/native.c"))
      // On the Kotlin side each add overload gets its own marker.
      assertEquals(listOf("add" to "JNI implementation:", "add" to "JNI implementation:"), markers("java/com/example/Native.kt"))
    } finally {
      ProjectManager.getInstance().closeProject(project)
    }
  }

  @Test
  fun `completion in a FindClass literal offers the project's classes and inserts the JVM name`() {
    // Only the first FindClass literal, the one followed by the GetMethodID line, becomes "Na";
    // the one in register_natives is untouched.
    val project = openProject(native, mapOf("native.c" to registration.replace("FindClass(env, \"com/example/Native\");\n      jmethodID", "FindClass(env, \"Na\");\n      jmethodID")))
    try {
      val file = psiFile(project, "cpp/native.c")
      val literal = elements(file).filterIsInstance<com.jetbrains.cidr.lang.psi.OCLiteralExpression>().first { it.text == "\"Na\"" }
      val document = com.intellij.openapi.fileEditor.FileDocumentManager.getInstance().getDocument(file.virtualFile!!)!!
      val editor = com.intellij.openapi.editor.EditorFactory.getInstance().createEditor(document, project, com.intellij.openapi.editor.EditorKind.MAIN_EDITOR)
      // textOffset is the opening quote, so +3 puts the caret just after "Na".
      val offset = literal.textOffset + 3
      val items = mutableListOf<com.intellij.codeInsight.lookup.LookupElement>()
      val parameters = com.intellij.codeInsight.completion.CompletionParameters(literal, literal, file, offset, editor)
      com.android.tools.ndk.jni.completion.JniCompletionContributor()
        .fillCompletionVariants(parameters, com.intellij.codeInsight.completion.CompletionResultSet(com.intellij.codeInsight.completion.PrefixMatcher("Na")) { items += it })
      assertEquals(listOf("Native"), items.map { it.lookupString })
      com.intellij.openapi.command.WriteCommandAction.runWriteCommandAction(project) {
        // The insertion range offset - 2 to offset covers the two typed characters, which
        // handleInsert replaces with the JVM name.
        items.single().handleInsert(com.intellij.codeInsight.completion.InsertionContext(project, file, editor, offset - 2, offset))
      }
      // Two occurrences are expected: the untouched one in register_natives and the completed one.
      assertEquals(2, document.text.split("FindClass(env, \"com/example/Native\")").size - 1)
      // The reference provider links the literal to the class.
      val fixed = elements(psiFile(project, "cpp/native.c")).filterIsInstance<com.jetbrains.cidr.lang.psi.OCLiteralExpression>().first { it.text == "\"com/example/Native\"" }
      // single requires exactly one provided reference on the literal, and it must resolve to the
      // class as a PsiClass.
      assertEquals("com.example.Native", (com.intellij.psi.impl.source.resolve.reference.ReferenceProvidersRegistry.getReferencesFromProviders(fixed).single().resolve() as com.intellij.psi.PsiClass).qualifiedName)
    } finally {
      ProjectManager.getInstance().closeProject(project)
    }
  }

  @Test
  fun `completion in a RegisterNatives entry offers the class's native methods not yet linked`() {
    // The table's one entry has empty name and signature literals; completion is asked inside the
    // first of them.
    val table = """
      #include <jni.h>

      jint Java_com_example_Native_add(JNIEnv *env, jobject thiz, jint a, jint b) { return a + b; }

      static jlong native_add_long(JNIEnv *env, jobject thiz, jlong a, jlong b) { return a + b; }

      static JNINativeMethod methods[] = {
        {"", "", (void *) native_add_long},
      };

      jint register_natives(JNIEnv *env) {
        jclass cls = (*env)->FindClass(env, "com/example/Native");
        return (*env)->RegisterNatives(env, cls, methods, 1);
      }
    """
    // Renaming the Long overload to addLong gives it a name of its own, so
    // Java_com_example_Native_add links only the Int add.
    val project = openProject(native.replace("fun add(a: Long", "fun addLong(a: Long"), mapOf("native.c" to table))
    try {
      val file = psiFile(project, "cpp/native.c")
      val literal = elements(file).filterIsInstance<com.jetbrains.cidr.lang.psi.OCLiteralExpression>().first { it.text == "\"\"" }
      val document = com.intellij.openapi.fileEditor.FileDocumentManager.getInstance().getDocument(file.virtualFile!!)!!
      val editor = com.intellij.openapi.editor.EditorFactory.getInstance().createEditor(document, project, com.intellij.openapi.editor.EditorKind.MAIN_EDITOR)
      val items = mutableListOf<com.intellij.codeInsight.lookup.LookupElement>()
      // textOffset + 1 lies between the two quotes of the empty literal.
      val parameters = com.intellij.codeInsight.completion.CompletionParameters(literal, literal, file, literal.textOffset + 1, editor)
      com.android.tools.ndk.jni.completion.JniCompletionContributor()
        .fillCompletionVariants(parameters, com.intellij.codeInsight.completion.CompletionResultSet(com.intellij.codeInsight.completion.PrefixMatcher("")) { items += it })
      // add is linked by its Java_ function; addLong is not linked yet, onResult is no native method.
      assertEquals(listOf("addLong(long, long)"), items.map { it.lookupString })
    } finally {
      ProjectManager.getInstance().closeProject(project)
    }
  }

  @Test
  fun `an internal external function is reported`() {
    // One internal and one private external function: only the internal modifier is reported.
    val project = openProject("package com.example\n\nclass Native {\n  internal external fun add(a: Int): Int\n  private external fun sub(a: Int): Int\n}\n", emptyMap())
    try {
      val problems = com.android.tools.ndk.jni.inspections.KotlinInternalExternalFunctionInspection().inspect(psiFile(project, "java/com/example/Native.kt"))
      assertEquals(listOf("internal"), problems.map { it.psiElement?.text })
    } finally {
      ProjectManager.getInstance().closeProject(project)
    }
  }
}
