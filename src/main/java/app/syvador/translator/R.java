package app.syvador.translator;

public final class R {
    private R() {
    }
}
