/*
 * Holds one process-wide backtrack list by reference in a static field; it starts null, and
 * isEmpty treats null and empty alike.
 */
package com.norreza.melodigramandroid.model;

import java.util.ArrayList;

public class BackTrackList {
    private static ArrayList<BackTrackItem> mArrayList = null;

    public static void setList(ArrayList<BackTrackItem> list)
    {
        mArrayList = list;
    }
    public static ArrayList<BackTrackItem> getList()
    {
        return mArrayList;
    }
    public static boolean isEmpty()
    {
        return mArrayList == null || mArrayList.isEmpty();
    }
}
