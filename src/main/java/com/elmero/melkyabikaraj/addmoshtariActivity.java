/*
 * Collects one record from a form of range fields, checkboxes, radio choices and a two-step
 * location picker, then posts it with OkHttp to an endpoint chosen by the signed-in role. Activity
 * fields hold the shared state. noefile and noemelk make up the "noefile - noemelk" string, which
 * is shown in noezoonkanname and sent as noedarkhast, while jahat and mogheyat hold the chosen
 * radio labels. onCreate has to run its steps in a fixed order: the default checkbox grid, the
 * price watchers, the kind radios, the location lists, restoring a saved record, then the two
 * radio cards and the mobile lookup watcher. The OkHttp client comes from the bound server
 * service, so find and addmoshtari2 need the binding made in onStart to have connected first. When
 * SharedPreferences "moshtaridata" holds a saved record, the form is filled from it, and if an
 * edit flag is also set the submit button resends it with the saved id.
 */
package com.elmero.melkyabikaraj;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.Point;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.gridlayout.widget.GridLayout;

import com.github.clans.fab.FloatingActionMenu;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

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
 * Every widget listener below runs on the main thread and shares the selection fields, so each one
 * that changes noefile or noemelk rewrites the summary label from both right after.
 */
public class addmoshtariActivity extends AppCompatActivity {
    /**
     * Null until onServiceConnected copies the service's client. The network calls in find and
     * addmoshtari2 dereference it directly.
     */
    OkHttpClient client;
    /**
     * System inflater set at the start of onCreate, before showkharid runs. Each card builder
     * inflates the cvnoemelkkharid layout through it.
     */
    LayoutInflater inflater2;
    server mService;
    /**
     * Ticked property-type labels, each followed by one space. For example, ticking A then B gives
     * "A B ". Each change of the kind radio clears it.
     */
    String noemelk="";
    /**
     * Label text of the checked side radio, or "" when none is chosen. The text "null" and the
     * catch-all label are turned into "" before sending.
     */
    String jahat="";
    /**
     * Label text of the checked position radio, with the same "" convention and normalization as
     * jahat.
     */
    String mogheyat="";
    /**
     * Current kind label. It starts as the first kind so that it matches the grid that showkharid
     * builds in onCreate.
     */
    String noefile="فروش";
    /**
     * 0 for a new record. The restore step sets it from the saved JSON's id so that a resubmit
     * carries the existing id.
     */
    int idmoshtari=0;
    /**
     * The city field's one watcher; each edit of the province field replaces it.
     */
    TextWatcher shahrwatcher;


    /**
     * True between onServiceConnected and either onServiceDisconnected or onStop.
     */
    boolean mBound = false;
    /**
     * Receives the server service's binder after the bindService call in onStart.
     */
    private ServiceConnection connection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName className,
                                       IBinder service) {
            // Bound to the server service, cast the IBinder and get its instance
            server.LocalBinder binder = (server.LocalBinder) service;
            mService = binder.getService();
            mBound = true;
            // The activity uses the service's OkHttpClient rather than building its own, so client
            // stays null until this line runs.
            client=mService.getServer();
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            // Only the flag is cleared here; mService and client keep their last values.
            mBound = false;
        }
    };
    /**
     * Shows a long toast from any thread by posting it to the main looper with a 50 ms delay. The
     * OkHttp callbacks call it from background threads.
     */
    public void alert(final String title) {
        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
            @Override
            public void run() {
                try {
                    Toast.makeText(getApplicationContext(), title, Toast.LENGTH_LONG).show();
                } catch (Exception ex) {
                    // A toast failure is only logged, so the caller's flow carries on.
                    ex.printStackTrace();
                }
            }
        }, 50);
    }
    /**
     * Replaces the contents of containerformha2 with a card of nine property-type checkboxes for
     * the first kind. Callers in this class pass null, which works because the parameter is never
     * read.
     */
    public void showkharid(View view){
        final LinearLayout ll=findViewById(R.id.containerformha2);
        // Clearing first keeps a single grid on screen. The removed boxes are not unchecked, so
        // their listeners do not fire and resetting noemelk is left to the caller.
        ll.removeAllViews();
        // Inflated without a parent, so the root's XML layout attributes are not applied and
        // ll.addView gives it default params.
        final View v=inflater2.inflate(R.layout.cvnoemelkkharid,null);
        TextView t=v.findViewById(R.id.cvtitle);
        t.setText("نوع ملک");
        t.setGravity(Gravity.RIGHT);

        GridLayout rg=new GridLayout(getApplicationContext());
        // Three columns, so the nine boxes fill three full rows in list order.
        rg.setColumnCount(3);
        rg.setAlignmentMode(GridLayout.ALIGN_BOUNDS);

//region //set width
        Display display = getWindowManager().getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        // Screen width in pixels from the default display; each box width below is derived from
        // it.
        final int width = size.x;
//        endregion
        final List<String> list = new ArrayList<String>();
        list.add("آپارتمان");
        list.add("ویلا");
        list.add("حیاط دار");
        list.add("زمین");
        list.add("دفترکار");
        list.add("مغازه");
        list.add("مستغلات");
        list.add("کلنگی");
        list.add("انبار");


        List<CheckBox> listItem=new ArrayList<>();

        for (int i = 0; i < list.size(); i++) {
            final CheckBox rb = new CheckBox(getApplicationContext());
            int[][] states = new int[][] {
                    new int[] { Color.parseColor("#FF1A237E") }
            };

            int[] colors = new int[] {
                    Color.parseColor("#FF1A237E"),
            };

            ColorStateList myList = new ColorStateList(states, colors);

            // setButtonTintList exists only from API 21, so older devices keep the default box
            // color.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                rb.setButtonTintList(myList);
            }                rb.setTextColor(Color.BLACK);
            // Each box asks for a quarter of the screen width with 3 px margins on every side; for
            // example, 1080 px gives 270 px per box.
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                    width / 4,
                    ViewGroup.LayoutParams.WRAP_CONTENT);
            params.weight=1;
            params.setMargins(3,3,3,3);
            rb.setLayoutParams(params);


            rb.setText(list.get(i));
            listItem.add(rb);
            // Keeps noemelk in step with the ticks. Checking appends the label plus a space, and
            // unchecking removes that label plus its space. For example, ticking A then B gives "A
            // B ", and unticking A then leaves "B ".
            rb.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                    if(b){
                        //append value
                        noemelk=noemelk+rb.getText().toString()+" ";
                        ((TextView)findViewById(R.id.noezoonkanname)).setText(noefile+" - "+noemelk);
                    }else{
                        //removevalue
                        noemelk=noemelk.replace(rb.getText().toString()+" ","");
                        ((TextView)findViewById(R.id.noezoonkanname)).setText(noefile+" - "+noemelk);
                    }
                }
            });

            // Boxes go into the grid in list order, filling each row from the start.
            rg.addView(rb);
        }
        ((LinearLayout)v.findViewById(R.id.cvll)).addView(rg);
        ll.addView(v);
    }
    /**
     * Same card as showkharid, built for the second kind with seven labels. Its listeners write
     * the same noemelk field and summary label.
     */
    public void showejare(View view){
        final LinearLayout ll=findViewById(R.id.containerformha2);
        ll.removeAllViews();
        final View v=inflater2.inflate(R.layout.cvnoemelkkharid,null);
        TextView t=v.findViewById(R.id.cvtitle);
        t.setText("نوع ملک");
        t.setGravity(Gravity.RIGHT);

        GridLayout rg=new GridLayout(getApplicationContext());
        rg.setColumnCount(3);
        rg.setAlignmentMode(GridLayout.ALIGN_BOUNDS);

//region //set width
        Display display = getWindowManager().getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        final int width = size.x;
//        endregion
        final List<String> list = new ArrayList<String>();
        list.add("آپارتمان");
        list.add("ویلا");
        list.add("حیاط دار");
        list.add("دفترکار");
        list.add("مغازه");
        list.add("مستغلات");
        list.add("انبار");
        List<CheckBox> listItem=new ArrayList<>();

        for (int i = 0; i < list.size(); i++) {
            final CheckBox rb = new CheckBox(getApplicationContext());
            int[][] states = new int[][] {
                    new int[] { Color.parseColor("#FF1A237E") }
            };

            int[] colors = new int[] {
                    Color.parseColor("#FF1A237E"),
            };

            ColorStateList myList = new ColorStateList(states, colors);

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                rb.setButtonTintList(myList);
            }
            rb.setTextColor(Color.BLACK);

            // Quarter width again, so seven boxes in three columns leave the third row holding a
            // single box.
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                    width / 4,
                    ViewGroup.LayoutParams.WRAP_CONTENT);
            params.weight=1;
            params.setMargins(3,3,3,3);
            rb.setLayoutParams(params);


            rb.setText(list.get(i));
            listItem.add(rb);
            rb.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                    if(b){
                        //append value
                        noemelk=noemelk+rb.getText().toString()+" ";
                        ((TextView)findViewById(R.id.noezoonkanname)).setText(noefile+" - "+noemelk);
                    }else{
                        //removevalue
                        noemelk=noemelk.replace(rb.getText().toString()+" ","");
                        ((TextView)findViewById(R.id.noezoonkanname)).setText(noefile+" - "+noemelk);
                    }
                }
            });

            rg.addView(rb);
        }
        ((LinearLayout)v.findViewById(R.id.cvll)).addView(rg);
        ll.addView(v);
    }
    /**
     * Builds the third kind's card with two labels in a two-column grid, so both boxes sit on one
     * row.
     */
    public void mosharekat(View view){
        final LinearLayout ll=findViewById(R.id.containerformha2);
        ll.removeAllViews();
        final View v=inflater2.inflate(R.layout.cvnoemelkkharid,null);
        TextView t=v.findViewById(R.id.cvtitle);
        t.setText("نوع ملک");
        t.setGravity(Gravity.RIGHT);

        GridLayout rg=new GridLayout(getApplicationContext());
        rg.setColumnCount(2);
        rg.setAlignmentMode(GridLayout.ALIGN_BOUNDS);

//region //set width
        Display display = getWindowManager().getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        final int width = size.x;
//        endregion
        final List<String> list = new ArrayList<String>();
        list.add("زمین");
        list.add("کلنگی");


        List<CheckBox> listItem=new ArrayList<>();

        for (int i = 0; i < list.size(); i++) {
            final CheckBox rb = new CheckBox(getApplicationContext());
            int[][] states = new int[][] {
                    new int[] { Color.parseColor("#FF1A237E") }
            };

            int[] colors = new int[] {
                    Color.parseColor("#FF1A237E"),
            };

            ColorStateList myList = new ColorStateList(states, colors);

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                rb.setButtonTintList(myList);
            }            rb.setTextColor(Color.BLACK);

            // A third of the screen width per box, for example 360 px on a 1080 px display, since
            // only two boxes share the row.
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                    width / 3,
                    ViewGroup.LayoutParams.WRAP_CONTENT);
            params.weight=1;
            params.setMargins(3,3,3,3);
            rb.setLayoutParams(params);


            rb.setText(list.get(i));
            listItem.add(rb);
            rb.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                    if(b){
                        //append value
                        noemelk=noemelk+rb.getText().toString()+" ";
                        ((TextView)findViewById(R.id.noezoonkanname)).setText(noefile+" - "+noemelk);
                    }else{
                        //removevalue
                        noemelk=noemelk.replace(rb.getText().toString()+" ","");
                        ((TextView)findViewById(R.id.noezoonkanname)).setText(noefile+" - "+noemelk);
                    }
                }
            });

            rg.addView(rb);
        }
        ((LinearLayout)v.findViewById(R.id.cvll)).addView(rg);
        ll.addView(v);
    }
    /**
     * Fourth kind's card: four labels in three columns, so the last label starts a second row.
     */
    public void pishforosh(View view){
        final LinearLayout ll=findViewById(R.id.containerformha2);
        ll.removeAllViews();
        final View v=inflater2.inflate(R.layout.cvnoemelkkharid,null);
        TextView t=v.findViewById(R.id.cvtitle);
        t.setText("نوع ملک");
        t.setGravity(Gravity.RIGHT);

        GridLayout rg=new GridLayout(getApplicationContext());
        rg.setColumnCount(3);
        rg.setAlignmentMode(GridLayout.ALIGN_BOUNDS);

//region //set width
        Display display = getWindowManager().getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        final int width = size.x;
//        endregion
        final List<String> list = new ArrayList<String>();
        list.add("آپارتمان");
        list.add("ویلا");
        list.add("دفترکار");
        list.add("مغازه");



        List<CheckBox> listItem=new ArrayList<>();

        for (int i = 0; i < list.size(); i++) {
            final CheckBox rb = new CheckBox(getApplicationContext());
            int[][] states = new int[][] {
                    new int[] { Color.parseColor("#FF1A237E") }
            };

            int[] colors = new int[] {
                    Color.parseColor("#FF1A237E"),
            };

            ColorStateList myList = new ColorStateList(states, colors);

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                rb.setButtonTintList(myList);
            }            rb.setTextColor(Color.BLACK);

            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                    width / 4,
                    ViewGroup.LayoutParams.WRAP_CONTENT);
            params.weight=1;
            params.setMargins(3,3,3,3);
            rb.setLayoutParams(params);


            rb.setText(list.get(i));
            listItem.add(rb);
            rb.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                    if(b){
                        //append value
                        noemelk=noemelk+rb.getText().toString()+" ";
                        ((TextView)findViewById(R.id.noezoonkanname)).setText(noefile+" - "+noemelk);
                    }else{
                        //removevalue
                        noemelk=noemelk.replace(rb.getText().toString()+" ","");
                        ((TextView)findViewById(R.id.noezoonkanname)).setText(noefile+" - "+noemelk);
                    }
                }
            });

            rg.addView(rb);
        }
        ((LinearLayout)v.findViewById(R.id.cvll)).addView(rg);
        ll.addView(v);
    }
    /**
     * Appends a position radio card to containerformha without clearing it, so onCreate calls it
     * once; a second call would add a second card. It reads mogheyat to preselect a saved label
     * and writes mogheyat whenever the checked radio changes.
     */
    public void mogheyatemelk(){
        final LinearLayout ll=findViewById(R.id.containerformha);


        final View v=inflater2.inflate(R.layout.cvnoemelkkharid,null);
        TextView t=v.findViewById(R.id.cvtitle);
        t.setText("موقعیت ملک");
        t.setGravity(Gravity.RIGHT);

        GridLayout rg=new GridLayout(getApplicationContext());
        rg.setColumnCount(4);
        rg.setAlignmentMode(GridLayout.ALIGN_BOUNDS);

//region //set width
        Display display = getWindowManager().getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        final int width = size.x;
//        endregion
        final List<String> list = new ArrayList<String>();

        list.add("شمالی");
        list.add("جنوبی");
        list.add("شرقی");
        list.add("غربی");

        // The fifth, catch-all label. The restore step and addmoshtari2 turn it into "" before it
        // is used or sent.
        list.add("همه");




        // A single vertical RadioGroup gives single selection; the grid around it holds only this
        // group.
        RadioGroup radioGroup = new RadioGroup(this);
        radioGroup.setOrientation(RadioGroup.VERTICAL);
        radioGroup.removeAllViews();


        for (int i = 0; i < list.size(); i++) {
            final RadioButton rb = new RadioButton(getApplicationContext());
            int[][] states = new int[][] {
                    new int[] { Color.parseColor("#FF1A237E") }
            };

            int[] colors = new int[] {
                    Color.parseColor("#FF1A237E"),
            };
            ColorStateList myList = new ColorStateList(states, colors);

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                rb.setButtonTintList(myList);
            }
            rb.setTextColor(Color.BLACK);

            // A fifth of the width per radio for the five labels, with weight 1 and 3 px margins
            // as in the checkbox cards.
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                    width / 5,
                    ViewGroup.LayoutParams.WRAP_CONTENT);
            params.weight=1;
            params.setMargins(3,3,3,3);
            rb.setLayoutParams(params);
            rb.setTextSize(12);
            rb.setText(list.get(i));
            radioGroup.addView(rb);
            // Restores a saved choice. The click is posted 200 ms later so that it runs after this
            // method has attached the group listener below, which then copies the label back into
            // mogheyat.
            if(mogheyat.equals(list.get(i))){
                    new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            // A failure of the delayed click is ignored and leaves the group
                            // unchecked.
                            try{rb.performClick();}catch (Exception ex){}
                        }
                    }, 200);
            }
        }
        rg.addView(radioGroup);

        ((LinearLayout)v.findViewById(R.id.cvll)).addView(rg);
        ll.addView(v);

        // Attached after the buttons are added, so building the group does not report a change.
        radioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                // find which radio button is selected
                RadioButton radioButton=(RadioButton) group.findViewById(group.getCheckedRadioButtonId());
                // RadioGroup gives generated ids to children that have none as they are added,
                // which lets getCheckedRadioButtonId find this button.
                mogheyat=radioButton.getText().toString();
            }

        });
    }
    /**
     * Same structure as mogheyatemelk but for side, with six labels that include a middle one and
     * the catch-all. It reads and writes jahat and is also called once from onCreate.
     */
    public void jahatevahed(){

        final LinearLayout ll=findViewById(R.id.containerformha);

        final View v=inflater2.inflate(R.layout.cvnoemelkkharid,null);
        TextView t=v.findViewById(R.id.cvtitle);
        t.setText("جهت واحد");
        t.setGravity(Gravity.RIGHT);

        GridLayout rg=new GridLayout(getApplicationContext());
        rg.setColumnCount(3);
        rg.setAlignmentMode(GridLayout.ALIGN_BOUNDS);

//region //set width
        Display display = getWindowManager().getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        final int width = size.x;
//        endregion

        final List<String> list = new ArrayList<String>();
        list.add("شمالی");
        list.add("جنوبی");
        list.add("شرقی");
        list.add("غربی");
        list.add("میانی");
        list.add("همه");

        RadioGroup radioGroup = new RadioGroup(this);
        radioGroup.setOrientation(RadioGroup.VERTICAL);
        radioGroup.removeAllViews();


        for (int i = 0; i < list.size(); i++) {
            final RadioButton rb = new RadioButton(getApplicationContext());
            int[][] states = new int[][] {
                    new int[] { Color.parseColor("#FF1A237E") }
            };

            int[] colors = new int[] {
                    Color.parseColor("#FF1A237E"),
            };

            ColorStateList myList = new ColorStateList(states, colors);

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                rb.setButtonTintList(myList);
            }            rb.setTextSize(12);
            rb.setTextColor(Color.BLACK);
            // A quarter of the width per radio. The six buttons stack vertically in the group, so
            // the width only sets each row's size.
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                    width / 4,
                    ViewGroup.LayoutParams.WRAP_CONTENT);
            params.weight=1;
            params.setMargins(3,3,3,3);
            rb.setLayoutParams(params);


            rb.setText(list.get(i));
            radioGroup.addView(rb);
            // Same delayed preselection as in mogheyatemelk, matching jahat against the exact
            // label text.
            if(jahat.equals(list.get(i))){
                new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        try{rb.performClick();}catch (Exception ex){}
                    }
                }, 200);
            }
        }
        rg.addView(radioGroup);

        ((LinearLayout)v.findViewById(R.id.cvll)).addView(rg);
        ll.addView(v);

        radioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                // find which radio button is selected
                RadioButton radioButton=(RadioButton) group.findViewById(group.getCheckedRadioButtonId());
                // Stores the label text rather than an index, so a saved value must equal a label
                // exactly to be preselected later.
                jahat=radioButton.getText().toString();
            }

        });
    }
    /**
     * Wires the form in a required order. The grid and price watchers come first, then the kind
     * radios and the location picker, then restoring a saved record. The side and position cards
     * follow, since they depend on values the restore sets, and the mobile lookup watcher is added
     * last.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_addmoshtari);
        // Must be set before showkharid, which inflates through it.
        inflater2=(LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        // Builds the first kind's grid to match noefile's starting value.
        showkharid(null);

        // This scan runs before the location card is inflated further down, so only leaves under
        // addmoshtarill at this moment are seen and the location card's fields get no price
        // watcher.
        List<View> list= getall_children(findViewById(R.id.addmoshtarill));

        // format every text field as a price while typing
        for(int i=0;i<list.size();i++){
            if(list.get(i) instanceof EditText) {
                final EditText txt1 = ((EditText) list.get(i));

                txt1.addTextChangedListener(new TextWatcher() {

                    @Override
                    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                    }

                    @Override
                    public void onTextChanged(CharSequence s, int start, int before, int count) {

                    }

                    @Override
                    public void afterTextChanged(Editable s) {
                        // The watcher removes itself before calling setText, because setText would
                        // call afterTextChanged again and loop. It adds itself back afterwards.
                        txt1.removeTextChangedListener(this);

                        helper helper = new helper(addmoshtariActivity.this);
                        try {
                            // The field shows whatever helper.toprice returns. A
                            // NumberFormatException from it leaves the typed text as it was.
                            txt1.setText(helper.toprice(txt1.getText().toString()));
                        } catch (NumberFormatException nfe) {
                            nfe.printStackTrace();
                        }

                        txt1.addTextChangedListener(this);
                        // setText puts the cursor at the start, so it is moved to the end for
                        // continued typing.
                        txt1.setSelection(txt1.getText().length());

                    }
                });
            }
        }

        final RadioButton foroshV=((RadioButton)findViewById(R.id.radioforosh));
        final RadioButton ejareV=((RadioButton)findViewById(R.id.radioejare));
        final RadioButton mosharekatV=((RadioButton)findViewById(R.id.radiomosharekat));
        final RadioButton pishforoshV=((RadioButton)findViewById(R.id.radiopishforosh));

        // The four kind radios are kept exclusive by hand: checking one unchecks the other three,
        // and their listeners ignore the false state.
        foroshV.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                if(b){
                    ejareV.setChecked(false);
                    mosharekatV.setChecked(false);
                    pishforoshV.setChecked(false);
                    noefile="فروش";
                    // The grid is rebuilt before noemelk is cleared. The old boxes are discarded
                    // without being unchecked, so the reset on the next line is what empties the
                    // selection.
                    showkharid(null);
                    noemelk="";
                    ((TextView)findViewById(R.id.noezoonkanname)).setText(noefile+" - "+noemelk);
                }
            }
        });
        // Same pattern for the second kind: it unchecks the rest, sets its label, rebuilds the
        // grid and clears noemelk.
        ejareV.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                if(b){
                    foroshV.setChecked(false);
                    mosharekatV.setChecked(false);
                    pishforoshV.setChecked(false);
                    noefile="اجاره";
                    showejare(null);
                    noemelk="";
                    ((TextView)findViewById(R.id.noezoonkanname)).setText(noefile+" - "+noemelk);
                }
            }
        });
        // Same pattern for the third kind, with its two-label grid.
        mosharekatV.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                if(b){
                    foroshV.setChecked(false);
                    ejareV.setChecked(false);
                    pishforoshV.setChecked(false);
                    noefile="مشارکت";
                    mosharekat(null);
                    noemelk="";
                    ((TextView)findViewById(R.id.noezoonkanname)).setText(noefile+" - "+noemelk);
                }
            }
        });
        // Same pattern for the fourth kind, with its four-label grid.
        pishforoshV.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                if(b){
                    foroshV.setChecked(false);
                    ejareV.setChecked(false);
                    mosharekatV.setChecked(false);
                    noefile="پیش فروش";
                    pishforosh(null);
                    noemelk="";
                    ((TextView)findViewById(R.id.noezoonkanname)).setText(noefile+" - "+noemelk);
                }
            }
        });

        // Inflates the location card into shahrmantaghe. Its two search lists start hidden and are
        // filled from the cached locations JSON.
        LayoutInflater inflater = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View v=inflater.inflate(R.layout._cvshahr,null);
        LinearLayout ll=((LinearLayout)findViewById(R.id.shahrmantaghe));
        ll.addView(v);
        List<String> list1 = new ArrayList<String>();
        final ListView lv = ((ListView) v.findViewById(R.id.searchostan));
        lv.setVisibility(View.GONE);
        try {
            SharedPreferences sp=getSharedPreferences("settings",MODE_PRIVATE);
            // If "locations" is missing, the "" default is not a valid JSON array, so the catch
            // leaves list1 empty and the first list shows nothing.
            JSONArray locations=new JSONArray( sp.getString("locations", ""));

            for (int j=0;j<locations.length();j++) {
                // Each entry's value3 is added once, in first-seen order; later duplicates are
                // skipped.
                if(!list1.contains(locations.getJSONObject(j).getString("value3"))){
                    list1.add(locations.getJSONObject(j).getString("value3"));

                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

                final ArrayAdapter<String> adapter = new ArrayAdapter<String>(addmoshtariActivity.this, android.R.layout.simple_list_item_1, android.R.id.text1,list1);
                lv.setAdapter(adapter);

                        final EditText txt = (EditText) v.findViewById(R.id.ostan);
                        // Each edit of ostan filters the first list and rebuilds the second list
                        // from entries whose value3 matches exactly.
                        txt.addTextChangedListener(new TextWatcher() {

                            @Override
                            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                            }

                            @Override
                            public void onTextChanged(CharSequence s, int start, int before, int count) {
                            }

                            @Override
                            public void afterTextChanged(Editable s) {
                                try {
                                    lv.setVisibility(View.VISIBLE);
                                    // ArrayAdapter's filter runs asynchronously and shows only the
                                    // list1 items that match the typed text.
                                    adapter.getFilter().filter(s);
                                    final ListView lv2 = ((ListView) v.findViewById(R.id.searchshahr));
                                    final List<String> list2 = new ArrayList<String>();

                                    try {
                                        SharedPreferences sp=getSharedPreferences("settings",MODE_PRIVATE);
                                        JSONArray locations=new JSONArray( sp.getString("locations", ""));
                                        for (int i=0;i<locations.length();i++) {
                                            // Every entry whose value3 equals the field text
                                            // exactly adds its value4 split on newlines; for
                                            // example, "a\nb" adds a and b. With no exact match,
                                            // list2 stays empty.
                                            if (locations.getJSONObject(i).getString("value3").equals( txt.getText().toString())) {
                                                for (String ss : locations.getJSONObject(i).getString("value4").split("\n"))
                                                    list2.add(ss);
                                            }

                                        }
                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                    }


                                    lv2.setVisibility(View.GONE);

                                    final ArrayAdapter<String> adapter2 = new ArrayAdapter<String>(addmoshtariActivity.this, android.R.layout.simple_list_item_1, android.R.id.text1,list2);
                                    lv2.setAdapter(adapter2);

                                    final EditText txt2=(EditText)v.findViewById(R.id.shahr);

                                    try {
                                        lv2.setVisibility(View.VISIBLE);
                                                // An empty filter shows every item of the newly
                                                // built list.
                                                adapter2.getFilter().filter("");
                                    }catch (Exception ex){

                                    }

                                    // Removing the previous watcher first keeps only one watcher
                                    // on shahr. On the first edit shahrwatcher is still null, and
                                    // removeTextChangedListener ignores it.
                                    txt2.removeTextChangedListener(shahrwatcher);
                                    txt2.addTextChangedListener(shahrwatcher = new TextWatcher() {
                                        @Override
                                        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                                        }

                                        @Override
                                        public void onTextChanged(CharSequence s, int start, int before, int count) {

                                        }

                                        @Override
                                        public void afterTextChanged(Editable s) {
                                            try {
                                                lv2.setVisibility(View.VISIBLE);
                                                // Typing in shahr filters the list that was built
                                                // for the current ostan text.
                                                adapter2.getFilter().filter(s);
                                            }catch (Exception ef){}
                                        }
                                    });
                                    // Picking an item clears shahr, which refilters the list, and
                                    // appends " | " plus the item to manategh. For example,
                                    // picking X then Y into an empty field gives " | X | Y".
                                    lv2.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                                        @Override
                                        public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                                            txt2.setText("");
                                            ((EditText)findViewById(R.id.manategh)).setText(((EditText)findViewById(R.id.manategh)).getText()+" | "+((TextView) view).getText().toString());
                                            ((TextView) view).setText("");
                                        }
                                    });

                                } catch (Exception ex) {
                                }
                            }
                        });

        // Filling ostan runs its watcher, which rebuilds the second list and makes the first list
        // visible again, so the list is hidden only after setText.
        lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                txt.setText(((TextView) view).getText().toString());
                lv.setVisibility(View.GONE);
            }
        });
        try {
            // "moshtaridata" under "data" holds one JSON record. An empty or missing value throws
            // JSONException in the constructor, and the form stays blank.
            SharedPreferences settings = getSharedPreferences("moshtaridata", Context.MODE_PRIVATE);
            final String selection = settings.getString("data", "");
            final JSONObject c = new JSONObject(selection);
            // An empty object {} also leaves the form as a new record.
            if (c.length() > 0) {
                // For a restored record the submit button is hidden and disabled, unless the edit
                // flag below turns it back on.
                findViewById(R.id.btnsabtmoshtari).setVisibility(View.GONE);
                findViewById(R.id.btnsabtmoshtari).setEnabled(false);
                 EditText ostan = (EditText) findViewById(R.id.ostan);
                 EditText manategh = (EditText) findViewById(R.id.manategh);
                 EditText namefamily = (EditText) findViewById(R.id.namefamily);
                 EditText mobile = (EditText) findViewById(R.id.mobile);

                 EditText rahnaz = (EditText) findViewById(R.id.rahnaz);
                 EditText rahnta = (EditText) findViewById(R.id.rahnta);

                 EditText address = (EditText) findViewById(R.id.address);
                 EditText metrajaz = (EditText) findViewById(R.id.metrajaz);
                 EditText metrajta = (EditText) findViewById(R.id.metrajta);
                 EditText otaghaz = (EditText) findViewById(R.id.otaghaz);
                 EditText otaghta = (EditText) findViewById(R.id.otaghta);
                 EditText tabagheaz = (EditText) findViewById(R.id.tabagheaz);
                 EditText tabagheta = (EditText) findViewById(R.id.tabagheta);
                 EditText omrebanaaz = (EditText) findViewById(R.id.omrebanaaz);
                 EditText omrebanata = (EditText) findViewById(R.id.omrebanata);
                 EditText gheymatkolaz = (EditText) findViewById(R.id.gheymatkolaz);
                 EditText gheymatkolta = (EditText) findViewById(R.id.gheymatkolta);

                 EditText ejareaz = (EditText) findViewById(R.id.ejareaz);
                 EditText ejareta = (EditText) findViewById(R.id.ejareta);

                // Each getString throws JSONException on a missing key, which skips the rest of
                // the restore, including the id, jahat and mogheyat.
                ostan.setText(c.getString("shahr_moshtari"));
                manategh.setText(c.getString("mantaghe_moshtari"));
                namefamily.setText(c.getString("namefamily_moshtari"));
                mobile.setText(c.getString("mobile_moshtari"));

                metrajaz.setText(c.getString("azmetraj"));
                metrajta.setText(c.getString("tametraj"));
                otaghaz.setText(c.getString("aztedadotagh"));
                otaghta.setText(c.getString("tatedadotagh"));

                tabagheaz.setText(c.getString("azttabaghe"));
                tabagheta.setText(c.getString("tattabaghe"));
                omrebanaaz.setText(c.getString("azomrebana"));
                omrebanata.setText(c.getString("taomrebana"));
                gheymatkolaz.setText(c.getString("azgheymatkol"));
                gheymatkolta.setText(c.getString("tagheymatkol"));

                rahnaz.setText(c.getString("azrahn"));
                rahnta.setText(c.getString("tarahn"));
                ejareaz.setText(c.getString("azejare"));
                ejareta.setText(c.getString("taejare"));
                // getString returns a JSON null as the text "null", and every occurrence of that
                // text is removed from the address.
                address.setText(
                        c.getString("address").replace("null","")
                );

                try {
                    // noedarkhast is stored in the "kind - types" form that addmoshtari2 sends.
                    // Splitting on "-" gives the kind with a trailing space in [0] and the types
                    // with a leading space in [1]; for example, "K - A B " yields "K " and " A B
                    // ". Without a "-", the [1] access throws and both fields keep their values.
                    noemelk = c.getString("noedarkhast").split("-")[1];
                    noefile = c.getString("noedarkhast").split("-")[0];
                }catch (Exception ex){}

                CheckBox asansor=(CheckBox)findViewById(R.id.asansor);
                CheckBox parking= (CheckBox)findViewById(R.id.parking);
                CheckBox shakhsi= (CheckBox)findViewById(R.id.shakhsi);
                CheckBox sanaddar =(CheckBox) findViewById(R.id.sanaddar0);
                CheckBox faghatrahn =(CheckBox) findViewById(R.id.faghatrahn);
                CheckBox anbari = (CheckBox)findViewById(R.id.anbari);
                // getBoolean also accepts the strings "true" and "false". Boxes are only set here,
                // because the form starts unchecked.
                if(c.getBoolean("asansor")){asansor.setChecked(true);}
                if(c.getBoolean("parking")){parking.setChecked(true);}
                if(c.getBoolean("shakhsi")){shakhsi.setChecked(true);}
                if(c.getBoolean("anbari")){anbari.setChecked(true);}
                if(c.getBoolean("sanaddar")){sanaddar.setChecked(true);}
                if(c.getBoolean("faghatrahn")){faghatrahn.setChecked(true);}


                // The saved types are set aside and noemelk is reset, because checking a kind
                // radio below rebuilds the grid and the later re-ticks append each label again.
                final String noemelk2=noemelk;
                noemelk="";
                // Checking a radio runs its listener, which sets noefile, rebuilds the grid and
                // clears noemelk. The fourth label contains the first as a substring, so both
                // tests match for that kind; it is tested last so that its radio and grid win.
                if(c.getString("noedarkhast").contains("فروش")){
                    foroshV.setChecked(true);
                    noefile="فروش";

                }
                if(c.getString("noedarkhast").contains("اجاره")){
                    ejareV.setChecked(true);
                    noefile="اجاره";

                }
                if(c.getString("noedarkhast").contains("مشارکت")){
                    mosharekatV.setChecked(true);
                    noefile="مشارکت";

                }
                if(c.getString("noedarkhast").contains("پیش فروش")){
                    pishforoshV.setChecked(true);
                    noefile="پیش فروش";

                }
                // re-check the saved property types once the new checkboxes exist
                Thread thread = new Thread(new Runnable(){
                    @Override
                    public void run() {
                        try {
                            // The 300 ms pause plus the 50 ms post let the rebuilt grid be in
                            // place before the ticks, which are then applied on the main thread.
                            Thread.sleep(300);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                        new Handler(getMainLooper()).postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                View containerformha2=findViewById(R.id.containerformha2);
                                List<View> children=getall_children(containerformha2);
                                for(int i=0;i<children.size();i++){
                                    if(children.get(i) instanceof CheckBox){
                                        // A box is ticked when its text occurs anywhere in the
                                        // saved types text. Each tick runs the box listener, which
                                        // appends to noemelk and updates the summary.
                                        if(noemelk2.contains(((CheckBox) children.get(i)).getText())){
                                            ((CheckBox) children.get(i)).setChecked(true);
                                        }
                                    }
                                }
                            }
                        },50);
                    }
                });
                // The ticks run later on their own thread. Meanwhile, the lists that the ostan
                // watcher opened while ostan was being filled are hidden again on the next lines.
                thread.start();

                ((ListView)findViewById(R.id.searchostan)).setVisibility(View.GONE);
                ((ListView)findViewById(R.id.searchshahr)).setVisibility(View.GONE);

                // A non-empty "edit" flag shows the button again and relabels it, so the restored
                // record can be resubmitted.
                if(getSharedPreferences("moshtaridata", Context.MODE_PRIVATE).getString("edit","").length()>0){
                    findViewById(R.id.btnsabtmoshtari).setVisibility(View.VISIBLE);
                    findViewById(R.id.btnsabtmoshtari).setEnabled(true);
                    ((Button)findViewById(R.id.btnsabtmoshtari)).setText("ثبت تغییرات");
                }

                // getInt also accepts a numeric string. The id goes back in addmoshtari2's body,
                // so a resubmit refers to the same record.
                idmoshtari=c.getInt("id");

                try{
                    // Both keys must be present for either value to be kept. "null" and the
                    // catch-all label become "" so that no radio is preselected for them.
                    jahat=c.getString("jahat");
                    mogheyat=c.getString("mogheyat");
                    try{
                        if(jahat.equals("null")||jahat.equals("همه")){
                            jahat="";
                        }
                    }catch (Exception ex){}

                    if(mogheyat.equals("null")||mogheyat.equals("همه")){
                        mogheyat="";
                    }
                }catch (Exception ex){}
            }

        }catch (JSONException e){
            e.printStackTrace();
        }

        // Built after the restore so that the cards see the restored jahat and mogheyat and
        // schedule their preselection.
        mogheyatemelk();
        jahatevahed();

        final EditText mobile = (EditText) findViewById(R.id.mobile);
        // Added after the restore, so filling mobile from a saved record does not trigger a
        // lookup. From here on, each edit sends a find request with the whole current text.
        mobile.addTextChangedListener(new TextWatcher() {

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                find(mobile.getText().toString());
            }
        });
    }
    /**
     * Depth-first walk that returns only leaf views, in child order; the groups themselves are
     * left out. For example, a layout holding an EditText and a nested layout with a CheckBox
     * yields [EditText, CheckBox]. The argument must be a ViewGroup, or the cast throws
     * ClassCastException.
     */
    private List<View> getall_children(View v) {
        List<View> ret=new ArrayList<View>();
        ViewGroup viewGroup = (ViewGroup) v;

        for (int i = 0; i < viewGroup.getChildCount(); i++) {
            View child = viewGroup.getChildAt(i);
            if (child instanceof ViewGroup) {
                List<View> current=getall_children(child);
                for(int l=0;l<current.size();l++){
                    ret.add(current.get(l));
                }
            } else {
                ret.add(child);
            }
        }
        return ret;
    }
    /**
     * Submit handler. It locks the button, checks the required fields, builds the form body for
     * the signed-in role and posts it. The button is unlocked again after a validation or server
     * failure, and the activity finishes when the status is ok.
     */
    public void addmoshtari2(View view){
        final Button btn=findViewById(R.id.btnsabtmoshtari);

        btn.setText("در حال ثبت...");
        btn.setEnabled(false);
        EditText ostan = (EditText) findViewById(R.id.ostan);
        EditText manategh = (EditText) findViewById(R.id.manategh);
        EditText namefamily = (EditText) findViewById(R.id.namefamily);
        EditText mobile = (EditText) findViewById(R.id.mobile);

        EditText metrajaz = (EditText) findViewById(R.id.metrajaz);
        EditText metrajta = (EditText) findViewById(R.id.metrajta);
        EditText otaghaz = (EditText) findViewById(R.id.otaghaz);
        EditText otaghta = (EditText) findViewById(R.id.otaghta);
        EditText tabagheaz = (EditText) findViewById(R.id.tabagheaz);
        EditText tabagheta = (EditText) findViewById(R.id.tabagheta);
        EditText omrebanaaz = (EditText) findViewById(R.id.omrebanaaz);
        EditText omrebanata = (EditText) findViewById(R.id.omrebanata);
        EditText gheymatkolaz = (EditText) findViewById(R.id.gheymatkolaz);
        EditText gheymatkolta = (EditText) findViewById(R.id.gheymatkolta);

        EditText rahnaz = (EditText) findViewById(R.id.rahnaz);
        EditText rahnta = (EditText) findViewById(R.id.rahnta);

        EditText ejareaz = (EditText) findViewById(R.id.ejareaz);
        EditText address = (EditText) findViewById(R.id.address);
        EditText ejareta = (EditText) findViewById(R.id.ejareta);

        // Required fields are checked in this order, and only the first empty one gets an error.
        // Each failure restores the button before returning.
        if(namefamily.getText().toString().length()==0){
            namefamily.setError("این فیلد را وارد کنید");btn.setText("ثبت");btn.setEnabled(true);return;
        }
        if(mobile.getText().toString().length()==0){
            mobile.setError("این فیلد را وارد کنید");btn.setText("ثبت");btn.setEnabled(true);return;
        }
        if(ostan.getText().toString().length()==0){
            ostan.setError("این فیلد را وارد کنید");btn.setText("ثبت");btn.setEnabled(true);return;
        }
        if(manategh.getText().toString().length()==0){
            manategh.setError("این فیلد را وارد کنید");btn.setText("ثبت");btn.setEnabled(true);return;
        }

        CheckBox asansor=(CheckBox)findViewById(R.id.asansor);
        CheckBox parking= (CheckBox)findViewById(R.id.parking);
        CheckBox shakhsi= (CheckBox)findViewById(R.id.shakhsi);
        CheckBox sanaddar =(CheckBox) findViewById(R.id.sanaddar0);
        CheckBox faghatrahn =(CheckBox) findViewById(R.id.faghatrahn);
        CheckBox anbari = (CheckBox)findViewById(R.id.anbari);

        // Checkbox states are sent as the strings "true" and "false".
        String naseb_asansor="false";
        String naseb_parking="false";
        String naseb_anbari="false";
        String naseb_shakhsi="false";
        String naseb_sanad="false";
        String naseb_faghatrahn="false";

        if(asansor.isChecked()){
            naseb_asansor="true";
        }
        if(parking.isChecked()){
            naseb_parking="true";
        }
        if(anbari.isChecked()){
            naseb_anbari="true";
        }
        if(shakhsi.isChecked()){
            naseb_shakhsi="true";
        }
        if(sanaddar.isChecked()){
            naseb_sanad="true";
        }
        if(faghatrahn.isChecked()){
            naseb_faghatrahn="true";
        }

        // Empty rent and deposit bounds are written back into the fields as "-1" before being
        // read, so the field shows -1 and the server receives -1 instead of an empty value.
        if(rahnaz.getText().toString().equals("")){
            rahnaz.setText("-1");
        }
        if(rahnta.getText().toString().equals("")){
            rahnta.setText("-1");
        }
        if(ejareta.getText().toString().equals("")){
            ejareta.setText("-1");
        }
        if(ejareaz.getText().toString().equals("")){
            ejareaz.setText("-1");
        }
        try{
            // Same normalization as the restore step, so a catch-all or "null" choice is sent as
            // "".
            if(jahat.equals("null")||jahat.equals("همه")){
                jahat="";
            }
        }catch (Exception ex){}

        try{
            if(mogheyat.equals("null")||mogheyat.equals("همه")){
                mogheyat="";
            }
        }catch (Exception ex){}

        // If the role is neither admin nor moshaver, this empty body is posted to the first URL.
        FormBody requestBody=new FormBody.Builder().build();
        helper helper=new helper(getApplicationContext());

        String url="https://api-host.example/api/addmoshtari";
        if(helper.adminOrMoshaver().equals("admin")){
            SharedPreferences settings = getSharedPreferences("login", MODE_PRIVATE);
            String mob = settings.getString("mobile", "");
            String cd = settings.getString("code", "");

            // Numeric fields have their commas stripped; for example, "1,500,000" becomes
            // "1500000", and the address also loses its commas. noedarkhast uses the "kind -
            // types" form that the restore step splits on "-", and id is 0 for a new record.
            requestBody=new FormBody.Builder()
                    .add("mobile",mob)
                    .add("code",cd)
                    .add("shahr_moshtari",ostan.getText().toString())
                    .add("mantaghe_moshtari",manategh.getText().toString())
                    .add("namefamily_moshtari",namefamily.getText().toString())
                    .add("mobile_moshtari",mobile.getText().toString())
                    .add("azmetraj",metrajaz.getText().toString().replace(",",""))
                    .add("tametraj",metrajta.getText().toString().replace(",",""))
                    .add("aztedadotagh",otaghaz.getText().toString().replace(",",""))
                    .add("tatedadotagh",otaghta.getText().toString().replace(",",""))
                    .add("azttabaghe",tabagheaz.getText().toString().replace(",",""))
                    .add("tattabaghe",tabagheta.getText().toString().replace(",",""))
                    .add("azomrebana",omrebanaaz.getText().toString().replace(",",""))
                    .add("taomrebana",omrebanata.getText().toString().replace(",",""))
                    .add("azgheymatkol",gheymatkolaz.getText().toString().replace(",",""))
                    .add("tagheymatkol",gheymatkolta.getText().toString().replace(",",""))
                    .add("azrahn",rahnaz.getText().toString().replace(",",""))
                    .add("tarahn",rahnta.getText().toString().replace(",",""))
                    .add("azejare",ejareaz.getText().toString().replace(",",""))
                    .add("taejare",ejareta.getText().toString().replace(",",""))
                    .add("asansor",naseb_asansor)
                    .add("parking",naseb_parking)
                    .add("anbari",naseb_anbari)
                    .add("shakhsi",naseb_shakhsi)
                    .add("sanaddar",naseb_sanad)
                    .add("faghatrahn",naseb_faghatrahn)
                    .add("noedarkhast",noefile+" - "+noemelk)
                    .add("address",address.getText().toString().replace(",",""))
                    .add("id",idmoshtari+"")
                    .add("jahat",jahat)
                    .add("mogheyat",mogheyat)
                    .build();
        }else if(helper.adminOrMoshaver().equals("moshaver")){
            // The moshaver branch authenticates with the loginUser values instead and posts to the
            // second URL. It sends the same form fields as the admin body.
            SharedPreferences settings = getSharedPreferences("loginUser", MODE_PRIVATE);
            String username = settings.getString("username", "");
            String password = settings.getString("password", "");
            String token = settings.getString("token", "");
            requestBody=new FormBody.Builder()
                    .add("username",username)
                    .add("password",password)
                    .add("token",token)
                    .add("shahr_moshtari",ostan.getText().toString())
                    .add("mantaghe_moshtari",manategh.getText().toString())
                    .add("namefamily_moshtari",namefamily.getText().toString())
                    .add("mobile_moshtari",mobile.getText().toString())
                    .add("azmetraj",metrajaz.getText().toString().replace(",",""))
                    .add("tametraj",metrajta.getText().toString().replace(",",""))
                    .add("aztedadotagh",otaghaz.getText().toString().replace(",",""))
                    .add("tatedadotagh",otaghta.getText().toString().replace(",",""))
                    .add("azttabaghe",tabagheaz.getText().toString().replace(",",""))
                    .add("tattabaghe",tabagheta.getText().toString().replace(",",""))
                    .add("azomrebana",omrebanaaz.getText().toString().replace(",",""))
                    .add("taomrebana",omrebanata.getText().toString().replace(",",""))
                    .add("azgheymatkol",gheymatkolaz.getText().toString().replace(",",""))
                    .add("tagheymatkol",gheymatkolta.getText().toString().replace(",",""))
                    .add("azrahn",rahnaz.getText().toString().replace(",",""))
                    .add("tarahn",rahnta.getText().toString().replace(",",""))
                    .add("azejare",ejareaz.getText().toString().replace(",",""))
                    .add("taejare",ejareta.getText().toString().replace(",",""))
                    .add("asansor",naseb_asansor)
                    .add("parking",naseb_parking)
                    .add("anbari",naseb_anbari)
                    .add("shakhsi",naseb_shakhsi)
                    .add("faghatrahn",naseb_faghatrahn)
                    .add("sanaddar",naseb_sanad)

                    .add("noedarkhast",noefile+" - "+noemelk)
                    .add("address",address.getText().toString().replace(",",""))
                    .add("id",idmoshtari+"")
                    .add("jahat",jahat)
                    .add("mogheyat",mogheyat)
                    .build();
            url="https://api-host.example/api/addmoshtariM";
        }
        Request r = new Request.Builder()
                .url(url)
                .post(requestBody)
                .build();
        // Callbacks arrive on an OkHttp thread, so every widget update is posted to the main
        // looper.
        client.newCall(r).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            // The button is restored so the user can retry with the same input.
                            alert("مشکلی رخ داده مجدد سعی کنید");
                            btn.setText("ثبت");
                            btn.setEnabled(true);
                        } catch (Exception ex) {

                        }
                    }
                }, 50);

            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                try {
                    // If the body is not JSON, or has no status, it is taken as a failure.
                    String responseData = response.body().string();
                    // A body that is not a JSON object throws JSONException here and is routed to
                    // onFailure below.
                    final JSONObject data = new JSONObject(responseData);
                    new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                // Only "ok" counts as success; the button stays disabled and the
                                // activity closes.
                                if(data.getString("status").equals("ok")){
                                    btn.setText("ثبت شد");
                                    btn.setEnabled(false);
                                    finish();
                                }else{
                                    alert("مشکلی رخ داده مجدد سعی کنید");
                                    btn.setText("ثبت");
                                    btn.setEnabled(true);
                                }
                            } catch (Exception ex) {
                                alert("مشکلی رخ داده مجدد سعی کنید");
                                btn.setText("ثبت");
                                btn.setEnabled(true);
                            }
                        }
                    }, 50);
                } catch (Exception ex) {
                    // A read or parse error reuses the failure path, which shows the alert and
                    // restores the button.
                    onFailure(call, new IOException(ex));
                }
            }
        });
    }
    /**
     * Looks up the given mobile text on the server and shows or hides the tekrari menu. A status
     * of ok hides it, while "failtekrari" with a data array shows it and makes its button open
     * listmoshtarihaActivity.
     */
    public void find(String mob){
        // Default body with empty credentials, used when the role matches neither branch.
        FormBody requestBody=new FormBody.Builder().add("mobile","").add("code","").build();
        helper helper=new helper(getApplicationContext());
        String url="https://api-host.example/api/findmoshtari";

        if(helper.adminOrMoshaver().equals("admin")){
            SharedPreferences settings = getSharedPreferences("login", MODE_PRIVATE);
            String mobile = settings.getString("mobile", "");
            String code = settings.getString("code", "");
             // The looked-up number is sent as mobilep, beside the role's credentials.
             requestBody=new FormBody.Builder().add("mobile",mobile).add("code",code).add("mobilep",mob).build();
        }else if(helper.adminOrMoshaver().equals("moshaver")){
            SharedPreferences settings = getSharedPreferences("loginUser", MODE_PRIVATE);
            String username = settings.getString("username", "");
            String password = settings.getString("password", "");
            String token = settings.getString("token", "");
            requestBody=new FormBody.Builder().add("username",username).add("password",password).add("token",token).add("mobilep",mob).build();
            url="https://api-host.example/api/findmoshtariM";
        }
            Request r = new Request.Builder()
                    .url(url)
                    .post(requestBody)
                    .build();
            client.newCall(r).enqueue(new Callback() {
                @Override
                public void onFailure(Call call, IOException e) {
                    // A failure only shows the exception message, and the menu keeps its current
                    // visibility.
                    alert(e.getMessage());
                }

                @Override
                public void onResponse(Call call, Response response) throws IOException {
                    try {
                        String responseData = response.body().string();
                        final JSONObject data = new JSONObject(responseData);
                        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                // Any other status, or a missing status, leaves the menu
                                // unchanged.
                                try {
                                    if (data.getString("status").equals("ok")) {
                                        final FloatingActionMenu tekrari=findViewById(R.id.tekrari);
                                        tekrari.setVisibility(View.GONE);
                                    }else if(data.getString("status").equals("failtekrari")){

                                        try {
                                            // Reading the array serves as a check: if it is absent
                                            // the call throws and the menu is not shown.
                                            data.getJSONArray("data");
                                            final FloatingActionMenu tekrari=findViewById(R.id.tekrari);
                                            tekrari.setVisibility(View.VISIBLE);
                                            tekrari.setOnMenuButtonClickListener(new View.OnClickListener() {
                                                @Override
                                                public void onClick(View view) {
                                                    Intent intent=new Intent(addmoshtariActivity.this,listmoshtarihaActivity.class);
                                                    startActivity(intent);
                                                }
                                            });
                                        } catch (Exception e) {
                                            e.printStackTrace();
                                        }
                                    }
                                } catch (Exception ex) {

                                }
                            }
                        }, 50);
                    } catch (Exception ex) {

                    }
                }
            });
    }
    /**
     * Unbinds the service bound in onStart; together the two calls keep the binding alive while
     * the activity is started.
     */
    @Override
    public void onStop() {
        super.onStop();
        unbindService(connection);
        mBound = false;
    }
    /**
     * BIND_AUTO_CREATE creates the service if needed. The connection callback arrives
     * asynchronously, so client is not yet set when onStart returns.
     */
    @Override
    public void onStart() {
        super.onStart();

        // Bind to the server service
        Intent intent = new Intent(this, server.class);
        bindService(intent, connection, Context.BIND_AUTO_CREATE);
    }
}
