package com.crashlytics.android;

/**
 * Stand-in for the crash reporter's kit: it does nothing.
 */
public class Crashlytics {
}
