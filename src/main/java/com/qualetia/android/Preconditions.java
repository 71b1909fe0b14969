/*
 * Throws a bare exception, with no message, when an argument or state check fails.
 */
package com.qualetia.android;

final class Preconditions {

    private Preconditions() {
        //private constructor to prevent instantiation; only static members
    }

    static void checkState(boolean expression) {
        if (!expression) {
            throw new IllegalStateException();
        }
    }

    static <T> T checkNotNull(T reference) {
        if (reference == null) {
            throw new NullPointerException();
        }
        // Returns its argument so that a check can sit inside an assignment.
        return reference;
    }
}
