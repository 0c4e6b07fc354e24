package kg.sn.mobile.core;

public final class R {
    private R() {}
}
