/*
 * Hosts a WebView that shows web content, and decides for each link whether the WebView loads it
 * or another app on the device opens it. PageClient tracks each load through the shared fields
 * currentUrl, loading and lastUrl. It drives the toolbar refresh spinner, and on a failed
 * main-page load it swaps in about:blank and offers a retry dialog. ChromeClient answers location
 * prompts from pages and parks the callback in pendingGeoCallback and pendingGeoOrigin until
 * onRequestPermissionsResult delivers the answer. onCreate must attach both clients and settings
 * before the first load, and the lifecycle methods pause, resume and save the WebView.
 */
package com.mivorio.dev775341.app914411;

import android.annotation.TargetApi;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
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
import java.lang.reflect.Method;

public class Website687873 extends MivorioActivity 
{
	/**
	 * Assigned in onCreate and set to null by onRenderProcessGone after destroy, so every later
	 * use checks for null first.
	 */
	WebView webView;
	/**
	 * URL of the last page that started loading, except about:blank; error handling, the Retry
	 * button and the refresh item all reload it.
	 */
	private String currentUrl;
	MenuItem refreshItem;
	/**
	 * True between onResume and onPause; the connection-error dialog is only shown while it is
	 * true.
	 */
	private boolean resumed;
	int appId = -1;
	private int pendingIndex = -1;
	/**
	 * Chooses the route in handleUrl: false keeps ordinary links in the WebView and sends sms
	 * links through launchUri, true hands every non-web URL to another app; no method here assigns
	 * it.
	 */
	private boolean openExternally = false;
    private boolean loading = false;
    private boolean geolocationEnabled = false;
    private boolean zoomEnabled = true;
    /**
     * Held from the moment a permission request starts until the result or the rationale dialog
     * answers the page.
     */
    private GeolocationPermissions.Callback pendingGeoCallback = null;
    private String pendingGeoOrigin = null;
    /**
     * Both location permissions are requested together under request code 1, which
     * onRequestPermissionsResult matches.
     */
    private static String[] locationPermissions = new String[]{android.Manifest.permission.ACCESS_FINE_LOCATION, android.Manifest.permission.ACCESS_COARSE_LOCATION};

    final class PageClient extends WebViewClient
	{
		/**
		 * Last URL routed by shouldOverrideUrlLoading or the launch helpers; a request for
		 * about:blank replays it.
		 */
		String lastUrl = "";
		
		@Override
		public void  	onLoadResource (WebView view, String url)
		{
		}
		
		@Override
		public void onPageFinished(WebView view, String url) 
		{
			// Stops the spinner that onPageStarted began, then flushes cookies to storage.
			loading = false;
			if (refreshItem != null) {
				android.support.v4.view.MenuItemCompat.setActionView(refreshItem, null);
			}
			CookieSyncManager.getInstance().sync();
			// about:blank is what handleLoadError loads after a failure, so clearing history keeps
			// Back from landing on that blank page.
			if (url.equals("about:blank")) {
				view.clearHistory();
			}
		}
		
		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) 
		{
			// Skipping about:blank keeps currentUrl on the failed page, so Retry and refresh fetch
			// the real page again.
			if (!url.equals("about:blank")) {
				currentUrl = url;
			}
			loading = true;
			startRefreshAnimation();
		}
		
		@Override 
		public void onReceivedError(WebView view, int errorCode, final String description, String failingUrl) 
		{
			handleLoadError(view, failingUrl);
		}		
		
		@Override
		@TargetApi(Build.VERSION_CODES.N)
		public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error)
		{
			// Fires for sub-resources too, but handleLoadError acts only when the failing URL is
			// the page itself.
			handleLoadError(view, request.getUrl().toString());
		}

		private void handleLoadError(final WebView view, String failingUrl)
		{
			if ((currentUrl != null) && (currentUrl.equals(failingUrl))) {
				view.loadUrl("about:blank");
				// The blank page still replaces the failed one while the activity is paused or
				// finishing; only the dialog is skipped.
				if (!resumed) return;
				if (isFinishing()) return;
				
				android.support.v7.app.AlertDialog.Builder dlg = new android.support.v7.app.AlertDialog.Builder(Website687873.this);
				dlg.setTitle("No Internet connection");
				dlg.setMessage("Please check your connection and try again.");
				dlg.setPositiveButton("Retry", new DialogInterface.OnClickListener() 
				{
					@Override
					public void onClick(DialogInterface dialog, int which) 
					{
						// Reads currentUrl when the button is pressed, not when the dialog was
						// built.
						if (currentUrl != null) {
							view.loadUrl(currentUrl);
						}
					}
				});
				dlg.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				});
				dlg.create().show();
			}
		}
		
		@TargetApi(Build.VERSION_CODES.N)
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, final WebResourceRequest request)
		{
			return handleUrl(view, request.getUrl());
		}
		
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) 
		{
			// Empty or null URLs are swallowed so the WebView does not navigate; lastUrl records
			// them as given.
			if ((url == null) || (url.equals(""))) {
				lastUrl = url;
				return true;
			}
			return handleUrl(view, Uri.parse(url));
		}

		/**
		 * Returns true when the WebView must not load the URI itself, either because another app
		 * took it or because the attempt failed with a toast.
		 */
		private boolean handleUrl(WebView view, Uri uri)
		{
			final String scheme = uri.getScheme();
			final String urlString = uri.toString();
			// App links are tested before any scheme, so they never reach the scheme checks below.
			if (UrlUtils.isAppLink(uri))	{
				if (!IntentUtils.openAppLink(Website687873.this, uri)) {
					Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UrlUtils.getDisplayUrl(uri)), Toast.LENGTH_SHORT).show();
				}
				lastUrl = uri.toString();
				return true;
			}
			if ("tel".equals(scheme)) {
				final String phoneNumber = UrlUtils.getPhoneNumber(uri);
				// ACTION_DIAL opens the dialer with the number filled in; the call is not placed.
				final Uri dialUri = UriIntentFactory.buildUri(phoneNumber, 5432);
				launchIntent(Intent.ACTION_DIAL, dialUri, R.string.dialer_not_available);
				return true;
			}
			
			// With openExternally true, sms links skip this branch and go through the native-app
			// route below.
			if (!openExternally && ("sms".equals(scheme) || "smsto".equals(scheme))) {
				Uri smsUri = UriIntentFactory.rebuildUri(uri, 5432);
				launchUri(smsUri, scheme);
				return true;
			}
			
			// Each of these schemes becomes an ACTION_VIEW intent; true is returned even when no
			// app handles it, because launchIntent has already shown a toast.
			if ("mailto".equals(scheme))
			{
				Uri emailUri = UriIntentFactory.rebuildUri(uri, 5418);
				launchIntent(Intent.ACTION_VIEW, emailUri, R.string.no_email_clients_configured);
				return true;
			}
			if ("geo".equals(scheme))
			{
				Uri geoUri = UriIntentFactory.rebuildUri(uri, 5418);
				launchIntent(Intent.ACTION_VIEW, geoUri, R.string.no_app_found_to_open_map_location);
				return true;
			}
			if ("market".equals(scheme))
			{
				Uri marketUri = UriIntentFactory.rebuildUri(uri, 5432);
				launchIntent(Intent.ACTION_VIEW, marketUri, R.string.no_app_found_to_open_market_link);
				return true;
			}
			if ("vnd.youtube".equals(scheme))
			{
				Uri ytUri = UriIntentFactory.rebuildUri(uri, 5383);
				launchIntent(Intent.ACTION_VIEW, ytUri, R.string.no_app_found_to_open_url);
				return true;
			}
			if (!openExternally) {
	        	// This asset URL is always left to the WebView to load.
	        	if ("file:///android_asset/webkit/".equals(urlString)) return false;
	        	if ("about:blank".equalsIgnoreCase(urlString))	{
					Uri originalUri = Uri.parse(lastUrl);
					boolean isSpecialUri = (originalUri != null) && ("mivorio".equals(originalUri.getScheme()) || "tel".equals(originalUri.getScheme()) || "mailto".equals(originalUri.getScheme()) || "geo".equals(originalUri.getScheme()) || "market".equals(originalUri.getScheme()) || "vnd.youtube".equals(originalUri.getScheme()) || "sms".equals(originalUri.getScheme()) || "smsto".equals(originalUri.getScheme()));
					if (isSpecialUri) {
						handleUrl(view, originalUri);
					} else {
		        		view.loadUrl(lastUrl);
					}
	        		return true;
	        	}
				// An ordinary link: record it and let the WebView load it.
				lastUrl = urlString;
	        	return false;
			}
			else {
				// External route: web URLs still load in the WebView, anything else is converted
				// to a native-app URI and opened outside.
				Uri nativeAppUri = null;
				String nativeAppUrl = null;
				try
				{
					if (UrlUtils.isWebUrl(uri)) {
						lastUrl = urlString;
						return false;
					}
					nativeAppUri = UriIntentFactory.toNativeAppUri(uri);
					nativeAppUrl = nativeAppUri.toString();
					try {
						IntentUtils.openUrl(view.getContext(), nativeAppUrl);
					}
					catch (ActivityNotFoundException e) {
						Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
					}
					lastUrl = nativeAppUrl;
					return true;
				}
				catch (Exception e)
				{
					if (UrlUtils.isWebUrl(uri)) {
						Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UrlUtils.formatDisplayUrl(UrlUtils.getDisplayUrl(uri))), Toast.LENGTH_SHORT).show();
					}
					else {
						if (nativeAppUri != null) {
							Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UrlUtils.getDisplayUrl(nativeAppUri)), Toast.LENGTH_SHORT).show();
							lastUrl = nativeAppUrl;
							return true;
						}
						Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UrlUtils.getDisplayUrl(uri)), Toast.LENGTH_SHORT).show();
					}
					lastUrl = urlString;
					return true;
				}
			}
		}
		
		/**
		 * lastUrl is set before the attempt so an about:blank replay can retry it; a
		 * failureMessage of 0 suppresses the toast.
		 */
		private boolean launchIntent(String action, Uri uri, int failureMessage)
		{
			lastUrl = uri.toString();
			try 
			{
				Intent intent = new Intent(action, uri);
				startActivity(intent);
				return true;
			} 
			catch (Exception e) 
			{
				if (failureMessage != 0) Toast.makeText(getApplicationContext(), failureMessage, Toast.LENGTH_SHORT).show();
				return false;
			}
		}
		
		/**
		 * Same pattern as launchIntent, but the intent comes from IntentUtils.createSmsIntent and
		 * failure always shows a toast.
		 */
		private boolean launchUri(Uri uri, String schemeName)
		{
			lastUrl = uri.toString();
			try
			{
				Intent intent = IntentUtils.createSmsIntent(uri, schemeName);
				startActivity(intent);
				return true;
			} 
			catch (Exception e) 
			{
				Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
				return false;
			}
		}
		
		@Override
		public boolean onRenderProcessGone(WebView view, RenderProcessGoneDetail detail) {
			// App will crash when this happens unless do this
			if (webView != null) {
				webView.destroy();
				webView = null;
			}
			return true;
		}

	    @Override
	    public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
	        // Passes every request through unchanged, so nothing is intercepted.
	        return super.shouldInterceptRequest(view, url);
	    }
	}

    final class ChromeClient extends WebChromeClient 
    {
    	@Override
    	public void onGeolocationPermissionsShowPrompt(final String origin, final GeolocationPermissions.Callback callback) {
            // Pages are refused at once when geolocation is off; the final false means the answer
            // is not remembered.
            if (!geolocationEnabled) {
                callback.invoke(origin, false, false);
                return;
            }

            // Both permissions must already be granted for the page to get location without asking
            // the user.
            if (android.support.v4.content.ContextCompat.checkSelfPermission(Website687873.this, android.Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED && android.support.v4.content.ContextCompat.checkSelfPermission(Website687873.this, android.Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                callback.invoke(origin, true, false);
                return;
            }

            pendingGeoCallback = callback;
            pendingGeoOrigin = origin;

            // When a rationale is due, a dialog explains first: OK starts the system request,
            // while Cancel or dismissing it refuses the page.
            if (ActivityCompat.shouldShowRequestPermissionRationale(Website687873.this, android.Manifest.permission.ACCESS_FINE_LOCATION) || ActivityCompat.shouldShowRequestPermissionRationale(Website687873.this, android.Manifest.permission.ACCESS_COARSE_LOCATION)) {
                String strMessage = getString(R.string.location_permission_request);
                DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dlgInterface, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Website687873.this, locationPermissions, 1);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                                pendingGeoCallback.invoke(pendingGeoOrigin, false, false);
                            default:
                                break;
                        }
                    }
                };
                DialogInterface.OnCancelListener cancel_listener = new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingGeoCallback.invoke(pendingGeoOrigin, false, false);
                    }
                };

                new android.support.v7.app.AlertDialog.Builder(Website687873.this).setMessage(strMessage).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancel_listener).create().show();
            } else {
                ActivityCompat.requestPermissions(Website687873.this, locationPermissions, 1);
            }
    	}

        @Override
        public void onExceededDatabaseQuota(String url, String databaseIdentifier, long currentQuota, long estimatedSize, long totalUsedQuota, WebStorage.QuotaUpdater quotaUpdater) {
            // Doubles the page's own estimate, e.g. an estimate of 5 MB yields a 10 MB quota.
            quotaUpdater.updateQuota(estimatedSize * 2);
        }

    }
    private final static ParentChecker parentChecker = new ParentChecker();
    
    @Override
    protected String getActivityTitleForAnalytics() {
    	return getString(R.string.Website687873_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
    	return "Website";
    }
    
    @Override
    protected boolean getHandleCustomWindowColor() {
    	return false;
    }

	@Override
	public void onBackPressed() 
	{
		super.onBackPressed();
	}
	
    @Override
    protected void setContentView()
    {
    	setContentView(R.layout.webview_main);
    }
    
	@Override
	public String[] getParentClassNamesArray() 
	{
		return getResources().getStringArray(R.array.activity_000_classes);
	}   
	
	@Override
	protected boolean isDetailActivity() 
	{
		return false;
	}
	
	@Override
	protected boolean isParentReachable() 
	{
		// Parent reachability is delegated to the shared parentChecker with the "material" key.
		if (this instanceof MivorioActivity) {
			return parentChecker.isReachable(this, "material");
		}
		return false;		
	}
	
    @Override
    protected boolean isToolbarEnabled() 
    {
    	return true;
    }

    /**
     * Calls a public no-argument WebView method by name through reflection and ignores lookup or
     * call failures; it does nothing once webView is null.
     */
    private void invokeWebViewMethod(String methodName)
    {
    	if (webView != null) {
			try {
				Method m = WebView.class.getMethod(methodName);
				m.invoke(webView);
			} catch (NoSuchMethodException e) {
			} catch (IllegalAccessException e) {
			} catch (InvocationTargetException e) {
			}

    	}
    }

	@Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
		// The lookup runs only while appId still holds its -1 default.
		if (appId == -1) {
			appId = AppUtils.getAppId(this);
		}
		setToolbarTitle(R.string.Website687873_activity_title);
		
		// Must exist before onPageFinished, onPause and onResume call
		// CookieSyncManager.getInstance().
		CookieSyncManager.createInstance(this);
        
		webView = findViewById(R.id.webView1);
		// Both clients are attached before any loadUrl below, so the first page already goes
		// through PageClient.
		webView.setWebChromeClient(new ChromeClient());
        if (geolocationEnabled)
            webView.getSettings().setGeolocationEnabled(true);
		webView.setWebViewClient(new PageClient());
	    webView.getSettings().setJavaScriptEnabled(true);
	    webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
		webView.getSettings().setLightTouchEnabled(true);
		webView.getSettings().setDatabaseEnabled(true);
        // Web databases are kept under this app's own data directory.
        webView.getSettings().setDatabasePath("/data/data/" + getPackageName() + "/databases/");
        webView.getSettings().setDomStorageEnabled(true);
	    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
	        webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
			CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true);
	    }
	    if (Build.VERSION.SDK_INT > Build.VERSION_CODES.ECLAIR_MR1) {
			webView.getSettings().setPluginState(WebSettings.PluginState.ON);
	    }

        // Pinch zoom works, but on-screen zoom buttons stay hidden.
        webView.getSettings().setBuiltInZoomControls(zoomEnabled);
        webView.getSettings().setDisplayZoomControls(false);
        webView.getSettings().setSupportZoom(zoomEnabled);
	    webView.getSettings().setLoadWithOverviewMode(zoomEnabled);
		webView.getSettings().setUseWideViewPort(zoomEnabled);
        // Downloads are handed to an app registered for the URL and MIME type, and fall back to
        // opening the URL plainly.
        webView.setDownloadListener(new DownloadListener() {

            @Override
            public void onDownloadStart(String url, String userAgent,
                                        String contentDisposition, String mimetype,
                                        long contentLength) {
                Intent i = new Intent(Intent.ACTION_VIEW);
                i.setDataAndType(Uri.parse(url), mimetype);
                try {
					Website687873.this.startActivity(i);
                }
                catch (ActivityNotFoundException e) {
					IntentUtils.openUrl(webView.getContext(), url);
                }
            }
        });

        // Start page order: a navigation-page extra first, then restored state, then the default
        // URL resource.
        String navPage = "";
		Intent i = getIntent();
        if (i != null) {
			navPage = i.getStringExtra("com.mivorio.dev775341.app914411.NAVIGATION_PAGE");
		}
		if ((navPage != null) && (!navPage.equals(""))) { 
		 	String navUrl = "file:///android_asset/Website687873" + navPage;
		 	webView.loadUrl(navUrl);
		}
		else if (savedInstanceState != null) {
	        webView.restoreState(savedInstanceState);
		}
		else
			webView.loadUrl(getString(R.string.Website687873_webview_content));
		
		LinearLayout contentAdLayout = findViewById(R.id.contentAdLayout);
		AdHelper.loadAd(this, contentAdLayout, AdConfig.Placement.CONTENT);
    }
	
    @Override
	public void  onDelayedAdLoad()
	{
		super.onDelayedAdLoad();
		LinearLayout contentAdLayout = findViewById(R.id.contentAdLayout);
		AdHelper.loadAd(this, contentAdLayout, AdConfig.Placement.CONTENT);
	}
    
	protected final void startRefreshAnimation() {
		if (refreshItem != null) {
			// Swaps the refresh icon for a progress view until onPageFinished clears it.
			android.support.v4.view.MenuItemCompat.setActionView(refreshItem, R.layout.refresh_progress);
		}
    }
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.webview_options_menu, menu);
		refreshItem = menu.findItem(R.id.refresh);
        // The menu can be built after a load has started, so the loading flag restores the spinner
        // it missed.
        if (loading) startRefreshAnimation();
        return super.onCreateOptionsMenu(menu);
	}
	
	@Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        switch (item.getItemId())
        {
            case R.id.refresh:
                if (webView != null)
                {
                    // After a failed load the view shows about:blank, so reloading currentUrl
                    // fetches the failed page rather than the blank one.
                    if (currentUrl != null) {
                        webView.loadUrl(currentUrl);
                    } else {
                        webView.reload();
                    }
                }
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }	

	@Override
	public void onPause() 
	{
		super.onPause();
		invokeWebViewMethod("onPause");
        CookieSyncManager.getInstance().stopSync();
        resumed = false;
	}
	
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Only answers a location request this activity started; an empty result array, as from a
        // cancelled request, counts as refused.
        if (requestCode == 1 && pendingGeoCallback != null && pendingGeoOrigin != null) {
            boolean permission_granted = false;
            if (grantResults.length > 0) {
                permission_granted = true;
                for (int result : grantResults) {
                    if (result != PackageManager.PERMISSION_GRANTED) {
                        permission_granted = false;
                        break;
                    }
                }
            }

            pendingGeoCallback.invoke(pendingGeoOrigin, permission_granted, false);
            // Cleared so a later result cannot answer the same page twice.
            pendingGeoCallback = null;
            pendingGeoOrigin = null;
        } else {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    @Override
	public void onResume() 
	{
		super.onResume();
		invokeWebViewMethod("onResume");
		CookieSyncManager.getInstance().startSync();
    	// Set last so the error dialog can show only after the activity has fully resumed.
    	resumed = true;
	}
	
	@Override
    public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);
		// onCreate restores this state only when no navigation-page extra is present.
		if (webView != null) {
			webView.saveState(outState);
		}
	}
	
	@Override
	public void onStart() 
	{
		super.onStart();
	}
		
	@Override
    public boolean onKeyDown(int keyCode, KeyEvent event)
    {
		// Back steps through the WebView's history first and leaves the activity only when there
		// is nothing to go back to, or the WebView is gone with its renderer.
		if (keyCode == KeyEvent.KEYCODE_BACK && webView != null && webView.canGoBack()) 
	    {
	        webView.goBack();
	        return true;
	    }
	    return super.onKeyDown(keyCode, event);
    }

	@Override
	public void onDestroy()
    {
    	super.onDestroy();
    }
	
	@Override
	public void onStop()
	{
		super.onStop();
	}	
}
