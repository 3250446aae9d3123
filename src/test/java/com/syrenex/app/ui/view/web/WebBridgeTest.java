/*
 * Robolectric tests of the JavaScript bridge hosted in MainActivity's TbsBridgeWebView. Page calls
 * go in through pageCall, and each answer is read back as the last script the shadow WebView
 * evaluated. URL routing is driven directly through the WebViewClient using a synthetic request.
 * setUp starts the main activity and drains the intents that start-up queued, so each test sees
 * only the activities it starts itself. tearDown releases the activity after every test.
 */
package com.syrenex.app.ui.view.web;

import static com.syrenex.app.AppTestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.view.View;

import com.syrenex.app.config.AppKeys;
import com.syrenex.app.jsbridge.TbsBridgeWebView;
import com.syrenex.app.ui.MainActivity;
import com.syrenex.app.ui.PayActivity;
import com.syrenex.app.ui.WebActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import java.util.Collections;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import cn.xyouxi.dfhuj.R;

@RunWith(RobolectricTestRunner.class)
public class WebBridgeTest {

    private ActivityController<MainActivity> controller;
    private MainActivity activity;
    private TbsBridgeWebView web;

    @Before
    public void setUp() {
        controller = startMain(true);
        activity = controller.get();
        web = bridge(activity);
        // Drains every queued start intent, so later getNextStartedActivity calls return only
        // intents caused by the test body.
        while (shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity() != null) {
            // the permission request of the start
        }
    }

    @After
    public void tearDown() {
        release(activity);
    }

    /**
     * Builds a minimal main-frame GET with a user gesture and no headers. That is enough to call
     * shouldOverrideUrlLoading, onReceivedError and onReceivedHttpError.
     */
    static android.webkit.WebResourceRequest request(String url) {
        return new android.webkit.WebResourceRequest() {
            public Uri getUrl() { return Uri.parse(url); }
            public boolean isForMainFrame() { return true; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return true; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return Collections.emptyMap(); }
        };
    }

    /** Runs the main looper until the page receives a script other than the given one. */
    static String awaitScript(TbsBridgeWebView webView, String previous) throws InterruptedException {
        // String.valueOf turns a null on either side into the text null, so the comparison needs
        // no null check. The wait ends once any different script has been evaluated, which lets
        // answers produced later by background work be awaited.
        idleUntil(() -> !String.valueOf(previous).equals(String.valueOf(inner(webView).getLastEvaluatedJavascript())));
        return inner(webView).getLastEvaluatedJavascript();
    }

    /**
     * Returns whether the bridge's client took over the URL. True means the web view does not load
     * it itself.
     */
    private static boolean navigate(TbsBridgeWebView webView, String url) {
        android.webkit.WebView view = (android.webkit.WebView) webView.getView();
        return inner(webView).getWebViewClient().shouldOverrideUrlLoading(view, request(url));
    }

    @Test
    public void deviceInfoAndUnknownCallsAnswerThePage() throws Exception {
        // The device-info answer is an onAnswer call carrying an escaped JSON string. It holds an
        // integer result and a data field made only of letters, digits, underscore, equals and
        // dash.
        pageCall(web, "getDeviceInfo", null);
        assertTrue(inner(web).getLastEvaluatedJavascript(), inner(web).getLastEvaluatedJavascript()
                .matches("onAnswer\\(\"\\{\\\\\"result\\\\\":-?\\d+,\\\\\"data\\\\\":\\\\\"[A-Za-z0-9_=-]+\\\\\"}\"\\)"));

        // A handler name the bridge does not know still gets an answer: an empty string.
        pageCall(web, "noSuchHandler", "x");
        assertEquals("onAnswer(\"\")", inner(web).getLastEvaluatedJavascript());
    }

    @Test
    public void openWebAndOpenPayStartPagesThatLoadTheirUrl() throws Exception {
        // openWeb forwards animType as an intent extra. The opened WebActivity loads the URL with
        // AppKeys.urlParams appended after a question mark.
        pageCall(web, "openWeb", "{\"url\":\"https://app.game.example/news\",\"animType\":2}");
        Intent webIntent = shadowOf(activity).getNextStartedActivity();
        assertEquals(WebActivity.class.getName(), webIntent.getComponent().getClassName());
        assertEquals(2, webIntent.getIntExtra("animType", 0));
        WebActivity webPage = Robolectric.buildActivity(WebActivity.class, webIntent).setup().get();
        assertEquals("https://app.game.example/news?" + AppKeys.urlParams, inner(bridge(webPage)).getLastLoadedUrl());

        // openPay appends the same parameters and also sends the referer as the Referer header of
        // its first load.
        pageCall(web, "openPay", "{\"url\":\"https://pay.game.example/order\",\"referer\":\"https://app.game.example\",\"animType\":1}");
        Intent payIntent = shadowOf(activity).getNextStartedActivity();
        assertEquals(PayActivity.class.getName(), payIntent.getComponent().getClassName());
        ActivityController<PayActivity> pay = Robolectric.buildActivity(PayActivity.class, payIntent).setup();
        assertEquals("https://pay.game.example/order?" + AppKeys.urlParams, inner(bridge(pay.get())).getLastLoadedUrl());
        assertEquals("https://app.game.example", inner(bridge(pay.get())).getLastAdditionalHttpHeaders().get("Referer"));
        // After one pause and resume the pay page finishes itself.
        pay.pause().resume();
        assertTrue(pay.get().isFinishing());
    }

    @Test
    public void webPageAnswersBackAndCloseCalls() throws Exception {
        Intent intent = new Intent(activity, WebActivity.class).putExtra("url", "https://app.game.example/news");
        WebActivity page = Robolectric.buildActivity(WebActivity.class, intent).setup().get();
        TbsBridgeWebView pageWeb = bridge(page);

        // With no history, a back press is passed to the page as wapClickBack(). Once canGoBack is
        // true, the same press calls goBack on the web view instead.
        page.onBackPressed();
        assertEquals("wapClickBack()", inner(pageWeb).getLastEvaluatedJavascript());
        inner(pageWeb).setCanGoBack(true);
        page.onBackPressed();
        assertEquals(1, inner(pageWeb).getGoBackInvocations());

        // The page's close call finishes the hosting WebActivity.
        pageCall(pageWeb, "close", null);
        assertTrue(page.isFinishing());
    }

    @Test
    public void privacyResultHidesWelcomeAfterStayAndHandsOnPushData() throws Exception {
        // Replaces the setUp activity with one launched carrying a pushExtra extra, so the start
        // sees push data.
        release(activity);
        Intent launch = new Intent(RuntimeEnvironment.getApplication(), MainActivity.class).putExtra("pushExtra", "{\"gift\":1}");
        controller = Robolectric.buildActivity(MainActivity.class, launch).setup();
        activity = controller.get();
        // Answers the start-up permission request with a grant, then idles so start-up work
        // finishes before the bridge is fetched.
        answerPermissions(controller, true);
        idle();
        web = bridge(activity);

        // The privacyResult call makes the activity pass the push JSON to the page as an escaped
        // string argument of wapPushData. The welcome view stays visible until two seconds of
        // looper time have passed.
        pageCall(web, "privacyResult", "{\"cancelInstall\":true,\"hashParam\":\"\"}");
        assertEquals("wapPushData(\"{\\\"gift\\\":1}\")", inner(web).getLastEvaluatedJavascript());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.viewWel).getVisibility());
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
        assertEquals(View.GONE, activity.findViewById(R.id.viewWel).getVisibility());

        // Back on the main activity is also handed to the page as wapClickBack().
        activity.onBackPressed();
        assertEquals("wapClickBack()", inner(web).getLastEvaluatedJavascript());
    }

    @Test
    public void linksOfOtherSchemesStartOutsideActivities() {
        // For an intent: URL, the started intent keeps the scheme from the fragment. Its component
        // is cleared, it gains the BROWSABLE category and it is started with
        // FLAG_ACTIVITY_NEW_TASK.
        assertTrue(navigate(web, "intent://pay?id=1#Intent;scheme=weixin;package=com.tencent.mm;component=a/.B;end"));
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals("weixin", intent.getScheme());
        assertNull(intent.getComponent());
        assertTrue(intent.hasCategory(Intent.CATEGORY_BROWSABLE));
        assertTrue((intent.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);

        // An android-app: URL becomes an intent for the named package, with the remaining path
        // rebuilt into an https data URL.
        assertTrue(navigate(web, "android-app://com.example.app/https/example.com/item"));
        intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals("com.example.app", intent.getPackage());
        assertEquals("https://example.com/item", intent.getDataString());

        // Any other non-http scheme is opened with ACTION_VIEW on the raw URL.
        assertTrue(navigate(web, "mqqapi://card/show"));
        intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals("mqqapi://card/show", intent.getDataString());

        // An intent: URL naming no target is still consumed but starts nothing.
        assertTrue(navigate(web, "intent://nowhere#Intent;end"));
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());

        // The xyxopenbrowser marker sends the link to an outside viewer with the marker stripped,
        // leaving a trailing question mark. A plain https link returns false and loads in place.
        assertTrue(navigate(web, "https://shop.game.example/item?xyxopenbrowser"));
        assertEquals("https://shop.game.example/item?", shadowOf(activity).getNextStartedActivity().getDataString());

        assertFalse(navigate(web, "https://app.game.example/level2"));
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
    }

    @Test
    public void alipayLinkGoesToThePayService() {
        // A link to this cashier host is consumed without starting any activity.
        assertTrue(navigate(web, "https://mclient.alipay.com/cashier/mobilepay.htm?order=1"));
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
    }

    @Test
    public void payCallAnswersWithThePayResult() throws Exception {
        // The pay call adds a second bridge view as child 0 of the ViewWeb parent and loads the
        // pay URL there. Both views use mixed-content mode 1,
        // WebSettings.MIXED_CONTENT_NEVER_ALLOW.
        pageCall(web, "pay", "https://pay.game.example/h5");
        TbsBridgeWebView payWeb = (TbsBridgeWebView) ((ViewWeb) web.getParent()).getChildAt(0);
        assertEquals("https://pay.game.example/h5", inner(payWeb).getLastLoadedUrl());
        for (TbsBridgeWebView w : new TbsBridgeWebView[]{web, payWeb}) {
            assertEquals("no http content in https pages", 1, ((android.webkit.WebView) w.getView()).getSettings().getMixedContentMode());
        }
        // Remembers the last script so awaitScript can wait for the next, different one.
        String before = inner(web).getLastEvaluatedJavascript();

        assertTrue(navigate(payWeb, "https://mclient.alipay.com/cashier/mobilepay.htm?order=1"));
        // Hitting the cashier link in the pay view later answers the main page with result 6001
        // and an empty returnUrl. The answer arrives after the looper runs, hence awaitScript.
        assertEquals("onAnswer(\"{\\\"result\\\":6001,\\\"returnUrl\\\":\\\"\\\"}\")", awaitScript(web, before));
    }

    @Test
    public void payWithRefererAnswersWhenTheUserComesBackFromThePayApp() throws Exception {
        // payWithReferer opens the pay view with the referer sent as its Referer header.
        pageCall(web, "payWithReferer", "{\"url\":\"https://pay.game.example/wx\",\"referer\":\"https://app.game.example\"}");
        TbsBridgeWebView payWeb = (TbsBridgeWebView) ((ViewWeb) web.getParent()).getChildAt(0);
        assertEquals("https://app.game.example", inner(payWeb).getLastAdditionalHttpHeaders().get("Referer"));
        String before = inner(web).getLastEvaluatedJavascript();

        // A resume before any pay app has been launched must not answer the page.
        controller.pause().resume();
        assertEquals("no payment started yet", before, inner(web).getLastEvaluatedJavascript());

        // A weixin: link is handed to an outside activity, and the pay view then loads an empty
        // URL. From here, a resume can count as coming back from the pay app.
        assertTrue(navigate(payWeb, "weixin://wap/pay?prepayid=1"));
        assertEquals("weixin", shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getScheme());
        assertEquals("", inner(payWeb).getLastLoadedUrl());
        // saveImage starts a permission round trip, whose closing resume must not be taken as the
        // return from the pay app.
        pageCall(web, "saveImage", "data:image/png;base64,iVBORw0KGgo=");
        controller.pause().resume();
        assertEquals("a pending permission round trip takes this resume", before, inner(web).getLastEvaluatedJavascript());

        // The next resume answers result 1. A later resume, after another call's answer, sends
        // nothing more.
        controller.pause().resume();
        assertEquals("onAnswer(\"{\\\"result\\\":1}\")", inner(web).getLastEvaluatedJavascript());
        pageCall(web, "noSuchHandler", null);
        controller.pause().resume();
        assertEquals("answered once", "onAnswer(\"\")", inner(web).getLastEvaluatedJavascript());
    }

    @Test
    public void loadErrorShowsTheErrorPageWhoseRefreshReloads() {
        // A host-lookup error followed by onPageFinished hides the web view and shows the
        // noNetwork view.
        android.webkit.WebView view = (android.webkit.WebView) web.getView();
        android.webkit.WebViewClient client = inner(web).getWebViewClient();
        client.onReceivedError(view, request("https://app.game.example/home"), new android.webkit.WebResourceError() {
            public int getErrorCode() { return android.webkit.WebViewClient.ERROR_HOST_LOOKUP; }
            public CharSequence getDescription() { return "net::ERR_NAME_NOT_RESOLVED"; }
        });
        client.onPageFinished(view, "https://app.game.example/home");

        View errorPage = activity.findViewById(R.id.noNetwork);
        assertEquals(View.VISIBLE, errorPage.getVisibility());
        assertEquals(View.GONE, web.getVisibility());

        // Refresh reloads once and hides the error view right away. The web view shows again only
        // when progress reaches 100.
        activity.findViewById(R.id.refresh).performClick();
        assertEquals(1, inner(web).getReloadInvocations());
        assertEquals(View.GONE, errorPage.getVisibility());
        inner(web).getWebChromeClient().onProgressChanged(view, 100);
        assertEquals(View.VISIBLE, web.getVisibility());

        // An HTTP 404 on the main frame also brings back the error view after onPageFinished.
        client.onReceivedHttpError(view, request("https://app.game.example/home"), new android.webkit.WebResourceResponse("text/html", "utf-8", 404, "Not Found", null, null));
        client.onPageFinished(view, "https://app.game.example/home");
        assertEquals("an http error shows it too", View.VISIBLE, errorPage.getVisibility());
        ((ViewWeb) web.getParent()).open(activity, "https://app.game.example/home");
        client.onPageFinished(view, "https://app.game.example/home");
        assertEquals("a newly opened page clears it", View.VISIBLE, web.getVisibility());
    }

    @Test
    public void fileInputPickerResultReachesThePage() {
        // Single-slot holder that the lambda can write into, since the lambda cannot assign a
        // local variable.
        final Uri[][] received = new Uri[1][];
        android.webkit.WebView view = (android.webkit.WebView) web.getView();
        inner(web).getWebChromeClient().onShowFileChooser(view, value -> received[0] = value,
                new android.webkit.WebChromeClient.FileChooserParams() {
                    public int getMode() { return MODE_OPEN; }
                    public String[] getAcceptTypes() { return new String[]{"image/*"}; }
                    public boolean isCaptureEnabled() { return false; }
                    public CharSequence getTitle() { return null; }
                    public String getFilenameHint() { return null; }
                    public Intent createIntent() { return null; }
                });
        Intent picker = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_GET_CONTENT, picker.getAction());
        assertEquals("image/*", picker.getType());

        Uri picked = Uri.parse("content://media/external/images/media/7");
        // Delivering RESULT_OK with a data URI hands the page's callback an array holding just
        // that URI.
        shadowOf(activity).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(picked));
        assertArrayEquals(new Uri[]{picked}, received[0]);
    }
}
