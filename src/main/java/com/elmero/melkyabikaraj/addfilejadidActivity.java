/*
 * Collects a property file from a form and posts it to the API. Starting the screen binds the
 * server service to get its OkHttpClient, while onCreate reads the saved province and city and
 * fills the zoonkan spinner from stored JSON, keeping the ids in a parallel list. On submit,
 * sabtfile checks the owner name, picks credentials by role, adds the selected zoonkan id and the
 * JSON built by jsondata, and sends it asynchronously. The reply is shown as a toast on the main
 * looper, and success closes the screen; the protected fields let a subclass change the endpoint,
 * message, id and starting data.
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
import android.text.InputType;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.util.ArrayList;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * New file form. jsondata is built from the children of R.id.addfileform in layout order (after
 * استان and شهر): an EditText or RadioGroup gives its tag as key, a CheckBox its text with
 * "true"/"false". editfileActivity reuses it with the protected members below.
 */
public class addfilejadidActivity extends AppCompatActivity {
    server mService;
    boolean mBound = false;
    OkHttpClient client;
    /**
     * Endpoint name; sabtfile appends it to the API base and adds M for advisers, so addfile
     * becomes addfileM.
     */
    protected String path = "addfile";
    protected String okmsg = "فایل ثبت شد";
    protected String idfile = null;
    /**
     * Base that jsondata copies before overlaying the form values; empty for a new file.
     */
    protected JSONObject jsondata0 = new JSONObject();
    protected String ostan, shahr;
    /**
     * Ids in spinner order: spinner position i maps to index i here, which sabtfile sends as
     * idzoonkan.
     */
    protected ArrayList<String> zoonkanids = new ArrayList<String>();
    private ServiceConnection connection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            server.LocalBinder binder = (server.LocalBinder) iBinder;
            mService = binder.getService();
            mBound = true;
            client = mService.getServer();
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            mBound = false;
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_addfilejadid);
        SharedPreferences location = getSharedPreferences("location", MODE_PRIVATE);
        ostan = location.getString("ostan", "");
        shahr = location.getString("shahr", "");
        ArrayList<String> names = new ArrayList<String>();
        try {
            // A missing preference defaults to an empty array, so the spinner starts empty.
            JSONArray zoonkanha = new JSONArray(getSharedPreferences("zoonkanha", MODE_PRIVATE).getString("zoonkanha", "[]"));
            for (int i = 0; i < zoonkanha.length(); i++) {
                JSONObject z = zoonkanha.getJSONObject(i);
                zoonkanids.add(z.getString("id"));
                names.add(z.getString("name") + " - " + z.getString("name2"));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, names);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        ((Spinner) findViewById(R.id.addfilezoonkan)).setAdapter(adapter);
    }

    protected JSONObject jsondata() throws JSONException {
        // Round-trips through text to get a copy, so repeated calls never alter jsondata0.
        JSONObject j = new JSONObject(jsondata0.toString());
        putOrRemove(j, "استان", ostan);
        putOrRemove(j, "شهر", shahr);
        LinearLayout form = findViewById(R.id.addfileform);
        for (int i = 0; i < form.getChildCount(); i++) {
            View v = form.getChildAt(i);
            if (v instanceof CheckBox) {
                j.put(((CheckBox) v).getText().toString(), ((CheckBox) v).isChecked() ? "true" : "false");
            } else if (v instanceof EditText) {
                String key = (String) v.getTag();
                String t = ((EditText) v).getText().toString().trim();
                // Numeric fields keep digits only: a typed "11,000,000,000" is sent as
                // "11000000000".
                if ((((EditText) v).getInputType() & InputType.TYPE_MASK_CLASS) == InputType.TYPE_CLASS_NUMBER) {
                    t = t.replaceAll("[^0-9]", "");
                }
                // The owner name key and any mobile or phone key are always written, even when
                // empty, so clearing them stores an empty value; any other empty field drops its
                // key.
                if (key.equals("نام مالک") || key.contains("همراه") || key.contains("تلفن")) {
                    j.put(key, t);
                } else {
                    putOrRemove(j, key, t);
                }
            } else if (v instanceof RadioGroup) {
                // With nothing checked the id is -1, which View.findViewById answers with null, so
                // the key is removed.
                RadioButton r = v.findViewById(((RadioGroup) v).getCheckedRadioButtonId());
                putOrRemove(j, (String) v.getTag(), r == null ? "" : r.getText().toString());
            }
        }
        return j;
    }

    void putOrRemove(JSONObject j, String key, String value) throws JSONException {
        // An empty value removes the key rather than storing an empty string.
        if (value.length() > 0) {
            j.put(key, value);
        } else {
            j.remove(key);
        }
    }

    public void sabtfile(View view) {
        EditText malek = findViewById(R.id.addfilemalek);
        if (malek.getText().toString().trim().length() == 0) {
            malek.setError("این مورد را وارد کنید");
            return;
        }
        int pos = ((Spinner) findViewById(R.id.addfilezoonkan)).getSelectedItemPosition();
        FormBody.Builder b = new FormBody.Builder();
        String url = "https://realestate-app.example/api/" + path;
        // Admins authenticate with the saved mobile and code; anyone else sends username, password
        // and token to the M variant of the endpoint.
        if (new helper(this).adminOrMoshaver().equals("admin")) {
            SharedPreferences s = getSharedPreferences("login", MODE_PRIVATE);
            b.add("mobile", s.getString("mobile", "")).add("code", s.getString("code", ""));
        } else {
            SharedPreferences s = getSharedPreferences("loginUser", MODE_PRIVATE);
            b.add("username", s.getString("username", "")).add("password", s.getString("password", "")).add("token", s.getString("token", ""));
            url = url + "M";
        }
        // Null for a new file, so the id field is sent only when a subclass has set it.
        if (idfile != null) {
            b.add("idfile", idfile);
        }
        try {
            // Out-of-range positions send 0: an empty spinner reports -1, which falls back to "0".
            b.add("idzoonkan", pos >= 0 && pos < zoonkanids.size() ? zoonkanids.get(pos) : "0")
                    .add("ostan", ostan).add("shahr", shahr).add("jsondata", jsondata().toString());
        } catch (JSONException e) {
            e.printStackTrace();
            // A JSON error aborts before any request is made.
            return;
        }
        Request request = new Request.Builder().url(url).post(b.build()).build();
        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                alert("مشکلی رخ داده مجدد سعی کنید");
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                try {
                    JSONObject data = new JSONObject(response.body().string());
                    // The OkHttp callback runs off the main thread, so finishing and the toasts
                    // are posted to the main looper.
                    new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                if (data.getString("status").equals("ok")) {
                                    alert(okmsg);
                                    finish();
                                } else {
                                    alert(data.getString("msg"));
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                    }, 50);
                } catch (Exception e) {
                    alert("مشکلی رخ داده مجدد سعی کنید");
                }
            }
        });
    }

    /**
     * Shows a toast from any thread by posting it to the main looper after 50 ms.
     */
    public void alert(final String s) {
        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(getApplicationContext(), s, Toast.LENGTH_LONG).show();
            }
        }, 50);
    }

    @Override
    public void onStop() {
        super.onStop();
        // Unbinding here pairs with binding in onStart, so each visible period gets a fresh
        // connection and client.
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
