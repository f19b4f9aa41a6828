package io.github.prireno.maihoku.hook

/** One feature that the module installs into a host process. */
abstract class BaseHook {
    abstract val name: String

    abstract fun init(runtime: HookRuntime)
}
