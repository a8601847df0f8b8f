/*
 * Shows the signed-in user's bookmarked property files as a list of cards. onStart binds to the
 * server service; once connected, the activity takes an OkHttpClient from it and calls
 * loadreportha. loadreportha posts credentials, saved sort settings and the selected zoonkan id to
 * one of two endpoints, chosen by helper.adminOrMoshaver. The reply is read on OkHttp's callback
 * thread, then drawn on the main thread 50 ms later. Clicking a card stores that row in the "file"
 * preferences and opens filedetailActivity, and onStop unbinds so the next onStart reconnects and
 * reloads.
 */
package com.elmero.melkyabikaraj;

import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.graphics.Point;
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
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class bookmarkActivity extends AppCompatActivity {
    /**
     * Kept as a field because the OkHttp callback inflates one card per row long after onCreate
     * has returned.
     */
    LayoutInflater inflater2;
    /**
     * Set in onCreate, which always runs before onStart's bind and so before loadreportha reads
     * sortby and orderby from it.
     */
    SharedPreferences spsort;
    server mService;
    /**
     * Tracks the binding: set in onServiceConnected, cleared on disconnect and in onStop.
     */
    boolean mBound = false;
    /**
     * Stays null until onServiceConnected assigns it; loadreportha dereferences it, so it must
     * only be called after the connection is made.
     */
    OkHttpClient client;
    /**
     * Overwritten for every row that parses, so after a load it holds the jsondata of the last
     * card drawn.
     */
    JSONObject data0=null;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_bookmark);
        inflater2 = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
        Display display = getWindowManager().getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        int sys_width = size.x;
        // The "sort" preferences feed the request's sort order; when nothing is saved, the two
        // Persian default strings are sent.
        spsort=getSharedPreferences("sort",MODE_PRIVATE);

    }
    /**
     * Builds the POST form, sends it asynchronously and returns at once. The card list is rebuilt
     * later from the response, so callers see no result here; the declared JSONException is never
     * thrown by the shown body.
     */
    public void loadreportha() throws JSONException {
        SharedPreferences spzoonkan=getSharedPreferences("zoonkan",MODE_PRIVATE);
        String zoon=spzoonkan.getString("data","");
        // Sent as "0" whenever the saved zoonkan JSON is empty, unparseable or lacks an "id",
        // since the catch below swallows all three cases.
        String idzoonkan="0";
        try {
            JSONObject jsonObject=new JSONObject(zoon);
            idzoonkan=jsonObject.getString("id");
        }catch (Exception e){

        }
        // Captured here on the main thread so the delayed Runnable can clear and refill the same
        // container.
        LinearLayout gvlistfile = (LinearLayout) findViewById(R.id.gvlistfileha);
        Display display = getWindowManager().getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        // The screen width is read again because the callback sizes each card from it, e.g. a
        // width of 1080 px gives 1070 px cards.
        int sys_width = size.x;


        helper help=new helper(getApplicationContext());

        SharedPreferences sp = getSharedPreferences("login", MODE_PRIVATE);
        SharedPreferences location=getSharedPreferences("location",MODE_PRIVATE);
        // Default endpoint, used with the mobile and code stored in the "login" preferences.
        String apiurl = "https://filehub.example/api/loadfiles_2022";
        FormBody.Builder f = new FormBody.Builder()
                .add("mobile", sp.getString("mobile", ""))
                .add("code", sp.getString("code", ""))
                .add("ostan","")
                .add("shahr","")
                .add("sortby",spsort.getString("sortby","کد فایل"))
                .add("orderby",spsort.getString("orderby","نزولی"))
                .add("bookmark","1")
                .add("idzoonkan",idzoonkan);
        // For the "moshaver" role the whole builder is replaced, not extended: it sends the
        // username, password and token from "loginUser" instead of mobile and code, plus the same
        // filter fields, to the M endpoint.
        if (help.adminOrMoshaver().equals("moshaver")){
            f= new FormBody.Builder()
                    .add("username", getSharedPreferences("loginUser",MODE_PRIVATE).getString("username",""))
                    .add("password", getSharedPreferences("loginUser",MODE_PRIVATE).getString("password",""))
                    .add("token",getSharedPreferences("loginUser",MODE_PRIVATE).getString("token",""))
                    .add("ostan","")
                    .add("idzoonkan",idzoonkan)
                    .add("shahr","")
                    .add("sortby",spsort.getString("sortby","کد فایل"))
                    .add("orderby",spsort.getString("orderby","نزولی"))
                    .add("bookmark","1");
            apiurl="https://filehub.example/api/loadfilesM_2022";
        }
        FormBody fb = f.build();
        Request request = new Request.Builder()
                .url(apiurl)
                .post(fb)
                .build();

        // enqueue runs the call off the main thread, and both callbacks arrive on an OkHttp worker
        // thread, so no view may be touched directly in them.
        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {

            }
            @Override
            public void onResponse(Call call, Response response) throws IOException {
                try {

                    // The body is read and parsed here on the worker thread; only view work is
                    // handed to the main looper below.
                    String res = response.body().string();
                    JSONObject realdata = new JSONObject(res);
                    // Views may only change on the main thread, so rendering is posted to the main
                    // looper with a 50 ms delay.
                    new Handler(Looper.getMainLooper()).postDelayed(
                            new Runnable() {
                                @Override
                                public void run() {
                                    try {
                                        if (realdata.getString("status").equals("ok")) {
                                            helper help = new helper(getApplicationContext());
                                            JSONArray data = realdata.getJSONArray("data");
                                            // Clearing first means a reload, which happens on
                                            // every reconnect, replaces the cards instead of
                                            // appending duplicates.
                                            gvlistfile.removeAllViews();
                                            for (int i = 0; i < data.length(); i++) {
                                                JSONObject jsonObject2 = data.getJSONObject(i);

                                                    // Inflated without a parent, so the layout params
                                                    // set next are the only sizing the card gets.
                                                    View cvlistfile = inflater2.inflate(R.layout.cvlistfile, null);
                                                    LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(sys_width - 10, ViewGroup.LayoutParams.WRAP_CONTENT);
                                                    lp.gravity = Gravity.CENTER;
                                                    cvlistfile.setLayoutParams(lp);
                                                    // jsondata is itself a JSON string; optString yields
                                                    // "" when the key is missing, that fails to parse,
                                                    // and the row is skipped.
                                                    String jsonstring = jsonObject2.optString("jsondata");
                                                    JSONObject data1;
                                                    try {
                                                        data1 = new JSONObject(jsonstring);
                                                    } catch (JSONException e) {
                                                        continue; // a row without readable jsondata is left out, and the rows after it still show
                                                    }




                                                    data0 = data1;
                                                    TextView cvlistfileTarikh = (TextView) cvlistfile.findViewById(R.id.tarikh);
                                                    TextView cvlistfileMoshtari = (TextView) cvlistfile.findViewById(R.id.moshtariname);
                                                    TextView cvlistfileShFile = (TextView) cvlistfile.findViewById(R.id.shomarefile);
                                                    TextView cvlistfileOtagh = (TextView) cvlistfile.findViewById(R.id.otagh);
                                                    TextView cvlistfileTabaghe = (TextView) cvlistfile.findViewById(R.id.tabaghe);
                                                    TextView cvlistfileMetraj = (TextView) cvlistfile.findViewById(R.id.metraj);
                                                    TextView cvlistfileMetri = (TextView) cvlistfile.findViewById(R.id.metri);
                                                    TextView cvlistfileOmrbana = (TextView) cvlistfile.findViewById(R.id.omrebana);
                                                    TextView cvlistfileKol = (TextView) cvlistfile.findViewById(R.id.kol);
                                                    TextView cvlistfileAdres = (TextView) cvlistfile.findViewById(R.id.cvlistfileaddress);
                                                    TextView cvlistfileEsmeShaveramlak = (TextView) cvlistfile.findViewById(R.id.esmemoshaveramlak);
                                                    // Each field has its own try, so a missing key
                                                    // leaves only that view with its layout text; the
                                                    // outer catch stops the rest of the card's filling,
                                                    // as when "sazande" is absent.
                                                    try {
                                                        try {
                                                            cvlistfileOmrbana.setText("عمربنا:" + data1.getString("عمر بنا"));
                                                        } catch (JSONException e) {
                                                            e.printStackTrace();
                                                        }
                                                        // After a successful setText the text always has the
                                                        // prefix, so the view is hidden only when the key
                                                        // was missing and the layout text is empty.
                                                        if (cvlistfileOmrbana.getText().toString().length() > 0) {

                                                        } else {
                                                            cvlistfileOmrbana.setVisibility(View.GONE);
                                                        }

                                                        try {
                                                            cvlistfileTarikh.setText(data1.getString("تاریخ ثبت فایل"));
                                                        } catch (JSONException e) {
                                                            e.printStackTrace();
                                                        }
                                                        try {
                                                            // Builds "name - name2", then appends the owner; if
                                                            // name2 is missing nothing is set, and if only the
                                                            // owner is missing the first part stays.
                                                            cvlistfileMoshtari.setText(jsonObject2.getString("name") + " - " + jsonObject2.getString("name2"));

                                                            cvlistfileMoshtari.setText(cvlistfileMoshtari.getText().toString() + " - " + data1.getString("نام مالک"));
                                                        } catch (JSONException e) {
                                                            e.printStackTrace();
                                                        }
                                                        try {
                                                            cvlistfileShFile.setText(jsonObject2.getString("id"));
                                                        } catch (JSONException e) {
                                                            e.printStackTrace();
                                                        }
                                                        try {
                                                            cvlistfileOtagh.setText("اتاق:" + data1.getString("تعداد اتاق"));
                                                        } catch (JSONException e) {
                                                            e.printStackTrace();
                                                        }
                                                        try {
                                                            cvlistfileTabaghe.setText("طبقه:" + data1.getString("طبقه"));
                                                        } catch (JSONException e) {
                                                            e.printStackTrace();
                                                        }
                                                        try {
                                                            // Area falls back in order: building area, then shop
                                                            // floor area, then land area; the first key present
                                                            // wins, and if none is present the view keeps its
                                                            // layout text.
                                                            cvlistfileMetraj.setText("متراژ:" + data1.getString("متراژ بنا"));
                                                        } catch (JSONException e) {

                                                            try {
                                                                cvlistfileMetraj.setText("متراژ:" + data1.getString("متراژ کف مغازه"));
                                                            } catch (Exception e1) {
                                                                try {


                                                                    cvlistfileMetraj.setText("متراژ:" + data1.getString("متراژ زمین"));
                                                                } catch (Exception e2) {

                                                                }

                                                            }

                                                        }
                                                        try {

                                                            // The server may send the literal text "null"; that
                                                            // value is skipped, so the view keeps its earlier
                                                            // text.
                                                            String mablaghrahn = data1.getString("مبلغ رهن");
                                                            if (!mablaghrahn.equals("null")) {
                                                                cvlistfileMetri.setText("رهن:" + help.toprice(data1.getString("مبلغ رهن")));
                                                            }

                                                        } catch (JSONException e) {
                                                            e.printStackTrace();
                                                        }
                                                        // Order matters: deposit goes to metri and rent to
                                                        // kol, then per-metre price overwrites metri and
                                                        // total price overwrites kol. A file with both rent
                                                        // and a total therefore shows only "کل:".
                                                        try {
                                                            try {
                                                                if (!data1.getString("مبلغ اجاره").equals("null")) {
                                                                    cvlistfileKol.setText("اجاره:" + help.toprice(data1.getString("مبلغ اجاره")));
                                                                }
                                                            } catch (JSONException e) {
                                                                e.printStackTrace();
                                                            }
                                                            try {
                                                                if (!data1.getString("قیمت هر متر").equals("null")) {
                                                                    cvlistfileMetri.setText("متری:" + help.toprice(data1.getString("قیمت هر متر")));
                                                                }
                                                            } catch (JSONException e) {
                                                                e.printStackTrace();
                                                            }
                                                            try {
                                                                if (!data1.getString("قیمت کل").equals("null")) {
                                                                    cvlistfileKol.setText("کل:" + help.toprice(data1.getString("قیمت کل")));
                                                                }

                                                            } catch (JSONException e) {
                                                                e.printStackTrace();
                                                            }
                                                            try {
                                                                cvlistfileAdres.setText("آدرس:" + data1.getString("آدرس دقیق"));
                                                            } catch (JSONException e) {
                                                                e.printStackTrace();
                                                            }
                                                            // A marquee only scrolls while the TextView is
                                                            // selected, so long addresses move instead of being
                                                            // cut off.
                                                            cvlistfileAdres.setEllipsize(TextUtils.TruncateAt.MARQUEE);
                                                            cvlistfileAdres.setSelected(true);
                                                            try {
                                                                // Feature flags arrive as strings and are compared
                                                                // to "true"; the icons start out in whatever
                                                                // visibility the layout gives them and are only ever
                                                                // made visible here.
                                                                String vip = data1.getString("فایل VIP");
                                                                if (vip.equals("true")) {
                                                                    ImageView vipicon = (ImageView) cvlistfile.findViewById(R.id.vipicon);
                                                                    vipicon.setVisibility(View.VISIBLE);
                                                                }
                                                            } catch (JSONException e) {
                                                                e.printStackTrace();
                                                            }
                                                            try {
                                                                // One parking icon covers both private and shared
                                                                // parking; if the first key is missing, the
                                                                // exception skips the second check too.
                                                                if (data1.getString("پارکینگ اختصاصی").equals("true") || data1.getString("پارکینگ مشاع").equals("true")) {
                                                                    ImageView imageView = (ImageView) cvlistfile.findViewById(R.id.parking);
                                                                    imageView.setVisibility(View.VISIBLE);
                                                                }

                                                            } catch (JSONException e) {
                                                                e.printStackTrace();
                                                            }
                                                            try {
                                                                if (data1.getString("انباری").equals("true")) {
                                                                    ImageView imageView = (ImageView) cvlistfile.findViewById(R.id.anbari);
                                                                    imageView.setVisibility(View.VISIBLE);
                                                                }

                                                            } catch (JSONException e) {
                                                                e.printStackTrace();
                                                            }
                                                            try {
                                                                if (data1.getString("سند دارد").equals("true")) {
                                                                    ImageView imageView = (ImageView) cvlistfile.findViewById(R.id.sanaddar);
                                                                    imageView.setVisibility(View.VISIBLE);
                                                                }

                                                            } catch (JSONException e) {
                                                                e.printStackTrace();
                                                            }
                                                            // Removes every "null" substring, e.g. "null"
                                                            // becomes ""; a missing key throws to the outer
                                                            // catch after every other field is already set.
                                                            cvlistfileEsmeShaveramlak.setText(jsonObject2.getString("sazande").replace("null", ""));
                                                        } catch (Exception e) {

                                                        }
                                                    } catch (Exception e) {


                                                    }

                                                // The listener is added even when field filling
                                                // stopped early, so every parsed row stays
                                                // clickable.
                                                FrameLayout lnf=(FrameLayout) cvlistfile.findViewById(R.id.carviewFL);
                                                        lnf.setOnClickListener(new View.OnClickListener() {
                                                            @Override
                                                            public void onClick(View v) {


                                                                // The full server row, not just jsondata, is stored;
                                                                // commit writes synchronously, so the data is saved
                                                                // before the next activity starts.
                                                                SharedPreferences sharedPreferences = getSharedPreferences("file",MODE_PRIVATE);
                                                                sharedPreferences.edit()
                                                                        .putString("data", jsonObject2.toString())
                                                                        .commit();
                                                                Intent i = new Intent(bookmarkActivity.this, filedetailActivity.class);
                                                                startActivity(i);
                                                            }
                                                        });
                                                // Cards are appended in server order, so the list
                                                // order is the sortby and orderby sent in the
                                                // request.
                                                gvlistfile.addView(cvlistfile);

                                            }
                                        } else {
                                            // Any status other than "ok" empties the list instead
                                            // of leaving stale cards.
                                            gvlistfile.removeAllViews();
                                        }
                                    }catch (Exception e){
                                    }
                                }
                            }, 50);

                } catch (Exception e) {

                }
            }


        });
    }
    /**
     * Called on the main thread after bindService, on every onStart, which makes each return to
     * the screen a fresh load.
     */
    private ServiceConnection connection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName className,
                                       IBinder service) {
            // The cast only works when the service returns its LocalBinder, which requires it to
            // run in the same process.
            server.LocalBinder binder = (server.LocalBinder) service;
            mService = binder.getService();
            mBound = true;
            // The client must be assigned before loadreportha runs, since that method calls
            // newCall on it.
            client=mService.getServer();

            try {
                // A JSONException here is only logged, so the screen stays empty rather than the
                // activity failing.
                loadreportha();
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only the flag is reset; client keeps the old reference until the next connection
            // replaces it.
            mBound = false;
        }
    };
    @Override
    public void onStop() {
        super.onStop();
        // Pairs with the bind in onStart, so every visible period has exactly one binding and one
        // load.
        unbindService(connection);
        mBound = false;
    }
    @Override
    public void onStart() {
        super.onStart();
        Intent intent = new Intent(this, server.class);
        // BIND_AUTO_CREATE starts the service if it isn't running; the connection callback arrives
        // later, not inside this call.
        bindService(intent, connection, BIND_AUTO_CREATE);
    }
}
