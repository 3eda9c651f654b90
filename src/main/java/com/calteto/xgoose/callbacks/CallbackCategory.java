/*
 * Holds a category-list answer: a status string and the categories, both empty until filled.
 */
package com.calteto.xgoose.callbacks;

import com.calteto.xgoose.models.Category;

import java.util.ArrayList;

public class CallbackCategory {

    public String status = "";
    public ArrayList<Category> categories = new ArrayList<>();
}
