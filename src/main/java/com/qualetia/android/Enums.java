/*
 * Looks up enum constants by name, giving null instead of an exception for unknown names.
 */
package com.qualetia.android;

final class Enums {

    private Enums() {
        //private constructor to prevent instantiation; only static members
    }

    /**
     * @return the constant of {@code enumClass} named {@code name}, or null if there is none.
     */
    static <T extends Enum<T>> T valueIfPresent(Class<T> enumClass, String name) {
        // The match is exact and case-sensitive, so a lowercase name returns null for an uppercase
        // constant.
        try {
            return Enum.valueOf(enumClass, name);
        } catch (IllegalArgumentException e) {
            return null;
        }
    }
}
