/*
 * A serializable category record: id, name, image and station count, all strings that start empty.
 */
package com.calteto.xgoose.models;

import java.io.Serializable;

public class Category implements Serializable {

    public String cid = "";
    public String category_name = "";
    public String category_image = "";
    public String radio_count = "";
}
