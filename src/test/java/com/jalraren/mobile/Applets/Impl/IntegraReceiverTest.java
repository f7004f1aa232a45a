package com.jalraren.mobile.Applets.Impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import app.layout.WidgetElement;

import com.jalraren.mobile.MainActivity;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The IntegraReceiver applet as a layout makes it. No message of the receiver survives in the
 * code (nothing sends a command or parses a reply, and nothing posts its list and text tasks),
 * so the receiver here is only a socket that takes the connection.
 */
@RunWith(RobolectricTestRunner.class)
public class IntegraReceiverTest {
    MainActivity activity;

    @After
    public void stop() {
        if (activity != null) activity.stopAllThreads();
    }

    @Test(timeout = 120000)
    public void showsItsPageAndConnectsToTheReceiver() throws Exception {
        try (ServerSocket receiver = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"))) {
            receiver.setSoTimeout(20000);
            activity = AppletHost.start("<AXIUMDEVICE><ID>0</ID><NAME>Receiver</NAME><DEVICE>2</DEVICE><URL>http://127.0.0.1/</URL><PORT>"
                    + receiver.getLocalPort() + "</PORT></AXIUMDEVICE>",
                    "<LAYOUT><APPLET><ID>1</ID><APPLETCLASS>IntegraReceiver</APPLETCLASS><OPTIONAL_DATA>00FF00</OPTIONAL_DATA><DEVICE>0</DEVICE>"
                    + "<TEXT FONT_SIZE=\"14\"/></APPLET><PAGE><ID>1</ID><ZONE>0</ZONE><APPLET><ID>1</ID><EXTENDER>0</EXTENDER><LEFT>0</LEFT>"
                    + "<TOP>0</TOP><WIDTH>480</WIDTH><HEIGHT>400</HEIGHT></APPLET></PAGE></LAYOUT>");
            IntegraReceiver integra = AppletHost.applet(activity, IntegraReceiver.class);
            WidgetElement widget = integra.applets.iterator().next();
            // layer 0: the list and now-playing page with its status line and row icons
            IntegraReceiver.IntegraRow page = (IntegraReceiver.IntegraRow) widget.view;
            assertTrue(page.statusView != null && page.trackLayout != null);
            assertEquals(0xFF00FF00, integra.highlightColor);

            AppletHost.addController();
            try (Socket connection = receiver.accept()) {
                AppletHost.await(() -> integra.thread.connected);
            }
        }
    }
}
