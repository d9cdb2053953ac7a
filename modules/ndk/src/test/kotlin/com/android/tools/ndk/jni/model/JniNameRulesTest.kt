/*
 * Checks JniNativeMethodId's mangling of method ids into Java_ names and its parsing of those
 * names back. It also checks NativeMethodId's split between JNI and ordinary function names, and
 * JvmType's conversions between descriptors, JNI type names and short Java names. The cases are
 * tables looped over, so every entry is checked both as a name produced and as a name parsed back.
 */
package com.android.tools.ndk.jni.model

import kotlin.test.assertEquals
import kotlin.test.assertIs
import kotlin.test.assertNull
import org.junit.jupiter.api.Test

/** The JNI naming rules the inspections, searches and renames rest on: name mangling and type signatures. */
class JniNameRulesTest {
  /**
   * Leaving args null gives the short name with no __ argument part, as in every mangling case
   * below.
   */
  private fun id(className: String, method: String, args: List<JvmType>? = null) =
    JniNativeMethodId(FullyQualifiedClassName.fromString(className), method, args)

  @Test
  fun `mangling escapes underscores, nested classes and unicode, and round-trips`() {
    // Worked: "my_app" becomes "my_1app"; "$" becomes "_00024"; ö (U+00F6) becomes "_000f6" and ß
    // (U+00DF) "_000df"; the leading underscore of "_x" becomes "_1", so the name ends "__1x".
    val cases = mapOf(
      id("com/example/Foo", "bar") to "Java_com_example_Foo_bar",
      id("com/my_app/Native_Lib", "do_it") to "Java_com_my_1app_Native_1Lib_do_1it",
      id("a/Outer\$Inner", "f") to "Java_a_Outer_00024Inner_f",
      id("a/B", "größe") to "Java_a_B_gr_000f6_000dfe",
      id("a/B", "_x") to "Java_a_B__1x",
    )
    for ((methodId, name) in cases) {
      assertEquals(name, methodId.functionName)
      assertEquals(methodId, JniNativeMethodId.fromJniMethodName(name))
    }
  }

  @Test
  fun `overloaded methods get the long name with mangled argument descriptors`() {
    val methodId = id("a/B", "m", listOf(INT_TYPE, JvmObjectType(FullyQualifiedClassName.fromString("java/lang/String")), JvmArrayType(INT_TYPE)))
    assertEquals("Java_a_B_m__ILjava_lang_String_2_3I", methodId.functionName)
    assertEquals(methodId, JniNativeMethodId.fromJniMethodName(methodId.functionName))
    // Nothing after __ parses as an empty argument list, not as a null one.
    assertEquals(emptyList(), JniNativeMethodId.fromJniMethodName("Java_a_B_m__")?.argTypes)
  }

  @Test
  fun `names that are no JNI names are told apart`() {
    // Java_Foo has no method part and Q is not a descriptor letter; Java_a_B_m_2 is rejected as
    // well.
    assertNull(JniNativeMethodId.fromJniMethodName("Java_Foo"))
    assertNull(JniNativeMethodId.fromJniMethodName("Java_a_B_m__Q"))
    assertNull(JniNativeMethodId.fromJniMethodName("Java_a_B_m_2"))
    // A name without the Java_ prefix comes back as an ordinary function name.
    assertIs<NormalNativeMethodId>(NativeMethodId.fromFunctionName("register_natives_impl"))
    assertIs<JniNativeMethodId>(NativeMethodId.fromFunctionName("Java_a_B_m"))
  }

  @Test
  fun `signatures map to jni types`() {
    // Object types other than String and Class map to jobject, and arrays of objects or of arrays
    // map to jobjectArray.
    val types = mapOf(
      "I" to "jint", "Z" to "jboolean", "J" to "jlong", "V" to "void",
      "Ljava/lang/String;" to "jstring", "Ljava/lang/Class;" to "jclass", "Ljava/util/List;" to "jobject",
      "[I" to "jintArray", "[Ljava/lang/String;" to "jobjectArray", "[[B" to "jobjectArray",
    )
    for ((descriptor, jniType) in types) {
      val type = JvmType.fromJvmString(descriptor)
      assertEquals(jniType, type.toJniType(), descriptor)
      assertEquals(descriptor, type.toJvmType())
    }
    // The isThrowable flag is what makes this object type map to jthrowable.
    assertEquals("jthrowable", JvmType.fromJvmString("Ljava/lang/IllegalStateException;", isThrowable = true).toJniType())
    assertEquals("Outer.Inner[]", JvmType.fromJvmString("[La/Outer\$Inner;").toShortJavaType())
    assertNull(JvmType.fromJvmStringOrNull("Ljava/lang/String"))
  }
}
