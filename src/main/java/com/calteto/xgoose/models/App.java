/*
 * A serializable holder for one status string, which starts empty.
 */
package com.calteto.xgoose.models;

import java.io.Serializable;

public class App implements Serializable {

    public String status = "";
}
