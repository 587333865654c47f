package com.um.walking.service;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}
