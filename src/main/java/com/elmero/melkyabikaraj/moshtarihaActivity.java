/*
 * Lists the user's customers from the remote API once the activity is bound to the local service
 * that supplies the shared OkHttpClient, and lets the user open, edit or delete each one. onStart
 * binds, the connection callback stores the client, clears the cached customer store and calls
 * loadmoshtariha, and onStop unbinds again, so every return to the screen reloads the list. Both
 * network methods choose the endpoint and credentials from helper.adminOrMoshaver(), send a form
 * POST, parse the JSON on the OkHttp thread and post all view work to the main looper. Confirming
 * a delete calls removemoshtariha, whose success path calls loadmoshtariha again to rebuild the
 * whole list.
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
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.view.ContextThemeWrapper;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class moshtarihaActivity extends AppCompatActivity {
    /**
     * Set from the binder in onServiceConnected; client is taken from it there and is null until
     * that callback runs, so neither network method can run before the binding completes.
     */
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
            // Empties the moshtaridata store that the edit button fills with a row's JSON and an
            // edit flag, so values from an earlier edit are gone before the list is shown again.
            SharedPreferences s=getSharedPreferences("moshtaridata",MODE_PRIVATE);
            s.edit().clear().commit();
            // Loading waits for this callback because the request needs client.
            loadmoshtariha();
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            mBound=false;

        }
    };

    /**
     * Assigned at the start of each loadmoshtariha call and reused by the row and delete-dialog
     * inflations inside the callbacks.
     */
    LayoutInflater inflater;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_moshtariha);
    }
    /**
     * Click handler that opens addmoshtariActivity without writing to moshtaridata, unlike the
     * row's edit icon, which stores the row first.
     */
    public void addmoshtari(View view){
        Intent intent=new Intent(this,addmoshtariActivity.class);
        startActivity(intent);
    }

    @Override
    protected void onResume() {
        super.onResume();

    }
    /**
     * Fetches the customer list and rebuilds the listmoshtari layout from it. Admin sends mobile
     * and code from the login store to loadmoshtari, moshaver sends username, password and token
     * from loginUser to loadmoshtariM, and any other role keeps the empty form and the
     * loadmoshtari URL.
     */
    public void loadmoshtariha() {
        inflater = (LayoutInflater) this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        FormBody formBody=null;
        String url="";
        helper h=new helper(getApplicationContext());

        formBody = new FormBody.Builder()
                .build();
        url="https://realty-api.example/api/loadmoshtari";
        if (h.adminOrMoshaver().equals("admin")) {
            SharedPreferences s = getSharedPreferences("login", MODE_PRIVATE);
            formBody = new FormBody.Builder()
                    .add("mobile", s.getString("mobile","")).add("code", s.getString("code","")).build();
        } else if (h.adminOrMoshaver().equals("moshaver")) {
            SharedPreferences s = getSharedPreferences("loginUser", MODE_PRIVATE);
            formBody = new FormBody.Builder()
                    .add("username", s.getString("username","")).add("password", s.getString("password","")).add("token", s.getString("token","")).build();
            url="https://realty-api.example/api/loadmoshtariM";
        }

        Request request=new Request.Builder().url(url).post(formBody).build();
        // enqueue runs these callbacks on an OkHttp worker thread, which is why every view change
        // below is posted to the main looper.
        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                // alert does its own posting to the main looper, so it can be called from this
                // worker thread.
                alert("مشکلی رخ داده مجدد سعی کنید");
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                try {
                    // A missing body or text that is not JSON throws here and is passed on through
                    // onFailure by the outer catch.
                    String res=response.body().string();
                    JSONObject data=new JSONObject(res);
                    // The runnable captures the parsed data; the 50 ms delay only defers the work
                    // on the main thread.
                    new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                // Any JSON error in this block is swallowed by the empty catch
                                // below: before removeAllViews the old rows stay, during the loop
                                // the rows built so far remain.
                                if(data.getString("status").equals("ok")){
                                    JSONArray jsonArray=data.getJSONArray("data");
                                    LinearLayout l=(LinearLayout)findViewById(R.id.listmoshtari);
                                    // Clearing first makes a reload replace the rows instead of
                                    // appending to them.
                                    l.removeAllViews();
                                    for(int i=0;i<jsonArray.length();i++){
                                        // obj is final so each row's click listeners keep that
                                        // row's own data.
                                        final JSONObject obj=jsonArray.getJSONObject(i);
                                        // Inflated with no parent and attached by addView at the
                                        // end of the iteration.
                                        final View item=inflater.inflate(R.layout.cv_moshtari,null);
                                        TextView txtname=(TextView)item.findViewById(R.id.moshtariname);
                                        // Shows the name followed by the mobile in parentheses,
                                        // e.g. "X" and "0912" give X(0912).
                                        txtname.setText(obj.getString("namefamily_moshtari")+"("+obj.getString("mobile_moshtari")+")");
                                        txtname.setEllipsize(TextUtils.TruncateAt.MARQUEE);
                                        // Marquee scrolling only runs while the TextView is
                                        // selected.
                                        txtname.setSelected(true);

                                        txtname.setOnClickListener(new View.OnClickListener() {
                                            @Override
                                            public void onClick(View view) {
                                                Intent intent=new Intent(moshtarihaActivity.this, moshtarifilesActivity.class);
                                                try {
                                                    SharedPreferences s=getSharedPreferences("moshtarifiles",MODE_PRIVATE);
                                                    // commit writes synchronously, so the id is stored
                                                    // before the next activity starts; if the row has no
                                                    // id the exception is printed and
                                                    // moshtarifilesActivity still starts with whatever
                                                    // id was stored earlier.
                                                    s.edit().putString("idmoshtari",obj.getString("id")).commit();
                                                } catch (JSONException e) {
                                                    e.printStackTrace();
                                                }
                                                startActivity(intent);
                                            }
                                        });

                                        ImageView edit,remove;
                                        edit=(ImageView)item.findViewById(R.id.editmoshtari);
                                        remove=(ImageView)item.findViewById(R.id.hazfmoshtari);
                                        remove.setOnClickListener(new View.OnClickListener() {
                                            @Override
                                            public void onClick(View view) {
                                                try {
                                                    // Each tap builds a fresh confirmation dialog from
                                                    // _cvdelete.
                                                    final View dialogview=inflater.inflate(R.layout._cvdelete,null);
                                                    AlertDialog.Builder builder=new AlertDialog.Builder(new ContextThemeWrapper(moshtarihaActivity.this, R.style.Theme_AppCompat_Light_Dialog_Alert));
                                                    builder.setView(dialogview);

                                                    final AlertDialog dialog=builder.create();
                                                    dialog.show();
                                                    TextView txtremove=(TextView)dialogview.findViewById(R.id.txtremove);
                                                    try {
                                                        txtremove.setText("مشتری حذف شود؟");
                                                    }catch (Exception e){
                                                        e.printStackTrace();
                                                    }
                                                    Button cancel = (Button)dialogview.findViewById(R.id.cancel);
                                                    cancel.setOnClickListener(new View.OnClickListener() {
                                                        @Override
                                                        public void onClick(View view) {
                                                            dialog.cancel();
                                                        }
                                                    });
                                                    // This Button hides the row's remove ImageView of
                                                    // the same name inside this listener.
                                                    Button remove=(Button)dialogview.findViewById(R.id.remove);
                                                    remove.setOnClickListener(new View.OnClickListener() {
                                                        @Override
                                                        public void onClick(View view) {
                                                            try {
                                                                // If the row has no id, getString throws before
                                                                // dialog.cancel, so the exception is printed and the
                                                                // dialog stays open.
                                                                removemoshtariha(obj.getString("id"));
                                                                dialog.cancel();
                                                            } catch (Exception e) {
                                                                e.printStackTrace();
                                                            }
                                                        }
                                                    });
                                                    Button edit =(Button)dialogview.findViewById(R.id.edit);
                                                    // The dialog layout has an edit button that this
                                                    // delete confirmation does not use.
                                                    edit.setVisibility(View.GONE);
                                                }catch (Exception e){
                                                    e.printStackTrace();
                                                }
                                            }
                                        });

                                        edit.setOnClickListener(new View.OnClickListener() {
                                            @Override
                                            public void onClick(View view) {
                                                Intent intent=new Intent(moshtarihaActivity.this,addmoshtariActivity.class);
                                                try {
                                                    SharedPreferences s = getSharedPreferences("moshtaridata", MODE_PRIVATE);
                                                    // The row JSON and the edit=yes flag are committed
                                                    // separately, both before addmoshtariActivity
                                                    // starts.
                                                    s.edit().putString("data", obj.toString()).commit();
                                                    s.edit().putString("edit", "yes").commit();
                                                } catch (Exception e) {
                                                    e.printStackTrace();
                                                }
                                                startActivity(intent);
                                            }
                                        });
                                        // Edit/remove are only shown for the owner's records (or for the privileged ids 30 and 47)
                                        if(h.adminOrMoshaver().equals("admin")) {
                                            // Admins compare idamlaki from the login store with
                                            // the row's idamlak_moshtari; every other role is
                                            // matched by the loginUser id against
                                            // idmoshaver_moshtari. The code only ever sets these
                                            // icons VISIBLE, so rows that fail the check keep the
                                            // visibility given by cv_moshtari.
                                            if (getSharedPreferences("login", Context.MODE_PRIVATE).getString("idamlaki", "").equals(obj.getString("idamlak_moshtari")) || getSharedPreferences("login", Context.MODE_PRIVATE).getString("idamlaki", "").equals("30") || getSharedPreferences("login", Context.MODE_PRIVATE).getString("idamlaki", "").equals("47")) {
                                                edit.setVisibility(View.VISIBLE);
                                                remove.setVisibility(View.VISIBLE);
                                            }
                                        }else if(getSharedPreferences("loginUser",MODE_PRIVATE).getString("id","").equals(obj.getString("idmoshaver_moshtari"))){
                                            edit.setVisibility(View.VISIBLE);
                                            remove.setVisibility(View.VISIBLE);
                                        }

                                        l.addView(item);
                                    }
                                }else {
                                    // Posts again with another 50 ms delay, then replaces the rows
                                    // with one TextView holding the server's msg; if msg is
                                    // missing the TextView stays empty.
                                    new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                                        @Override
                                        public void run() {
                                            LinearLayout l=(LinearLayout)findViewById(R.id.listmoshtari);
                                            l.removeAllViews();
                                            TextView txt=new TextView(moshtarihaActivity.this);
                                            try {
                                                txt.setText(data.getString("msg"));
                                            } catch (JSONException e) {
                                                e.printStackTrace();
                                            }
                                            l.addView(txt);
                                        }
                                    },50);
                                }
                            }catch (Exception e){

                            }
                        }
                    },50);
                }catch (Exception e){
                    // Wraps parse errors so they take the same toast path as network errors.
                    onFailure(call, new IOException(e));
                }
            }
        });
    }


    /**
     * Asks the server to delete one customer. Admin sends mobile, code and the id as idmoshtari to
     * removemoshtari; moshaver sends username, password, token and the id under the key idfile to
     * removemoshtariM; any other role sends the empty form to removemoshtari.
     */
    public void removemoshtariha(String id){
        FormBody formBody=null;
        helper h=new helper(getApplicationContext());
        String url="";
        formBody = new FormBody.Builder()
                .build();
        url="https://realty-api.example/api/removemoshtari";
        if (h.adminOrMoshaver().equals("admin")) {
            SharedPreferences s = getSharedPreferences("login", MODE_PRIVATE);
            formBody = new FormBody.Builder()
                    .add("mobile", s.getString("mobile","")).add("code", s.getString("code","")).add("idmoshtari",id).build();
        } else if (h.adminOrMoshaver().equals("moshaver")) {
            SharedPreferences s = getSharedPreferences("loginUser", MODE_PRIVATE);
            formBody = new FormBody.Builder()
                    .add("username", s.getString("username","")).add("password", s.getString("password","")).add("token", s.getString("token","")).add("idfile",id).build();
            url="https://realty-api.example/api/removemoshtariM";
        }

        Request request=new Request.Builder().url(url).post(formBody).build();
        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                alert("مشکلی رخ داده مجدد سعی کنید");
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
                                if (data.getString("status").equals("ok")) {
                                   // Only an "ok" status refreshes the list. Any other status or a
                                   // network error leaves the rows unchanged and says so; a bad
                                   // body leaves them with no message.
                                   loadmoshtariha();
                                } else {
                                    alert(data.getString("msg"));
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

    @Override
    public void onStop() {
        super.onStop();
        // Pairs with bindService in onStart; the next onStart reconnects, and the connection
        // callback then reloads the list.
        unbindService(connection);
        mBound=false;
    }

    @Override
    public void onStart() {
        super.onStart();
        Intent intent=new Intent(this,server.class);
        bindService(intent,connection, Context.BIND_AUTO_CREATE);
    }

    /**
     * Can be called from any thread: the toast is always shown through the main looper after 50
     * ms.
     */
    public void alert(final String message){
        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(moshtarihaActivity.this, message, Toast.LENGTH_LONG).show();
            }
        },50);
    }
}
