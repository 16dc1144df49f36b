/*
 * A GST calculator screen that takes an amount and a rate and either adds GST to a net amount or
 * extracts it from a GST-inclusive total, then shows the result split equally into CGST and SGST.
 * A banner ad loads at start, and an interstitial is preloaded for the exit path. The preferences
 * file "ad_counter" is shared by onCreate, which seeds an exit counter, and
 * checkHowManyTimesModuleIsOpened, which advances it. Back must be pressed twice within the
 * threshold to exit, and only that second press runs the counter, which either shows the
 * interstitial (whose close ends the activity) or ends the process.
 */
package com.ixnovia.gstcalculator;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.ads.MobileAds;

import java.util.Locale;

public class MainActivity extends AppCompatActivity {

    EditText txt_initial;
    EditText txt_gstrate;
    EditText txt_netamt;
    EditText txt_gstamt;
    EditText txt_totamt;
    TextView txtgst;
    Button btn_clear;
    Button btn_add;
    Button btn_sub;
    private AdView mAdView;

    private InterstitialAd mInterstitialAd;
    private static final long mTouchThreshold = 2000; // ms
    private long mLastTouch;
    /**
     * Window for the second back press; because mLastBackPress starts at 0, the first press after
     * launch always falls outside it and only shows the toast.
     */
    private static final long mBackPressThreshold = 3500; // ms
    private long mLastBackPress;

    /**
     * One Toast instance is reused so the exiting press can cancel the hint that is still on
     * screen.
     */
    private Toast pressBackToast;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        MobileAds.initialize(this.getApplicationContext(), getResources().getString(R.string.ad_app_id));
        mAdView = findViewById(R.id.adView);
        AdRequest adRequest = new AdRequest.Builder().build();
        mAdView.loadAd(adRequest);
        //shared prefrences code
        try {
            // The counter is seeded with 1 only when "ads" is absent or empty, so a count already
            // stored survives later launches.
            String restoredText = getSharedPreferences("ad_counter", MODE_PRIVATE).getString("ads", null);
            if (restoredText == null || restoredText.equals("")) {
                SharedPreferences.Editor editor = getSharedPreferences("ad_counter", MODE_PRIVATE).edit();
                editor.putString("ads", "Yes");
                editor.putInt("count", 1);
                editor.commit();
            }

        } catch (Exception e) {
            // Reading fails when "ads" holds a non-String value (getString then throws
            // ClassCastException), so the same defaults are written over it.
            SharedPreferences.Editor editor = getSharedPreferences("ad_counter", MODE_PRIVATE).edit();
            editor.putString("ads", "Yes");
            editor.putInt("count", 1);
            editor.commit();

        }

        pressBackToast = Toast.makeText(getApplicationContext(), R.string.press_back_again_to_exit, Toast.LENGTH_SHORT);
        mInterstitialAd = new InterstitialAd(this);
        mInterstitialAd.setAdUnitId(getResources().getString(R.string.interstitial_ad_unit_id));

        // Closing the interstitial finishes the activity, which completes the exit that led to
        // showing it.
        mInterstitialAd.setAdListener(new AdListener() {
            @Override
            public void onAdClosed() {
                finish();

            }

        });

        // The interstitial loads here so it has time to be ready by the time the user exits;
        // checkHowManyTimesModuleIsOpened shows it only if isLoaded() reports true.
        mInterstitialAd.loadAd(new AdRequest.Builder().build());

        txt_initial = findViewById(R.id.txt_initial);
        txt_gstrate = findViewById(R.id.txt_gstrate);
        txt_netamt = findViewById(R.id.txt_netamt);
        txt_gstamt = findViewById(R.id.txt_gstamt);
        txt_totamt = findViewById(R.id.txt_totamt);
        txtgst = findViewById(R.id.txtgst);
        btn_clear = findViewById(R.id.btn_clear);
        btn_add = findViewById(R.id.btn_add);
        btn_sub = findViewById(R.id.btn_sub);


        // Adds GST to a net amount, e.g. 100 at 18 gives net 100.00, GST 18.00, total 118.00 and
        // CGST(9.00%):9.00, SGST(9.00%):9.00.
        btn_add.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    //net amount
                    double txtinitial = Double.parseDouble(txt_initial.getText().toString());
                    // Locale.US keeps "." as the decimal mark, which the later parseDouble calls
                    // on these fields rely on.
                    txt_netamt.setText(String.format(Locale.US, "%.2f", txtinitial));

                    //gst amount
                    double grossamt = Double.parseDouble(txt_initial.getText().toString());
                    double gstperamt = Double.parseDouble(txt_gstrate.getText().toString());

                    double gstamt = ((grossamt * gstperamt) / 100);
                    txt_gstamt.setText(String.format(Locale.US, "%.2f", gstamt));

                    //total amount, from the rounded values shown
                    double grossamt2 = Double.parseDouble(txt_netamt.getText().toString());
                    double gstamt2 = Double.parseDouble(txt_gstamt.getText().toString());
                    txt_totamt.setText(String.format(Locale.US, "%.2f", (grossamt2 + gstamt2)));
                    // This split uses the default locale and is only displayed, never parsed back.
                    String cgstsgst = String.format("%.2f", Double.parseDouble(txt_gstrate.getText().toString()) / 2);
                    String cgstsgstamt = String.format("%.2f", Double.parseDouble(txt_gstamt.getText().toString()) / 2);
                    txtgst.setText("CGST(" + cgstsgst + "%):" + cgstsgstamt + "," + "SGST(" + cgstsgst + "%):" + cgstsgstamt);


                } catch (Exception e) {
                    // An empty or non-numeric field lands here, but fields set before the failing
                    // parse keep their new text; with an empty rate, the net field updates while
                    // GST and total keep old values.
                    Toast.makeText(getApplicationContext(), "Please enter proper data. Try again!", Toast.LENGTH_LONG).show();
                }
            }
        });

        // Extracts GST from an inclusive total, e.g. 118 at 18 gives divisor 1.18, net 100.00 and
        // GST 18.00; 100 at 18 gives net 84.75 (from 84.745…) and GST 15.25.
        btn_sub.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                try {

                    double txtinitial = Double.parseDouble(txt_initial.getText().toString());
                    txt_totamt.setText(String.format(Locale.US, "%.2f", txtinitial));

                    //net amount
                    double txtfinal = Double.parseDouble(txt_totamt.getText().toString());
                    double gstper = Double.parseDouble(txt_gstrate.getText().toString());
                    double gstper2 = (1 + (gstper / 100));
                    double netamt = (txtfinal / gstper2);
                    txt_netamt.setText(String.format(Locale.US, "%.2f", netamt));

                    //gst amount

                    double totamt3 = Double.parseDouble(txt_totamt.getText().toString());
                    double netamount = Double.parseDouble(txt_netamt.getText().toString());
                    double gstamt = (totamt3 - netamount);
                    txt_gstamt.setText(String.format(Locale.US, "%.2f", gstamt));

                    String cgstsgst = String.format("%.2f", Double.parseDouble(txt_gstrate.getText().toString()) / 2);
                    String cgstsgstamt = String.format("%.2f", Double.parseDouble(txt_gstamt.getText().toString()) / 2);
                    txtgst.setText("CGST(" + cgstsgst + "%):" + cgstsgstamt + "," + "SGST(" + cgstsgst + "%):" + cgstsgstamt);


                } catch (Exception e) {
                    Toast.makeText(getApplicationContext(), "Please enter proper data. Try again!", Toast.LENGTH_LONG).show();
                }
            }
        });

        btn_clear.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                try {

                    txt_initial.setText("");
                    txt_gstrate.setText("");
                    txt_netamt.setText("");
                    txt_gstamt.setText("");
                    txt_totamt.setText("");
                    // Resets the split label to a zero placeholder instead of leaving it blank.
                    txtgst.setText("CGST(0%):0.0" + "," + "SGST(0%):0.0");
                } catch (Exception e) {
                    Toast.makeText(getApplicationContext(), "Please enter proper data. Try again!", Toast.LENGTH_LONG).show();
                }
            }
        });

    }

    @Override
    public void onBackPressed() {
        {
            final long now = System.currentTimeMillis();

            // Math.abs lets a backward clock jump still count as a gap; pressing at t and again at
            // t+2000 exits, while t+4000 shows the hint again and restarts the window.
            if (Math.abs(now - mLastBackPress) > mBackPressThreshold) {
                pressBackToast.show();
                mLastBackPress = now;
            } else {
                pressBackToast.cancel();
                // The counter runs after the normal back handling, and any exception it throws is
                // ignored.
                super.onBackPressed();
                try {
                    checkHowManyTimesModuleIsOpened();
                } catch (Exception e) {

                }
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_main, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle action bar item clicks here.
        switch (item.getItemId()) {
            case R.id.action_rate:
                try {
                    // The market: URI opens the store app; if no app can handle it, the web store
                    // page is opened instead.
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + this.getPackageName())));
                } catch (ActivityNotFoundException anfe) {
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/details?id=" + this.getPackageName())));
                }
                break;
            case R.id.action_share:
                String shareString = "https://play.google.com/store/apps/details?id=" + this.getPackageName();
                try {
                    Intent i = new Intent(Intent.ACTION_SEND);
                    i.setType("text/plain");
                    i.putExtra(Intent.EXTRA_SUBJECT, "GST Calculator");
                    String sAux = "\nGST Calculator (CGST/SGST)\n\n";
                    sAux = sAux + shareString;
                    i.putExtra(Intent.EXTRA_TEXT, sAux);
                    // A chooser lets the user pick the sharing app; failures here are ignored
                    // silently.
                    startActivity(Intent.createChooser(i, "Choose one"));
                } catch (Exception e) {
                }
                break;
        }


        // Every item, handled or not, is still passed to the superclass.
        return super.onOptionsItemSelected(item);
    }

    // Counts exits; on every multiple of 4 the counter is reset and the interstitial shown,
    // otherwise the process exits.
    public void checkHowManyTimesModuleIsOpened() {
        String restoredText = getSharedPreferences("ad_counter", MODE_PRIVATE).getString("ads", null);
        // Nothing happens when "ads" is missing, a state onCreate's seeding normally prevents.
        if (restoredText != null) {
            getSharedPreferences("ad_counter", MODE_PRIVATE).getString("ads", "Yes");
            // Starting from the seeded 1, three exits give 2, 3 and 4, so the third exit after
            // each reset reaches a multiple of 4 and triggers the ad branch.
            int count = getSharedPreferences("ad_counter", MODE_PRIVATE).getInt("count", 1);
            count++;
            SharedPreferences.Editor editor = getSharedPreferences("ad_counter", MODE_PRIVATE).edit();
            editor.putString("ads", "Yes");
            // The incremented count is committed before the test and is overwritten with 1 when
            // the ad branch is taken.
            editor.putInt("count", count);
            editor.commit();
            if (count % 4 == 0) {
                SharedPreferences.Editor editor1 = getSharedPreferences("ad_counter", MODE_PRIVATE).edit();
                editor1.putString("ads", "Yes");
                editor1.putInt("count", 1);
                editor1.commit();
                // The counter is reset to 1 even when no ad is loaded, so an unready ad is skipped
                // for that cycle and not retried on the next exit.
                if (mInterstitialAd.isLoaded()) {
                    mInterstitialAd.show();

                }

            } else {
                finish();
                // After finish(), System.exit(0) ends the whole process, not only this activity.
                System.exit(0);
            }

        }
    }

}
