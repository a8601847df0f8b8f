/*
 * Shows a list of cards fetched from a remote API and lets the user pick, search, add, edit and
 * delete them, choose an ostan/shahr location, and open related screens and web pages. onStart
 * binds to the server service, and onServiceConnected takes the service's OkHttpClient into client
 * before it starts loadzonkanhaMoshaver and getsettings, so every network method here depends on
 * that binding. Each OkHttp callback runs off the UI thread and posts its view work to the main
 * looper with a 50 ms delay. The role string from helper.adminOrMoshaver picks both the endpoint
 * and the credentials: "admin" sends mobile/code from the "login" preferences, and "moshaver"
 * sends username/password/token from "loginUser". State is shared across screens through the
 * "login", "loginUser", "location", "settings" and "tekrari" preference files.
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
import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Single screen whose data loads only after the bound service supplies the HTTP client; drawer
 * navigation, search, card management and location selection all hang off it.
 */
public class zonkanshahrhaActivity extends AppCompatActivity {
    ImageView imgmenu;
    NavigationView navigationView;
    private DrawerLayout mDrawerLayout;
    /**
     * Filled in onCreate from the downloadlink string resource; update() opens whatever this holds
     * in a custom tab.
     */
    String cafebazarVersion="";
    /**
     * Null until onServiceConnected assigns it, so any call to client.newCall made before the
     * service is bound would dereference null; only the drawer's help item checks this first.
     */
    OkHttpClient client;
    /**
     * Assigned in onCreate and reused for the card, search, delete and add/edit dialog layouts, so
     * none of those may run before onCreate.
     */
    LayoutInflater inflater2;

    /**
     * Reads the whole iran.json asset in a single read into a buffer sized by available() and
     * decodes it as UTF-8; on any IOException it prints the trace and returns null instead of a
     * partial string.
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
     * Shows the HTML in the "value4" field of post inside a WebView dialog; if that field is
     * missing or inflation fails, the exception is swallowed and no dialog appears.
     */
    public void showalert(JSONObject post){

        try {
            // The ContextThemeWrapper forces the light AppCompat alert theme on this dialog
            // whatever the activity theme is.
            AlertDialog.Builder builder = new AlertDialog.Builder(new ContextThemeWrapper(zonkanshahrhaActivity.this, R.style.Theme_AppCompat_Light_Dialog_Alert));
            View cv = ((LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE)).inflate(R.layout.cvwebpage, null);
            final WebView webView = (WebView) cv.findViewById(R.id.wvpost);
            webView.setVisibility(View.GONE);
            // Wraps the server HTML in a style block that limits images to 99% of the width with
            // automatic height and centers the body text, so wide images fit the dialog; the null
            // base URL means relative links have no origin to resolve against.
            webView.loadDataWithBaseURL(null, "<style>img{max-width:99%;height:auto;}  body{text-align:center;}</style><div style='display:block; max-width:99%;    word-break: break-word;'>" + post.getString("value4") + "</div>"
                    , "text/html", "UTF-8", null);
            webView.reload();
            webView.setVisibility(View.VISIBLE);
            builder.setView(cv);
            // create() is used instead of show() on the builder so the dialog object is held and
            // setCancelable can be applied after it is shown.
            final AlertDialog dAlert = builder.create();
            dAlert.show();
            dAlert.setCancelable(true);
        } catch (Exception ex) {
        }
    }

    /**
     * Sets up the layout, the drawer and the admin-only buttons; it starts no data loading because
     * client is still null here and loading waits for the service binding made in onStart.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_zonkanshahrha);
        cafebazarVersion=getResources().getString(R.string.downloadlink);

        // The menu icon is looked up inside the toolbar view, because the id belongs to the
        // included toolbar layout.
        imgmenu=findViewById(R.id.mainToolbar).findViewById(R.id.toolbarimgmenu);
        imgmenu.setVisibility(View.VISIBLE);
        mDrawerLayout=(DrawerLayout)findViewById(R.id.maindrawermenu);

        navigationView=(NavigationView)findViewById(R.id.nav_view);
        // One listener handles every drawer item: it marks the item checked, closes the drawer,
        // then branches on the item id, and the last branch also needs a connected client.
        navigationView.setNavigationItemSelectedListener(new NavigationView.OnNavigationItemSelectedListener() {
            @Override
            public boolean onNavigationItemSelected(MenuItem menuItem) {
                menuItem.setChecked(true);
                mDrawerLayout.closeDrawers();
                // Logout wipes both credential stores, whichever role was signed in, and marks the
                // guest preference; commit() writes synchronously, so the login screen started
                // next already sees the cleared values.
                if(menuItem.getItemId()==R.id.menulogout){
                    //حذف لاگین
                    getSharedPreferences("login",MODE_PRIVATE).edit().clear().commit();
                    getSharedPreferences("loginUser",MODE_PRIVATE).edit().clear().commit();
                    getSharedPreferences("guest",MODE_PRIVATE).edit().putString("no","no").commit();

                    //رفتن به صفحه لاگین
                    Intent intent=new Intent(getApplicationContext(), login2Activity.class);
                    startActivity(intent);
                    // finish() removes this screen so Back from the login screen cannot return to
                    // a signed-out list.
                    finish();
                }
                else if(menuItem.getItemId()==R.id.menumyinfo){

                    Intent intent=new Intent(getApplicationContext(), profileActivity.class);
                    startActivity(intent);
                }
                else  if(menuItem.getItemId()==R.id.menumybongah){

                    Intent intent=new Intent(getApplicationContext(), _BongahActivity.class);
                    startActivity(intent);
                }
                else  if(menuItem.getItemId()==R.id.menumetebar){

                    Intent intent=new Intent(getApplicationContext(), eshterakActivity.class);
                    startActivity(intent);
                }
                else  if(menuItem.getItemId()==R.id.menugozareshat){

                    Intent intent=new Intent(getApplicationContext(), listreportActivity.class);
                    startActivity(intent);
                }

                else  if(menuItem.getItemId()==R.id.menutamasbama){

                    Intent intent=new Intent(getApplicationContext(), TamasbamaActivity.class);
                    startActivity(intent);
                }
               else if(menuItem.getItemId()==R.id.menuprivacypolicy){
                    // The privacy page opens in a Chrome Custom Tab rather than an in-app WebView.
                    String res="https://portal.example/home/privacy_policy";
                    CustomTabsIntent.Builder customTabsIntent=new CustomTabsIntent.Builder();
                    CustomTabsIntent ctint=customTabsIntent.build();
                    ctint.launchUrl(zonkanshahrhaActivity.this,Uri.parse(res));
                }

                else if(menuItem.getItemId()==R.id.menurahnama && client!=null){
                    RequestBody requestBody=new FormBody.Builder()
                            .add("idpost","13")
                            .build();
                    Request request=new Request.Builder().url("https://portal.example/api/post").post(requestBody).build();
                    client.newCall(request).enqueue(new okhttp3.Callback() {
                        @Override
                        public void onFailure(Call call, IOException e) {

                        }

                        @Override
                        public void onResponse(Call call, final Response response) throws IOException {

                            try{
                                String mMessage=response.body().string();
                                final JSONObject data=new JSONObject(mMessage);
                                // OkHttp delivers onResponse on a worker thread, so the dialog is
                                // built in a Runnable posted to the main looper; a failure or a
                                // non-ok status leaves the drawer closed with no message.
                                Handler handler=new Handler(Looper.getMainLooper());
                                handler.postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        try{
                                            if(data.getString("status").equals("ok")){

                                                JSONObject post=data.getJSONObject("data");
                                                showalert(post);

                                            }
                                        }catch(Exception ex){

                                        }

                                    }
                                }, 50);
                            }catch(Exception ex){

                            }
                        }
                    });
                }
                // Returning true for every id, handled or not, keeps the tapped item shown as
                // selected.
                return true;
            }
        });

        imgmenu.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The drawer opens from the right edge, matching the Gravity used in opennav.
                mDrawerLayout.openDrawer(Gravity.RIGHT);
            }
        });

        inflater2=(LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        helper h=new helper(this);
        // Only the "admin" role reveals the five admin floating buttons; any other role string
        // leaves them at the visibility the layout gives them.
        if(h.adminOrMoshaver().equals("admin")){
            ((FloatingActionButton)findViewById(R.id.menu_setting)).setVisibility(View.VISIBLE);
            ((FloatingActionButton)findViewById(R.id.menu_reports)).setVisibility(View.VISIBLE);
            ((FloatingActionButton)findViewById(R.id.menu_pardakhtiha)).setVisibility(View.VISIBLE);
            ((FloatingActionButton)findViewById(R.id.menu_zonkanshahrhaphoto)).setVisibility(View.VISIBLE);
            ((FloatingActionButton)findViewById(R.id.menu_zonkanmantagheha)).setVisibility(View.VISIBLE);

        }





    }


    @Override
    protected void onResume() {
        super.onResume();
    }


    /**
     * Rebuilds the card list from the server: it shows the toolbar spinner, picks the endpoint and
     * body by role, and on a reply clears the container, inserts an "all" card, appends one card
     * per array entry while summing their tedadfileha counts, adds the plus button for
     * non-moshaver roles, and finally writes the total onto the "all" card. It is called on every
     * service connection and after each successful add, edit or delete.
     */
    private void loadzonkanhaMoshaver(){
        //web service
        showloading();
        final LinearLayout zonkanContainer=findViewById(R.id.mainzonkanha);
        Display display = getWindowManager().getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        int width = size.x;


        // When the role is neither admin nor moshaver, the request goes to the admin endpoint with
        // empty mobile and code values.
        String url="" ;
        helper h=new helper(getApplicationContext());
        RequestBody requestBody=new FormBody.Builder()
                .add("mobile","")
                .add("code","")
                .build();
        url="https://portal.example/api/loadzoonkanshahr";

       // Admins authenticate with the mobile/code pair saved in "login"; moshaver users are sent
       // to a separate endpoint with the username/password/token saved in "loginUser".
       if(h.adminOrMoshaver().equals("admin")){
            SharedPreferences sp=getSharedPreferences("login",MODE_PRIVATE);
            url="https://portal.example/api/loadzoonkanshahr";
            requestBody=new FormBody.Builder()
                    .add("mobile",sp.getString("mobile",""))
                    .add("code",sp.getString("code",""))
                    .build();


        }  else if(h.adminOrMoshaver().equals("moshaver")){

            SharedPreferences sp=getSharedPreferences("loginUser",MODE_PRIVATE);
            url="https://portal.example/api/loadzoonkanshahrmoshaver";
            requestBody=new FormBody.Builder()
                    .add("username",sp.getString("username",""))
                    .add("password",sp.getString("password",""))
                    .add("token",sp.getString("token",""))
                    .build();

        }
        // One-element arrays let the anonymous Runnable change these values, since captured locals
        // must be effectively final; txttedadall[0] receives the "all" card's count view and
        // tedadkol[0] the running total.
        final TextView[] txttedadall = {null};
        final int[] tedadkol = {0};
        Request request=new Request.Builder().url(url).post(requestBody).build();
        client.newCall(request).enqueue(new okhttp3.Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                // On a network failure only the spinner is hidden, and the cards from the previous
                // load stay on screen.
                hideloading();
            }

            @Override
            public void onResponse(Call call, final Response response) throws IOException {

                try{
                    // The body is read into a string on the OkHttp thread; a non-JSON reply throws
                    // here, is swallowed, and skips the UI update entirely while hideloading below
                    // still runs.
                    String mMessage=response.body().string();
                    final JSONObject data=new JSONObject(mMessage);
                    Handler handler=new Handler(Looper.getMainLooper());
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            try{
                                // The container is emptied before the status is checked, so a
                                // reply whose status is not "ok" leaves the list blank rather than
                                // stale.
                                zonkanContainer.removeAllViews();
                                if(data.getString("status").equals("ok")){

                                    try{
                                    // The "all" card has its own try so that a failure while
                                    // building it does not stop the per-entry cards; clicking it
                                    // clears ostan and shahr, marks the location as selected, and
                                    // opens MainActivity.
                                    final View view=inflater2.inflate(R.layout.cardviewzonkan,null);
                                    LinearLayout BgFLZ=view.findViewById(R.id.carviewFL);
                                    BgFLZ.setOnClickListener(new View.OnClickListener() {
                                        @Override
                                        public void onClick(View v) {
                                            Intent i=new Intent(zonkanshahrhaActivity.this,MainActivity.class);
                                            SharedPreferences.Editor sp=getSharedPreferences("location",MODE_PRIVATE).edit();
                                            sp.putString("ostan","").commit();
                                            sp.putString("shahr","").commit();
                                            sp.putString("selected","yes").commit();
                                            startActivity(i);
                                        }
                                    });
                                    TextView txt1=view.findViewById(R.id.txt1);
                                    txt1.setText("همه");
                                    TextView txt2=view.findViewById(R.id.txt2);
                                    txt2.setText("");
                                    TextView txt3=view.findViewById(R.id.txt3);
                                    // Kept so the summed count can be written after the loop, once
                                    // every entry has added its tedadfileha.
                                    txttedadall[0] =txt3;

                                    // The marquee ellipsis only scrolls while the TextView is
                                    // selected, which is why setSelected(true) follows each
                                    // setEllipsize.
                                    txt1.setEllipsize(TextUtils.TruncateAt.MARQUEE);
                                    txt1.setSelected(true);
                                    txt2.setEllipsize(TextUtils.TruncateAt.MARQUEE);
                                    txt2.setSelected(true);
                                    // Inserted at index 0 so it stays first even though the entry
                                    // cards are appended after it.
                                    zonkanContainer.addView(view,0);
                                    }catch (Exception ex){


                                    }

                                    JSONArray jsalaR=data.getJSONArray("data");

                                    // Each entry is built inside its own try, so an entry missing
                                    // a required field is skipped and the rest still show.
                                    for(int i=0;i<jsalaR.length();i++){

                                        try{

                                            final JSONObject obj=jsalaR.getJSONObject(i);

                                            final View view=inflater2.inflate(R.layout.cardviewzonkan,null);
                                            LinearLayout BgFLZ=view.findViewById(R.id.carviewFL);
                                            BgFLZ.setOnClickListener(new View.OnClickListener() {
                                                @Override
                                                public void onClick(View v) {
                                                    // A tap stores this entry's name as ostan and name2
                                                    // as shahr in "location"; if either field is
                                                    // missing, "selected" is still written and
                                                    // MainActivity still opens.
                                                    SharedPreferences.Editor sp=getSharedPreferences("location",MODE_PRIVATE).edit();
                                                    try {
                                                        sp.putString("ostan",obj.getString("name")).commit();
                                                        sp.putString("shahr",obj.getString("name2")).commit();
                                                    } catch (JSONException e) {
                                                        e.printStackTrace();
                                                    }
                                                    sp.putString("selected","yes").commit();
                                                    Intent i=new Intent(zonkanshahrhaActivity.this,MainActivity.class);

                                                    startActivity(i);
                                                }
                                            });
                                            // A long press opens a cancel/edit/delete dialog for
                                            // this entry, and returning true stops the press from
                                            // also firing the click listener.
                                            BgFLZ.setOnLongClickListener(new View.OnLongClickListener() {
                                                @Override
                                                public boolean onLongClick(View v) {
                                                    final View cv=inflater2.inflate(R.layout._cvdelete,null);
                                                    AlertDialog.Builder b=new AlertDialog.Builder(new ContextThemeWrapper(zonkanshahrhaActivity.this, R.style.Theme_AppCompat_Light_Dialog_Alert));
                                                    b.setView(cv);
                                                    final AlertDialog a=b.create();
                                                    a.show();
                                                    //حذف زونکن
                                                    TextView txtnameZonkan=cv.findViewById(R.id.name);
                                                    try {
                                                        txtnameZonkan.setText("نام زونکن: "+obj.getString("name"));
                                                    } catch (JSONException e) {
                                                        e.printStackTrace();
                                                    }
                                                    Button btnCancel=cv.findViewById(R.id.cancel);
                                                    btnCancel.setOnClickListener(new View.OnClickListener() {
                                                        @Override
                                                        public void onClick(View v) {

                                                            //لغو
                                                            a.cancel();
                                                        }
                                                    });

                                                    Button btnEdit=cv.findViewById(R.id.edit);
                                                    btnEdit.setOnClickListener(new View.OnClickListener() {
                                                        @Override
                                                        public void onClick(View v) {

                                                            //ویرایش
                                                            a.cancel();
                                                            try {
                                                                // Passing the entry's own id makes addzonnkan take
                                                                // its edit path, since a non-empty id selects
                                                                // editzoonkan over addzoonkan.
                                                                addzonnkan(obj.getString("name"),obj.getString("name2"),obj.getString("sort"),obj.getString("color"),obj.getString("id"));
                                                            } catch (JSONException e) {
                                                                e.printStackTrace();
                                                            }
                                                        }
                                                    });
                                                    Button btnDelete=cv.findViewById(R.id.remove);
                                                    btnDelete.setOnClickListener(new View.OnClickListener() {
                                                        @Override
                                                        public void onClick(View v) {

                                                            //حذف
                                                            try {
                                                                // The dialog closes only after removezoonkan has
                                                                // been called; if the entry has no id, the
                                                                // JSONException leaves the dialog open.
                                                                removezoonkan(obj.getString("id"));
                                                                a.cancel();
                                                            } catch (JSONException e) {
                                                                e.printStackTrace();
                                                            }
                                                        }
                                                    });
                                                    return true;
                                                }
                                            });

                                            TextView txt1=view.findViewById(R.id.txt1);
                                            txt1.setText(obj.getString("name"));
                                            TextView txt2=view.findViewById(R.id.txt2);
                                            txt2.setText(obj.getString("name2"));
                                            TextView txt3=view.findViewById(R.id.txt3);

                                            // The text comes from getString and the total from
                                            // getInt, so a missing or non-numeric count shows "0"
                                            // and adds nothing; for example counts 3, 5 and a
                                            // missing one give a total of 8, with the third card
                                            // showing "0".
                                            try{
                                                txt3.setText(obj.getString("tedadfileha"));
                                                tedadkol[0] =tedadkol[0] +obj.getInt("tedadfileha");
                                            }catch(Exception ex){

                                                txt3.setText("0");
                                            }
                                            txt1.setEllipsize(TextUtils.TruncateAt.MARQUEE);
                                            txt1.setSelected(true);
                                            txt2.setEllipsize(TextUtils.TruncateAt.MARQUEE);
                                            txt2.setSelected(true);


                                            // The background image is skipped when bgurl reads as
                                            // the text "null"; if the key is absent, getString
                                            // throws outside the inner try and the whole entry is
                                            // dropped.
                                            if(!obj.getString("bgurl").equals("null")){
                                                try{

                                                    ImageView imgbgZonkan=(ImageView)view.findViewById(R.id.imgbg);
                                                    // Glide fetches the image off the UI thread and
                                                    // decodes it at 600x600 to limit memory before
                                                    // placing it in the card.
                                                    Glide.with(zonkanshahrhaActivity.this)
                                                            .load(Uri.parse(obj.getString("bgurl")))
                                                            .apply(new RequestOptions().override(600, 600))
                                                            .into(imgbgZonkan);
                                                }catch(Exception ex2){

                                                }
                                            }
                                            // Entry cards are appended in the order the server
                                            // returns them, after the "all" card.
                                            zonkanContainer.addView(view);


                                        }catch (Exception ex){

                                        }

                                    }

                                    // Moshaver users get no add button; for any other role the
                                    // addzonkan00 box is cleared first, so repeated reloads do not
                                    // stack extra buttons, and then gets a 100x100 plus icon that
                                    // opens an empty add dialog.
                                    if(new helper(getApplicationContext()).adminOrMoshaver().equals("moshaver")){

                                    }
                                    else {
                                        ImageView imgv=new ImageView(getApplicationContext());
                                        LinearLayout FLAZ=(LinearLayout) findViewById(R.id.addzonkan00);
                                        FLAZ.removeAllViews();
                                        FLAZ.addView(imgv);
                                        // The layout params exist only after addView, which is why
                                        // the size is set after adding the view; the values are
                                        // raw pixels.
                                        imgv.getLayoutParams().height=100;
                                        imgv.getLayoutParams().width=100;
                                        int color=Color.TRANSPARENT;
                                        imgv.setBackgroundColor(color);
                                        imgv.setColorFilter(Color.BLACK);
                                        imgv.setImageResource(R.drawable.fab_add);
                                        imgv.setOnClickListener(new View.OnClickListener() {
                                            @Override
                                            public void onClick(View v) {

                                                addzonnkan("","","","","");

                                            }
                                        });
                                    }

                                }


                            }catch (Exception ex){

                                // Reached when the status or data array cannot be read; the same
                                // add button is placed, but at 200x200 pixels instead of 100x100.
                                if(new helper(getApplicationContext()).adminOrMoshaver().equals("moshaver")){

                                }
                                else {

                                    ImageView imgv=new ImageView(getApplicationContext());

                                    LinearLayout FLAZ=(LinearLayout) findViewById(R.id.addzonkan00);
                                    FLAZ.removeAllViews();
                                    FLAZ.addView(imgv);
                                    imgv.getLayoutParams().height=200;
                                    imgv.getLayoutParams().width=200;
                                    int color=Color.TRANSPARENT;
                                    imgv.setBackgroundColor(color);
                                    imgv.setColorFilter(Color.BLACK);
                                    imgv.setImageResource(R.drawable.fab_add);
                                    imgv.setOnClickListener(new View.OnClickListener() {
                                        @Override
                                        public void onClick(View v) {

                                            addzonnkan("","","","","");

                                        }
                                    });
                                }
                            }

                            // Writes the summed count onto the "all" card; if that card failed to
                            // build, txttedadall[0] is null and the resulting exception is
                            // swallowed, leaving no total shown.
                            try{
                                if(txttedadall!=null)
                                    txttedadall[0].setText(""+ tedadkol[0]);
                            }catch(Exception ex){

                            }


                        }
                    }, 50);
                }catch(Exception ex){

                }
                // Runs on the OkHttp thread whether or not parsing succeeded; hideloading posts
                // its own 50 ms delay, so the spinner hides about when the list is rebuilt.
                hideloading();
            }
        });

    }

    /**
     * Opens the new-file screen only when helper.dasresi grants the permission named by the given
     * string; otherwise it shows a toast.
     */
    public void addfile(View view) {
        helper h=new helper(this);
        if(h.dasresi("ثبت")){
            Intent intent=new Intent(this,addfilejadidActivity.class);
            startActivity(intent);
        }
        else {
            alert("دسترسی ندارید");
        }

    }

    /**
     * Opens a search dialog with file code, address, phone and owner fields; at least one must be
     * non-empty before find runs, and the dialog stays open after a search because the builder's
     * dialog is not kept.
     */
    public void search(View view) {

        AlertDialog.Builder b=new AlertDialog.Builder(new ContextThemeWrapper(this, R.style.Theme_AppCompat_DayNight_Dialog_Alert));
        final View cv=inflater2.inflate(R.layout._cvsearch,null);
        b.setView(cv);
        b.show();

        final EditText txtcodefile=(EditText)cv.findViewById(R.id.codefile);
        final EditText address=(EditText)cv.findViewById(R.id.address);
        final EditText tell=(EditText)cv.findViewById(R.id.tell);
        final EditText namemalek=(EditText)cv.findViewById(R.id.malekname);
        Button btnSearch=(Button)cv.findViewById(R.id.search);
        btnSearch.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // All four fields empty puts the error on the file-code field, whichever field the
                // user last touched.
                if(txtcodefile.getText().toString().length()==0 && namemalek.getText().toString().length()==0 && tell.getText().toString().length()==0 && address.getText().toString().length()==0){
                    txtcodefile.setError("هیچ اطلاعاتی وارد نشده");
                }else {
                    find(txtcodefile.getText().toString(), address.getText().toString(), tell.getText().toString(),namemalek.getText().toString());

                }

            }
        });

    }

    /**
     * Sends the search terms under the role's credentials and endpoint; on a non-empty result it
     * stores the array in "tekrari" and opens listfilehaActivity, on an empty one it shows a
     * toast, and a non-ok status shows the server's msg field.
     */
    public void find(String codefile, String address, String tell,String namemalek) {
        alert("در حال جستجو...");
        String url="https://portal.example/api/search";
        helper h=new helper(getApplicationContext());
        // For a role other than admin or moshaver this default body is sent, carrying only empty
        // mobile and code and none of the search terms.
        RequestBody requestBody=new FormBody.Builder()
                .add("mobile","")
                .add("code","")
                .build();
        if(h.adminOrMoshaver().equals("admin")){
            SharedPreferences sp=getSharedPreferences("login",MODE_PRIVATE);
            url="https://portal.example/api/search";
            RequestBody requestBody2=new FormBody.Builder()
                    .add("mobile",sp.getString("mobile",""))
                    .add("code",sp.getString("code",""))
                    .add("codefile",codefile)
                    .add("address",address)
                    .add("tell",tell)
                    .add("malekname",namemalek)
                    .build();
            requestBody=requestBody2;


        }
        else if(h.adminOrMoshaver().equals("moshaver")){

            SharedPreferences sp=getSharedPreferences("loginUser",MODE_PRIVATE);
            url="https://portal.example/api/searchM";
            RequestBody requestBody2=new FormBody.Builder()
                    .add("username",sp.getString("username",""))
                    .add("password",sp.getString("password",""))
                    .add("token",sp.getString("token",""))
                    .add("codefile",codefile)
                    .add("address",address)
                    .add("tell",tell)
                    .add("malekname",namemalek)
                    .build();
            requestBody=requestBody2;
        }

        Request request=new Request.Builder().url(url).post(requestBody).build();
        client.newCall(request).enqueue(new okhttp3.Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                // alert posts to the main looper itself, so it can be called here on the OkHttp
                // thread.
                alert(e.getMessage());
            }

            @Override
            public void onResponse(Call call, final Response response) throws IOException {

                try{
                    String mMessage=response.body().string();

                    final JSONObject data=new JSONObject(mMessage);
                    Handler handler=new Handler(Looper.getMainLooper());
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            try{
                                if(data.getString("status").equals("ok")){
                                    try {
                                    JSONArray files=data.getJSONArray("data");
                                    if(files.length()>0) {
                                        // Both values are committed synchronously before the list
                                        // screen starts, so the stored array and the true flag are
                                        // already written when that screen is created.
                                        getSharedPreferences("tekrari",MODE_PRIVATE).edit().putString("files",files.toString()).commit();
                                        getSharedPreferences("tekrari",MODE_PRIVATE).edit().putBoolean("tekrari",true).commit();
                                        Intent intent=new Intent(zonkanshahrhaActivity.this,listfilehaActivity.class);

                                        startActivity(intent);
                                    }
                                    else{
                                        alert("موردی یافت نشد");
                                    }

                                    }catch (Exception ex){
                                        ex.printStackTrace();
                                    }
                                }
                                else{
                                    alert(data.getString("msg"));
                                }
                            }catch (Exception ex){

                            }



                        }
                    }, 50);
                }catch(Exception ex){
                    // Shown when the body cannot be read or is not JSON; a parse failure inside
                    // the posted Runnable is swallowed silently instead.
                    alert("مشکلی رخ داده مجدد سعی کنید");
                }

            }
        });



    }



    /**
     * Opens the add/edit dialog for any role except moshaver; an empty id means create and a
     * non-empty id means edit. The fields are prefilled with the given values, so an empty-string
     * call gives a blank form and the long-press edit path gives the entry's current values.
     */
    public void addzonnkan(final String name, final String name2,final String sort,final String color,final String id) {

       helper h=new helper(getApplicationContext());
        if(h.adminOrMoshaver().equals("moshaver")){
            alert("شما اجازه ساختن زونکن ندارید");
        }
        else {

            final View cv = inflater2.inflate(R.layout._cvzoonkanjadid, null);
            AlertDialog.Builder b = new AlertDialog.Builder(new ContextThemeWrapper(zonkanshahrhaActivity.this, R.style.Theme_AppCompat_Light_Dialog_Alert));
            b.setView(cv);
            final AlertDialog alertDialog = b.create();
            alertDialog.show();

            final EditText txtname1 = (EditText) cv.findViewById(R.id.name1);
            final EditText txtname2 = (EditText) cv.findViewById(R.id.name2);
            final EditText txtsort = (EditText) cv.findViewById(R.id.sort);
            final EditText txtcolor = (EditText) cv.findViewById(R.id.color);
            final Button btnsabt = (Button) cv.findViewById(R.id.sabtzoonkan);
            btnsabt.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // A name in name1 is required; an empty sort is replaced with "0" before the
                    // values are sent, so the server always receives a number-like sort.
                    if (txtname1.getText().length() == 0) {
                        txtname1.setError("این مورد را وارد کنید");
                    } else {
                        if (txtsort.getText().length() == 0) {
                            txtsort.setText("0");
                        }
                        // Disabling the button stops a second tap from sending a duplicate request
                        // while the dialog closes.
                        btnsabt.setText("در حال ثبت...");
                        btnsabt.setEnabled(false);
                        if (id.length() > 0) {
                            editzoonkan(txtname1.getText().toString(), txtname2.getText().toString(), txtsort.getText().toString(), txtcolor.getText().toString(), id);

                        } else {
                            addzoonkan(txtname1.getText().toString(), txtname2.getText().toString(), txtsort.getText().toString(), txtcolor.getText().toString());

                        }

                        // The dialog is dismissed 50 ms later through the main looper whether the
                        // request succeeds or not; success is only visible when the list reloads.
                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                Handler handler = new Handler(Looper.getMainLooper());
                                handler.postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        alertDialog.dismiss();
                                    }
                                }, 50);

                            }
                        }).start();
                    }
                }
            });

            LinearLayout box = (LinearLayout) cv.findViewById(R.id.containercolors);
            // Eleven preset colors in #RRGGBB or #AARRGGBB form, both accepted by
            // Color.parseColor; for example "#FF1A237E" is a fully opaque blue.
            final String[] colors = {"#FF1A237E", "#2962ff", "#000000", "#ff1744", "#b71c1c", "#aa00ff", "#00b8d4", "#ff3d00", "#FFFFD600", "#FF8A8A8A", "#FF532B00"};
            for (int i = 0; i < colors.length; i++) {
                final int finalI = i;
                Button btn = new Button(getApplicationContext());
                btn.setBackgroundColor(Color.parseColor(colors[i]));
                box.addView(btn);
                // Each swatch gets a fixed width of 80 pixels, set after addView so the layout
                // params exist.
                btn.getLayoutParams().width = 80;
                btn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // A swatch tap writes its hex string into the color field and tints that
                        // text with the same color as a preview.
                        txtcolor.setText(colors[finalI]);
                        txtcolor.setTextColor(Color.parseColor(colors[finalI]));
                    }
                });
            }
            // Prefilling comes after the palette is built; for a new card all four values are
            // empty strings.
            txtname1.setText(name);
            txtname2.setText(name2);
            txtsort.setText(sort);
            txtcolor.setText(color);
        }


    }

    /**
     * Creates a card using the admin mobile/code from "login" whatever the current role, and
     * reloads the list when the status is "ok"; a non-ok status gives no feedback.
     */
    public void addzoonkan(String name,String name2,String sort,String color) {
        SharedPreferences sp=getSharedPreferences("login",MODE_PRIVATE);
        RequestBody requestBody=new FormBody.Builder()
                .add("mobile",sp.getString("mobile",""))
                .add("code",sp.getString("code",""))
                .add("name1",name)
                .add("name2",name2)
                .add("sort",sort)
                .add("color",color)
                .build();

        Request request=new Request.Builder().url("https://portal.example/api/addzoonkanshahr").post(requestBody).build();

        client.newCall(request).enqueue(new okhttp3.Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                // Network failures raise a toast through alert, which posts to the main thread.
                alert("مشکلی رخ داده مجدد سعی کنید");
            }

            @Override
            public void onResponse(Call call, final Response response) throws IOException {

                try{
                    String mMessage=response.body().string();

                    final JSONObject data=new JSONObject(mMessage);
                    Handler handler=new Handler(Looper.getMainLooper());
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            try{
                                if(data.getString("status").equals("ok")){
                                    loadzonkanhaMoshaver();

                                }
                            }catch (Exception ex){

                            }



                        }
                    }, 50);
                }catch(Exception ex){

                }


            }
        });

    }

    /**
     * Same flow as addzoonkan plus the entry id, sent to the edit endpoint; only an "ok" status
     * triggers a reload.
     */
    public void editzoonkan(String name,String name2,String sort,String color,String id) {
        SharedPreferences sp=getSharedPreferences("login",MODE_PRIVATE);
        RequestBody requestBody=new FormBody.Builder()
                .add("mobile",sp.getString("mobile",""))
                .add("code",sp.getString("code",""))
                .add("name1",name)
                .add("name2",name2)
                .add("sort",sort)
                .add("color",color)
                .add("id",id)
                .build();

        Request request=new Request.Builder().url("https://portal.example/api/editzoonkanshahr").post(requestBody).build();

        client.newCall(request).enqueue(new okhttp3.Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                alert("مشکلی رخ داده مجدد سعی کنید");
            }

            @Override
            public void onResponse(Call call, final Response response) throws IOException {

                try{
                    String mMessage=response.body().string();

                    final JSONObject data=new JSONObject(mMessage);
                    Handler handler=new Handler(Looper.getMainLooper());
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            try{
                                if(data.getString("status").equals("ok")){
                                    loadzonkanhaMoshaver();
                                }
                            }catch (Exception ex){

                            }



                        }
                    }, 50);
                }catch(Exception ex){

                }


            }
        });

    }


    /**
     * Refuses moshaver users with a toast; otherwise it deletes by id with the admin credentials,
     * shows a waiting toast immediately, and reloads the list on an "ok" status.
     */
    public void removezoonkan(String id) {
        helper h=new helper(getApplicationContext());
        if(h.adminOrMoshaver().equals("moshaver")){
            alert("شما اجازه حذف زونکن ندارید");
        }
        else {
            SharedPreferences sp=getSharedPreferences("login",MODE_PRIVATE);
            RequestBody requestBody=new FormBody.Builder()
                    .add("mobile",sp.getString("mobile",""))
                    .add("code",sp.getString("code",""))
                    .add("id",id)
                    .build();

            Request request=new Request.Builder().url("https://portal.example/api/removezoonkanshahr").post(requestBody).build();
            // The Call is created before the waiting toast so the request is built before any user
            // feedback appears; the toast is shown before the enqueue.
            Call call=client.newCall(request);
            alert("صبر کنید...");
            call.enqueue(new okhttp3.Callback() {
                @Override
                public void onFailure(Call call, IOException e) {
                    alert("مشکلی رخ داده مجدد سعی کنید");
                }

                @Override
                public void onResponse(Call call, final Response response) throws IOException {

                    try{
                        String mMessage=response.body().string();

                        final JSONObject data=new JSONObject(mMessage);
                        Handler handler=new Handler(Looper.getMainLooper());
                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                try{
                                    if(data.getString("status").equals("ok")){
                                        loadzonkanhaMoshaver();
                                    }
                                }catch (Exception ex){

                                }



                            }
                        }, 50);
                    }catch(Exception ex){

                    }


                }
            });
        }

    }




    /**
     * Shows the toolbar progress bar through the main looper, so it can be called from any thread;
     * the 50 ms delay matches the other posted UI updates.
     */
    public void showloading(){
        Handler handler=new Handler(Looper.getMainLooper());
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                ((ProgressBar)findViewById(R.id.mainToolbar).findViewById(R.id.toolbarprogressBar2)).setVisibility(View.VISIBLE);

            }
        }, 50);

    }

    /**
     * Counterpart of showloading; it hides the bar with GONE so it takes no toolbar space.
     */
    public void hideloading(){
        Handler handler=new Handler(Looper.getMainLooper());
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                ((ProgressBar)findViewById(R.id.mainToolbar).findViewById(R.id.toolbarprogressBar2)).setVisibility(View.GONE);

            }
        }, 50);

    }

    /**
     * Shows a long toast with the application context through the main looper, so worker-thread
     * callbacks may use it; any exception from the toast is only printed.
     */
    public void alert(final String msg){
        Handler handler=new Handler(Looper.getMainLooper());
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                try {
                    Toast.makeText(getApplicationContext(),msg,Toast.LENGTH_LONG).show();
                }
                catch (Exception ex){
                    ex.printStackTrace();
                }
            }
        }, 50);
    }

    /**
     * Fetches settings with an empty form body and on "ok" saves the raw data string under
     * "settings", updates two banner texts from the entries with id 7 and id 15, and saves the
     * locations array that selectloc later reads.
     */
    public void getsettings() {
        RequestBody requestBody=new FormBody.Builder()
                .build();
        Request request=new Request.Builder().url("https://portal.example/api/getsetting").post(requestBody).build();
        client.newCall(request).enqueue(new okhttp3.Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
            }

            @Override
            public void onResponse(Call call, final Response response) throws IOException {

                try{
                    String mMessage=response.body().string();
                    final JSONObject data=new JSONObject(mMessage);
                    Handler handler=new Handler(Looper.getMainLooper());
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            try{
                                if(data.getString("status").equals("ok")){

                                    SharedPreferences sp=getSharedPreferences("settings",MODE_PRIVATE);
                                    // The raw data is stored before it is parsed, so it is saved
                                    // even if a later step throws.
                                    sp.edit().putString("settings",data.getString("data")).commit();
                                    JSONArray settings=data.getJSONArray("data");
                                    for(int i=0;i<settings.length();i++){
                                        JSONObject setting=settings.getJSONObject(i);
                                        if(setting.getInt("id")==7){
                                            TextView txtlast=((TextView)findViewById(R.id.txttablighatzoonkanha));
                                            // A value must be longer than four characters to be
                                            // shown: "abcde" appears as a scrolling banner, while
                                            // "abcd" or an empty value hides the view.
                                            if(setting.getString("value").length()>4){
                                               txtlast.setText(setting.getString("value"));
                                                txtlast.setEllipsize(TextUtils.TruncateAt.MARQUEE);
                                                txtlast.setSelected(true);
                                                txtlast.setVisibility(View.VISIBLE);
                                            }
                                            else
                                                txtlast.setVisibility(View.GONE);

                                        }
                                        else if(setting.getInt("id")==15){
                                            TextView txtlast=((TextView)findViewById(R.id.txttablighatzoonkanha2));
                                            if(setting.getString("value").length()>4){
                                                txtlast.setText(setting.getString("value"));
                                                txtlast.setEllipsize(TextUtils.TruncateAt.MARQUEE);
                                                txtlast.setSelected(true);
                                                txtlast.setVisibility(View.VISIBLE);
                                            }
                                            else
                                                txtlast.setVisibility(View.GONE);

                                        }
                                    }
                                    // If locations is missing, the exception ends this block after
                                    // the banners have been updated, and the previously saved
                                    // locations stay in use.
                                    JSONArray locations=data.getJSONArray("locations");
                                    sp.edit().putString("locations",locations.toString()).commit();



                                }

                            }catch (Exception ex){

                            }



                        }
                    }, 50);
                }catch(Exception ex){

                }

            }
        });

    }
    /**
     * Opens the settings web page in a custom tab, with the saved admin mobile and code appended
     * to the query string by plain concatenation.
     */
    public void opensetting(View view) {


        SharedPreferences sp=getSharedPreferences("login",MODE_PRIVATE);
            String res="https://portal.example/settings/index?mobile="+sp.getString("mobile","")+"&password="+sp.getString("code","");
        CustomTabsIntent.Builder customTabsIntent=new CustomTabsIntent.Builder();
        CustomTabsIntent ctint=customTabsIntent.build();
        ctint.launchUrl(this,Uri.parse(res));
    }

    public void reports(View view) {
        Intent intent=new Intent(getApplicationContext(),listreportActivity.class);
        startActivity(intent);
    }

    public void opennav(View view) {
        mDrawerLayout.openDrawer(Gravity.RIGHT);
    }

    /**
     * Opens a location dialog where ostan is chosen from the distinct value3 entries of the saved
     * locations and shahr from the newline-separated value4 of the matching entry. Saving or
     * choosing all cities writes the "location" preferences and restarts the app.
     */
    public void selectloc(View view) {

        final View cv=((LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE)).inflate(R.layout._cvshahr,null);
        AlertDialog.Builder b=new AlertDialog.Builder(new ContextThemeWrapper(this, R.style.Theme_AppCompat_DayNight_Dialog_Alert));

        b.setView(cv);
        final AlertDialog locationdialog=b.create();
        locationdialog.show();

        LinearLayout box=(LinearLayout)cv.findViewById(R.id.cvbox);
        // The save button is added before the all-cities button, so it appears first in the box.
        final Button btn=new Button(this);
        btn.setText("ذخیره");
        box.addView(btn);

        final SharedPreferences sp=getSharedPreferences("location",MODE_PRIVATE);
        final Button btnall=new Button(this);
        btnall.setText("همه شهر ها");
        btnall.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                SharedPreferences.Editor spe=sp.edit();
                spe.putString("ostan","").commit();
                spe.putString("shahr","").commit();
                spe.putString("selected","yes").commit();
                locationdialog.cancel();

                // finishAffinity closes this task's activities, the launch intent is sent, and
                // System.exit ends the process, so the app comes back up reading the newly written
                // location instead of keeping state from the old one.
                Intent mStartActivity = getPackageManager().getLaunchIntentForPackage(getPackageName());

               finishAffinity();


                startActivity(mStartActivity);
                System.exit(0);
            }
        });
        box.addView(btnall);




        final EditText ostan=(EditText)cv.findViewById(R.id.ostan);
        final EditText shahr=(EditText) cv.findViewById(R.id.shahr);


        ArrayList<String> list=new ArrayList<>();

        final ListView listView=(ListView)cv.findViewById(R.id.searchostan);
        listView.setVisibility(View.GONE);
        try {
            SharedPreferences settings=getSharedPreferences("settings",MODE_PRIVATE);
            // With no saved locations the default "" is not valid JSON, so the exception leaves
            // the ostan list empty.
            JSONArray locations=new JSONArray(settings.getString("locations",""));

            for(int i=0;i<locations.length();i++){

                // Duplicate value3 entries are skipped, so entries A, B, A produce the list [A,
                // B].
                if(!list.contains(locations.getJSONObject(i).getString("value3"))){

                    list.add(locations.getJSONObject(i).getString("value3"));
                }
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }


       // The adapter's built-in filter narrows this list as ostan is typed.
       final ArrayAdapter adapter=new ArrayAdapter(this, android.R.layout.simple_list_item_1, android.R.id.text1, list);
        listView.setAdapter(adapter);


        final EditText txtostan=(EditText)cv.findViewById(R.id.ostan);
        final TextWatcher[] shahrwatcher={null}; // one city watcher at a time: each province edit replaces the one before
        txtostan.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                try{
                    listView.setVisibility(View.VISIBLE);
                    // Every ostan edit shows the ostan list filtered by the text and rebuilds the
                    // shahr list from scratch for the current text.
                    adapter.getFilter().filter(s);

                    // cities of the typed province
                    final ListView listViewshahr=(ListView)cv.findViewById(R.id.searchshahr);
                    ArrayList<String> list=new ArrayList<>();

                    try {
                        SharedPreferences settings=getSharedPreferences("settings",MODE_PRIVATE);
                        JSONArray locations=new JSONArray(settings.getString("locations",""));

                        for(int i=0;i<locations.length();i++){

                            // The shahr list is built only from an exact value3 match; value4
                            // "x\ny" yields the two entries x and y, and several matching entries
                            // have their lists joined.
                            if(locations.getJSONObject(i).getString("value3").equals(txtostan.getText().toString())){
                                String[] shahraha=locations.getJSONObject(i).getString("value4").split("\n");
                                for(int j=0;j<shahraha.length;j++){
                                    list.add(shahraha[j]);
                                }
                            }
                        }

                    } catch (JSONException e) {
                        e.printStackTrace();
                    }



                    // The empty filter after the new adapter makes the whole shahr list visible
                    // until something is typed in shahr.
                    listViewshahr.setVisibility(View.GONE);
                    final ArrayAdapter adaptershahr=new ArrayAdapter(zonkanshahrhaActivity.this, android.R.layout.simple_list_item_1, android.R.id.text1, list);
                    listViewshahr.setAdapter(adaptershahr);

                    final EditText txshahr=(EditText)cv.findViewById(R.id.shahr);

                    try{
                        listViewshahr.setVisibility(View.VISIBLE);
                        adaptershahr.getFilter().filter("");
                    }catch(Exception ex){

                    }

                    // Removing the earlier watcher keeps shahr typing tied to the newest adapter;
                    // otherwise each ostan keystroke would add another watcher filtering an
                    // outdated list.
                    txshahr.removeTextChangedListener(shahrwatcher[0]);
                    txshahr.addTextChangedListener(shahrwatcher[0]=new TextWatcher() {
                        @Override
                        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                        }

                        @Override
                        public void onTextChanged(CharSequence s, int start, int before, int count) {

                        }

                        @Override
                        public void afterTextChanged(Editable s) {
                            try{
                                listViewshahr.setVisibility(View.VISIBLE);
                                adaptershahr.getFilter().filter(s);

                            }catch(Exception ex){

                            }
                        }
                    });

                    // Replacing the click listener on each rebuild keeps it bound to the current
                    // txshahr and list.
                    listViewshahr.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                        @Override
                        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                            String SelectedItem=((TextView) view).getText().toString();
                            txshahr.setText(SelectedItem);
                            listViewshahr.setVisibility(View.GONE);
                        }
                    });

                }
                catch (Exception ex){

                }
            }
        });

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                String SelectedItem=((TextView) view).getText().toString();
                // setText fires the ostan watcher at once, which shows the ostan list again and
                // rebuilds the shahr list; hiding the list on the next line undoes that reopening.
                txtostan.setText(SelectedItem);


                listView.setVisibility(View.GONE);
            }
        });



        // The prefill is done after the watcher is attached, so a saved ostan also opens the
        // filtered ostan list and builds its shahr list before the saved shahr is written.
        if(sp.getString("ostan","").length()>0)
        ostan.setText(sp.getString("ostan",""));
        if(sp.getString("shahr","").length()>0)
        shahr.setText(sp.getString("shahr",""));


        btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // ostan is checked before shahr, so only the first empty field gets an error at a
                // time.
                if(ostan.getText().toString().length()==0){
                        ostan.setError("شهر را انتخاب کنید");
                }
                else if(shahr.getText().toString().length()==0){
                    shahr.setError("منطقه  را انتخاب کنید");
                }
                else{
                    SharedPreferences.Editor spe=sp.edit();
                    spe.putString("ostan",ostan.getText().toString()).commit();
                    spe.putString("shahr",shahr.getText().toString()).commit();
                    spe.putString("selected","yes").commit();
                    locationdialog.cancel();
                    Intent mStartActivity = getPackageManager().getLaunchIntentForPackage(getPackageName());

                  finishAffinity();


                    startActivity(mStartActivity);
                    System.exit(0);
                }

            }
        });

    }
    /**
     * Opens the link held in cafebazarVersion in a custom tab.
     */
    public void update(View view) {
        String res=cafebazarVersion;
        CustomTabsIntent.Builder customTabsIntent=new CustomTabsIntent.Builder();
        CustomTabsIntent ctint=customTabsIntent.build();
        ctint.launchUrl(this,Uri.parse(res));
    }

    /**
     * Opens the pardakhtiha web page with the saved admin mobile and code concatenated into the
     * query.
     */
    public void pardakhtiha(View view) {
        SharedPreferences sp=getSharedPreferences("login",MODE_PRIVATE);
        String res="https://portal.example/home/pardakhtiha?mobile="+sp.getString("mobile","")+"&password="+sp.getString("code","");
        CustomTabsIntent.Builder customTabsIntent=new CustomTabsIntent.Builder();
        CustomTabsIntent ctint=customTabsIntent.build();
        ctint.launchUrl(this,Uri.parse(res));
    }

    public void listmostari(View view) {
        Intent intent=new Intent(this,moshtarihaActivity.class);
        startActivity(intent);
    }

    /**
     * Same pattern as pardakhtiha, for the zoonkanhas Index2 page.
     */
    public void zonkantypephoto(View view) {
        SharedPreferences sp=getSharedPreferences("login",MODE_PRIVATE);
        String res="https://portal.example/zoonkanhas/Index2?mobile="+sp.getString("mobile","")+"&password="+sp.getString("code","");
        CustomTabsIntent.Builder customTabsIntent=new CustomTabsIntent.Builder();
        CustomTabsIntent ctint=customTabsIntent.build();
        ctint.launchUrl(this,Uri.parse(res));
    }

    /**
     * Same pattern, for the zoonkanshahrs Index2 page.
     */
    public void zonkanshahrhaphoto(View view) {
        SharedPreferences sp=getSharedPreferences("login",MODE_PRIVATE);
        String res="https://portal.example/zoonkanshahrs/Index2?mobile="+sp.getString("mobile","")+"&password="+sp.getString("code","");
        CustomTabsIntent.Builder customTabsIntent=new CustomTabsIntent.Builder();
        CustomTabsIntent ctint=customTabsIntent.build();
        ctint.launchUrl(this,Uri.parse(res));
    }

    /**
     * True between onServiceConnected and onStop or a disconnect.
     */
    boolean mBound=false;
    server mService;

    /**
     * Unbinding here pairs with the bind in onStart, so each return to the foreground binds again
     * and reloads both the list and the settings.
     */
    @Override
    public void onStop() {
        super.onStop();
        unbindService(connection);
        mBound = false;
    }

    /**
     * On connection the service's client becomes the one all requests use, and only then do the
     * first list and settings loads start.
     */
    private ServiceConnection connection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // Bound to the server service: cast the IBinder and get its instance
            server.LocalBinder binder = (server.LocalBinder) service;
            // The IBinder can be cast to server.LocalBinder only because the binding is made to
            // the server class in the same app.
            mService = binder.getService();
            mBound = true;
            client=mService.getServer();
            loadzonkanhaMoshaver();
            getsettings();
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            // Only the flag is cleared; client keeps the reference it already got from the
            // service.
            mBound = false;
        }
    };

    @Override
    public void onStart() {
        super.onStart();
        // Bind to the server service
        Intent intent = new Intent(this, server.class);
        // BIND_AUTO_CREATE starts the service if it is not running, and onServiceConnected arrives
        // later on the main thread.
        bindService(intent, connection, Context.BIND_AUTO_CREATE);
    }

    public void colorpicker(View view) {
    }
}
