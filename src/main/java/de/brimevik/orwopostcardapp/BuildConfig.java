package de.brimevik.orwopostcardapp;

/**
 * Build configuration flags.
 */
public final class BuildConfig {
    public static final boolean DEBUG = false;
}
