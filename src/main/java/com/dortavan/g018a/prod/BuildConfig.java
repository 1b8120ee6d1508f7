package com.dortavan.g018a.prod;

public final class BuildConfig {
    public static final boolean DEBUG = Boolean.parseBoolean("true");
}
