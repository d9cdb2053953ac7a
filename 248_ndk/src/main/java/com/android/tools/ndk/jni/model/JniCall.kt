/*
 * Recognizes JNI function calls in C and C++ code and turns each one into a typed JniCall model
 * object. A quick name check against a fixed set runs first. Only calls that match reach a cached
 * computation, which checks the receiver type and the access token, removes the C-style
 * environment argument and then picks a model class by function name. The function name also gives
 * the primitive type through extractPrimitiveType, while Object variants pass null for it. A wrong
 * receiver or too few arguments gives null rather than an exception.
 */
package com.android.tools.ndk.jni.model

import com.android.tools.ndk.jni.utils.asJniFeatureKey
import com.android.tools.ndk.jni.utils.createCacheResult
import com.android.tools.ndk.jni.utils.resolveRealTypeName
import com.intellij.openapi.application.runReadAction
import com.intellij.psi.util.CachedValuesManager
import com.jetbrains.cidr.lang.psi.OCCallExpression
import com.jetbrains.cidr.lang.psi.OCExpression
import com.jetbrains.cidr.lang.psi.OCQualifiedExpression

/**
 * Name of the cache key. It is turned into a key through asJniFeatureKey both for the lookup and
 * for the cache result, so both places must use this same string.
 */
private const val JNI_CALL_KEY = "ANDROID_STUDIO_JNI_CALL"

// region Recognized JNI functions.
private val recognizedJniFunctions = setOf(
  "RegisterNatives",
  "FindClass",
  "GetMethodID",
  "GetStaticMethodID",
  "GetFieldID",
  "GetStaticFieldID",
  "GetSuperclass",
  "AllocObject",
  "GetObjectClass",
  "NewObject",
  "NewObjectA",
  "NewObjectV",

  "GetStaticBooleanField",
  "GetStaticByteField",
  "GetStaticCharField",
  "GetStaticShortField",
  "GetStaticIntField",
  "GetStaticLongField",
  "GetStaticFloatField",
  "GetStaticDoubleField",
  "GetStaticObjectField",
  "GetBooleanField",
  "GetByteField",
  "GetCharField",
  "GetShortField",
  "GetIntField",
  "GetLongField",
  "GetFloatField",
  "GetDoubleField",
  "GetObjectField",

  "CallVoidMethod",
  "CallBooleanMethod",
  "CallByteMethod",
  "CallCharMethod",
  "CallShortMethod",
  "CallIntMethod",
  "CallLongMethod",
  "CallFloatMethod",
  "CallDoubleMethod",
  "CallObjectMethod",
  "CallVoidMethodA",
  "CallBooleanMethodA",
  "CallByteMethodA",
  "CallCharMethodA",
  "CallShortMethodA",
  "CallIntMethodA",
  "CallLongMethodA",
  "CallFloatMethodA",
  "CallDoubleMethodA",
  "CallObjectMethodA",
  "CallVoidMethodV",
  "CallBooleanMethodV",
  "CallByteMethodV",
  "CallCharMethodV",
  "CallShortMethodV",
  "CallIntMethodV",
  "CallLongMethodV",
  "CallFloatMethodV",
  "CallDoubleMethodV",
  "CallObjectMethodV",
  "CallNonvirtualVoidMethod",
  "CallNonvirtualBooleanMethod",
  "CallNonvirtualByteMethod",
  "CallNonvirtualCharMethod",
  "CallNonvirtualShortMethod",
  "CallNonvirtualIntMethod",
  "CallNonvirtualLongMethod",
  "CallNonvirtualFloatMethod",
  "CallNonvirtualDoubleMethod",
  "CallNonvirtualObjectMethod",
  "CallNonvirtualVoidMethodA",
  "CallNonvirtualBooleanMethodA",
  "CallNonvirtualByteMethodA",
  "CallNonvirtualCharMethodA",
  "CallNonvirtualShortMethodA",
  "CallNonvirtualIntMethodA",
  "CallNonvirtualLongMethodA",
  "CallNonvirtualFloatMethodA",
  "CallNonvirtualDoubleMethodA",
  "CallNonvirtualObjectMethodA",
  "CallNonvirtualVoidMethodV",
  "CallNonvirtualBooleanMethodV",
  "CallNonvirtualByteMethodV",
  "CallNonvirtualCharMethodV",
  "CallNonvirtualShortMethodV",
  "CallNonvirtualIntMethodV",
  "CallNonvirtualLongMethodV",
  "CallNonvirtualFloatMethodV",
  "CallNonvirtualDoubleMethodV",
  "CallNonvirtualObjectMethodV",
  "CallStaticVoidMethod",
  "CallStaticBooleanMethod",
  "CallStaticByteMethod",
  "CallStaticCharMethod",
  "CallStaticShortMethod",
  "CallStaticIntMethod",
  "CallStaticLongMethod",
  "CallStaticFloatMethod",
  "CallStaticDoubleMethod",
  "CallStaticObjectMethod",
  "CallStaticVoidMethodA",
  "CallStaticBooleanMethodA",
  "CallStaticByteMethodA",
  "CallStaticCharMethodA",
  "CallStaticShortMethodA",
  "CallStaticIntMethodA",
  "CallStaticLongMethodA",
  "CallStaticFloatMethodA",
  "CallStaticDoubleMethodA",
  "CallStaticObjectMethodA",
  "CallStaticVoidMethodV",
  "CallStaticBooleanMethodV",
  "CallStaticByteMethodV",
  "CallStaticCharMethodV",
  "CallStaticShortMethodV",
  "CallStaticIntMethodV",
  "CallStaticLongMethodV",
  "CallStaticFloatMethodV",
  "CallStaticDoubleMethodV",
  "CallStaticObjectMethodV",

  "GetArrayLength",
  "NewBooleanArray",
  "NewByteArray",
  "NewCharArray",
  "NewShortArray",
  "NewIntArray",
  "NewLongArray",
  "NewFloatArray",
  "NewDoubleArray",
  "NewObjectArray",
  "GetObjectArrayElement",
  "SetObjectArrayElement",
  "GetBooleanArrayElements",
  "GetByteArrayElements",
  "GetCharArrayElements",
  "GetShortArrayElements",
  "GetIntArrayElements",
  "GetLongArrayElements",
  "GetFloatArrayElements",
  "GetDoubleArrayElements",
  "ReleaseBooleanArrayElements",
  "ReleaseByteArrayElements",
  "ReleaseCharArrayElements",
  "ReleaseShortArrayElements",
  "ReleaseIntArrayElements",
  "ReleaseLongArrayElements",
  "ReleaseFloatArrayElements",
  "ReleaseDoubleArrayElements",
  "GetBooleanArrayRegion",
  "GetByteArrayRegion",
  "GetCharArrayRegion",
  "GetShortArrayRegion",
  "GetIntArrayRegion",
  "GetLongArrayRegion",
  "GetFloatArrayRegion",
  "GetDoubleArrayRegion",
  "SetBooleanArrayRegion",
  "SetByteArrayRegion",
  "SetCharArrayRegion",
  "SetShortArrayRegion",
  "SetIntArrayRegion",
  "SetLongArrayRegion",
  "SetFloatArrayRegion",
  "SetDoubleArrayRegion",

  "SetStaticBooleanField",
  "SetStaticByteField",
  "SetStaticCharField",
  "SetStaticShortField",
  "SetStaticIntField",
  "SetStaticLongField",
  "SetStaticFloatField",
  "SetStaticDoubleField",
  "SetStaticObjectField",
  "SetBooleanField",
  "SetByteField",
  "SetCharField",
  "SetShortField",
  "SetIntField",
  "SetLongField",
  "SetFloatField",
  "SetDoubleField",
  "SetObjectField",

  "NewGlobalRef",
  "NewLocalRef",
  "NewWeakGlobalRef"
)
// endregion

/**
 * Converts this [OCCallExpression] to a [JniCall] iff this a call expression of a recognized JNI function.
 *
 * This function returns `null` to indicate non-conversion.
 *
 * This function is cached to speed up future accesses.
 */
fun OCCallExpression.toJniCall(): JniCall? = runReadAction {
  (firstChild as? OCQualifiedExpression)?.also {
    // The text compared is the member name after the qualifier, e.g. FindClass in
    // env->FindClass(...). A null text fails the set test below and gives null.
    val qualifierReference = it.identifyingElement?.text
    // This name check runs outside the cache, so calls to any other function, and callees that are
    // not qualified, return null without a cache lookup. The return leaves the whole read action,
    // not just the also block.
    if (qualifierReference !in recognizedJniFunctions) return@runReadAction null
  } ?: return@runReadAction null
  // Invalid PSI elements are rejected before the cache is consulted, so no value is computed or
  // stored for them.
  if (!isValid) return@runReadAction null
  // The value is cached on this call expression under the shared key. The lambda runs only when no
  // usable cached result exists, so everything below must be worked out from this element's PSI
  // alone.
  CachedValuesManager.getCachedValue(this, JNI_CALL_KEY.asJniFeatureKey()) {
    createCacheResult(JNI_CALL_KEY.asJniFeatureKey()) res@{
      // Read again inside the lambda because the lambda may run on a later recomputation, after
      // the outer check. A callee that is not qualified is then treated as not a JNI call.
      val firstChild = firstChild as? OCQualifiedExpression ?: return@res null
      // Resolved type of the receiver expression, such as env. A type that does not resolve gives
      // null, and so no JniCall.
      val qualifierRealType = firstChild.qualifier.resolvedType.resolveRealTypeName() ?: return@res null
      // Token between receiver and member, compared below against the arrow and the dot.
      val qualifyingTokenKind = firstChild.qualifyingTokenKind.name
      val qualifierArgs: List<OCExpression>
      // The accepted receiver types depend on the file's language, because the C++ and C branches
      // test different type names.
      if (containingOCFile.isCpp) {
        // A star-prefixed type must use the arrow and a plain type must use the dot. A mismatch,
        // such as a pointer with a dot, gives null.
        if (qualifierRealType == "*_JNIEnv" && qualifyingTokenKind == "->" ||
            qualifierRealType == "_JNIEnv" && qualifyingTokenKind == ".") {
          // C++ member calls take no explicit environment argument, so all arguments are kept and
          // index 0 is the first real JNI argument.
          qualifierArgs = arguments
        }
        else {
          return@res null
        }
      }
      else {
        // C receivers must name the function-table type, with the same arrow and dot pairing as in
        // C++.
        if (qualifierRealType == "*JNINativeInterface" && qualifyingTokenKind == "->" ||
            qualifierRealType == "JNINativeInterface" && qualifyingTokenKind == ".") {
          // C calls pass the environment as the first argument, e.g. (*env)->FindClass(env, name).
          // An empty list cannot hold it, so such a call is rejected here.
          if (arguments.isEmpty()) return@res null
          // Dropping the environment argument lines the indexes up with the C++ branch. For
          // (*env)->GetFieldID(env, cls, name, sig), qualifierArgs becomes [cls, name, sig].
          qualifierArgs = arguments.drop(1)
        }
        else {
          return@res null
        }
      }
      // Branches index qualifierArgs without length checks. The catches below turn argument lists
      // that are too short, as in code still being typed, into null.
      try {
        val qualifierReference = firstChild.identifyingElement?.text
        // Each branch picks a model class by name. Within a group the primitive type comes from
        // the name, while Object variants pass null for it. The trailing A or V string marks the
        // jvalue-array and va_list argument forms, and the plain forms leave it out.
        return@res when (qualifierReference) {
          // Array operations
          "NewDoubleArray", "NewByteArray", "NewShortArray", "NewIntArray", "NewLongArray", "NewFloatArray",
          "NewBooleanArray", "NewCharArray" -> {
            // No argument is passed here, only the element type, e.g. NewIntArray gives INT_TYPE.
            NewPrimitiveArrayCall(this, qualifierReference.extractPrimitiveType(prefix = "New", suffix = "Array"))
          }

          "SetLongArrayRegion", "SetShortArrayRegion", "SetFloatArrayRegion", "SetIntArrayRegion", "SetDoubleArrayRegion",
          "SetByteArrayRegion", "SetBooleanArrayRegion", "SetCharArrayRegion" -> {
            val primitiveType = qualifierReference.extractPrimitiveType(prefix = "Set", suffix = "ArrayRegion")
            // Only the array argument is passed. first() throws NoSuchElementException on an empty
            // list, which is caught below.
            SetPrimitiveArrayRegionCall(this, qualifierArgs.first(), primitiveType)
          }

          "CallStaticVoidMethodA", "CallStaticBooleanMethodA", "CallStaticLongMethodA", "CallStaticDoubleMethodA",
          "CallStaticIntMethodA", "CallStaticShortMethodA", "CallStaticFloatMethodA", "CallStaticByteMethodA",
          "CallStaticCharMethodA" -> {
            // Argument 0 is the class, 1 is the method ID and the rest are the call's own
            // arguments; true marks the static form. For CallStaticIntMethodA, removing CallStatic
            // and MethodA leaves Int.
            CallMethodCall(
              this,
              qualifierArgs[0],
              qualifierArgs[1],
              qualifierArgs.drop(2),
              qualifierReference.extractPrimitiveType(prefix = "CallStatic", suffix = "MethodA"),
              true,
              "A"
            )
          }

          "CallStaticVoidMethodV", "CallStaticBooleanMethodV", "CallStaticLongMethodV", "CallStaticDoubleMethodV",
          "CallStaticIntMethodV", "CallStaticShortMethodV", "CallStaticFloatMethodV", "CallStaticByteMethodV",
          "CallStaticCharMethodV" -> {
            // Same argument split as the A form. The name is stripped of CallStatic and MethodV,
            // e.g. CallStaticVoidMethodV gives VOID_TYPE.
            CallMethodCall(
              this,
              qualifierArgs[0],
              qualifierArgs[1],
              qualifierArgs.drop(2),
              qualifierReference.extractPrimitiveType(prefix = "CallStatic", suffix = "MethodV"),
              true,
              "V"
            )
          }

          "CallShortMethod", "CallIntMethod", "CallVoidMethod", "CallLongMethod", "CallFloatMethod", "CallByteMethod",
          "CallCharMethod", "CallDoubleMethod", "CallBooleanMethod" -> {
            // Instance form, so false marks it as not static. Only the suffix Method is removed
            // here, which is why each A and V group has its own branch with a matching suffix.
            CallMethodCall(
              this,
              qualifierArgs[0],
              qualifierArgs[1],
              qualifierArgs.drop(2),
              qualifierReference.extractPrimitiveType(prefix = "Call", suffix = "Method"),
              false
            )
          }

          "GetBooleanArrayElements", "GetLongArrayElements", "GetByteArrayElements", "GetShortArrayElements",
          "GetCharArrayElements", "GetFloatArrayElements", "GetIntArrayElements", "GetDoubleArrayElements" -> {
            // Only the array argument is kept, e.g. GetIntArrayElements gives INT_TYPE.
            GetArrayElementsCall(this, qualifierArgs.first(), qualifierReference.extractPrimitiveType(prefix = "Get", suffix = "ArrayElements"))
          }

          "GetByteField", "GetFloatField", "GetBooleanField", "GetIntField", "GetLongField", "GetDoubleField",
          "GetCharField", "GetShortField" -> {
            // Argument 0 is the object and 1 is the field ID; false marks instance access.
            GetFieldCall(this, qualifierArgs[0], qualifierArgs[1], qualifierReference.extractPrimitiveType(prefix = "Get", suffix = "Field"), false)
          }

          "CallByteMethodA", "CallIntMethodA", "CallShortMethodA", "CallBooleanMethodA", "CallFloatMethodA", "CallVoidMethodA", "CallDoubleMethodA",
          "CallCharMethodA", "CallLongMethodA" -> {
            // Instance A form, with the same argument split as the static branches and false for
            // not static.
            CallMethodCall(
              this,
              qualifierArgs[0],
              qualifierArgs[1],
              qualifierArgs.drop(2),
              qualifierReference.extractPrimitiveType(prefix = "Call", suffix = "MethodA"),
              false,
              "A"
            )
          }

          "CallByteMethodV", "CallIntMethodV", "CallShortMethodV", "CallBooleanMethodV", "CallFloatMethodV", "CallVoidMethodV", "CallDoubleMethodV",
          "CallCharMethodV", "CallLongMethodV" -> {
            // Instance V form, with the same split as the A form above.
            CallMethodCall(
              this,
              qualifierArgs[0],
              qualifierArgs[1],
              qualifierArgs.drop(2),
              qualifierReference.extractPrimitiveType(prefix = "Call", suffix = "MethodV"),
              false,
              "V"
            )
          }

          "CallNonvirtualShortMethodA", "CallNonvirtualFloatMethodA", "CallNonvirtualLongMethodA", "CallNonvirtualCharMethodA",
          "CallNonvirtualByteMethodA", "CallNonvirtualDoubleMethodA", "CallNonvirtualIntMethodA", "CallNonvirtualBooleanMethodA",
          "CallNonvirtualVoidMethodA" -> {
            // Nonvirtual calls carry object, class and method ID before the call's own arguments,
            // so three fixed arguments are taken and the rest start at index 3.
            CallNonvirtualMethodCall(
              this,
              qualifierArgs[0],
              qualifierArgs[1],
              qualifierArgs[2],
              qualifierArgs.drop(3),
              qualifierReference.extractPrimitiveType(prefix = "CallNonvirtual", suffix = "MethodA"),
              "A"
            )
          }

          "CallNonvirtualShortMethodV", "CallNonvirtualFloatMethodV", "CallNonvirtualLongMethodV", "CallNonvirtualCharMethodV",
          "CallNonvirtualByteMethodV", "CallNonvirtualDoubleMethodV", "CallNonvirtualIntMethodV", "CallNonvirtualBooleanMethodV",
          "CallNonvirtualVoidMethodV" -> {
            // Same layout as the nonvirtual A branch, with V marking the va_list form.
            CallNonvirtualMethodCall(
              this,
              qualifierArgs[0],
              qualifierArgs[1],
              qualifierArgs[2],
              qualifierArgs.drop(3),
              qualifierReference.extractPrimitiveType(prefix = "CallNonvirtual", suffix = "MethodV"),
              "V"
            )
          }

          "ReleaseLongArrayElements", "ReleaseByteArrayElements", "ReleaseShortArrayElements", "ReleaseCharArrayElements",
          "ReleaseIntArrayElements", "ReleaseBooleanArrayElements", "ReleaseFloatArrayElements", "ReleaseDoubleArrayElements" -> {
            // Only the array argument is kept. Here the prefix Release and the suffix
            // ArrayElements are passed by position.
            ReleasePrimitiveArrayElementsCall(this, qualifierArgs.first(), qualifierReference.extractPrimitiveType("Release", "ArrayElements"))
          }

          "GetStaticFloatField", "GetStaticLongField", "GetStaticDoubleField", "GetStaticBooleanField", "GetStaticShortField",
          "GetStaticCharField", "GetStaticByteField", "GetStaticIntField" -> {
            // For static field reads, argument 0 is the class rather than an object, and true
            // marks static.
            GetFieldCall(this, qualifierArgs[0], qualifierArgs[1], qualifierReference.extractPrimitiveType(prefix = "GetStatic", suffix = "Field"), true)
          }

          "SetStaticByteField", "SetStaticBooleanField", "SetStaticShortField", "SetStaticDoubleField", "SetStaticLongField",
          "SetStaticIntField", "SetStaticCharField", "SetStaticFloatField" -> {
            // Field writes take three fixed arguments: class or object, field ID and the new
            // value. A call with only two of them throws IndexOutOfBoundsException and so gives
            // null.
            SetFieldCall(
              this,
              qualifierArgs[0],
              qualifierArgs[1],
              qualifierArgs[2],
              qualifierReference.extractPrimitiveType(prefix = "SetStatic", suffix = "Field"),
              true
            )
          }

          "SetShortField", "SetCharField", "SetDoubleField", "SetByteField", "SetIntField", "SetFloatField", "SetLongField", "SetBooleanField" -> {
            // Instance version of the field write above, with false for not static.
            SetFieldCall(this, qualifierArgs[0], qualifierArgs[1], qualifierArgs[2], qualifierReference.extractPrimitiveType("Set", "Field"), false)
          }

          "CallNonvirtualByteMethod", "CallNonvirtualCharMethod", "CallNonvirtualIntMethod", "CallNonvirtualDoubleMethod",
          "CallNonvirtualShortMethod", "CallNonvirtualFloatMethod", "CallNonvirtualLongMethod", "CallNonvirtualVoidMethod",
          "CallNonvirtualBooleanMethod" -> {
            // The plain nonvirtual form passes no A or V string.
            CallNonvirtualMethodCall(
              this,
              qualifierArgs[0],
              qualifierArgs[1],
              qualifierArgs[2],
              qualifierArgs.drop(3),
              qualifierReference.extractPrimitiveType(prefix = "CallNonvirtual", suffix = "Method")
            )
          }

          "CallStaticBooleanMethod", "CallStaticIntMethod", "CallStaticShortMethod", "CallStaticVoidMethod", "CallStaticLongMethod",
          "CallStaticDoubleMethod", "CallStaticFloatMethod", "CallStaticByteMethod", "CallStaticCharMethod" -> {
            // Static plain form, e.g. CallStaticLongMethod with CallStatic and Method removed
            // gives Long.
            CallMethodCall(
              this,
              qualifierArgs[0],
              qualifierArgs[1],
              qualifierArgs.drop(2),
              qualifierReference.extractPrimitiveType(prefix = "CallStatic", suffix = "Method"),
              true
            )
          }

          "GetBooleanArrayRegion", "GetShortArrayRegion", "GetIntArrayRegion", "GetByteArrayRegion", "GetCharArrayRegion", "GetFloatArrayRegion",
          "GetLongArrayRegion", "GetDoubleArrayRegion" -> {
            // Only the array argument is kept, as for the other region calls.
            GetPrimitiveArrayRegionCall(this, qualifierArgs.first(), qualifierReference.extractPrimitiveType(prefix = "Get", suffix = "ArrayRegion"))
          }
          "NewObjectArray" -> {
            // Index 0, the length in JNI's NewObjectArray signature, is skipped. The element class
            // and the initial element are passed, so at least three arguments are needed.
            NewObjectArrayCall(this, qualifierArgs[1], qualifierArgs[2])
          }
          "CallStaticObjectMethod" -> {
            // Object-returning calls have no primitive type, so null takes its place.
            CallMethodCall(this, qualifierArgs[0], qualifierArgs[1], qualifierArgs.drop(2), null, true)
          }
          "CallStaticObjectMethodA" -> {
            CallMethodCall(this, qualifierArgs[0], qualifierArgs[1], qualifierArgs.drop(2), null, true, "A")
          }
          "CallStaticObjectMethodV" -> {
            CallMethodCall(this, qualifierArgs[0], qualifierArgs[1], qualifierArgs.drop(2), null, true, "V")
          }
          "CallNonvirtualObjectMethod" -> {
            CallNonvirtualMethodCall(this, qualifierArgs[0], qualifierArgs[1], qualifierArgs[2], qualifierArgs.drop(3), null)
          }
          "CallObjectMethod" -> {
            CallMethodCall(this, qualifierArgs[0], qualifierArgs[1], qualifierArgs.drop(2), null, false)
          }
          "CallNonvirtualObjectMethodA" -> {
            CallNonvirtualMethodCall(this, qualifierArgs[0], qualifierArgs[1], qualifierArgs[2], qualifierArgs.drop(3), null, "A")
          }
          "CallNonvirtualObjectMethodV" -> {
            CallNonvirtualMethodCall(this, qualifierArgs[0], qualifierArgs[1], qualifierArgs[2], qualifierArgs.drop(3), null, "V")
          }
          "GetFieldID" -> {
            // Only the class argument is required. Name and signature use getOrNull, so a call
            // still being typed gives a GetFieldIdCall with nulls instead of no result.
            GetFieldIdCall(this, qualifierArgs[0], qualifierArgs.getOrNull(1), qualifierArgs.getOrNull(2), false)
          }
          "SetObjectArrayElement" -> {
            // Index 1, the element index in JNI's SetObjectArrayElement signature, is skipped; the
            // array and the stored value are passed.
            SetObjectArrayElementCall(this, qualifierArgs[0], qualifierArgs[2])
          }
          "SetStaticObjectField" -> {
            // Object field writes pass null for the primitive type, like the Object method calls.
            SetFieldCall(this, qualifierArgs[0], qualifierArgs[1], qualifierArgs[2], null, true)
          }
          "SetObjectField" -> {
            SetFieldCall(this, qualifierArgs[0], qualifierArgs[1], qualifierArgs[2], null, false)
          }
          "CallObjectMethodA" -> {
            CallMethodCall(this, qualifierArgs[0], qualifierArgs[1], qualifierArgs.drop(2), null, false, "A")
          }
          "CallObjectMethodV" -> {
            CallMethodCall(this, qualifierArgs[0], qualifierArgs[1], qualifierArgs.drop(2), null, false, "V")
          }
          "GetStaticObjectField" -> {
            GetFieldCall(this, qualifierArgs[0], qualifierArgs[1], null, true)
          }
          "NewLocalRef" -> {
            // The two flags differ across the three reference calls: NewLocalRef passes false,
            // false; NewGlobalRef passes false, true; NewWeakGlobalRef passes true, true.
            NewRefCall(this, qualifierArgs[0], false, false)
          }
          "RegisterNatives" -> {
            // Argument 0 is the class and 1 is the method table. Any count argument after them is
            // neither passed nor required.
            RegisterNativesCall(this, qualifierArgs[0], qualifierArgs[1])
          }
          "NewGlobalRef" -> {
            NewRefCall(this, qualifierArgs[0], false, true)
          }
          "GetObjectArrayElement" -> {
            // Only the array is passed. The index argument is neither read nor required.
            GetObjectArrayElementCall(this, qualifierArgs[0])
          }
          "GetStaticMethodID" -> {
            // Static counterpart of GetMethodID, with the same optional name and signature.
            GetMethodIdCall(this, qualifierArgs[0], qualifierArgs.getOrNull(1), qualifierArgs.getOrNull(2), true)
          }
          "NewObjectA" -> {
            // NewObject forms mirror the method calls: class, constructor ID, then the remaining
            // arguments.
            NewObjectCall(this, qualifierArgs[0], qualifierArgs[1], qualifierArgs.drop(2), "A")
          }
          "NewObjectV" -> {
            NewObjectCall(this, qualifierArgs[0], qualifierArgs[1], qualifierArgs.drop(2), "V")
          }
          "NewObject" -> {
            NewObjectCall(this, qualifierArgs[0], qualifierArgs[1], qualifierArgs.drop(2))
          }
          "GetObjectClass" -> {
            // first() needs at least the object argument.
            GetObjectClassCall(this, qualifierArgs.first())
          }
          "GetObjectField" -> {
            GetFieldCall(this, qualifierArgs[0], qualifierArgs[1], null, false)
          }
          "NewWeakGlobalRef" -> {
            NewRefCall(this, qualifierArgs[0], true, true)
          }
          "GetStaticFieldID" -> {
            GetFieldIdCall(this, qualifierArgs[0], qualifierArgs.getOrNull(1), qualifierArgs.getOrNull(2), true)
          }
          "AllocObject" -> {
            // This branch and the next two keep only the single class or array argument, and fail
            // to null on an empty list.
            AllocObjectCall(this, qualifierArgs.first())
          }
          "GetSuperclass" -> {
            GetSuperclassCall(this, qualifierArgs.first())
          }
          "GetArrayLength" -> {
            GetArrayLengthCall(this, qualifierArgs.first())
          }
          "FindClass" -> {
            // firstOrNull lets even a FindClass with no arguments give a FindClassCall, unlike the
            // other single-argument branches, which use first().
            FindClassCall(this, qualifierArgs.firstOrNull())
          }
          "GetMethodID" -> {
            GetMethodIdCall(this, qualifierArgs[0], qualifierArgs.getOrNull(1), qualifierArgs.getOrNull(2), false)
          }
          else -> {
            // Any name without a branch of its own gives null.
            null
          }
        }
      } catch (e: IndexOutOfBoundsException) {
        // Too few arguments for an indexed access ends here as null, e.g. NewObjectArray with two
        // arguments reading index 2.
        return@res null
      } catch (noValue: NoSuchElementException) {
        // Raised by first() on an empty argument list, such as GetArrayLength in C++ with no
        // arguments.
        return@res null
      }
    }
  }
}

/**
 * Strips the fixed prefix and suffix and maps the middle to a primitive type constant, e.g.
 * SetFloatArrayRegion with Set and ArrayRegion leaves Float. Any other middle throws
 * IllegalArgumentException, which the catches above do not handle. Each call site passes only
 * names whose middle is one of these nine.
 */
private fun String.extractPrimitiveType(prefix: String, suffix: String) =
  when (this.removePrefix(prefix).removeSuffix(suffix)) {
    "Int" -> INT_TYPE
    "Byte" -> BYTE_TYPE
    "Char" -> CHAR_TYPE
    "Long" -> LONG_TYPE
    "Void" -> VOID_TYPE
    "Float" -> FLOAT_TYPE
    "Short" -> SHORT_TYPE
    "Boolean" -> BOOLEAN_TYPE
    "Double" -> DOUBLE_TYPE
    else -> throw IllegalArgumentException("Unexpected primitive type name $this.")
  }
