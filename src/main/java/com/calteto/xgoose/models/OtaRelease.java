/*
 * Describes one release: version code and name, changelog lines, custom HTML, a mandatory flag and
 * attached links.
 */
package com.calteto.xgoose.models;

import java.util.ArrayList;
import java.util.List;

public class OtaRelease {

    public int versionCode;

    public String versionName = "";

    public List<String> changelog = new ArrayList<>();

    public String customHtml = "";

    public boolean mandatory;

    public List<OtaLink> links = new ArrayList<>();
}
