package app.syvador.translator;

/**
 * The hidden string table that the other translators read. Its content is not part of this source
 * and is not recreated here, so it holds no strings.
 */
final class StringTable {
    static final String[] strings = new String[0];

    private StringTable() {
    }
}
