package com.norlavex.calleria;

public final class BuildConfig {
    public static final boolean DEBUG = true;
}
