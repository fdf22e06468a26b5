/*
 * Two time spans in milliseconds: one minute and two minutes.
 */
package com.norreza.melodigramandroid.enums;

public interface UtilConstants {

    int MINUTE = 60000;
    int TWO_MINUTES = 120000;

}
