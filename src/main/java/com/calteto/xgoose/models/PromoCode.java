/*
 * Holds one promo code with its day count, start and end date strings, and active and lifetime
 * flags.
 */
package com.calteto.xgoose.models;

import java.io.Serializable;

public class PromoCode implements Serializable {

    public String code = "";
    public int days = 0;
    public String start_date = "";
    public String end_date = "";
    public boolean active = true;
    public boolean lifetime = false;
}
