/*
 * Matches submitted profiles by key and an optional id, and computes policy keys that are no
 * longer used.
 */
package io.github.prireno.maihoku.features.wifi.policy

internal object WifiPolicySubmissionMatch {
    /**
     * A negative id on either side skips the id check.
     */
    fun matches(expectedKey: String?, actualKey: String?, expectedId: Int, actualId: Int): Boolean =
        expectedKey != null && actualKey != null && expectedKey == actualKey &&
            (expectedId < 0 || actualId < 0 || expectedId == actualId)

    fun obsoleteKeys(previous: Set<String>, retained: Set<String>, otherProfiles: Set<String>): Set<String> =
        previous - retained - otherProfiles
}
