/*
 * Collects the LLDB debugger options as immutable values in one object: the phases, launch scopes,
 * category headings, cards offered only for some dialects or languages, and the card pool every
 * dialect receives. A command card joins a phase through its phaseKey, which reuses an LldbDap key
 * name from PHASES. A property card writes checkedValue to an LldbDap launch key. Some cards
 * restrict themselves with kinds, such as waitFor to ATTACH and the linker bypass to LAUNCH.
 * Attach scopes carry default arguments with `$PID` or `$PROCESS_NAME` placeholders, and the
 * endpoint scope's map is empty.
 */
package com.android.altlang.dap.lldbcards

import com.android.altlang.dap.core.adapter.DapAttachTargetKind
import com.android.altlang.dap.core.session.DapRequestKind
import com.android.altlang.dap.lldbdapkit.LldbDap
import com.android.altlang.dap.runkit.cards.DapCardCategory
import com.android.altlang.dap.runkit.cards.DapCardDescriptor
import com.android.altlang.dap.runkit.cards.DapCommandCard
import com.android.altlang.dap.runkit.cards.DapCommandPhase
import com.android.altlang.dap.runkit.cards.DapLaunchScope
import com.android.altlang.dap.runkit.cards.DapLaunchToken
import com.android.altlang.dap.runkit.cards.DapPropertyCard
import com.intellij.icons.AllIcons

/**
 * The LLDB card catalog. Providers pick and compose from these lists per dialect and
 * language, so a card is defined once here.
 */
object LldbCardCatalog {

    /** LLDB's command phases; each card's rendered commands run during its phase. */
    val PHASES: List<DapCommandPhase> = listOf(
        DapCommandPhase(
            LldbDap.Keys.INIT_COMMANDS.name,
            "Init commands",
            "LLDB commands run before the target is created."
        ),
        DapCommandPhase(
            LldbDap.Keys.PRE_RUN_COMMANDS.name,
            "Pre-run commands",
            "LLDB commands run after the target is created, before launch."
        ),
        DapCommandPhase(
            LldbDap.Keys.POST_RUN_COMMANDS.name,
            "Post-run commands",
            "LLDB commands run right after the process launches or attaches."
        ),
        DapCommandPhase(
            LldbDap.Keys.EXIT_COMMANDS.name,
            "Exit commands",
            "LLDB commands run when the debug session ends."
        )
    )

    // --- Launch scopes ---------------------------------------------------------------------------

    /** LLDB's launch scopes: launch, attach by process id or name, or connect to a debug server. */
    val SCOPES: List<DapLaunchScope> = listOf(
        DapLaunchScope(
            "launch",
            "Launch",
            "Path to the program to debug"
        ),
        DapLaunchScope(
            "attach.pid",
            "Attach to process",
            "Id of the process to attach to",
            false,
            linkedMapOf("pid" to "\$PID"),
            DapRequestKind.ATTACH,
            DapAttachTargetKind.PROCESS_ID
        ),
        DapLaunchScope(
            "attach.name",
            "Attach by name",
            "Executable name of the process to attach to",
            false,
            linkedMapOf("program" to "\$PROCESS_NAME"),
            DapRequestKind.ATTACH,
            DapAttachTargetKind.PROCESS_NAME
        ),
        DapLaunchScope(
            "attach.endpoint",
            "Connect to debug server",
            "lldb-server or debugserver as host:port, e.g. 192.168.1.20:1234",
            false,
            linkedMapOf(),
            DapRequestKind.ATTACH,
            DapAttachTargetKind.ENDPOINT
        )
    )

    // --- Categories --------------------------------------------------------------------------

    /** Card categories: the group headings the gallery clusters cards under. */
    val GENERAL = DapCardCategory("lldb.general", "General", AllIcons.General.Settings)
    /**
     * The categories are declared above every card that references them because object properties
     * initialize in source order. A card placed earlier would capture its category before it was
     * assigned. SYMBOLS heads the cards for symbol loading and debugger speed: the index cache,
     * on-demand loading, the JIT loader, bulk register reads, linker-stop bypass and the Rust
     * visualizers.
     */
    val SYMBOLS = DapCardCategory("lldb.symbols", "Symbols & performance", AllIcons.Nodes.PpLib)
    /**
     * PROCESS heads the cards that change how the debuggee runs or is attached: waiting for a
     * process, step-out, exec stops, executable install, SIGBUS and SIGSEGV passing, and the ASLR
     * property card.
     */
    val PROCESS = DapCardCategory("lldb.process", "Process control", AllIcons.Debugger.Threads)

    // --- Cards contributed only for some dialects or languages -----------------------------------

    val RUST_VISUALIZERS = DapCommandCard(
        "lldb.rustVisualizers",
        "With Rust visualizers",
        "Load the Rust toolchain's LLDB type visualizers so String, Vec, HashMap and friends render " +
            "structured values. Locates the scripts through `rustc --print sysroot` at launch.",
        category = SYMBOLS,
        command = "command script import '\$RUST_VISUALIZERS'",
        phaseKey = LldbDap.Keys.INIT_COMMANDS.name
    )

    /**
     * Supplies the value for the `$RUST_VISUALIZERS` placeholder in the RUST_VISUALIZERS command
     * card, matched by the token name. The resolve lambda defers RustVisualizers.primerScript()
     * until the token is resolved, so nothing runs when this object initializes. The card and the
     * token only work as a pair: LldbCardsProvider adds both under the same lldb-dap plus rust
     * condition, so the placeholder is never offered without a value.
     */
    val RUST_VISUALIZERS_TOKEN = DapLaunchToken(
        "RUST_VISUALIZERS",
        "Path of a generated LLDB script that loads the Rust toolchain's type visualizers; " +
            "needs `rustc` on PATH.",
        resolve = { RustVisualizers.primerScript() }
    )

    /**
     * The checked value runs opposite to the card title. Checking the card writes false to the
     * DISABLE_ASLR key, which leaves randomization on. Leaving it unchecked keeps lldb-dap's
     * default. LldbCardsProvider adds this card only for the lldb-dap dialect, not CodeLLDB.
     */
    val DONT_DISABLE_ASLR = DapPropertyCard(
        "lldb.dontDisableAslr",
        "Don't disable ASLR",
        "lldb-dap turns address-space layout randomization off by default so addresses repeat across runs; " +
            "this leaves it enabled.",
        category = PROCESS,
        key = LldbDap.Keys.DISABLE_ASLR.name,
        checkedValue = false
    )

    // --- Pick-and-compose inventory ------------------------------------------------------------

    /** The card pool shared by every LLDB dialect. */
    val SHARED_CARDS: List<DapCardDescriptor> = listOf(
        DapPropertyCard(
            "lldb.stopOnEntry",
            "Stop on entry",
            "Pause the program at the first instruction instead of running to the first breakpoint.",
            category = GENERAL,
            kinds = setOf(DapRequestKind.LAUNCH, DapRequestKind.ATTACH),
            key = LldbDap.Keys.STOP_ON_ENTRY.name,
            checkedValue = true
        ),
        DapPropertyCard(
            "lldb.waitFor",
            "Wait for process",
            "When attaching by name, wait for a matching process to start instead of failing if none is " +
                "running yet.",
            category = PROCESS,
            kinds = setOf(DapRequestKind.ATTACH),
            key = LldbDap.Keys.WAIT_FOR.name,
            checkedValue = true
        ),
        DapCommandCard(
            "lldb.autoConfirm",
            "Auto-confirm",
            "Answer yes to LLDB's interactive confirmation prompts automatically.",
            category = GENERAL,
            command = "settings set auto-confirm true",
            phaseKey = LldbDap.Keys.INIT_COMMANDS.name
        ),
        DapCommandCard(
            "lldb.dontUseDil",
            "Don't use DIL",
            "Disable LLDB's Data Inspection Language (DIL) parser, falling back to standard Clang expression " +
                "evaluation for variables and expressions.",
            category = GENERAL,
            command = "settings set target.experimental.use-DIL false",
            phaseKey = LldbDap.Keys.INIT_COMMANDS.name
        ),
        DapCommandCard(
            "lldb.cacheSymbols",
            "Cache symbols across sessions",
            "Persist LLDB's symbol index between debug sessions for faster startup on large binaries.",
            category = SYMBOLS,
            command = "settings set symbols.enable-lldb-index-cache true",
            phaseKey = LldbDap.Keys.INIT_COMMANDS.name
        ),
        DapCommandCard(
            "lldb.loadSymbolsOnDemand",
            "Load symbols on demand",
            "Defer loading debug info until it is needed, reducing startup time and memory.",
            category = SYMBOLS,
            command = "settings set symbols.load-on-demand true",
            phaseKey = LldbDap.Keys.INIT_COMMANDS.name
        ),
        DapCommandCard(
            "lldb.disableJitLoader",
            "Disable JIT loader",
            "Skip the GDB JIT-interface breakpoint, which costs a stop on every JIT-compiled region in " +
                "runtimes that emit it.",
            category = SYMBOLS,
            command = "settings set plugin.jit-loader.gdb.enable off",
            phaseKey = LldbDap.Keys.INIT_COMMANDS.name
        ),
        DapCommandCard(
            "lldb.useGPacket",
            "Read registers in bulk",
            "Fetch all general-purpose registers with one gdb-remote G packet per stop, halving round trips " +
                "to a remote debug server. On by default for x86 devices only: on arm64 devices it corrupts " +
                "backtraces.",
            category = SYMBOLS,
            command = "settings set plugin.process.gdb-remote.use-g-packet-for-reading true",
            phaseKey = LldbDap.Keys.INIT_COMMANDS.name
        ),
        DapCommandCard(
            "lldb.bypassLinkerStops",
            "Bypass per-library linker stops",
            "Load startup shared libraries in one batch at the program entry point instead of stopping in " +
                "the dynamic linker for every library. Remove to hit breakpoints in shared-library static " +
                "initializers that run before entry.",
            category = SYMBOLS,
            kinds = setOf(DapRequestKind.LAUNCH),
            command = "settings set target.object-map \"/system/bin/linker64\" \"/dev/null\" " +
                "\"/apex/com.android.runtime/bin/linker64\" \"/dev/null\" \"/system/bin/linker\" " +
                "\"/dev/null\" \"/apex/com.android.runtime/bin/linker\" \"/dev/null\"",
            phaseKey = LldbDap.Keys.INIT_COMMANDS.name
        ),
        DapCommandCard(
            "lldb.stepOutIntoNoDebug",
            "Fast step out",
            "Step out stops in the immediate caller even when it has no debug information, instead of " +
                "continuing to the first frame that does.",
            category = PROCESS,
            command = "settings set target.process.thread.step-out-avoid-nodebug false",
            phaseKey = LldbDap.Keys.PRE_RUN_COMMANDS.name
        ),
        DapCommandCard(
            "lldb.dontStopOnExec",
            "Don't stop on exec",
            "Keep running when the process calls exec, instead of stopping at the new image's entry.",
            category = PROCESS,
            command = "settings set target.process.stop-on-exec false",
            phaseKey = LldbDap.Keys.INIT_COMMANDS.name
        ),
        DapCommandCard(
            "lldb.dontInstallExecutable",
            "Don't install executable",
            "Stop LLDB from uploading the main executable to a remote platform before launch; the program " +
                "is already there.",
            category = PROCESS,
            command = "settings set target.auto-install-main-executable false",
            phaseKey = LldbDap.Keys.INIT_COMMANDS.name
        ),
        DapCommandCard(
            "lldb.passOnSigbus",
            "Pass SIGBUS to the program",
            "Deliver SIGBUS to the program without stopping, for runtimes that handle their own faults " +
                "(ART, the JVM, Go).",
            category = PROCESS,
            command = "process handle SIGBUS -n false -p true -s false",
            phaseKey = LldbDap.Keys.PRE_RUN_COMMANDS.name
        ),
        DapCommandCard(
            "lldb.passOnSigsegv",
            "Pass SIGSEGV to the program",
            "Deliver SIGSEGV to the program without stopping, for runtimes that handle their own faults " +
                "(ART, the JVM, Go).",
            category = PROCESS,
            command = "process handle SIGSEGV -n false -p true -s false",
            phaseKey = LldbDap.Keys.PRE_RUN_COMMANDS.name
        ),
        DapCommandCard(
            "lldb.formatJboolean",
            "Format JNI jboolean",
            "Show JNI jboolean values as true/false instead of 0/1 in the Variables view.",
            category = GENERAL,
            command = "type format add --format boolean jboolean",
            phaseKey = LldbDap.Keys.POST_RUN_COMMANDS.name
        )
    )
}
