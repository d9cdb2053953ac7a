package com.android.tools.ndk.jni.model

import com.intellij.psi.PsiClass
import org.jetbrains.kotlin.name.FqNameUnsafe

/**
 * A JVM class name split into its package parts and its class names (outermost first, one per nesting level):
 * `a/b/Outer$Inner` is packages [a, b] and classes [Outer, Inner].
 */
data class FullyQualifiedClassName(val packages: List<String>, val classes: List<String>) {

  /** The JVM internal name, e.g. `a/b/Outer$Inner`. */
  val jvm: String
    get() = (packages + classes.joinToString("$")).joinToString("/")

  /** The Java name, nested classes joined by dots, e.g. `a.b.Outer.Inner`. */
  val java: String
    get() = (packages + classes).joinToString(".")

  /** The class names as Java source nests them, e.g. `Outer.Inner`. */
  val shortName: String
    get() = classes.joinToString(".")

  /** This name with its innermost class renamed to [name]. */
  fun withLastClassNameAs(name: String) = copy(classes = classes.dropLast(1) + name)

  /** Whether this is [other] or a class nested in it. */
  fun hasPrefix(other: FullyQualifiedClassName) =
    packages == other.packages && classes.size >= other.classes.size && classes.subList(0, other.classes.size) == other.classes

  /** This name with the [oldPrefix] class (it or one it is nested in) replaced by [newPrefix]. */
  fun replacePrefix(oldPrefix: FullyQualifiedClassName, newPrefix: FullyQualifiedClassName) =
    if (hasPrefix(oldPrefix)) FullyQualifiedClassName(newPrefix.packages, newPrefix.classes + classes.drop(oldPrefix.classes.size)) else this

  override fun toString() = jvm

  companion object {
    /** Kotlin's built-in classes under the JVM names they compile to. */
    private val KOTLIN_TO_JVM = mapOf(
      "kotlin.Any" to "java/lang/Object",
      "kotlin.String" to "java/lang/String",
      "kotlin.CharSequence" to "java/lang/CharSequence",
      "kotlin.Throwable" to "java/lang/Throwable",
      "kotlin.Exception" to "java/lang/Exception",
      "kotlin.RuntimeException" to "java/lang/RuntimeException",
      "kotlin.Error" to "java/lang/Error",
      "kotlin.IllegalStateException" to "java/lang/IllegalStateException",
      "kotlin.IllegalArgumentException" to "java/lang/IllegalArgumentException",
      "kotlin.Number" to "java/lang/Number",
      "kotlin.Comparable" to "java/lang/Comparable",
      "kotlin.Enum" to "java/lang/Enum",
      "kotlin.Annotation" to "java/lang/annotation/Annotation",
      "kotlin.Nothing" to "java/lang/Void",
      "kotlin.Boolean" to "java/lang/Boolean",
      "kotlin.Char" to "java/lang/Character",
      "kotlin.Byte" to "java/lang/Byte",
      "kotlin.Short" to "java/lang/Short",
      "kotlin.Int" to "java/lang/Integer",
      "kotlin.Long" to "java/lang/Long",
      "kotlin.Float" to "java/lang/Float",
      "kotlin.Double" to "java/lang/Double",
      "kotlin.collections.Iterable" to "java/lang/Iterable",
      "kotlin.collections.MutableIterable" to "java/lang/Iterable",
      "kotlin.collections.Collection" to "java/util/Collection",
      "kotlin.collections.MutableCollection" to "java/util/Collection",
      "kotlin.collections.List" to "java/util/List",
      "kotlin.collections.MutableList" to "java/util/List",
      "kotlin.collections.Set" to "java/util/Set",
      "kotlin.collections.MutableSet" to "java/util/Set",
      "kotlin.collections.Map" to "java/util/Map",
      "kotlin.collections.MutableMap" to "java/util/Map",
      "kotlin.collections.Map.Entry" to "java/util/Map\$Entry",
      "kotlin.collections.Iterator" to "java/util/Iterator",
    )

    /** Parses a JVM internal name (`a/b/Outer$Inner`); a dotted name is read the same way, its last part the class. */
    @JvmStatic
    fun fromString(name: String): FullyQualifiedClassName {
      val parts = name.replace('.', '/').split('/')
      return FullyQualifiedClassName(parts.dropLast(1), parts.last().split('$'))
    }

    /** The JVM name of [psiClass], through the classes it is nested in; null for a class without a qualified name. */
    @JvmStatic
    fun fromJavaClass(psiClass: PsiClass): FullyQualifiedClassName? {
      val chain = generateSequence(psiClass) { it.containingClass }.toList().asReversed()
      val names = chain.map { it.name?.takeIf { name -> name.isNotEmpty() } ?: return null }
      val topName = chain.first().qualifiedName ?: return null
      val packageName = topName.removeSuffix(names.first()).removeSuffix(".")
      return FullyQualifiedClassName(if (packageName.isEmpty()) emptyList() else packageName.split('.'), names)
    }

    /**
     * The JVM name of a Kotlin class's qualified name: Kotlin's built-in classes map to the Java classes they compile to;
     * otherwise the parts that start lower-case are the package and the rest are nested classes.
     *
     * @throws IllegalArgumentException when the name has no class part.
     */
    @JvmStatic
    fun fromFqNameUnsafe(fqName: FqNameUnsafe): FullyQualifiedClassName {
      val name = fqName.asString()
      KOTLIN_TO_JVM[name]?.let { return fromString(it) }
      val parts = name.split('.')
      val packages = parts.takeWhile { it.firstOrNull()?.isLowerCase() == true }
      val classes = parts.drop(packages.size)
      require(classes.isNotEmpty() && classes.all { it.isNotEmpty() }) { "No class name in '$name'" }
      return FullyQualifiedClassName(packages, classes)
    }
  }
}
