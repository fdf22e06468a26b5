/*
 * Declares an enum type that has no constants and no members.
 */
package com.norreza.melodigramandroid.enums;

public enum PreferencesConstants {
    ;
}
