/*
 * Defines one shared JvmPrimitiveType constant per primitive symbol, including void, and
 * JvmObjectType constants for Object and Class. It also defines a reader that consumes a
 * CharIterator up to a delimiter.
 */
package com.android.tools.ndk.jni.model

@JvmField val VOID_TYPE = JvmPrimitiveType(JvmPrimitiveTypeSymbol.VOID)
@JvmField val BOOLEAN_TYPE = JvmPrimitiveType(JvmPrimitiveTypeSymbol.BOOLEAN)
@JvmField val BYTE_TYPE = JvmPrimitiveType(JvmPrimitiveTypeSymbol.BYTE)
@JvmField val CHAR_TYPE = JvmPrimitiveType(JvmPrimitiveTypeSymbol.CHAR)
@JvmField val SHORT_TYPE = JvmPrimitiveType(JvmPrimitiveTypeSymbol.SHORT)
@JvmField val INT_TYPE = JvmPrimitiveType(JvmPrimitiveTypeSymbol.INT)
@JvmField val LONG_TYPE = JvmPrimitiveType(JvmPrimitiveTypeSymbol.LONG)
@JvmField val FLOAT_TYPE = JvmPrimitiveType(JvmPrimitiveTypeSymbol.FLOAT)
@JvmField val DOUBLE_TYPE = JvmPrimitiveType(JvmPrimitiveTypeSymbol.DOUBLE)
@JvmField val OBJECT_TYPE = JvmObjectType(FullyQualifiedClassName.fromString("java/lang/Object"))
@JvmField val CLASS_TYPE = JvmObjectType(FullyQualifiedClassName.fromString("java/lang/Class"))

/**
 * The characters up to [end], which is consumed but not returned.
 *
 * @throws IllegalArgumentException when the characters run out before [end].
 */
fun CharIterator.readUntilChar(end: Char): String = buildString {
  while (true) {
    // Throws rather than returning the partial text, so a name whose terminator is missing fails;
    // for example, reading "a/B" to ';' fails.
    if (!hasNext()) throw IllegalArgumentException("Unexpected end of string, expected '$end'.")
    val c = nextChar()
    // The delimiter is consumed but not appended. For example, reading "a/B;I" to ';' returns
    // "a/B" and leaves the iterator at 'I'.
    if (c == end) break
    append(c)
  }
}
