package go.global.gojni;

public final class R {

    private R() {
    }
}
