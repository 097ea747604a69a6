package it.braleren.glucowave;

public final class BuildConfig {
    public final static boolean DEBUG = false;
}
