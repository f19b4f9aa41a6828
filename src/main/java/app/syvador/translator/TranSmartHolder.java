package app.syvador.translator;

/** Holds the one TranSmartTranslator, created on the first getInstance(). */
final class TranSmartHolder {
    static final TranSmartTranslator instance = new TranSmartTranslator();

    private TranSmartHolder() {
    }
}
