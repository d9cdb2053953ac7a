/*
 * Finds places where native code names a Java or Kotlin class, package, method, field or
 * backing-field property through JNI calls, and reports them as references to that element.
 * processQuery first checks registry flags, the calling thread and whether C++ support is
 * disabled. It then augments the effective search scope and dispatches on the element's type. For
 * each case it narrows the scope by the string literals the native side would contain, such as a
 * slash-separated class name or a method name and descriptor. It then hands that narrowed scope to
 * the matching searchReferencesIn helper together with the consumer.
 */
package com.android.tools.ndk.jni.reference

import com.android.tools.ndk.jni.model.FullyQualifiedClassName
import com.android.tools.ndk.jni.model.JvmFieldInfo
import com.android.tools.ndk.jni.model.JvmMethodInfo
import com.android.tools.ndk.jni.model.MethodInfo
import com.android.tools.ndk.jni.utils.containingJvmClass
import com.android.tools.ndk.jni.utils.jvmClass
import com.android.tools.ndk.jni.utils.hasBackingField
import com.android.tools.ndk.jni.utils.narrowDown
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.application.QueryExecutorBase
import com.intellij.openapi.util.registry.Registry
import com.intellij.psi.JavaPsiFacade
import com.intellij.psi.PsiClass
import com.intellij.psi.PsiField
import com.intellij.psi.PsiMethod
import com.intellij.psi.PsiPackage
import com.intellij.psi.PsiReference
import com.intellij.psi.search.GlobalSearchScope
import com.intellij.psi.search.searches.ReferencesSearch
import com.intellij.util.Processor
import com.jetbrains.cidr.lang.OCLanguage
import org.jetbrains.kotlin.asJava.elements.KtLightField
import org.jetbrains.kotlin.psi.KtClassOrObject
import org.jetbrains.kotlin.psi.KtProperty

/**
 * Passing true to QueryExecutorBase asks the platform to run processQuery inside a read action.
 */
class JniReferencesSearch : QueryExecutorBase<PsiReference, ReferencesSearch.SearchParameters>(true) {
    override fun processQuery(
        queryParameters: ReferencesSearch.SearchParameters,
        consumer: Processor<in PsiReference>
    ) {
        // Do not execute search unless it is enabled in the registry
        if (!Registry.`is`("com.android.tools.ndk.jni.enableJniReferenceSearch"))
            return

        // Skip searching on the EDT unless explicitly allowed
        if (ApplicationManager.getApplication().isDispatchThread && !Registry.`is`(allowJniReferenceSearchOnEdtRegistryKey))
            return

        // Bail out if our C++ support has been disabled explicitly.
        if (OCLanguage.LANGUAGE_SUPPORT_DISABLED.get(queryParameters.project, false))
            return

        val originalScope = queryParameters.effectiveSearchScope
        // The augmented scope is the base that every branch below narrows down.
        val augmentedScope = augmentScopeForSearch(queryParameters.project, originalScope)

        when (val element = queryParameters.elementToSearch) {
            is KtClassOrObject -> {
                // A Kotlin class is searched through its Java view, looked up by JVM class name in
                // project scope. If there is no JVM class or no PsiClass is found, nothing is
                // searched.
                val jvmClass = element.jvmClass?.java ?: return
                val pc = JavaPsiFacade.getInstance(element.project).findClass(jvmClass, GlobalSearchScope.projectScope(element.project))
                    ?: return

                val name = FullyQualifiedClassName.fromJavaClass(pc) ?: return
                // The scope is narrowed to files containing the class's JVM-form name, the string
                // a FindClass call would receive.
                searchReferencesInFindClassCalls(pc, consumer, augmentedScope.narrowDown(element.project, literals = listOf(name.jvm)))
            }
            is PsiClass -> {
                val name = FullyQualifiedClassName.fromJavaClass(element) ?: return
                searchReferencesInFindClassCalls(element, consumer, augmentedScope.narrowDown(element.project, literals = listOf(name.jvm)))
            }
            is PsiPackage -> {
                // Packages have no FullyQualifiedClassName, so the dotted name is converted
                // directly: "com.example" becomes "com/example".
                searchReferencesInFindClassCalls(element, consumer, augmentedScope.narrowDown(element.project, literals = listOf(element.qualifiedName.replace('.', '/'))))
            }
            is PsiMethod -> {
                // The safe cast returns null for any MethodInfo that is not a JvmMethodInfo, so
                // such methods are not searched.
                val methodInfo = MethodInfo.fromPsiElement(element, false) as? JvmMethodInfo ?: return
                val narrowedScope = augmentedScope.narrowDown(element.project, literals = listOf(methodInfo.methodName, methodInfo.methodType))

                // Both method searches share one scope narrowed by the method name and type
                // string.
                searchReferencesInGetMethodIdCalls(element, consumer, narrowedScope)
                searchReferencesInRegisterNativesCalls(element, consumer, narrowedScope)
            }
            is PsiField -> {
                val fieldInfo = JvmFieldInfo.fromPsiField(element) ?: return
                searchReferencesInGetFieldIdCalls(element, consumer, augmentedScope.narrowDown(element.project, literals = listOf(fieldInfo.fieldName, fieldInfo.fieldType.toJvmType())))
            }
            is KtProperty -> {
                // A property without a backing field has no JVM field that GetFieldID could name.
                if (!element.hasBackingField())
                    return

                val containingClassName = element.containingJvmClass?.java ?: return
                val pc = JavaPsiFacade.getInstance(element.project).findClass(containingClassName, GlobalSearchScope.projectScope(element.project))
                // The property is mapped to the light field whose kotlinOrigin is this property.
                // If the class or that field is missing, the search stops.
                val psiField = pc?.fields?.firstOrNull { (it as? KtLightField)?.kotlinOrigin == element } ?: return
                val fieldInfo = JvmFieldInfo.fromPsiField(psiField) ?: return
                searchReferencesInGetFieldIdCalls(psiField, consumer, augmentedScope.narrowDown(element.project, literals = listOf(fieldInfo.fieldName, fieldInfo.fieldType.toJvmType())))
            }
        }
    }
}
