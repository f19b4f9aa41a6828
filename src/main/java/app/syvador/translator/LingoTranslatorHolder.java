package app.syvador.translator;

/** Holds the one LingoTranslator, created on the first getInstance(). */
final class LingoTranslatorHolder {
    static final LingoTranslator instance = new LingoTranslator();

    private LingoTranslatorHolder() {
    }
}
