/*
 * Holds a URL and its display title, both empty by default.
 */
package com.calteto.xgoose.models;

public class OtaLink {

    public String url = "";

    public String title = "";
}
