/*
 * An empty class that declares no fields, constructors or methods.
 */
package com.jallenor.android.journalism.jitsi;

public class RediffJitsiActivity {}
