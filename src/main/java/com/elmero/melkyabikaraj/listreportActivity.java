/*
 * Shows a list of report entries fetched from a server and lets each entry be opened or sent to a
 * second endpoint from its own button. onStart binds to the server service. Once it connects, the
 * service's OkHttpClient is kept in client and loadreportha posts the saved login mobile and code,
 * then builds one inflated row per returned item on the main thread. Tapping a row stores that
 * item's JSON in the "file" preferences and opens filedetailActivity. The row's button calls
 * halshod, which posts the item id and hides the row unless the request fails. onStop unbinds, so
 * each restart of the activity rebinds and reloads the list.
 */
package com.elmero.melkyabikaraj;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.graphics.Color;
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
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import java.io.IOException;
import java.util.Iterator;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Network work depends on client, which stays null until the service connects; every request here
 * is started only from that connection or from rows built after it.
 */
public class listreportActivity extends AppCompatActivity {
    OkHttpClient client;
    LayoutInflater inflater2;
    server mService;
    /**
     * Holds the parsed "jsondata" object of the last row handled, so after a load it reflects the
     * final item of the list.
     */
    JSONObject data0=null;
    /**
     * Shared by all rows of one load and rebuilt for each row, which is why it is reset before
     * each use further down.
     */
    String typezoonkan="";
    boolean mBound = false;
    /**
     * Callbacks arrive on the main thread, so loadreportha can look up views and the window size
     * directly from here.
     */
    private ServiceConnection connection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            server.LocalBinder binder = (server.LocalBinder)service;
            mService = binder.getService();
            mBound = true;
            // The client must be set before loadreportha runs, because that method enqueues its
            // request on it at once.
            client = mService.getServer();
            Display display = getWindowManager().getDefaultDisplay();
            Point size = new Point();
            display.getSize(size);
            int width = size.x;
            try {
                // The list is loaded only when a connection is made, so a rebind in onStart after
                // onStop fetches it again.
                loadreportha();
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            // client is left as it was, so rows already built can still send requests after a
            // disconnect.
            mBound = false;
        }

    };
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_listreport);
        // Kept in a field because the row inflation runs later inside network callbacks, not in
        // onCreate.
        inflater2 = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    /**
     * Wraps an iterator so it can be used in a for-each loop. The same iterator is returned on
     * every call, so the wrapper can be walked only once.
     */
    private <T> Iterable<T> iterate(final Iterator<T> iterator)
    {
        return new Iterable<T>()
        {
            public Iterator<T> iterator()
            {
                return iterator;
            }
        };
    }

    public void loadreportha() throws JSONException {
        final LinearLayout listLayout = (LinearLayout) findViewById(R.id.gvlistfileha);
        Display display = getWindowManager().getDefaultDisplay();
        final Point size = new Point();
        display.getSize(size);
        // Screen width in pixels, used to size every row; for example 1080 gives rows 1070 px
        // wide.
        final int width = size.x;
        // Reads the credentials written elsewhere under "login"; a missing value is sent as an
        // empty string instead of failing.
        SharedPreferences settings = getSharedPreferences("login", MODE_PRIVATE);
        RequestBody formBody = new FormBody.Builder()
                .add("mobile", settings.getString("mobile", ""))
                .add("code", settings.getString("code", ""))
                .build();
        Request request = new Request.Builder()
                .url("https://property-app.example/api/listgozareshfile")
                .post(formBody)
                .build();
        // OkHttp runs these callbacks on a background thread, so all view work below is posted to
        // the main looper.
        client.newCall(request).enqueue(new Callback()
        {
            @Override
            public void onFailure(Call call, IOException e) {
            }
            public void onResponse(Call call, Response response) throws IOException {
                try {
                    final String res=response.body().string();
                    // A body that is not a JSON object throws here and is swallowed by the outer
                    // catch, so nothing on screen changes.
                    final JSONObject data = new JSONObject(res);
                    Handler handler = new Handler(Looper.getMainLooper());
                    // Runs the row building on the main thread about 50 ms later. An exception
                    // anywhere inside the loop, outside the per-row try, stops the loop and keeps
                    // the rows added so far.
                    handler.postDelayed(new Runnable() {
                        public void run() {
                            try {
                                if (data.getString("status").equals("ok")) {
                                    helper h=new helper(getApplicationContext());
                                    JSONArray jsonArray = data.getJSONArray("data");
                                    // Clearing first makes a reload replace the rows instead of
                                    // appending a second copy.
                                    listLayout.removeAllViews();
                                    for (int i=0;i<jsonArray.length();i++){
                                        JSONObject obj = jsonArray.getJSONObject(i);
                                        // Inflated with no parent, so its size comes only from the
                                        // params set on the next lines.
                                        View rowView = inflater2.inflate(R.layout.cvlistfile, null);
                                        // Width is the screen width less 10 px and height wraps
                                        // content; with gravity centre this leaves about 5 px on
                                        // each side.
                                        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(width-10, LinearLayout.LayoutParams.WRAP_CONTENT);
                                        params.gravity=Gravity.CENTER;
                                        rowView.setLayoutParams(params);
                                        String jsondata=obj.optString("jsondata");
                                        // Each row's "jsondata" is a string holding a second JSON
                                        // object, which is parsed again here. A missing or
                                        // malformed one leaves it empty, so the row still shows
                                        // its code and report and the rows after it still come.
                                        JSONObject jdata;
                                        try {
                                            jdata=new JSONObject(jsondata);
                                        } catch (JSONException ex) {
                                            jdata=new JSONObject();
                                        }
                                        data0=jdata;
                                        final TextView lbltarikh = (TextView) rowView.findViewById(R.id.tarikh);
                                        final TextView lblmoshtariname = (TextView) rowView.findViewById(R.id.moshtariname);
                                        final TextView lblshomare = (TextView) rowView.findViewById(R.id.shomarefile);
                                        final TextView lblotagh= (TextView) rowView.findViewById(R.id.otagh);
                                        final TextView lbltabaghe = (TextView) rowView.findViewById(R.id.tabaghe);
                                        final TextView lblmetraj = (TextView) rowView.findViewById(R.id.metraj);
                                        final TextView lblmetri = (TextView) rowView.findViewById(R.id.metri);
                                        final TextView lblomrebana= (TextView) rowView.findViewById(R.id.omrebana);
                                        final TextView lblkol= (TextView) rowView.findViewById(R.id.kol);
                                        final TextView lbladdress = (TextView) rowView.findViewById(R.id.cvlistfileaddress);
                                        final TextView lblmoshaveramlak = (TextView) rowView.findViewById(R.id.esmemoshaveramlak);
                                        // an unexpected error skips the remaining fields, the row is still added
                                        try {
                                            try {
                                                lblomrebana.setText("عمربنا:"+jdata.getString("عمر بنا"));
                                            }catch (JSONException ex){
                                                ex.printStackTrace();
                                            }
                                            // A present key always gives a non-empty text because
                                            // of the prefix; when getString threw, the view keeps
                                            // its layout text and is hidden if that is empty.
                                            if (lblomrebana.getText().toString().length()>0){

                                            }else{
                                                lblomrebana.setVisibility(View.GONE);
                                            }
                                            try {
                                                lbltarikh.setText(jdata.getString("تاریخ ثبت فایل"));
                                            }catch (JSONException ex){
                                                ex.printStackTrace();
                                            }
                                            // Without this reset a row whose "name" lookup throws
                                            // would keep the previous row's text, since the
                                            // assignment below never happens.
                                            typezoonkan="";
                                            try {
                                                // Both keys must be present; if either is missing
                                                // the value stays empty and the key scan below is
                                                // used instead.
                                                typezoonkan=jdata.getString("name")+" - "+jdata.getString("name2");
                                            } catch (JSONException ex) {
                                            }
                                            if (typezoonkan.length()>0){
                                                lblmoshtariname.setText(typezoonkan);
                                            }else{
                                                try{
                                                    // Shows the first key whose value reads "true", in
                                                    // the order keys() yields them; if none matches, the
                                                    // label is left unchanged.
                                                    for (String k : iterate(jdata.keys())) {
                                                        if (jdata.getString(k).equals("true")){
                                                            lblmoshtariname.setText(k);
                                                            break;
                                                        }
                                                    }
                                                }catch (Exception ex){}
                                            }
                                            try{
                                                // Appends " - " and the owner value only when that
                                                // key exists; a missing key leaves the label as set
                                                // above.
                                                lblmoshtariname.setText(lblmoshtariname.getText().toString()+" - "+jdata.getString("نام مالک"));
                                            }catch (Exception ex){}
                                            try{
                                                lblshomare.setText(obj.getString("id"));
                                            }catch (JSONException ex){
                                                ex.printStackTrace();
                                            }
                                            try{
                                                // Built in code rather than taken from the layout,
                                                // and inserted at index 0 so the report text sits
                                                // above the other contents of cvbox.
                                                TextView lblgozaresh = new TextView(listreportActivity.this);
                                                lblgozaresh.setText("گزارش : "+obj.getString("gozareshttext"));
                                                lblgozaresh.setTextColor(Color.WHITE);
                                                LinearLayout cvbox=(LinearLayout)rowView.findViewById(R.id.cvbox);
                                                cvbox.addView(lblgozaresh,0);
                                            }catch (Exception ex){}
                                            ((LinearLayout)rowView.findViewById(R.id.cvbox)).setVisibility(View.VISIBLE);
                                            try{
                                                lblotagh.setText("اتاق:"+jdata.getString("تعداد اتاق"));
                                            }catch (JSONException ex){
                                                ex.printStackTrace();
                                            }
                                            try{
                                                lbltabaghe.setText("طبقه:"+jdata.getString("طبقه"));
                                            }catch (JSONException ex){
                                                ex.printStackTrace();
                                            }
                                            // Fallback order matters: when the first area key is
                                            // missing, the second key is tried and then the third,
                                            // and the third overwrites the second when both exist.
                                            try{
                                                lblmetraj.setText("متراژ:"+jdata.getString("متراژ بنا"));
                                            }catch (JSONException ex){
                                                try{
                                                    lblmetraj.setText("متراژ:"+jdata.getString("متراژ کف مغازه"));
                                                }catch (Exception ex1){}
                                                try{
                                                    lblmetraj.setText("متراژ:"+jdata.getString("متراژ زمین"));
                                                }catch (Exception ex1){}
                                            }
                                            // lblmetri and lblkol are each filled by two blocks in
                                            // turn. For example, a row with both a rent deposit
                                            // and a per-metre price ends with the per-metre text
                                            // in lblmetri, because the later block overwrites it.
                                            try{
                                                // Values that read as the text "null" are skipped,
                                                // so the label keeps its previous text instead of
                                                // showing a formatted null.
                                                if (!jdata.getString("مبلغ رهن").equals("null")){
                                                    lblmetri.setText("رهن:"+h.toprice(jdata.getString("مبلغ رهن")));
                                                }
                                            }catch (JSONException ex){
                                                ex.printStackTrace();
                                            }
                                            try{
                                                if (!jdata.getString("مبلغ اجاره").equals("null")){
                                                    lblkol.setText("اجاره:"+h.toprice(jdata.getString("مبلغ اجاره")));
                                                }
                                            }catch (JSONException ex){
                                                ex.printStackTrace();
                                            }
                                            try{
                                                if (!jdata.getString("قیمت هر متر").equals("null")){
                                                    lblmetri.setText("متری:"+h.toprice(jdata.getString("قیمت هر متر")));
                                                }
                                            }catch (JSONException ex){
                                                ex.printStackTrace();
                                            }
                                            try{
                                                if (!jdata.getString("قیمت کل").equals("null")){
                                                    lblkol.setText("کل:"+h.toprice(jdata.getString("قیمت کل")));
                                                }
                                            }catch (JSONException ex){
                                                ex.printStackTrace();
                                            }
                                            try{
                                                lbladdress.setText("آدرس:"+jdata.getString("آدرس دقیق"));
                                            }catch (JSONException ex){
                                                ex.printStackTrace();
                                            }
                                            lbladdress.setEllipsize(TextUtils.TruncateAt.MARQUEE);
                                            // Selecting the view is needed for the marquee to
                                            // scroll; ellipsize alone leaves long addresses cut
                                            // off without movement.
                                            lbladdress.setSelected(true);
                                            try{
                                                if (jdata.getString("فایل VIP").equals("true")){
                                                    ((ImageView)rowView.findViewById(R.id.vipicon)).setVisibility(View.VISIBLE);
                                                }
                                            }catch (JSONException ex){
                                                ex.printStackTrace();
                                            }
                                            try{
                                                // With ||, the second parking key is read only when
                                                // the first is not "true". A missing first key
                                                // throws before the second is checked, so the icon
                                                // stays hidden.
                                                if (jdata.getString("پارکینگ اختصاصی").equals("true")||jdata.getString("پارکینگ مشاع").equals("true")){
                                                    ((ImageView)rowView.findViewById(R.id.parking)).setVisibility(View.VISIBLE);
                                                }
                                            }catch (JSONException ex){
                                                ex.printStackTrace();
                                            }
                                            try{
                                                if (jdata.getString("انباری").equals("true")){
                                                    ((ImageView)rowView.findViewById(R.id.anbari)).setVisibility(View.VISIBLE);
                                                }
                                            }catch (JSONException ex){
                                                ex.printStackTrace();
                                            }
                                            try{
                                                if (jdata.getString("سند دارد").equals("true")){
                                                    ((ImageView)rowView.findViewById(R.id.sanaddar)).setVisibility(View.VISIBLE);
                                                }
                                            }catch (JSONException ex){
                                                ex.printStackTrace();
                                            }
                                            // Removes every "null" substring, so a stored null
                                            // shows as blank. Because this is the last step, a
                                            // missing key here skips nothing else.
                                            lblmoshaveramlak.setText(obj.getString("sazande").replace("null",""));
                                        }catch (Exception ex){
                                        }
                                        // The whole card area opens the detail screen; the button
                                        // below has its own listener.
                                        final FrameLayout btngozares=(FrameLayout) rowView.findViewById(R.id.carviewFL);
                                        btngozares.setOnClickListener(new View.OnClickListener() {
                                            public void onClick(View v) {
                                                // commit writes synchronously, so the item JSON is
                                                // already in the "file" preferences when
                                                // filedetailActivity starts.
                                                getSharedPreferences("file", MODE_PRIVATE).edit().putString("data", obj.toString()).commit();
                                                Intent i = new Intent(listreportActivity.this, filedetailActivity.class);
                                                startActivity(i);
                                            }
                                        });
                                        // The button is hidden in the layout and shown here for
                                        // every row added.
                                        Button btnhalshod=(Button) rowView.findViewById(R.id.bartarafshod);
                                        btnhalshod.setVisibility(View.VISIBLE);
                                        btnhalshod.setOnClickListener(new View.OnClickListener() {
                                            public void onClick(View v) {
                                                try {
                                                    halshod(obj.getString("id"), rowView);
                                                    // The row is hidden as soon as the request is
                                                    // queued, without waiting for the server's answer;
                                                    // halshod shows it again if the request fails.
                                                    rowView.setVisibility(View.GONE);
                                                } catch (JSONException ex) {
                                                    ex.printStackTrace();
                                                }
                                            }
                                        });
                                        listLayout.addView(rowView);
                                    }
                                }else{
                                    // Any status other than "ok" empties the list, but a missing
                                    // "status" throws and leaves it as it was.
                                    listLayout.removeAllViews();
                                }
                            } catch (Exception ex) {

                            }
                        }
                    }, 50);
                }catch (Exception ex){}
            }
        });

    }

    /**
     * Posts one row's id to the second endpoint. row is the view hidden by the caller, which this
     * method shows again only if the network call fails.
     */
    public void halshod(String id, final View row){
        helper h=new helper(getApplicationContext());
        // Default body with empty credentials and no id; it is what gets posted whenever the check
        // below does not return "admin".
        FormBody requestBody = new FormBody.Builder()
                .add("mobile", "")
                .add("code", "")
                .build();
        // Only the "admin" result sends the stored mobile and code together with idfile.
        if (h.adminOrMoshaver().equals("admin")){
            SharedPreferences settings = getSharedPreferences("login", MODE_PRIVATE);
            try {
                requestBody = new FormBody.Builder()
                        .add("mobile", settings.getString("mobile", ""))
                        .add("code", settings.getString("code", ""))
                        .add("idfile",id)
                        .build();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        Request request = new Request.Builder()
                .url("https://property-app.example/api/fixgozareshfile")
                .post(requestBody)
                .build();
        // A failed request shows a message and the row again.
        client.newCall(request).enqueue(new Callback()
        {
            @Override
            public void onFailure(Call call, IOException e) {
                // alert already posts to the main thread, so it is safe to call from this
                // background callback.
                alert("مشکلی رخ داده مجدد سعی کنید");
                // Views may be touched only on the main thread, so showing the row again is posted
                // there.
                new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                    public void run() {
                        row.setVisibility(View.VISIBLE);
                    }
                }, 50);
            }
            // A response whose status is not "ok" shows nothing and leaves the row hidden; only
            // "ok" gives the saved message.
            public void onResponse(Call call, Response response) throws IOException {
                try {
                    final String res=response.body().string();
                    final JSONObject data = new JSONObject(res);
                    Handler handler = new Handler(Looper.getMainLooper());
                    handler.postDelayed(new Runnable() {
                        public void run() {
                            try {
                                if (data.getString("status").equals("ok")) {
                                    alert("ذخیره شد");
                                }
                            } catch (Exception ex) {

                            }
                        }
                    }, 50);
                }catch (Exception ex){}
            }
        });

    }

    /**
     * Can be called from any thread, because the Toast is always shown from the main looper about
     * 50 ms later.
     */
    public void alert(String message){
        Handler handler = new Handler(Looper.getMainLooper());
        handler.postDelayed(new Runnable() {
            public void run() {
                Toast.makeText(listreportActivity.this, message, Toast.LENGTH_LONG).show();
            }
        }, 50);
    }

    //Server
    @Override
    public void onStop() {
        super.onStop();
        // Pairs with the bind in onStart; each stop unbinds, so the next start creates a fresh
        // connection and reloads the list.
        unbindService(connection);
        mBound = false;
    }

    @Override
    public void onStart() {
        super.onStart();
        // BIND_AUTO_CREATE starts the service if it is not running, and onServiceConnected then
        // fires and loads the list.
        Intent intent = new Intent(this, server.class);//Create an intent with the destination class
        bindService(intent, connection, Context.BIND_AUTO_CREATE);
    }
}
