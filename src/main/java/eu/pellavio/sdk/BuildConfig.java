package eu.pellavio.sdk;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}
