// Stand-in for the Adjust SDK v4 (com.adjust.sdk.LogLevel).
package com.adjust.sdk;

public enum LogLevel {
    /**
     * Only two levels; the real SDK has more.
     */
    DEBUG, INFO
}
