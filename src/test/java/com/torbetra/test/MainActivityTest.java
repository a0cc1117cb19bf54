package com.torbetra.test;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import java.util.Collections;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private ActivityController<MainActivity> controller;
    private MainActivity activity;
    private LinearLayout root;
    private FrameLayout content;
    private ProgressBar progress;
    private TextView message;

    @Before public void start() {
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        root = (LinearLayout) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        progress = (ProgressBar) root.getChildAt(0);
        content = (FrameLayout) root.getChildAt(1);
        message = (TextView) content.getChildAt(content.getChildCount() - 1);
    }

    /** The visible window: the top one, just under the message overlay. */
    private WebView web() { return (WebView) content.getChildAt(content.getChildCount() - 2); }

    @Test public void startBuildsScreenAndOpensHome() {
        assertEquals(0xff111111, ((ColorDrawable) root.getBackground()).getColor());
        assertEquals(View.GONE, message.getVisibility());
        assertEquals(0xffffffff, ((ColorDrawable) content.getBackground()).getColor());
        assertEquals("https://app.portal.example", shadowOf(web()).getLastLoadedUrl());
        assertEquals(Collections.singletonMap("Cache-Control", "no-cache"), shadowOf(web()).getLastAdditionalHttpHeaders());
        assertTrue(shadowOf(web()).wasClearCacheCalled());
        controller.pause().stop().destroy();
        start();
        assertFalse(shadowOf(web()).wasClearCacheCalled());
    }
}
