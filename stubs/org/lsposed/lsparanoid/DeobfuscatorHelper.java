// Stand-in for LSParanoid's DeobfuscatorHelper (the library is not served). It decodes nothing:
// the translators' strings are hidden behind it and their pool is not in this source, so every
// lookup fails with a message that tells the caller why no translation comes back.
package org.lsposed.lsparanoid;

public final class DeobfuscatorHelper {
    private DeobfuscatorHelper() {
    }

    public static String getString(long id, String[] chunks) {
        throw new UnsupportedOperationException(
                "Hidden string " + id + " is unavailable: the string pool and its decoder are not part of this build");
    }
}
