/*
 * Runs a browser shell that shows one site in a stack of WebViews. onCreate builds a menu bar, a
 * thin progress bar and a frame that holds the visible WebView with a message overlay above it,
 * then loads HOME. Every WebView goes through configure(): its clients send failures to the
 * overlay via error(), route the site's script and stylesheet requests to bundled copies through
 * interceptStatic, and push popup windows onto windows. The field web always names the last window
 * in that list; the menu, back handling and lifecycle callbacks act on it, and closeWindow pops
 * it. A single file-chooser callback waits in pendingFiles with its owning view, and is answered
 * with null when that view navigates, its window closes or the activity is destroyed.
 */
package com.torbetra.test;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;
import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Build;
import android.os.Bundle;
import android.os.Message;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.webkit.ConsoleMessage;
import android.webkit.CookieManager;
import android.webkit.GeolocationPermissions;
import android.webkit.PermissionRequest;
import android.webkit.ServiceWorkerClient;
import android.webkit.ServiceWorkerController;
import android.webkit.SslErrorHandler;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;
import android.window.OnBackInvokedDispatcher;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** HTTPS-only WebView shell. */
public final class MainActivity extends Activity {
    /**
     * Loaded at start, and used by the menu's external-browser item when the visible view has no
     * URL yet.
     */
    private static final String HOME = "https://app.portal.example";
    /**
     * Request code that onActivityResult matches to pass the chooser result back to pendingFiles.
     */
    private static final int FILE_PICKER = 1701;
    /**
     * Each name is both the file opened from the app's assets and the path segment matched after
     * /assets/, so it must equal the name the page requests.
     */
    private static final String ASSET_JS = "index-Bkr24RHY.js";
    private static final String ASSET_CSS = "index-CcqVEyle.css";
    private FrameLayout content;
    private WebView web;
    private TextView message;
    private ProgressBar progress;
    /**
     * Set by error() and cleared when the visible window starts a page; onPageFinished reads it to
     * hide the progress bar.
     */
    private boolean failed;
    /**
     * Chooser callback and the WebView that asked for it; both are set and cleared together so a
     * navigation or close of that view can cancel it.
     */
    private ValueCallback<Uri[]> pendingFiles; private WebView fileOwner;
    // Stack of open windows; the last one is the visible page.
    private final ArrayList<WebView> windows = new ArrayList<>();
    /**
     * Set the first time and never reset, so the cache-clear-and-reload recovery runs at most once
     * per activity, even if the same 404 keeps coming back.
     */
    private boolean assetRecoveryAttempted;
    /**
     * Detail of the last matching console error; cleared at each page start and shown in the
     * long-press dialog instead of the generic text.
     */
    private String lastScriptError = "";

    /**
     * Accepts only https (case-insensitive) with a non-empty host and no user-info; for example an
     * http link or one with user@ before the host is rejected. Port and path are not checked, and
     * callers handle about:blank separately.
     */
    private boolean trusted(Uri u) {
        String host = u.getHost();
        return "https".equalsIgnoreCase(u.getScheme()) && host != null && !host.isEmpty() &&
                u.getUserInfo() == null;
    }
    /**
     * Converts dp to pixels, e.g. 48 at density 2.75 gives 132.
     */
    private int dp(int value) { return Math.round(value * getResources().getDisplayMetrics().density); }

    /**
     * Builds a text button for the bar; the content description lets accessibility services read
     * its label.
     */
    private TextView action(String text, Runnable click) {
        TextView button = new TextView(this);
        button.setText(text);
        button.setTextSize(14);
        button.setTextColor(0xffdddddd);
        button.setGravity(Gravity.CENTER);
        button.setPadding(dp(16),0,dp(16),0);
        button.setBackgroundResource(android.R.drawable.list_selector_background);
        button.setOnClickListener(v -> click.run());
        button.setContentDescription(text);
        button.setFocusable(true); return button;
    }

    @SuppressLint({"SetJavaScriptEnabled","SetWorkerJavaScriptEnabled"})
    @Override public void onCreate(Bundle instance) {
        super.onCreate(instance);
        // Registered before any WebView loads, so requests started by service workers also get the
        // bundled files. The client is process-wide and is released in onDestroy.
        ServiceWorkerController.getInstance().setServiceWorkerClient(new ServiceWorkerClient() {
            @Override public WebResourceResponse shouldInterceptRequest(WebResourceRequest request) {
                return interceptStatic(request);
            }
        });
        LinearLayout root = new LinearLayout(this); root.setOrientation(LinearLayout.VERTICAL);
        root.setBackgroundColor(0xff111111);
        // Pads the root by the system bars so the bar and page stay clear of them; consuming the
        // insets stops children from applying them again.
        root.setOnApplyWindowInsetsListener((v, insets) -> {
            v.setPadding(insets.getSystemWindowInsetLeft(),insets.getSystemWindowInsetTop(),
                    insets.getSystemWindowInsetRight(),insets.getSystemWindowInsetBottom());
            return insets.consumeSystemWindowInsets();
        });
        // Menu bar 48dp high, with a single right-aligned button that opens showMenu.
        LinearLayout bar = new LinearLayout(this); bar.setGravity(Gravity.END); bar.addView(action("菜单",()->showMenu(bar)),new LinearLayout.LayoutParams(WRAP_CONTENT,MATCH_PARENT)); root.addView(bar,new LinearLayout.LayoutParams(MATCH_PARENT,dp(48)));
        progress = new ProgressBar(this,null,android.R.attr.progressBarStyleHorizontal);
        progress.setProgressTintList(ColorStateList.valueOf(Color.GRAY));
        progress.setProgressBackgroundTintList(ColorStateList.valueOf(Color.WHITE));
        root.addView(progress,new LinearLayout.LayoutParams(MATCH_PARENT, dp(2)));

        content = new FrameLayout(this); content.setBackgroundColor(Color.WHITE);
        web = new WebView(this); web.setBackgroundColor(Color.WHITE);
        content.addView(web,new FrameLayout.LayoutParams(MATCH_PARENT,MATCH_PARENT));
        message = new TextView(this); message.setTextColor(0xff555555); message.setTextSize(15); message.setGravity(Gravity.CENTER); message.setPadding(dp(16),dp(16),dp(16),dp(16)); message.setBackgroundColor(Color.WHITE);
        // Tapping the overlay hides it and reloads the visible window.
        message.setOnClickListener(v -> { message.setVisibility(View.GONE); web.reload(); });
        // Long press works only when the current URL passes trusted(); otherwise it returns false
        // and no dialog appears. The dialog offers reload, opening the URL in an external browser,
        // or back.
        message.setOnLongClickListener(v -> { String u=web.getUrl(); if(u==null||!trusted(Uri.parse(u))) return false; new AlertDialog.Builder(this).setTitle("页面恢复").setMessage(lastScriptError.isEmpty()?"可以重试当前页面或交给手机浏览器打开。":lastScriptError).setPositiveButton("重新加载",(d,x)->{message.setVisibility(View.GONE);web.reload();}).setNeutralButton("浏览器打开",(d,x)->{try{startActivity(new Intent(Intent.ACTION_VIEW,Uri.parse(u)).addCategory(Intent.CATEGORY_BROWSABLE));}catch(android.content.ActivityNotFoundException e){Toast.makeText(this,"未找到浏览器",Toast.LENGTH_SHORT).show();}}).setNegativeButton("返回",(d,x)->{message.setVisibility(View.GONE);back();}).show(); return true; });
        // Added after the first WebView so it draws above it; onCreateWindow inserts each child at
        // the overlay's index to keep it on top.
        message.setVisibility(View.GONE); content.addView(message,new FrameLayout.LayoutParams(MATCH_PARENT,MATCH_PARENT));
        // Weight 1 with zero height gives the page all height left under the bar and progress
        // strip.
        root.addView(content,new LinearLayout.LayoutParams(MATCH_PARENT,0,1));
        setContentView(root);
        // The first window sits at the bottom of the stack; closeWindow never removes it because
        // it refuses when only one remains.
        windows.add(web);

        configure(web);
        android.content.SharedPreferences prefs=getPreferences(MODE_PRIVATE);
        // One-time disk-cache clear, recorded in this activity's preferences so it runs only while
        // the flag is absent.
        if(!prefs.getBoolean("repaired-removed-web-assets-20261019",false)){web.clearCache(true);prefs.edit().putBoolean("repaired-removed-web-assets-20261019",true).apply();}
        // Asks the server to revalidate the first page instead of serving it from cache.
        web.loadUrl(HOME, Collections.singletonMap("Cache-Control","no-cache"));

        // On API 33 and later back events come through this dispatcher; older releases reach
        // back() through onBackPressed.
        if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.TIRAMISU) getOnBackInvokedDispatcher().registerOnBackInvokedCallback(OnBackInvokedDispatcher.PRIORITY_DEFAULT,this::back);
    }


    // Serves the bundled copies of the site's script and stylesheet instead of the network ones.
    private WebResourceResponse interceptStatic(WebResourceRequest request){
        // Returns null, letting the network handle the request, unless it is a GET over https to
        // the static host on the default port; a request on port 8443 falls through, for instance.
        Uri url=request.getUrl();if(!"GET".equals(request.getMethod())||!"https".equals(url.getScheme())||
            !"static.service.example".equalsIgnoreCase(url.getHost())||
            (url.getPort()!=-1&&url.getPort()!=443))return null;
        // no-store keeps WebView from caching the bundled copy, and the wildcard CORS header lets
        // the page's origin load it cross-origin. If the asset cannot be opened, null sends the
        // request to the network.
        if(("/assets/"+ASSET_JS).equals(url.getPath())){try{Map<String,String>h=new HashMap<>();h.put("Cache-Control","no-store");h.put("Access-Control-Allow-Origin","*");return new WebResourceResponse("application/javascript","UTF-8",200,"OK",h,getAssets().open(ASSET_JS));}catch(IOException ignored){return null;}}
        if(("/assets/"+ASSET_CSS).equals(url.getPath())){try{Map<String,String>h=new HashMap<>();h.put("Cache-Control","no-store");h.put("Access-Control-Allow-Origin","*");return new WebResourceResponse("text/css","UTF-8",200,"OK",h,getAssets().open(ASSET_CSS));}catch(IOException e){Log.e("TutuWebView","Support CSS unavailable",e);return null;}}
        return null;
    }

    @SuppressLint({"SetJavaScriptEnabled","SetWorkerJavaScriptEnabled"})
    private void configure(final WebView view) {
        // Wide viewport with overview mode fits the page to the screen; text zoom pinned at 100
        // ignores the system font scale; pinch zoom works without on-screen controls.
        WebSettings s=view.getSettings(); s.setUseWideViewPort(true); s.setLoadWithOverviewMode(true); s.setTextZoom(100); s.setBuiltInZoomControls(true); s.setDisplayZoomControls(false);
        // Appends the Mobile token only when absent, so each new view's default agent gains it
        // once.
        String ua=s.getUserAgentString(); if(!ua.contains("Mobile")) s.setUserAgentString(ua+" Mobile");
        // Multiple windows plus automatic window opening make window.open reach onCreateWindow;
        // file access is off, content access stays on for chooser URIs, and mixed content is
        // refused.
        s.setJavaScriptEnabled(true); s.setDomStorageEnabled(true); s.setAllowFileAccess(false); s.setAllowContentAccess(true); s.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW); s.setSafeBrowsingEnabled(true); s.setJavaScriptCanOpenWindowsAutomatically(true); s.setSupportMultipleWindows(true);
        // Third-party cookies are set per view, so each popup gets the same setting here.
        CookieManager.getInstance().setAcceptThirdPartyCookies(view,false);
        // Static, process-wide switch tied to the debuggable flag of the installed build.
        WebView.setWebContentsDebuggingEnabled((getApplicationInfo().flags&ApplicationInfo.FLAG_DEBUGGABLE)!=0);

        view.setWebChromeClient(new WebChromeClient(){
            @Override public boolean onShowFileChooser(WebView owner, ValueCallback<Uri[]> callback, FileChooserParams params){
                // An earlier chooser still waiting is answered with null first, so no callback is
                // left unanswered.
                if(pendingFiles!=null)pendingFiles.onReceiveValue(null);pendingFiles=null;fileOwner=null;
                // A null owner URL parses as empty, fails trusted(), and cancels the request at
                // once.
                if(!trusted(Uri.parse(owner.getUrl()==null?"":owner.getUrl()))){callback.onReceiveValue(null);return true;}
                // If no activity can handle the chooser intent, the state is cleared and the
                // callback gets null.
                pendingFiles=callback;fileOwner=owner;try{Intent i=params.createIntent();i.addCategory(Intent.CATEGORY_OPENABLE);startActivityForResult(i,FILE_PICKER);}catch(android.content.ActivityNotFoundException e){pendingFiles=null;fileOwner=null;callback.onReceiveValue(null);Toast.makeText(MainActivity.this,"未找到系统图片或文件选择器",Toast.LENGTH_LONG).show();}return true;}
            @Override public boolean onConsoleMessage(ConsoleMessage m){
                // Only ERROR-level messages containing one of these keywords trigger the
                // diagnostic below.
                if(m.messageLevel()==ConsoleMessage.MessageLevel.ERROR&&
                    (m.message().contains("Uncaught")||m.message().contains("SyntaxError")||
                    m.message().contains("TypeError")||
                    m.message().contains("ChunkLoadError")||m.message().contains("PageLoadError")||
                    m.message().contains("ChartLoadError"))){
                    String script=Uri.parse(m.sourceId()==null?"":m.sourceId()).getLastPathSegment();
                    // Builds a report from the first 240 characters of the message, the script's
                    // last path segment, the line, the WebView package and version, and the
                    // Chromium version read from the user agent. After 1200 ms it checks whether
                    // #root is empty with no input, media or frame elements, and shows the overlay
                    // only if this view is still visible and the activity alive.
                    PackageInfo pi=WebView.getCurrentWebViewPackage();String engine=pi==null?"未知":pi.packageName+" "+pi.versionName;Matcher mm=Pattern.compile("Chrome/([0-9.]+)").matcher(view.getSettings().getUserAgentString());String ch=mm.find()?mm.group(1):"未知";String detail=m.message().substring(0,Math.min(240,m.message().length()))+"\n脚本："+script+"\n行号："+m.lineNumber()+"\nWebView："+engine+"\nChromium："+ch;lastScriptError=detail;Log.e("TutuWebView",detail);view.postDelayed(()->{if(view!=web||isFinishing()||isDestroyed())return;view.evaluateJavascript("(function(){var root=document.getElementById('root');return !!(root && !root.textContent.trim() && !root.querySelector('input,button,iframe,canvas,img,svg'));})()",v->{if(view==web&&"true".equals(v))error("页面未生成内容（1.22）\n"+detail+"\n点击重试，长按可选择浏览器打开");});},1200);}
                return super.onConsoleMessage(m);}
            @Override public boolean onCreateWindow(WebView ignored,boolean dialog,boolean userGesture,Message result){
                // Caps the stack at five windows; returning false tells WebView no window was
                // created.
                if(windows.size()>=5){Toast.makeText(MainActivity.this,"打开的页面过多，请返回后重试",Toast.LENGTH_LONG).show();return false;}
                // The child is configured like the first view; the current view is hidden and
                // paused, then the child is pushed and becomes web.
                final WebView child=new WebView(MainActivity.this); child.setBackgroundColor(Color.WHITE); configure(child); web.setVisibility(View.GONE); web.onPause(); windows.add(child); web=child;
                content.addView(child,content.indexOfChild(message),new FrameLayout.LayoutParams(MATCH_PARENT,MATCH_PARENT)); message.setVisibility(View.GONE);
                ((WebView.WebViewTransport)result.obj).setWebView(child); result.sendToTarget(); return true; }
            @Override public void onCloseWindow(WebView closing){ closeWindow(closing); }
            // The bar shows only while progress is below 100.
            @Override public void onProgressChanged(WebView ignored,int p){ progress.setProgress(p); progress.setVisibility(p<100?View.VISIBLE:View.INVISIBLE); }
            // Every permission and geolocation request is refused, and the geolocation answer is
            // not retained.
            @Override public void onPermissionRequest(PermissionRequest r){ r.deny(); }
            @Override public void onGeolocationPermissionsShowPrompt(String o,GeolocationPermissions.Callback c){ c.invoke(o,false,false); }
        });

        view.setWebViewClient(new WebViewClient(){
            @Override public WebResourceResponse shouldInterceptRequest(WebView ignored,WebResourceRequest request){
                return interceptStatic(request);
            }
            @Override public boolean shouldOverrideUrlLoading(WebView ignored,WebResourceRequest r){
                // about:blank and URLs passing trusted() load in place; others are blocked only
                // for the main frame, so an http subframe still proceeds.
                Uri u=r.getUrl(); if("about:blank".equals(u.toString())||trusted(u))return false;
                if(!r.isForMainFrame())return false; Toast.makeText(MainActivity.this,"仅支持 HTTPS 网页，此链接已阻止",Toast.LENGTH_SHORT).show(); return true;
            }
            @Override public void onPageStarted(WebView owner,String url,Bitmap icon){
                // Any page start in the chooser's owner cancels its pending callback. The rest
                // applies only to the visible window: it resets failure state and stops and
                // reports a URL that fails trusted().
                if(fileOwner==owner&&pendingFiles!=null){ValueCallback<Uri[]>c=pendingFiles;pendingFiles=null;fileOwner=null;c.onReceiveValue(null);} if(owner!=web)return; failed=false; lastScriptError=""; message.setVisibility(View.GONE); if(!"about:blank".equals(url)&&!trusted(Uri.parse(url))){owner.stopLoading();error("已停止加载不受信任的页面");}
            }
            @Override public void onReceivedSslError(WebView owner,SslErrorHandler h,SslError e){
                // The handshake is always cancelled; the overlay appears only when the failing URL
                // is the visible window's current URL, so other certificate errors are just
                // logged.
                h.cancel(); Log.e("TutuWebView","SSL error "+e.getPrimaryError()+" host="+Uri.parse(e.getUrl()).getHost()); if(owner==web&&e.getUrl().equals(owner.getUrl()))error("连接证书异常（"+e.getPrimaryError()+"）\n域名："+Uri.parse(e.getUrl()).getHost()+"\n点击重试，长按可用浏览器打开");
            }
            @Override public void onReceivedError(WebView owner,WebResourceRequest r,WebResourceError e){
                // Subresource failures are ignored; only main-frame failures of the visible window
                // reach the overlay.
                if(owner==web&&r.isForMainFrame())error("页面无法加载（"+e.getErrorCode()+"）\n"+e.getDescription()+"\n域名："+r.getUrl().getHost()+"\n点击重试，长按可用浏览器打开");
            }
            @Override public void onReceivedHttpError(WebView owner, WebResourceRequest r, WebResourceResponse response){
                Uri u=r.getUrl();
                // A 404 for a script under the expo web path on the mobile host triggers one cache
                // clear and reload, posted to run after this callback returns and skipped if the
                // view is no longer visible.
                if(response.getStatusCode()==404&&"m.mobile.example".equalsIgnoreCase(u.getHost())&&u.getPath()!=null&&u.getPath().startsWith("/_expo/static/js/web/")&&u.getPath().endsWith(".js")&&owner==web&&!assetRecoveryAttempted){assetRecoveryAttempted=true;owner.post(()->{if(!isFinishing()&&!isDestroyed()&&owner==web){owner.clearCache(true);owner.reload();}});}
                // Any main-frame HTTP error status of the visible window is shown with its code
                // and host.
                if(owner==web&&r.isForMainFrame())error("服务异常（HTTP "+response.getStatusCode()+"）\n域名："+r.getUrl().getHost()+"\n点击重试，长按可用浏览器打开");
            }
            @Override public void onPageFinished(WebView owner,String url){
                // On consult pages of the static host, adds or rewrites the viewport meta tag and
                // keeps the CSS variable --app-viewport-height set to the rounded visual viewport
                // height on resize; the window flag stops repeated page-finish calls from adding
                // listeners twice.
                Uri page=Uri.parse(url); if("static.service.example".equalsIgnoreCase(page.getHost())&&page.getPath()!=null&&page.getPath().startsWith("/consult/")) owner.evaluateJavascript("(function(){if(window.__appMobileConsult)return;window.__appMobileConsult=true;var meta=document.querySelector('meta[name=viewport]');if(!meta){meta=document.createElement('meta');meta.name='viewport';document.head.appendChild(meta);}meta.content='width=device-width,initial-scale=1,viewport-fit=cover';function fit(){var h=window.visualViewport?window.visualViewport.height:window.innerHeight;document.documentElement.style.setProperty('--app-viewport-height',Math.round(h)+'px');}fit();window.addEventListener('resize',fit);if(window.visualViewport)window.visualViewport.addEventListener('resize',fit);})()",null);
                // After a failure the bar is hidden here whatever the last progress value was.
                if(failed)progress.setVisibility(View.INVISIBLE);
            }
        });
    }

    /**
     * State is cleared before the callback runs; parseResult turns a cancelled pick into null.
     */
    @Override protected void onActivityResult(int request,int result,Intent data){ super.onActivityResult(request,result,data); if(request==FILE_PICKER&&pendingFiles!=null){ValueCallback<Uri[]>c=pendingFiles;pendingFiles=null;fileOwner=null;c.onReceiveValue(WebChromeClient.FileChooserParams.parseResult(result,data));} }

    /**
     * Refuses the last window and unknown views; otherwise answers a chooser owned by the closing
     * view, destroys it, and shows and resumes the new top of the stack.
     */
    private void closeWindow(WebView closing){ if(windows.size()<=1||!windows.contains(closing))return; if(fileOwner==closing&&pendingFiles!=null){pendingFiles.onReceiveValue(null);pendingFiles=null;fileOwner=null;} windows.remove(closing); content.removeView(closing); closing.destroy(); web=windows.get(windows.size()-1); web.setVisibility(View.VISIBLE); resumePage(web); message.setVisibility(View.GONE); }

    /**
     * Shows text on the overlay and marks the page failed.
     */
    private void error(String text){ failed=true; message.setText(text); message.setVisibility(View.VISIBLE); }

    private void showMenu(View anchor){
        PopupMenu menu=new PopupMenu(this,anchor,Gravity.END);
        // Menu items act on the visible window.
        menu.getMenu().add("返回上一页").setOnMenuItemClickListener(i->{back();return true;});
        menu.getMenu().add("刷新页面").setOnMenuItemClickListener(i->{web.reload();return true;});
        // A URL failing trusted() is not handed to the browser; the item then does nothing.
        menu.getMenu().add("在浏览器打开").setOnMenuItemClickListener(i->{Uri u=Uri.parse(web.getUrl()==null?HOME:web.getUrl());if(trusted(u)){try{startActivity(new Intent(Intent.ACTION_VIEW,u));}catch(android.content.ActivityNotFoundException e){Toast.makeText(this,"未找到可用浏览器",Toast.LENGTH_SHORT).show();}}return true;});
        menu.show();
    }

    /**
     * Steps back in history first, then closes a popup window, and finishes the activity only from
     * the first window's start.
     */
    private void back(){ if(web.canGoBack())web.goBack(); else if(windows.size()>1)closeWindow(web); else finish(); }

    @Override public void onBackPressed(){ back(); }
    /**
     * Pauses only the visible view; hidden popups were paused when they were covered.
     */
    @Override protected void onPause(){ web.onPause(); super.onPause(); }
    /**
     * The synthetic pageshow event lets the page react to returning to the foreground.
     */
    private void resumePage(WebView owner){ owner.onResume(); owner.evaluateJavascript("window.dispatchEvent(new Event('pageshow'))",null); }
    /**
     * web is null only before onCreate has built the first view.
     */
    @Override protected void onResume(){ super.onResume(); if(web!=null)resumePage(web); }
    /**
     * A pending chooser is answered before the windows are destroyed, and every window is detached
     * and destroyed, not just the visible one; the process-wide service worker client is released
     * so it no longer holds this activity.
     */
    @Override protected void onDestroy(){ ServiceWorkerController.getInstance().setServiceWorkerClient(null); if(pendingFiles!=null){pendingFiles.onReceiveValue(null);pendingFiles=null;fileOwner=null;} for(WebView window:windows){window.stopLoading();content.removeView(window);window.destroy();} windows.clear(); super.onDestroy(); }
}
