/*
 * Holds one backtrack record, mirroring the columns of the back_track_item table, plus two local
 * paths, a new flag and a view holder reference. Table and column names, the COLUMNS projection
 * and the id where-clause are static strings for database code to use. Items sort by placement
 * through compareTo, or by title through TitleComparator. The copy constructor and the full
 * constructor set only the eleven persisted fields, leaving local_picture, local_sound, is_new and
 * holder3 at their defaults.
 */
package com.norreza.melodigramandroid.model;

import com.norreza.melodigramandroid.adapter.ImageAdapter3;

import java.util.Comparator;

public class BackTrackItem implements Comparable<BackTrackItem>{

    public static final String TABLE_NAME = "back_track_item";

    // Table column names
    public static final String COLUMN_ID = "id";
    public static final String COLUMN_PLACEMENT = "placement";
    public static final String COLUMN_PICTURE = "picture";
    public static final String COLUMN_TITLE = "title";
    public static final String COLUMN_FILE_DATA = "file_data";
    public static final String COLUMN_CREATED = "created";
    public static final String COLUMN_STATUS = "status";
    public static final String COLUMN_CATEGORIES = "categories";
    public static final String COLUMN_LAST_EDIT = "last_edit";
    public static final String COLUMN_FILE_URL = "file_url";
    public static final String COLUMN_NEW_BACK = "new_backtrack";

    /**
     * The same eleven names, in the order of the full constructor's parameters, usable as a query
     * projection.
     */
    public static final String[] COLUMNS =
            {
                    COLUMN_ID,
                    COLUMN_PLACEMENT,
                    COLUMN_PICTURE,
                    COLUMN_TITLE,
                    COLUMN_FILE_DATA,
                    COLUMN_CREATED,
                    COLUMN_STATUS,
                    COLUMN_CATEGORIES,
                    COLUMN_LAST_EDIT,
                    COLUMN_FILE_URL,
                    COLUMN_NEW_BACK
            };

    /**
     * Selection with one placeholder, to be paired with the item's id as its argument.
     */
    public static String whereById  = COLUMN_ID + " = ?";
    public static String whereByIdAll = " * = *";

    /**
     * String fields start empty rather than null, so an item built with the no-arg constructor
     * returns empty strings from its getters.
     */
    private String id = "";
    private int placement = 0;
    private String picture = "";
    private String title = "";
    private String file_data = "";
    private String created = "";
    private String status = "";
    private String categories = "";
    private String last_edit = "";
    private String file_url = "";
    private String local_picture = "";
    private String local_sound = "";
    private int new_bactrack = 0;

    /**
     * Set only through setIs_new; neither constructor touches it, unlike new_bactrack, which maps
     * to the new_backtrack column.
     */
    private int is_new = 0;

    /**
     * Holder of the row view showing this item in ImageAdapter3; only set through setHolder3.
     */
    private ImageAdapter3.ViewHolder3 holder3;

    public int getIs_new() {
        return is_new;
    }

    public void setIs_new(int is_new) {
        this.is_new = is_new;
    }

    public ImageAdapter3.ViewHolder3 getHolder3() {
        return holder3;
    }

    /**
     * Copies the eleven persisted fields; local paths, is_new and holder3 keep their defaults in
     * the copy, so a copy is detached from any row view.
     */
    public BackTrackItem(BackTrackItem other)
    {
        this.id = other.getId();
        this.placement = other.getPlacement();
        this.picture = other.getPicture();
        this.title = other.getTitle();
        this.file_data = other.getFile_data();
        this.created = other.getCreated();
        this.status = other.getStatus();
        this.categories = other.getCategories();
        this.last_edit = other.getLast_edit();
        this.file_url = other.getFile_url();
        this.new_bactrack = other.getNew_bactrack();
    }

    public BackTrackItem(String id, int placement, String picture, String title,
                         String file_data, String created, String status, String categories,
                         String last_edit, String file_url, int new_bactrack)
    {
        // Every argument is stored as given, so a null string replaces the empty default.
        setId(id);
        setPlacement(placement);
        setPicture(picture);
        setTitle(title);
        setFile_data(file_data);
        setCreated(created);
        setStatus(status);
        setCategories(categories);
        setLast_edit(last_edit);
        setFile_url(file_url);
        setNew_bactrack(new_bactrack);
    }

    public BackTrackItem()
    {
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public int getPlacement() {
        return placement;
    }

    public void setPlacement(int placement) {
        this.placement = placement;
    }

    public String getPicture() {
        return picture;
    }

    public void setPicture(String picture) {
        this.picture = picture;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getFile_data() {
        return file_data;
    }

    public void setFile_data(String file_data) {
        this.file_data = file_data;
    }

    public String getCreated() {
        return created;
    }

    public void setCreated(String created) {
        this.created = created;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public String getCategories() {
        return categories;
    }

    public void setCategories(String categories) {
        this.categories = categories;
    }

    public String getLast_edit() {
        return last_edit;
    }

    public void setLast_edit(String last_edit) {
        this.last_edit = last_edit;
    }

    public String getFile_url() {
        return file_url;
    }

    public void setFile_url(String file_url) {
        this.file_url = file_url;
    }

    public String getLocal_picture() {
        return local_picture;
    }

    public void setLocal_picture(String local_picture) {
        this.local_picture = local_picture;
    }

    public String getLocal_sound() {
        return local_sound;
    }

    public void setLocal_sound(String local_sound) {
        this.local_sound = local_sound;
    }

    public void setHolder3(ImageAdapter3.ViewHolder3 holder) {
        this.holder3 = holder;
    }

    /**
     * Orders by String.compareTo, which compares character codes, so "Blues" comes before "Jazz"
     * and "Zed" comes before "apple".
     */
    public static Comparator<BackTrackItem> TitleComparator = new Comparator<BackTrackItem>() {

        @Override
        public int compare(BackTrackItem item1, BackTrackItem item2) {
            String title1 = item1.getTitle();
            String title2 = item2.getTitle();

            //ascending order
            return title1.compareTo(title2);
        }

    };

    /**
     * The natural order is ascending placement: placement 3 against 5 returns -2, so 3 comes
     * first, and equal placements return 0 regardless of title.
     */
    @Override
    public int compareTo(BackTrackItem another) {

        //ascending order
        return this.getPlacement() - another.getPlacement();
    }

    public int getNew_bactrack() {
        return new_bactrack;
    }

    public void setNew_bactrack(int new_bactrack) {
        this.new_bactrack = new_bactrack;
    }
}
