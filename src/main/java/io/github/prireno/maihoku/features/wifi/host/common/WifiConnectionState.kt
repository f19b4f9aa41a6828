/*
 * Keeps each owner's Controls in a synchronized WeakHashMap, so an entry is dropped once its owner
 * is garbage collected.
 */
package io.github.prireno.maihoku.features.wifi.host.common

import java.util.WeakHashMap

internal object WifiConnectionState {
    private val controls = WeakHashMap<Any, Controls>()

    @Synchronized fun contains(owner: Any): Boolean = controls.containsKey(owner)

    @Synchronized fun get(owner: Any): Controls? = controls[owner]

    @Synchronized fun put(owner: Any, state: Controls) {
        controls[owner] = state
    }
}
