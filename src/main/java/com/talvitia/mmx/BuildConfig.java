package com.talvitia.mmx;

public final class BuildConfig {
    public final static boolean DEBUG = false;
}
