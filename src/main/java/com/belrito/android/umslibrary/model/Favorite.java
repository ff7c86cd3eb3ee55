/*
 * Mutable pair of contact id and sort position, with an empty constructor for decoding and a full
 * one for building favourites in code.
 */
package com.belrito.android.umslibrary.model;

/**
 * A favourite of the contact storage: the id of the contact and its place in the list.
 */
public class Favorite {
    private String id;
    /**
     * Boxed so a favourite can exist without a sort order; it stays null until set.
     */
    private Integer sortOrder;

    public Favorite() {
    }

    public Favorite(String id, Integer sortOrder) {
        this.id = id;
        this.sortOrder = sortOrder;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public Integer getSortOrder() {
        return sortOrder;
    }

    public void setSortOrder(Integer sortOrder) {
        this.sortOrder = sortOrder;
    }
}
