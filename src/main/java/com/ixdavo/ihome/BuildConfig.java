package com.ixdavo.ihome;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}
