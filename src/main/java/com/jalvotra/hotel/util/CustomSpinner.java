package com.jalvotra.hotel.util;

/**
 * One entry of a spinner: an id, its code and the label that the spinner shows.
 */
public class CustomSpinner {

    public int id;
    public String code;
    public String label;

    public CustomSpinner(int id, String code, String label) {
        this.id = id;
        this.code = code;
        this.label = label;
    }

    @Override
    public String toString() {
        return label;
    }
}
