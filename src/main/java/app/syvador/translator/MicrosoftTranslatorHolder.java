package app.syvador.translator;

/** Holds the one MicrosoftTranslator, created on the first getInstance(). */
final class MicrosoftTranslatorHolder {
    static final MicrosoftTranslator instance = new MicrosoftTranslator();

    private MicrosoftTranslatorHolder() {
    }
}
