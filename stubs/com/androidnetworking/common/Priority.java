/*
 * Stand-in for the Fast Android Networking library's request priority; the app only asks for HIGH.
 */
package com.androidnetworking.common;

public enum Priority {
    HIGH
}
