package com.android.tools.asfp.debug.dap.soong

import com.android.altlang.soong.psi.BlueprintExpr
import com.android.altlang.soong.psi.BlueprintFile
import com.android.altlang.soong.psi.BlueprintModuleDef
import com.android.altlang.soong.psi.ext.getValueExpr
import com.android.altlang.soong.psi.ext.list
import com.android.altlang.soong.psi.ext.string
import com.android.altlang.soong.psi.ext.workspaceRoot
import com.android.altlang.soong.psi.ext.findUpNotNull
import com.android.altlang.soong.psi.index.BlueprintModuleDefFieldIndexer
import com.intellij.openapi.project.DumbService
import com.intellij.openapi.vfs.VfsUtilCore
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.psi.PsiManager
import com.intellij.psi.util.PsiTreeUtil

/**
 * Resolves defaults rules.
 */
internal object BlueprintDefaults {
    private val ROOT_NAMESPACE: Namespace = Namespace("", emptyList())

    private const val DEFAULTS = "defaults"
    private const val DEFAULTS_RULE_TYPE_SUFFIX = "_defaults"
    private const val SOONG_NAMESPACE = "soong_namespace"
    private const val IMPORTS = "imports"
    private const val ANDROID_BP = "Android.bp"

    private const val MAX_DEFAULTS = 48

    /**
     * Returns [moduleDef] followed by its defaults rules in some deterministic order, recursively.
     *
     * A module may have many related defaults rules so this method returns a depth-first
     * traversal constructed by scanning the "defaults" property.
     *
     * Unqualified references only resolve among defaults rules declared in the referrer's Soong
     * namespace, the namespaces it imports, or the root namespace.
     *
     * Returns just [moduleDef] if the index is not ready yet.
     */
    fun chain(moduleDef: BlueprintModuleDef): List<BlueprintModuleDef> {
        // The index cannot be queried in dumb mode.
        if (DumbService.isDumb(moduleDef.project)) {
            return listOf(moduleDef)
        }

        // The cache lives for one chain call only.
        val namespaces = Namespaces()
        val result = mutableListOf<BlueprintModuleDef>()
        chainVisit(result, namespaces, mutableSetOf(moduleDef), moduleDef)
        return result
    }

    /**
     * Returns the value of [property] in [moduleDef] or in its defaults rules. First takes the
     * value in [moduleDef] if it exists, otherwise takes the value from its defaults rules in the
     * same order as [chain].
     */
    fun valueOf(moduleDef: BlueprintModuleDef, property: String): BlueprintExpr? =
        chain(moduleDef).firstNotNullOfOrNull { it.map.getValueExpr(property) }

    /**
     * Behaves like [valueOf] and if it finds a value returns the string of the value, otherwise
     * null.
     */
    fun stringOf(moduleDef: BlueprintModuleDef, property: String): String? =
        valueOf(moduleDef, property)?.string?.unquotedText?.takeIf { it.isNotBlank() }

    /**
     * Resolves a defaults rule [reference] from a given [referrer] module or fully qualified
     * variants like "//foo:bar".
     */
    private fun resolve(
        referrer: BlueprintModuleDef,
        reference: String,
        namespaces: Namespaces,
    ): List<BlueprintModuleDef> {
        // "//foo:bar" gives namespace "foo" and name "bar". A reference with "//" but no ':' is
        // looked up whole as an unqualified name.
        val qualifiedNamespace = reference.takeIf { it.startsWith("//") && ':' in it }
            ?.removePrefix("//")?.substringBefore(':')
        val name = if (qualifiedNamespace == null) reference else reference.substringAfter(':')

        val candidates = BlueprintModuleDefFieldIndexer.Util.getModuleDefByName(referrer.project, name)
            .mapNotNull {
                // Index hits are lifted to their enclosing module def. Several hits can share one
                // def, hence distinct below.
                it.findUpNotNull { e -> e as? BlueprintModuleDef }
            }
            .filter { it.moduleType.text.endsWith(DEFAULTS_RULE_TYPE_SUFFIX) }
            .distinct()

        // With zero or one candidate the namespace check is skipped, so a lone match resolves even
        // outside the visible namespaces.
        if (candidates.size <= 1) return candidates

        val visibleNamespaces = if (qualifiedNamespace != null) {
            listOf(qualifiedNamespace)
        } else {
            namespaces.of(referrer).let { listOf(it.path) + it.imports + ROOT_NAMESPACE.path }
        }
        // The first visible namespace with any match wins, in the order own, imports, root. Every
        // match within that namespace is returned.
        return visibleNamespaces
            .firstNotNullOfOrNull { namespace -> candidates.filter { namespaces.of(it).path == namespace }.takeIf { it.isNotEmpty() } }
            ?: emptyList()
    }

    /**
     * Returns the possibly relative names of defaults rules in the "defaults" property of
     * [moduleDef].
     */
    private fun defaultsOf(moduleDef: BlueprintModuleDef): List<String> = stringsOf(moduleDef, DEFAULTS)

    /**
     * Returns strings in [property] of [moduleDef].
     */
    private fun stringsOf(moduleDef: BlueprintModuleDef, property: String): List<String> =
        moduleDef.map.getValueExpr(property)?.list?.exprList
            ?.mapNotNull { it.string?.unquotedText?.takeIf { text -> text.isNotBlank() } }
            ?: emptyList()

    private fun chainVisit(
        chain: MutableList<BlueprintModuleDef>,
        namespaces: Namespaces,
        visited: MutableSet<BlueprintModuleDef>,
        def: BlueprintModuleDef,
    ) {
        // The def is added before its defaults (preorder). This is what lets valueOf prefer the
        // module, then each defaults rule and its own defaults before the next.
        chain.add(def)
        for (reference in defaultsOf(def)) {
            for (defaults in resolve(def, reference, namespaces)) {
                // visited starts with moduleDef, so this admits at most 48 defaults rules beyond
                // it. It also stops cycles, and a rule reached twice is kept only at its first
                // position.
                if (visited.size <= MAX_DEFAULTS && visited.add(defaults)) {
                    chainVisit(chain, namespaces, visited, defaults)
                }
            }
        }
    }

    private class Namespace(val path: String, val imports: List<String>)

    /**
     * Soong namespaces cached per directory, as used by defaults rules. Namespaces are visible
     * downward in the file hierarchy.
     */
    private class Namespaces {
        private val byDirectory = HashMap<VirtualFile, Namespace>()

        fun of(moduleDef: BlueprintModuleDef): Namespace {
            val file = (moduleDef.containingFile?.originalFile as? BlueprintFile) ?: return ROOT_NAMESPACE
            val directory = file.virtualFile?.parent ?: return ROOT_NAMESPACE

            val root = file.workspaceRoot()
            val psiManager = PsiManager.getInstance(moduleDef.project)

            return of(directory, root, psiManager)
        }

        private fun of(directory: VirtualFile, root: VirtualFile?, psiManager: PsiManager): Namespace =
            byDirectory.getOrPut(directory) {
                // Directories without a soong_namespace inherit from their parent, stopping at the
                // workspace root. Every directory visited on the way is cached.
                declaredIn(directory, root, psiManager)
                    ?: directory.parent?.takeIf { directory != root }?.let { of(it, root, psiManager) }
                    ?: ROOT_NAMESPACE
            }

        private fun declaredIn(directory: VirtualFile, root: VirtualFile?, psiManager: PsiManager): Namespace? {
            val bpFile = directory.findChild(ANDROID_BP) ?: return null
            val blueprintFile = psiManager.findFile(bpFile) as? BlueprintFile ?: return null
            val namespace = PsiTreeUtil.findChildrenOfType(blueprintFile, BlueprintModuleDef::class.java)
                .firstOrNull { it.moduleType.text == SOONG_NAMESPACE }
                ?: return null
            return Namespace(
                path = root?.let { VfsUtilCore.getRelativePath(directory, it) } ?: directory.path,
                imports = stringsOf(namespace, IMPORTS),
            )
        }
    }
}
