package com.zaldevo.telecoms.shik

/**
 * Waits for a set of tasks: each enter is matched by one leave, which may come from any thread.
 * The notify block runs once, when no enter is left without its leave (at once if none is).
 */
class DispatchGroup {
    private var pending = 0
    private var block: (() -> Unit)? = null

    @Synchronized
    fun enter() {
        pending++
    }

    fun leave() {
        val ready = synchronized(this) {
            pending--
            if (pending == 0) block.also { block = null } else null
        }
        ready?.invoke()
    }

    fun notify(block: () -> Unit) {
        val now = synchronized(this) {
            if (pending == 0) true else {
                this.block = block
                false
            }
        }
        if (now) block()
    }
}
