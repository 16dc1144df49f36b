/*
 * Robolectric tests that drive MainActivity like a user would: each test launches a fresh
 * activity, types an amount and a rate, clicks a button and reads the result fields back as text.
 * The "ad_counter" SharedPreferences file is shared state between the activity and the assertions:
 * launching seeds it, and exits and counter checks update it. Two helpers change process-wide
 * settings for one action only, the default locale and System.exit handling, and restore them in
 * finally blocks so that later tests are not affected.
 */
package com.ixnovia.gstcalculator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.view.Menu;
import android.widget.EditText;
import android.widget.PopupMenu;
import android.widget.TextView;

import java.security.Permission;
import java.util.Locale;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /**
     * The activity's toast must match this text exactly, because assertions compare it with
     * equals.
     */
    private static final String BAD_INPUT = "Please enter proper data. Try again!";

    private final Application app = RuntimeEnvironment.getApplication();

    private MainActivity launch() {
        // setup() takes the activity through create, start and resume, so the views, menu and
        // action bar exist before any test touches them.
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    private SharedPreferences counter() {
        // The file name and the keys "ads" and "count" must match what MainActivity writes, or
        // these assertions read an empty file.
        return app.getSharedPreferences("ad_counter", Context.MODE_PRIVATE);
    }

    private static void type(MainActivity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    private MainActivity calculate(int button, String amount, String rate) {
        MainActivity activity = launch();
        type(activity, R.id.txt_initial, amount);
        type(activity, R.id.txt_gstrate, rate);
        // performClick runs the click listener synchronously, so the result fields can be read as
        // soon as it returns.
        activity.findViewById(button).performClick();
        return activity;
    }

    // The same, on a device whose locale writes a comma as the decimal separator.
    private MainActivity calculateInGerman(int button, String amount, String rate) {
        // The Germany locale formats 118 as "118,00", so the tests that use this helper check that
        // the output still uses a point.
        Locale previous = Locale.getDefault();
        Locale.setDefault(Locale.GERMANY);
        try {
            return calculate(button, amount, rate);
        } finally {
            // Restored in finally so that a failing assertion cannot leave later tests running
            // under the German locale.
            Locale.setDefault(previous);
        }
    }

    private static String text(MainActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    // Runs the action with System.exit turned into an exception; returns whether exit(0) was asked.
    private static boolean exitAsked(Runnable action) {
        // A one-element array, because the anonymous SecurityManager cannot assign to a captured
        // local variable.
        final boolean[] asked = {false};
        SecurityManager previous = System.getSecurityManager();
        System.setSecurityManager(new SecurityManager() {
            // With an empty body, every other permission check passes, including the
            // setSecurityManager call that restores the previous manager.
            @Override
            public void checkPermission(Permission permission) {
            }

            @Override
            public void checkExit(int status) {
                // Only status 0 counts; an exit with any other status leaves the flag false.
                asked[0] = status == 0;
                // Throwing stops the exit itself, so the test JVM keeps running.
                throw new SecurityException("exit");
            }
        });
        try {
            action.run();
        } finally {
            System.setSecurityManager(previous);
        }
        // Stays false when the action returns normally without reaching checkExit.
        return asked[0];
    }

    @Test
    public void startOpensScreenWithMenuAndSeedsCounterOnce() {
        MainActivity activity = launch();
        assertNotNull(activity.getSupportActionBar());
        // The PopupMenu only supplies an empty Menu for onCreateOptionsMenu to inflate into; the
        // anchor view is irrelevant.
        Menu menu = new PopupMenu(activity, activity.findViewById(R.id.btn_add)).getMenu();
        activity.onCreateOptionsMenu(menu);
        assertEquals("Rate", menu.findItem(R.id.action_rate).getTitle().toString());
        assertEquals("Share", menu.findItem(R.id.action_share).getTitle().toString());
        assertEquals("Yes", counter().getString("ads", null));
        assertEquals(1, counter().getInt("count", 0));

        // Setting count to 3 and launching again shows that seeding happens only on the first
        // launch and does not overwrite existing values.
        counter().edit().putInt("count", 3).commit();
        launch();
        assertEquals(3, counter().getInt("count", 0));
    }

    @Test
    public void startReseedsCounterWhenAdsIsNotAString() {
        // "ads" is stored as an int, so reading it as a string fails (Android throws
        // ClassCastException); the test expects the launch to reseed both keys rather than crash.
        counter().edit().putInt("ads", 7).putInt("count", 3).commit();
        launch();
        assertEquals("Yes", counter().getString("ads", null));
        assertEquals(1, counter().getInt("count", 0));
    }

    @Test
    public void addGstFillsNetGstTotalAndSplit() {
        // 100 at 18% gives 18.00 of tax and 118.00 in total; the tax is split equally, so CGST and
        // SGST each get 9.00% and 9.00.
        MainActivity activity = calculate(R.id.btn_add, "100", "18");
        assertEquals("100.00", text(activity, R.id.txt_netamt));
        assertEquals("18.00", text(activity, R.id.txt_gstamt));
        assertEquals("118.00", text(activity, R.id.txt_totamt));
        assertEquals("CGST(9.00%):9.00,SGST(9.00%):9.00", text(activity, R.id.txtgst));
        assertEquals("118.00", text(calculateInGerman(R.id.btn_add, "100", "18"), R.id.txt_totamt));
    }

    @Test
    public void removeGstSplitsTaxInclusiveAmount() {
        // 118 including 18% tax gives a net of 118 / 1.18 = 100.00 and tax of 18.00, split 9.00
        // and 9.00 as when adding.
        MainActivity activity = calculate(R.id.btn_sub, "118", "18");
        assertEquals("118.00", text(activity, R.id.txt_totamt));
        assertEquals("100.00", text(activity, R.id.txt_netamt));
        assertEquals("18.00", text(activity, R.id.txt_gstamt));
        assertEquals("CGST(9.00%):9.00,SGST(9.00%):9.00", text(activity, R.id.txtgst));
        assertEquals("18.00", text(calculateInGerman(R.id.btn_sub, "118", "18"), R.id.txt_gstamt));
    }

    @Test
    public void clearEmptiesFieldsAndResetsSplit() {
        MainActivity activity = calculate(R.id.btn_add, "100", "18");
        activity.findViewById(R.id.btn_clear).performClick();
        for (int id : new int[] {R.id.txt_initial, R.id.txt_gstrate, R.id.txt_netamt, R.id.txt_gstamt, R.id.txt_totamt}) {
            assertEquals("", text(activity, id));
        }
        // After clearing, the split text uses "0%" and "0.0", a different format from the
        // two-decimal text of a calculation.
        assertEquals("CGST(0%):0.0,SGST(0%):0.0", text(activity, R.id.txtgst));
    }

    @Test
    public void badInputShowsToastForAddAndRemove() {
        MainActivity activity = launch();
        type(activity, R.id.txt_initial, "100");
        activity.findViewById(R.id.btn_add).performClick();
        assertEquals(BAD_INPUT, ShadowToast.getTextOfLatestToast());
        // Net is already filled in while GST stays empty, so the activity writes the net amount
        // before it rejects the missing rate.
        assertEquals("100.00", text(activity, R.id.txt_netamt));
        assertEquals("", text(activity, R.id.txt_gstamt));

        // Reset so that the next assertion cannot pass on the toast from the first click.
        ShadowToast.reset();
        type(activity, R.id.txt_initial, "abc");
        type(activity, R.id.txt_gstrate, "18");
        activity.findViewById(R.id.btn_sub).performClick();
        assertEquals(BAD_INPUT, ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void backTwiceExitsAndCountsTheExit() {
        MainActivity activity = launch();
        activity.onBackPressed();
        assertEquals(activity.getString(R.string.press_back_again_to_exit), ShadowToast.getTextOfLatestToast());
        assertFalse(activity.isFinishing());

        // The second back press asks for exit(0), finishes the activity and raises count from the
        // seeded 1 to 2.
        assertTrue(exitAsked(activity::onBackPressed));
        assertTrue(activity.isFinishing());
        assertEquals(2, counter().getInt("count", 0));
    }

    @Test
    public void fourthCountResetsAndInterstitialCloseFinishes() {
        counter().edit().putString("ads", "Yes").putInt("count", 3).commit();
        MainActivity activity = launch();
        // With count at 3, the next check resets it to 1 without asking for exit. The stub
        // interstitial calls onAdClosed inside show(), so the finish it causes can be seen at
        // once.
        assertFalse(exitAsked(activity::checkHowManyTimesModuleIsOpened));
        assertEquals(1, counter().getInt("count", 0));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void rateOpensStoreOrFallsBackToWebPage() {
        MainActivity activity = launch();
        // Robolectric does not check activities by default, so the market: intent is recorded even
        // though nothing could handle it.
        shadowOf(activity).clickMenuItem(R.id.action_rate);
        Intent market = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, market.getAction());
        assertEquals("market://details?id=com.ixnovia.gstcalculator", market.getDataString());

        Intent web = new Intent(Intent.ACTION_VIEW,
                Uri.parse("http://play.google.com/store/apps/details?id=com.ixnovia.gstcalculator"));
        ResolveInfo browser = new ResolveInfo();
        browser.activityInfo = new ActivityInfo();
        browser.activityInfo.packageName = "browser";
        browser.activityInfo.name = "Browser";
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(web, browser);
        // With checking on, unresolvable intents throw ActivityNotFoundException, so the market
        // link fails and the activity falls back to the web URL, which the added browser entry
        // resolves.
        shadowOf(app).checkActivities(true);
        shadowOf(activity).clickMenuItem(R.id.action_rate);
        assertEquals(web.getDataString(), shadowOf(activity).getNextStartedActivity().getDataString());
    }

    @Test
    public void shareOffersStoreLinkThroughChooser() {
        MainActivity activity = launch();
        shadowOf(activity).clickMenuItem(R.id.action_share);
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The chooser wraps the real SEND intent as EXTRA_INTENT, so the assertions unwrap it
        // first.
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("text/plain", send.getType());
        assertEquals("GST Calculator", send.getStringExtra(Intent.EXTRA_SUBJECT));
        assertEquals("\nGST Calculator (CGST/SGST)\n\nhttps://play.google.com/store/apps/details?id=com.ixnovia.gstcalculator",
                send.getStringExtra(Intent.EXTRA_TEXT));
    }
}
