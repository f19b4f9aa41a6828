package app.syvador.translator;

/** Holds the one BaiduTranslator, created on the first getInstance(). */
final class Holder {
    static final BaiduTranslator instance = new BaiduTranslator();

    private Holder() {
    }
}
