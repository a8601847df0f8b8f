/*
 * Runs the main screen: in onStart it binds to the local server service, takes that service's
 * OkHttpClient once the connection is up, and then fetches the card list and the settings; onStop
 * unbinds again. Each server call picks its endpoint and credentials from the role that
 * helper.adminOrMoshaver reports, posts a form, and hands the parsed reply back to the main thread
 * through a Handler before it touches any view. Most shared state lives in SharedPreferences. The
 * location file holds the chosen province and city sent with the list request, settings caches
 * banner text and a location table, and other files pass data to the next activity. Picking a
 * location writes preferences and then restarts the whole process. Card changes go from
 * addzonnkan's dialog to addzoonkan or editzoonkan, or to removezoonkan, and each success reloads
 * the list.
 */
package com.elmero.melkyabikaraj;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Point;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.view.ContextThemeWrapper;
import androidx.browser.customtabs.CustomTabsIntent;
import androidx.drawerlayout.widget.DrawerLayout;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.github.clans.fab.FloatingActionButton;
import com.google.android.material.navigation.NavigationView;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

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

public class MainActivity extends AppCompatActivity {
    /**
     * Drawer that slides in from the right edge; the toolbar menu icon and opennav open it, and
     * the navigation listener closes it after each pick.
     */
    private DrawerLayout mDrawerLayout;
    NavigationView navigationView;
    /**
     * Starts empty and is replaced in onCreate by the downloadlink string resource; update opens
     * that address in a Custom Tab.
     */
    String cafebazarVersion = "";
    /**
     * Assigned in onCreate, before onStart binds the service whose connection triggers the first
     * list load, and then reused by the list, dialog and search builders.
     */
    LayoutInflater inflater2;
    ImageView imgmenu;
    /**
     * Null until onServiceConnected copies it from the bound service. loadzonkanhaMoshaver, find,
     * addzoonkan, editzoonkan, removezoonkan and getsettings call it with no null check, so they
     * depend on the connection having happened first; only the guide menu item tests it.
     */
    OkHttpClient client;

    /**
     * Set by the connection callbacks; mBound becomes true on connect and false on disconnect or
     * in onStop.
     */
    server mService;
    boolean mBound = false;



    /**
     * Reads the whole iran.json asset into one UTF-8 string, sizing the buffer from available()
     * and filling it with a single read. On an IOException from opening or reading it prints the
     * trace and returns null. The first-run location dialog in onCreate calls it once for the
     * province list and again on every province edit, so the asset is read again on each
     * keystroke.
     */
    public String loadJSONFromAsset() {
        String json = null;
        try {
            InputStream is = getAssets().open("iran.json");

            int size = is.available();

            byte[] buffer = new byte[size];

            is.read(buffer);

            is.close();

            json = new String(buffer, "UTF-8");


        } catch (IOException ex) {
            ex.printStackTrace();
            return null;
        }
        return json;

    }

    /**
     * Shows a dialog whose WebView renders the value4 field of post as HTML. The markup is wrapped
     * in a style block that caps images at 99% width with automatic height and centres body text,
     * and in a div that breaks long words, so wide content fits the dialog. Any exception,
     * including a missing value4, is swallowed and no dialog appears. It must run on the main
     * thread; the guide menu item calls it from a posted Runnable.
     */
    public void showalert(JSONObject post) {
        try {
            AlertDialog.Builder builder = new AlertDialog.Builder(new ContextThemeWrapper(MainActivity.this, R.style.Theme_AppCompat_Light_Dialog_Alert));
            LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
            final View postlayout = inflater.inflate(R.layout.cvwebpage, null);

            WebView wv = (WebView) postlayout.findViewById((R.id.wvpost));
            // Kept hidden while the content is loaded, and shown again just before the dialog
            // opens.
            wv.setVisibility(View.GONE);


            String html = "<style>" +
                    "img{max-width:99%;height:auto;} " +
                    " body{text-align:center;}" +
                    "</style>" +
                    "<div style='display:block; max-width:99%;    word-break: break-word;'>" + post.getString("value4") + "</div>";
            // With a null base URL the HTML loads as standalone data, so relative links or image
            // paths inside value4 have nothing to resolve against.
            wv.loadDataWithBaseURL(null, html, "text/html", "UTF-8", null);


            wv.reload();

            wv.setVisibility(View.VISIBLE);


            builder.setView(postlayout);
            final AlertDialog dialog = builder.create();
            dialog.show();
            // Set after show(), so the dialog can be dismissed with Back or an outside tap.
            dialog.setCancelable(true);

        } catch (Exception e) {
        }

    }

    /**
     * Sets up the toolbar menu icon, the drawer navigation and the admin-only buttons. If no
     * location has been chosen yet it also opens the province and city dialog. No network call
     * starts here; the list and settings load once the binding made in onStart connects.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        imgmenu = (ImageView) findViewById(R.id.mainToolbar).findViewById(R.id.toolbarimgmenu);
        imgmenu.setVisibility(View.VISIBLE);


        cafebazarVersion = getResources().getString(R.string.downloadlink);

        mDrawerLayout = findViewById(R.id.maindrawermenu);
        navigationView = findViewById(R.id.nav_view);
        // Each branch maps one drawer item to an action. Items with no branch are still checked
        // and still close the drawer, and returning true keeps the selection highlighted.
        navigationView.setNavigationItemSelectedListener(new NavigationView.OnNavigationItemSelectedListener() {
            @Override
            public boolean onNavigationItemSelected(MenuItem menuItem) {
                // set item as selected to persist highlight
                menuItem.setChecked(true);
                // close drawer when item is tapped
                mDrawerLayout.closeDrawers();


                // Logout empties both credential files: login, read for admins, and loginUser,
                // read for moshaver users. It writes the string no under key no in the guest file
                // and opens login2Activity. finish() removes MainActivity, so Back does not return
                // to it.
                if (menuItem.getItemId() == R.id.menulogout) {
                    SharedPreferences mPrefs = getSharedPreferences("login", MODE_PRIVATE);
                    mPrefs.edit().clear().commit();
                    SharedPreferences mPrefs2 = getSharedPreferences("loginUser", MODE_PRIVATE);
                    mPrefs2.edit().clear().commit();
                    SharedPreferences mPrefsg2 = getSharedPreferences("guest", MODE_PRIVATE);
                    mPrefsg2.edit().putString("no", "no").commit();
                    // The application context is enough here because the intent targets a named
                    // activity class inside this app.
                    Intent intent = new Intent(getApplicationContext(), login2Activity.class);
                    startActivity(intent);
                    finish();
                } else if (menuItem.getItemId() == R.id.menumyinfo) {
                    Intent intent = new Intent(getApplicationContext(), profileActivity.class);
                    startActivity(intent);
                } else if (menuItem.getItemId() == R.id.menumybongah) {
                    Intent intent = new Intent(getApplicationContext(), _BongahActivity.class);
                    startActivity(intent);
                } else if (menuItem.getItemId() == R.id.menumetebar) {
                    // The remaining menu items simply open their own activity on top of this one.
                    // MainActivity stays in the back stack and keeps its service binding until
                    // onStop runs.
                    Intent intent = new Intent(getApplicationContext(), eshterakActivity.class);
                    startActivity(intent);
                } else if (menuItem.getItemId() == R.id.menugozareshat) {
                    Intent intent = new Intent(getApplicationContext(), listreportActivity.class);
                    startActivity(intent);
                }

                else if (menuItem.getItemId() == R.id.menutamasbama) {
                    Intent intent = new Intent(getApplicationContext(), TamasbamaActivity.class);
                    startActivity(intent);
                }
                 else if (menuItem.getItemId() == R.id.menuprivacypolicy) {
                    // Opened in a Custom Tab, not in a WebView inside this activity.
                    String url = "https://app-server.example/home/privacy_policy";


                    CustomTabsIntent customTabsIntent = new CustomTabsIntent.Builder().build();
                    customTabsIntent.launchUrl(MainActivity.this, Uri.parse(url));


                }  else if (menuItem.getItemId() == R.id.menurahnama && client != null) {
                    RequestBody formBody = new FormBody.Builder()
                            .add("idpost", "13")
                            .build();
                    Request request = new Request.Builder()
                            .url("https://app-server.example/api/post")
                            .post(formBody)
                            .build();
                    client.newCall(request).enqueue(new Callback() {
                        @Override
                        public void onFailure(Call call, IOException e) {

                        }

                        @Override
                        public void onResponse(Call call, Response response)
                                throws IOException {


                            try {
                                final String myResponse = response.body().string();
                                final JSONObject data = new JSONObject(myResponse);
                                // onResponse runs on an OkHttp worker thread, so building the
                                // dialog is posted to the main looper.
                                Handler handler = new Handler(Looper.getMainLooper());
                                handler.postDelayed(new Runnable() {
                                    public void run() {


                                        try {
                                            if (data.getString("status").equals("ok")) {
                                                JSONObject post = data.getJSONObject("data");
                                                showalert(post);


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


                return true;
            }
        });
        // Opens the drawer from the right edge, the same as opennav.
        imgmenu.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mDrawerLayout.openDrawer(Gravity.RIGHT);
            }
        });

        inflater2 = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
        helper helper = new helper(MainActivity.this);
        // Only the admin role reveals the five floating buttons, menu_setting through
        // menu_zonkanmantagheha. For every other role they keep whatever visibility the layout
        // gives them.
        if (helper.adminOrMoshaver().equals("admin")) {

            FloatingActionButton mFab1 = (FloatingActionButton) MainActivity.this.findViewById(R.id.menu_setting);
            mFab1.setVisibility(View.VISIBLE);

            FloatingActionButton mFab2 = (FloatingActionButton) MainActivity.this.findViewById(R.id.menu_reports);
            mFab2.setVisibility(View.VISIBLE);
            FloatingActionButton mFab3 = (FloatingActionButton) MainActivity.this.findViewById(R.id.menu_pardakhtiha);
            mFab3.setVisibility(View.VISIBLE);

            FloatingActionButton mFab4 = (FloatingActionButton) MainActivity.this.findViewById(R.id.menu_zonkanshahrhaphoto);
            mFab4.setVisibility(View.VISIBLE);

            FloatingActionButton mFab5 = (FloatingActionButton) MainActivity.this.findViewById(R.id.menu_zonkanmantagheha);
            mFab5.setVisibility(View.VISIBLE);


        }

        // First-run location prompt, shown while location/selected is empty. Its province list
        // comes from the bundled iran.json, while selectloc uses the server table cached by
        // getsettings. Both save buttons write selected as yes, so once either is used the prompt
        // stops appearing.
        if (getSharedPreferences("location", MODE_PRIVATE).getString("selected", "").length() == 0) {

            final View postlayout = ((LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE)).inflate(R.layout._cvshahr, null);

            AlertDialog.Builder builder = new AlertDialog.Builder(new ContextThemeWrapper(MainActivity.this, R.style.Theme_AppCompat_DayNight_Dialog_Alert));

            builder.setView(postlayout);

            final AlertDialog locationdialog = builder.create();
            locationdialog.show();
            LinearLayout cvbox = (LinearLayout) postlayout.findViewById(R.id.cvbox);

            // The save button and the all button are created in code and added to cvbox in that
            // order, after whatever the layout already puts there.
            Button btn = new Button(MainActivity.this);
            btn.setText("ذخیره");
            cvbox.addView(btn);


            SharedPreferences sp = this.getSharedPreferences("location", MODE_PRIVATE);


            // Choosing all stores an empty ostan and shahr with selected set to yes. The prompt
            // then stays closed on later launches, and list requests send empty location fields.
            Button btnall = new Button(MainActivity.this);
            btnall.setText("همه استان ها");
            btnall.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {

                    SharedPreferences.Editor editor = sp.edit();

                    // commit() writes synchronously, so the values are on disk before
                    // System.exit(0) ends the process a few lines below.
                    editor.putString("ostan", "").commit();
                    editor.putString("shahr", "").commit();
                    editor.putString("selected", "yes").commit();
                    locationdialog.cancel();
                    // Restart sequence: finishAffinity closes this task's activities, the launch
                    // intent starts the app's entry activity again, and System.exit(0) ends the
                    // current process, so the new start reads the saved location from storage.
                    Intent mStartActivity = getPackageManager().getLaunchIntentForPackage(getPackageName());

                    finishAffinity();
                    startActivity(mStartActivity);
                    System.exit(0);


                }
            });

            cvbox.addView(btnall);


            final EditText ostan = (EditText) postlayout.findViewById(R.id.ostan);
            final EditText shahr = (EditText) postlayout.findViewById(R.id.shahr);


            // Province names are collected once, in file order, and a name that is already present
            // is skipped. Rows for two cities of the same province add the province only the first
            // time.
            ArrayList<String> listItem = new ArrayList<>();


            final ListView listView = (ListView) postlayout.findViewById(R.id.searchostan);

            listView.setVisibility(View.GONE);


            try {
                // Malformed asset text raises a JSONException, which is caught below and leaves
                // listItem empty.
                JSONArray locations = new JSONArray(loadJSONFromAsset());

                for (int i = 0; i < locations.length(); i++) {
                    if (listItem.contains(locations.getJSONObject(i).getString("province")) == false) {
                        listItem.add(locations.getJSONObject(i).getString("province"));
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }


            // The adapter filters over listItem, so typing in the province field narrows the
            // visible names without changing the list behind them.
            final ArrayAdapter adapter = new ArrayAdapter(MainActivity.this, android.R.layout.simple_list_item_1, android.R.id.text1, listItem);

            listView.setAdapter(adapter);


            final EditText txtostan = (EditText) postlayout.findViewById(R.id.ostan);
            final TextWatcher[] shahrwatcher = {null}; // one city watcher at a time: each province edit replaces the one before
            // On every change to the province text, the watcher filters the province list and
            // rebuilds the city list from scratch for that text.
            txtostan.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                }

                @Override
                public void afterTextChanged(Editable s) {
                    try {
                        listView.setVisibility(View.VISIBLE);
                        // ArrayAdapter's filter runs asynchronously. It keeps entries whose text,
                        // or any space-separated word of it, starts with the typed prefix,
                        // ignoring case.
                        adapter.getFilter().filter(s);

                        final ListView listView2 = (ListView) postlayout.findViewById(R.id.searchshahr);
                        ArrayList<String> listItem2 = new ArrayList<>();


                        try {
                            // Only rows whose province equals the current text exactly add their
                            // city. A partial province name therefore gives an empty city list
                            // until a full name is typed or picked. A city already in listItem2 is
                            // skipped, so repeated rows for it appear once.
                            JSONArray locations = new JSONArray(loadJSONFromAsset());

                            for (int i = 0; i < locations.length(); i++) {
                                if (listItem2.contains(locations.getJSONObject(i).getString("city")) == false) {
                                    if (locations.getJSONObject(i).getString("province").equals(txtostan.getText().toString())) {
                                        listItem2.add(locations.getJSONObject(i).getString("city"));
                                    }
                                }
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }

                        listView2.setVisibility(View.GONE);


                        // A new adapter is built on every province edit. Filtering it with an
                        // empty string shows every city of that province at once.
                        final ArrayAdapter adapter2 = new ArrayAdapter(MainActivity.this, android.R.layout.simple_list_item_1, android.R.id.text1, listItem2);


                        listView2.setAdapter(adapter2);

                        final EditText txshahr = (EditText) postlayout.findViewById(R.id.shahr);
                        try {
                            listView2.setVisibility(View.VISIBLE);
                            adapter2.getFilter().filter("");

                        } catch (Exception e) {
                        }

                        // The previous watcher still holds the previous adapter2. Removing it
                        // stops city typing from also filtering a list that is no longer shown.
                        txshahr.removeTextChangedListener(shahrwatcher[0]);
                        txshahr.addTextChangedListener(shahrwatcher[0] = new TextWatcher() {
                            @Override
                            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                            }

                            @Override
                            public void onTextChanged(CharSequence s, int start, int before, int count) {
                            }

                            @Override
                            public void afterTextChanged(Editable s) {

                                try {
                                    listView2.setVisibility(View.VISIBLE);
                                    adapter2.getFilter().filter(s);
                                } catch (Exception e) {
                                }

                            }

                        });


                        // setText on the city field fires the city watcher, which makes the list
                        // visible again, so the GONE has to come after it.
                        listView2.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                            @Override
                            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                                TextView textView = (TextView) view;
                                txshahr.setText(textView.getText().toString());

                                listView2.setVisibility(View.GONE);
                            }
                        });


                    } catch (Exception e) {
                    }
                }
            });


            // setText on the province field fires the province watcher, which reopens the province
            // list and builds the city list for the chosen name. The GONE after it then hides only
            // the province list and leaves the city choices showing.
            listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                    TextView textView = (TextView) view;
                    txtostan.setText(textView.getText().toString());

                    listView.setVisibility(View.GONE);
                }
            });


            // Prefill runs after the watchers are attached, so a stored province opens the lists
            // as if it had been typed.
            if (sp.getString("ostan", "").length() > 0) {
                ostan.setText(sp.getString("ostan", ""));
            }

            if (sp.getString("shahr", "").length() > 0) {

                shahr.setText(sp.getString("shahr", ""));
            }

            // Both fields must be non-empty. The text is not checked against the lists, so
            // hand-typed names are stored exactly as entered.
            btn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {


                    if (ostan.getText().toString().length() == 0) {
                        ostan.setError("شهر را انتخاب کنید");
                        return;
                    }

                    if (shahr.getText().toString().length() == 0) {
                        shahr.setError("منطقه  را انتخاب کنید");
                        return;
                    }


                    SharedPreferences.Editor editor = sp.edit();

                    // Saved with synchronous commits and followed by the same process restart as
                    // the all button.
                    editor.putString("ostan", ostan.getText().toString()).commit();
                    editor.putString("shahr", shahr.getText().toString()).commit();
                    editor.putString("selected", "yes").commit();
                    locationdialog.cancel();
                    Intent mStartActivity = getPackageManager().getLaunchIntentForPackage(getPackageName());

                    finishAffinity();
                    startActivity(mStartActivity);
                    System.exit(0);


                }
            });
        }

    }


    @Override
    protected void onResume() {
        super.onResume();
    }


    /**
     * Its callbacks fire after bindService in onStart. Since onStop unbinds, each return to the
     * foreground reconnects and so reloads the list and the settings.
     */
    private ServiceConnection connection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName className,
                                       IBinder service) {
            // Bound to the server service; take its HTTP client and load the data
            server.LocalBinder binder = (server.LocalBinder) service;
            mService = binder.getService();
            mBound = true;
            client = mService.getServer();

            // Both requests start independently; neither waits for the other to finish.
            loadzonkanhaMoshaver();
            getsettings();


        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            // Only the flag changes here; client keeps its last reference.
            mBound = false;
        }
    };


    /**
     * Rebuilds the mainzonkanha card column from the server. It clears the column, then posts
     * role-specific credentials together with the stored ostan and shahr. On status ok it adds an
     * all card at the top, one card per distinct id from data and then from myzonkanha, and the
     * add button. The all card shows the sum of tedadfileha over every card that was added. It is
     * called on connect and after each successful add, edit or remove.
     */
    private void loadzonkanhaMoshaver() {


        // showloading posts to the main thread. Its matching hideloading comes from the request
        // callback.
        showloading();


        final LinearLayout gl = (LinearLayout) findViewById(R.id.mainzonkanha);
        // Cleared straight away, so the column stays empty while the request is in flight, and a
        // failed request leaves it empty.
        gl.removeAllViews();


        Display display = getWindowManager().getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);

        helper helper = new helper(getApplicationContext());


        // Body used when the role is neither admin nor moshaver: empty mobile and code, no
        // location fields, sent to the modir endpoint.
        RequestBody formBody = new FormBody.Builder()
                .add("mobile", "")
                .add("code", "")
                .build();


        SharedPreferences sp = this.getSharedPreferences("location", MODE_PRIVATE);

        String url = "https://app-server.example/api/loadzoonkanhamodir";

        // Admins authenticate with mobile and code from login. Moshaver users send username,
        // password and token from loginUser and switch to the moshaver endpoint. Both send the
        // stored province and city, which stay empty strings after the all choice.
        if (helper.adminOrMoshaver().equals("admin")) {

            SharedPreferences mPrefs = getSharedPreferences("login", MODE_PRIVATE);
            formBody = new FormBody.Builder()
                    .add("mobile", mPrefs.getString("mobile", ""))
                    .add("code", mPrefs.getString("code", ""))
                    .add("ostan", sp.getString("ostan", ""))
                    .add("shahr", sp.getString("shahr", ""))
                    .build();

        } else if (helper.adminOrMoshaver().equals("moshaver")) {

            SharedPreferences mPrefs = getSharedPreferences("loginUser", MODE_PRIVATE);


            formBody = new FormBody.Builder()
                    .add("username", mPrefs.getString("username", ""))
                    .add("password", mPrefs.getString("password", ""))
                    .add("token", mPrefs.getString("token", ""))
                    .add("ostan", sp.getString("ostan", ""))
                    .add("shahr", sp.getString("shahr", ""))
                    .build();

            url = "https://app-server.example/api/loadzoonkanhamoshaver";
        }

        // One-element arrays let the anonymous Runnable and listeners update these values.
        // txttedadall points at the all card's count view, and tedadkol adds up the total.
        final TextView[] txttedadall = {null};
        final int[] tedadkol = {0};


        Request request = new Request.Builder()
                .url(url)
                .post(formBody)
                .build();


        client.newCall(request).enqueue(new Callback() {

            @Override
            public void onFailure(Call call, IOException e) {
                // A network failure only hides the progress bar, and the column stays cleared.
                hideloading();
            }

            @Override
            public void onResponse(Call call, Response response)
                    throws IOException {


                try {
                    // string() reads the whole body on this worker thread, so the main thread gets
                    // a parsed object and does no I/O.
                    final String myResponse = response.body().string();
                    final JSONObject data = new JSONObject(myResponse);


                    // Views may only change on the main thread, so all card building is posted to
                    // the main looper. The 50 ms delay only defers the work; it does not order it
                    // against other requests.
                    Handler handler = new Handler(Looper.getMainLooper());
                    handler.postDelayed(new Runnable() {
                        public void run() {


                            try {

                                // Holds the ids already turned into cards, and both loops check
                                // it. An id found in both data and myzonkanha therefore gets one
                                // card. For example, data ids 1, 2, 1 and myzonkanha ids 2, 3
                                // produce cards 1, 2 and 3.
                                ArrayList<String> items = new ArrayList<>();
                                if (data.getString("status").equals("ok")) {


                                    JSONArray jsonMainNode = data.getJSONArray("data");


                                    // data is cached under zoonkanha only when myzonkanha is
                                    // empty; otherwise the later block caches myzonkanha. On a run
                                    // that finishes, only one of the two arrays ends up stored.
                                    if (data.getJSONArray("myzonkanha").length() == 0) {
                                        SharedPreferences mPrefs = getSharedPreferences("zoonkanha", MODE_PRIVATE);
                                        mPrefs.edit().putString("zoonkanha", jsonMainNode.toString()).commit();

                                    }


                                    // The flag inserts the all card once, on the first data entry,
                                    // at index 0, so it sits above every card added after it.
                                    boolean hasallfilehavaziyat = false;
                                    for (int i = 0; i < jsonMainNode.length(); i++) {

                                        if (hasallfilehavaziyat == false) {


                                            try {
                                                // Tapping the all card opens listfilehaActivity with
                                                // filelist/fromlogin set to yes, and stores no
                                                // single card's data.
                                                View child = inflater2.inflate(R.layout.cardviewzonkan, null);


                                                final LinearLayout viewzonkan = (LinearLayout) child.findViewById(R.id.carviewFL);
                                                viewzonkan.setOnClickListener(new View.OnClickListener() {
                                                    @Override
                                                    public void onClick(View view) {
                                                        SharedPreferences mPrefs = getSharedPreferences("filelist", MODE_PRIVATE);
                                                        mPrefs.edit().putString("fromlogin", "yes").commit();
                                                        Intent intent = new Intent(MainActivity.this, listfilehaActivity.class);
                                                        startActivity(intent);
                                                    }
                                                });


                                                TextView txt1 = (TextView) child.findViewById(R.id.txt1);
                                                txt1.setText("همه");
                                                TextView txt2 = (TextView) child.findViewById(R.id.txt2);
                                                txt2.setText("-");


                                                // The count view is kept so the total can be written
                                                // once every card has been counted.
                                                txttedadall[0] = (TextView) child.findViewById(R.id.txt3);
                                                gl.addView(child, 0);

                                            } catch (Exception e) {
                                            }


                                            hasallfilehavaziyat = true;
                                        }


                                        // A throw from getJSONObject or getString here has no
                                        // inner try around it. It aborts the whole data loop,
                                        // skips the myzonkanha loop, and lands in the outer catch,
                                        // which still shows the add button.
                                        final JSONObject obj = jsonMainNode.getJSONObject(i);
                                        if (items.indexOf(obj.getString("id")) == -1) {
                                            items.add(obj.getString("id"));


                                            View child = inflater2.inflate(R.layout.cardviewzonkan, null);


                                            final LinearLayout viewzonkan = (LinearLayout) child.findViewById(R.id.carviewFL);
                                            viewzonkan.setOnClickListener(new View.OnClickListener() {
                                                @Override
                                                public void onClick(View view) {
                                                    // A tap stores this card's full JSON in zoonkan/data
                                                    // before opening listfilehaActivity.
                                                    SharedPreferences mPrefs = getSharedPreferences("zoonkan", MODE_PRIVATE);
                                                    mPrefs.edit().putString("data", obj.toString()).commit();
                                                    Intent intent = new Intent(MainActivity.this, listfilehaActivity.class);
                                                    startActivity(intent);
                                                }
                                            });


                                            // A long press opens a dialog that shows the card name
                                            // with cancel, edit and remove. Edit reopens
                                            // addzonnkan filled with this card's name, name2,
                                            // sort, color and id, so saving goes to editzoonkan.
                                            // Remove calls removezoonkan and then closes the
                                            // dialog.
                                            viewzonkan.setOnLongClickListener(new View.OnLongClickListener() {
                                                @Override
                                                public boolean onLongClick(View v) {

                                                    final View postlayout = inflater2.inflate(R.layout._cvdelete, null);
                                                    AlertDialog.Builder builder = new AlertDialog.Builder(new ContextThemeWrapper(MainActivity.this, R.style.Theme_AppCompat_Light_Dialog_Alert));

                                                    builder.setView(postlayout);
                                                    final AlertDialog dialog = builder.create();

                                                    dialog.show();


                                                    TextView name = (TextView) postlayout.findViewById(R.id.name);
                                                    try {
                                                        name.setText("نام زونکن: " + obj.getString("name"));
                                                    } catch (JSONException e) {
                                                        e.printStackTrace();
                                                    }
                                                    Button cancel = (Button) postlayout.findViewById(R.id.cancel);
                                                    cancel.setOnClickListener(new View.OnClickListener() {
                                                        @Override
                                                        public void onClick(View view) {
                                                            dialog.cancel();
                                                        }
                                                    });

                                                    Button edit = (Button) postlayout.findViewById(R.id.edit);
                                                    edit.setOnClickListener(new View.OnClickListener() {
                                                        @Override
                                                        public void onClick(View view) {
                                                            dialog.cancel();
                                                            try {
                                                                // If a field is missing, getString throws before
                                                                // addzonnkan runs and no edit dialog opens; the
                                                                // delete dialog has already been cancelled.
                                                                addzonnkan(obj.getString("name"), obj.getString("name2"), obj.getString("sort"), obj.getString("color"), obj.getString("id"));
                                                            } catch (JSONException e) {
                                                                e.printStackTrace();
                                                            }
                                                        }
                                                    });

                                                    Button remove = (Button) postlayout.findViewById(R.id.remove);
                                                    remove.setOnClickListener(new View.OnClickListener() {
                                                        @Override
                                                        public void onClick(View view) {

                                                            try {
                                                                removezoonkan(obj.getString("id"));
                                                                dialog.cancel();
                                                            } catch (JSONException e) {
                                                                e.printStackTrace();
                                                            }
                                                        }
                                                    });

                                                    return true;
                                                }
                                            });

                                            TextView txt1 = (TextView) child.findViewById(R.id.txt1);
                                            txt1.setText(obj.getString("name"));
                                            TextView txt2 = (TextView) child.findViewById(R.id.txt2);
                                            txt2.setText(obj.getString("name2"));


                                            // Marquee ellipsizing only scrolls while the view is
                                            // selected, so setSelected(true) starts long names
                                            // moving.
                                            txt1.setEllipsize(TextUtils.TruncateAt.MARQUEE);
                                            txt1.setSelected(true);

                                            txt2.setEllipsize(TextUtils.TruncateAt.MARQUEE);
                                            txt2.setSelected(true);

                                            TextView txt3 = (TextView) child.findViewById(R.id.txt3);
                                            // When tedadfileha is missing, the card shows 0 and
                                            // adds nothing to the total. When it is text that
                                            // getInt cannot parse, getString has already put that
                                            // text on the card and the catch replaces it with 0.
                                            // Example: counts 3 and 5 on two cards make the all
                                            // card show 8.
                                            try {

                                                txt3.setText(obj.getString("tedadfileha"));
                                                tedadkol[0] += obj.getInt("tedadfileha");

                                            } catch (Exception e) {
                                                txt3.setText("0");
                                            }


                                            // A bgurl equal to the literal text null means no
                                            // background. Otherwise Glide loads the image resized
                                            // to 600 by 600, and any exception while starting the
                                            // load is ignored.
                                            if (obj.getString("bgurl").equals("null") == false) {


                                                try {
                                                    ImageView img = (ImageView) child.findViewById(R.id.imgbg);
                                                    Glide.with(MainActivity.this).load(Uri.parse(obj.getString("bgurl"))).apply(new RequestOptions().override(600, 600)).into(img);

                                                } catch (Exception e) {
                                                }
                                            }

                                            gl.addView(child);
                                        }


                                    }

                                    // The flag is still false here only when data was empty. The
                                    // all card is then added after the loop, with a second label
                                    // different from the one the loop uses.
                                    if (hasallfilehavaziyat == false) {


                                        try {
                                            View child = inflater2.inflate(R.layout.cardviewzonkan, null);


                                            final LinearLayout viewzonkan = (LinearLayout) child.findViewById(R.id.carviewFL);
                                            viewzonkan.setOnClickListener(new View.OnClickListener() {
                                                @Override
                                                public void onClick(View view) {
                                                    SharedPreferences mPrefs = getSharedPreferences("filelist", MODE_PRIVATE);
                                                    mPrefs.edit().putString("fromlogin", "yes").commit();
                                                    Intent intent = new Intent(MainActivity.this, listfilehaActivity.class);
                                                    startActivity(intent);
                                                }
                                            });


                                            TextView txt1 = (TextView) child.findViewById(R.id.txt1);
                                            txt1.setText("همه");
                                            TextView txt2 = (TextView) child.findViewById(R.id.txt2);
                                            txt2.setText("فایل ها");


                                            txttedadall[0] = (TextView) child.findViewById(R.id.txt3);

                                            gl.addView(child, 0);

                                        } catch (Exception e) {
                                        }
                                    }


                                    // If data parsed but myzonkanha is missing, this throws into
                                    // the outer catch. The data cards are already in place, and
                                    // the add button is rebuilt at the fallback size.
                                    JSONArray jsonMainNode2 = data.getJSONArray("myzonkanha");

                                    // A non-empty myzonkanha replaces whatever the zoonkanha cache
                                    // holds.
                                    if (jsonMainNode2.length() > 0) {
                                        SharedPreferences mPrefs = getSharedPreferences("zoonkanha", MODE_PRIVATE);
                                        mPrefs.edit().putString("zoonkanha", jsonMainNode2.toString()).commit();

                                    }


                                    // Unlike the data loop, every entry here has its own try, so a
                                    // bad entry is skipped and the rest still appear.
                                    for (int i = 0; i < jsonMainNode2.length(); i++) {


                                        try {


                                            final JSONObject obj = jsonMainNode2.getJSONObject(i);
                                            if (items.indexOf(obj.getString("id")) == -1) {
                                                items.add(obj.getString("id"));


                                                View child = inflater2.inflate(R.layout.cardviewzonkan, null);


                                                final LinearLayout viewzonkan = (LinearLayout) child.findViewById(R.id.carviewFL);
                                                viewzonkan.setOnClickListener(new View.OnClickListener() {
                                                    @Override
                                                    public void onClick(View view) {
                                                        SharedPreferences mPrefs = getSharedPreferences("zoonkan", MODE_PRIVATE);
                                                        mPrefs.edit().putString("data", obj.toString()).commit();
                                                        Intent intent = new Intent(MainActivity.this, listfilehaActivity.class);
                                                        startActivity(intent);
                                                    }
                                                });


                                                // Same delete, edit and cancel dialog as the data
                                                // cards, bound to this entry's JSON.
                                                viewzonkan.setOnLongClickListener(new View.OnLongClickListener() {
                                                    @Override
                                                    public boolean onLongClick(View v) {

                                                        final View postlayout = inflater2.inflate(R.layout._cvdelete, null);
                                                        AlertDialog.Builder builder = new AlertDialog.Builder(new ContextThemeWrapper(MainActivity.this, R.style.Theme_AppCompat_Light_Dialog_Alert));

                                                        builder.setView(postlayout);
                                                        final AlertDialog dialog = builder.create();

                                                        dialog.show();


                                                        TextView name = (TextView) postlayout.findViewById(R.id.name);
                                                        try {
                                                            name.setText("نام زونکن: " + obj.getString("name"));
                                                        } catch (JSONException e) {
                                                            e.printStackTrace();
                                                        }
                                                        Button cancel = (Button) postlayout.findViewById(R.id.cancel);
                                                        cancel.setOnClickListener(new View.OnClickListener() {
                                                            @Override
                                                            public void onClick(View view) {
                                                                dialog.cancel();
                                                            }
                                                        });

                                                        Button edit = (Button) postlayout.findViewById(R.id.edit);
                                                        edit.setOnClickListener(new View.OnClickListener() {
                                                            @Override
                                                            public void onClick(View view) {
                                                                dialog.cancel();
                                                                try {
                                                                    addzonnkan(obj.getString("name"), obj.getString("name2"), obj.getString("sort"), obj.getString("color"), obj.getString("id"));
                                                                } catch (JSONException e) {
                                                                    e.printStackTrace();
                                                                }
                                                            }
                                                        });

                                                        Button remove = (Button) postlayout.findViewById(R.id.remove);
                                                        remove.setOnClickListener(new View.OnClickListener() {
                                                            @Override
                                                            public void onClick(View view) {

                                                                try {
                                                                    removezoonkan(obj.getString("id"));
                                                                    dialog.cancel();
                                                                } catch (JSONException e) {
                                                                    e.printStackTrace();
                                                                }
                                                            }
                                                        });

                                                        return true;
                                                    }
                                                });

                                                // These names get no marquee, unlike the data cards.
                                                TextView txt1 = (TextView) child.findViewById(R.id.txt1);
                                                txt1.setText(obj.getString("name"));
                                                TextView txt2 = (TextView) child.findViewById(R.id.txt2);
                                                txt2.setText(obj.getString("name2"));

                                                TextView txt3 = (TextView) child.findViewById(R.id.txt3);
                                                try {

                                                    txt3.setText(obj.getString("tedadfileha"));
                                                    tedadkol[0] += obj.getInt("tedadfileha");

                                                } catch (Exception e) {
                                                    txt3.setText("0");
                                                }


                                                if (obj.getString("bgurl").equals("null") == false) {


                                                    try {
                                                        ImageView img = (ImageView) child.findViewById(R.id.imgbg);


                                                        Glide
                                                                .with(MainActivity.this)
                                                                .load(Uri.parse(obj.getString("bgurl")))
                                                                .apply(new RequestOptions()
                                                                        .override(600, 600))
                                                                .into(img);

                                                    } catch (Exception e) {
                                                    }
                                                }

                                                gl.addView(child);
                                            }

                                        } catch (Exception e) {

                                        }


                                    }
                                    // The add button appears for every user whose loginUser
                                    // username is not the literal demoapp. removeAllViews first
                                    // stops repeated reloads from stacking buttons. Its size is
                                    // set in pixels after addView, because the view has no layout
                                    // params until it has a parent.
                                    if (MainActivity.this.getSharedPreferences("loginUser", MODE_PRIVATE).getString("username", "").equals("demoapp") == false) {
                                        ImageView addzonkanslast = new ImageView(getApplicationContext());

                                        LinearLayout ll = (LinearLayout) MainActivity.this.findViewById(R.id.addzonkan00);

                                        ll.removeAllViews();

                                        ll.addView(addzonkanslast);
                                        addzonkanslast.getLayoutParams().height = 100;
                                        addzonkanslast.getLayoutParams().width = 100;

                                        addzonkanslast.setBackgroundColor(Color.TRANSPARENT);


                                        addzonkanslast.setColorFilter(Color.BLACK);


                                        addzonkanslast.setImageResource(R.drawable.fab_add);


                                        addzonkanslast.setOnClickListener(new View.OnClickListener() {
                                            @Override
                                            public void onClick(View view) {


                                                // Empty arguments, the id among them, open
                                                // addzonnkan as a create dialog.
                                                addzonnkan("", "", "", "", "");


                                            }
                                        });
                                    }


                                }
                            } catch (Exception e) {
                                // if building the list fails, still offer the add button
                                if (MainActivity.this.getSharedPreferences("loginUser", MODE_PRIVATE).getString("username", "").equals("demoapp") == false) {
                                    ImageView addzonkanslast = new ImageView(getApplicationContext());

                                    LinearLayout ll = (LinearLayout) MainActivity.this.findViewById(R.id.addzonkan00);

                                    ll.removeAllViews();

                                    ll.addView(addzonkanslast);
                                    // The fallback button is 200 by 200 pixels, where the normal
                                    // path uses 100.
                                    addzonkanslast.getLayoutParams().height = 200;
                                    addzonkanslast.getLayoutParams().width = 200;

                                    addzonkanslast.setBackgroundColor(Color.TRANSPARENT);


                                    addzonkanslast.setColorFilter(Color.BLACK);


                                    addzonkanslast.setImageResource(R.drawable.fab_add);

                                    addzonkanslast.setOnClickListener(new View.OnClickListener() {
                                        @Override
                                        public void onClick(View view) {


                                            addzonnkan("", "", "", "", "");


                                        }
                                    });
                                }
                            }


                            // Runs even after a caught failure, so whatever was counted before it
                            // still reaches the all card. If no all card was made, nothing is
                            // written.
                            if (txttedadall[0] != null) {
                                txttedadall[0].setText(tedadkol[0] + "");
                            }


                        }
                    }, 50);


                } catch (Exception e) {
                }


                // Called from the worker thread, but hideloading posts to the main looper itself.
                // It is posted after the list Runnable with the same 50 ms delay, so it runs after
                // the list is built, and it also runs when parsing failed.
                hideloading();
            }
        });


    }

    /**
     * Opens the new-file screen only when helper.dasresi grants the given permission name;
     * otherwise it shows a toast. The View parameter lets the layout bind it as an onClick
     * handler.
     */
    public void addfile(View view) {
        if (new helper(MainActivity.this).dasresi("ثبت")) {
            startActivity(new Intent(MainActivity.this, addfilejadidActivity.class));
        } else {
            alert("دسترسی ندارید");
        }

    }


    /**
     * Opens a search dialog with four fields. The search button requires at least one filled
     * field, then calls find with all four, passing empty ones as empty strings. The dialog stays
     * open after a search, so the user can change the criteria and search again.
     */
    public void search(View view) {

        final View postlayout = inflater2.inflate(R.layout._cvsearch, null);
        AlertDialog.Builder builder = new AlertDialog.Builder(new ContextThemeWrapper(MainActivity.this, R.style.Theme_AppCompat_DayNight_Dialog_Alert));

        builder.setView(postlayout);

        AlertDialog dialog = builder.create();

        dialog.show();


        final EditText txtcodefile = (EditText) postlayout.findViewById(R.id.codefile);
        final EditText address = (EditText) postlayout.findViewById(R.id.address);
        final EditText tell = (EditText) postlayout.findViewById(R.id.tell);
        final EditText namemalek = (EditText) postlayout.findViewById(R.id.malekname);


        Button btnSearch = (Button) postlayout.findViewById(R.id.search);
        btnSearch.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {


                if (txtcodefile.getText().toString().length() == 0 &&
                        namemalek.getText().toString().length() == 0 &&
                        tell.getText().toString().length() == 0 &&
                        address.getText().toString().length() == 0) {

                    // The error is put on the code field alone, whichever field the user meant to
                    // fill.
                    txtcodefile.setError("هیچ اطلاعاتی وارد نشده");
                } else {


                    find(txtcodefile.getText().toString(),
                            address.getText().toString(),
                            tell.getText().toString(),
                            namemalek.getText().toString());


                }


            }
        });


    }


    /**
     * Posts the four criteria with role-specific credentials to search or searchM, after a toast
     * that announces the search. On status ok with results, the array goes to tekrari/files,
     * tekrari/tekrari is set to true and listfilehaActivity opens. An empty array, or a reply that
     * is not ok, shows a toast, the latter with its msg text.
     */
    public void find(String codefile, String address, String tell, String malekname) {

        alert("در حال جستجو...");
        helper helper = new helper(getApplicationContext());


        // Same fallback as the list request: a role that is neither admin nor moshaver sends empty
        // mobile and code, without the criteria, to the search endpoint.
        RequestBody formBody = new FormBody.Builder()
                .add("mobile", "")
                .add("code", "")
                .build();

        String url = "https://app-server.example/api/search";
        if (helper.adminOrMoshaver().equals("admin")) {

            SharedPreferences mPrefs = getSharedPreferences("login", MODE_PRIVATE);
            formBody = new FormBody.Builder()
                    .add("mobile", mPrefs.getString("mobile", ""))
                    .add("code", mPrefs.getString("code", ""))
                    .add("codefile", codefile)
                    .add("address", address)
                    .add("tell", tell)
                    .add("malekname", malekname)
                    .build();

        } else if (helper.adminOrMoshaver().equals("moshaver")) {

            SharedPreferences mPrefs = getSharedPreferences("loginUser", MODE_PRIVATE);


            formBody = new FormBody.Builder()
                    .add("username", mPrefs.getString("username", ""))
                    .add("password", mPrefs.getString("password", ""))
                    .add("token", mPrefs.getString("token", ""))
                    .add("codefile", codefile)
                    .add("address", address)
                    .add("tell", tell)
                    .add("malekname", malekname)
                    .build();
            url = "https://app-server.example/api/searchM";
        }


        Request request = new Request.Builder()
                .url(url)
                .post(formBody)
                .build();


        client.newCall(request).enqueue(new Callback() {

            @Override
            public void onFailure(Call call, IOException e) {

                // alert posts to the main thread itself, so calling it from this worker thread is
                // fine; the toast shows the exception message.
                alert(e.getMessage());
            }

            @Override
            public void onResponse(Call call, Response response)
                    throws IOException {


                try {
                    final String myResponse = response.body().string();
                    final JSONObject data = new JSONObject(myResponse);
                    Handler handler = new Handler(Looper.getMainLooper());
                    handler.postDelayed(new Runnable() {
                        public void run() {

                            try {
                                if (data.getString("status").equals("ok")) {

                                    try {


                                        JSONArray data2 = data.getJSONArray("data");
                                        if (data2.length() > 0) {
                                            SharedPreferences mPrefs = getSharedPreferences("tekrari", MODE_PRIVATE);
                                            // The two values are written in separate commits,
                                            // files first, before the activity starts.
                                            mPrefs.edit().putString("files", data2.toString()).commit();
                                            mPrefs.edit().putBoolean("tekrari", true).commit();
                                            Intent intent = new Intent(MainActivity.this, listfilehaActivity.class);
                                            startActivity(intent);
                                        } else {
                                            alert("موردی یافت نشد");
                                        }

                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                } else {
                                    // Replies that are not ok show the server's msg field. If msg
                                    // is missing, the exception is swallowed and nothing is shown.
                                    alert(data.getString("msg"));
                                }
                            } catch (Exception e) {
                            }


                        }
                    }, 50);


                } catch (Exception e) {
                    // Reached when the body cannot be read or is not a JSON object.
                    alert("مشکلی رخ داده مجدد سعی کنید");
                }

            }
        });
    }

    /**
     * Shows the create and edit form. An empty _id means create through addzoonkan; any other
     * value means edit of that id through editzoonkan. When the loginUser username is demoapp it
     * shows a toast instead. The passed strings fill the fields after the colour palette is built.
     */
    public void addzonnkan(final String name1, final String name2, final String sort, final String color, final String _id) {
        if (MainActivity.this.getSharedPreferences("loginUser", MODE_PRIVATE).getString("username", "").equals("demoapp") == false) {

            final View postlayout = inflater2.inflate(R.layout._cvzoonkanjadid, null);
            final AlertDialog.Builder builder = new AlertDialog.Builder(new ContextThemeWrapper(MainActivity.this, R.style.Theme_AppCompat_Light_Dialog_Alert));


            builder.setView(postlayout);
            final AlertDialog dialog = builder.create();

            dialog.show();
            final EditText txtname1 = (EditText) postlayout.findViewById(R.id.name1);
            final EditText txtname2 = (EditText) postlayout.findViewById(R.id.name2);
            final EditText txtsort = (EditText) postlayout.findViewById(R.id.sort);
            final EditText txtcolor = (EditText) postlayout.findViewById(R.id.color);
            final Button sabtzoonkan = (Button) postlayout.findViewById(R.id.sabtzoonkan);
            sabtzoonkan.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {


                    // Only the first name is required. An empty sort is sent as 0, while name2 and
                    // color may stay empty.
                    if (txtname1.getText().length() == 0) {
                        txtname1.setError("این مورد را وارد کنید");
                        return;
                    }

                    if (txtsort.getText().length() == 0) {
                        txtsort.setText("0");
                    }

                    // The button is disabled and relabelled, so a second tap cannot send a second
                    // request. The dialog closes 50 ms later whether or not the request succeeds;
                    // only a successful reply reloads the list.
                    sabtzoonkan.setText("در حال ثبت...");
                    sabtzoonkan.setEnabled(false);

                    if (_id.length() > 0) {

                        editzoonkan(txtname1.getText().toString(), txtname2.getText().toString(), txtsort.getText().toString(), txtcolor.getText().toString(), _id);

                    } else {
                        addzoonkan(txtname1.getText().toString(), txtname2.getText().toString(), txtsort.getText().toString(), txtcolor.getText().toString());

                    }


                    Handler handler = new Handler(Looper.getMainLooper());
                    handler.postDelayed(new Runnable() {
                        public void run() {


                            dialog.dismiss();

                        }
                    }, 50);


                }
            });

            final LinearLayout llcolors = (LinearLayout) postlayout.findViewById(R.id.containercolors);
            // Eleven swatch colours written in the two forms Color.parseColor accepts, #RRGGBB and
            // #AARRGGBB. Each swatch is 80 pixels wide, set after addView once layout params
            // exist. Tapping one writes its code into the colour field and tints the field's text
            // with it.
            final String[] colorpick = {"#FF1A237E", "#2962ff", "#000000", "#ff1744", "#b71c1c", "#aa00ff", "#00b8d4", "#ff3d00", "#FFFFD600", "#FF8A8A8A", "#FF532B00"};
            for (int i = 0; i < colorpick.length; i++) {
                Button btcolor = new Button(getApplicationContext());
                btcolor.setBackgroundColor(Color.parseColor(colorpick[i]));
                llcolors.addView(btcolor);
                btcolor.getLayoutParams().width = 80;
                // A copy of i that the click listener can capture, since the listener needs an
                // effectively final index.
                final int finalI = i;
                btcolor.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        txtcolor.setText(colorpick[finalI]);
                        txtcolor.setTextColor(Color.parseColor(colorpick[finalI]));
                    }
                });
            }
            // Filled after the palette is built. A passed colour appears as text only; the field
            // is tinted only when a swatch is tapped.
            txtname1.setText(name1);
            txtname2.setText(name2);
            txtsort.setText(sort);
            txtcolor.setText(color);


        } else {
            alert("شما اجازه ساختن زونکن ندارید");
        }

    }

    /**
     * Posts a new card to addzoonkan for admins, using login credentials, or to addzoonkanM for
     * moshaver users, using loginUser credentials and token. Only these two roles build a form
     * body. A JSON status of ok triggers loadzonkanhaMoshaver, a network failure shows a generic
     * toast, and a reply that is not ok changes nothing. The demoapp check happens in addzonnkan,
     * before this is called.
     */
    public void addzoonkan(String name1, String name2, String sort, String color) {


        helper helper = new helper(getApplicationContext());


        RequestBody formBody = null;

        String url = "https://app-server.example/api/addzoonkan";
        if (helper.adminOrMoshaver().equals("admin")) {

            SharedPreferences mPrefs = getSharedPreferences("login", MODE_PRIVATE);
            formBody = new FormBody.Builder()
                    .add("mobile", mPrefs.getString("mobile", ""))
                    .add("code", mPrefs.getString("code", ""))
                    .add("name1", name1)
                    .add("name2", name2)
                    .add("sort", sort)
                    .add("color", color)
                    .build();

        } else if (helper.adminOrMoshaver().equals("moshaver")) {

            SharedPreferences mPrefs = getSharedPreferences("loginUser", MODE_PRIVATE);


            formBody = new FormBody.Builder()
                    .add("username", mPrefs.getString("username", ""))
                    .add("password", mPrefs.getString("password", ""))
                    .add("token", mPrefs.getString("token", ""))
                    .add("name1", name1)
                    .add("name2", name2)
                    .add("sort", sort)
                    .add("color", color)
                    .build();

            url = "https://app-server.example/api/addzoonkanM";
        }


        Request request = new Request.Builder()
                .url(url)
                .post(formBody)
                .build();


        client.newCall(request).enqueue(new Callback() {

            @Override
            public void onFailure(Call call, IOException e) {
                // The form stays closed after this toast, because addzonnkan has already dismissed
                // it.
                alert("مشکلی رخ داده مجدد سعی کنید");
            }

            @Override
            public void onResponse(Call call, Response response)
                    throws IOException {


                try {
                    final String myResponse = response.body().string();
                    final JSONObject data = new JSONObject(myResponse);

                    Handler handler = new Handler(Looper.getMainLooper());
                    handler.postDelayed(new Runnable() {
                        public void run() {
                            try {
                                if (data.getString("status").equals("ok")) {
                                    // A full reload shows the new card in the position the server
                                    // gives it.
                                    loadzonkanhaMoshaver();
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
     * Sends the changed fields together with the card id, choosing editzoonkan or editzoonkanM by
     * role, and reloads the list on status ok. It repeats the demoapp check, so a call from
     * elsewhere is refused too.
     */
    public void editzoonkan(String name1, String name2, String sort, String color, String id) {
        if (MainActivity.this.getSharedPreferences("loginUser", MODE_PRIVATE).getString("username", "").equals("demoapp") == false) {


            helper helper = new helper(getApplicationContext());


            RequestBody formBody = null;

            String url = "https://app-server.example/api/editzoonkan";
            if (helper.adminOrMoshaver().equals("admin")) {

                SharedPreferences mPrefs = getSharedPreferences("login", MODE_PRIVATE);
                // Admins send mobile and code from login. The moshaver branch below also sends the
                // token and uses the M endpoint.
                formBody = new FormBody.Builder()
                        .add("mobile", mPrefs.getString("mobile", ""))
                        .add("code", mPrefs.getString("code", ""))
                        .add("name1", name1)
                        .add("name2", name2)
                        .add("sort", sort)
                        .add("color", color)
                        .add("id", id)
                        .build();

            } else if (helper.adminOrMoshaver().equals("moshaver")) {

                SharedPreferences mPrefs = getSharedPreferences("loginUser", MODE_PRIVATE);


                formBody = new FormBody.Builder()
                        .add("username", mPrefs.getString("username", ""))
                        .add("password", mPrefs.getString("password", ""))
                        .add("token", mPrefs.getString("token", ""))
                        .add("name1", name1)
                        .add("name2", name2)
                        .add("sort", sort)
                        .add("color", color)
                        .add("id", id)
                        .build();

                url = "https://app-server.example/api/editzoonkanM";
            }


            Request request = new Request.Builder()
                    .url(url)
                    .post(formBody)
                    .build();


            client.newCall(request).enqueue(new Callback() {

                @Override
                public void onFailure(Call call, IOException e) {
                    alert("مشکلی رخ داده مجدد سعی کنید");
                }

                @Override
                public void onResponse(Call call, Response response)
                        throws IOException {


                    try {
                        final String myResponse = response.body().string();
                        final JSONObject data = new JSONObject(myResponse);

                        Handler handler = new Handler(Looper.getMainLooper());
                        handler.postDelayed(new Runnable() {
                            public void run() {
                                try {
                                    if (data.getString("status").equals("ok")) {
                                        loadzonkanhaMoshaver();
                                    }

                                } catch (Exception e) {
                                }


                            }
                        }, 50);


                    } catch (Exception e) {

                    }

                }
            });
        } else {
            alert("شما اجازه حذف زونکن ندارید");
        }

    }

    /**
     * Sends only the id with role credentials. The card disappears after the server replies ok and
     * the list reloads, not when the button is pressed. demoapp users get a toast and no request.
     */
    public void removezoonkan(String id) {
        if (MainActivity.this.getSharedPreferences("loginUser", MODE_PRIVATE).getString("username", "").equals("demoapp") == false) {


            RequestBody formBody = null;

            helper helper = new helper(getApplicationContext());

            String url = "https://app-server.example/api/removezoonkan";
            // Same two-role split as the other card requests: login mobile and code for admins,
            // loginUser username, password and token for moshaver users.
            if (helper.adminOrMoshaver().equals("admin")) {

                SharedPreferences mPrefs = getSharedPreferences("login", MODE_PRIVATE);
                formBody = new FormBody.Builder()
                        .add("mobile", mPrefs.getString("mobile", ""))
                        .add("code", mPrefs.getString("code", ""))
                        .add("id", id)
                        .build();

            } else if (helper.adminOrMoshaver().equals("moshaver")) {

                SharedPreferences mPrefs = getSharedPreferences("loginUser", MODE_PRIVATE);


                formBody = new FormBody.Builder()
                        .add("username", mPrefs.getString("username", ""))
                        .add("password", mPrefs.getString("password", ""))
                        .add("token", mPrefs.getString("token", ""))
                        .add("id", id)
                        .build();

                url = "https://app-server.example/api/removezoonkanM";
            }


            Request request = new Request.Builder()
                    .url(url)
                    .post(formBody)
                    .build();


            client.newCall(request).enqueue(new Callback() {

                @Override
                public void onFailure(Call call, IOException e) {
                    alert("مشکلی رخ داده مجدد سعی کنید");
                }

                @Override
                public void onResponse(Call call, Response response)
                        throws IOException {


                    try {
                        final String myResponse = response.body().string();
                        final JSONObject data = new JSONObject(myResponse);

                        Handler handler = new Handler(Looper.getMainLooper());
                        handler.postDelayed(new Runnable() {
                            public void run() {
                                try {
                                    if (data.getString("status").equals("ok")) {
                                        loadzonkanhaMoshaver();
                                    }

                                } catch (Exception e) {
                                }


                            }
                        }, 50);


                    } catch (Exception e) {

                    }

                }
            });
        } else {
            alert("شما اجازه حذف زونکن ندارید");
        }

    }

    /**
     * Shows the toolbar progress bar after a 50 ms delay on the main thread, so any thread may
     * call it, and a missing view is ignored. Show and hide use the same delay, so a hide posted
     * after a show runs after it.
     */
    public void showloading() {
        Handler handler = new Handler(Looper.getMainLooper());
        handler.postDelayed(new Runnable() {
            public void run() {
                try {


                    ProgressBar mProgress = (ProgressBar) MainActivity.this.findViewById(R.id.mainToolbar).findViewById(R.id.toolbarprogressBar2);
                    mProgress.setVisibility(View.VISIBLE);


                } catch (Exception e) {
                }
            }
        }, 50);

    }

    /**
     * Hides the same progress bar, following the same posting and ordering rules as showloading.
     */
    public void hideloading() {
        Handler handler = new Handler(Looper.getMainLooper());
        handler.postDelayed(new Runnable() {
            public void run() {
                try {


                    ProgressBar mProgress = (ProgressBar) MainActivity.this.findViewById(R.id.mainToolbar).findViewById(R.id.toolbarprogressBar2);
                    mProgress.setVisibility(View.GONE);


                } catch (Exception e) {
                }
            }
        }, 50);

    }

    /**
     * Shows a long toast on the application context. It posts to the main looper, so the network
     * callbacks can call it from their worker threads.
     */
    public void alert(final String msg) {
        Handler handler = new Handler(Looper.getMainLooper());
        handler.postDelayed(new Runnable() {
            public void run() {
                try {

                    Context context = getApplicationContext();

                    CharSequence text = msg;
                    int duration = Toast.LENGTH_LONG;

                    Toast toast = Toast.makeText(context, text, duration);
                    toast.show();


                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }, 50);
    }

    /**
     * Fetches server settings with an empty form. On status ok it caches the text of data under
     * settings/settings, updates two banners from the entries with id 7 and 15, and caches the
     * locations array for selectloc. These steps run in that order inside one try, so a missing
     * locations array still leaves the settings and banners updated.
     */
    public void getsettings() {


        RequestBody formBody = new FormBody.Builder()

                .build();


        String url = "https://app-server.example/api/getsetting";


        Request request = new Request.Builder()
                .url(url)
                .post(formBody)
                .build();

        client.newCall(request).enqueue(new Callback() {

            @Override
            public void onFailure(Call call, IOException e) {
            }

            @Override
            public void onResponse(Call call, Response response)
                    throws IOException {


                try {
                    final String myResponse = response.body().string();
                    final JSONObject data = new JSONObject(myResponse);
                    Handler handler = new Handler(Looper.getMainLooper());
                    handler.postDelayed(new Runnable() {
                        public void run() {

                            try {
                                if (data.getString("status").equals("ok")) {


                                    SharedPreferences mPrefs = getSharedPreferences("settings", MODE_PRIVATE);
                                    // Because getString coerces any value, an array comes back as
                                    // its JSON text, so the stored string holds the whole settings
                                    // array.
                                    mPrefs.edit().putString("settings", data.getString("data")).commit();
                                    JSONArray data2 = data.getJSONArray("data");
                                    for (int i = 0; i < data2.length(); i++) {
                                        final JSONObject obj = data2.getJSONObject(i);
                                        // Banner rule: a value longer than four characters is
                                        // shown as a scrolling marquee, and anything up to four
                                        // characters hides the banner. A four-character value is
                                        // hidden; a five-character one is shown.
                                        if (obj.getInt("id") == 7) {

                                            TextView txt = (TextView) MainActivity.this.findViewById(R.id.txttablighatzoonkanha);
                                            if (obj.getString("value").length() > 4) {

                                                txt.setText(obj.getString("value"));
                                                txt.setEllipsize(TextUtils.TruncateAt.MARQUEE);
                                                txt.setSelected(true);


                                                txt.setVisibility(View.VISIBLE);
                                            } else {
                                                txt.setVisibility(View.GONE);
                                            }
                                        } else if (obj.getInt("id") == 15) {

                                            TextView txt = (TextView) MainActivity.this.findViewById(R.id.txttablighatzoonkanha2);
                                            if (obj.getString("value").length() > 4) {

                                                txt.setText(obj.getString("value"));
                                                txt.setEllipsize(TextUtils.TruncateAt.MARQUEE);
                                                txt.setSelected(true);


                                                txt.setVisibility(View.VISIBLE);
                                            } else {
                                                txt.setVisibility(View.GONE);
                                            }
                                        }
                                    }

                                    // Stored as JSON text for selectloc, which reads value3 from
                                    // each entry as a province and value4 as a newline-separated
                                    // list of cities.
                                    JSONArray data3 = data.getJSONArray("locations");
                                    mPrefs.edit().putString("locations", data3.toString()).commit();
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
     * Opens the settings web page in a Custom Tab. The stored login mobile and code are passed as
     * the mobile and password query parameters, appended to the address as they are.
     */
    public void opensetting(View view) {
        SharedPreferences mPrefs = getSharedPreferences("login", MODE_PRIVATE);
        String url = "https://app-server.example/settings/index?mobile=" + mPrefs.getString("mobile", "") + "&password=" + mPrefs.getString("code", "");


        CustomTabsIntent customTabsIntent = new CustomTabsIntent.Builder().build();
        customTabsIntent.launchUrl(MainActivity.this, Uri.parse(url));


    }

    /**
     * Opens the same report list screen as the drawer's report item.
     */
    public void reports(View view) {
        startActivity(new Intent(getApplicationContext(), listreportActivity.class));
    }

    /**
     * Layout click handler that opens the drawer from the right, like the toolbar icon.
     */
    public void opennav(View view) {


        mDrawerLayout.openDrawer(Gravity.RIGHT);
    }

    /**
     * Same province and city picker as the first-run prompt in onCreate, but opened on demand and
     * fed from the locations JSON that getsettings cached. Until getsettings has stored it, the
     * empty default string fails to parse and both lists stay empty.
     */
    public void selectloc(View view) {


        final View postlayout = ((LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE)).inflate(R.layout._cvshahr, null);

        AlertDialog.Builder builder = new AlertDialog.Builder(new ContextThemeWrapper(MainActivity.this, R.style.Theme_AppCompat_DayNight_Dialog_Alert));

        builder.setView(postlayout);

        final AlertDialog locationdialog = builder.create();
        locationdialog.show();
        LinearLayout cvbox = (LinearLayout) postlayout.findViewById(R.id.cvbox);

        Button btn = new Button(MainActivity.this);
        btn.setText("ذخیره");
        cvbox.addView(btn);


        SharedPreferences sp = this.getSharedPreferences("location", MODE_PRIVATE);


        Button btnall = new Button(MainActivity.this);
        btnall.setText("همه شهر ها");
        btnall.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                SharedPreferences.Editor editor = sp.edit();

                editor.putString("ostan", "").commit();
                editor.putString("shahr", "").commit();
                editor.putString("selected", "yes").commit();
                locationdialog.cancel();
                Intent mStartActivity = getPackageManager().getLaunchIntentForPackage(getPackageName());

                finishAffinity();
                startActivity(mStartActivity);
                System.exit(0);


            }
        });

        cvbox.addView(btnall);


        final EditText ostan = (EditText) postlayout.findViewById(R.id.ostan);
        final EditText shahr = (EditText) postlayout.findViewById(R.id.shahr);


        ArrayList<String> listItem = new ArrayList<>();


        final ListView listView = (ListView) postlayout.findViewById(R.id.searchostan);

        listView.setVisibility(View.GONE);


        try {
            // An empty or unparsable cache throws a JSONException here, which leaves the province
            // list empty.
            JSONArray locations = new JSONArray(MainActivity.this.getSharedPreferences("settings", MODE_PRIVATE).getString("locations", ""));


            for (int i = 0; i < locations.length(); i++) {
                // Provinces come from value3. A name already in the list is skipped, so several
                // rows for one province show it once.
                if (listItem.contains(locations.getJSONObject(i).getString("value3")) == false) {
                    listItem.add(locations.getJSONObject(i).getString("value3"));
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }


        final ArrayAdapter adapter = new ArrayAdapter(MainActivity.this, android.R.layout.simple_list_item_1, android.R.id.text1, listItem);

        listView.setAdapter(adapter);


        final EditText txtostan = (EditText) postlayout.findViewById(R.id.ostan);
        final TextWatcher[] shahrwatcher = {null}; // one city watcher at a time: each province edit replaces the one before
        txtostan.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                try {
                    listView.setVisibility(View.VISIBLE);
                    adapter.getFilter().filter(s);

                    final ListView listView2 = (ListView) postlayout.findViewById(R.id.searchshahr);
                    ArrayList<String> listItem2 = new ArrayList<>();


                    try {
                        JSONArray locations = new JSONArray(MainActivity.this.getSharedPreferences("settings", MODE_PRIVATE).getString("locations", ""));


                        for (int i = 0; i < locations.length(); i++) {


                            // Every entry whose value3 equals the province text adds all lines of
                            // its value4. The lines are not deduplicated, and two matching entries
                            // add both sets. A value4 of three lines separated by newline
                            // characters gives three cities.
                            if (locations.getJSONObject(i).getString("value3").equals(txtostan.getText().toString())) {
                                String[] items = locations.getJSONObject(i).getString("value4").split("\n");
                                for (int j = 0; j < items.length; j++) {
                                    listItem2.add(items[j]);
                                }
                            }
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                    listView2.setVisibility(View.GONE);


                    final ArrayAdapter adapter2 = new ArrayAdapter(MainActivity.this, android.R.layout.simple_list_item_1, android.R.id.text1, listItem2);


                    listView2.setAdapter(adapter2);

                    final EditText txshahr = (EditText) postlayout.findViewById(R.id.shahr);
                    try {
                        listView2.setVisibility(View.VISIBLE);
                        adapter2.getFilter().filter("");

                    } catch (Exception e) {
                    }

                    // As in the first-run prompt, the watcher bound to the previous adapter is
                    // removed before the new one is added.
                    txshahr.removeTextChangedListener(shahrwatcher[0]);
                    txshahr.addTextChangedListener(shahrwatcher[0] = new TextWatcher() {
                        @Override
                        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                        }

                        @Override
                        public void onTextChanged(CharSequence s, int start, int before, int count) {
                        }

                        @Override
                        public void afterTextChanged(Editable s) {

                            try {
                                listView2.setVisibility(View.VISIBLE);
                                adapter2.getFilter().filter(s);
                            } catch (Exception e) {
                            }

                        }

                    });


                    listView2.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                        @Override
                        public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                            TextView textView = (TextView) view;
                            txshahr.setText(textView.getText().toString());

                            listView2.setVisibility(View.GONE);
                        }
                    });


                } catch (Exception e) {
                }
            }
        });


        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                TextView textView = (TextView) view;
                txtostan.setText(textView.getText().toString());

                listView.setVisibility(View.GONE);
            }
        });


        if (sp.getString("ostan", "").length() > 0) {
            ostan.setText(sp.getString("ostan", ""));
        }

        if (sp.getString("shahr", "").length() > 0) {

            shahr.setText(sp.getString("shahr", ""));
        }

        btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {


                if (ostan.getText().toString().length() == 0) {
                    ostan.setError("شهر را انتخاب کنید");
                    return;
                }

                if (shahr.getText().toString().length() == 0) {
                    shahr.setError("منطقه  را انتخاب کنید");
                    return;
                }


                SharedPreferences.Editor editor = sp.edit();

                // Synchronous commits followed by the same process restart as the first-run
                // prompt.
                editor.putString("ostan", ostan.getText().toString()).commit();
                editor.putString("shahr", shahr.getText().toString()).commit();
                editor.putString("selected", "yes").commit();
                locationdialog.cancel();
                Intent mStartActivity = getPackageManager().getLaunchIntentForPackage(getPackageName());

                finishAffinity();
                startActivity(mStartActivity);
                System.exit(0);


            }
        });
    }

    /**
     * Opens the address from the downloadlink resource in a Custom Tab.
     */
    public void update(View view) {


        CustomTabsIntent customTabsIntent = new CustomTabsIntent.Builder().build();
        customTabsIntent.launchUrl(MainActivity.this, Uri.parse(cafebazarVersion));

    }

    /**
     * Opens another web page, with the stored login mobile and code as query parameters, the same
     * way opensetting does.
     */
    public void pardakhtiha(View view) {
        SharedPreferences mPrefs = getSharedPreferences("login", MODE_PRIVATE);
        String url = "https://app-server.example/home/pardakhtiha?mobile=" + mPrefs.getString("mobile", "") + "&password=" + mPrefs.getString("code", "");


        CustomTabsIntent customTabsIntent = new CustomTabsIntent.Builder().build();
        customTabsIntent.launchUrl(MainActivity.this, Uri.parse(url));
    }

    public void colorpicker(View view) {
    }

    /**
     * Layout click handler that opens the moshtarihaActivity screen.
     */
    public void listmostari(View view) {
        startActivity(new Intent(MainActivity.this, moshtarihaActivity.class));
    }


    /**
     * Web page opened with login credentials, built the same way as opensetting's address.
     */
    public void zonkantypephoto(View view) {


        SharedPreferences mPrefs = getSharedPreferences("login", MODE_PRIVATE);
        String url = "https://app-server.example/zoonkanhas/Index2?mobile=" + mPrefs.getString("mobile", "") + "&password=" + mPrefs.getString("code", "");


        CustomTabsIntent customTabsIntent = new CustomTabsIntent.Builder().build();
        customTabsIntent.launchUrl(MainActivity.this, Uri.parse(url));


    }

    /**
     * Same pattern for the zoonkanshahrs page; the admin-only floating button
     * menu_zonkanshahrhaphoto can bind to it.
     */
    public void zonkanshahrhaphoto(View view) {


        SharedPreferences mPrefs = getSharedPreferences("login", MODE_PRIVATE);
        String url = "https://app-server.example/zoonkanshahrs/Index2?mobile=" + mPrefs.getString("mobile", "") + "&password=" + mPrefs.getString("code", "");


        CustomTabsIntent customTabsIntent = new CustomTabsIntent.Builder().build();
        customTabsIntent.launchUrl(MainActivity.this, Uri.parse(url));


    }



    /**
     * Unbinds on every stop, matching the bind in onStart, so the connection exists only between
     * start and stop. client still keeps its last reference afterwards.
     */
    @Override
    public void onStop() {
        super.onStop();
        unbindService(connection);
        mBound = false;


    }

    /**
     * BIND_AUTO_CREATE creates the service if it is not running. The data loads in the connection
     * callback, not in this method.
     */
    @Override
    public void onStart() {
        super.onStart();
        Intent intent = new Intent(this, server.class);
        bindService(intent, connection, Context.BIND_AUTO_CREATE);

    }

}
