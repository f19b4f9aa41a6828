package app.syvador.translator;

/**
 * The hidden string pool that BaiduTranslator and BaseTranslator read. Its content is not part of
 * this source and is not recreated here, so it holds no strings.
 */
final class StringPool {
    static final String[] chunks = new String[0];

    private StringPool() {
    }
}
