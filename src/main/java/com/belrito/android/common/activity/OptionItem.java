/*
 * Immutable pair of a label and the int value it stands for, as listed by OptionAdapter.
 */
package com.belrito.android.common.activity;

/**
 * One entry of an option list: the text shown and the value it stands for.
 */
public class OptionItem {

    private final String label;
    private final int value;

    public OptionItem(String label, int value) {
        this.label = label;
        this.value = value;
    }

    public String getLabel() {
        return label;
    }

    public int getValue() {
        return value;
    }
}
