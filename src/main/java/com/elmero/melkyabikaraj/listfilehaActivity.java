/*
 * Builds a vertical list of listing cards in gl, either from a JSON array saved in
 * SharedPreferences or from server pages fetched with OkHttp. Loading starts only when the binding
 * made in onStart connects: onServiceConnected takes the service's OkHttpClient and then, by
 * preference flags, skips loading, replays the saved array or calls loadfileha. loadfileha posts
 * the stored filters, sort order and page, and its callback adds a card for each visible row on
 * the main thread, skipping ids in filesadded. A scroll listener calls showpage to raise the page
 * kept in page0 and load again, loadfailed lowers it, and paging keeps scroll requests from
 * overlapping.
 */
package com.elmero.melkyabikaraj;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.text.TextUtils;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.view.ContextThemeWrapper;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.github.clans.fab.FloatingActionMenu;
import com.watermark.androidwm_light.WatermarkBuilder;
import com.watermark.androidwm_light.bean.WatermarkImage;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;

import okhttp3.Call;
import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Every write to the fields below happens on the main thread, in lifecycle callbacks, the service
 * callback or runnables posted to the main Looper, so the list state is never changed from the
 * OkHttp worker thread.
 */
public class listfilehaActivity extends AppCompatActivity {
    /**
     * Taken from the bound service in onServiceConnected and null before that, so loadfileha and
     * showpage can only work once the connection has been made.
     */
    OkHttpClient client;
    /**
     * Holds sortby and orderby, which go with every page request; it is also set in
     * onServiceConnected, so loadfileha depends on the connection for it as well as for client.
     */
    SharedPreferences spsort;

    /**
     * Set in onCreate and used to inflate every cvlistfile card, in both the saved-list path and
     * the server path.
     */
    LayoutInflater inflater2;
    /**
     * The bound service instance; here it is only used to hand out the shared OkHttpClient.
     */
    server mService;
    String APP_ID = "YOUR_APP_ID";
    /**
     * Starts null and is filled from the zoonkan preferences in onServiceConnected, then replaced
     * by the jsondata of each card the server path shows. loadfileha reads its id only while
     * idzoonkan0 is still "0".
     */
    JSONObject data0 = null;
    /**
     * Sent unchanged with every page request; it becomes "1" only on a connection where the
     * fromlogin preference is not "no".
     */
    String flaglast = "0";
    LinearLayout gl;
    /**
     * When non-empty it is the heading prefix on every card, instead of the first key whose value
     * is "true"; it is built as name + " - " + name2 from the zoonkan data.
     */
    String typezoonkan = "";
    /**
     * Once loadfileha replaces "0" with an id from data0 or from a non-empty argument, that value
     * stays and later pages send the same one.
     */
    String idzoonkan0 = "0";
    /**
     * Moves forward once for every six visible rows in a response and wraps back to 0 when it
     * reaches banners.length.
     */
    int indexbanner = 0;
    /**
     * Its length is the wrap point for indexbanner; with five entries the index runs 0, 1, 2, 3, 4
     * and then back to 0.
     */
    String[] banners = new String[]{
            "YOUR_AD_UNIT_ID_1",
            "YOUR_AD_UNIT_ID_2",
            "YOUR_AD_UNIT_ID_3",
            "YOUR_AD_UNIT_ID_4",
            "YOUR_AD_UNIT_ID_5"
    };
    /**
     * Set to true just before the scroll listener requests a page. It goes back to false when that
     * page's new listener is installed, or in loadfailed. While it is true, further scroll events
     * start no request.
     */
    boolean paging = false;
    /**
     * Kept so that each page can remove the listener the previous page installed before adding its
     * own, which leaves at most one of these listeners on the ScrollView.
     */
    ViewTreeObserver.OnScrollChangedListener onscroll;
    /**
     * Ids of the cards already added to gl. Both paths check this list before adding a card, so a
     * row whose id is present is dropped, whether it comes back on a later page or after the
     * service reconnects.
     */
    public ArrayList<Integer> filesadded = new ArrayList<>();

    /**
     * True between onServiceConnected and onStop or onServiceDisconnected; nothing in this class
     * reads it.
     */
    boolean mBound = false;

    /**
     * onStart binds again every time the activity comes to the foreground, so onServiceConnected
     * can run many times in one activity's life, and each time it picks a loading branch afresh
     * from the preferences.
     */
    private ServiceConnection connection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName className,
                                       IBinder service) {
            // The cast only holds for the binder of the server service bound in onStart, which
            // returns its own instance through getService.
            server.LocalBinder binder = (server.LocalBinder) service;
            mService = binder.getService();
            mBound = true;
            // client and spsort must be assigned before any branch below runs, because loadfileha
            // builds its request from both.
            client = mService.getServer();
            spsort = getSharedPreferences("sort", MODE_PRIVATE);

            // Full display width in pixels; each card is made 10 px narrower than that and
            // centred, for example 1070 px on a 1080 px screen.
            Display display = getWindowManager().getDefaultDisplay();
            Point size = new Point();
            display.getSize(size);
            int width = size.x;


            // The list container that every card is added to.
            gl = findViewById(R.id.gvlistfileha);

            SharedPreferences sptekrari = getSharedPreferences("tekrari", MODE_PRIVATE);
            // A non-empty report value is used up here: it is cleared with commit and nothing
            // loads on this connection, so the list keeps whatever it already shows.
            if (getSharedPreferences("gozaresh", MODE_PRIVATE).getString("report", "").length() > 0) {
                getSharedPreferences("gozaresh", MODE_PRIVATE).edit().putString("report", "").commit();
            } else {
                // fromlogin defaults to "no" when it is unset, so only an explicitly stored other
                // value leads to the last branch.
                if (getSharedPreferences("filelist", MODE_PRIVATE).getString("fromlogin", "no").equals("no")) {
                    if (sptekrari.getBoolean("tekrari", false)) {
                        // The flag is cleared with commit before the replay starts, so the saved
                        // list is shown once per time the flag is set and the next connection
                        // falls through to a server load.
                        sptekrari.edit().putBoolean("tekrari", false).commit();
                        try {
                            // An empty or malformed files string throws here; the catch at the end
                            // swallows it, so gl is not cleared and the progress bar is left as it
                            // was.
                            final JSONArray data = new JSONArray(sptekrari.getString("files", ""));
                            final helper mh = new helper(getApplicationContext());
                            // Clears the cards currently shown before the saved rows are added.
                            gl.removeAllViews();

                            findViewById(R.id.loginprogressBar).setVisibility(View.GONE);

                            // Adds the saved files one by one so the UI stays responsive
                            Thread t = new Thread(new Runnable() {

                                @Override
                                public void run() {
                                    // Runs on the worker thread and only schedules work; every
                                    // view change happens in the runnable posted to the main
                                    // thread.
                                    for (int i = 0; i < data.length(); i++) {
                                        try {
                                            final JSONObject obj = data.getJSONObject(i);
                                            // Views may only be changed on the main thread, so
                                            // each card is built in a runnable posted there. obj
                                            // is a new final variable on each pass, which lets the
                                            // runnable capture this row.
                                            new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                                                @Override
                                                public void run() {
                                                    try {

                                                        // Inflated with no parent, so the LayoutParams set
                                                        // just below are the only layout rules the card
                                                        // gets.
                                                        final View view = inflater2.inflate(R.layout.cvlistfile, null);
                                                        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(width - 10,
                                                                ViewGroup.LayoutParams.WRAP_CONTENT);
                                                        params.gravity = Gravity.CENTER;
                                                        view.setLayoutParams(params);

                                                        // jsondata is a JSON string nested inside the row;
                                                        // if it is missing or does not parse, the catch at
                                                        // the end of the runnable drops this card and the
                                                        // other rows still appear.
                                                        String stringData = obj.getString("jsondata");
                                                        final JSONObject jsondata = new JSONObject(stringData);


                                                        TextView tarikh = (TextView) view.findViewById(R.id.tarikh);
                                                        TextView moshtarinamerizi = (TextView) view.findViewById(R.id.moshtariname);
                                                        TextView shomarehmelk = (TextView) view.findViewById(R.id.shomarefile);
                                                        TextView tedadotagh = (TextView) view.findViewById(R.id.otagh);
                                                        TextView tabaghat = (TextView) view.findViewById(R.id.tabaghe);
                                                        TextView metraj = (TextView) view.findViewById(R.id.metraj);
                                                        TextView omrebana = (TextView) view.findViewById(R.id.omrebana);
                                                        TextView metri = (TextView) view.findViewById(R.id.metri);
                                                        TextView kol = (TextView) view.findViewById(R.id.kol);
                                                        TextView address = (TextView) view.findViewById(R.id.cvlistfileaddress);
                                                        TextView saze = (TextView) view.findViewById(R.id.esmemoshaveramlak);


                                                        // If this block hits any other runtime error, the
                                                        // remaining fields in it are skipped, but the card
                                                        // is still finished and added further down.
                                                        try {
                                                            try {
                                                                // If the key is missing, the text keeps its layout
                                                                // value, and the view is hidden only when that value
                                                                // is empty.
                                                                omrebana.setText("عمربنا:" + jsondata.getString("عمر بنا"));
                                                            } catch (JSONException e) {
                                                            }
                                                            if (omrebana.getText().toString().length() <= 0) {
                                                                omrebana.setVisibility(View.GONE);
                                                            }

                                                            try {
                                                                tarikh.setText(jsondata.getString("تاریخ ثبت فایل"));
                                                            } catch (JSONException e) {
                                                            }

                                                            try {

                                                                // The heading is made of a prefix and an owner
                                                                // field. The prefix is the zone text when one was
                                                                // loaded.
                                                                if (typezoonkan.length() > 0) {
                                                                    moshtarinamerizi.setText(typezoonkan);
                                                                } else {
                                                                    // Without a zone text, the prefix is the first key,
                                                                    // in the order jsondata returns its keys, whose
                                                                    // value reads as the string "true"; if there is no
                                                                    // such key the layout text stays.
                                                                    Iterator<String> itr = jsondata.keys();
                                                                    while (itr.hasNext()) {
                                                                        String key = itr.next();
                                                                        if (jsondata.getString(key).equals("true")) {
                                                                            moshtarinamerizi.setText(key);
                                                                            break;
                                                                        }
                                                                    }
                                                                }
                                                                // If the owner key is missing, the exception comes
                                                                // after the prefix was set, so the heading keeps
                                                                // just the prefix. Example: typezoonkan "A - B" and
                                                                // owner "C" give "A - B - C".
                                                                moshtarinamerizi.setText(moshtarinamerizi.getText().toString() + " - " + jsondata.getString("نام مالک"));
                                                            } catch (Exception ex2) {
                                                            }

                                                            try {
                                                                shomarehmelk.setText(obj.getString("id"));
                                                            } catch (JSONException e) {
                                                            }
                                                            try {
                                                                // Rows that lack the first key fall back to a second
                                                                // key with its own label; if both are missing, the
                                                                // layout text stays.
                                                                tedadotagh.setText("اتاق:" + jsondata.getString("تعداد اتاق"));
                                                            } catch (JSONException e) {
                                                                try {
                                                                    tedadotagh.setText("عرض گذر: " + jsondata.getString("عرض گذر"));
                                                                } catch (JSONException jsonException) {
                                                                    jsonException.printStackTrace();
                                                                }
                                                            }
                                                            try {
                                                                // Same fallback pattern: the first key that is
                                                                // present decides both the label and the value.
                                                                tabaghat.setText("طبقه:" + jsondata.getString("طبقه"));
                                                            } catch (JSONException e) {
                                                                try {
                                                                    tabaghat.setText("عرض ملک: " + jsondata.getString("عرض ملک"));
                                                                } catch (JSONException ex) {
                                                                    ex.printStackTrace();
                                                                }

                                                            }
                                                            try {
                                                                // Three keys are tried in turn, and the first one
                                                                // present fills metraj.
                                                                metraj.setText("متراژ:" + jsondata.getString("متراژ بنا"));
                                                            } catch (JSONException e) {
                                                                try {
                                                                    metraj.setText("متراژزمین:" + jsondata.getString("متراژ زمین"));
                                                                } catch (JSONException ex) {
                                                                    try {
                                                                        metraj.setText("متراژ:" + jsondata.getString("متراژ کف مغازه"));
                                                                    } catch (Exception ex2) {
                                                                    }
                                                                }

                                                            }

                                                            try {
                                                                // For a JSON null, getString returns the text
                                                                // "null", so that text is compared here to skip
                                                                // empty price fields.
                                                                if (!jsondata.getString("مبلغ رهن").equals("null")) {
                                                                    metri.setText("رهن:" + mh.toprice(jsondata.getString("مبلغ رهن")));
                                                                }
                                                            } catch (JSONException e) {
                                                            }

                                                            try {
                                                                if (!jsondata.getString("مبلغ اجاره").equals("null")) {
                                                                    kol.setText("اجاره:" + mh.toprice(jsondata.getString("مبلغ اجاره")));
                                                                }
                                                            } catch (JSONException e) {
                                                            }

                                                            try {
                                                                // This runs after the two earlier price fields, so
                                                                // when a row has both kinds, the per-meter and total
                                                                // prices overwrite metri and kol.
                                                                if (!jsondata.getString("قیمت هر متر").equals("null")) {
                                                                    metri.setText("متری:" + mh.toprice(jsondata.getString("قیمت هر متر")));
                                                                }
                                                            } catch (JSONException e) {
                                                            }

                                                            try {
                                                                if (!jsondata.getString("قیمت کل").equals("null")) {
                                                                    kol.setText("کل:" + mh.toprice(jsondata.getString("قیمت کل")));
                                                                }
                                                            } catch (JSONException e) {
                                                            }


                                                            try {
                                                                address.setText("آدرس:" + jsondata.getString("نام محله یا خیابان اصلی") + " " + jsondata.getString("آدرس دقیق"));
                                                            } catch (JSONException e) {
                                                            }
                                                            // Marquee ellipsizing only scrolls while the view is
                                                            // selected, so setSelected(true) is what starts the
                                                            // long address moving.
                                                            address.setEllipsize(TextUtils.TruncateAt.MARQUEE);
                                                            address.setSelected(true);


                                                            try {
                                                                if (jsondata.getString("فایل VIP").equals("true")) {
                                                                    ImageView vipicon = (ImageView) view.findViewById(R.id.vipicon);
                                                                    vipicon.setVisibility(View.VISIBLE);
                                                                }
                                                            } catch (JSONException e) {
                                                            }

                                                            try {
                                                                // The label shows if either parking key is "true".
                                                                // If the first key is missing, getString throws
                                                                // before the second one is read and the label stays
                                                                // hidden.
                                                                if (jsondata.getString("پارکینگ اختصاصی").equals("true") || jsondata.getString("پارکینگ مشاع").equals("true")) {
                                                                    ((TextView) view.findViewById(R.id.parkingdar)).setVisibility(View.VISIBLE);
                                                                }
                                                            } catch (JSONException ex) {
                                                            }

                                                            try {
                                                                if (jsondata.getString("انباری").equals("true")) {
                                                                    ((TextView) view.findViewById(R.id.anbaridar)).setVisibility(View.VISIBLE);
                                                                }
                                                            } catch (JSONException ex) {
                                                            }

                                                            try {
                                                                if (jsondata.getString("سند دارد").equals("true")) {
                                                                    ((TextView) view.findViewById(R.id.sanaddare)).setVisibility(View.VISIBLE);
                                                                }
                                                            } catch (JSONException ex) {
                                                            }


                                                            try {
                                                                // moshtaridarad is a boolean on the row itself, not
                                                                // inside jsondata.
                                                                if (obj.getBoolean("moshtaridarad")) {
                                                                    ((TextView) view.findViewById(R.id.moshtaridare)).setVisibility(View.VISIBLE);
                                                                }
                                                            } catch (JSONException ex) {
                                                            }


                                                            try {
                                                                // Every occurrence of the text "null" is removed, so
                                                                // a JSON null sazande shows as an empty name.
                                                                saze.setText(obj.getString("sazande").replace("null", ""));
                                                            } catch (JSONException ex) {
                                                            }
                                                        } catch (Exception ex) {
                                                        }

                                                        try {
                                                            // This sits outside the big try block, so the
                                                            // elevator label is still checked after an error in
                                                            // the fields above.
                                                            if (jsondata.getString("آسانسور").equals("true")) {
                                                                ((TextView) view.findViewById(R.id.asanaordar)).setVisibility(View.VISIBLE);
                                                            }
                                                        } catch (JSONException ex) {
                                                        }

                                                        try {
                                                            // images is a comma-separated list. The loop picks
                                                            // the last non-empty entry: "a,b" loads b, and ",a"
                                                            // splits into "" and "a" and loads a. Only the first
                                                            // image found is loaded.
                                                            if (obj.getString("images").contains("UserFiles")) {
                                                                String[] imagess = obj.getString("images").split(",");
                                                                for (int j = imagess.length - 1; j >= 0; j--) {
                                                                    if (imagess[j].length() > 0) {
                                                                        ImageView mainimage = view.findViewById(R.id.imgagahi);

                                                                        // Glide loads the image asynchronously into
                                                                        // mainimage, scaled down to 200 by 200 pixels.
                                                                        Glide.with(listfilehaActivity.this)
                                                                                .load(Uri.parse(imagess[j]))
                                                                                .apply(new RequestOptions().override(200, 200)).into(mainimage);

                                                                        mainimage.setScaleType(ImageView.ScaleType.FIT_XY);
                                                                        break;
                                                                    }
                                                                }
                                                            }
                                                        } catch (Exception ex) {

                                                        }

                                                        try {
                                                            // A videos value that contains UserFiles makes the
                                                            // video logo visible on the card.
                                                            if (obj.getString("videos").contains("UserFiles")) {
                                                                ImageView videoicon = view.findViewById(R.id.videologo);
                                                                videoicon.setVisibility(View.VISIBLE);
                                                            }
                                                        } catch (Exception ex) {

                                                        }

                                                        try {
                                                            // Overlays the play icon bitmap onto mainimage with
                                                            // alpha 250 at position 0,0; a JSONException from
                                                            // the videos key skips this step.
                                                            if (obj.getString("videos").contains("UserFiles")) {
                                                                Bitmap watermarkImage = BitmapFactory.decodeResource(getResources(), R.drawable.ic_baseline_play_circle_outline_24);
                                                                WatermarkImage watermark = new WatermarkImage(watermarkImage)
                                                                        .setImageAlpha(250)
                                                                        .setPositionX(0)
                                                                        .setPositionY(0)
                                                                        .setSize(1);

                                                                //set your original image and create watermark.
                                                                ImageView mainimage = view.findViewById(R.id.imgagahi);
                                                                WatermarkBuilder
                                                                        .create(listfilehaActivity.this, mainimage)
                                                                        .loadWatermarkImage(watermark)
                                                                        .getWatermark().setToImageView(mainimage);
                                                            }
                                                        } catch (JSONException ex) {
                                                        }
                                                        // Tapping a card writes the row's JSON to the file
                                                        // preferences with commit, so it is stored before
                                                        // filedetailActivity starts and reads it.
                                                        final FrameLayout cv = (FrameLayout) view.findViewById(R.id.carviewFL);
                                                        cv.setOnClickListener(new View.OnClickListener() {
                                                            @Override
                                                            public void onClick(View v) {
                                                                SharedPreferences sp = getSharedPreferences("file", MODE_PRIVATE);
                                                                sp.edit().putString("data", obj.toString()).commit();
                                                                Intent co = new Intent(listfilehaActivity.this, filedetailActivity.class);
                                                                startActivity(co);

                                                            }
                                                        });

                                                        boolean added = false;
                                                        // A linear scan over every id added so far;
                                                        // Integer.equals compares numeric values, so boxed
                                                        // ids match by number. A row without an integer id
                                                        // throws here and is dropped.
                                                        for (int j = 0; j < filesadded.size(); j++) {
                                                            if (filesadded.get(j).equals(obj.getInt("id"))) {
                                                                added = true;
                                                            }
                                                        }
                                                        if (added == false) {
                                                            gl.addView(view);
                                                            filesadded.add(obj.getInt("id"));
                                                        }
                                                    } catch (Exception ex) {
                                                    }
                                                }
                                            }, 1);

                                            // Spaces the posts about 300 ms apart, so ten saved
                                            // rows take roughly three seconds to appear in full.
                                            Thread.sleep(300);
                                        } catch (Exception ex) {
                                        }
                                    }
                                }
                            });
                            // The worker thread ends after the last row is scheduled; nothing
                            // holds on to it.
                            t.start();


                        } catch (JSONException e) {
                        }
                    } else {
                        try {
                            // Reads the zone the list is filtered by. An empty value makes the
                            // JSONObject constructor throw, so data0 stays null and typezoonkan
                            // stays empty.
                            SharedPreferences sp = getSharedPreferences("zoonkan", MODE_PRIVATE);
                            String stringdata = sp.getString("data", "");
                            data0 = new JSONObject(stringdata);
                            // If data parses but lacks name or name2, data0 is still set, so
                            // loadfileha can take its id even though the heading prefix stays
                            // empty.
                            typezoonkan = data0.getString("name") + " - " + data0.getString("name2");
                        } catch (JSONException ex) {
                        }
                        try {
                            // The empty argument lets loadfileha choose the zone id from
                            // idzoonkan0 or data0.
                            loadfileha("");
                        } catch (JSONException e) {
                        }
                    }
                } else {
                    // On this path flaglast becomes "1" and goes with every later request from
                    // this instance, and the zone data is cleared, so typezoonkan is not set here.
                    flaglast = "1";
                    SharedPreferences sp = getSharedPreferences("zoonkan", MODE_PRIVATE);
                    sp.edit().putString("data", "").commit();

                    // Reset to "no" so that the next connection, for example after returning from
                    // a detail screen, takes the first branch instead of this one.
                    getSharedPreferences("filelist", MODE_PRIVATE).edit().putString("fromlogin", "no").commit();
                    // The menu is shown only on this path; its button opens MainActivity and
                    // finishes this activity.
                    FloatingActionMenu menu = findViewById(R.id.home);
                    menu.setVisibility(View.VISIBLE);

                    menu.setOnMenuButtonClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            Intent ci = new Intent(listfilehaActivity.this, MainActivity.class);
                            startActivity(ci);
                            finish();

                        }
                    });
                    try {
                        loadfileha("");
                    } catch (JSONException e) {
                    }

                }
            }

        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            // client and spsort keep their last values here; only the flag changes.
            mBound = false;
        }
    };


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Only the layout, the inflater and the page number are set up here; all loading waits for
        // the service connection.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_listfileha);
        inflater2 = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
        // Each new instance starts at page 1. onStart and later connections do not reset it, so a
        // reload after returning to this screen asks for the page last reached.
        getSharedPreferences("page0", MODE_PRIVATE).edit().putInt("page", 1).commit();

    }


    /**
     * Fetches one page of rows for the current filters and adds the visible ones to gl. It needs
     * client and spsort from the service connection, and it returns at once because the request
     * runs asynchronously.
     */
    public void loadfileha(String idzoonkan) throws JSONException {
        // The progress bar stays visible until the response callback or loadfailed hides it.
        findViewById(R.id.loginprogressBar).setVisibility(View.VISIBLE);

        // Looks up the same view id as the gl field, so cards go into the same list either way.
        LinearLayout gl=(LinearLayout) findViewById(R.id.gvlistfileha);


        Display display = getWindowManager().getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        int width = size.x;

        final helper mh=new helper(getApplicationContext());

        try {
            // While idzoonkan0 is still "0", data0's id is used. If data0 is null, the exception
            // is caught and the value stays "0".
            if(idzoonkan0.equals("0")){
                idzoonkan0 = data0.getString("id");
            }
        }catch (Exception ex) {
        }
        try {
            // A non-empty argument always replaces the stored id; the empty string leaves it as it
            // is.
            if(!idzoonkan.isEmpty()){
                idzoonkan0 = idzoonkan;
            }
        }catch (Exception ex) {
        }
        // Both values default to an empty string, which is sent as it is when the user has no
        // login stored.
        String num=getSharedPreferences("login", MODE_PRIVATE).getString("mobile", "");
        String code=getSharedPreferences("login", MODE_PRIVATE).getString("code", "");
        SharedPreferences sp = getSharedPreferences("location",MODE_PRIVATE);
        SharedPreferences sp_fitlers = getSharedPreferences("fitlers",MODE_PRIVATE);
        try {
            SharedPreferences sp_file = getSharedPreferences("searchparams", MODE_PRIVATE);
            // Each put commits on its own, so the region, city and zone id of this request are
            // written before it is sent.
            sp_file.edit().putString("mantaghe", sp.getString("ostan", "")).commit();
            sp_file.edit().putString("shahr", sp.getString("shahr", "")).commit();
            sp_file.edit().putString("idzoonkan", idzoonkan0).commit();
        }catch (Exception ex) {
        }
        // Range filters come in pairs of from and to values. The rahn and ejare bounds default to
        // "0", the other filters to an empty string, and the sort defaults are the values written
        // inline.
        FormBody postData = new FormBody.Builder()
                .add("mobile", num)
                .add("code",code)
                .add("idzoonkan",idzoonkan0)
                .add("flaglast",flaglast)
                .add("ostan",sp.getString("ostan",""))
                .add("shahr",sp.getString("shahr",""))
                .add("sortby",spsort.getString("sortby","تاریخ ثبت فایل"))
                .add("orderby",spsort.getString("orderby","نزولی"))
                .add("metrajaz",sp_fitlers.getString("metrajaz",""))
                .add("metrajta",sp_fitlers.getString("metrajta",""))
                .add("otaghaz",sp_fitlers.getString("otaghaz",""))
                .add("otaghta",sp_fitlers.getString("otaghta",""))
                .add("tabagheaz",sp_fitlers.getString("tabagheaz",""))
                .add("tabagheta",sp_fitlers.getString("tabagheta",""))
                .add("omrebanaaz",sp_fitlers.getString("omrebanaaz",""))
                .add("omrebanata",sp_fitlers.getString("omrebanata",""))
                .add("rahnaz",sp_fitlers.getString("rahnaz","0"))
                .add("rahnta",sp_fitlers.getString("rahnta","0"))
                .add("ejareaz",sp_fitlers.getString("ejareaz","0"))
                .add("ejareta",sp_fitlers.getString("ejareta","0"))
                .add("gheymatkolta",sp_fitlers.getString("gheymatkolta",""))
                .add("gheymatkolaz",sp_fitlers.getString("gheymatkolaz",""))
                .add("asansor",sp_fitlers.getString("asansor",""))
                .add("parking",sp_fitlers.getString("parking",""))
                .add("anbari",sp_fitlers.getString("anbari",""))
                .add("sanaddar",sp_fitlers.getString("sanaddar",""))
                .add("faghatrahn",sp_fitlers.getString("faghatrahn",""))
                .add("faghataks",sp_fitlers.getString("faghataks",""))
                .add("faghatfilm",sp_fitlers.getString("faghatfilm",""))
                .add("faghatmoshtaridar",sp_fitlers.getString("faghatmoshtaridar",""))
                .add("jahat",sp_fitlers.getString("jahat",""))
                .add("mogheyat",sp_fitlers.getString("mogheyat",""))
                .add("page", ""+getSharedPreferences("page0",MODE_PRIVATE).getInt("page",1))
                .build();
        String url="https://listings.example/api/loadfiles_2022";
        // When the helper reports "moshaver", the body is rebuilt with the loginUser username,
        // password and token instead of mobile and code, and sent to the second endpoint; the
        // filters and the page are the same as above.
        if(mh.adminOrMoshaver().equals("moshaver")){
            SharedPreferences sploginuser = getSharedPreferences("loginUser",MODE_PRIVATE);
            postData = new FormBody.Builder()
                    .add("username",sploginuser.getString("username",""))
                    .add("password",sploginuser.getString("password",""))
                    .add("token",sploginuser.getString("token",""))
                    .add("idzoonkan",idzoonkan0)
                    .add("flaglast",flaglast)
                    .add("ostan",sp.getString("ostan",""))
                    .add("shahr",sp.getString("shahr",""))
                    .add("sortby",spsort.getString("sortby","تاریخ ثبت فایل"))
                    .add("orderby",spsort.getString("orderby","نزولی"))
                    .add("metrajaz",sp_fitlers.getString("metrajaz",""))
                    .add("metrajta",sp_fitlers.getString("metrajta",""))
                    .add("otaghaz",sp_fitlers.getString("otaghaz",""))
                    .add("otaghta",sp_fitlers.getString("otaghta",""))
                    .add("tabagheaz",sp_fitlers.getString("tabagheaz",""))
                    .add("tabagheta",sp_fitlers.getString("tabagheta",""))
                    .add("omrebanaaz",sp_fitlers.getString("omrebanaaz",""))
                    .add("omrebanata",sp_fitlers.getString("omrebanata",""))
                    .add("rahnaz",sp_fitlers.getString("rahnaz","0"))
                    .add("rahnta",sp_fitlers.getString("rahnta","0"))
                    .add("ejareaz",sp_fitlers.getString("ejareaz","0"))
                    .add("ejareta",sp_fitlers.getString("ejareta","0"))
                    .add("gheymatkolta",sp_fitlers.getString("gheymatkolta",""))
                    .add("gheymatkolaz",sp_fitlers.getString("gheymatkolaz",""))
                    .add("asansor",sp_fitlers.getString("asansor",""))
                    .add("parking",sp_fitlers.getString("parking",""))
                    .add("anbari",sp_fitlers.getString("anbari",""))
                    .add("sanaddar",sp_fitlers.getString("sanaddar",""))
                    .add("faghatrahn",sp_fitlers.getString("faghatrahn",""))
                    .add("faghataks",sp_fitlers.getString("faghataks",""))
                    .add("faghatfilm",sp_fitlers.getString("faghatfilm",""))
                    .add("faghatmoshtaridar",sp_fitlers.getString("faghatmoshtaridar",""))
                    .add("jahat",sp_fitlers.getString("jahat",""))
                    .add("mogheyat",sp_fitlers.getString("mogheyat",""))
                    .add("page", ""+getSharedPreferences("page0",MODE_PRIVATE).getInt("page",1))
                    .build();
            url="https://listings.example/api/loadfilesM_2022";
        }
        Request request = new Request.Builder()
                .url(url)
                .post(postData)
                .build();
        // enqueue runs the call on an OkHttp worker thread; exactly one of the two callbacks below
        // reports the result.
        client.newCall(request).enqueue(new okhttp3.Callback(){
            @Override
            public void onResponse(Call call, final okhttp3.Response response) throws IOException {
                try {
                    // This runs on the worker thread. A body that is not a JSON object throws into
                    // the outer catch, which reports the generic message through loadfailed.
                    final String strresp = response.body().string();
                    final JSONObject obj = new JSONObject(strresp);
                    // Everything from here on touches views, so it is posted to the main thread
                    // with a 50 ms delay.
                    new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                        @Override
                        public void run() {

                            try {
                                // Any status other than "ok" shows the server's msg through
                                // loadfailed; a missing msg throws and shows the generic message
                                // instead.
                                if (obj.getString("status").equals("ok")) {
                                    helper mh = new helper(getApplicationContext());


                                    JSONArray data = obj.getJSONArray("data");
                                    findViewById(R.id.loginprogressBar).setVisibility(View.GONE);
                                    // Counts the visible rows of this response only; it starts
                                    // again at 0 for each page.
                                    int j=0;
                                    for (int i = 0; i < data.length(); i++) {
                                        final JSONObject obj = data.getJSONObject(i);
                                        String stringData = obj.optString("jsondata");
                                        final JSONObject jsondata;
                                        try {
                                            jsondata = new JSONObject(stringData);
                                        } catch (JSONException e) {
                                            continue; // a row without readable jsondata is left out, and the rows after it still show
                                        }
                                        // Private files are only listed for their owner
                                        boolean visible = !jsondata.getBoolean("فایل شخصی و غیرقابل مشاهده برای دیگران");
                                        if(visible == false) {

                                            // Example: with an idamlaki of "7", a private row is
                                            // shown only if owneridamlak is "7" and
                                            // owneridmoshaver is "0".
                                            String idmalek = getSharedPreferences("login", MODE_PRIVATE).getString("idamlaki", "");

                                            if (idmalek.length() > 0) {
                                                if (obj.getString("owneridamlak").equals(idmalek)) {
                                                    if (obj.getString("owneridmoshaver").equals("0")) {
                                                        visible = true;
                                                    }
                                                }
                                            } else {
                                                // Without an idamlaki, a private row is shown only
                                                // when the stored loginUser id equals
                                                // owneridmoshaver; with neither id stored, every
                                                // private row is shown.
                                                idmalek = getSharedPreferences("loginUser", MODE_PRIVATE).getString("id", "");

                                                if (idmalek.length() > 0) {
                                                    if (obj.getString("owneridmoshaver").equals(idmalek)) {
                                                        visible = true;
                                                    }
                                                } else {
                                                    visible = true;
                                                }
                                            }
                                        }
                                        if(visible){
                                            // Example: in a response of twelve visible rows, j
                                            // reaches 6 on the sixth and the twelfth row, and each
                                            // time it goes back to 0 and indexbanner moves forward
                                            // by one.
                                            j++;
                                            if (j > 5) {
                                                j = 0;
                                                indexbanner++;
                                                if (indexbanner >= banners.length) {
                                                    indexbanner = 0;
                                                }
                                            }

                                            // Inflated without a parent and sized like the
                                            // saved-list cards, 10 px narrower than the display
                                            // and centred.
                                            final View view = inflater2.inflate(R.layout.cvlistfile, null);
                                            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(width - 10,
                                                    ViewGroup.LayoutParams.WRAP_CONTENT);
                                            params.gravity = Gravity.CENTER;
                                            view.setLayoutParams(params);


                                            TextView tarikh = (TextView) view.findViewById(R.id.tarikh);
                                            TextView moshtarinamerizi = (TextView) view.findViewById(R.id.moshtariname);
                                            final TextView shomarehmelk = (TextView) view.findViewById(R.id.shomarefile);
                                            TextView tedadotagh = (TextView) view.findViewById(R.id.otagh);
                                            TextView tabaghat = (TextView) view.findViewById(R.id.tabaghe);
                                            TextView metraj = (TextView) view.findViewById(R.id.metraj);
                                            TextView omrebana = (TextView) view.findViewById(R.id.omrebana);
                                            TextView metri = (TextView) view.findViewById(R.id.metri);
                                            TextView kol = (TextView) view.findViewById(R.id.kol);
                                            TextView address = (TextView) view.findViewById(R.id.cvlistfileaddress);
                                            TextView saze = (TextView) view.findViewById(R.id.esmemoshaveramlak);
                                            // The same filling rules as the saved-list cards. The
                                            // differences are that the address has no label, the
                                            // VIP icon can change, a private label exists, and the
                                            // elevator check is inside the guarded block.
                                            try {
                                                omrebana.setText("عمربنا:" + jsondata.getString("عمر بنا"));
                                            } catch (JSONException e) {
                                            }
                                            if (omrebana.getText().toString().length() <= 0) {
                                                omrebana.setVisibility(View.GONE);
                                            }

                                            try {
                                                tarikh.setText(jsondata.getString("تاریخ ثبت فایل"));
                                            } catch (JSONException e) {
                                            }

                                            try {

                                                if (typezoonkan.length() > 0) {
                                                    moshtarinamerizi.setText(typezoonkan);
                                                } else {
                                                    Iterator<String> itr = jsondata.keys();
                                                    while (itr.hasNext()) {
                                                        String key = itr.next();
                                                        if (jsondata.getString(key).equals("true")) {
                                                            moshtarinamerizi.setText(key);
                                                            break;
                                                        }
                                                    }
                                                }
                                                // As in the saved path, a missing owner key leaves
                                                // the heading with just its prefix.
                                                moshtarinamerizi.setText(moshtarinamerizi.getText().toString() + " - " + jsondata.getString("نام مالک"));
                                            } catch (Exception ex) {
                                            }
                                            // Each shown row replaces data0, so on a later call
                                            // with idzoonkan0 still "0", loadfileha would read the
                                            // id of the last row shown.
                                            data0 = jsondata;
                                            try {
                                                try {
                                                    shomarehmelk.setText(obj.getString("id"));
                                                } catch (JSONException e) {
                                                }
                                                try {
                                                    tedadotagh.setText("اتاق:" + jsondata.getString("تعداد اتاق"));
                                                } catch (JSONException e) {
                                                    try {
                                                        tedadotagh.setText("عرض گذر: " + jsondata.getString("عرض گذر"));
                                                    } catch (JSONException jsonException) {
                                                        jsonException.printStackTrace();
                                                    }
                                                }
                                                try {
                                                    tabaghat.setText("طبقه:" + jsondata.getString("طبقه"));
                                                } catch (JSONException e) {
                                                    try {
                                                        tabaghat.setText("عرض ملک: " + jsondata.getString("عرض ملک"));
                                                    } catch (JSONException ex) {
                                                        ex.printStackTrace();
                                                    }

                                                }
                                                try {
                                                    metraj.setText("متراژ:" + jsondata.getString("متراژ بنا"));
                                                } catch (JSONException e) {
                                                    try {
                                                        metraj.setText("متراژزمین:" + jsondata.getString("متراژ زمین"));
                                                    } catch (JSONException ex) {
                                                        try {
                                                            metraj.setText("متراژ:" + jsondata.getString("متراژ کف مغازه"));
                                                        } catch (Exception ex2) {
                                                        }
                                                    }

                                                }

                                                try {
                                                    if (!jsondata.getString("مبلغ رهن").equals("null")) {
                                                        metri.setText("رهن:" + mh.toprice(jsondata.getString("مبلغ رهن")));
                                                    }
                                                } catch (JSONException e) {
                                                }

                                                try {
                                                    if (!jsondata.getString("مبلغ اجاره").equals("null")) {
                                                        kol.setText("اجاره:" + mh.toprice(jsondata.getString("مبلغ اجاره")));
                                                    }
                                                } catch (JSONException e) {
                                                }

                                                try {
                                                    if (!jsondata.getString("قیمت هر متر").equals("null")) {
                                                        metri.setText("متری:" + mh.toprice(jsondata.getString("قیمت هر متر")));
                                                    }
                                                } catch (JSONException e) {
                                                }

                                                try {
                                                    if (!jsondata.getString("قیمت کل").equals("null")) {
                                                        kol.setText("کل:" + mh.toprice(jsondata.getString("قیمت کل")));
                                                    }
                                                } catch (JSONException e) {
                                                }


                                                try {
                                                    // Unlike the saved-list cards, the address here is
                                                    // the street field and the exact-address field
                                                    // joined by a space, with no label in front.
                                                    address.setText(jsondata.getString("نام محله یا خیابان اصلی") + " " + jsondata.getString("آدرس دقیق"));
                                                } catch (JSONException e) {
                                                }
                                                // Marquee scrolling needs the view to be selected,
                                                // which the next line does.
                                                address.setEllipsize(TextUtils.TruncateAt.MARQUEE);
                                                address.setSelected(true);


                                                try {
                                                    // The icon's visibility also serves as the VIP
                                                    // marker that the click handler checks later.
                                                    if (jsondata.getString("فایل VIP").equals("true")) {
                                                        try {
                                                            ImageView vipicon = (ImageView) view.findViewById(R.id.vipicon);
                                                            vipicon.setVisibility(View.VISIBLE);
                                                            // An address other than "-" means the subscription gives access to it
                                                            if (!jsondata.getString("آدرس دقیق").equals("-")) {
                                                                vipicon.setImageDrawable(getResources().getDrawable(R.drawable.lockopened));
                                                            }
                                                        } catch (JSONException ex) {
                                                        }
                                                    }
                                                } catch (JSONException e) {
                                                }

                                                try {
                                                    if (jsondata.getString("پارکینگ اختصاصی").equals("true") || jsondata.getString("پارکینگ مشاع").equals("true")) {
                                                        ((TextView) view.findViewById(R.id.parkingdar)).setVisibility(View.VISIBLE);
                                                    }
                                                } catch (JSONException ex) {
                                                }

                                                try {
                                                    if (jsondata.getString("انباری").equals("true")) {
                                                        ((TextView) view.findViewById(R.id.anbaridar)).setVisibility(View.VISIBLE);
                                                    }
                                                } catch (JSONException ex) {
                                                }

                                                try {
                                                    if (jsondata.getString("سند دارد").equals("true")) {
                                                        ((TextView) view.findViewById(R.id.sanaddare)).setVisibility(View.VISIBLE);
                                                    }
                                                } catch (JSONException ex) {
                                                }


                                                try {
                                                    if (jsondata.getString("آسانسور").equals("true")) {
                                                        ((TextView) view.findViewById(R.id.asanaordar)).setVisibility(View.VISIBLE);
                                                    }
                                                } catch (JSONException ex) {
                                                }

                                                try {
                                                    // A row shown despite the private flag gets the
                                                    // shakhsiye label, so the owner can see it is hidden
                                                    // from others.
                                                    if (jsondata.getString("فایل شخصی و غیرقابل مشاهده برای دیگران").equals("true")) {
                                                        ((TextView) view.findViewById(R.id.shakhsiye)).setVisibility(View.VISIBLE);
                                                    }
                                                } catch (JSONException ex) {
                                                }

                                                try {
                                                    if (obj.getBoolean("moshtaridarad")) {
                                                        ((TextView) view.findViewById(R.id.moshtaridare)).setVisibility(View.VISIBLE);
                                                    }
                                                } catch (JSONException ex) {
                                                }


                                                try {
                                                    // All occurrences of the text "null" are removed, so
                                                    // a JSON null sazande shows as an empty name.
                                                    saze.setText(obj.getString("sazande").replace("null", ""));
                                                } catch (JSONException ex) {
                                                }
                                            } catch (Exception ex) {
                                            }

                                            try {
                                                if (obj.getString("images").contains("UserFiles")) {
                                                    // A defaultaks value containing UserFiles is used as
                                                    // the card image first. Otherwise the loop falls
                                                    // back to the last non-empty entry of images, the
                                                    // same way as in the saved-list path.
                                                    if (obj.getString("defaultaks").contains("UserFiles")) {
                                                        ImageView mainimage = view.findViewById(R.id.imgagahi);

                                                        Glide.with(listfilehaActivity.this)
                                                                .load(Uri.parse(obj.getString("defaultaks")))
                                                                .apply(new RequestOptions().override(200, 200)).into(mainimage);

                                                        mainimage.setScaleType(ImageView.ScaleType.FIT_XY);
                                                    } else {
                                                        String[] imagess = obj.getString("images").split(",");
                                                        for (int j2 = imagess.length - 1; j2 >= 0; j2--) {
                                                            if (imagess[j2].length() > 0) {
                                                                ImageView mainimage = view.findViewById(R.id.imgagahi);

                                                                Glide.with(listfilehaActivity.this)
                                                                        .load(Uri.parse(imagess[j2]))
                                                                        .apply(new RequestOptions().override(200, 200)).into(mainimage);

                                                                mainimage.setScaleType(ImageView.ScaleType.FIT_XY);
                                                                break;
                                                            }
                                                        }
                                                    }
                                                }
                                            } catch (Exception ex) {

                                            }


                                            try {
                                                // No watermark is drawn on this path; only the video
                                                // logo marks rows that have a video.
                                                if (obj.getString("videos").contains("UserFiles")) {
                                                    ImageView videoicon = view.findViewById(R.id.videologo);
                                                    videoicon.setVisibility(View.VISIBLE);
                                                }
                                            } catch (Exception ex) {

                                            }

                                            // On tap, the current visibility of the VIP icon is
                                            // read together with the exact-address field to decide
                                            // between the dialog and opening the details directly.
                                            final FrameLayout cv = (FrameLayout) view.findViewById(R.id.carviewFL);
                                            cv.setOnClickListener(new View.OnClickListener() {
                                                @Override
                                                public void onClick(View v) {
                                                    final ImageView vipicon = (ImageView) view.findViewById(R.id.vipicon);
                                                    try {
                                                        // Locked VIP file: offer to view it anyway or to renew the subscription
                                                        if (vipicon.getVisibility() == View.VISIBLE && jsondata.getString("آدرس دقیق").equals("-")) {
                                                            LayoutInflater factory = LayoutInflater.from(listfilehaActivity.this);
                                                            final View sortdialogview = factory.inflate(R.layout._cvtamdideshterak, null);


                                                            // The dialog uses the AppCompat DayNight alert theme
                                                            // through a ContextThemeWrapper, and the layout
                                                            // inflated above becomes its whole content.
                                                            AlertDialog.Builder sorbdialogbuilder = new AlertDialog.Builder(new ContextThemeWrapper(listfilehaActivity.this, R.style.Theme_AppCompat_DayNight_Dialog_Alert));
                                                            sorbdialogbuilder.setView(sortdialogview);

                                                            final AlertDialog sortdialog = sorbdialogbuilder.create();
                                                            sortdialog.show();
                                                            Button show = (Button) sortdialogview.findViewById(R.id.show);
                                                            show.setOnClickListener(new View.OnClickListener() {
                                                                @Override
                                                                public void onClick(View v) {
                                                                    SharedPreferences sp=getSharedPreferences("file", MODE_PRIVATE);
                                                                    // The show button still opens the details: it stores
                                                                    // the row JSON with commit before filedetailActivity
                                                                    // starts, the same hand-off as an unlocked card, and
                                                                    // then closes the dialog.
                                                                    sp.edit().putString("data",obj.toString()).commit();

                                                                    Intent ii=new Intent(listfilehaActivity.this, filedetailActivity.class);
                                                                    startActivity(ii);
                                                                    sortdialog.cancel();
                                                                }
                                                            });
                                                            Button tamdid = (Button) sortdialogview.findViewById(R.id.tamdid);
                                                            tamdid.setOnClickListener(new View.OnClickListener() {
                                                                @Override
                                                                public void onClick(View v) {
                                                                    // The tamdid button opens eshterakActivity and
                                                                    // closes the dialog; the locked card is left as it
                                                                    // is.
                                                                    Intent ii=new Intent(listfilehaActivity.this, eshterakActivity.class);
                                                                    startActivity(ii);
                                                                    sortdialog.cancel();
                                                                }
                                                            });
                                                        } else {
                                                            // Unlocked and non-VIP cards store the row JSON with
                                                            // commit and open filedetailActivity at once.
                                                            SharedPreferences sp = getSharedPreferences("file", MODE_PRIVATE);
                                                            sp.edit().putString("data", obj.toString()).commit();
                                                            Intent co = new Intent(listfilehaActivity.this, filedetailActivity.class);
                                                            startActivity(co);
                                                        }
                                                    } catch (JSONException ex) {
                                                    }

                                                }
                                            });

                                            boolean added = false;
                                            // The same duplicate check as the saved path, run
                                            // against ids from every earlier page and connection,
                                            // so repeated rows from the server are not shown
                                            // twice.
                                            for (int j2 = 0; j2 < filesadded.size(); j2++) {
                                                if (filesadded.get(j2).equals(obj.getInt("id"))) {
                                                    added = true;
                                                }
                                            }
                                            if (added == false) {
                                                gl.addView(view);
                                                filesadded.add(obj.getInt("id"));
                                            }
                                        }
                                    }

                                    // The new listener is installed about 550 ms after the rows
                                    // were added: 500 ms of sleep plus the 50 ms post. paging
                                    // stays true until then, so scrolling in that time cannot
                                    // request another page.
                                    Thread t=new Thread(new Runnable() {
                                        @Override
                                        public void run() {
                                            try {
                                                Thread.sleep(500);
                                            } catch (InterruptedException ex) {
                                            }
                                            new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                                                @Override
                                                public void run() {
                                                    // paging is cleared in the same runnable that
                                                    // installs the new listener, so the next page can
                                                    // only be requested by that listener.
                                                    final ScrollView sc = (ScrollView) findViewById(R.id.sc);
                                                    paging = false;
                                                    // Loads the next page when scrolled near the bottom; the previous page's listener is dropped
                                                    sc.getViewTreeObserver().removeOnScrollChangedListener(onscroll);
                                                    sc.getViewTreeObserver().addOnScrollChangedListener(onscroll = new ViewTreeObserver.OnScrollChangedListener() {
                                                        @Override
                                                        public void onScrollChanged() {
                                                            sc.getViewTreeObserver().removeOnScrollChangedListener(null);
                                                            // Fires when the content's bottom is within 1000 px
                                                            // below the visible area. Example: height 1800 and
                                                            // scrollY 2300 allow a bottom up to 5100, so content
                                                            // ending at 5000 loads the next page.
                                                            if (sc.getChildAt(0).getBottom() <= (sc.getHeight() + sc.getScrollY()) + 1000) {
                                                                if(paging==false) {
                                                                    try {
                                                                        // paging is set before showpage, so scroll events
                                                                        // during the request do nothing until this page's
                                                                        // callback or loadfailed clears the flag.
                                                                        paging = true;
                                                                        showpage(null);
                                                                    } catch (JSONException ex) {
                                                                    }
                                                                }
                                                            }
                                                        }
                                                    });
                                                }
                                            }, 50);
                                        }
                                    });
                                    t.start();
                                } else {
                                    loadfailed(obj.getString("msg"));
                                }
                            }catch (Exception ex){
                                // Any exception while building the cards, including an error
                                // halfway through the rows, ends here with the generic message.
                                loadfailed("مشکلی رخ داده مجدد سعی کنید");
                            }
                        }
                    }, 50);

                } catch (Exception ex){
                    // A body that cannot be read or parsed as a JSON object lands here; loadfailed
                    // posts its own work to the main thread, so it is safe to call from the worker
                    // thread.
                    loadfailed("مشکلی رخ داده مجدد سعی کنید");
                }
            }

            @Override
            public void onFailure(Call call, IOException e) {
                // Network failures land here on the OkHttp thread. If the request came from
                // scrolling, the page number is rolled back so the same page can be asked for
                // again.
                loadfailed("مشکلی رخ داده مجدد سعی کنید");
            }
        });
    }
    /** A page that did not come: tells why, hides the progress bar and lets the next scroll ask for the same page again. */
    public void loadfailed(String msg) {
        // alert posts its own toast, so this method can be called from the OkHttp worker thread as
        // well as from the main thread.
        alert(msg);
        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
            @Override
            public void run() {
                findViewById(R.id.loginprogressBar).setVisibility(View.GONE);
                // Only a scroll-triggered request, which raised the page in showpage, is rolled
                // back. Example: page 3 fails, the stored page returns to 2, and the next scroll
                // asks for 3 again.
                if (paging) {
                    getSharedPreferences("page0",MODE_PRIVATE).edit().putInt("page",getSharedPreferences("page0",MODE_PRIVATE).getInt("page",1)-1).commit();
                }
                // Cleared in every case, so a failure never leaves scroll paging blocked.
                paging = false;
            }
        }, 50);
    }
    /**
     * Called by the scroll listener with null for its view argument; it needs the service
     * connection, because loadfileha does.
     */
    public void showpage(View view) throws JSONException {
        findViewById(R.id.loginprogressBar).setVisibility(View.VISIBLE);
        // The page is raised before the request, for example from 1 to 2, and loadfailed undoes
        // this if the request fails.
        getSharedPreferences("page0",MODE_PRIVATE).edit().putInt("page",getSharedPreferences("page0",MODE_PRIVATE).getInt("page",1)+1).commit();
        // The empty argument keeps the zone id this list already uses.
        loadfileha("");
    }
    public void alert(final String msg){
        // Posted to the main Looper, so a toast can be requested from any thread; an exception
        // while showing it is ignored.
        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
            @Override
            public void run() {
                try {
                    Toast.makeText(getApplicationContext(),msg,Toast.LENGTH_SHORT).show();
                }catch (Exception ex) {
                }
            }
        },50);
    }

    @Override
    public void onStop() {
        super.onStop();
        // Unbinding on every stop pairs with the bind in onStart. A request already in flight
        // still delivers its callback, which then changes views through posted runnables.
        unbindService(connection);
        mBound = false;
    }

    @Override
    public void onStart() {
        super.onStart();
        Intent intent = new Intent(this, server.class);
        // BIND_AUTO_CREATE starts the service if needed; onServiceConnected then runs and picks
        // which loading branch to follow.
        bindService(intent, connection, Context.BIND_AUTO_CREATE);
    }
}
