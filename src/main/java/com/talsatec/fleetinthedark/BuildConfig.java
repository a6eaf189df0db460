package com.talsatec.fleetinthedark;

public final class BuildConfig {
    public final static boolean DEBUG = false;
}
