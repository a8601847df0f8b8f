/*
 * Shows a paged, scrollable list of property file cards for the customer id stored under
 * "idmoshtari" in the "moshtarifiles" preferences. onStart binds the server service. When it
 * connects, the service's OkHttpClient is taken, the list is cleared and loadfileha asks for page
 * 1. The request posts a form whose endpoint and credentials depend on whether helper reports
 * "moshaver". Each successful response is rendered on the main looper as cards appended to the
 * list, and then a scroll listener is attached that calls showpage near the bottom. Tapping a card
 * stores its row JSON and opens filedetailActivity, unless a locked VIP card shows the
 * subscription dialog first.
 */
package com.elmero.melkyabikaraj;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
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
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.view.ContextThemeWrapper;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.github.clans.fab.FloatingActionMenu;

import java.io.IOException;
import java.util.Iterator;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds no data of its own between connections: every bind resets the list and page, so the
 * screen's content is rebuilt from the server each time it starts.
 */
public class moshtarifilesActivity extends AppCompatActivity {

    /**
     * Set to the parsed inner JSON of each card as it is rendered, so after a page loads it holds
     * the last card's object.
     */
    JSONObject data0 = null;

    /**
     * True while a next-page request is pending; it keeps the scroll listener from sending
     * repeated requests.
     */
    boolean paging = false;

    /**
     * Page number sent to the server, starting at 1. showpage raises it before each next-page
     * request, and a failed next-page request lowers it again, so after a failure it names the
     * last page that loaded.
     */
    int page = 1;

    /**
     * The list's one scroll listener; each rendered page replaces it.
     */
    ViewTreeObserver.OnScrollChangedListener scrolllistener;

    /**
     * Set in onServiceConnected. The render step in loadfileha inflates every card with it, so
     * loadfileha must not run before the service has connected.
     */
    LayoutInflater inflater2;

    /**
     * List container found on connect. loadfileha looks up the same view id into a local variable
     * of the same name and adds cards there.
     */
    LinearLayout gl;
    /**
     * Opened from the "sort" preferences on every connect.
     */
    SharedPreferences spsort;

    /**
     * Set to "1" on every connect.
     */
    String flaglast = "0";
    /**
     * When empty, each card's title is taken from the card's own JSON; when set, this text is used
     * as the title for every card.
     */
    String typezoonkan = "";

//server
    server mService;
    /**
     * True between onServiceConnected and onStop or a disconnect.
     */
    boolean mBound = false;
    /**
     * Comes from the service; every request in loadfileha goes through it, so it is null until the
     * first connection.
     */
    OkHttpClient client;

    /**
     * Setup waits for the bound service because the HTTP client comes from it. This runs on every
     * connection, so each onStart clears the list and loads it again from the first page.
     */
    private ServiceConnection connection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName className,
                                       IBinder service) {
            // We've bound to the server service, cast the IBinder and get its instance
            server.LocalBinder binder = (server.LocalBinder) service;
            // The binder is cast to server.LocalBinder, so the service must run in this process
            // for the cast to hold.
            mService = binder.getService();
            mBound = true;
            client = mService.getServer();
            // Taken here rather than in onCreate, together with the other setup, because the whole
            // screen is prepared once the client exists.
            inflater2 = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            spsort = getSharedPreferences("sort", Context.MODE_PRIVATE);
            Display display = getWindowManager().getDefaultDisplay();
            Point size = new Point();
            display.getSize(size);
            gl = (LinearLayout) findViewById(R.id.gvlistfileha);
            // Both preference writes use commit, so they are stored synchronously before the first
            // page is requested.
            flaglast = "1";
            getSharedPreferences("zoonkan", MODE_PRIVATE).edit().putString("data", "").commit();
            getSharedPreferences("filelist", MODE_PRIVATE).edit().putString("fromlogin", "no").commit();
            // The floating menu's main button works as a home button: it opens MainActivity and
            // finishes this activity, so going back does not return here.
            final FloatingActionMenu menu = (FloatingActionMenu) findViewById(R.id.home);
            menu.setVisibility(View.VISIBLE);
            menu.setOnMenuButtonClickListener(new View.OnClickListener(){

                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(moshtarifilesActivity.this , MainActivity.class);
                    startActivity(intent);
                    finish();
                }
            });
            // Clearing the views and resetting the page before loading means a rebind after onStop
            // starts again at page 1 instead of appending a second copy of earlier pages.
            gl.removeAllViews();
            page = 1;
            try {
                // The id defaults to an empty string when it is missing, and that empty value is
                // still sent to the server.
                loadfileha(getSharedPreferences("moshtarifiles", MODE_PRIVATE).getString("idmoshtari", ""));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            // Only the flag is cleared; client, views and listeners keep their values until the
            // next connection replaces them.
            mBound = false;
        }
    };
//end server
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout is set here, but the list is filled only after the service connects in
        // onStart.
        setContentView(R.layout.activity_moshtarifiles);
    }

    /**
     * Sends one page request for idmoshtari using the current page field and returns at once. The
     * response is parsed on OkHttp's thread and rendered on the main looper, where the cards are
     * appended below any cards already shown.
     */
    public void loadfileha(final String idmoshtari) throws JSONException {

        ((ProgressBar) findViewById(R.id.loginprogressBar)).setVisibility(View.VISIBLE);

        // Same view as the gl field; the render code captures this local copy.
        final LinearLayout gl = (LinearLayout) findViewById(R.id.gvlistfileha);
        Display display = getWindowManager().getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        // Screen width in pixels, used to size every card.
        final int width = size.x;

        // Its adminOrMoshaver result picks the endpoint and credential set below.
        final helper help = new helper(getApplicationContext());

        final SharedPreferences sp1 = getSharedPreferences("login", MODE_PRIVATE);
        final SharedPreferences splocation = getSharedPreferences("location", MODE_PRIVATE);
        // The location and customer id are copied into "searchparams" on every page load. Each
        // value is committed on its own, and any error here is ignored so the request still goes
        // out.
        try {
            SharedPreferences searchparam = getSharedPreferences("searchparams", MODE_PRIVATE);
            searchparam.edit().putString("mantaghe", splocation.getString("ostan", "")).commit();
            searchparam.edit().putString("shahr", splocation.getString("shahr", "")).commit();
            searchparam.edit().putString("loadfilesMoshtari", idmoshtari).commit();
        }catch (Exception e){}

        // Default endpoint, used for any account that helper does not report as "moshaver"; it
        // authenticates with the mobile and code stored in the "login" preferences.
        String url = "https://api.property-listings.example/api/loadfilesMoshtari_2022";
        FormBody formBody = new FormBody.Builder()
                .add("mobile", sp1.getString("mobile", ""))
                .add("code", sp1.getString("code", ""))
                .add("idmoshtari", idmoshtari)
                .add("page", "" + page)
                .build();
        // A "moshaver" account uses a second endpoint and replaces the whole form with username,
        // password and token from "loginUser". Both forms send idmoshtari and the page as a
        // decimal string, for example page 3 as "3".
        if (help.adminOrMoshaver().equals("moshaver")) {
            url = "https://api.property-listings.example/api/loadfilesMoshtariM_2022";
            final SharedPreferences splogin = getSharedPreferences("loginUser", MODE_PRIVATE);
            formBody = new FormBody.Builder()
                    .add("username", splogin.getString("username", ""))
                    .add("password", splogin.getString("password", ""))
                    .add("token", splogin.getString("token", ""))
                    .add("idmoshtari", idmoshtari)
                    .add("page", "" + page)
                    .build();
        }
        Request request = new Request.Builder()
                .url(url)
                .post(formBody)
                .build();
        // enqueue runs these callbacks on an OkHttp worker thread, which is why every view change
        // below is posted to the main looper.
        client.newCall(request).enqueue(new Callback() {
            // On failure the message is shown, the progress bar hidden, and a failed next page
            // is given back, so that the next scroll asks for it again.
            @Override
            public void onFailure(Call call, IOException e) {
                // alert posts its own toast to the main looper, so it can be called from this
                // worker thread.
                alert("مشکلی رخ داده مجدد سعی کنید");
                new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                    public void run() {
                        ((ProgressBar) findViewById(R.id.loginprogressBar)).setVisibility(View.GONE);
                        // Example: page 1 has loaded, the scroll listener sets paging and showpage
                        // raises page to 2, and then the request fails. Page goes back to 1 and
                        // paging is cleared, so the next scroll near the bottom raises it to 2 and
                        // asks for that page again.
                        if (paging) {
                            page = page - 1;
                        }
                        paging = false;
                    }
                }, 50);
            }

            @Override
            public void onResponse(Call call, final Response response) throws IOException {
                try {
                    // The body is read and parsed on the worker thread. A read or parse error
                    // lands in the outer empty catch, so nothing is rendered and the progress bar
                    // and paging stay as they were.
                    String mMessage = response.body().string();
                    JSONObject data = new JSONObject(mMessage);
                    Handler handler = new Handler(Looper.getMainLooper());
                    handler.postDelayed(new Runnable() {
                        public void run() {
                            JSONArray jfiles = null;
                            JSONObject m1 = null;
                            JSONObject m = null;
                            try {
                                // A status other than "ok" returns before the progress bar is
                                // hidden, so it stays visible.
                                if (!data.getString("status").equals("ok")) {
                                    return;
                                }
                                helper h = new helper(getApplicationContext());
                                // Each array element is an outer row with "id", "sazande",
                                // "images", "defaultaks", "videos" and a "jsondata" string holding
                                // the card fields.
                                jfiles = data.getJSONArray("data");
                                ((ProgressBar) findViewById(R.id.loginprogressBar)).setVisibility(View.GONE);
                                for (int i = 0; i < jfiles.length(); i++) {
                                    m1 = jfiles.getJSONObject(i);
                                    // Inflated with no parent, so the card gets its layout params
                                    // set by hand just below.
                                    View view = inflater2.inflate(R.layout.cvlistfile, null);

                                    // Cards are 10 px narrower than the screen and centred, for
                                    // example 1070 px wide on a 1080 px screen.
                                    LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(width - 10, ViewGroup.LayoutParams.WRAP_CONTENT);
                                    params.gravity = Gravity.CENTER;
                                    view.setLayoutParams(params);
                                    String jsdata = m1.getString("jsondata");
                                    // m is the inner object parsed from the jsondata string, and
                                    // m1 is the outer row; the fields below read from one or the
                                    // other.
                                    m = new JSONObject(jsdata);
                                    TextView tarikh = (TextView) view.findViewById(R.id.tarikh);
                                    TextView esm = (TextView) view.findViewById(R.id.moshtariname);
                                    TextView shomarefile = (TextView) view.findViewById(R.id.shomarefile);
                                    TextView otagh = (TextView) view.findViewById(R.id.otagh);
                                    TextView tabaghe = (TextView) view.findViewById(R.id.tabaghe);
                                    TextView metraj = (TextView) view.findViewById(R.id.metraj);
                                    TextView omrebana = (TextView) view.findViewById(R.id.omrebana);
                                    TextView metri = (TextView) view.findViewById(R.id.metri);
                                    TextView kol = (TextView) view.findViewById(R.id.kol);
                                    TextView address = (TextView) view.findViewById(R.id.cvlistfileaddress);
                                    TextView sazande = (TextView) view.findViewById(R.id.esmemoshaveramlak);
                                    try {
                                        try {
                                            omrebana.setText("عمربنا:" + m.getString("عمر بنا"));
                                        } catch (JSONException e) {
                                            e.printStackTrace();
                                        }
                                        // The age line is hidden only when its text is still empty
                                        // after the attempt, which needs both the key to be
                                        // missing and the layout's own text to be empty, since a
                                        // successful set always adds a prefix.
                                        if (omrebana.getText().toString().length() <= 0) {
                                            omrebana.setVisibility(View.GONE);
                                        }
                                        if (typezoonkan.length() <= 0) {
                                            // Without a fixed title, the first key in the object's
                                            // iteration order whose value reads "true" becomes the
                                            // title, and the search stops there.
                                            Iterator<String> iterator = m.keys();
                                            while (iterator.hasNext()) {
                                                String key = iterator.next();
                                                if (m.getString(key).equals("true")) {
                                                    esm.setText(key);
                                                    break;
                                                }
                                            }
                                        } else {
                                            esm.setText(typezoonkan);
                                        }
                                        // The owner's name is appended after " - ". If that key is
                                        // missing, the exception skips only this step and the
                                        // title keeps its first part.
                                        esm.setText(esm.getText().toString() + " - " + m.getString("نام مالک"));
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }

                                    // Each field is read in its own try, so a key missing for one
                                    // kind of property leaves that label at its layout default
                                    // without stopping the rest of the card.
                                    try {
                                        data0 = m;
                                        try {
                                            tarikh.setText(m.getString("تاریخ ثبت فایل"));
                                        } catch (JSONException e) {
                                            e.printStackTrace();
                                        }
                                        try {
                                            shomarefile.setText(m1.getString("id"));
                                        } catch (JSONException e) {
                                            e.printStackTrace();
                                        }
                                        // Two-step fallback: when the first key is absent, the
                                        // same view shows a second key with a different label. If
                                        // both are absent, the view keeps its layout text.
                                        try {
                                            otagh.setText("اتاق:" + m.getString("تعداد اتاق"));
                                        } catch (JSONException e) {
                                            try {
                                                otagh.setText("عرض گذر: " + m.getString("عرض گذر"));
                                            } catch (JSONException e1) {
                                                e1.printStackTrace();
                                            }
                                        }
                                        try {
                                            tabaghe.setText("طبقه:" + m.getString("طبقه"));
                                        } catch (JSONException e) {
                                            try {
                                                tabaghe.setText("عرض ملک: " + m.getString("عرض ملک"));
                                            } catch (JSONException e1) {
                                                e1.printStackTrace();
                                            }
                                        }
                                        // Three-step fallback for the area line: building area
                                        // first, then land area, then a third key that uses the
                                        // same label as the first. The final failure is ignored
                                        // silently.
                                        try {
                                            metraj.setText("متراژ:" + m.getString("متراژ بنا"));
                                        } catch (JSONException e) {
                                            try {
                                                metraj.setText("متراژزمین:" + m.getString("متراژ زمین"));
                                            } catch (JSONException e1) {
                                                try {
                                                    metraj.setText("متراژ:" + m.getString("متراژ کف مغازه"));
                                                } catch (Exception e2) {
                                                }
                                            }
                                        }
                                        // Order matters because two views are shared. metri first
                                        // gets the deposit and kol the rent, and later the
                                        // per-metre and total prices overwrite them. For example,
                                        // an entry with both a deposit and a per-metre price shows
                                        // only the per-metre price. Each value is skipped when it
                                        // reads as the text "null", which is how a JSON null comes
                                        // back from getString.
                                        try {
                                            if (!m.getString("مبلغ رهن").equals("null")) {
                                                metri.setText("رهن:" + h.toprice(m.getString("مبلغ رهن")));
                                            }
                                        } catch (JSONException e) {
                                            e.printStackTrace();
                                        }
                                        try {
                                            if (!m.getString("مبلغ اجاره").equals("null")) {
                                                kol.setText("اجاره:" + h.toprice(m.getString("مبلغ اجاره")));
                                            }
                                        } catch (JSONException e) {
                                            e.printStackTrace();
                                        }
                                        try {
                                            if (!m.getString("قیمت هر متر").equals("null")) {
                                                metri.setText("متری:" + h.toprice(m.getString("قیمت هر متر")));
                                            }
                                        } catch (JSONException e) {
                                            e.printStackTrace();
                                        }
                                        try {
                                            if (!m.getString("قیمت کل").equals("null")) {
                                                kol.setText("کل:" + h.toprice(m.getString("قیمت کل")));
                                            }
                                        } catch (JSONException e) {
                                            e.printStackTrace();
                                        }
                                        try {
                                            // The two address parts are joined with a space. The
                                            // marquee only scrolls while the view is selected,
                                            // which the next two lines set up.
                                            address.setText("آدرس:" + m.getString("نام محله یا خیابان اصلی") + " " + m.getString("آدرس دقیق"));
                                        } catch (JSONException e) {
                                            e.printStackTrace();
                                        }
                                        address.setEllipsize(TextUtils.TruncateAt.MARQUEE);
                                        address.setSelected(true);
                                        try {
                                            // A VIP card shows the icon. The opened-lock image
                                            // replaces the default when the exact address is
                                            // anything other than "-", and the click handler below
                                            // uses the same "-" test to decide whether to show the
                                            // subscription dialog.
                                            if (m.getString("فایل VIP").equals("true")) {
                                                ImageView vipicon = (ImageView) view.findViewById(R.id.vipicon);
                                                vipicon.setVisibility(View.VISIBLE);
                                                try {
                                                    if (!m.getString("آدرس دقیق").equals("-")) {
                                                        vipicon.setImageDrawable(getResources().getDrawable(R.drawable.lockopened));
                                                    }
                                                } catch (JSONException e) {
                                                    e.printStackTrace();
                                                }
                                            }
                                        } catch (JSONException e) {
                                            e.printStackTrace();
                                        }
                                        try {
                                            if (m.getString("پارکینگ اختصاصی").equals("true") || m.getString("پارکینگ مشاع").equals("true")) {
                                                TextView tv = (TextView) view.findViewById(R.id.parkingdar);
                                                tv.setVisibility(View.VISIBLE);
                                            }
                                        } catch (JSONException e) {
                                            e.printStackTrace();
                                        }
                                        try {
                                            if (m.getString("انباری").equals("true")) {
                                                TextView tv = (TextView) view.findViewById(R.id.anbaridar);
                                                tv.setVisibility(View.VISIBLE);
                                            }
                                        } catch (JSONException e) {
                                            e.printStackTrace();
                                        }
                                        try {
                                            if (m.getString("فایل شخصی و غیرقابل مشاهده برای دیگران").equals("true")) {
                                                TextView tv = (TextView) view.findViewById(R.id.shakhsiye);
                                                tv.setVisibility(View.VISIBLE);
                                            }
                                        } catch (JSONException e) {
                                            e.printStackTrace();
                                        }
                                        try {
                                            if (m.getString("سند دارد").equals("true")) {
                                                TextView tv = (TextView) view.findViewById(R.id.sanaddare);
                                                tv.setVisibility(View.VISIBLE);
                                            }
                                        } catch (JSONException e) {
                                            e.printStackTrace();
                                        }
                                        try {
                                            if (m.getString("آسانسور").equals("true")) {
                                                TextView asan = (TextView) view.findViewById(R.id.asanaordar);
                                                asan.setVisibility(View.VISIBLE);
                                            }
                                        } catch (JSONException e) {
                                            e.printStackTrace();
                                        }
                                        // A literal "null" anywhere in the text is removed, so a
                                        // missing name shows as empty.
                                        sazande.setText(m1.getString("sazande").replace("null", ""));
                                    } catch (Exception e) {
                                    }
                                    try {
                                        // Images are used only when the field contains
                                        // "UserFiles". defaultaks is preferred; otherwise the
                                        // comma list is scanned from the end. For example, ",a,"
                                        // splits into "" and "a" (split drops trailing empties),
                                        // and "a" is loaded.
                                        if (m1.getString("images").contains("UserFiles")) {
                                            ImageView imgagahi = (ImageView) view.findViewById(R.id.imgagahi);
                                            try {
                                                if (m1.getString("defaultaks").contains("UserFiles")) {
                                                    // Glide is tied to this activity and decodes at
                                                    // 600x300 before the image is stretched to fill the
                                                    // view.
                                                    Glide.with(moshtarifilesActivity.this).load(Uri.parse(m1.getString("defaultaks"))).apply(new RequestOptions().override(600, 300)).into(imgagahi);
                                                    imgagahi.setScaleType(ImageView.ScaleType.FIT_XY);
                                                } else {
                                                    String[] ms = m1.getString("images").split(",");
                                                    // use the last non-empty image
                                                    for (int ki = ms.length - 1; ki >= 0; ki--) {
                                                        if (ms[ki].length() > 0) {
                                                            Glide.with(moshtarifilesActivity.this).load(Uri.parse(ms[ki])).apply(new RequestOptions().override(600, 300)).into(imgagahi);
                                                            imgagahi.setScaleType(ImageView.ScaleType.FIT_XY);
                                                            break;
                                                        }
                                                    }
                                                }
                                            } catch (Exception e) {
                                                e.printStackTrace();
                                            }
                                        }
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                    try {
                                        // Only a marker is shown for videos; nothing here plays
                                        // them.
                                        if (m1.getString("videos").contains("UserFiles")) {
                                            ((ImageView) view.findViewById(R.id.videologo)).setVisibility(View.VISIBLE);
                                        }
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                    // m and m1 are declared outside the loop and reassigned for
                                    // each row, so final copies fix this card's values for its
                                    // click listener.
                                    final View finalView = view;
                                    final JSONObject finalM = m;
                                    final JSONObject finalM1 = m1;
                                    ((FrameLayout) view.findViewById(R.id.carviewFL)).setOnClickListener(new View.OnClickListener() {
                                        @Override
                                        public void onClick(View view) {
                                            final View finalfinalView = finalView;
                                            // The test uses this card's own icon visibility, which
                                            // is visible only for VIP cards.
                                            ImageView vipicon = (ImageView) finalfinalView.findViewById(R.id.vipicon);
                                            try {
                                                // A VIP card whose exact address is "-" opens a
                                                // dialog with two choices instead of going straight
                                                // to the detail screen.
                                                if (vipicon.getVisibility() == View.VISIBLE && finalM.getString("آدرس دقیق").equals("-")) {
                                                    {
                                                        LayoutInflater factory = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
                                                        final View v = factory.inflate(R.layout._cvtamdideshterak, null);
                                                        AlertDialog.Builder aa2 = new AlertDialog.Builder(new ContextThemeWrapper(moshtarifilesActivity.this,
                                                                R.style.Theme_AppCompat_DayNight_Dialog_Alert));
                                                        aa2.setView(v);
                                                        final AlertDialog sortdialog = aa2.create();
                                                        sortdialog.show();
                                                        Button show = (Button) v.findViewById(R.id.show);
                                                        show.setOnClickListener(new View.OnClickListener() {
                                                            @Override
                                                            public void onClick(View view) {
                                                                // The outer row, not the inner object, is stored,
                                                                // and it is committed before the activity starts so
                                                                // the value is already written.
                                                                getSharedPreferences("file", MODE_PRIVATE).edit().putString("data", finalM1.toString()).commit();
                                                                Intent intent = new Intent(moshtarifilesActivity.this, filedetailActivity.class);
                                                                startActivity(intent);
                                                                sortdialog.cancel();
                                                            }
                                                        });
                                                        Button la = (Button) v.findViewById(R.id.tamdid);
                                                        la.setOnClickListener(new View.OnClickListener() {
                                                            @Override
                                                            public void onClick(View view) {
                                                                // The second button opens eshterakActivity, and both
                                                                // buttons close the dialog after starting their
                                                                // activity.
                                                                Intent intent = new Intent(moshtarifilesActivity.this, eshterakActivity.class);
                                                                startActivity(intent);
                                                                sortdialog.cancel();
                                                            }
                                                        });
                                                    }
                                                    // Returns so a locked card does not also fall
                                                    // through to the direct detail launch below.
                                                    return;
                                                }
                                                getSharedPreferences("file", MODE_PRIVATE).edit().putString("data", finalM1.toString()).commit();
                                                Intent intent = new Intent(moshtarifilesActivity.this, filedetailActivity.class);
                                                startActivity(intent);
                                            } catch (JSONException e) {
                                                e.printStackTrace();
                                            }
                                        }
                                    });
                                    // Cards are appended in the server's order, after any pages
                                    // already shown.
                                    gl.addView(view);
                                }
                                // The listener is attached from a background thread after a 500 ms
                                // sleep and then a 50 ms post, so it starts about half a second
                                // after the new cards are added.
                                new Thread(new Runnable() {
                                    public void run() {
                                        try {
                                            Thread.sleep(500);
                                        } catch (InterruptedException e) {
                                        }
                                        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                                            public void run() {
                                                final ScrollView sc = (ScrollView) findViewById(R.id.sc);
                                                // The flag is cleared here, after a page has been
                                                // rendered, or when the request fails. If its status
                                                // is not "ok", it stays true and scrolling requests
                                                // no more pages.
                                                paging = false;
                                                // The previous page's listener is removed first so
                                                // only one is ever attached. On the first page
                                                // scrolllistener is still null.
                                                sc.getViewTreeObserver().removeOnScrollChangedListener(scrolllistener);
                                                sc.getViewTreeObserver().addOnScrollChangedListener(scrolllistener = new ViewTreeObserver.OnScrollChangedListener() {

                                                    @Override
                                                    public void onScrollChanged() {
                                                        sc.getViewTreeObserver().removeOnScrollChangedListener(null);
                                                        // Distance from the visible bottom to the content's
                                                        // bottom. For example, content bottom 5000, view
                                                        // height 1800 and scrollY 2000 give 1200, which is
                                                        // within 1500 and triggers the next page.
                                                        int diff = (sc.getChildAt(0).getBottom() - (sc.getHeight() + sc
                                                                .getScrollY()));
                                                        // load the next page when within 1500px of the bottom
                                                        if (diff <= 1500 && !paging) {
                                                            try {
                                                                // Set before the request so that further scroll
                                                                // events during the load do not ask for the same
                                                                // page again.
                                                                paging = true;
                                                                showpage(null);
                                                            } catch (JSONException e) {
                                                            }
                                                        }
                                                    }
                                                });
                                            }
                                        }, 50);
                                    }
                                }).start();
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
     * Also usable as a click handler through its View parameter, which is ignored; the scroll
     * listener passes null. It shows the progress bar, raises page by one and reloads for the same
     * stored customer id.
     */
    public void showpage(View view) throws JSONException {
        ((ProgressBar) findViewById(R.id.loginprogressBar)).setVisibility(View.VISIBLE);
        page = page + 1;
        loadfileha(getSharedPreferences("moshtarifiles", MODE_PRIVATE).getString("idmoshtari", ""));
    }

    @Override
    public void onStop() {
        // Unbinding here pairs with the bind in onStart, so each return to the screen connects
        // again and rebuilds the list from page 1.
        super.onStop();
        // Unbind from the service
        unbindService(connection);
        mBound = false;
    }

    @Override
    public void onStart() {
        super.onStart();

        // Bind to the server service
        Intent intent = new Intent(this, server.class);
        // BIND_AUTO_CREATE creates the service if it is not running. The list loads only once
        // onServiceConnected fires.
        bindService(intent, connection, Context.BIND_AUTO_CREATE);
    }

    /**
     * Shows a long toast about 50 ms later on the main looper, so it can be called from any
     * thread, including OkHttp callbacks.
     */
    public void alert(final String message) {
        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
            public void run() {
                Toast.makeText(moshtarifilesActivity.this, message, Toast.LENGTH_LONG).show();
            }
        }, 50);
    }
}
