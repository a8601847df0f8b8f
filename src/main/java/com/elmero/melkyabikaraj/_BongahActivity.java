/*
 * Lets an admin list, add, edit and remove the app's user accounts through a remote HTTP API, and
 * adds a navigation drawer for logout and profile. onCreate sets up only the layout and the
 * drawer. Loading starts when onStart binds the server service: onServiceConnected copies its
 * OkHttpClient into client and calls loaduserha, which rebuilds the listmoshaveran container with
 * one row per user, each row carrying an edit dialog and a delete confirmation. Every network
 * callback hops to the main looper with a 50 ms postDelayed before touching views, and every
 * successful add, edit or remove calls loaduserha again so the list is rebuilt from the server.
 * Permissions travel as one space-separated word string, dasresiha, built from checkboxes on save
 * and matched with contains() on load.
 */
package com.elmero.melkyabikaraj;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.view.ContextThemeWrapper;
import androidx.drawerlayout.widget.DrawerLayout;

import com.google.android.material.navigation.NavigationView;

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

public class _BongahActivity extends AppCompatActivity {
/**
 * Shared HTTP client for every request here. It is null until onServiceConnected copies it from
 * the bound service, so loaduserha and the save and remove handlers depend on the bind having
 * completed.
 */
OkHttpClient client;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity___bongah);
        // helper is built on the application context, and its adminOrMoshaver() result must equal
        // "admin" exactly; any other value closes the activity with finish().
        helper hp = new helper(getApplicationContext());

        if (! hp.adminOrMoshaver().equals("admin")) {
            finish();
        }
        // The menu icon is looked up inside the mainToolbar view rather than the activity root,
        // then shown explicitly so it can open the drawer.
        ImageView imgheader = (ImageView) findViewById(R.id.mainToolbar).findViewById(R.id.toolbarimgmenu);
        imgheader.setVisibility(View.VISIBLE);



// menu-------
        mDrawerLayout = findViewById(R.id.maindrawermenu);
        navigationView = (NavigationView) findViewById(R.id.nav_view);
        navigationView.setNavigationItemSelectedListener(
                new NavigationView.OnNavigationItemSelectedListener() {
                    @Override
                    public boolean onNavigationItemSelected(@NonNull MenuItem menuItem) {
                        // Marks the tapped item and closes the drawer before acting, so the drawer
                        // is shut whichever item was chosen.
                        menuItem.setChecked(true);
                        mDrawerLayout.closeDrawers();
                        if (menuItem.getItemId() == R.id.menulogout) {

                            // Logout wipes the "login" and "loginUser" preference files with
                            // synchronous commit(), so the cleared state is on disk before
                            // login2Activity starts. It then stores "no" under "no" in "guest" and
                            // finishes this activity so Back does not return here.
                            SharedPreferences prefs = getSharedPreferences("login", Context.MODE_PRIVATE);
                            prefs.edit().clear().commit();
                            prefs = getSharedPreferences("loginUser", Context.MODE_PRIVATE);
                            prefs.edit().clear().commit();
                            getSharedPreferences("guest", MODE_PRIVATE).edit().putString("no", "no").commit();
                            Intent intent = new Intent(getApplicationContext(), login2Activity.class);
                            startActivity(intent);
                            finish();
                        } else if (menuItem.getItemId() == R.id.menumyinfo) {
                            Intent intent = new Intent(getApplicationContext(), profileActivity.class);
                            startActivity(intent);
                        }
                        // Returns true for every item, including ids not handled above, so the
                        // tapped item stays shown as selected.
                        return true;

                    }
                });

        imgheader.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Opens the drawer from the right edge; DrawerLayout needs a drawer attached on
                // that side in the layout to open anything.
                mDrawerLayout.openDrawer(Gravity.RIGHT);
            }
        });

        // end menu

    }
    /**
     * Posts the stored login mobile and code (empty strings when absent) to the loaduserha
     * endpoint, and on status "ok" inflates one cv_moshtari row per element of the data array. The
     * name text opens the edit dialog and the delete icon opens a confirmation. Any other status
     * or any parse error leaves the list empty with no message; only a network failure shows a
     * toast.
     */
    public void loaduserha(){
        LayoutInflater inflater2 = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        LinearLayout llusers=(LinearLayout)findViewById(R.id.listmoshaveran);
        // Clearing before the request makes old rows vanish at once, and means repeated calls
        // (after each add, edit or remove) never stack duplicate rows.
        llusers.removeAllViews();
        //getting data from my preferences
        SharedPreferences prefs = getSharedPreferences("login", Context.MODE_PRIVATE);
        RequestBody formBody = new FormBody.Builder()
                .add("mobile",prefs.getString("mobile",""))
                .add("code",prefs.getString("code",""))
                .build();
        Request request = new Request.Builder()
                .url("https://property-app.example/api/loaduserha")
                .post(formBody)
                .build();
        // enqueue runs the call on OkHttp's background threads, so neither callback below may
        // touch views directly.
        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                // alert posts its toast to the main looper itself, so it can be called from this
                // background thread.
                alert("مشکلی رخ داده مجدد سعی کنید");
            }

            @Override
            public void onResponse(Call call, final Response response) throws IOException {
                try {
                    // The body is read and parsed here on the background thread; a malformed body
                    // throws into the outer catch, which swallows it and leaves the list cleared.
                    final String myResponse = response.body().string();
                    final JSONObject data = new JSONObject(myResponse);

                    Handler handler= new Handler(Looper.getMainLooper());

                    // postDelayed on the main looper moves the row building onto the UI thread;
                    // the 50 ms delay only orders it after work already queued there.
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            try{
                                // Only status "ok" builds rows. Any other status falls through
                                // silently, and a missing status or data key throws into the empty
                                // catch.
                                if (data.getString("status").equals("ok")) {
                                    final JSONArray data0 = data.getJSONArray("data");
                                    for (int i = 0; i < data0.length(); i++) {
                                        // obj is final, so each row's click handlers capture their
                                        // own user record; the edit and delete requests read "id"
                                        // and the form values from this object, not from the list
                                        // position.
                                        final JSONObject obj = data0.getJSONObject(i);
                                        View mView = inflater2.inflate(R.layout.cv_moshtari, null);
                                        TextView btnuser=(TextView)mView.findViewById(R.id.moshtariname);
                                        // Example: namefamily "X Y" and mobile "0900" give "X
                                        // Y(0900)". The marquee ellipsize only scrolls because
                                        // setSelected(true) marks the TextView as selected.
                                        btnuser.setText(obj.getString("namefamily")+"("+obj.getString("mobile")+")");
                                        btnuser.setEllipsize(TextUtils.TruncateAt.MARQUEE);
                                        btnuser.setSelected(true);

                                        // contains() tests a substring, so the same word the faal
                                        // checkbox appends counts anywhere in dasresiha, whatever
                                        // order or spacing the saved string has. Matching rows get
                                        // black text plus that word as a suffix; all others stay
                                        // red.
                                        if (obj.getString("dasresiha").contains("فعال")) {
                                            btnuser.setTextColor(Color.BLACK);
                                            btnuser.setText(btnuser.getText().toString() + " (فعال) ");
                                        } else {
                                            btnuser.setTextColor(Color.RED);
                                        }

                                        ImageView imgedituser = (ImageView) mView.findViewById(R.id.editmoshtari);
                                        // The edit icon is hidden, so editing is reached only by
                                        // tapping the name text.
                                        imgedituser.setVisibility(View.GONE);
                                        btnuser.setOnClickListener(new View.OnClickListener() {
                                            @Override
                                            public void onClick(final View view) {
                                                LayoutInflater inflater2 = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                                                // Reuses the _cvadduser form that addmoshaver shows,
                                                // prefilled from obj. The dialog and checkboxes are
                                                // final so the save handler can read them and close
                                                // the dialog after success.
                                                final View cv = inflater2.inflate(R.layout._cvadduser, null);
                                                final AlertDialog.Builder builder = new AlertDialog.Builder(new ContextThemeWrapper(_BongahActivity.this, R.style.Theme_AppCompat_Light_Dialog_Alert));
                                                builder.setView(cv);
                                                final AlertDialog dialog = builder.create();
                                                dialog.show();

                                                final Button btnsabt = (Button) cv.findViewById(R.id.sabtmoshaver);
                                                EditText txtuser = (EditText) cv.findViewById(R.id.username);
                                                EditText txtpass = (EditText) cv.findViewById(R.id.pass);
                                                EditText txtname = (EditText) cv.findViewById(R.id.name1);
                                                EditText txtmob = (EditText) cv.findViewById(R.id.mobile);
                                                EditText txttell = (EditText) cv.findViewById(R.id.tell);
                                                RadioButton rdmoshaver = (RadioButton) cv.findViewById(R.id.rdmoshaver);
                                                RadioButton rdmodir = (RadioButton) cv.findViewById(R.id.rdmodir);
                                                final CheckBox chboxfaal = (CheckBox)cv.findViewById(R.id.faal);
                                                final CheckBox rdsabtfile = (CheckBox) cv.findViewById(R.id.sabtefile);
                                                final CheckBox virayesh = (CheckBox) cv.findViewById(R.id.virayeshfile);
                                                final CheckBox hazf = (CheckBox) cv.findViewById(R.id.hazffile);
                                                final CheckBox moshakhasattamas=(CheckBox) cv.findViewById(R.id.moshkhasattamas);

                                                try {
                                                    // Prefills every field, password included, from the
                                                    // list record. One catch covers the whole block, so
                                                    // a missing key stops prefilling there and leaves
                                                    // the remaining fields and checkboxes at their
                                                    // layout defaults.
                                                    txtuser.setText(obj.getString("username"));
                                                    txtpass.setText(obj.getString("password"));
                                                    txtname.setText(obj.getString("namefamily"));
                                                    txtmob.setText(obj.getString("mobile"));
                                                    txttell.setText(obj.getString("tell"));
                                                    // Each control is set from a substring test on
                                                    // dasresiha. If both role words are present,
                                                    // setChecked runs on rdmodir and then on rdmoshaver.
                                                    if (obj.getString("dasresiha").contains("فعال")) {
                                                        chboxfaal.setChecked(true);
                                                    } else {
                                                        btnuser.setTextColor(Color.RED);
                                                        chboxfaal.setChecked(false);
                                                    }
                                                    if (obj.getString("dasresiha").contains("مدیر")) {
                                                        rdmodir.setChecked(true);
                                                    }
                                                    if (obj.getString("dasresiha").contains("مشاور")) {
                                                        rdmoshaver.setChecked(true);
                                                    }

                                                    // The permission checkboxes are only ever set to
                                                    // true here, never cleared, so a box keeps its
                                                    // layout default when its word is absent.
                                                    if (obj.getString("dasresiha").contains("ثبت")) {
                                                        rdsabtfile.setChecked(true);
                                                    }
                                                    if (obj.getString("dasresiha").contains("ویرایش")) {
                                                        virayesh.setChecked(true);
                                                    }
                                                    if (obj.getString("dasresiha").contains("حذف")) {
                                                        hazf.setChecked(true);
                                                    }
                                                    if (obj.getString("dasresiha").contains("مشخصات تماس")) {
                                                        moshakhasattamas.setChecked(true);
                                                    }
                                                } catch (JSONException e) {
                                                    e.printStackTrace();
                                                }
                                                btnsabt.setOnClickListener(new View.OnClickListener() {
                                                    @Override
                                                    public void onClick(View view) {
                                                        // Builds dasresiha by appending one word, padded
                                                        // with a space on each side, per checked control in
                                                        // a fixed order: chboxfaal, one role, then
                                                        // rdsabtfile, virayesh, hazf and moshakhasattamas.
                                                        // Example: chboxfaal and rdmoshaver checked, nothing
                                                        // else, gives two padded words with a double space
                                                        // between them. The contains() tests on load ignore
                                                        // this spacing.
                                                        String dasresiha = "";
                                                        if (chboxfaal.isChecked()) {
                                                            dasresiha = dasresiha + " فعال ";
                                                        }

                                                        RadioButton rdmoshaver = (RadioButton) cv.findViewById(R.id.rdmoshaver);
                                                        RadioButton rdmodir = (RadioButton) cv.findViewById(R.id.rdmodir);

                                                        // else-if gives rdmoshaver precedence: if both
                                                        // radios report checked, only its word is added, and
                                                        // with neither checked no role word is sent.
                                                        if (rdmoshaver.isChecked()) {
                                                            dasresiha = dasresiha + " مشاور ";
                                                        } else if (rdmodir.isChecked()) {
                                                            dasresiha = dasresiha + " مدیر ";
                                                        }

                                                        if (rdsabtfile.isChecked()) {
                                                            dasresiha = dasresiha + " ثبت فایل ";
                                                        }
                                                        if (virayesh.isChecked()) {
                                                            dasresiha = dasresiha + " ویرایش فایل ";
                                                        }
                                                        if (hazf.isChecked()) {
                                                            dasresiha = dasresiha + " حذف فایل ";
                                                        }
                                                        if (moshakhasattamas.isChecked()) {
                                                            dasresiha = dasresiha + " مشخصات تماس فایل ";
                                                        }

                                                        EditText txtuser = (EditText) cv.findViewById(R.id.username);
                                                        EditText txtpass = (EditText) cv.findViewById(R.id.pass);
                                                        EditText txtnamefamily = (EditText) cv.findViewById(R.id.name1);
                                                        EditText txtmob = (EditText) cv.findViewById(R.id.mobile);
                                                        EditText txttell = (EditText) cv.findViewById(R.id.tell);


                                                        // Only username and password are required; empty
                                                        // name, mobile and tell are sent as empty strings.
                                                        // Validation stops at the first empty field, and
                                                        // setError shows the message on that field.
                                                        if (txtuser.getText().toString().length() == 0) {
                                                            txtuser.setError("نام کاربری را وارد کنید");
                                                            return;
                                                        }
                                                        if (txtpass.getText().toString().length() == 0) {
                                                            txtpass.setError("رمز  را وارد کنید");
                                                            return;
                                                        }


                                                        // Disabling the button before enqueueing blocks a
                                                        // second submit of the same form. Every failure path
                                                        // below re-enables it and resets its text, while
                                                        // success closes the dialog instead.
                                                        btnsabt.setText("در حال ثبت....");
                                                        btnsabt.setEnabled(false);

                                                        // If obj has no "id", moshid stays "" and the
                                                        // request is still sent with that empty id.
                                                        String moshid = "";
                                                        try {
                                                            moshid = obj.getString("id");
                                                        } catch (JSONException e) {
                                                            e.printStackTrace();
                                                        }

                                                        //getting data from my preferences
                                                        SharedPreferences prefs = getSharedPreferences("login", Context.MODE_PRIVATE);
                                                        // The admin's own credentials go under mobile0 and
                                                        // code0, kept apart from mobile, which carries the
                                                        // edited user's number.
                                                        RequestBody formBody = new FormBody.Builder()
                                                                .add("mobile0", prefs.getString("mobile", ""))
                                                                .add("code0", prefs.getString("code", ""))
                                                                .add("namefamily", txtnamefamily.getText().toString())
                                                                .add("mobile", txtmob.getText().toString())
                                                                .add("tell", txttell.getText().toString())
                                                                .add("username", txtuser.getText().toString())
                                                                .add("password", txtpass.getText().toString())
                                                                .add("dasresiha", dasresiha)
                                                                .add("id",moshid)
                                                                .build();

                                                        Request request = new Request.Builder()
                                                                .url("https://property-app.example/api/edituser")
                                                                .post(formBody)
                                                                .build();
                                                        client.newCall(request).enqueue(new Callback() {
                                                            @Override
                                                            public void onFailure(Call call, IOException e) {
                                                                // onFailure runs on an OkHttp thread, so the button
                                                                // reset is posted to the main looper; alert inside
                                                                // the runnable adds its own second 50 ms hop.
                                                                new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                                                                    @Override
                                                                    public void run() {
                                                                        alert("مشکلی رخ داده مجدد سعی کنید");
                                                                        btnsabt.setText("ثبت");
                                                                        btnsabt.setEnabled(true);
                                                                    }
                                                                }, 50);
                                                            }

                                                            @Override
                                                            public void onResponse(Call call, final Response response) throws IOException {
                                                                try {
                                                                    final String myResponse = response.body().string();
                                                                    final JSONObject data = new JSONObject(myResponse);

                                                                    Handler handler = new Handler(Looper.getMainLooper());

                                                                    handler.postDelayed(new Runnable() {
                                                                        @Override
                                                                        public void run() {
                                                                            try {
                                                                                if (data.getString("status").equals("ok")) {

                                                                                    // On "ok" the dialog closes and loaduserha rebuilds
                                                                                    // the whole list, discarding this row and its obj.
                                                                                    // Otherwise the server's msg text is toasted and the
                                                                                    // button is restored for another try.
                                                                                    dialog.cancel();
                                                                                    loaduserha();
                                                                                } else {
                                                                                    alert(data.getString("msg"));
                                                                                    btnsabt.setText("ثبت");
                                                                                    btnsabt.setEnabled(true);
                                                                                }
                                                                            } catch (Exception e) {
                                                                                alert("مشکلی رخ داده مجدد سعی کنید");
                                                                                btnsabt.setText("ثبت");
                                                                                btnsabt.setEnabled(true);
                                                                            }
                                                                        }
                                                                    }, 50);
                                                                } catch (Exception e) {
                                                                    // A body-read or JSON error is rewrapped as an
                                                                    // IOException and routed to onFailure, so the button
                                                                    // is restored the same way as after a network
                                                                    // failure.
                                                                    onFailure(call, new IOException(e));
                                                                }


                                                            }
                                                        });
                                                    }
                                                });

                                            }
                                        });

                                        // This hazf is the row's delete icon, a different variable
                                        // from the edit dialog's hazf checkbox in the other
                                        // handler's scope.
                                        ImageView hazf=(ImageView)mView.findViewById(R.id.hazfmoshtari);
                                        hazf.setVisibility(View.VISIBLE);
                                        hazf.setOnClickListener(new View.OnClickListener() {
                                            @Override
                                            public void onClick(View view) {
                                                try{
                                                    // This mView shadows the row's mView: it is the
                                                    // _cvdelete confirmation layout, whose edit button
                                                    // is hidden below so only cancel and remove are
                                                    // offered.
                                                    final View mView = inflater2.inflate(R.layout._cvdelete, null);
                                                    AlertDialog.Builder mBuilder = new AlertDialog.Builder(new ContextThemeWrapper(_BongahActivity.this, R.style.Theme_AppCompat_Light_Dialog_Alert));
                                                    mBuilder.setView(mView);
                                                    final AlertDialog dialog = mBuilder.create();
                                                    dialog.show();

                                                    TextView txt = (TextView) mView.findViewById(R.id.txtremove);
                                                    try {
                                                        txt.setText("کاربر حذف شود؟");
                                                    } catch (Exception e) {
                                                        e.printStackTrace();
                                                    }

                                                    Button cancel = (Button) mView.findViewById(R.id.cancel);
                                                    cancel.setOnClickListener(new View.OnClickListener() {
                                                        @Override
                                                        public void onClick(View view) {
                                                            dialog.cancel();
                                                        }
                                                    });

                                                    Button remove = (Button) mView.findViewById(R.id.remove);
                                                    remove.setOnClickListener(new View.OnClickListener() {
                                                        @Override
                                                        public void onClick(View view) {
                                                            //amale hazf
                                                            try{
                                                                String id="";
                                                                try {
                                                                    // If obj has no "id", an empty moshaver_id is sent.
                                                                    id=obj.getString("id");
                                                                } catch (JSONException e) {
                                                                    e.printStackTrace();
                                                                }
                                                                //getting data from my preferences
                                                                SharedPreferences prefs = getSharedPreferences("login", Context.MODE_PRIVATE);
                                                                // Removal names the user with moshaver_id, where the
                                                                // edit request uses id.
                                                                RequestBody formBody = new FormBody.Builder()
                                                                        .add("mobile0",prefs.getString("mobile",""))
                                                                        .add("code0",prefs.getString("code",""))
                                                                        .add("moshaver_id",id)
                                                                        .build();
                                                                Request request = new Request.Builder()
                                                                        .url("https://property-app.example/api/removeuser")
                                                                        .post(formBody)
                                                                        .build();
                                                                // Unlike edit, removal gives no feedback on a non-ok
                                                                // status or a parse error. Both are swallowed, and
                                                                // the list reloads only on "ok".
                                                                client.newCall(request).enqueue(new Callback() {
                                                                    @Override
                                                                    public void onFailure(Call call, IOException e) {
                                                                        alert("مشکلی رخ داده مجدد سعی کنید");
                                                                    }

                                                                    @Override
                                                                    public void onResponse(Call call, final Response response) throws IOException {
                                                                        try{
                                                                            final String myResponse = response.body().string();
                                                                            final JSONObject data = new JSONObject(myResponse);

                                                                            Handler handler= new Handler(Looper.getMainLooper());

                                                                            handler.postDelayed(new Runnable() {
                                                                                @Override
                                                                                public void run() {
                                                                                    try{
                                                                                        if (data.getString("status").equals("ok")) {
                                                                                            loaduserha();
                                                                                        }
                                                                                    }catch (Exception e){

                                                                                    }
                                                                                }
                                                                            },50);
                                                                        }catch (Exception e){

                                                                        }
                                                                    }
                                                                });
                                                            }catch (Exception e){
                                                            }


                                                            try {
                                                                // The confirmation closes right after the request is
                                                                // queued, without waiting for the response.
                                                                dialog.cancel();
                                                            } catch (Exception e) {
                                                                e.printStackTrace();
                                                            }
                                                        }
                                                    });

                                                    Button edit = (Button) mView.findViewById(R.id.edit);
                                                    edit.setVisibility(View.GONE);
                                                }catch (Exception e){
                                                    e.printStackTrace();
                                                }
                                            }
                                        });


                                        // Rows are appended in the order of the server's data
                                        // array.
                                        llusers.addView(mView);
                                    }
                                }
                            }catch (Exception e){

                            }
                        }
                    },50);
                }catch (Exception e){

                }
            }
        });
    }

    /**
     * Opens an empty _cvadduser form for a new user; the View parameter gives it the signature of
     * a layout onClick handler. dasresiha gets only the faal word and one role word, because the
     * file-permission checkboxes in the same layout are not read here. Success closes the dialog
     * and reloads the list through loaduserha.
     */
    public void addmoshaver(View view) {
        LayoutInflater inflater2 = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        final View cv = inflater2.inflate(R.layout._cvadduser, null);
        AlertDialog.Builder builder = new AlertDialog.Builder(new ContextThemeWrapper(this, R.style.Theme_AppCompat_Light_Dialog_Alert));
        builder.setView(cv);
        final AlertDialog dialog = builder.create();
        dialog.show();

        final Button btnsabt = (Button) cv.findViewById(R.id.sabtmoshaver);
        btnsabt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String dasresiha = "";
                // Controls are looked up at click time from cv, so the values read are the ones
                // the user set in this dialog.
                CheckBox chboxfaal = (CheckBox) cv.findViewById(R.id.faal);
                if (chboxfaal.isChecked()) {
                    dasresiha = dasresiha + " فعال ";
                }

                RadioButton rdmoshaver = (RadioButton) cv.findViewById(R.id.rdmoshaver);
                RadioButton rdmodir = (RadioButton) cv.findViewById(R.id.rdmodir);

                if (rdmoshaver.isChecked()) {
                    dasresiha = dasresiha + " مشاور ";
                } else if (rdmodir.isChecked()) {
                    dasresiha = dasresiha + " مدیر ";
                }


                EditText txtuser = (EditText) cv.findViewById(R.id.username);
                EditText txtpass = (EditText) cv.findViewById(R.id.pass);
                EditText txtnamefamily = (EditText) cv.findViewById(R.id.name1);
                EditText txtmob = (EditText) cv.findViewById(R.id.mobile);
                EditText txttell = (EditText) cv.findViewById(R.id.tell);


                // Same rule as the edit form: only username and password must be non-empty, and
                // the first empty one stops the submit.
                if (txtuser.getText().toString().length() == 0) {
                    txtuser.setError("نام کاربری را وارد کنید");
                    return;
                }
                if (txtpass.getText().toString().length() == 0) {
                    txtpass.setError("رمز  را وارد کنید");
                    return;
                }


                btnsabt.setText("در حال ثبت....");
                btnsabt.setEnabled(false);
                //getting data from my preferences
                SharedPreferences prefs = getSharedPreferences("login", Context.MODE_PRIVATE);
                // Sends the same fields as the edit request but without an id, posted to adduser.
                RequestBody formBody = new FormBody.Builder()
                        .add("mobile0", prefs.getString("mobile", ""))
                        .add("code0", prefs.getString("code", ""))
                        .add("namefamily", txtnamefamily.getText().toString())
                        .add("mobile", txtmob.getText().toString())
                        .add("tell", txttell.getText().toString())
                        .add("username", txtuser.getText().toString())
                        .add("password", txtpass.getText().toString())
                        .add("dasresiha", dasresiha)
                        .build();

                Request request = new Request.Builder()
                        .url("https://property-app.example/api/adduser")
                        .post(formBody)
                        .build();
                client.newCall(request).enqueue(new Callback() {
                    @Override
                    public void onFailure(Call call, IOException e) {
                        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                alert("مشکلی رخ داده مجدد سعی کنید");
                                btnsabt.setText("ثبت");
                                btnsabt.setEnabled(true);
                            }
                        }, 50);
                    }

                    @Override
                    public void onResponse(Call call, final Response response) throws IOException {
                        try {
                            final String myResponse = response.body().string();


                            Handler handler = new Handler(Looper.getMainLooper());

                            handler.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    try {
                                        // Unlike loaduserha, the body is parsed inside the
                                        // main-thread runnable, so a malformed body lands in the
                                        // catch below and restores the button there.
                                        JSONObject data = new JSONObject(myResponse);
                                        if (data.getString("status").equals("ok")) {

                                            dialog.cancel();
                                            loaduserha();
                                        } else {
                                            alert(data.getString("msg"));
                                            btnsabt.setText("ثبت");
                                            btnsabt.setEnabled(true);
                                        }
                                    } catch (Exception e) {
                                        alert("مشکلی رخ داده مجدد سعی کنید");
                                        btnsabt.setText("ثبت");
                                        btnsabt.setEnabled(true);
                                    }
                                }
                            }, 50);


                        } catch (Exception e) {
                            // Only a failure while reading the body reaches here, and it is
                            // handled like a network failure.
                            onFailure(call, new IOException(e));
                        }
                    }
                });
            }
        });
    }
    /**
     * True from onServiceConnected until onServiceDisconnected or onStop.
     */
    boolean mBound = false;
    server mService;
    /**
     * Links the service bind to data loading. Each connect replaces client and calls loaduserha,
     * and onStart rebinds on every start, so the list refreshes each time the activity returns to
     * the foreground.
     */
    private ServiceConnection connection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName className,
                                       IBinder service) {
            // Bound to the server service, cast the IBinder and get the service instance
            server.LocalBinder binder = (server.LocalBinder) service;
            mService = binder.getService();
            mBound = true;
            client = mService.getServer();//pass okhttp from server class to current activity

            loaduserha();//load users when bind service
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            // Called only when the service connection is lost unexpectedly; client keeps its last
            // reference.
            mBound = false;
        }
    };
    @Override
    public void onStop() {
        // Unbinding here pairs with the bind in onStart, so each start/stop cycle holds exactly
        // one binding.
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
        // BIND_AUTO_CREATE creates the service if it is not running; the binder arrives
        // asynchronously in connection.
        bindService(intent, connection, Context.BIND_AUTO_CREATE);
    }

    /**
     * Shows message as a long toast, posted to the main looper after 50 ms and built on the
     * application context, so any thread may call it and it does not depend on an open dialog.
     */
    public void alert(final String message){
        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(getApplicationContext(), message, Toast.LENGTH_LONG).show();
            }
        }, 50);
    }

    //-----menu------
    private DrawerLayout mDrawerLayout;
    /**
     * The drawer's menu view; its item taps are handled by the listener set in onCreate.
     */
    NavigationView navigationView;
}
