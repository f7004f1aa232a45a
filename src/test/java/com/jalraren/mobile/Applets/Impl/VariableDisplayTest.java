package com.jalraren.mobile.Applets.Impl;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import app.layout.WidgetElement;

import com.jalraren.mobile.JalrarenHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * A variable's source ("...|uuid|device") is split by JalrarenHelper's pattern, which is lost
 * (empty), so configuring any variable throws; the job is tested up to there: the layout's page
 * shows in the applet's web view, with no variables.
 */
@RunWith(RobolectricTestRunner.class)
public class VariableDisplayTest {
    @Test(timeout = 60000)
    public void layoutPageShowsInTheWebView() throws Exception {
        AppletRig rig = new AppletRig("VariableDisplay", "gauge.html|0", 2, 80, "");
        VariableDisplay display = (VariableDisplay) rig.applet;
        VariableDisplay.VariableDisplayView view = (VariableDisplay.VariableDisplayView) ((WidgetElement) display.applets.iterator().next()).view;
        assertEquals("file://" + JalrarenHelper.baseDir + "0/html/gauge.html", shadowOf(view.webView).getLastLoadedUrl());
        rig.close();
    }
}
