package com.android.tools.asfp.ninja

import java.util.concurrent.ConcurrentHashMap

class NinjaScope @JvmOverloads constructor(
    parent: NinjaScope? = null,
    // When non-null, the binding name this scope was forked on by
    // defineOrFork; that binding's rhs is evaluated against the parent.
    private val forkedName: String? = null,
) {
    /**
     * Volatile so a parent relinked on one thread is seen by resolves on other threads.
     */
    @Volatile var parent: NinjaScope? = parent
        internal set

    @Volatile internal var unlinkedChunkRoot: Boolean = false
    internal val raw: ConcurrentHashMap<String, String> = ConcurrentHashMap()
    internal val expanded: ConcurrentHashMap<String, String> = ConcurrentHashMap()
    internal val rules: ConcurrentHashMap<String, String> = ConcurrentHashMap()

    // String-interning pool: collapses recurring values into one shared
    // String instance per scope.
    internal val internPool: ConcurrentHashMap<String, String> = ConcurrentHashMap()

    // Memo from a command template to its expanded form.
    internal val commandMemo: ConcurrentHashMap<CommandTemplateKey, ExpandedCommand> = ConcurrentHashMap()

    // Returns the canonical pooled instance for `value`. Empty strings
    // short-circuit to a single shared "" to avoid polluting the pool.
    fun intern(value: String): String {
        if (value.isEmpty()) return ""
        // The get first skips a write on hits; if putIfAbsent loses a race it returns the winner,
        // so all callers share one instance.
        return internPool[value] ?: internPool.putIfAbsent(value, value) ?: value
    }

    // define binds `name` in this scope to `rawValue`. If this scope already
    // has a raw binding for `name`:
    //   1. Freeze every currently-bound raw name to its current expanded
    //      value, so later reads don't see the rebinding.
    //   2. Rebind raw[name] to the rhs evaluated now and cache it as the
    //      expanded value.
    fun define(name: String, rawValue: String) {
        // Freezing first makes frozen values win in resolve. So `x = $x -O2` over an old x expands
        // to "<old x> -O2" instead of recursing, and names that referenced $x keep the old value.
        if (raw.containsKey(name)) {
            freezeCurrentBindings()
            val evaluated = NinjaScopes.expand(rawValue, this, emptyMap())
            raw[name] = evaluated
            expanded[name] = evaluated
        } else {
            raw[name] = rawValue
        }
    }

    // defineOrFork binds `name` in this scope when free and returns `this`;
    // if occupied, opens a child scope with its parent set to THIS scope,
    // binds `name → rawValue` there, and returns it.
    fun defineOrFork(name: String, rawValue: String): NinjaScope {
        // putIfAbsent is atomic, so only one concurrent definer claims the name here; the others
        // fork.
        // A name bound in an ancestor is occupied too: binding it here would change what the
        // statements already parsed in this scope resolve it to.
        val inherited = generateSequence(parent) { it.parent }.any { it.raw.containsKey(name) }
        val prev = if (inherited) "" else raw.putIfAbsent(name, rawValue)
        if (prev == null) return this
        check(inherited || prev.isNotEmpty() || raw.containsKey(name))
        // putIfAbsent lost: open a sub-scope under `this` instead of
        // mutating the existing binding.
        return NinjaScope(parent = this, forkedName = name).also { forked ->
            forked.raw[name] = rawValue
        }
    }

    // putRuleCommand stores an unexpanded rule body on THIS scope's `rules`
    // map (no parent walk — rule definitions live where they're declared).
    fun putRuleCommand(ruleName: String, rawCommand: String) {
        rules[ruleName] = rawCommand
    }

    // getRuleCommand walks the parent chain to find a rule body. Returns the
    // un-expanded rule command.
    fun getRuleCommand(ruleName: String): String? {
        // The nearest scope wins, so a child's rule shadows a same-named ancestor rule.
        var s: NinjaScope? = this
        while (s != null) {
            val cmd = s.rules[ruleName]
            if (cmd != null) return cmd
            s = s.parent
        }
        return null
    }

    operator fun get(name: String): String = resolve(name)

    // Returns the variable's fully-expanded value, substituting any nested
    // $X references using scope resolution. Caches the result in the
    // expand-cache of the scope that owns the binding.
    internal fun resolve(name: String): String {
        var s: NinjaScope? = this
        while (s != null) {
            s.expanded[name]?.let { return it }
            s.raw[name]?.let { return s.evaluateRaw(name, it) }
            s = s.parent
        }
        // An unbound name expands to "" rather than failing.
        return ""
    }

    // evaluateRaw expands a raw binding's rhs with re-entrancy guarded per
    // (scope, name). When a scope's binding for `name` references `$name`,
    // the read forwards to the parent's binding rather than looping back
    // to this scope's own entry.
    private fun evaluateRaw(name: String, rawVal: String): String {
        // RESOLVING is per thread, so this only detects cycles in the current thread's own
        // recursion.
        val key = ResolvingKey(this, name)
        val active = RESOLVING.get()
        if (!active.add(key)) {
            // Re-entrant: this scope is already expanding `name`.
            // Forward to the parent so we pick up the ancestor's value
            // instead of looping. For a root scope (parent == null) the
            // variable is genuinely undefined; return "".
            return parent?.resolve(name) ?: ""
        }
        return try {
            // Scope to use for nested expansion: for a forked scope the
            // forkedName entry is skipped (we don't want to read the
            // child's own raw binding recursively), so use the parent.
            // For any other scope use `this`.
            val evalScope = if (name == forkedName) parent ?: return "" else this
            val evaluated = NinjaScopes.expandInternal(rawVal, evalScope, emptyMap())
            // Cached on the scope that owns the binding, because resolve calls this on that scope.
            expanded[name] = evaluated
            evaluated
        } finally {
            // The key is removed even if expansion throws, so the thread's set holds no stale
            // entries.
            active.remove(key)
        }
    }

    // expand substitutes ${name}/$name references in `rawValue` using this
    // scope's resolution (including parent chain).
    fun expand(rawValue: String): String = NinjaScopes.expand(rawValue, this, emptyMap())

    // expand variant: additionally consults localBindings before falling
    // through to scope resolution. The result is NOT cached.
    fun expand(rawValue: String, localBindings: Map<String, String>): String =
        NinjaScopes.expand(rawValue, this, localBindings)

    // Force-populates `expanded` for every raw binding not yet expanded.
    private fun freezeCurrentBindings() {
        // Keys are copied so the loop runs over a fixed set while expanded is being written.
        val keys = ArrayList(raw.keys)
        for (key in keys) {
            if (!expanded.containsKey(key)) {
                val rawVal = raw[key] ?: continue
                expanded[key] = NinjaScopes.expandInternal(rawVal, this, emptyMap())
            }
        }
    }

    /**
     * Clears only this scope; afterwards resolve falls through to the parents or returns "".
     */
    fun clearParseCaches() {
        raw.clear()
        expanded.clear()
        rules.clear()
        internPool.clear()
        commandMemo.clear()
    }
}
