// Stand-in for the Kotlin plug-in's org.jetbrains.kotlin.asJava.elements.KtLightMethod: the Java view of a Kotlin
// function, as Java code and JVM searches see it: its JVM class, its parameters' and return's Java types (resolved as
// the function's descriptor resolves them), `native` for an `external` function and `static` for a top-level one.
package org.jetbrains.kotlin.asJava.elements

import com.intellij.lang.jvm.JvmModifier
import com.intellij.openapi.project.Project
import com.intellij.psi.PsiArrayType
import com.intellij.psi.PsiClass
import com.intellij.psi.PsiClassType
import com.intellij.psi.PsiElement
import com.intellij.psi.PsiFile
import com.intellij.psi.PsiIdentifier
import com.intellij.psi.PsiMethod
import com.intellij.psi.PsiParameter
import com.intellij.psi.PsiParameterList
import com.intellij.psi.PsiType
import com.intellij.psi.util.PsiTreeUtil
import org.jetbrains.kotlin.asJava.classes.KtLightClass
import org.jetbrains.kotlin.descriptors.ClassDescriptor
import org.jetbrains.kotlin.descriptors.FunctionDescriptor
import org.jetbrains.kotlin.fileClasses.javaFileFacadeFqName
import org.jetbrains.kotlin.idea.core.toDescriptor
import org.jetbrains.kotlin.lexer.KtTokens
import org.jetbrains.kotlin.psi.KtClassOrObject
import org.jetbrains.kotlin.psi.KtFunction
import org.jetbrains.kotlin.resolve.descriptorUtil.getFqNameUnsafe
import org.jetbrains.kotlin.types.KotlinType

class KtLightMethod(val kotlinOrigin: KtFunction) : PsiMethod {
  private val file: PsiFile get() = kotlinOrigin.containingFile!!
  private val descriptor get() = kotlinOrigin.toDescriptor() as? FunctionDescriptor

  override val project: Project get() = kotlinOrigin.project
  override val name: String get() = kotlinOrigin.name ?: "<init>"
  override val parent: PsiElement? get() = containingClass
  override val children: Array<PsiElement> get() = emptyArray()
  override val text: String get() = kotlinOrigin.text
  override val textOffset: Int get() = kotlinOrigin.textOffset
  override val containingFile: PsiFile get() = file
  override val navigationElement: PsiElement get() = kotlinOrigin
  /**
   * Always false here, even for a constructor, whereas the plug-in's light methods report a Kotlin
   * constructor as a constructor.
   */
  override val isConstructor: Boolean get() = false
  override val nameIdentifier: PsiIdentifier? get() = null

  /** The JVM class: the Kotlin class or object around the function, else the file's facade class. */
  override val containingClass: PsiClass
    get() = PsiTreeUtil.getParentOfType(kotlinOrigin, KtClassOrObject::class.java, true)?.let { KtLightClass(it) }
      ?: namedClass(kotlinOrigin.containingKtFile.javaFileFacadeFqName.asString(), null)

  override val returnType: PsiType? get() = descriptor?.returnType?.let { javaType(it, true) }

  override val parameterList: PsiParameterList
    get() {
      val method = this
      val parameters = listOfNotNull(descriptor?.extensionReceiverParameter?.let { "\$this\$receiver" to it.type }) +
        descriptor?.valueParameters.orEmpty().map { it.name.asString() to it.type }
      return object : PsiParameterList, PsiElement by method {
        override val parameters: Array<PsiParameter> = parameters.map { (name, type) ->
          object : PsiParameter, PsiElement by method {
            override val name = name
            override val type = javaType(type, false)
          }
        }.toTypedArray<PsiParameter>()
      }
    }

  override fun hasModifier(modifier: JvmModifier): Boolean = when (modifier) {
    JvmModifier.NATIVE -> kotlinOrigin.modifierList?.hasModifier(KtTokens.EXTERNAL_KEYWORD) == true
    JvmModifier.STATIC -> PsiTreeUtil.getParentOfType(kotlinOrigin, KtClassOrObject::class.java, true) == null ||
      kotlinOrigin.annotationEntries.any { it.shortName?.asString() == "JvmStatic" }
  }

  override fun equals(other: Any?) = other is KtLightMethod && other.kotlinOrigin == kotlinOrigin
  override fun hashCode() = kotlinOrigin.hashCode()
  override fun toString() = "KtLightMethod:$name"

  /** A class known by its qualified name (and the class it is nested in). */
  private fun namedClass(qualifiedName: String, outer: PsiClass?): PsiClass {
    val method = this
    return object : PsiClass, PsiElement by method {
      override val qualifiedName = qualifiedName
      override val containingClass = outer
      override val containingFile: PsiFile get() = file
      /**
       * Only the three names in THROWABLES get a superclass, and it is java.lang.Throwable
       * directly; every other class has none, whereas a resolved JDK class has its real parent
       * (RuntimeException extends Exception).
       */
      override val superClass: PsiClass?
        get() = if (qualifiedName in THROWABLES) namedClass("java.lang.Throwable", null) else null
      override fun equals(other: Any?) = other is PsiClass && other.qualifiedName == qualifiedName
      override fun hashCode() = qualifiedName.hashCode()
    }
  }

  /** The Java type a Kotlin type compiles to; `Unit` is `void` as a return type. */
  private fun javaType(type: KotlinType, isReturn: Boolean): PsiType {
    // A type parameter has no ClassDescriptor, so it falls back to kotlin.Any and maps to
    // java.lang.Object, where the plug-in keeps the type parameter itself.
    val classifier = type.constructor.declarationDescriptor as? ClassDescriptor
    val fqName = classifier?.getFqNameUnsafe()?.asString() ?: "kotlin.Any"
    if (isReturn && fqName == "kotlin.Unit") return PsiType.VOID
    PRIMITIVES[fqName]?.let { return if (type.isMarkedNullable) classType(BOXES.getValue(fqName)) else it }
    PRIMITIVE_ARRAYS[fqName]?.let { return PsiArrayType(it) }
    if (fqName == "kotlin.Array") return PsiArrayType(type.arguments.firstOrNull()?.let { javaType(it.type, false).boxed() } ?: classType("java.lang.Object"))
    // Type arguments are dropped (List<String> becomes a raw java.util.List), and Kotlin types
    // missing from the tables, such as kotlin.collections.Collection or MutableList, keep their
    // Kotlin name, where the plug-in maps them to java.util types with their arguments.
    return classType(JAVA_CLASSES[fqName] ?: fqName)
  }

  private fun PsiType.boxed(): PsiType = PRIMITIVES.entries.firstOrNull { it.value == this }?.let { classType(BOXES.getValue(it.key)) } ?: this

  private fun classType(qualifiedName: String): PsiClassType {
    val parts = qualifiedName.split('.')
    val packagePart = parts.takeWhile { it.firstOrNull()?.isLowerCase() == true }
    var psiClass: PsiClass? = null
    for (i in packagePart.size until parts.size) psiClass = namedClass(parts.take(i + 1).joinToString("."), psiClass)
    val resolved = psiClass ?: namedClass(qualifiedName, null)
    return object : PsiClassType() {
      override val presentableText: String get() = parts.last()
      override fun resolve(): PsiClass = resolved
      override fun equals(other: Any?) = other is PsiClassType && other.resolve()?.qualifiedName == qualifiedName
      override fun hashCode() = qualifiedName.hashCode()
    }
  }

  companion object {
    private val PRIMITIVES = mapOf(
      "kotlin.Boolean" to PsiType.BOOLEAN, "kotlin.Byte" to PsiType.BYTE, "kotlin.Char" to PsiType.CHAR, "kotlin.Short" to PsiType.SHORT,
      "kotlin.Int" to PsiType.INT, "kotlin.Long" to PsiType.LONG, "kotlin.Float" to PsiType.FLOAT, "kotlin.Double" to PsiType.DOUBLE,
    )
    private val BOXES = mapOf(
      "kotlin.Boolean" to "java.lang.Boolean", "kotlin.Byte" to "java.lang.Byte", "kotlin.Char" to "java.lang.Character",
      "kotlin.Short" to "java.lang.Short", "kotlin.Int" to "java.lang.Integer", "kotlin.Long" to "java.lang.Long",
      "kotlin.Float" to "java.lang.Float", "kotlin.Double" to "java.lang.Double",
    )
    private val PRIMITIVE_ARRAYS = PRIMITIVES.mapKeys { it.key + "Array" }
    private val JAVA_CLASSES = mapOf(
      "kotlin.Any" to "java.lang.Object", "kotlin.String" to "java.lang.String", "kotlin.CharSequence" to "java.lang.CharSequence",
      "kotlin.Throwable" to "java.lang.Throwable", "kotlin.Number" to "java.lang.Number", "kotlin.Unit" to "kotlin.Unit",
      "kotlin.collections.List" to "java.util.List", "kotlin.collections.Map" to "java.util.Map", "kotlin.collections.Set" to "java.util.Set",
    )
    private val THROWABLES = setOf("java.lang.Exception", "java.lang.RuntimeException", "java.lang.Error")
  }
}
