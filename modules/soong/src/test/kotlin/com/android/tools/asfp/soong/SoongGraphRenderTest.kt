/*
 * Each test writes its own jdeps JSON under a fresh temporary source root and loads it with
 * SoongGraphLoader into a SoongModuleGraph. It then checks what SoongGraphQueries derives from
 * that graph and what SoongRenderResolver.plan builds for an app and for a library. Further tests
 * cover loader failure on bad JSON, and how SoongFastPreviewCompiler names Kotlin modules and
 * locks a module. loadSample gives the chain MyApp → mylib → guava, in which an app, an android
 * library and a prebuilt jar each link the next statically.
 */
package com.android.tools.asfp.soong

import com.android.tools.asfp.soong.graph.AndroidProjectType
import com.android.tools.asfp.soong.graph.DepKind
import com.android.tools.asfp.soong.graph.JdepsUnreadableException
import com.android.tools.asfp.soong.graph.SoongGraphLoader
import com.android.tools.asfp.soong.graph.SoongGraphQueries
import com.android.tools.asfp.soong.graph.SoongModuleGraph
import com.android.tools.asfp.soong.graph.SoongModuleId
import com.android.tools.asfp.soong.render.FastCompileCancellation
import com.android.tools.asfp.soong.render.JarRole
import com.android.tools.asfp.soong.render.RMode
import com.android.tools.asfp.soong.render.SoongFastPreviewCompiler
import com.android.tools.asfp.soong.render.SoongRenderResolver
import java.nio.file.Files
import java.nio.file.Path
import java.util.concurrent.CountDownLatch
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import kotlin.concurrent.thread
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertNull
import org.junit.jupiter.api.io.TempDir

class SoongGraphRenderTest {
    /**
     * JUnit injects a new directory for each test, so the jdeps file and any jar written by one
     * test never reach another.
     */
    @TempDir lateinit var top: Path

    /**
     * The app and lib intermediates paths appear both in the sample's jar lists and in the
     * expected plan paths. Those expectations are relative Path.of values, so the plan keeps paths
     * as jdeps gives them rather than resolving them against top.
     */
    private val im = "out/soong/.intermediates"
    private val app = "$im/packages/apps/MyApp/MyApp/android_common"
    private val lib = "$im/packages/libs/mylib/mylib/android_common"

    // Entries are written the way Soong writes them (tab-indented), so the reader splits the file
    // into several slices at entry boundaries.
    private fun entry(name: String, body: String) = "\t\"$name\": {\n\t\t$body\n\t}"

    /**
     * Joins the entries into one top-level JSON object, so two entries a and b give "{\n\t\"a\":
     * {…},\n\t\"b\": {…}\n}\n". The file goes at the fixed location under top, and its parent
     * folders are created.
     */
    private fun writeJdeps(vararg entries: String): Path {
        val jdeps = top.resolve("out/soong/module_bp_java_deps.json")
        Files.createDirectories(jdeps.parent)
        Files.writeString(jdeps, "{\n" + entries.joinToString(",\n") + "\n}\n")
        return jdeps
    }

    // An app that statically links an android library, which statically links a prebuilt jar.
    private fun loadSample(): SoongModuleGraph = SoongGraphLoader.load(
        top,
        writeJdeps(
            entry("MyApp", """"module_type": "android_app", "path": ["packages/apps/MyApp"],
                "srcs": ["packages/apps/MyApp/src/Main.kt"], "static_libs": ["mylib"],
                "resource_dirs": ["packages/apps/MyApp/res"], "package_name": "com.example.app",
                "jars": ["$app/javac/MyApp.jar", "$app/busybox/R.jar"],
                "variant_outputs": [{"variant_type": "device", "local_implementation_jars": ["$app/kotlin/MyApp.jar"]}]"""),
            entry("mylib", """"module_type": "android_library", "path": ["packages/libs/mylib"],
                "srcs": ["packages/libs/mylib/src/Lib.java"], "static_libs": ["guava"],
                "resource_dirs": ["packages/libs/mylib/res"], "package_name": "com.example.lib",
                "jars": ["$lib/javac/mylib.jar", "$lib/busybox/R.jar"]"""),
            entry("guava", """"module_type": "java_import", "path": ["external/guava"], "jars": ["external/guava/guava.jar"]"""),
        ),
    )

    private fun id(name: String) = SoongModuleId(name)

    @Test
    fun `load builds the module graph that the queries walk`() {
        val graph = loadSample()
        val queries = SoongGraphQueries(graph)
        val myApp = graph.module(id("MyApp"))!!

        assertEquals(listOf(id("mylib")), myApp.staticLibs)
        assertEquals(DepKind.STATIC_LIB, myApp.deps.single().kind)
        // The closure lists the direct static lib before the module it pulls in, and it leaves out
        // the module asked about.
        assertEquals(listOf(id("mylib"), id("guava")), queries.staticClosure(id("MyApp")))
        assertEquals(AndroidProjectType.APP, queries.projectType(myApp))
        assertEquals(AndroidProjectType.LIBRARY, queries.projectType(graph.module(id("mylib"))!!))
        // guava is a java_import, so it gets no Android project type at all.
        assertNull(queries.projectType(graph.module(id("guava"))!!))
        // Resources overlay from the lowest library up to the app itself.
        assertEquals(listOf(id("mylib"), id("MyApp")), queries.androidStaticOverlayOrder(id("MyApp")))
    }

    /**
     * a and b link each other statically, so the closure must stop at modules already seen. Each
     * start lists itself first and then the other, once each.
     */
    @Test
    fun `android static closure of a cycle's member holds the whole cycle, whichever is asked first`() {
        val queries = SoongGraphQueries(SoongGraphLoader.load(top, writeJdeps(
            entry("a", """"module_type": "android_library", "path": ["a"], "static_libs": ["b"]"""),
            entry("b", """"module_type": "android_library", "path": ["b"], "static_libs": ["a"]"""),
        )))
        assertEquals(listOf(id("a"), id("b")), queries.androidStaticClosure(id("a")))
        assertEquals(listOf(id("b"), id("a")), queries.androidStaticClosure(id("b")))
    }

    @Test
    fun `plan collects the jars, resources and R jars of an app`() {
        val graph = loadSample()
        val plan = SoongRenderResolver.plan(graph, SoongGraphQueries(graph), id("MyApp"))

        // An app gets APP_COMPILED, and its R class jar is the busybox R.jar from its own jars
        // list.
        assertEquals(RMode.APP_COMPILED, plan.rMode)
        assertEquals("com.example.app", plan.namespace)
        assertEquals(Path.of("$app/busybox/R.jar"), plan.rClassJar)
        assertEquals(JarRole.ROOT, plan.root.role)
        // The root's own jars come from the device variant's local_implementation_jars, not from
        // the javac jar in jars.
        assertEquals(listOf(Path.of("$app/kotlin/MyApp.jar")), plan.root.ownLocalJars)
        // The classpath is the static closure without the root, in closure order; guava's only
        // stage holds its single imported jar.
        assertEquals(listOf("mylib", "guava"), plan.classpath.map { it.module })
        assertEquals(listOf(listOf(Path.of("external/guava/guava.jar"))), plan.classpath[1].stages)
        // Resource directories, packages and compile R jars all run from the lowest library up to
        // the app, the same order as the overlay query.
        assertEquals(listOf(Path.of("packages/libs/mylib/res"), Path.of("packages/apps/MyApp/res")), plan.resourceDirs)
        assertEquals(listOf("com.example.lib", "com.example.app"), plan.resourcePackages)
        assertEquals(listOf(Path.of("$lib/busybox/R.jar"), Path.of("$app/busybox/R.jar")), plan.compileRJars)
        assertEquals("mylib", plan.resourceDirOwners[Path.of("packages/libs/mylib/res")])
        val unit = plan.sourceUnits.single()
        assertEquals("MyApp", unit.module)
        assertEquals(listOf(Path.of("packages/apps/MyApp/src/Main.kt")), unit.sources)
        // mylib is counted as a friend of MyApp's sources because MyApp links it statically.
        assertEquals(listOf("mylib"), unit.friendModules)
        // Only mylib appears as upstream source because guava lists no srcs.
        assertEquals(listOf("mylib"), plan.upstreamSources.map { it.module })
    }

    @Test
    fun `plan of a library has no compiled R jar, and an unknown module is refused`() {
        val graph = loadSample()
        val queries = SoongGraphQueries(graph)
        val plan = SoongRenderResolver.plan(graph, queries, id("mylib"))

        assertEquals(RMode.LIBRARY, plan.rMode)
        // mylib lists a busybox R.jar, yet a library plan has none, and its classpath holds only
        // guava.
        assertNull(plan.rClassJar)
        assertEquals(listOf("guava"), plan.classpath.map { it.module })
        // A module id that the graph does not hold is refused with IllegalArgumentException rather
        // than giving an empty plan.
        assertFailsWith<IllegalArgumentException> { SoongRenderResolver.plan(graph, queries, id("nope")) }
    }

    @Test
    fun `an unreadable jdeps file is reported as such`() {
        // The value "[1, 2" leaves an array unclosed, so the JSON cannot be parsed, and the loader
        // reports it with its own exception type.
        val jdeps = writeJdeps(entry("broken", "\"module_type\": [1, 2"))
        assertFailsWith<JdepsUnreadableException> { SoongGraphLoader.load(top, jdeps) }
    }

    @Test
    fun `kotlin module name comes from the root jar, else from its path`() {
        val graph = loadSample()
        val plan = SoongRenderResolver.plan(graph, SoongGraphQueries(graph), id("MyApp"))
        // No jar exists yet, so the name is built from the root's path: the module's name and the
        // variant directory android_common, joined by two underscores.
        assertEquals("MyApp__android_common", SoongFastPreviewCompiler.kotlinModuleName(top, "MyApp", plan.root))

        // This writes the root's own local jar, resolved against top, with an empty
        // META-INF/my_app.kotlin_module entry. Once that exists, the entry's file name without its
        // extension wins over the path.
        val jar = top.resolve("$app/kotlin/MyApp.jar")
        Files.createDirectories(jar.parent)
        ZipOutputStream(Files.newOutputStream(jar)).use { zip ->
            zip.putNextEntry(ZipEntry("META-INF/my_app.kotlin_module"))
            zip.closeEntry()
        }
        assertEquals("my_app", SoongFastPreviewCompiler.kotlinModuleName(top, "MyApp", plan.root))
    }

    @Test
    fun `module lock is exclusive and gives up after its timeout`() {
        // The test never creates fast-preview/MyApp, so acquiring the lock has to work without
        // that folder already existing.
        val lockFile = top.resolve("fast-preview/MyApp/compile.lock")
        // held makes sure the other thread owns the lock before the second attempt, and release
        // keeps it held until the main thread is done.
        val held = CountDownLatch(1)
        val release = CountDownLatch(1)
        val holder = thread {
            SoongFastPreviewCompiler.tryWithModuleLock(lockFile, 5_000, FastCompileCancellation.NONE) {
                held.countDown()
                release.await()
            }
        }
        held.await()
        // With the lock held elsewhere, a 200 ms timeout gives up with null, and the block is
        // never run.
        assertNull(SoongFastPreviewCompiler.tryWithModuleLock(lockFile, 200, FastCompileCancellation.NONE) { "second" })
        release.countDown()
        holder.join()
        // Once the holder has finished, even a timeout of 0 gets the free lock, and the block's
        // value is returned.
        assertEquals("free", SoongFastPreviewCompiler.tryWithModuleLock(lockFile, 0, FastCompileCancellation.NONE) { "free" })
        // No lock is left counted as active, so the held lock, the failed attempt and the last
        // lock have all been released.
        assertEquals(0, SoongFastPreviewCompiler.activeLockCountForTests())
    }
}
