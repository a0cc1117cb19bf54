package com.torbetra.test;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.net.http.SslCertificate;
import android.net.http.SslError;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.ConsoleMessage;
import android.webkit.PermissionRequest;
import android.webkit.ServiceWorkerController;
import android.webkit.SslErrorHandler;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.window.OnBackInvokedDispatcher;
import com.android.internal.view.menu.MenuBuilder;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowToast;
import shadows.ShadowServiceWorkerController;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private static final String HOME = "https://app.portal.example";
    private ActivityController<MainActivity> controller;
    private MainActivity activity;
    private LinearLayout root;
    private FrameLayout content;
    private ProgressBar progress;
    private TextView menuButton, message;
    /** What the page's callbacks were answered with, in order; an answer of null is kept as null. */
    private final List<Uri[]> answers = new ArrayList<>();
    private final ValueCallback<Uri[]> callback = answers::add;

    @Before public void start() {
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        root = (LinearLayout) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        menuButton = (TextView) ((ViewGroup) root.getChildAt(0)).getChildAt(0);
        progress = (ProgressBar) root.getChildAt(1);
        content = (FrameLayout) root.getChildAt(2);
        message = (TextView) content.getChildAt(content.getChildCount() - 1);
    }

    /** The visible window: the top one, just under the message overlay. */
    private WebView web() { return (WebView) content.getChildAt(content.getChildCount() - 2); }
    private WebViewClient client() { return shadowOf(web()).getWebViewClient(); }
    private WebChromeClient chrome() { return shadowOf(web()).getWebChromeClient(); }
    private ShadowActivity shadow() { return shadowOf(activity); }
    private void idle() { shadowOf(Looper.getMainLooper()).idle(); }
    private void idle1200() { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1200)); }
    private static String toast() { return ShadowToast.getTextOfLatestToast(); }

    private static WebResourceRequest request(String method, String url, boolean mainFrame) {
        return new WebResourceRequest() {
            @Override public Uri getUrl() { return Uri.parse(url); }
            @Override public boolean isForMainFrame() { return mainFrame; }
            @Override public boolean isRedirect() { return false; }
            @Override public boolean hasGesture() { return false; }
            @Override public String getMethod() { return method; }
            @Override public Map<String, String> getRequestHeaders() { return Collections.emptyMap(); }
        };
    }

    /** Plays the page's window.open; returns what MainActivity answered. */
    private boolean openWindow() {
        Message result = Message.obtain(new Handler(Looper.getMainLooper()));
        result.obj = web().new WebViewTransport();
        return chrome().onCreateWindow(web(), false, true, result);
    }

    private void chooseFile() {
        chrome().onShowFileChooser(web(), callback, new WebChromeClient.FileChooserParams() {
            @Override public int getMode() { return MODE_OPEN; }
            @Override public String[] getAcceptTypes() { return new String[] {"image/*"}; }
            @Override public boolean isCaptureEnabled() { return false; }
            @Override public CharSequence getTitle() { return null; }
            @Override public String getFilenameHint() { return null; }
            @Override public Intent createIntent() { return new Intent(Intent.ACTION_GET_CONTENT).setType("image/*"); }
        });
    }

    private void noActivities() { shadowOf(activity.getApplication()).checkActivities(true); }

    private static WebResourceResponse status(int code) {
        return new WebResourceResponse("text/html", "UTF-8", code, "Status", Collections.emptyMap(), null);
    }

    @Test public void startBuildsScreenAndOpensHome() {
        assertEquals(0xff111111, ((ColorDrawable) root.getBackground()).getColor());
        assertEquals("菜单", menuButton.getText().toString());
        assertEquals(View.VISIBLE, progress.getVisibility());
        assertEquals(0xffffffff, ((ColorDrawable) content.getBackground()).getColor());
        assertEquals(View.GONE, message.getVisibility());
        assertEquals(HOME, shadowOf(web()).getLastLoadedUrl());
        assertEquals(Collections.singletonMap("Cache-Control", "no-cache"), shadowOf(web()).getLastAdditionalHttpHeaders());
        assertTrue(shadowOf(web()).wasClearCacheCalled());
        controller.pause().stop().destroy();
        start();
        assertFalse(shadowOf(web()).wasClearCacheCalled());
    }

    @Test public void bundledFilesAreServedFromAssets() throws Exception {
        assertBundled("application/javascript", "index-Bkr24RHY.js", client().shouldInterceptRequest(web(), request("GET", "https://static.service.example/assets/index-Bkr24RHY.js", false)));
        ShadowServiceWorkerController.Controller workers = (ShadowServiceWorkerController.Controller) ServiceWorkerController.getInstance();
        assertBundled("text/css", "index-CcqVEyle.css", workers.getServiceWorkerClient().shouldInterceptRequest(request("GET", "https://static.service.example:443/assets/index-CcqVEyle.css", false)));
    }

    private static void assertBundled(String type, String asset, WebResourceResponse answer) throws Exception {
        assertEquals(type, answer.getMimeType());
        assertEquals(200, answer.getStatusCode());
        assertEquals(Map.of("Cache-Control", "no-store", "Access-Control-Allow-Origin", "*"), answer.getResponseHeaders());
        assertArrayEquals(Files.readAllBytes(Paths.get("assets", asset)), answer.getData().readAllBytes());
    }

    @Test public void otherRequestsGoToTheNetwork() {
        String[][] turnedAway = {{"POST", "https://static.service.example/assets/index-Bkr24RHY.js"}, {"GET", "http://static.service.example/assets/index-Bkr24RHY.js"},
            {"GET", "https://other.example/assets/index-Bkr24RHY.js"}, {"GET", "https://static.service.example:8443/assets/index-Bkr24RHY.js"}, {"GET", "https://static.service.example/assets/other.js"}};
        for (String[] r : turnedAway) assertNull(r[1], client().shouldInterceptRequest(web(), request(r[0], r[1], false)));
    }

    @Test public void linkRuleLoadsHttpsAndBlocksOthers() {
        assertFalse(client().shouldOverrideUrlLoading(web(), request("GET", "https://app.portal.example/next", true)));
        assertFalse(client().shouldOverrideUrlLoading(web(), request("GET", "about:blank", true)));
        assertFalse(client().shouldOverrideUrlLoading(web(), request("GET", "http://ads.example/frame", false)));
        assertNull(toast());
        assertTrue(client().shouldOverrideUrlLoading(web(), request("GET", "intent://scan#Intent;end", true)));
        assertEquals("仅支持 HTTPS 网页，此链接已阻止", toast());
    }

    @Test public void httpsRuleTurnsAwayHttpNoHostAndUserInfo() {
        for (String url : new String[] {"http://app.portal.example/", "https:///path", "https://user:pass@app.portal.example/", "/relative/path"})
            assertTrue(url, client().shouldOverrideUrlLoading(web(), request("GET", url, true)));
    }

    @Test public void untrustedPageIsStopped() {
        client().onPageStarted(web(), "http://app.portal.example/", null);
        assertEquals(View.VISIBLE, message.getVisibility());
        assertEquals("已停止加载不受信任的页面", message.getText().toString());
        client().onPageStarted(web(), "https://app.portal.example/", null);
        assertEquals(View.GONE, message.getVisibility());
    }

    @Test public void errorScreensShowAndTapReloads() {
        client().onReceivedError(web(), request("GET", HOME, true), new WebResourceError() {
            @Override public int getErrorCode() { return -2; }
            @Override public CharSequence getDescription() { return "net::ERR_NAME_NOT_RESOLVED"; }
        });
        assertTrue(message.getText().toString().startsWith("页面无法加载（-2）\nnet::ERR_NAME_NOT_RESOLVED\n域名：app.portal.example"));
        client().onPageFinished(web(), HOME);
        assertEquals(View.INVISIBLE, progress.getVisibility());
        message.performClick();
        assertEquals(View.GONE, message.getVisibility());
        assertEquals(1, shadowOf(web()).getReloadInvocations());
        client().onReceivedHttpError(web(), request("GET", HOME, true), status(502));
        assertTrue(message.getText().toString().startsWith("服务异常（HTTP 502）"));
        message.setVisibility(View.GONE);
        SslErrorHandler handler = Shadow.newInstanceOf(SslErrorHandler.class);
        client().onReceivedSslError(web(), handler, new SslError(SslError.SSL_UNTRUSTED, (SslCertificate) null, "https://cdn.example/a.png"));
        assertTrue(shadowOf(handler).wasCancelCalled());
        assertEquals(View.GONE, message.getVisibility());
        client().onReceivedSslError(web(), handler, new SslError(SslError.SSL_UNTRUSTED, (SslCertificate) null, HOME));
        assertTrue(message.getText().toString().startsWith("连接证书异常（3）\n域名：app.portal.example"));
    }

    @Test public void recoveryDialogOffersReloadBrowserAndBack() {
        assertTrue(message.performLongClick());
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("页面恢复", shadowOf(dialog).getTitle().toString());
        assertEquals("返回", dialog.getButton(AlertDialog.BUTTON_NEGATIVE).getText().toString());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(1, shadowOf(web()).getReloadInvocations());
        message.performLongClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        idle();
        Intent view = shadow().getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals(Uri.parse(HOME), view.getData());
        assertTrue(view.hasCategory(Intent.CATEGORY_BROWSABLE));
        noActivities();
        message.performLongClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        idle();
        assertEquals("未找到浏览器", toast());
        web().loadUrl("http://app.portal.example/");
        assertFalse(message.performLongClick());
    }

    private void scriptError(String text) {
        chrome().onConsoleMessage(new ConsoleMessage(text, "https://app.portal.example/assets/main.js", 12, ConsoleMessage.MessageLevel.ERROR));
    }

    @Test public void blankPageShowsScriptDetails() {
        scriptError("Uncaught TypeError: x is undefined");
        idle1200();
        assertTrue(shadowOf(web()).getLastEvaluatedJavascript().contains("getElementById('root')"));
        shadowOf(web()).getLastEvaluatedJavascriptCallback().onReceiveValue("true");
        assertEquals(View.VISIBLE, message.getVisibility());
        assertTrue(message.getText().toString().startsWith("页面未生成内容（1.22）\nUncaught TypeError: x is undefined\n脚本：main.js\n行号：12"));
    }

    @Test public void blankPageCheckShowsNothingOtherwise() {
        WebView opener = web();
        scriptError("Uncaught TypeError: x is undefined");
        openWindow();
        idle1200();
        assertFalse(shadowOf(opener).getLastEvaluatedJavascript().contains("getElementById('root')"));
        chrome().onConsoleMessage(new ConsoleMessage("Failed to load favicon", "", 1, ConsoleMessage.MessageLevel.ERROR));
        idle1200();
        assertNull(shadowOf(web()).getLastEvaluatedJavascript());
        scriptError("Uncaught SyntaxError");
        idle1200();
        shadowOf(web()).getLastEvaluatedJavascriptCallback().onReceiveValue("false");
        assertEquals(View.GONE, message.getVisibility());
    }

    @Test public void staleScriptClearsCacheAndReloadsOnce() {
        WebResourceRequest script = request("GET", "https://m.mobile.example/_expo/static/js/web/entry-1a2b.js", false);
        client().onReceivedHttpError(web(), script, status(404));
        idle();
        assertEquals(1, shadowOf(web()).getReloadInvocations());
        client().onReceivedHttpError(web(), script, status(404));
        idle();
        assertEquals(1, shadowOf(web()).getReloadInvocations());
        assertEquals(View.GONE, message.getVisibility());
    }

    @Test public void consultPagesGetViewportScript() {
        client().onPageFinished(web(), "https://static.service.example/other/");
        assertFalse(shadowOf(web()).getLastEvaluatedJavascript().contains("viewport"));
        client().onPageFinished(web(), "https://static.service.example/consult/42");
        assertTrue(shadowOf(web()).getLastEvaluatedJavascript().contains("name=viewport"));
    }

    @Test public void fileChooserStartsPickerAndReturnsResult() {
        chooseFile();
        ShadowActivity.IntentForResult picker = shadow().getNextStartedActivityForResult();
        assertEquals(1701, picker.requestCode);
        assertTrue(picker.intent.hasCategory(Intent.CATEGORY_OPENABLE));
        Uri picked = Uri.parse("content://media/1");
        shadow().receiveResult(picker.intent, Activity.RESULT_OK, new Intent().setData(picked));
        assertEquals(1, answers.size());
        assertArrayEquals(new Uri[] {picked}, answers.get(0));
    }

    @Test public void fileChooserAnswersNullForUntrustedPageOrNoPicker() {
        noActivities();
        chooseFile();
        assertEquals("未找到系统图片或文件选择器", toast());
        web().loadUrl("http://app.portal.example/");
        chooseFile();
        assertNull(shadow().getNextStartedActivityForResult());
        assertEquals(Collections.nCopies(2, null), answers);
    }

    @Test public void pendingChooserIsAnsweredOnce() {
        chooseFile();
        chooseFile();
        assertEquals(Collections.singletonList(null), answers);
        client().onPageStarted(web(), HOME + "/next", null);
        assertEquals(2, answers.size());
        shadow().receiveResult(shadow().getNextStartedActivityForResult().intent, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://media/1")));
        assertEquals(2, answers.size());
        openWindow();
        web().loadUrl(HOME);
        chooseFile();
        chrome().onCloseWindow(web());
        assertEquals(3, answers.size());
        chooseFile();
        controller.pause().stop().destroy();
        assertEquals(Collections.nCopies(4, null), answers);
    }

    @Test public void popUpWindowsStackAndClose() {
        WebView opener = web();
        assertTrue(openWindow());
        WebView child = web();
        assertNotSame(opener, child);
        assertEquals(View.GONE, opener.getVisibility());
        assertTrue(shadowOf(opener).wasOnPauseCalled());
        assertTrue(openWindow());
        assertTrue(shadowOf(child).wasOnPauseCalled());
        chrome().onCloseWindow(web());
        assertSame(child, web());
        assertEquals(View.VISIBLE, child.getVisibility());
        assertTrue(shadowOf(child).wasOnResumeCalled());
        assertEquals("window.dispatchEvent(new Event('pageshow'))", shadowOf(child).getLastEvaluatedJavascript());
    }

    @Test public void windowStackIsCappedAtFive() {
        for (int i = 1; i < 5; i++) assertTrue(openWindow());
        assertFalse(openWindow());
        assertEquals("打开的页面过多，请返回后重试", toast());
        assertEquals(6, content.getChildCount());
    }

    @Test public void backGoesThroughHistoryThenPopUpThenFinishes() {
        ShadowApplication.setEnableOnBackInvokedCallback(true);
        start();
        WebView opener = web();
        openWindow();
        shadowOf(web()).setCanGoBack(true);
        activity.onBackPressed();
        assertEquals(1, shadowOf(web()).getGoBackInvocations());
        shadowOf(web()).setCanGoBack(false);
        activity.getWindow().getDecorView().getViewRootImpl().getOnBackInvokedDispatcher().mOnBackInvokedCallbacks.get(OnBackInvokedDispatcher.PRIORITY_DEFAULT).get(0).onBackInvoked();
        assertSame(opener, web());
        assertFalse(activity.isFinishing());
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }

    @Test public void permissionsAreDenied() {
        boolean[] denied = {false};
        chrome().onPermissionRequest(new PermissionRequest() {
            @Override public Uri getOrigin() { return Uri.parse(HOME); }
            @Override public String[] getResources() { return new String[] {RESOURCE_VIDEO_CAPTURE}; }
            @Override public void grant(String[] resources) { fail(); }
            @Override public void deny() { denied[0] = true; }
        });
        assertTrue(denied[0]);
        boolean[] allowed = {true};
        chrome().onGeolocationPermissionsShowPrompt(HOME, (origin, allow, retain) -> allowed[0] = allow || retain);
        assertFalse(allowed[0]);
    }

    @Test public void progressFollowsPage() {
        chrome().onProgressChanged(web(), 40);
        assertEquals(40, progress.getProgress());
        assertEquals(View.VISIBLE, progress.getVisibility());
        chrome().onProgressChanged(web(), 100);
        assertEquals(View.INVISIBLE, progress.getVisibility());
    }

    @Test public void lifecyclePausesResumesAndDestroys() {
        WebView opener = web();
        openWindow();
        WebView child = web();
        controller.pause();
        assertTrue(shadowOf(child).wasOnPauseCalled());
        controller.resume();
        assertTrue(shadowOf(child).wasOnResumeCalled());
        assertEquals("window.dispatchEvent(new Event('pageshow'))", shadowOf(child).getLastEvaluatedJavascript());
        controller.pause().stop().destroy();
        assertTrue(shadowOf(opener).wasDestroyCalled());
        assertTrue(shadowOf(child).wasDestroyCalled());
    }

    private void pick(String title) {
        menuButton.performClick();
        PopupMenu menu = ShadowPopupMenu.getLatestPopupMenu();
        for (int i = 0; i < menu.getMenu().size(); i++)
            if (title.equals(menu.getMenu().getItem(i).getTitle().toString())) ((MenuBuilder) menu.getMenu()).performItemAction(menu.getMenu().getItem(i), 0);
    }

    @Test public void menuGoesBackReloadsAndOpensBrowser() {
        menuButton.performClick();
        PopupMenu menu = ShadowPopupMenu.getLatestPopupMenu();
        assertTrue(shadowOf(menu).isShowing());
        assertEquals(3, menu.getMenu().size());
        pick("刷新页面");
        assertEquals(1, shadowOf(web()).getReloadInvocations());
        web().loadUrl(HOME + "/orders");
        pick("在浏览器打开");
        Intent view = shadow().getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals(Uri.parse(HOME + "/orders"), view.getData());
        openWindow();
        pick("在浏览器打开");
        assertEquals(Uri.parse(HOME), shadow().getNextStartedActivity().getData());
        pick("返回上一页");
        assertEquals(2, content.getChildCount());
        noActivities();
        pick("在浏览器打开");
        assertEquals("未找到可用浏览器", toast());
        pick("返回上一页");
        assertTrue(activity.isFinishing());
    }
}
