/*
 * Shows subscription packages and the user's credit, and starts payment for a chosen package.
 * onStart binds the local server service, and onServiceConnected takes the shared OkHttpClient
 * from it, calls load() for the credit, and for admins also calls basteha() and loaduserha().
 * Package cards with ids 1–3 go into one container and ids 4–6 into the consultant container. A
 * tap opens a web payment page in a custom tab, or, when the cafebazar resource flag is set, runs
 * paycafebazar, which registers a random token with the server, runs the in-app subscription flow
 * and reports the outcome through cafebazzarcallback. Each network callback parses JSON on the
 * OkHttp thread and posts its UI work to the main looper.
 */
package com.elmero.melkyabikaraj;

import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.browser.customtabs.CustomTabsIntent;

import com.elmero.melkyabikaraj.util.IabHelper;
import com.elmero.melkyabikaraj.util.IabResult;
import com.elmero.melkyabikaraj.util.Inventory;
import com.elmero.melkyabikaraj.util.Purchase;

import java.io.IOException;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.List;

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

public class eshterakActivity extends AppCompatActivity {

    /**
     * Null until onServiceConnected assigns it, so every method that calls client.newCall must run
     * after the service is bound.
     */
    OkHttpClient client;
    LayoutInflater inflater;
    server mService;
    boolean mBound = false;
    /**
     * Assigned only inside paycafebazar once the server accepts a token; onActivityResult forwards
     * results to whatever instance was last created.
     */
    IabHelper mHelper;
    /**
     * Passed as the key argument to the IabHelper constructor in paycafebazar.
     */
    String bazarRsa = "MIHNMA0GCSqGSIb3DQEBAQUAA4G7ADCBtwKBrwDWSVEO4FFTnxQR3RsHRNJELgaog7X0B2h5tHpdJoQhz58NKdwMspsSW5Ok/UTFPiTVgwBtJqCtdOulnSzX7RUHzWMemUS2TKvVJy+hUueh3gSAfL4g2eLCHqHFl1g/+D7ov0ijQLW9bXzXCRMNV9mDHsb3cIDgVbPT7KUaNAPW0qluDVEoWJINUeEEmTKkcD+KEAQ5xrIJiwDPON4COuH8+EObBn+YxMt3NH+zq+cCAwEAAQ==";
    /**
     * Overwritten from R.bool.cafebazar on each service connection; card taps use it to choose
     * between the in-app store purchase and the web payment page.
     */
    boolean cafebazarVersion = false;

    /**
     * The 62-character alphabet that randomString draws from.
     */
    static final String AB = "0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz";
    static SecureRandom rnd = new SecureRandom();

    /**
     * Posts the toast to the main looper after 50 ms, so OkHttp background callbacks can call it
     * directly; any exception from the toast is printed, not rethrown.
     */
    public void alert(String s) {
        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
            @Override
            public void run() {
                try {
                    Toast.makeText(getApplicationContext(), s, Toast.LENGTH_LONG).show();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }, 50);
    }

    /**
     * getPackageInfo throws when the package is absent, so the catch turns "not installed" into
     * false.
     */
    private boolean isCafeInsaled() {
        PackageManager pm = getPackageManager();
        try {
            pm.getPackageInfo("com.farsitel.bazaar", 0);
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Lets IabHelper finish the purchase flow that paycafebazar starts with request code 1001.
        mHelper.handleActivityResult(requestCode, resultCode, data);
    }

    private ServiceConnection connection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName className,
                                       IBinder service) {
            // We've bound to LocalService, cast the IBinder and get LocalService instance
            server.LocalBinder binder = (server.LocalBinder) service;
            mService = binder.getService();
            mBound = true;

            // Taking the client from the bound service makes every request in this activity go
            // through the service's single client.
            client = mService.getServer();
            cafebazarVersion = getResources().getBoolean(R.bool.cafebazar);
            SharedPreferences loginPref = getSharedPreferences("loginUser", MODE_PRIVATE);
            // A demo account is logged out here: both login stores are cleared, the guest flag is
            // set and the login screen opens.
            if (loginPref.getString("username", "").equals("demoapp")) {
                getSharedPreferences("login", MODE_PRIVATE).edit().clear().commit();
                getSharedPreferences("loginUser", MODE_PRIVATE).edit().clear().commit();
                getSharedPreferences("guest", MODE_PRIVATE).edit().putString("no", "no").commit();
                Intent main2 = new Intent(getApplicationContext(), login2Activity.class);
                startActivity(main2);
                finish();
            }
            load();
            // Only admins get the package cards and the consultant list; other roles have the
            // spinner hidden because consultant packages need a selected username.
            if (new helper(getApplicationContext()).adminOrMoshaver().equals("admin")) {
                basteha();
                loaduserha();
            } else {
                Spinner spinermoshaver = findViewById(R.id.spinermoshaver);
                spinermoshaver.setVisibility(View.GONE);
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            mBound = false;
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_eshterak);

        inflater = (LayoutInflater) this.getSystemService(LAYOUT_INFLATER_SERVICE);

    }

    /**
     * Both containers are emptied first, so each reconnection rebuilds the cards instead of
     * appending duplicates. The request authenticates with the mobile and code saved in the login
     * preferences.
     */
    public void basteha() {
        LinearLayout basteha = findViewById(R.id.basteha);
        LinearLayout bastehaM = findViewById(R.id.bastehamoshaver);
        basteha.removeAllViews();
        bastehaM.removeAllViews();

        SharedPreferences test = getSharedPreferences("login", MODE_PRIVATE);

        RequestBody body = new FormBody.Builder()
                .add("mobile", test.getString("mobile", ""))
                .add("code", test.getString("code", ""))
                .build();
        Request request = new Request.Builder()
                .url("https://melkyabikaraj.ir/api/basteha")
                .post(body)
                .build();

        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                alert("مشکلی رخ داده مجدد سعی کنید");
            }

            @Override
            public void onResponse(Call call, final Response response) throws IOException {
                try {
                    // A body that is not valid JSON throws here and lands in the outer catch,
                    // which shows the retry toast.
                    String code = response.body().string();
                    final JSONObject data = new JSONObject(code);

                    new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                if (data.getString("status").equals("ok")) {
                                    JSONArray dataarray = data.getJSONArray("data");
                                    for (int i = 0; i < dataarray.length(); i += 1) {
                                        final JSONObject obj = dataarray.getJSONObject(i);
                                        // Ids 1–3 are admin packages placed in basteha; ids 4–6
                                        // are consultant packages placed in bastehamoshaver; any
                                        // other id gets no card.
                                        if (obj.getInt("id") == 1 || obj.getInt("id") == 2 || obj.getInt("id") == 3) {

                                            new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                                                @Override
                                                public void run() {
                                                    View v = inflater.inflate(R.layout._cvbasteha, null);

                                                    TextView txt1 = v.findViewById(R.id.txt1);
                                                    TextView txt2 = v.findViewById(R.id.txt2);
                                                    TextView txt3 = v.findViewById(R.id.txt3);
                                                    try {
                                                        txt1.setText(obj.getString("name"));
                                                        // The price is regrouped by toprice, e.g. "250000"
                                                        // becomes "250,000" followed by the currency word.
                                                        txt2.setText(new helper(getApplicationContext()).toprice(obj.getString("value")) + " تومان ");
                                                        txt3.setText(obj.getString("value2"));
                                                    } catch (JSONException e) {
                                                        e.printStackTrace();
                                                    }
                                                    ((FrameLayout) v.findViewById(R.id.carviewFL)).setOnClickListener(new View.OnClickListener() {
                                                        @Override
                                                        public void onClick(View v) {
                                                            if (cafebazarVersion) {
                                                                try {
                                                                    int id = obj.getInt("id");
                                                                    // The store product id is "100" plus the package id,
                                                                    // e.g. id 2 gives "1002", which paycafebazar later
                                                                    // splits back apart.
                                                                    paycafebazar("100" + obj.getInt("id"), "admin");
                                                                } catch (JSONException e) {
                                                                    e.printStackTrace();
                                                                }
                                                            } else {
                                                                String url = null;
                                                                try {
                                                                    // The web payment page receives the stored
                                                                    // credentials and package id as query parameters;
                                                                    // the activity then finishes after the custom tab is
                                                                    // launched.
                                                                    url = "https://melkyabikaraj.ir/zarinpal/index?mobile=" + test.getString("mobile", "") + "&code=" + test.getString("code", "") + "&idbaste=" + obj.getString("id");
                                                                } catch (JSONException e) {
                                                                    e.printStackTrace();
                                                                }

                                                                CustomTabsIntent customTabsIntent = new CustomTabsIntent.Builder()
                                                                        .build();
                                                                customTabsIntent.launchUrl(eshterakActivity.this, Uri.parse(url));
                                                                finish();
                                                            }
                                                        }
                                                    });
                                                    basteha.addView(v);
                                                }
                                            }, 50);

                                        } else if (obj.getInt("id") == 4 || obj.getInt("id") == 5 || obj.getInt("id") == 6) {
                                            new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                                                @Override
                                                public void run() {
                                                    View v = inflater.inflate(R.layout._cvbasteha, null);

                                                    TextView txt1 = v.findViewById(R.id.txt1);
                                                    TextView txt2 = v.findViewById(R.id.txt2);
                                                    TextView txt3 = v.findViewById(R.id.txt3);
                                                    try {
                                                        txt1.setText(obj.getString("name"));
                                                        txt2.setText(new helper(getApplicationContext()).toprice(obj.getString("value")) + " تومان ");
                                                        txt3.setText(obj.getString("value2"));
                                                    } catch (JSONException e) {
                                                        e.printStackTrace();
                                                    }
                                                    ((FrameLayout) v.findViewById(R.id.carviewFL)).setOnClickListener(new View.OnClickListener() {
                                                        @Override
                                                        public void onClick(View v) {
                                                            if (cafebazarVersion) {
                                                                try {
                                                                    // Consultant ids 4–6 are shifted to 1–3, so product
                                                                    // ids become "2001" to "2003"; paycafebazar adds the
                                                                    // 3 back.
                                                                    int id = obj.getInt("id") - 3;
                                                                    paycafebazar("200" + id, "moshaver");
                                                                } catch (JSONException e) {
                                                                    e.printStackTrace();
                                                                }
                                                            } else {
                                                                Spinner spinermoshaver = findViewById(R.id.spinermoshaver);

                                                                String url = null;
                                                                try {
                                                                    // The consultant username is the spinner's current
                                                                    // text; with the leading blank entry selected it is
                                                                    // an empty string.
                                                                    url = "https://melkyabikaraj.ir/zarinpal/index?mobile=" + test.getString("mobile", "") + "&code=" + test.getString("code", "") + "&idbaste=" + obj.getString("id") + "&username=" + spinermoshaver.getSelectedItem().toString();
                                                                } catch (JSONException e) {
                                                                    e.printStackTrace();
                                                                }
                                                                CustomTabsIntent customTabsIntent = new CustomTabsIntent.Builder()
                                                                        .build();
                                                                customTabsIntent.launchUrl(eshterakActivity.this, Uri.parse(url));
                                                                finish();
                                                            }
                                                        }
                                                    });
                                                    bastehaM.addView(v);
                                                }
                                            }, 50);
                                        }

                                    }
                                }
                            } catch (Exception e) {
                                alert("مشکلی رخ داده مجدد سعی کنید");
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
     * The body defaults to empty mobile and code; the role from adminOrMoshaver replaces it with
     * login credentials (admin) or username, password and token sent to the profileM endpoint
     * (consultant).
     */
    public void load() {
        helper h = new helper(getApplicationContext());
        String url = "https://melkyabikaraj.ir/api/profile";
        RequestBody body = new FormBody.Builder()
                .add("mobile", "")
                .add("code", "")
                .build();

        SharedPreferences location = getSharedPreferences("location", MODE_PRIVATE);
        if (h.adminOrMoshaver().equals("admin")) {
            SharedPreferences test = getSharedPreferences("login", MODE_PRIVATE);
            body = new FormBody.Builder()
                    .add("mobile", test.getString("mobile", ""))
                    .add("code", test.getString("code", "")).build();
        } else if (h.adminOrMoshaver().equals("moshaver")) {
            SharedPreferences username = getSharedPreferences("loginUser", MODE_PRIVATE);
            body = new FormBody.Builder()
                    .add("username", username.getString("username", ""))
                    .add("password", username.getString("password", ""))
                    .add("token", username.getString("token", ""))
                    .build();
            url = "https://melkyabikaraj.ir/api/profileM";
        }

        Request request = new Request.Builder()
                .url(url)
                .post(body)
                .build();

        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
            }

            @Override
            public void onResponse(Call call, final Response response) throws IOException {
                try {
                    String code = response.body().string();
                    final JSONObject data = new JSONObject(code);

                    new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                if (data.getString("status").equals("ok")) {
                                    JSONObject obj = data.getJSONObject("data");
                                    TextView ta = findViewById(R.id.ta);
                                    // The credit field etebar from the response is shown in the ta
                                    // view; any parse or lookup error is silently ignored.
                                    ta.setText(obj.getString("etebar"));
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

    /**
     * Fills the consultant spinner from the server list and ties the visibility of the consultant
     * package container to the selection.
     */
    public void loaduserha() {
        SharedPreferences test = getSharedPreferences("login", MODE_PRIVATE);
        RequestBody body = new FormBody.Builder()
                .add("mobile", test.getString("mobile", ""))
                .add("code", test.getString("code", ""))
                .build();

        Request request = new Request.Builder()
                .url("https://melkyabikaraj.ir/api/loaduserha")
                .post(body)
                .build();

        client.newCall(request).enqueue(new Callback() {

            @Override
            public void onFailure(Call call, IOException e) {
            }

            @Override
            public void onResponse(Call call, final Response response) throws IOException {
                try {
                    String respons = response.body().string();
                    final JSONObject data = new JSONObject(respons);

                    new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                if (data.getString("status").equals("ok")) {
                                    JSONArray dataarray = data.getJSONArray("data");

                                    final Spinner spinner = (Spinner) findViewById(R.id.spinermoshaver);
                                    List<String> list = new ArrayList<String>();
                                    // A blank first entry means no consultant is chosen at start,
                                    // which keeps the consultant packages hidden.
                                    list.add("");

                                    for (int i = 0; i < dataarray.length(); i += 1) {
                                        JSONObject obj = dataarray.getJSONObject(i);
                                        list.add(obj.getString("username"));

                                    }

                                    ArrayAdapter<String> dataAdapter = new ArrayAdapter<String>(eshterakActivity.this,
                                            android.R.layout.simple_spinner_item, list);
                                    dataAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                                    spinner.setAdapter(dataAdapter);

                                    spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                                        @Override
                                        public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                                            LinearLayout bastehamoshaver = findViewById(R.id.bastehamoshaver);

                                            // Index 0 is the blank entry, so consultant packages
                                            // appear only after a real username is picked.
                                            if (i > 0) {
                                                bastehamoshaver.setVisibility(View.VISIBLE);

                                            } else {
                                                bastehamoshaver.setVisibility(View.GONE);


                                            }
                                        }

                                        @Override
                                        public void onNothingSelected(AdapterView<?> adapterView) {

                                        }
                                    });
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

    /**
     * Builds a string of len characters, each drawn uniformly from AB by the shared SecureRandom,
     * e.g. len 16 gives 16 characters.
     */
    String randomString(int len) {
        StringBuilder sb = new StringBuilder(len);
        for (int i = 0; i < len; i++)
            sb.append(AB.charAt(rnd.nextInt(AB.length())));
        return sb.toString();
    }

    /**
     * First registers a fresh token and package with the server; only if the server answers ok
     * does it set up the in-app billing helper, query inventory and launch the subscription
     * purchase, then reports the result for the same token through cafebazzarcallback.
     */
    public void paycafebazar(String shenasemahsol, String adminmoshaver) {

        if (isCafeInsaled()) {

            final String token = randomString(16);

            SharedPreferences test = getSharedPreferences("login", MODE_PRIVATE);
            RequestBody body = null;
            // Keeps only the fourth character of the product id, e.g. "1002" gives "2"; this
            // relies on package ids being single digits.
            String idbaste = shenasemahsol.substring(3, 4);

            if (adminmoshaver.equals("admin")) {
                body = new FormBody.Builder()
                        .add("mobile", test.getString("mobile", ""))
                        .add("code", test.getString("code", ""))
                        .add("idbaste", idbaste)
                        .add("token", token)
                        .build();
            } else if (adminmoshaver.equals("moshaver")) {

                Spinner spinermoshaver = findViewById(R.id.spinermoshaver);
                String username = spinermoshaver.getSelectedItem().toString();
                // For consultant products the digit is shifted back, e.g. "2001" gives 1, then 4,
                // the server's package id.
                int idb = Integer.parseInt(idbaste);
                idb += 3;
                body = new FormBody.Builder()
                        .add("mobile", test.getString("mobile", ""))
                        .add("code", test.getString("code", ""))
                        .add("idbaste", idb + "")
                        .add("username", username)
                        .add("token", token)
                        .build();
            }

            Request request = new Request.Builder()
                    .url("https://melkyabikaraj.ir/api/caffebazar_pay")
                    .post(body)
                    .build();
            client.newCall(request).enqueue(new Callback() {
                @Override
                public void onFailure(Call call, IOException e) {
                }

                @Override
                public void onResponse(Call call, final Response response) throws IOException {
                    try {
                        String code = response.body().string();
                        final JSONObject data = new JSONObject(code);

                        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                try {

                                    // Any status other than ok stops here with no message.
                                    if (data.getString("status").equals("ok")) {

                                        mHelper = new IabHelper(eshterakActivity.this, bazarRsa);
                                        mHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
                                            public void onIabSetupFinished(IabResult result) {
                                                if (!result.isSuccess()) {
                                                    alert("مشکلی پیش آمده");
                                                } else {

                                                    if (isCafeInsaled()) {
                                                        // Only the query's failure is checked before the
                                                        // purchase flow is launched.
                                                        mHelper.queryInventoryAsync(new IabHelper.QueryInventoryFinishedListener() {
                                                            @Override
                                                            public void onQueryInventoryFinished(IabResult iabResult, Inventory inventory) {

                                                                if (iabResult.isFailure()) {
                                                                    alert(iabResult.getMessage());
                                                                } else {
                                                                    mHelper.launchSubscriptionPurchaseFlow(eshterakActivity.this, shenasemahsol, 1001, new IabHelper.OnIabPurchaseFinishedListener() {
                                                                        @Override
                                                                        public void onIabPurchaseFinished(IabResult iabResult, Purchase purchase) {
                                                                            if (iabResult.isFailure()) {
                                                                                // A failed purchase is still reported, so the server
                                                                                // can close the token it registered.
                                                                                cafebazzarcallback("FAIL", token);
                                                                            } else {

                                                                                // Success is reported only when the returned SKU
                                                                                // equals the requested product id.
                                                                                if (purchase.getSku().equals(shenasemahsol)) {
                                                                                    alert("درحال بررسی");
                                                                                    cafebazzarcallback("OK", token);
                                                                                }
                                                                            }
                                                                        }
                                                                    });
                                                                }
                                                            }
                                                        });
                                                    } else {
                                                        alert("کافه بازار روی گوشی شما نصب نیست");
                                                    }

                                                }
                                            }
                                        });
                                    }

                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }

                            }
                        }, 100);


                    } catch (Exception e) {

                    }
                }
            });
        } else {
            alert("کافه بازار روی گوشی شما نصب نیست");
        }

    }

    /**
     * Sends the purchase outcome keyed by the token that paycafebazar registered; a success toast
     * appears only when the server replies ok.
     */
    public void cafebazzarcallback(String status, String token) {
        RequestBody body = new FormBody.Builder()
                .add("Status", status)
                .add("token", token)
                .build();

        Request request = new Request.Builder()
                .url("https://melkyabikaraj.ir/api/caffebazar_callback")
                .post(body)
                .build();
        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
            }

            @Override
            public void onResponse(Call call, final Response response) throws IOException {
                try {
                    String code = response.body().string();
                    final JSONObject data = new JSONObject(code);

                    new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                if (data.getString("status").equals("ok")) {
                                    alert("با موفقیت انجام شد");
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
        // Pairs with the bindService call in onStart, so the binding lasts only while the activity
        // is visible.
        unbindService(connection);
        mBound = false;
    }

    @Override
    public void onStart() {
        super.onStart();
        Intent intent = new Intent(this, server.class);
        bindService(intent, connection, BIND_AUTO_CREATE);
    }
}
