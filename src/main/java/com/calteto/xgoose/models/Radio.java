/*
 * Describes one radio station as Serializable public fields, with every string starting empty so
 * an unset field reads as empty text.
 */
package com.calteto.xgoose.models;

import java.io.Serializable;

public class Radio implements Serializable {



    public int id;
    public String radio_id = "";
    public String radio_name ="";
    public String radio_image ="";
    public String radio_url ="";
    /**
     * Low and high quality stream URLs, each paired with a display name below.
     */
    public String radio_url_low ="";
    public String radio_url_high ="";
    public String radio_quality_low_name ="";
    public String radio_quality_high_name ="";
    public String radio_type = "";
    public String view_count = "";
    public String category_name ="";

}
