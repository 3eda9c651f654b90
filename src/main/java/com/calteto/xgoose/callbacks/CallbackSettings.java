/*
 * Plain holder for a settings response: status, ads flag, and App, Settings and OtaRelease
 * objects, all defaulted.
 */
package com.calteto.xgoose.callbacks;

import com.calteto.xgoose.models.App;
import com.calteto.xgoose.models.OtaRelease;
import com.calteto.xgoose.models.Settings;

public class CallbackSettings {

    public String status = "";

    public boolean ads = false;

    public App app = null;

    public Settings settings = null;

    public OtaRelease ota = null;
}
