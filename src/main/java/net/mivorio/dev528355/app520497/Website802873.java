/*
 * Shows web content in a single WebView screen. onCreate sets up the view, attaches ChromeClient
 * and PageClient, and picks the first page from a notification extra, then saved state, then a
 * string resource. PageClient sends each navigation through handleUrl. handleUrl passes special
 * schemes, and non-web links when externalIntentsEnabled is set, to other apps, and lets the
 * WebView load the rest. The load callbacks keep currentUrl and pageLoading up to date; these
 * drive the refresh menu item, the offline dialog and reloads. A page's location prompt waits in
 * pendingGeoCallback and pendingGeoOrigin until onRequestPermissionsResult gets request code 1.
 */
package net.mivorio.dev528355.app520497;

import android.annotation.TargetApi;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.DownloadListener;
import android.webkit.GeolocationPermissions;
import android.webkit.RenderProcessGoneDetail;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebStorage;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;
import android.widget.Toast;

import java.lang.reflect.InvocationTargetException;

public class Website802873 extends MivorioActivity
{
   private static MivorioActivity.AdPolicy adHelper = new MivorioActivity.AdPolicy();
   /**
    * Fine and coarse location are always requested together under request code 1, and the grant
    * counts only if every entry comes back granted.
    */
   private static String[] locationPermissions = new String[] {android.Manifest.permission.ACCESS_FINE_LOCATION, android.Manifest.permission.ACCESS_COARSE_LOCATION};

   private String currentUrl;
   private boolean resumed;
   /**
    * -1 means the theme has not been resolved yet, so onCreate looks it up only once per instance.
    */
   int themeResId = -1;
   private int unusedCounter = -1;
   /**
    * When false, sms and smsto links go to launchUriIntent and other ordinary links load inside
    * the WebView. When true, sms links fall through to the external branch of handleUrl instead.
    */
   private boolean externalIntentsEnabled = false;
   /**
    * True from onPageStarted until onPageFinished; onCreateOptionsMenu reads it so a menu built
    * during a load still shows the refresh spinner.
    */
   private boolean pageLoading = false;
   /**
    * Nothing in this class sets this to true, so onCreate leaves WebView geolocation off and
    * ChromeClient denies every location prompt at once.
    */
   private boolean geolocationEnabled = false;
   /**
    * One flag drives five zoom and viewport settings together in onCreate.
    */
   private boolean zoomEnabled = true;
   /**
    * Stays null until the options menu is created, so every use checks for null first.
    */
   MenuItem refreshItem;
   /**
    * Holds the page's location request while the runtime permission dialog is open. It is set
    * together with pendingGeoOrigin and cleared after the result is delivered.
    */
   private GeolocationPermissions.Callback pendingGeoCallback = null;
   private String pendingGeoOrigin = null;
   
   
   /**
    * Can become null after onRenderProcessGone, which is why the key, menu, save and lifecycle
    * paths check it first.
    */
   WebView webView;

   final class ChromeClient extends WebChromeClient {
      public void onExceededDatabaseQuota(String url, String databaseIdentifier, long currentQuota, long estimatedSize, long totalUsedQuota, WebStorage.QuotaUpdater quotaUpdater) {
         // Grants twice the size the page estimated it needs; for example, an estimate of 5 MB
         // allows 10 MB.
         quotaUpdater.updateQuota(estimatedSize * 2);
      }

      /**
       * Answers the page's location request in one of three ways: deny at once when geolocation is
       * off, grant at once when both permissions are already held, or otherwise defer. In every
       * callback.invoke call the last argument is false, so the WebView does not remember the
       * answer for the origin.
       */
      public void onGeolocationPermissionsShowPrompt(String origin, GeolocationPermissions.Callback callback) {
         if (geolocationEnabled) {
            if ((ContextCompat.checkSelfPermission(Website802873.this, android.Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) &&
                (ContextCompat.checkSelfPermission(Website802873.this, android.Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED)) {
               // Already have permissions
               callback.invoke(origin, true, false);
            }
            else {
               // The answer arrives later and asynchronously, so the callback and origin are
               // stored before any dialog or permission request starts.
               pendingGeoCallback = callback;
               pendingGeoOrigin = origin;
               if ((ActivityCompat.shouldShowRequestPermissionRationale(Website802873.this, android.Manifest.permission.ACCESS_FINE_LOCATION)) ||
                   (ActivityCompat.shouldShowRequestPermissionRationale(Website802873.this, android.Manifest.permission.ACCESS_COARSE_LOCATION))) {
                  // Display UI explaining why permission is required
                  String msg = getString(R.string.location_permission_request);
                  DialogInterface.OnClickListener handler = new DialogInterface.OnClickListener() {
                     @Override
                     public void onClick(DialogInterface dialog, int which) {
                        // Positive starts the system request, whose outcome comes through
                        // onRequestPermissionsResult; negative denies the page right away.
                        switch (which) {
                           case DialogInterface.BUTTON_POSITIVE:
                              ActivityCompat.requestPermissions(Website802873.this, locationPermissions, 1);
                              return;
                           case DialogInterface.BUTTON_NEGATIVE:
                              pendingGeoCallback.invoke(pendingGeoOrigin, false, false);
                              break;
                        }
                     }
                  };
                  // Dismissing the dialog with back or a tap outside also denies the request, so
                  // the page is not left waiting for an answer.
                  new AlertDialog.Builder(Website802873.this).setMessage(msg).setPositiveButton(android.R.string.ok, handler).setNegativeButton(android.R.string.cancel, handler).setOnCancelListener(new DialogInterface.OnCancelListener() {
                     public void onCancel(DialogInterface dialog) {
                        pendingGeoCallback.invoke(pendingGeoOrigin, false, false);
                     }
                  }).create().show();
               }
               else {
                  // No explanation is needed, so the system permission dialog is requested
                  // directly.
                  ActivityCompat.requestPermissions(Website802873.this, locationPermissions, 1);
               }
            }
         }
         else
            callback.invoke(origin, false, false);
      }
   }
   
   final class PageClient extends WebViewClient {
      /**
       * Records the last link that handleUrl handled or let load. The about:blank branch replays
       * it, and it starts as an empty string.
       */
      String lastUrl = "";

      @Override
      public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
         // The pre-N callback already has the failing URL; the N+ overload below reads it from the
         // request instead.
         showOfflineDialog(view, failingUrl);
      }

      @TargetApi(Build.VERSION_CODES.N)
      @Override
      public void onReceivedError(WebView view, WebResourceRequest resourceRequest, WebResourceError error) {
         error.getErrorCode();
         showOfflineDialog(view, resourceRequest.getUrl().toString());
      }
      
      /**
       * Destroys and drops the WebView. Returning true tells the framework the app handled the
       * crash, so the app process is not killed.
       */
      @Override
      public boolean onRenderProcessGone(WebView webView, RenderProcessGoneDetail detail) {
         if (Website802873.this.webView != null) {
            Website802873.this.webView.destroy();
            Website802873.this.webView = null;
         }
         return true;
      }

      @Override
      public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
         return super.shouldInterceptRequest(view, url);
      }

      @Override
      public void onPageFinished(WebView view, String url) {
         // Clears the loading flag and collapses the action view that showRefreshIcon expanded.
         pageLoading = false;
         if (refreshItem != null)
            MenuItemCompat.collapseActionView(refreshItem);
         // Flushes cookies from memory to storage once each page finishes.
         CookieSyncManager.getInstance().sync();
         
         // showOfflineDialog loads about:blank over a failed page, and clearing history here
         // leaves goBack in onKeyDown with nothing to return to behind that placeholder.
         if (url.equals("about:blank"))
            view.clearHistory();
      }

      @Override
      public void onPageStarted(WebView view, String url, Bitmap icon) {
         // about:blank is never stored, so Retry and the refresh item reload the real page rather
         // than the blank placeholder.
         if (!url.equals("about:blank"))
            currentUrl = url;
         pageLoading = true;
         showRefreshIcon();
      }

      @Override
      public void onLoadResource(WebView view, String url) {
      }

      @TargetApi(Build.VERSION_CODES.N)
      @Override
      public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
         return handleUrl(view, request.getUrl());
      }

      @Override
      public boolean shouldOverrideUrlLoading(WebView view, String url) {
         // A null or empty URL is consumed by returning true, so the WebView loads nothing.
         if (url == null || url.equals("")) {
            lastUrl = url;
            return true;
         }
         return handleUrl(view, Uri.parse(url));
      }

      /**
       * Returns true when the link was handled here and the WebView must not load it, and false to
       * let the WebView load it. Checks run in a fixed order: app links, tel, sms (only when
       * external intents are off), mailto, geo, market, vnd.youtube, then the external-intents
       * branch, the asset root, about:blank, and finally the default load.
       */
      private boolean handleUrl(WebView view, Uri uri) {
         String scheme = uri.getScheme();
         String url = uri.toString();
         if (UriHelper.isAppLink(uri)) {
            // On failure a toast shows a readable form of the link, but lastUrl is still recorded
            // for replay.
            if (!LinkLauncher.openAppLink(Website802873.this, uri))
               Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriHelper.toDisplayString(uri)), Toast.LENGTH_SHORT).show();
            lastUrl = uri.toString();
            return true;
         }
         if ("tel".equals(scheme)) {
            // ACTION_DIAL opens the dialer with the number filled in and does not place the call.
            startIntentWithToast(Intent.ACTION_DIAL, UriRewriter.rewrite(UriHelper.toTelUri(uri), 5432), R.string.dialer_not_available);
            return true;
         }
         if (!externalIntentsEnabled && ("sms".equals(scheme) || "smsto".equals(scheme))) {
            launchUriIntent(UriRewriter.rewrite(uri, 5432), scheme);
            return true;
         }
         if ("mailto".equals(scheme)) {
            startIntentWithToast(Intent.ACTION_VIEW, UriRewriter.rewrite(uri, 5418), R.string.no_email_clients_configured);
            return true;
         }
         if ("geo".equals(scheme)) {
            startIntentWithToast(Intent.ACTION_VIEW, UriRewriter.rewrite(uri, 5418), R.string.no_app_found_to_open_map_location);
            return true;
         }
         if ("market".equals(scheme)) {
            startIntentWithToast(Intent.ACTION_VIEW, UriRewriter.rewrite(uri, 5432), R.string.no_app_found_to_open_market_link);
            return true;
         }
         if ("vnd.youtube".equals(scheme)) {
            startIntentWithToast(Intent.ACTION_VIEW, UriRewriter.rewrite(uri, 5383), R.string.no_app_found_to_open_url);
            return true;
         }
         // With external intents on, web URIs still load in the WebView and every other URI is
         // converted and handed to another app.
         if (externalIntentsEnabled) {
            Uri resolvedUri = null;
            String to = null;
            try {
               if (UriHelper.isWebUri(uri)) {
                  this.lastUrl = url;
                  return false;
               }
               // resolvedUri stays null if toExternal throws; the catch uses this to decide which
               // URL appears in the error toast.
               resolvedUri = UriRewriter.toExternal(uri);
               to = resolvedUri.toString();
               try {
                  LinkLauncher.openInBrowser(view.getContext(), to);
               }
               catch (android.content.ActivityNotFoundException e) {
                  Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
               }
               this.lastUrl = to;
               return true;
            }
            catch (Exception e) {
               // The toast text depends on how far the try got: a shortened form for web URIs, the
               // converted URI if conversion succeeded, or else the original URI.
               if (UriHelper.isWebUri(uri)) {
                  Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriHelper.shortenForDisplay(UriHelper.toDisplayString(uri))), Toast.LENGTH_SHORT).show();
                  this.lastUrl = url;
                  return true;
               } else if (resolvedUri != null) {
                  Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriHelper.toDisplayString(resolvedUri)), Toast.LENGTH_SHORT).show();
                  this.lastUrl = to;
                  return true;
               }
               Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriHelper.toDisplayString(uri)), Toast.LENGTH_SHORT).show();
               this.lastUrl = url;
               return true;
            }
         }
         // If attempting to load a file from our assets then let the embedded web browser handle it
         if (url.equals("file:///android_asset/webkit/"))
            return false;
         // If loading "about:blank" then handle the last link again if it used a special scheme, else reload the last page
         if ("about:blank".equalsIgnoreCase(url)) {
            boolean special = false;
            Uri lastUri = Uri.parse(lastUrl);
            if (lastUri != null) {
               String lastScheme = lastUri.getScheme();
               special = ("mivorio".equals(lastScheme) ||
                       "tel".equals(lastScheme) ||
                       "mailto".equals(lastScheme) ||
                       "geo".equals(lastScheme) ||
                       "market".equals(lastScheme) ||
                       "vnd.youtube".equals(lastScheme) ||
                       "sms".equals(lastScheme) ||
                       "smsto".equals(lastScheme));
            }
            if (special)
               handleUrl(view, lastUri);
            else
               view.loadUrl(lastUrl);
            return true;
         }
         // The default case records the URL and lets the WebView load it itself.
         lastUrl = url;
         return false;
      }

      /**
       * Records lastUrl before trying, so a link that fails can still be replayed from
       * about:blank. Any exception leads to a toast and a false result, an errorMessageId of 0
       * suppresses the toast, and callers in handleUrl return true either way.
       */
      private boolean startIntentWithToast(String action, Uri uri, int errorMessageId) {
         lastUrl = uri.toString();
         try {
            Intent intent = new Intent(action, uri);
            startActivity(intent);
            return true;
         } catch (Exception e) {
            if (errorMessageId != 0)
               Toast.makeText(getApplicationContext(), errorMessageId, Toast.LENGTH_SHORT).show();
            return false;
         }
      }

      /**
       * Works like startIntentWithToast for SMS links, with the intent built by LinkLauncher and a
       * fixed error message.
       */
      private boolean launchUriIntent(Uri uri, String scheme) {
         lastUrl = uri.toString();
         try {
            Intent intent = LinkLauncher.createSmsIntent(uri, scheme);
            startActivity(intent);
            return true;
         }
         catch (Exception e) {
            Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
         }
         return false;
      }

      /**
       * Errors for subresources or for pages other than currentUrl are ignored; only a failure of
       * the page being loaded clears the view and offers Retry.
       */
      private void showOfflineDialog(final WebView view, String failingUrl) {
         // Only display the "lost connection" dialog if it is the page being loaded that failed
         if (currentUrl != null && currentUrl.equals(failingUrl)) {
            // onPageStarted skips about:blank, so currentUrl still holds the failed page for
            // Retry.
            view.loadUrl("about:blank");                     // Stop any other loading and display a blank page
            // The dialog is shown only while the activity is resumed and not finishing, so it is
            // never attached to an activity that is not in the foreground.
            if (resumed && !isFinishing()) {
               AlertDialog.Builder builder = new AlertDialog.Builder(Website802873.this);
               builder.setTitle("No Internet connection");
               builder.setMessage("Please check your connection and try again.");
               builder.setPositiveButton("Retry", new DialogInterface.OnClickListener() {
                  public void onClick(DialogInterface dialog, int which) {
                     if (currentUrl != null)
                        view.loadUrl(currentUrl);
                  }
               });
               builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                  public void onClick(DialogInterface dialog, int id) {
                     dialog.dismiss();
                  }
               });
               builder.create().show();
            }
         }
      }
   }

   @Override public final String[] getActivityClasses() {
      // The class list comes from a string-array resource.
      return getResources().getStringArray(R.array.activity_000_classes);
   }

   @Override protected final String getActivityType() {
      return "Website";
   }

   @Override protected final String getActivityTitle() {
      return getString(R.string.Website802873_activity_title);
   }

   @Override protected final boolean shouldShowAds() {
      // The ad decision is delegated to the shared static policy with the argument "none".
      return adHelper.isAllowed(this, "none");
   }

   @Override protected final void setContentLayout() {
      setContentView(R.layout.webview_main);
   }

   @Override public final void refreshAds() {
      super.refreshAds();
      // After the base refresh, the content banner is placed again in contentAdLayout.
      AdManager.showBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout), AdTypes.Placement.CONTENT);
   }

   @Override
   public void onCreate(Bundle savedInstanceState)
   {
      super.onCreate(savedInstanceState);
      if (themeResId == -1)
         themeResId = ThemeUtils.getThemeResId(this);

      setActivityTitle(R.string.Website802873_activity_title);
      // createInstance must run before the getInstance calls in onPageFinished, onResume and
      // onPause.
      CookieSyncManager.createInstance(this);

      webView = (WebView)findViewById(R.id.webView1);
      // Both clients are attached before any loadUrl or restoreState below, so the first
      // navigation already goes through PageClient.
      webView.setWebChromeClient(new ChromeClient());
      if (geolocationEnabled)
         webView.getSettings().setGeolocationEnabled(true);
      webView.setWebViewClient(new PageClient());
      webView.getSettings().setJavaScriptEnabled(true);
      webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
      webView.getSettings().setLightTouchEnabled(true);
      webView.getSettings().setDatabaseEnabled(true);
      // Web databases are stored under the app's own data directory.
      webView.getSettings().setDatabasePath("/data/data/" + getPackageName() + "/databases/");
      webView.getSettings().setDomStorageEnabled(true);
      CookieManager.getInstance().setAcceptCookie(true);
      CookieManager.getInstance().setAcceptFileSchemeCookies(true);
      // Mixed content and third-party cookie settings exist only from API 21, hence the version
      // check.
      if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
         webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
         CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true);
      }
      if (Build.VERSION.SDK_INT > Build.VERSION_CODES.ECLAIR_MR1)
         webView.getSettings().setPluginState(android.webkit.WebSettings.PluginState.ON);
      webView.getSettings().setBuiltInZoomControls(zoomEnabled);
      webView.getSettings().setDisplayZoomControls(false);
      webView.getSettings().setSupportZoom(zoomEnabled);
      webView.getSettings().setLoadWithOverviewMode(zoomEnabled);
      webView.getSettings().setUseWideViewPort(zoomEnabled);

      // Downloads are offered to any app that can view the MIME type. If none exists, the URL is
      // opened in a browser instead.
      webView.setDownloadListener(new DownloadListener() {
         @Override
         public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength) {
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setDataAndType(Uri.parse(url), mimetype);
            try {
               startActivity(intent);
            }
            catch (android.content.ActivityNotFoundException ex) {
               LinkLauncher.openInBrowser(webView.getContext(), url);
            }
         }
      });

      // The start page is chosen in this order: the notification extra, then saved WebView state,
      // then the URL from the string resource.
      String url = "";
      // If intent provided from status bar notification, then obtain saved navigation page URL from the intent
      final Intent intent = getIntent();
      if (intent != null) {
         String navUrl = intent.getStringExtra("net.mivorio.dev528355.app520497.NAVIGATION_PAGE");
         // The extra is appended to the asset folder path only if it has no ".." segment; for
         // example, "/a/../b" is rejected and "/a/b" is accepted.
         if (navUrl != null && !navUrl.equals("") && staysInAssetFolder(navUrl))
            url = "file:///android_asset/Website802873" + navUrl;
      }
      if (!url.equals("")) webView.loadUrl(url);
      else if (savedInstanceState != null) {
         webView.restoreState(savedInstanceState);
      }
      else {
         url = getString(R.string.Website802873_webview_content);
         webView.loadUrl(url);
      }

      AdManager.showBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout), AdTypes.Placement.CONTENT);
   }


   @Override
   public boolean onKeyDown(int keyCode, KeyEvent event)
   {
      // The back key steps through WebView history first and only leaves the screen when there is
      // none left.
      if ((keyCode == KeyEvent.KEYCODE_BACK) && webView != null && webView.canGoBack())
      {
         webView.goBack();
         return true;
      }
      return super.onKeyDown(keyCode, event);
   }

   @Override
   public void onBackPressed() {
      super.onBackPressed();
   }

   protected final void showRefreshIcon() {
      // Expanding the refresh item's action view shows the loading indicator until onPageFinished
      // collapses it.
      if (refreshItem != null)
         MenuItemCompat.expandActionView(refreshItem);
   }

   // -------------------------------------------Menu items---------------------------------------------------------

   @Override
   public boolean onCreateOptionsMenu(Menu menu) {
      final MenuInflater inflater = getMenuInflater();
      inflater.inflate(R.menu.webview_options_menu, menu);
      // The item is captured here, and if a load is already in progress its indicator is shown at
      // once.
      refreshItem = menu.findItem(R.id.refresh);
      if (pageLoading)
         showRefreshIcon();
      return super.onCreateOptionsMenu(menu);
   }

   @Override
   public boolean onOptionsItemSelected(MenuItem menuItem)
   {
      switch (menuItem.getItemId()) {
         case R.id.refresh:
            if (webView != null) {
               // Loading currentUrl instead of calling reload() recovers the real page even when
               // the view is showing the about:blank placeholder after an error.
               if (currentUrl != null)
                  webView.loadUrl(currentUrl);
               else
                  webView.reload();
            }
            return true;
         default:
            return super.onOptionsItemSelected(menuItem);
      }
   }

   // -------------------------------------------Life cycle---------------------------------------------------------

   @Override
   public void onSaveInstanceState(Bundle bundle) {
      if (webView != null)
         webView.saveState(bundle);
   }

   @Override
   public void onDestroy() {
      super.onDestroy();
   }

   @Override
   public void onStart() {
      super.onStart();
   }

   @Override
   public void onStop() {
      super.onStop();
   }

   @Override
   public void onResume() {
      super.onResume();
      // The WebView is resumed by name through reflection, and resumed is set last so the offline
      // dialog is allowed again.
      callWebViewMethod("onResume");
      CookieSyncManager.getInstance().startSync();
      resumed = true;
   }

   @Override
   public void onPause() {
      super.onPause();
      // The WebView is paused, cookie syncing stops, and resumed is cleared so offline dialogs are
      // suppressed.
      callWebViewMethod("onPause");
      CookieSyncManager.getInstance().stopSync();
      resumed = false;
   }

   @Override
   public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
      // Only request code 1 with a pending location callback is handled here; any other result
      // goes to the base class.
      if ((requestCode == 1) && (pendingGeoCallback != null) && (pendingGeoOrigin != null)) {
         // If request is cancelled, the result arrays are empty.
         boolean granted = false;
         // Empty arrays mean the request was cancelled and the result stays false; otherwise a
         // single refusal denies, so [GRANTED, DENIED] gives false.
         if (grantResults.length > 0) {
            granted = true;
            for (int grantResult : grantResults)
               if (grantResult != PackageManager.PERMISSION_GRANTED) {
                  granted = false;
                  break;
               }
         }
         // The stored callback is invoked once and then cleared, so a later result cannot answer
         // the same prompt again.
         pendingGeoCallback.invoke(pendingGeoOrigin, granted, false);
         pendingGeoCallback = null;
         pendingGeoOrigin = null;
      }
      else
         super.onRequestPermissionsResult(requestCode, permissions, grantResults);
   }

   /**
    * Percent-escapes are decoded before splitting on both slash kinds, so "%2E%2E" is also caught
    * as a ".." segment and makes this return false.
    */
   private static boolean staysInAssetFolder(String path) {
      String decoded = Uri.decode(path);
      for (String segment : decoded.split("[/\\\\]")) {
         if (segment.equals(".."))
            return false;
      }
      return true;
   }

   /**
    * Calls a no-argument public WebView method by name, and does nothing when the view is null. A
    * missing method or a failed call is silently ignored.
    */
   private void callWebViewMethod(String name) {
      if (webView != null) {
         try {
            WebView.class.getMethod(name).invoke(webView);
         } catch (NoSuchMethodException e) {
         } catch (IllegalAccessException e) {
         } catch (InvocationTargetException e) {
         }
      }
   }
}
