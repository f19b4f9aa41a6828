package app.syvador.translator;

/** Holds the one YouDaoTranslator, created on the first getInstance(). */
final class YouDaoHolder {
    static final YouDaoTranslator instance = new YouDaoTranslator();

    private YouDaoHolder() {
    }
}
