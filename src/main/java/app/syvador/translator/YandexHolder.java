package app.syvador.translator;

/** Holds the one YandexTranslator, created on the first getInstance(). */
final class YandexHolder {
    static final YandexTranslator instance = new YandexTranslator();

    private YandexHolder() {
    }
}
