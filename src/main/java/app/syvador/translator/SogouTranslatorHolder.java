package app.syvador.translator;

/** Holds the one SogouTranslator, created on the first getInstance(). */
final class SogouTranslatorHolder {
    static final SogouTranslator instance = new SogouTranslator();

    private SogouTranslatorHolder() {
    }
}
