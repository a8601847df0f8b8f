/*
 * Shows a server-provided HTML page in a WebView. On each start the activity binds the app's
 * server service, and once it is connected it takes the service's OkHttpClient and calls load.
 * load posts the post id to the API, parses the JSON reply on OkHttp's thread and hands rendering
 * to the main looper. On stop it unbinds, so returning to the screen binds again and fetches the
 * page anew.
 */
package com.elmero.melkyabikaraj;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.webkit.WebView;

import androidx.appcompat.app.AppCompatActivity;

import org.json.JSONObject;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/** "Contact us": the office's contact page, post 14 of /api/post, shown as HTML. */
public class TamasbamaActivity extends AppCompatActivity {
    /**
     * Filled only by the connection callback; load relies on client having been set there first.
     */
    server mService;
    boolean mBound = false;
    OkHttpClient client;
    private ServiceConnection connection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            server.LocalBinder binder = (server.LocalBinder) iBinder;
            mService = binder.getService();
            mBound = true;
            client = mService.getServer();
            // Loading here rather than in onCreate ensures the client exists before the request is
            // built.
            load();
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            mBound = false;
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_tamasbama);
    }

    public void load() {
        FormBody formBody = new FormBody.Builder().add("idpost", "14").build();
        Request request = new Request.Builder().url("https://realestate-app.example/api/post").post(formBody).build();
        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {

            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                try {
                    JSONObject data = new JSONObject(response.body().string());
                    // WebView must be touched on the main thread, so the parsed reply is handed to
                    // the main looper with a 50 ms delay.
                    new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                if (data.getString("status").equals("ok")) {
                                    // The style caps images at 99% width with proportional height
                                    // and centres the text, and word-break keeps long words inside
                                    // the view; only a status of ok renders, and other replies
                                    // leave the WebView as it was.
                                    String html = "<style>img{max-width:99%;height:auto;} body{text-align:center;}</style>"
                                            + "<div style='display:block; max-width:99%; word-break: break-word;'>"
                                            + data.getJSONObject("data").getString("value4") + "</div>";
                                    ((WebView) findViewById(R.id.wvtamasbama)).loadDataWithBaseURL(null, html, "text/html", "UTF-8", null);
                                }
                            } catch (Exception e) {
                            }
                        }
                    }, 50);
                } catch (Exception e) {
                }
            }
        });
    }

    @Override
    public void onStop() {
        super.onStop();
        unbindService(connection);
        mBound = false;
    }

    @Override
    public void onStart() {
        super.onStart();
        Intent intent = new Intent(this, server.class);
        bindService(intent, connection, Context.BIND_AUTO_CREATE);
    }
}
