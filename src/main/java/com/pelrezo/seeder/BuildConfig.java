package com.pelrezo.seeder;

public final class BuildConfig {
    public final static boolean DEBUG = false;
}
