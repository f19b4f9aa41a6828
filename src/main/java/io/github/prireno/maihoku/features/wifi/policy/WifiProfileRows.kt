/*
 * Collects policy keys for profile rows, plus one key from all rows' merged types when their ids
 * agree.
 */
package io.github.prireno.maihoku.features.wifi.policy

internal object WifiProfileRows {
    fun canonicalKey(rows: List<WifiProfileIdentity>): String? {
        if (rows.isEmpty() || rows.map { it.id }.distinct().size != 1) return null
        val types = rows.flatMap { it.types }.distinct()
        // Null unless every row yields one key.
        return rows.map { it.key(types) }.distinct().singleOrNull()
    }

    fun keys(rows: List<WifiProfileIdentity>): Set<String> =
        rows.mapNotNull { it.key() }.toSet() + listOfNotNull(canonicalKey(rows))
}
