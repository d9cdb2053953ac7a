// Stand-in for the Kotlin plug-in's org.jetbrains.kotlin.idea.core.toDescriptor: resolves a function declaration to its
// descriptor. This host resolves the types as written: Kotlin's built-in names, then the file's imports, then the
// file's own package; a nested class is the part of a qualified name that starts upper-case.
package org.jetbrains.kotlin.idea.core

import org.jetbrains.kotlin.descriptors.ClassDescriptor
import org.jetbrains.kotlin.descriptors.ClassKind
import org.jetbrains.kotlin.descriptors.ClassifierDescriptor
import org.jetbrains.kotlin.descriptors.DeclarationDescriptor
import org.jetbrains.kotlin.descriptors.FunctionDescriptor
import org.jetbrains.kotlin.descriptors.PackageFragmentDescriptor
import org.jetbrains.kotlin.descriptors.ReceiverParameterDescriptor
import org.jetbrains.kotlin.descriptors.ValueParameterDescriptor
import org.jetbrains.kotlin.name.FqName
import org.jetbrains.kotlin.name.Name
import org.jetbrains.kotlin.psi.KtDeclaration
import org.jetbrains.kotlin.psi.KtFile
import org.jetbrains.kotlin.psi.KtFunction
import org.jetbrains.kotlin.types.KotlinType
import org.jetbrains.kotlin.types.TypeConstructor
import org.jetbrains.kotlin.types.TypeProjection

fun KtDeclaration.toDescriptor(): DeclarationDescriptor? {
  // Only functions resolve here; any other declaration gives null, where the Kotlin plug-in
  // resolves classes, properties and the rest too.
  val function = this as? KtFunction ?: return null
  val file = containingKtFile
  val owner = PackageFragmentDescriptor(file.packageFqName)
  return object : FunctionDescriptor {
    override val name = Name(function.name ?: "<init>")
    override val containingDeclaration: DeclarationDescriptor = owner
    override val extensionReceiverParameter = function.receiverTypeReference?.let { ReceiverParameterDescriptor(resolveType(it.text, file)) }
    override val valueParameters = function.valueParameters.map { parameter ->
      ValueParameterDescriptor(Name(parameter.name ?: "_"), resolveType(parameter.typeReference?.text ?: "", file), this)
    }
    // A function without a declared type (an external one has no body) returns Unit.
    override val returnType = resolveType(function.typeReference?.text ?: "Unit", file)
  }
}

private val KOTLIN_NAMES = setOf(
  "Any", "Nothing", "Unit", "Boolean", "Char", "Byte", "Short", "Int", "Long", "Float", "Double", "String", "CharSequence",
  "Number", "Throwable", "Exception", "RuntimeException", "Error", "IllegalStateException", "IllegalArgumentException",
  "Array", "BooleanArray", "CharArray", "ByteArray", "ShortArray", "IntArray", "LongArray", "FloatArray", "DoubleArray",
  "Comparable", "Enum", "Annotation",
)
private val COLLECTION_NAMES = setOf(
  "Iterable", "Collection", "List", "Set", "Map", "MutableIterable", "MutableCollection", "MutableList", "MutableSet", "MutableMap",
)
private val THROWABLES = setOf("Exception", "RuntimeException", "Error", "IllegalStateException", "IllegalArgumentException")

/** The type [text] names in [file]; a name that is empty or does not parse gives a type that did not resolve. */
private fun resolveType(text: String, file: KtFile): KotlinType {
  var t = text.trim()
  val nullable = t.endsWith("?")
  t = t.removeSuffix("?").trim().removePrefix("(").removeSuffix(")").trim()
  if (t == "*") return classType("kotlin.Any", emptyList(), true)
  t = t.removePrefix("out ").removePrefix("in ").trim()
  val name = t.substringBefore('<').trim()
  // A function type such as (Int) -> Unit fails this check and stays unresolved, where the
  // compiler gives kotlin.Function1<Int, Unit>.
  if (name.isEmpty() || !name.all { it.isLetterOrDigit() || it == '_' || it == '.' }) {
    return KotlinType(object : TypeConstructor {
      override val declarationDescriptor: ClassifierDescriptor? = null
      override val supertypes: Collection<KotlinType> = emptyList()
    })
  }
  val arguments = if ('<' in t) splitArguments(t.substring(t.indexOf('<') + 1, t.lastIndexOf('>'))).map { resolveType(it, file) } else emptyList()
  val first = name.substringBefore('.')
  val rest = name.removePrefix(first)
  val fqName = when {
    // These fixed lists are checked before the file's imports, so an imported class named Error
    // still gives kotlin.Error; in Kotlin an explicit import wins.
    name in KOTLIN_NAMES -> "kotlin.$name"
    name in COLLECTION_NAMES -> "kotlin.collections.$name"
    else -> file.importDirectives.mapNotNull { it.importedFqName?.asString() }.firstOrNull { it.substringAfterLast('.') == first }?.let { it + rest }
      ?: if ('.' in name && first.first().isLowerCase()) name
      else listOf(file.packageFqName.asString(), name).filter { it.isNotEmpty() }.joinToString(".")
  }
  return classType(fqName, arguments, nullable)
}

private fun splitArguments(text: String): List<String> {
  val parts = mutableListOf<String>()
  var depth = 0
  var start = 0
  text.forEachIndexed { i, c ->
    when (c) {
      '<' -> depth++
      '>' -> depth--
      ',' -> if (depth == 0) { parts += text.substring(start, i); start = i + 1 }
    }
  }
  parts += text.substring(start)
  return parts.filter { it.isNotBlank() }
}

/** A class type: the package is the qualified name's lower-case start, each upper-case part a class in the one before. */
private fun classType(fqName: String, arguments: List<KotlinType>, nullable: Boolean): KotlinType {
  val parts = fqName.split('.')
  val packageParts = parts.takeWhile { it.firstOrNull()?.isLowerCase() == true }.let { if (it.size == parts.size) it.dropLast(1) else it }
  var container: DeclarationDescriptor = PackageFragmentDescriptor(FqName(packageParts.joinToString(".")))
  var descriptor: ClassDescriptor? = null
  for (part in parts.drop(packageParts.size)) {
    val outer = container
    descriptor = object : ClassDescriptor {
      override val name = Name(part)
      override val containingDeclaration = outer
      override val kind = ClassKind.CLASS
    }
    container = descriptor
  }
  // Only the listed exceptions get a supertype, and it is always Throwable itself; every other
  // type gets none, unlike the compiler, where String's supertypes include Comparable and
  // CharSequence.
  val supertypes = if (fqName.removePrefix("kotlin.") in THROWABLES) listOf(classType("kotlin.Throwable", emptyList(), false)) else emptyList()
  val classifier = descriptor
  return KotlinType(object : TypeConstructor {
    override val declarationDescriptor: ClassifierDescriptor? = classifier
    override val supertypes: Collection<KotlinType> = supertypes
  }, arguments.map { TypeProjection(it) }, nullable)
}
