package eu.pellavio.sdk.demo;

public final class BuildConfig {
    public static boolean DEBUG;
}
