// Stand-in for the Crashlytics crash-reporting kit (not served): a kit that reports nothing.
package com.crashlytics.android;

public class Crashlytics {
}
