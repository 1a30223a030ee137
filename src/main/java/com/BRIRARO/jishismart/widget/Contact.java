/*
 * Holds a contact's ID, NPC number and passward as public fields.
 */
package com.BRIRARO.jishismart.widget;

public class Contact {
    public String contactId;
    public int NPC;
    public String passward;

}
