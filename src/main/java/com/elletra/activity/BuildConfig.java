package com.elletra.activity;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}
