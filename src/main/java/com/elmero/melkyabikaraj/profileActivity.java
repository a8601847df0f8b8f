/*
 * Shows and saves the admin's profile through the remote API, using the OkHttpClient from the
 * bound server service. onCreate closes the screen for any role other than admin, onStart binds
 * the service, and the connection callback calls load to fill the form from the profile endpoint.
 * sabt reads the same fields back and posts them to sabteprofile; it restores the button label on
 * each failure path and closes the screen on success. Network callbacks run off the main thread,
 * so every view update is posted to the main looper.
 */
package com.elmero.melkyabikaraj;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

public class profileActivity extends AppCompatActivity {
    server mService;
    /**
     * Set true on connect and false on disconnect or in onStop.
     */
    boolean mBound=false;
    OkHttpClient client;
    private ServiceConnection connection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            server.LocalBinder binder=(server.LocalBinder) iBinder;
            mService=binder.getService();
            mBound=true;
            client=mService.getServer();
            // load needs client, so it waits for the binding; because onStop unbinds and onStart
            // binds again, coming back to the screen reloads the profile over any unsaved edits in
            // the fields.
            load();
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            mBound=false;

        }
    };
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_profile);

        helper h=new helper(getApplicationContext());
        if(!h.adminOrMoshaver().equals("admin")){
            // Calling finish inside onCreate skips onStart, so a non-admin never binds the service
            // or loads the profile.
            finish();
        }

    }

    @Override
    protected void onResume() {
        super.onResume();

    }

    /**
     * Loads the admin's profile with the stored login mobile/code. Any status other than "ok",
     * a failed request or an answer it cannot read closes the screen.
     */
    public void load(){
        SharedPreferences s=getSharedPreferences("login",MODE_PRIVATE);
        FormBody formBody = new FormBody.Builder()
                .add("mobile", s.getString("mobile","")).add("code", s.getString("code","")).build();
        Request request=new Request.Builder().url("https://realty-api.example/api/profile").post(formBody).build();
        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                // A blank form must not be saved over the profile, so the screen closes as on a refusal.
                alert("مشکلی رخ داده مجدد سعی کنید");
                // finish is posted because this callback runs on an OkHttp worker thread.
                new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        finish();
                    }
                },50);
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {

                try {
                    String res=response.body().string();
                    // A missing body or text that is not JSON throws here and is passed on through
                    // onFailure, which toasts and closes the screen.
                    JSONObject data=new JSONObject(res);
                    new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                // getString throws on any missing key, which sends this block to
                                // the catch below.
                                if(data.getString("status").equals("ok")){
                                    JSONObject o=data.getJSONObject("data");
                                    TextView txtnamefamily=(TextView) findViewById(R.id.profiletxtnamefamily);
                                    txtnamefamily.setText(o.getString("namefamily"));

                                    TextView txtbongahname=(TextView)findViewById(R.id.profiletxtbongahname);
                                    txtbongahname.setText(o.getString("bongahname"));
                                    // Only these two exact role strings check a radio, the same
                                    // two that sabt sends back; any other value leaves both
                                    // unchecked.
                                    if(o.getString("modiryamoshaver").equals("مشاور")){
                                        RadioButton radiomoshaver=(RadioButton)findViewById(R.id.profileradiomoshaver);
                                        radiomoshaver.setChecked(true);
                                    }else if(o.getString("modiryamoshaver").equals("مدیر")){
                                        RadioButton radiomodir=(RadioButton)findViewById(R.id.profileradiomodir);
                                        radiomodir.setChecked(true);
                                    }

                                    TextView codeozviyat=(TextView)findViewById(R.id.profilecodeozviyat);
                                    // The id is shown in the membership-code field; sabt does not
                                    // send it back.
                                    codeozviyat.setText(o.getString("id"));

                                    TextView mobile1=(TextView)findViewById(R.id.profilemobile);
                                    mobile1.setText(o.getString("mobile"));

                                    TextView mobile2=(TextView)findViewById(R.id.profilemobile2);
                                    mobile2.setText(o.getString("mobile2"));

                                    TextView mobile3=(TextView)findViewById(R.id.profilemobile3);
                                    mobile3.setText(o.getString("mobile3"));

                                    TextView mobile4=(TextView)findViewById(R.id.profilemobile4);
                                    mobile4.setText(o.getString("mobile4"));

                                    TextView tell1=(TextView)findViewById(R.id.profiletell);
                                    tell1.setText(o.getString("phone1"));

                                    TextView tell2=(TextView)findViewById(R.id.profiletell2);
                                    tell2.setText(o.getString("phone2"));

                                    TextView email=(TextView)findViewById(R.id.profileemail);
                                    email.setText(o.getString("email"));

                                    TextView site=(TextView)findViewById(R.id.profilesite);
                                    site.setText(o.getString("site"));

                                    TextView shahr=(TextView)findViewById(R.id.shahr);
                                    shahr.setText(o.getString("shahr"));

                                    TextView address=(TextView)findViewById(R.id.profileaddress);
                                    address.setText(o.getString("address"));
                                }else {
                                    finish();
                                }

                            } catch (Exception e) {
                                alert("مشکلی رخ داده مجدد سعی کنید");
                                finish();
                            }
                        }
                    },50);
                }catch (Exception e){
                    onFailure(call, new IOException(e));
                }
            }
        });
    }

    /**
     * Click handler for the save button that returns without doing anything until the binding has
     * set client.
     */
    public void sabt(View view){
        if(client==null){
            return;
        }
        SharedPreferences s=getSharedPreferences("login",MODE_PRIVATE);
        TextView txtnamefamily=(TextView) findViewById(R.id.profiletxtnamefamily);
        TextView txtbongahname=(TextView)findViewById(R.id.profiletxtbongahname);
        RadioButton radiomoshaver=(RadioButton)findViewById(R.id.profileradiomoshaver);
        RadioButton radiomodir=(RadioButton)findViewById(R.id.profileradiomodir);
        // Stays empty when neither radio is checked and is sent as an empty value.
        String modiryamoshaver="";
        if(radiomoshaver.isChecked()){
            modiryamoshaver="مشاور";
        }else if (radiomodir.isChecked()){
            modiryamoshaver="مدیر";
        }
        final Button btn=(Button) findViewById(R.id.btnsabteprofile);
        // The new label marks the request as in flight; each failure path restores it, while
        // success closes the screen instead.
        btn.setText("در حال ثبت...");
        TextView mobile1=(TextView)findViewById(R.id.profilemobile);
        TextView mobile2=(TextView)findViewById(R.id.profilemobile2);
        TextView mobile3=(TextView)findViewById(R.id.profilemobile3);
        TextView mobile4=(TextView)findViewById(R.id.profilemobile4);
        TextView tell1=(TextView)findViewById(R.id.profiletell);
        TextView tell2=(TextView)findViewById(R.id.profiletell2);
        TextView email=(TextView)findViewById(R.id.profileemail);
        TextView site=(TextView)findViewById(R.id.profilesite);
        TextView shahr=(TextView)findViewById(R.id.shahr);
        TextView address=(TextView)findViewById(R.id.profileaddress);

        // The form carries two mobile entries, the stored login mobile first and then the edited
        // profilemobile field; FormBody keeps both, in that order.
        FormBody formBody = new FormBody.Builder()
                .add("mobile", s.getString("mobile","")).add("code", s.getString("code","")).add("namefamily",txtnamefamily.getText().toString()).add("profiletxtbongahname",txtbongahname.getText().toString()).add("modiryamoshaver",modiryamoshaver).add("mobile",mobile1.getText().toString()).add("mobile2",mobile2.getText().toString()).add("mobile3",mobile3.getText().toString()).add("mobile4",mobile4.getText().toString()).add("phone1",tell1.getText().toString()).add("phone2",tell2.getText().toString()).add("email",email.getText().toString()).add("site",site.getText().toString()).add("shahr",shahr.getText().toString()).add("address",address.getText().toString()).build();
        Request request=new Request.Builder().url("https://realty-api.example/api/sabteprofile").post(formBody).build();
        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                // Runs on a worker thread, so restoring the label is posted to the main looper.
                new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        btn.setText("ثبت اطلاعات");
                        alert("مشکلی رخ داده مجدد سعی کنید");
                    }
                },50);
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                try {
                    String res=response.body().string();
                    JSONObject data=new JSONObject(res);
                    new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                if(data.getString("status").equals("ok")){
                                    // alert uses the application context, so the toast queued here
                                    // still shows after finish closes the activity.
                                    alert("اطلاعات شما با موفقیت ثبت شد");
                                    finish();
                                }else {
                                    try {
                                        alert(data.getString("msg"));
                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                    }
                                    btn.setText("ثبت اطلاعات");
                                }
                            } catch (Exception e) {
                                // A missing status lands here and shows the server's msg if the
                                // response has one.
                                try {
                                    alert(data.getString("msg"));
                                } catch (JSONException e1) {
                                    e1.printStackTrace();
                                }
                                btn.setText("ثبت اطلاعات");
                            }
                        }
                    },50);
                }catch (Exception e){
                    // Reached when the body is missing or not JSON; there is no data to take msg
                    // from, so the generic message is shown.
                    new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            btn.setText("ثبت اطلاعات");
                            alert("مشکلی رخ داده مجدد سعی کنید");
                        }
                    },50);
                }
            }
        });
    }
    /**
     * The toast uses the application context so that it outlives finish calls that follow it.
     */
    public void alert(final String s){
        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
            @Override
            public void run() {
                try {
                    Toast.makeText(getApplicationContext(),s,Toast.LENGTH_LONG).show();
                }catch (Exception e){
                    e.printStackTrace();
                }
            }
        },50);
    }

    @Override
    public void onStop() {
        super.onStop();
        unbindService(connection);
        mBound=false;
    }

    @Override
    public void onStart() {
        super.onStart();
        Intent intent=new Intent(this,server.class);
        bindService(intent,connection, Context.BIND_AUTO_CREATE);
    }
}
