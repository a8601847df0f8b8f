/*
 * Shows the customers linked to one property file and lets the user edit or remove each one. In
 * onStart the activity binds to the local `server` service, and onServiceConnected takes its
 * OkHttpClient and calls loadmoshtari with the file id saved under "idfile" in the "moshtari"
 * preferences. loadmoshtari posts that id to an endpoint picked by helper.adminOrMoshaver() and
 * turns each element of the JSON "data" array into a card inside gvlistfileha. The remove button
 * on a card confirms with a dialog, then calls removemoshtariha, which reloads the list when the
 * server answers "ok". The edit button stores the card's JSON in the "moshtaridata" preferences
 * and opens addmoshtariActivity. OkHttp callbacks run off the main thread, so every view change is
 * posted to the main looper with a 50 ms delay.
 */
package com.elmero.melkyabikaraj;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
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
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.view.ContextThemeWrapper;
import androidx.cardview.widget.CardView;

import java.io.IOException;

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

public class listmoshtarihaActivity extends AppCompatActivity {
    /**
     * Set only in onServiceConnected, from the binder the bound service returns.
     */
    server mService;
    /**
     * Becomes true when the service connects and false again in onStop or onServiceDisconnected.
     */
    boolean mBound = false;
    /**
     * Stays null until the service connects, and both network methods call newCall on it, so
     * loadmoshtari and removemoshtariha can only run after onServiceConnected.
     */
    OkHttpClient client;
    /**
     * onStart binds again on every start, so each return to this screen connects again and reloads
     * the list. This includes coming back from addmoshtariActivity after an edit.
     */
    private ServiceConnection connection = new ServiceConnection() {
        public void onServiceConnected(ComponentName className,
                                       IBinder service) {
            server.LocalBinder binder = (server.LocalBinder) service;
            mService = binder.getService();
            mBound = true;
            client=mService.getServer();
            try {
                // The file id comes from the "moshtari" preferences. A single-quote string is the
                // fallback when nothing is stored there.
                loadmoshtari(getSharedPreferences("moshtari",MODE_PRIVATE).getString("idfile","'"));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        public void onServiceDisconnected(ComponentName arg0) {
            mBound = false;
        }
    };
    @Override
    public void onStop() {
        super.onStop();
        // Pairs with the bindService call in onStart, so each start/stop cycle holds exactly one
        // binding.
        unbindService(connection);
        mBound = false;
    }
    @Override
    public void onStart() {
        super.onStart();
        Intent intent = new Intent(this, server.class);
        // BIND_AUTO_CREATE creates the service if it is not running. The list does not load here
        // but in onServiceConnected.
        bindService(intent, connection, Context.BIND_AUTO_CREATE);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_listmoshtariha);
        // onCreate runs before onStart binds the service, so inflater2 is ready before any card or
        // dialog is inflated.
        inflater2=(LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }
    LayoutInflater inflater2;
    /**
     * Shows the progress bar, builds a POST form from the stored login values plus idfile, and
     * enqueues it. The response handler then fills gvlistfileha with one card per customer. The
     * progress bar is hidden when the call fails or when the status is "ok".
     */
    public void loadmoshtari(final String idfile) throws JSONException {
        ((ProgressBar)findViewById(R.id.loginprogressBar)).setVisibility(View.VISIBLE);
        final LinearLayout gvfileha=(LinearLayout)findViewById(R.id.gvlistfileha);
        // Clears the old cards so that a reload after a removal does not add duplicates.
        gvfileha.removeAllViews();
        Display display = getWindowManager().getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        // Each card is this display width minus 10 pixels. For example, a 1080-pixel-wide screen
        // gives 1070-pixel cards.
        int widthL = size.x;
        final helper h=new helper(getApplicationContext());
        SharedPreferences s=getSharedPreferences("login", Activity.MODE_PRIVATE);
        Request request;
        final String url;
        RequestBody b;
        // The "moshaver" role sends username, password and token from "loginUser" to the M
        // endpoint. Every other role, "admin" included, sends mobile and code from "login".
        if (h.adminOrMoshaver().equals("moshaver")){
            SharedPreferences suser=getSharedPreferences("loginUser", Activity.MODE_PRIVATE);
            url="https://realestate-app.example/api/loadmoshtariinfileM";
            b = new FormBody.Builder()
                    .add("username", suser.getString("username", ""))
                    .add("password", suser.getString("password", "" ))
                    .add("token", suser.getString("token", "" ))
                    .add("idfile", idfile)
                    .build();
            request=new Request.Builder()
                    .url(url)
                    .post(b)
                    .build();
        }
        else {
            url="https://realestate-app.example/api/loadmoshtariinfile";
            b = new FormBody.Builder()
                    .add("mobile", s.getString("mobile", ""))
                    .add("code", s.getString("code", "" ))
                    .add("idfile", idfile)

                    .build();
            request=new Request.Builder()
                    .url(url)
                    .post(b)
                    .build();
        }
        // enqueue returns at once. The callbacks below run on an OkHttp worker thread, which is
        // why they reach the views only through a main-looper Handler.
        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                alert("مشکلی رخ داده مجدد سعی کنید");
                // findViewById has to run on the main thread, so hiding the progress bar is posted
                // there rather than done in the callback.
                new Handler(Looper.getMainLooper())
                        .postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                ((ProgressBar)findViewById(R.id.loginprogressBar)).setVisibility(View.GONE);
                            }
                        }, 50);
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                try {
                    // string() reads the whole body and can be called only once. A body that is
                    // not JSON throws here and ends up in the catch below.
                    String mMessage = response.body().string();
                    final JSONObject data=new JSONObject(mMessage);
                    // UI updates must run on the main thread
                    new Handler(Looper.getMainLooper())
                            .postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    try {
                                        // Only an "ok" status hides the progress bar and adds
                                        // cards. Any other status adds nothing to the list.
                                        if (data.getString("status").equals("ok")) {
                                            final helper h=new helper(getApplicationContext());
                                            JSONArray dataM = data.getJSONArray("data");
                                            ((ProgressBar)findViewById(R.id.loginprogressBar)).setVisibility(View.GONE);
                                            // One card per array element, in array order. An empty
                                            // array leaves the list empty.
                                            for (int i = 0; i < dataM.length(); i++) {
                                                JSONObject obj = dataM.getJSONObject(i);

                                                // The card is inflated with a null parent, so it
                                                // gets no layout params from a parent, and they are
                                                // set explicitly just below.
                                                View cvlistfile = inflater2.inflate(R.layout.cvlistfile, null);
                                                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(widthL - 10, LinearLayout.LayoutParams.WRAP_CONTENT);
                                                params.gravity = Gravity.CENTER;
                                                cvlistfile.setLayoutParams(params);
                                                // The shared card layout is reused; show only the customer section
                                                LinearLayout cv=cvlistfile.findViewById(R.id.cvbox);
                                                // The three views hidden here (cvbox, sarbarg and
                                                // imgagahi) belong to the file view of the shared
                                                // layout, and moshtaricv is the only section left
                                                // visible.
                                                cv.setVisibility(View.GONE);
                                                CardView sarbarg=cvlistfile.findViewById(R.id.sarbarg);
                                                sarbarg.setVisibility(View.GONE);
                                                ImageView img=cvlistfile.findViewById(R.id.imgagahi);
                                                img.setVisibility(View.GONE);
                                                FrameLayout cvmoshtari=cvlistfile.findViewById(R.id.moshtaricv);
                                                cvmoshtari.setVisibility(View.VISIBLE);
                                                TextView moshtarinametxt=cvlistfile.findViewById(R.id.moshtarinametxt);
                                                // getString throws if either key is missing. The
                                                // exception lands in the empty catch at the end of
                                                // run, which stops the loop: cards already added
                                                // remain and the rest are skipped.
                                                moshtarinametxt.setText(obj.getString("namefamily_moshtari")+" | "+obj.getString("mobile_moshtari"));
                                                moshtarinametxt.setEllipsize(TextUtils.TruncateAt.MARQUEE);
                                                // A marquee only scrolls while its TextView is
                                                // selected, so setSelected(true) starts the
                                                // scrolling for long name and mobile pairs.
                                                moshtarinametxt.setSelected(true);
                                                final Button removemoshtari=(Button)cvlistfile.findViewById(R.id.removemoshtari);
                                                // obj is declared inside the loop, so each listener
                                                // captures its own card's JSON object and removes or
                                                // edits the right customer.
                                                removemoshtari.setOnClickListener(new View.OnClickListener() {
                                                    @Override
                                                    public void onClick(View view) {
                                                        try {
                                                            final View dialogView = inflater2.inflate(R.layout._cvdelete, null);
                                                            // The ContextThemeWrapper gives the dialog the
                                                            // AppCompat light alert theme, whatever the activity
                                                            // theme is.
                                                            AlertDialog.Builder builder = new AlertDialog.Builder(new ContextThemeWrapper(listmoshtarihaActivity.this, R.style.Theme_AppCompat_Light_Dialog_Alert));
                                                            builder.setView(dialogView);
                                                            final AlertDialog dialog = builder.create();
                                                            dialog.show();
                                                            TextView txtremove=dialogView.findViewById(R.id.txtremove);
                                                            try {
                                                                txtremove.setText("مشتری حذف شود؟");
                                                            } catch (Exception e) {
                                                                e.printStackTrace();
                                                            }
                                                            Button cancel=dialogView.findViewById(R.id.cancel);
                                                            cancel.setOnClickListener(new View.OnClickListener() {
                                                                @Override
                                                                public void onClick(View view) {
                                                                    dialog.cancel();
                                                                }
                                                            });
                                                            Button remove=(Button)dialogView.findViewById(R.id.remove);
                                                            remove.setOnClickListener(new View.OnClickListener() {
                                                                @Override
                                                                public void onClick(View view) {
                                                                    try {
                                                                        // Only the removal request is sent before the dialog
                                                                        // closes. The list is rebuilt later in
                                                                        // removemoshtariha's response handler. If
                                                                        // getString("id") throws, the dialog stays open.
                                                                        removemoshtariha(obj.getString("id"));
                                                                        dialog.cancel();
                                                                    } catch (Exception e) {
                                                                        e.printStackTrace();
                                                                    }
                                                                }
                                                            });

                                                        } catch (Exception e) {
                                                            e.printStackTrace();
                                                        }
                                                    }
                                                });
                                                Button editmoshtari=(Button)cvlistfile.findViewById(R.id.editmoshtari);
                                                editmoshtari.setOnClickListener(new View.OnClickListener() {
                                                    @Override
                                                    public void onClick(View view) {
                                                        try {
                                                            Intent i=new Intent(listmoshtarihaActivity.this,addmoshtariActivity.class);
                                                            try {
                                                                // commit writes synchronously, so the JSON and the
                                                                // "edit" flag are stored before addmoshtariActivity
                                                                // starts and reads them.
                                                                getSharedPreferences("moshtaridata",MODE_PRIVATE).edit().putString("data",obj.toString()).commit();
                                                                getSharedPreferences("moshtaridata",MODE_PRIVATE).edit().putString("edit","yes").commit();
                                                            }
                                                            catch (Exception e){
                                                                e.printStackTrace();
                                                            }
                                                            startActivity(i);
                                                        } catch (Exception e) {
                                                            e.printStackTrace();
                                                        }
                                                    }
                                                });

                                                gvfileha.addView(cvlistfile);
                                            }
                                        }
                                    }
                                    catch (Exception e){}
                                }
                            }, 50);
                }
                catch (Exception e){
                    // The parse error is wrapped in an IOException so that it goes down the same
                    // path as a network failure: an error toast and a hidden progress bar.
                    onFailure(call, new IOException(e));
                }
            }
        });
    }
    /**
     * Sends the removal request for one customer id, with the form chosen by role, and reloads the
     * current file's customers on success.
     */
    public void removemoshtariha(String idremove) {
        final helper h=new helper(getApplicationContext());
        Request request;
        final String url;
        // Starts as an empty form, so the branch for a role that is neither "admin" nor "moshaver"
        // still has a body to post.
        RequestBody b= new FormBody.Builder()
                .build();
        // "admin" sends mobile and code from "login" with the id as "idmoshtari". "moshaver" sends
        // username, password and token from "loginUser" to the M endpoint. Any other role posts
        // the empty form to the admin URL.
        if (h.adminOrMoshaver().equals("admin")){
            SharedPreferences s=getSharedPreferences("login", Activity.MODE_PRIVATE);
            url="https://realestate-app.example/api/removemoshtari";
            b = new FormBody.Builder()
                    .add("mobile", s.getString("mobile", ""))
                    .add("code", s.getString("code", "" ))
                    .add("idmoshtari", idremove)
                    .build();
        }
        else if (h.adminOrMoshaver().equals("moshaver")){
            SharedPreferences suser=getSharedPreferences("loginUser", Activity.MODE_PRIVATE);
            url="https://realestate-app.example/api/removemoshtariM";
            b = new FormBody.Builder()
                    .add("username", suser.getString("username", ""))
                    .add("password", suser.getString("password", "" ))
                    .add("token", suser.getString("token", "" ))
                    .add("idfile", idremove)
                    .build();
        }
        else {
            url="https://realestate-app.example/api/removemoshtari";
        }
        request=new Request.Builder()
                .url(url)
                .post(b)
                .build();
        // A network failure only shows a toast. The list is not reloaded, so every card stays as
        // it was.
        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                alert("مشکلی رخ داده مجدد سعی کنید");
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                try {
                    String mMessage = response.body().string();
                    final JSONObject data=new JSONObject(mMessage);
                    new Handler(Looper.getMainLooper())
                            .postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    try {
                                        // On "ok", the list is rebuilt by reloading with the
                                        // stored file id, which clears the cards and fetches them
                                        // again. Any other status shows the server's "msg" text as
                                        // a toast.
                                        if (data.getString("status").equals("ok")) {
                                            try {

                                                loadmoshtari(getSharedPreferences("moshtari",MODE_PRIVATE).getString("idfile","'"));

                                            } catch (JSONException e) {
                                                e.printStackTrace();
                                            }
                                        } else {
                                            alert(data.getString("msg"));
                                        }
                                    }
                                    catch (Exception e){}
                                }
                            }, 50);
                }
                catch (Exception e){}
            }
        });
    }
    /**
     * Shows a long toast. Because it posts to the main looper, worker threads such as the OkHttp
     * callbacks can call it. The 50 ms delay matches the other posts in this class.
     */
    public void alert(final String message){
        new Handler(Looper.getMainLooper())
                .postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(listmoshtarihaActivity.this, message, Toast.LENGTH_LONG).show();
                    }
                }, 50);
    }
}
