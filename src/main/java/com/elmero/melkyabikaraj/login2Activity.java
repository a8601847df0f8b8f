/*
 * Runs a login screen with three ways in: a code sent to a mobile number, a username and password,
 * and a fixed demo account. onStart binds to the server service, and only onServiceConnected sets
 * the OkHttpClient, so every network method needs that binding to have finished first. On connect
 * the screen replays credentials saved in the "login" or "loginUser" preferences; if there are
 * none, it logs in as the demo account unless the "guest" preference holds "no". Requests run on
 * OkHttp's background threads and post their UI changes to the main looper. On success the
 * response fields are saved and zonkanshahrhaActivity is started; on failure the panel for that
 * path is shown again.
 */
package com.elmero.melkyabikaraj;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.browser.customtabs.CustomTabsIntent;

import com.bumptech.glide.Glide;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONObject;

public class login2Activity extends AppCompatActivity {
    /**
     * Set from the binder in onServiceConnected; the only thing taken from it is the HTTP client.
     */
    server mService;
    boolean mBound = false;
    /**
     * Null until onServiceConnected runs; it is assigned nowhere else, so sendcode, vorod and
     * loginuserpass must not run before the service is bound.
     */
    OkHttpClient client;
    /**
     * Kept in a field so onStop can remove the same listener instance that onServiceConnected
     * added.
     */
    TextWatcher codewatcher;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login2);

        // Runs before the service binds, so it only chooses the first panel; the actual auto-login
        // happens later in onServiceConnected.
        SharedPreferences loginUser=getSharedPreferences("loginUser",MODE_PRIVATE);
        SharedPreferences login=getSharedPreferences("login",MODE_PRIVATE);
        boolean mobile=false;
        if(login.getString("mobile","").length()>0){
            mobile=true;

        }
        // If a saved mobile or username exists, the send-code panel keeps its layout visibility so
        // it does not flash while the saved login is replayed.
        if(mobile || loginUser.getString("username","").length()>0){

        }else{
            LinearLayout loginllsendcode=(LinearLayout)findViewById(R.id.loginllsendcode);
            loginllsendcode.setVisibility(View.VISIBLE);
        }
    }
    /**
     * Posted to the main looper so OkHttp callback threads can call it; the 50 ms delay matches
     * hideloading, so a hide posted after a show also runs after it.
     */
    public void showloading(){
        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
            @Override
            public void run() {

                ProgressBar progressBar=(ProgressBar)findViewById(R.id.loginprogressBar);
                progressBar.setVisibility(View.VISIBLE);

            }
        },50);

    }
    public void hideloading(){
        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
            @Override
            public void run() {
                ProgressBar progressBar=(ProgressBar)findViewById(R.id.loginprogressBar);
                progressBar.setVisibility(View.GONE);
            }
        },50);
    }
    /**
     * msg is captured by the Runnable, so this works from any thread; a Toast failure is printed
     * and ignored instead of crashing the callback.
     */
    public void alert(String msg){
        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
            @Override
            public void run() {
                try {
                    Toast.makeText(getApplicationContext(),msg,Toast.LENGTH_LONG).show();
                }catch (Exception e){
                    e.printStackTrace();
                }
            }
        },50);
    }
    /**
     * Step one of code login: hides the number panel, shows the spinner and posts the typed mobile
     * number to the recivecode endpoint.
     */
    public void sendcode(View view){
        showloading();
        LinearLayout loginllsendcode=(LinearLayout)findViewById(R.id.loginllsendcode);
        loginllsendcode.setVisibility(View.GONE);
        TextView txtmobile=(TextView) findViewById(R.id.logintxtmobile);

        RequestBody formBody=new FormBody.Builder()
                .add("mobile",txtmobile.getText().toString())
                .build();
        Request request=new Request.Builder()
                .url("https://realestate-app.example/api/recivecode").post(formBody).build();
        // enqueue returns at once; both callbacks run on an OkHttp worker thread, so all view
        // changes inside them are posted to the main looper.
        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                  alert("مشکلی رخ داده مجدد سعی کنید");
                  hideloading();
                  // editmobile touches views directly, so it is posted here rather than called
                  // from the worker thread; its View argument is ignored, and a throwaway View
                  // fills the parameter.
                  new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                      @Override
                      public void run() {
                          editmobile(new View(getApplicationContext()));
                      }
                  },50);
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                try{
                    // The body is read and parsed on the worker thread; a network read or JSON
                    // error jumps to the outer catch and is handled like a failed call.
                    String res=response.body().string();
                    JSONObject data=new JSONObject(res);
                    new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                // A "status" of "ok" reveals the code-entry panel with the
                                // server's "msg"; any other status, or a missing key that throws,
                                // returns the user to the number panel.
                                if (data.getString("status").equals("ok")) {

                                    LinearLayout loginllentercode = (LinearLayout) findViewById(R.id.loginllentercode);
                                    loginllentercode.setVisibility(View.VISIBLE);

                                    TextView txtcodeersalshod=(TextView) findViewById(R.id.txtcodeersalshod);
                                    txtcodeersalshod.setText(data.getString("msg"));

                                } else {
                                    editmobile(new View(getApplicationContext()));
                                    alert(data.getString("msg"));

                                }
                            }catch (Exception ex){
                                editmobile(new View(getApplicationContext()));
                                alert("مشکلی رخ داده مجدد سعی کنید");
                            }
                        }
                    },50);

                }catch (Exception e){
                    // Wrapping the parse error in an IOException reuses onFailure's message and
                    // panel reset, so malformed responses behave like network errors.
                    onFailure(call, new IOException(e));
                }
                // Runs after either branch above; when onFailure was already called this posts a
                // second hide, which only sets GONE again.
                hideloading();
            }
        });

    }
    /**
     * Step two of code login, also called automatically by the code watcher and by the saved-login
     * replay in onServiceConnected. Both input panels are hidden while the request is in flight.
     */
    public void vorod(View view){
        showloading();
        LinearLayout loginllentercode=(LinearLayout) findViewById(R.id.loginllentercode);
        loginllentercode.setVisibility(View.GONE);
        LinearLayout loginllloginuserpass=(LinearLayout)findViewById(R.id.loginllloginuserpass);
        loginllloginuserpass.setVisibility(View.GONE);
        TextView txtmobile=(TextView)findViewById(R.id.logintxtmobile);
        TextView txtcode=(TextView) findViewById(R.id.logintxtcode);
        RequestBody formBody=new FormBody.Builder()
                .add("mobile",txtmobile.getText().toString())
                .add("code",txtcode.getText().toString())
                .build();
        Request request =new Request.Builder()
                .url("https://realestate-app.example/api/loginwithcode").post(formBody).build();
        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                alert("مشکلی رخ داده مجدد سعی کنید");
                hideloading();
                new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        // Undoes the overlay state set by the saved-login replay: the form's
                        // scroll view comes back, the foreground panel goes, and the code panel is
                        // shown for a retry.
                        findViewById(R.id.scrollv).setVisibility(View.VISIBLE);
                        findViewById(R.id.foreground).setVisibility(View.GONE);
                        findViewById(R.id.loginllentercode).setVisibility(View.VISIBLE);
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
                                // On success the text fields are read again on the main thread,
                                // and those values are stored in "login"; on the next start
                                // onServiceConnected finds the mobile and replays this login.
                                if (data.getString("status").equals("ok")) {
                                    SharedPreferences shared = getSharedPreferences("login", MODE_PRIVATE);
                                    // Each commit writes to disk synchronously before the next
                                    // edit, so the stored values are complete before the next
                                    // activity starts.
                                    shared.edit().putString("mobile", txtmobile.getText().toString()).commit();
                                    shared.edit().putString("code", txtcode.getText().toString()).commit();
                                    shared.edit().putString("idamlaki", data.getString("idamlaki")).commit();
                                    shared.edit().putString("tamasinfo", data.getString("tamasinfo")).commit();
                                    SharedPreferences loginUser = getSharedPreferences("loginUser", MODE_PRIVATE);
                                    // Clearing "loginUser" keeps only one saved login method, so
                                    // the token replay in onServiceConnected does not also fire on
                                    // the next start.
                                    loginUser.edit().clear().commit();
                                    Intent intent = new Intent(login2Activity.this, zonkanshahrhaActivity.class);
                                    startActivity(intent);
                                    // finish removes this screen from the back stack; the spinner
                                    // is not hidden on this path because the activity is going
                                    // away.
                                    finish();
                                } else {
                                    SharedPreferences login = getSharedPreferences("login", MODE_PRIVATE);
                                    // A rejected code is erased from "login" so the next start
                                    // does not replay it, and focus returns to the code field for
                                    // a new attempt.
                                    login.edit().clear().commit();
                                    LinearLayout loginllentercode = (LinearLayout) findViewById(R.id.loginllentercode);
                                    loginllentercode.setVisibility(View.VISIBLE);
                                    findViewById(R.id.scrollv).setVisibility(View.VISIBLE);
                                    findViewById(R.id.foreground).setVisibility(View.GONE);
                                    alert(data.getString("msg"));
                                    hideloading();
                                    txtcode.requestFocus();

                                }
                            }catch (Exception ex){
                                findViewById(R.id.scrollv).setVisibility(View.VISIBLE);
                                findViewById(R.id.foreground).setVisibility(View.GONE);
                                findViewById(R.id.loginllentercode).setVisibility(View.VISIBLE);
                                alert("مشکلی رخ داده مجدد سعی کنید");
                                hideloading();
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
     * Resets the screen to the mobile-number step; it changes views directly, so it must run on
     * the main thread, which is why the callbacks post it.
     */
    public void editmobile(View view){
        ProgressBar progressBar = (ProgressBar)findViewById(R.id.loginprogressBar);
        progressBar.setVisibility(View.GONE);
        LinearLayout loginllsendcode=(LinearLayout)findViewById(R.id.loginllsendcode);
        loginllsendcode.setVisibility(View.VISIBLE);
        LinearLayout loginllentercode=(LinearLayout) findViewById(R.id.loginllentercode);
        loginllentercode.setVisibility(View.GONE);
        LinearLayout loginllloginuserpass=(LinearLayout)findViewById(R.id.loginllloginuserpass);
        loginllloginuserpass.setVisibility(View.GONE);

    }
    /**
     * Android delivers these callbacks on the main thread, so views are changed here without
     * posting. onServiceConnected also runs again on every restart, because onStop unbinds.
     */
    private ServiceConnection connection=new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // Bound to the server service; cast the IBinder and get the service instance
            server.LocalBinder binder = (server.LocalBinder) service;
            mService = binder.getService();
            mBound = true;
            client=mService.getServer();

            // The "sort" preferences are wiped each time the screen connects to the service.
            SharedPreferences sort=getSharedPreferences("sort",MODE_PRIVATE);
            sort.edit().clear().commit();
            ImageView logo=(ImageView)findViewById(R.id.loginimglogo);
            Glide.with(login2Activity.this).load(Uri.parse("file:///android_asset/logo.jpg")).into(logo);
            SharedPreferences login=getSharedPreferences("login",MODE_PRIVATE);
            boolean savedlogin=false;

            // A saved mobile means an earlier code login succeeded: the form is swapped for the
            // foreground panel, the saved mobile and code are put back, and vorod resends them.
            if(login.getString("mobile","").length()>0){
                ScrollView loginllscr=(ScrollView)findViewById(R.id.scrollv);
                loginllscr.setVisibility(View.GONE);
                LinearLayout loginllforground=(LinearLayout)findViewById(R.id.foreground);
                loginllforground.setVisibility(View.VISIBLE);
                savedlogin=true;
                TextView txtmobile=(TextView)findViewById(R.id.logintxtmobile);
                TextView txtcode=(TextView) findViewById(R.id.logintxtcode);
                txtmobile.setText(login.getString("mobile",""));
                // This text is set before the watcher below is added, so restoring a four-digit
                // code does not trigger a second vorod call.
                txtcode.setText(login.getString("code",""));
                vorod(new View(getApplicationContext()));

            }
            SharedPreferences loginUser=getSharedPreferences("loginUser",MODE_PRIVATE);
            // A saved token means an earlier username/password login succeeded. Each success path
            // clears the other store, so normally only one of these two blocks runs.
            if(loginUser.getString("token","").length()>0){
                ScrollView loginllscr=(ScrollView)findViewById(R.id.scrollv);
                loginllscr.setVisibility(View.GONE);
                LinearLayout loginllforground=(LinearLayout)findViewById(R.id.foreground);
                loginllforground.setVisibility(View.VISIBLE);
                savedlogin=true;
                TextView txtusername=(TextView)findViewById(R.id.logintxtusername);
                TextView txtpassword=(TextView) findViewById(R.id.logintxtpassword);
                txtusername.setText(loginUser.getString("username",""));
                txtpassword.setText(loginUser.getString("password",""));
                loginuserpass(new View(getApplicationContext()));
            }

            SharedPreferences guest=getSharedPreferences("guest",MODE_PRIVATE);
            String guestno=guest.getString("no","");

            // No saved login: fall back to the demo account unless guest mode is turned off
            if(!savedlogin && !guestno.equals("no")){
                LinearLayout loginllsendcode=(LinearLayout)findViewById(R.id.loginllsendcode);
                loginllsendcode.setVisibility(View.GONE);
                // The null argument works because loginappdemp ignores its parameter and passes
                // null on to loginuserpass, which ignores its own as well.
                loginappdemp(null);
            }
            EditText txtcode=(EditText) findViewById(R.id.logintxtcode);
            // Added on every connect and removed in onStop, so at most one watcher is attached at
            // a time.
            txtcode.addTextChangedListener(codewatcher = new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {

                }

                @Override
                public void afterTextChanged(Editable s) {
                    // Submits as soon as the field holds exactly four characters: typing "1234"
                    // sends on the fourth digit, while a five-character paste never reaches length
                    // 4 in one step and is not sent.
                    if(txtcode.getText().toString().length()==4) {
                        vorod(new View(getApplicationContext()));
                    }
                }
            });
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            // Only the flag is cleared; the client reference is kept, so requests already made
            // keep using it.
            mBound = false;
        }
    };

    /**
     * Switches from the code flow to the username/password panel without sending anything.
     */
    public void showloginuserpass(View view){
        LinearLayout loginllentercode=(LinearLayout) findViewById(R.id.loginllentercode);
        loginllentercode.setVisibility(View.GONE);
        LinearLayout loginllsendcode=(LinearLayout)findViewById(R.id.loginllsendcode);
        loginllsendcode.setVisibility(View.GONE);
        LinearLayout loginllloginuserpass=(LinearLayout)findViewById(R.id.loginllloginuserpass);
        loginllloginuserpass.setVisibility(View.VISIBLE);
    }
    /**
     * Also used for saved-token replay and the demo account; the stored token, or an empty string
     * on a first login, is sent along with the typed credentials.
     */
    public void loginuserpass(View view){
        showloading();
        LinearLayout loginllentercode=(LinearLayout) findViewById(R.id.loginllentercode);
        loginllentercode.setVisibility(View.GONE);
        LinearLayout loginllloginuserpass=(LinearLayout)findViewById(R.id.loginllloginuserpass);
        loginllloginuserpass.setVisibility(View.GONE);
        TextView txtusername=(TextView)findViewById(R.id.logintxtusername);
        TextView txtpassword=(TextView) findViewById(R.id.logintxtpassword);
        SharedPreferences loginuser=getSharedPreferences("loginUser",MODE_PRIVATE);
        RequestBody formBody=new FormBody.Builder()
                .add("username",txtusername.getText().toString())
                .add("password",txtpassword.getText().toString())
                .add("token",loginuser.getString("token",""))
                .build();
        Request request = new Request.Builder()
                .url("https://realestate-app.example/api/loginwithuserpass").post(formBody).build();
        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                alert("مشکلی رخ داده مجدد سعی کنید");
                hideloading();
                new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        findViewById(R.id.scrollv).setVisibility(View.VISIBLE);
                        findViewById(R.id.foreground).setVisibility(View.GONE);
                        findViewById(R.id.loginllloginuserpass).setVisibility(View.VISIBLE);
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
                                // On "ok" the credentials and the returned fields are saved in
                                // "loginUser"; any missing key throws, which leads to the generic
                                // error branch below.
                                if (data.getString("status").equals("ok")) {
                                    SharedPreferences shared = getSharedPreferences("loginUser", MODE_PRIVATE);
                                    shared.edit().putString("username", txtusername.getText().toString()).commit();
                                    shared.edit().putString("password", txtpassword.getText().toString()).commit();
                                    shared.edit().putString("token", data.getString("token")).commit();
                                    shared.edit().putString("idamlaki", data.getString("idamlaki")).commit();
                                    shared.edit().putString("tamasinfo", data.getString("tamasinfo")).commit();
                                    shared.edit().putString("dasresiha", data.getString("dasresiha")).commit();
                                    // "id" is only stored when "tamasinfo" parses as a JSON
                                    // object; otherwise the exception is swallowed and "id" is
                                    // left as it was.
                                    try {
                                        shared.edit().putString("id", data.getJSONObject("tamasinfo").getString("id")).commit();
                                    } catch (Exception ex) {
                                    }

                                    SharedPreferences login = getSharedPreferences("login", MODE_PRIVATE);
                                    // Clearing "login" means the next start replays this method
                                    // and not the code login.
                                    login.edit().clear().commit();


                                    Intent intent = new Intent(login2Activity.this, zonkanshahrhaActivity.class);
                                    startActivity(intent);

                                    finish();


                                } else {
                                    SharedPreferences loginUser = getSharedPreferences("loginUser", MODE_PRIVATE);
                                    // A rejected login erases all of "loginUser", token included,
                                    // so the bad credentials are not replayed automatically on the
                                    // next start.
                                    loginUser.edit().clear().commit();
                                    LinearLayout loginllloginuserpass = (LinearLayout) findViewById(R.id.loginllloginuserpass);
                                    loginllloginuserpass.setVisibility(View.VISIBLE);
                                    findViewById(R.id.scrollv).setVisibility(View.VISIBLE);
                                    findViewById(R.id.foreground).setVisibility(View.GONE);
                                    alert(data.getString("msg"));
                                    hideloading();

                                }
                            }catch (Exception ex){
                                // Parse or missing-key errors restore the same panel as a network
                                // failure.
                                findViewById(R.id.scrollv).setVisibility(View.VISIBLE);
                                findViewById(R.id.foreground).setVisibility(View.GONE);
                                findViewById(R.id.loginllloginuserpass).setVisibility(View.VISIBLE);
                                alert("مشکلی رخ داده مجدد سعی کنید");
                                hideloading();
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
     * Opens the privacy policy in a Custom Tab, which uses the device browser and keeps the user
     * in the app's task.
     */
    public void privacyshow(View view){
        String url="https://realestate-app.example/home/privacy_policy";
        CustomTabsIntent customTabsIntent = new CustomTabsIntent.Builder().build();
        customTabsIntent.launchUrl(this, Uri.parse(url));
    }

    @Override
    public void onStop() {
        super.onStop();
        // the code watcher is added again when the service reconnects on the next onStart
        ((EditText) findViewById(R.id.logintxtcode)).removeTextChangedListener(codewatcher);
        // Pairs with bindService in onStart; once unbound, the connection runs onServiceConnected
        // again on the next start, which re-adds the watcher and repeats the saved-login check.
        unbindService(connection);
        mBound=false;
    }


    @Override
    public void onStart() {
        super.onStart();
        Intent intent=new Intent(this, server.class);
        // BIND_AUTO_CREATE starts the service if needed, but the connection callback comes later,
        // so the client is not ready when onStart returns.
        bindService(intent,connection, Context.BIND_AUTO_CREATE);
    }
    /**
     * Fills fixed demo credentials and reuses the normal username/password path; if it succeeds
     * they are saved in "loginUser" like any other login, so later starts replay the demo token.
     */
    public void loginappdemp(View view){
        TextView txtusername=(TextView)findViewById(R.id.logintxtusername);
        TextView txtpassword=(TextView) findViewById(R.id.logintxtpassword);
        txtusername.setText("demoapp");
        txtpassword.setText("demoapp");
        loginuserpass(null);
    }



}
