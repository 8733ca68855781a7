/*
 * A menu row's text and icon resource id, read by both menu adapters.
 */
package com.app.commonlib.customer.model;

public class MenuItem {
    
    public int iconResId;
    public String text;
    
    public String getText(){
        return text;
    }
}
