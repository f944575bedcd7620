/*
 * Holds six independent mutable string slots, each read and written only through its own getter
 * and setter; the slots are not checked or linked, and each stays null until it is set.
 */
package com.ralnevan.ww.android;

public final class StringHolder {
    private String sixth;

    private String fifth;

    private String fourth;

    private String third;

    private String second;

    private String first;

    /**
     * Getters and setters are final and do no checks or copying, so a null passed to a setter is
     * stored as is and returned later.
     */
    public final String getFirst() {
        return this.first;
    }

    public final String getThird() {
        return this.third;
    }

    public final String getFifth() {
        return this.fifth;
    }

    public final String getSixth() {
        return this.sixth;
    }
    
    public final void setFirst(String value) {
        this.first = value;
    }

    public final void setThird(String value) {
        this.third = value;
    }

    public final void setFifth(String value) {
        this.fifth = value;
    }

    public final void setSixth(String value) {
        this.sixth = value;
    }
    
    public final String getFourth() {
        return this.fourth;
    }
    
    public final void setFourth(String value) {
        this.fourth = value;
    }
    
    public final String getSecond() {
        return this.second;
    }
    
    public final void setSecond(String value) {
        this.second = value;
    }
}
