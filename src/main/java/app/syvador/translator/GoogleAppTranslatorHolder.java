package app.syvador.translator;

/** Holds the one GoogleAppTranslator, created on the first getInstance(). */
final class GoogleAppTranslatorHolder {
    static final GoogleAppTranslator instance = new GoogleAppTranslator();

    private GoogleAppTranslatorHolder() {
    }
}
