/*
 * Runs a bar of icons that open search, location, sort and filter dialogs and a bookmark screen,
 * and stores each dialog's choices in SharedPreferences files named "location", "sort" and
 * "fitlers". The fragment binds to the server service in onStart and takes its OkHttpClient, which
 * find uses for the search request. After sort, filter or filter-clearing, it reloads the host
 * listfilehaActivity: it clears filesadded and gl, resets "page0"/page to 1, and calls loadfileha
 * with the stored zoonkan id or "0". The jahat and mogheyat fields carry radio choices from the
 * card builders to the filter save.
 */
package com.elmero.melkyabikaraj;

import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.view.ContextThemeWrapper;
import androidx.fragment.app.Fragment;
import androidx.gridlayout.widget.GridLayout;

import java.io.IOException;
import java.io.InputStream;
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

public class bottomFragment extends Fragment {
    /**
     * Bundle keys shared by newInstance, which writes them, and onCreate, which reads them back
     * into mParam1 and mParam2.
     */
    private static final String ARG_PARAM1 = "param1";
    private static final String ARG_PARAM2 = "param2";

    private String mParam1;
    private String mParam2;
    /**
     * Service instance from the binder; it stays null until onServiceConnected has run.
     */
    server mService;
    /**
     * Root view inflated in onCreateView; onResume looks up the filter icon through it, so
     * onResume depends on onCreateView having run first, as the fragment lifecycle ensures.
     */
    View v;
    /**
     * Activity inflater captured in onCreateView; mogheyatemelk and jahatevahed use it to inflate
     * their card layouts.
     */
    LayoutInflater inflater2;
    /**
     * Label of the selected radio button in the jahatevahed card. It is loaded from "fitlers" when
     * the filter dialog opens and rewritten by that card's listener, then saved under "jahat"; an
     * empty string matches no button, so nothing is preselected.
     */
    String jahat = "";
    /**
     * Label of the selected radio button in the mogheyatemelk card, handled the same way as jahat
     * but stored under "mogheyat".
     */
    String mogheyat = "";
    /**
     * True between onServiceConnected and either onServiceDisconnected or onStop.
     */
    boolean mBound = false;
    public bottomFragment() {
        // Required empty public constructor
    }

    /**
     * Shared HTTP client taken from the bound service. It is assigned only in onServiceConnected,
     * so find needs the binding to have completed before it is called.
     */
    OkHttpClient client;
    /**
     * Puts both strings into the arguments Bundle, which the framework keeps across fragment
     * re-creation; onCreate reads them back.
     */
    public static bottomFragment newInstance(String param1, String param2) {
        bottomFragment fragment = new bottomFragment();
        Bundle args = new Bundle();
        args.putString(ARG_PARAM1, param1);
        args.putString(ARG_PARAM2, param2);
        fragment.setArguments(args);
        return fragment;
    }
    
    /**
     * The same connection object goes to bindService in onStart and to unbindService in onStop, so
     * each start is paired with one unbind.
     */
    private ServiceConnection connection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName className,
                                       IBinder service) {
            // Bound to the server service: cast the IBinder and take its shared client
            server.LocalBinder binder = (server.LocalBinder) service;
            mService = binder.getService();
            mBound = true;
            // The client comes from the service rather than being built here, so every request
            // from this fragment goes through the service's client.
            client = mService.getServer();

        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            // Only the flag is cleared; mService and client keep their last references.
            mBound = false;
        }
    };

    @Override
    public void onStop() {
        super.onStop();

        // Undoes the bind made in onStart, keeping the bind/unbind pairs balanced across repeated
        // start/stop cycles.
        getActivity().unbindService(connection);
        mBound = false;
    }

    @Override
    public void onStart() {
        super.onStart();
        // Bind to the server service
        Intent intent = new Intent(getActivity(), server.class);
        // BIND_AUTO_CREATE starts the service if it is not running. The connection callback
        // arrives later on the main thread, so client is not yet set when this call returns.
        getActivity().bindService(intent, connection, Context.BIND_AUTO_CREATE);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Arguments are null when the fragment is built with the empty constructor instead of
        // newInstance; mParam1 and mParam2 then stay null.
        if (getArguments() != null) {
            mParam1 = getArguments().getString(ARG_PARAM1);
            mParam2 = getArguments().getString(ARG_PARAM2);
        }
    }
    /**
     * Reads the whole iran.json asset into one UTF-8 string. It sizes the buffer from available(),
     * fills it with a single read and closes the stream, and returns null when opening or reading
     * throws IOException.
     */
    public String loadJSONFromAsset() {
        String json = null;
        try {
            InputStream is = getActivity().getAssets().open("iran.json");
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

    @Override
    public void onResume() {
        super.onResume();

            // Tints the filter icon red when the "fitlers" file holds any key at all and white
            // when it is empty. This is the same test used in onCreateView and after the filter
            // dialog's buttons, so the icon reflects the stored state when the fragment comes back
            // into view.
            ImageView filter = (ImageView) v.findViewById(R.id.filter);
            SharedPreferences spfilter = getActivity().getSharedPreferences("fitlers", Context.MODE_PRIVATE);
            if (spfilter.getAll().size() > 0) {
                filter.setColorFilter(Color.RED);

            } else {
                filter.setColorFilter(Color.WHITE);
            }
    }

    /**
     * Appends to cv's containerformha a card, inflated from cvnoemelkkharid, that holds a vertical
     * RadioGroup of four labels inside a GridLayout. The button whose text equals mogheyat is
     * clicked shortly afterwards to preselect it, and the group's listener copies whichever label
     * becomes checked back into mogheyat.
     */
    public void mogheyatemelk(View cv) {

        LinearLayout cvformha = (LinearLayout) cv.findViewById(R.id.containerformha);
        View cvforma = inflater2.inflate(R.layout.cvnoemelkkharid, null);
        TextView cvtitle = (TextView) cvforma.findViewById(R.id.cvtitle);
        cvtitle.setText("موقعیت ملک");
        cvtitle.setGravity(Gravity.RIGHT);
        // GridLayout built on the application context that wraps the radio group before the group
        // is placed in the card's cvll container.
        GridLayout gl = new GridLayout(getActivity().getApplicationContext());

        List<String> mogheyatha = new ArrayList<String>();
        mogheyatha.add("شمالی");
        mogheyatha.add("جنوبی");
        mogheyatha.add("شرقی");
        mogheyatha.add("غربی");
        RadioGroup rgp = new RadioGroup(getActivity());
        rgp.setOrientation(RadioGroup.VERTICAL);

        rgp.removeAllViews();

        for (int m = 0; m < mogheyatha.size(); m++) {

            final RadioButton rb = new RadioButton(getActivity().getApplicationContext());
            int[][] states = new int[][]{

                    new int[]{Color.parseColor("#FF1A237E")},
            };

            int[] colors = new int[]{
                    Color.parseColor("#FF1A237E")
            };

            ColorStateList myList = new ColorStateList(states, colors);
            // Button tint lists need API 21; on older versions the buttons keep their default tint
            // and only the text styling applies.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                rb.setButtonTintList(myList);
            }
            rb.setTextColor(Color.BLACK);
            rb.setTextSize(12);
            rb.setText(mogheyatha.get(m));
            rgp.addView(rb);

            // The preselect click is posted 200 ms later on the main looper. The checked-change
            // listener is attached after this loop, so by the time the click runs it goes through
            // that listener just like a user tap. For example, if mogheyat equals the third label,
            // the third button is clicked and mogheyat is rewritten with the same text. Any
            // exception thrown by the click is swallowed.
            if (mogheyat.equals(mogheyatha.get(m))) {
                Handler handler = new Handler(Looper.getMainLooper());
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            rb.performClick();
                        }catch (Exception e){}

                    }
                }, 200);
            }
        }

        gl.addView(rgp);
        LinearLayout cvll = (LinearLayout) cvforma.findViewById(R.id.cvll);

        cvll.addView(gl);
        cvformha.addView(cvforma);
        // RadioGroup gives id-less child buttons generated ids when they are added, which lets the
        // checked id be resolved back to the button whose text is stored.
        rgp.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup radioGroup, int i) {
                RadioButton checkedRadioButton = (RadioButton) radioGroup.findViewById(radioGroup.getCheckedRadioButtonId());
                mogheyat = checkedRadioButton.getText().toString();
            }
        });
    }

    /**
     * Builds the second card in the same way as mogheyatemelk, with five labels, preselects from
     * jahat and writes back to jahat. Both builders append to the same containerformha, so the
     * order of calls in the filter dialog sets the order of the cards.
     */
    public void jahatevahed(View cv) {

        LinearLayout cvformha = (LinearLayout) cv.findViewById(R.id.containerformha);
        View cvforma = inflater2.inflate(R.layout.cvnoemelkkharid, null);
        TextView cvtitle = (TextView) cvforma.findViewById(R.id.cvtitle);
        cvtitle.setText("جهت واحد");
        cvtitle.setGravity(Gravity.RIGHT);
        GridLayout gl = new GridLayout(getActivity().getApplicationContext());

        List<String> jahatha = new ArrayList<String>();
        jahatha.add("شمالی");
        jahatha.add("جنوبی");
        jahatha.add("شرقی");
        jahatha.add("غربی");
        jahatha.add("میانی");
        RadioGroup rgp = new RadioGroup(getActivity());
        rgp.setOrientation(RadioGroup.VERTICAL);

        rgp.removeAllViews();

        for (int m = 0; m < jahatha.size(); m++) {

            final RadioButton rb = new RadioButton(getActivity().getApplicationContext());
            int[][] states = new int[][]{

                    new int[]{Color.parseColor("#FF1A237E")},
            };

            int[] colors = new int[]{
                    Color.parseColor("#FF1A237E")
            };

            ColorStateList myList = new ColorStateList(states, colors);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                rb.setButtonTintList(myList);
            }
            rb.setTextSize(12);
            rb.setTextColor(Color.BLACK);
            rb.setText(jahatha.get(m));
            rgp.addView(rb);

            // Same delayed preselect as in mogheyatemelk: the matching button is clicked after 200
            // ms, by which time the listener below is registered, and a jahat with no matching
            // label leaves every button unchecked.
            if (jahat.equals(jahatha.get(m))) {
                Handler handler = new Handler(Looper.getMainLooper());
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            rb.performClick();
                        }catch (Exception e){}

                    }
                }, 200);
            }
        }

        gl.addView(rgp);
        LinearLayout cvll = (LinearLayout) cvforma.findViewById(R.id.cvll);

        cvll.addView(gl);
        cvformha.addView(cvforma);
        // Stores the text of the newly checked button, which setfilter later saves under "jahat".
        rgp.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup radioGroup, int i) {
                RadioButton checkedRadioButton = (RadioButton) radioGroup.findViewById(radioGroup.getCheckedRadioButtonId());
                jahat = checkedRadioButton.getText().toString();
            }
        });
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
         v = inflater.inflate(R.layout.fragment_bottom, container, false);

        // Kept in a field so the card builders, which run later from the filter dialog, can
        // inflate layouts without being passed an inflater.
        inflater2 = (LayoutInflater)  getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        ImageView search = (ImageView) v.findViewById(R.id.bottomsearch);
        search.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
              // Opens the search dialog; the actual request is sent from that dialog's button
              // through find.
              search();
            }
        });

        ImageView shahr = (ImageView) v.findViewById(R.id.bottomlocation);
        // Shows a province/city picker. It is fed from the "locations" JSON array in "settings"
        // and saves into the "location" file. Both the save button and the all-provinces button
        // write the choice and then restart the app.
        shahr.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                LayoutInflater layoutInflaterAndroid = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                View cv = layoutInflaterAndroid.inflate(R.layout._cvshahr, null);
                final Context context=getActivity();
                Context contextThemeWrapper = new ContextThemeWrapper(context, R.style.Theme_AppCompat_DayNight_Dialog_Alert);
                AlertDialog.Builder builder = new AlertDialog.Builder(contextThemeWrapper);
                builder.setView(cv);

                final AlertDialog locationdialog = builder.create();
                locationdialog.show();

                LinearLayout cvbox = (LinearLayout) cv.findViewById(R.id.cvbox);
                // The save button is added to cvbox before the all-provinces button, so in the
                // LinearLayout it appears above it.
                Button btnsave = new Button(getActivity());
                btnsave.setText("ذخیره");
                cvbox.addView(btnsave);
                final SharedPreferences sp = getActivity().getSharedPreferences("location", Context.MODE_PRIVATE);

                Button btnall = new Button(getActivity());
                btnall.setText("همه استان ها");
                btnall.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Chooses all provinces by storing empty "ostan" and "shahr" values with
                        // "selected" set to "yes". Each commit writes synchronously, and because
                        // the same editor is reused, each commit also writes the edits made before
                        // it.
                        SharedPreferences.Editor editor = sp.edit();
                        editor.putString("ostan", "").commit();
                        editor.putString("shahr", "").commit();
                        editor.putString("selected", "yes").commit();
                        locationdialog.cancel();
                        // Restart sequence: the package's launch intent is fetched, finishAffinity
                        // closes this task's activities, the launch activity is started, and
                        // System.exit ends the current process, so the launch runs in a new
                        // process.
                        Intent i = getActivity().getPackageManager()
                                .getLaunchIntentForPackage( getActivity().getPackageName() );
                        getActivity().finishAffinity();
                        getActivity().startActivity(i);
                        System.exit(0);
                    }
                });
                cvbox.addView(btnall);

                EditText txtostan = (EditText)cv.findViewById(R.id.ostan);
                EditText txtshahr = (EditText)cv.findViewById(R.id.shahr);
                // Distinct "value3" strings from the locations array, in first-seen order. For
                // example, entries with value3 A, B, A give [A, B]. An unset "locations" string
                // makes JSONArray throw, the exception is caught, and the list stays empty.
                ArrayList<String> ostanha = new ArrayList<String>();
                final ListView lvostan = (ListView) cv.findViewById(R.id.searchostan);
                // The province suggestion list stays hidden until the province field is edited.
                lvostan.setVisibility(View.GONE);
                try {
                    SharedPreferences shlocation = getActivity().getSharedPreferences("settings", Context.MODE_PRIVATE);
                    String locations = shlocation.getString("locations", "");

                    JSONArray datalocations = new JSONArray(locations);
                    for (int i = 0; i < datalocations.length(); i++) {

                        if(!ostanha.contains(datalocations.getJSONObject(i).getString("value3"))) {
                            ostanha.add(datalocations.getJSONObject(i).getString("value3"));
                        }
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                }
                final ArrayAdapter<String> adapter = new ArrayAdapter<String>(getActivity(),
                        android.R.layout.simple_list_item_1,
                        android.R.id.text1, ostanha);
                lvostan.setAdapter(adapter);

                final EditText txt = (EditText) cv.findViewById(R.id.ostan);
                final TextWatcher[] shahrwatcher = {null}; // one city watcher at a time: each province edit replaces the one before
                // On each edit of the province field, it filters the province suggestions and
                // rebuilds the city list. The city list takes "value4" from every entry whose
                // "value3" exactly equals the field's full text and splits it on newlines. For
                // example, value4 "X\nY" gives cities [X, Y], while a partial province name
                // matches nothing and gives an empty list.
                txt.addTextChangedListener(new TextWatcher() {
                    @Override
                    public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

                    }

                    @Override
                    public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

                    }

                    @Override
                    public void afterTextChanged(Editable editable) {

                        try {
                            lvostan.setVisibility(View.VISIBLE);
                            // ArrayAdapter filtering runs asynchronously and updates the list when
                            // it finishes.
                            adapter.getFilter().filter(editable);
                            ListView lvshahr = (ListView) cv.findViewById(R.id.searchshahr);
                            ArrayList<String> shaharha = new ArrayList<String>();

                            try {
                                SharedPreferences shlocation = getActivity().getSharedPreferences("settings", Context.MODE_PRIVATE);
                                String locations2 = shlocation.getString("locations", "");

                                JSONArray datalocations2 = new JSONArray(locations2);
                                for (int i = 0; i < datalocations2.length(); i++) {
                                    // Matching uses the whole current text, so several entries
                                    // with the same province name each add their cities to the
                                    // list.
                                    if (datalocations2.getJSONObject(i).getString("value3").equals(txt.getText().toString())) {

                                        String shaharhajoda[] = datalocations2.getJSONObject(i).getString("value4").split("\n");
                                        for (int j = 0; j < shaharhajoda.length; j++) {
                                            shaharha.add(shaharhajoda[j]);
                                        }

                                    }
                                }

                            } catch (JSONException e) {
                                e.printStackTrace();
                            }

                            lvshahr.setVisibility(View.GONE);

                            final ArrayAdapter<String> adaptershahr = new ArrayAdapter<String>(getActivity(),
                                    android.R.layout.simple_list_item_1,
                                    android.R.id.text1, shaharha);
                            lvshahr.setAdapter(adaptershahr);

                            final EditText shahr = (EditText) cv.findViewById(R.id.shahr);
                            try {
                                lvshahr.setVisibility(View.VISIBLE);
                                // An empty filter string restores the unfiltered city list for the
                                // newly built adapter.
                                adaptershahr.getFilter().filter("");
                            }catch (Exception e){

                            }

                            shahr.removeTextChangedListener(shahrwatcher[0]);
                            // The new city watcher captures this round's adaptershahr, so typing
                            // in the city field filters the cities of the province entered most
                            // recently.
                            shahr.addTextChangedListener(shahrwatcher[0] = new TextWatcher() {
                                @Override
                                public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

                                }

                                @Override
                                public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

                                }

                                @Override
                                public void afterTextChanged(Editable editable) {
                                    try {
                                        lvshahr.setVisibility(View.VISIBLE);
                                        adaptershahr.getFilter().filter(editable);
                                    }catch (Exception e){}
                                }
                            });

                            // setText fires the city watcher, which makes the list visible and
                            // filters it again; the list is hidden only afterwards, so it ends up
                            // hidden.
                            lvshahr.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                                @Override
                                public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                                    shahr.setText(((TextView) view).getText().toString());
                                    lvshahr.setVisibility(View.GONE);
                                }
                            });
                        }catch (Exception e){}
                    }
                });

                // Tapping a province copies it into the field. That fires the province watcher,
                // which shows the list and builds the city list for the exact name; the next line
                // then hides the province list again.
                lvostan.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {

                        txt.setText(((TextView) view).getText().toString());
                        lvostan.setVisibility(View.GONE);
                    }
                });

                // Restores the saved province first. Setting the text fires the province watcher,
                // which builds that province's city list and registers the city watcher. The saved
                // city is then set after it, so it passes through the city watcher registered for
                // the right province.
                if (sp.getString("ostan", "").length() > 0) {
                    txtostan.setText(sp.getString("ostan", ""));
                }

                if (sp.getString("shahr", "").length() > 0) {
                    txtshahr.setText(sp.getString("shahr", ""));
                }

                btnsave.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {

                        // Only one error is shown per tap: an empty province is flagged first,
                        // then an empty city. The choice is saved only when both fields are
                        // non-empty.
                        if (txtostan.getText().toString().length() == 0) {
                            txtostan.setError("شهر را انتخاب کنید");
                        } else if (txtshahr.getText().toString().length() == 0) {
                            txtshahr.setError("منطقه را انتخاب کنید");
                        } else {
                            // Saves the typed values exactly as entered, marks the choice as made,
                            // and restarts the app with the same sequence the all-provinces button
                            // uses.
                            SharedPreferences.Editor editor = sp.edit();
                            editor.putString("ostan", txtostan.getText().toString()).commit();
                            editor.putString("shahr", txtshahr.getText().toString()).commit();
                            editor.putString("selected", "yes").commit();

                            locationdialog.cancel();

                            Intent i = getActivity().getPackageManager()
                                    .getLaunchIntentForPackage( getActivity().getPackageName() );
                            getActivity().finishAffinity();
                            getActivity().startActivity(i);
                            System.exit(0);

                        }
                    }
                });
            }
        });

        ImageView pinshode = (ImageView)v.findViewById(R.id.pinshode);
        pinshode.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Opens bookmarkActivity on top of the current activity.
                Intent intent = new Intent(getActivity(), bookmarkActivity.class);
                startActivity(intent);
            }
        });

        ImageView sort = (ImageView)v.findViewById(R.id.bottomsort);
        // Opens the sort dialog, preselects its radio buttons from the "sort" file, and on confirm
        // saves the checked labels and reloads the list when the host is listfilehaActivity.
        sort.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                LayoutInflater layoutInflaterAndroid = (LayoutInflater)  getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                View cv = layoutInflaterAndroid.inflate(R.layout._cvasort, null);

                final Context context= getActivity();

                Context contextThemeWrapper = new ContextThemeWrapper(context, R.style.Theme_AppCompat_DayNight_Dialog_Alert);
                AlertDialog.Builder builder = new AlertDialog.Builder(contextThemeWrapper);
                builder.setView(cv);

                final AlertDialog sortdialog = builder.create();
                sortdialog.show();
                final SharedPreferences sp = getActivity().getSharedPreferences("sort", Context.MODE_PRIVATE);

                // A stored "orderby" equal to this label checks R.id.orderby. Any other value,
                // including the unset default "", checks orderbydeasc, so orderbydeasc is the
                // default.
                if(sp.getString("orderby","").equals("نزولی")){
                    RadioButton rdorderby = (RadioButton)cv.findViewById(R.id.orderby);
                    rdorderby.setChecked(true);
                }else {
                    RadioButton rdorderby2 = (RadioButton)cv.findViewById(R.id.orderbydeasc);
                    rdorderby2.setChecked(true);
                }

                // Each of the five known "sortby" labels maps to one button. An unset or
                // unrecognised value leaves the group as the layout defines it.
                if(sp.getString("sortby","").equals("کد فایل")) {
                    RadioButton radiosort = (RadioButton) cv.findViewById(R.id.codefilesort);
                    radiosort.setChecked(true);
                }

                else if(sp.getString("sortby","").equals("متراژ بنا")) {
                    RadioButton radiosort = (RadioButton) cv.findViewById(R.id.metrajbanasort);
                    radiosort.setChecked(true);
                }

                else if(sp.getString("sortby","").equals("متراژ زمین")) {
                    RadioButton radiosort = (RadioButton) cv.findViewById(R.id.metrajzaminsort);
                    radiosort.setChecked(true);
                }

                else if(sp.getString("sortby","").equals("مبلغ کل")) {
                    RadioButton radiosort = (RadioButton) cv.findViewById(R.id.mablaghkolsort);
                    radiosort.setChecked(true);
                }

                else if(sp.getString("sortby","").equals("تاریخ ثبت")) {
                    RadioButton radiosort = (RadioButton) cv.findViewById(R.id.tarikhsabtsort);
                    radiosort.setChecked(true);
                }

                Button sort = (Button)cv.findViewById(R.id.btnsort);
                sort.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Stores the checked button's visible text rather than an id, so the saved
                        // value is exactly the label compared against above the next time the
                        // dialog opens.
                        RadioGroup rgsort = (RadioGroup)cv.findViewById(R.id.barasase);
                        int selectedId = rgsort.getCheckedRadioButtonId();
                        RadioButton radioButton = (RadioButton) cv.findViewById(selectedId);
                        String selectedsort = radioButton.getText().toString();
                        sp.edit().putString("sortby",selectedsort).commit();

                        RadioGroup rgorderby2 = (RadioGroup)cv.findViewById(R.id.orderbyrg);
                        int selectedId2 = rgorderby2.getCheckedRadioButtonId();
                        RadioButton radioButton2 = (RadioButton) cv.findViewById(selectedId2);
                        String selectedsort2 = radioButton2.getText().toString();
                        sp.edit().putString("orderby",selectedsort2).commit();

                        // The dialog is closed before the reload starts, so the reload runs with
                        // the new sort already committed.
                        sortdialog.cancel();

                        try {
                            // Reads the host activity's class name through PackageManager. The
                            // reload only runs when that name contains listfilehaActivity, so
                            // other hosts just keep the saved sort. A NameNotFoundException leaves
                            // the name empty, which fails the check.
                            PackageManager pm = getActivity().getPackageManager();
                            String currentActivityName="";
                            try {
                                ActivityInfo activityInfo = pm.getActivityInfo(
                                        getActivity().getComponentName(), 0);
                                currentActivityName = activityInfo.name;
                            } catch (PackageManager.NameNotFoundException e) {
                                e.printStackTrace();
                            }
                            if(currentActivityName.contains("listfilehaActivity")) {
                                listfilehaActivity li = (listfilehaActivity) getActivity();
                                // Reload sequence: clear filesadded, clear gl, set page to 1 in
                                // "page0", then call loadfileha with the "id" from the "zoonkan"
                                // data JSON, or with "0" when no data is stored. The same sequence
                                // is repeated after filter save, filter clear and the startup
                                // prompt.
                                li.filesadded.clear();

                                SharedPreferences sh = getActivity().getSharedPreferences("zoonkan", Context.MODE_PRIVATE);
                                if (sh.getString("data", "").length() > 0) {
                                    JSONObject zoonkan = new JSONObject(sh.getString("data", ""));
                                    li.gl.removeAllViews();
                                    SharedPreferences s = getActivity().getSharedPreferences("page0", Context.MODE_PRIVATE);
                                    s.edit().putInt("page", 1).commit();

                                    li.loadfileha(zoonkan.getString("id"));
                                } else {
                                    SharedPreferences s = getActivity().getSharedPreferences("page0", Context.MODE_PRIVATE);
                                    s.edit().putInt("page", 1).commit();
                                    li.gl.removeAllViews();
                                    li.loadfileha("0");

                                }
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                });
            }
        });

        // Sets the filter icon's initial tint; this icon is also the one the filter dialog's
        // buttons and the startup prompt recolor later.
        ImageView filter = (ImageView) v.findViewById(R.id.filter);
         SharedPreferences spfilter = getActivity().getSharedPreferences("fitlers", Context.MODE_PRIVATE);
        if (spfilter.getAll().size() > 0) {
            filter.setColorFilter(Color.RED);

        } else {
            filter.setColorFilter(Color.WHITE);
        }

        // Opens the filter dialog, fills its fields, checkboxes and radio cards from "fitlers",
        // and wires setfilter to save everything and cancelfilter to clear it, reloading the list
        // each time.
        filter.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                LayoutInflater layoutInflaterAndroid = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                View cv = layoutInflaterAndroid.inflate(R.layout._cvfilter, null);

                final Context context = getActivity();

                Context contextThemeWrapper = new ContextThemeWrapper(context, R.style.Theme_AppCompat_DayNight_Dialog_Alert);

                AlertDialog.Builder builder = new AlertDialog.Builder(contextThemeWrapper);
                builder.setView(cv);

                final AlertDialog filterdialog = builder.create();
                filterdialog.show();

                // Every EditText in the dialog, found recursively, gets a watcher that rewrites
                // its text through helper.toprice. The watcher removes itself before setText so
                // the rewrite does not re-enter afterTextChanged, adds itself back, and moves the
                // cursor to the end. A NumberFormatException leaves the text as typed.
                List<View> editmoney = getall_children(cv);
                for (int i = 0; i < editmoney.size(); i++) {
                    if (editmoney.get(i) instanceof EditText) {
                        EditText txt = (EditText) editmoney.get(i);
                        txt.addTextChangedListener(new TextWatcher() {
                            @Override
                            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                            }

                            @Override
                            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                            }

                            @Override
                            public void afterTextChanged(Editable editable) {
                                txt.removeTextChangedListener(this);
                                helper h = new helper(getActivity());

                                try {
                                    txt.setText(h.toprice(txt.getText().toString()));
                                } catch (NumberFormatException nfe) {
                                    nfe.printStackTrace();
                                }
                                txt.addTextChangedListener(this);
                                txt.setSelection(txt.getText().length());
                            }
                        });
                    }
                }

                Button setfilter = (Button) cv.findViewById(R.id.setfilter);
                // Opened with the same name the icon-tint checks use, so anything stored here
                // turns the icon red.
                SharedPreferences sp = getActivity().getSharedPreferences("fitlers", Context.MODE_PRIVATE);

                final EditText metrajaz = (EditText) cv.findViewById(R.id.metrajaz);
                EditText metrajta = (EditText) cv.findViewById(R.id.metrajta);
                // The watchers above are already attached, so each restored value also passes
                // through toprice. A missing key gives an empty field.
                metrajaz.setText(sp.getString("metrajaz", ""));
                metrajta.setText(sp.getString("metrajta", ""));

                final EditText otaghaz = (EditText) cv.findViewById(R.id.otaghaz);
                EditText otaghta = (EditText) cv.findViewById(R.id.otaghta);
                otaghaz.setText(sp.getString("otaghaz", ""));
                otaghta.setText(sp.getString("otaghta", ""));

                final EditText tabagheaz = (EditText) cv.findViewById(R.id.tabagheaz);
                EditText tabagheta = (EditText) cv.findViewById(R.id.tabagheta);
                tabagheaz.setText(sp.getString("tabagheaz", ""));
                tabagheta.setText(sp.getString("tabagheta", ""));

                final EditText omrebanaaz = (EditText) cv.findViewById(R.id.omrebanaaz);
                EditText omrebanata = (EditText) cv.findViewById(R.id.omrebanata);
                omrebanaaz.setText(sp.getString("omrebanaaz", ""));
                omrebanata.setText(sp.getString("omrebanata", ""));

                final EditText gheymatkolaz = (EditText) cv.findViewById(R.id.gheymatkolaz);
                EditText gheymatkolta = (EditText) cv.findViewById(R.id.gheymatkolta);
                gheymatkolaz.setText(sp.getString("gheymatkolaz", ""));
                gheymatkolta.setText(sp.getString("gheymatkolta", ""));

                final EditText rahnaz = (EditText) cv.findViewById(R.id.rahnaz);
                EditText rahnta = (EditText) cv.findViewById(R.id.rahnta);
                rahnaz.setText(sp.getString("rahnaz", ""));
                rahnta.setText(sp.getString("rahnta", ""));

                final EditText ejareaz = (EditText) cv.findViewById(R.id.ejareaz);
                EditText ejareta = (EditText) cv.findViewById(R.id.ejareta);
                ejareaz.setText(sp.getString("ejareaz", ""));
                ejareta.setText(sp.getString("ejareta", ""));

                CheckBox filterasansor = (CheckBox) cv.findViewById(R.id.filterasansor);
                CheckBox filterparking = (CheckBox) cv.findViewById(R.id.filterparking);
                CheckBox sanaddar = (CheckBox) cv.findViewById(R.id.sanaddar);
                CheckBox faghatrahn = (CheckBox) cv.findViewById(R.id.faghatrahn);
                CheckBox filteranbari = (CheckBox) cv.findViewById(R.id.filteranbari);
                CheckBox filterfaghataks = (CheckBox) cv.findViewById(R.id.filterfaghataks);
                CheckBox filterfaghatfilm = (CheckBox) cv.findViewById(R.id.filterfaghatfilm);
                CheckBox filterfaghatmoshtaridar = (CheckBox) cv.findViewById(R.id.filterfaghatmoshtari);

                // A checkbox is checked only when its stored string is exactly "true"; a missing
                // key defaults to "false".
                if (sp.getString("asansor", "false").equals("true"))
                    filterasansor.setChecked(true);

                if (sp.getString("parking", "false").equals("true"))
                    filterparking.setChecked(true);

                if (sp.getString("anbari", "false").equals("true"))
                    filteranbari.setChecked(true);

                if (sp.getString("sanaddar", "false").equals("true"))
                    sanaddar.setChecked(true);

                if (sp.getString("faghatrahn", "false").equals("true"))
                    faghatrahn.setChecked(true);

                if (sp.getString("faghataks", "false").equals("true"))
                    filterfaghataks.setChecked(true);

                if (sp.getString("faghatfilm", "false").equals("true"))
                    filterfaghatfilm.setChecked(true);
                if (sp.getString("faghatmoshtaridar", "false").equals("true"))
                    filterfaghatmoshtaridar.setChecked(true);

                // These must be loaded before the card builders run, because the builders compare
                // each label against the fields to decide the delayed preselect.
                jahat = sp.getString("jahat", "");
                mogheyat = sp.getString("mogheyat", "");

                // The position card is appended before the direction card, and both go into the
                // dialog's containerformha.
                mogheyatemelk(cv);

                jahatevahed(cv);

                // Saves every field and checkbox on each tap, including empty values, so after any
                // save "fitlers" holds keys and the icon turns red even when every field was left
                // blank.
                setfilter.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {

                        EditText metrajaz = (EditText) cv.findViewById(R.id.metrajaz);
                        EditText metrajta = (EditText) cv.findViewById(R.id.metrajta);
                        // Commas are stripped before storing, so a field shown as "1,200" is
                        // stored as "1200".
                        sp.edit().putString("metrajaz", metrajaz.getText().toString().replace(",", "")).commit();
                        sp.edit().putString("metrajta", metrajta.getText().toString().replace(",", "")).commit();

                        EditText otaghaz = (EditText) cv.findViewById(R.id.otaghaz);
                        EditText otaghta = (EditText) cv.findViewById(R.id.otaghta);
                        sp.edit().putString("otaghaz", otaghaz.getText().toString().replace(",", "")).commit();
                        sp.edit().putString("otaghta", otaghta.getText().toString().replace(",", "")).commit();

                        EditText tabagheaz = (EditText) cv.findViewById(R.id.tabagheaz);
                        EditText tabagheta = (EditText) cv.findViewById(R.id.tabagheta);
                        sp.edit().putString("tabagheaz", tabagheaz.getText().toString().replace(",", "")).commit();
                        sp.edit().putString("tabagheta", tabagheta.getText().toString().replace(",", "")).commit();

                        EditText omrebanaaz = (EditText) cv.findViewById(R.id.omrebanaaz);
                        EditText omrebanata = (EditText) cv.findViewById(R.id.omrebanata);
                        sp.edit().putString("omrebanaaz", omrebanaaz.getText().toString().replace(",", "")).commit();
                        sp.edit().putString("omrebanata", omrebanata.getText().toString().replace(",", "")).commit();

                        EditText gheymatkolaz = (EditText) cv.findViewById(R.id.gheymatkolaz);
                        EditText gheymatkolta = (EditText) cv.findViewById(R.id.gheymatkolta);
                        sp.edit().putString("gheymatkolaz", gheymatkolaz.getText().toString().replace(",", "")).commit();
                        sp.edit().putString("gheymatkolta", gheymatkolta.getText().toString().replace(",", "")).commit();

                        EditText rahnaz = (EditText) cv.findViewById(R.id.rahnaz);
                        EditText rahnta = (EditText) cv.findViewById(R.id.rahnta);
                        sp.edit().putString("rahnaz", rahnaz.getText().toString().replace(",", "")).commit();
                        sp.edit().putString("rahnta", rahnta.getText().toString().replace(",", "")).commit();

                        EditText ejareaz = (EditText) cv.findViewById(R.id.ejareaz);
                        EditText ejareta = (EditText) cv.findViewById(R.id.ejareta);
                        sp.edit().putString("ejareaz", ejareaz.getText().toString().replace(",", "")).commit();
                        sp.edit().putString("ejareta", ejareta.getText().toString().replace(",", "")).commit();

                        CheckBox filterasansor = (CheckBox) cv.findViewById(R.id.filterasansor);
                        CheckBox filterparking = (CheckBox) cv.findViewById(R.id.filterparking);
                        CheckBox sanaddar = (CheckBox) cv.findViewById(R.id.sanaddar);
                        CheckBox faghatrahn = (CheckBox) cv.findViewById(R.id.faghatrahn);
                        CheckBox filteranbari = (CheckBox) cv.findViewById(R.id.filteranbari);
                        CheckBox filterfaghataks = (CheckBox) cv.findViewById(R.id.filterfaghataks);
                        CheckBox filterfaghatfilm = (CheckBox) cv.findViewById(R.id.filterfaghatfilm);
                        CheckBox filterfaghatmoshtaridar = (CheckBox) cv.findViewById(R.id.filterfaghatmoshtari);

                        if (filterasansor.isChecked())
                            sp.edit().putString("asansor", "true").commit();
                        else
                            sp.edit().putString("asansor", "false").commit();

                        if (filterparking.isChecked())
                            sp.edit().putString("parking", "true").commit();
                        else
                            sp.edit().putString("parking", "false").commit();

                        if (filteranbari.isChecked())
                            sp.edit().putString("anbari", "true").commit();
                        else
                            sp.edit().putString("anbari", "false").commit();

                        if (sanaddar.isChecked())
                            sp.edit().putString("sanaddar", "true").commit();
                        else
                            sp.edit().putString("sanaddar", "false").commit();

                        if (faghatrahn.isChecked())
                            sp.edit().putString("faghatrahn", "true").commit();
                        else
                            sp.edit().putString("faghatrahn", "false").commit();

                        if (filterfaghataks.isChecked())
                            sp.edit().putString("faghataks", "true").commit();
                        else
                            sp.edit().putString("faghataks", "false").commit();

                        if (filterfaghatfilm.isChecked())
                            sp.edit().putString("faghatfilm", "true").commit();
                        else
                            sp.edit().putString("faghatfilm", "false").commit();

                        if (filterfaghatmoshtaridar.isChecked())
                            sp.edit().putString("faghatmoshtaridar", "true").commit();
                        else
                            sp.edit().putString("faghatmoshtaridar", "false").commit();

                        // Saves the labels last written by the radio listeners, or the values
                        // loaded when the dialog opened if no button was tapped.
                        sp.edit().putString("jahat",jahat).commit();
                        sp.edit().putString("mogheyat",mogheyat).commit();

                        filterdialog.cancel();
                        // Assumes the host activity is a listfilehaActivity; its filesadded, gl
                        // and loadfileha members are used directly for the reload.
                        listfilehaActivity li = (listfilehaActivity) getActivity();
                        li.filesadded.clear();
                        try {
                            SharedPreferences sh = getActivity().getSharedPreferences("zoonkan", Context.MODE_PRIVATE);
                            if (sh.getString("data", "").length() > 0) {
                                JSONObject zoonkan = new JSONObject(sh.getString("data", ""));
                                li.gl.removeAllViews();

                                SharedPreferences s = getActivity().getSharedPreferences("page0", Context.MODE_PRIVATE);
                                s.edit().putInt("page", 1).commit();

                                li.loadfileha(zoonkan.getString("id"));
                            } else {
                                SharedPreferences s = getActivity().getSharedPreferences("page0", Context.MODE_PRIVATE);
                                s.edit().putInt("page", 1).commit();
                                li.gl.removeAllViews();
                                li.loadfileha("0");

                            }
                        }catch (JSONException e){e.printStackTrace();}
                        // Recolors the icon from the file's current contents after the save.
                        SharedPreferences spfilter = getActivity().getSharedPreferences("fitlers", Context.MODE_PRIVATE);
                        if (spfilter.getAll().size() > 0) {
                            filter.setColorFilter(Color.RED);

                        } else {
                            filter.setColorFilter(Color.WHITE);
                        }
                    }
                });

                Button cancelfilter = (Button) cv.findViewById(R.id.cancelfilter);
                cancelfilter.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Clearing the whole file removes every filter key, so the tint check that
                        // follows finds it empty and turns the icon white.
                        SharedPreferences sp = getActivity().getSharedPreferences("fitlers", Context.MODE_PRIVATE);
                        sp.edit().clear().commit();

                        filterdialog.cancel();
                        // Reloads the list without filters through the same page-reset sequence,
                        // cast to listfilehaActivity as in the save path.
                        listfilehaActivity li = (listfilehaActivity) getActivity();

                        try {
                            li.filesadded.clear();
                            
                            SharedPreferences sh = getActivity().getSharedPreferences("zoonkan", Context.MODE_PRIVATE);
                            if (sh.getString("data", "").length() > 0) {
                                JSONObject zoonkan = new JSONObject(sh.getString("data",""));


                                li.gl.removeAllViews();
                                SharedPreferences s = getActivity().getSharedPreferences("page0", Context.MODE_PRIVATE);
                                s.edit().putInt("page", 1).commit();
                                li.loadfileha(zoonkan.getString("id"));
                            } else {
                                SharedPreferences s = getActivity().getSharedPreferences("page0", Context.MODE_PRIVATE);
                                s.edit().putInt("page", 1).commit();
                                li.gl.removeAllViews();
                                li.loadfileha("0");
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }

                        SharedPreferences spfilter = getActivity().getSharedPreferences("fitlers", Context.MODE_PRIVATE);
                        if (spfilter.getAll().size() > 0) {
                            filter.setColorFilter(Color.RED);

                        } else {
                            filter.setColorFilter(Color.WHITE);
                        }
                    }
                });

                }
        });

        // When the view is created with filters still stored, a prompt offers to clear them. The
        // positive button empties "fitlers", reloads the list and whitens the icon; the negative
        // button only dismisses the prompt.
        if (spfilter.getAll().size() > 0) {
            AlertDialog dialog =  new AlertDialog.Builder(getActivity()).setTitle("فیلتر روشن است").setMessage("برخی از فیلتر ها روشن است که باعث می شود همه فایل ها را مشاهده نکنید")
                    .setPositiveButton("حذف کردن فیلترها", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {

                            spfilter.edit().clear().commit();
                            listfilehaActivity li = (listfilehaActivity) getActivity();
                            li.filesadded.clear();
                            try {
                                SharedPreferences sh = getActivity().getSharedPreferences("zoonkan", Context.MODE_PRIVATE);
                                if (sh.getString("data", "").length() > 0) {
                                    JSONObject zoonkan = new JSONObject(sh.getString("data", ""));
                                    li.gl.removeAllViews();

                                    SharedPreferences s = getActivity().getSharedPreferences("page0", Context.MODE_PRIVATE);
                                    s.edit().putInt("page", 1).commit();

                                    li.loadfileha(zoonkan.getString("id"));
                                } else {
                                    SharedPreferences s = getActivity().getSharedPreferences("page0", Context.MODE_PRIVATE);
                                    s.edit().putInt("page", 1).commit();
                                    li.gl.removeAllViews();
                                    li.loadfileha("0");
                                }

                            }catch (JSONException e){e.printStackTrace();}
                            filter.setColorFilter(Color.WHITE);
                        }
                    }).setNegativeButton("مشاهده با فیلتر", null)
                    .setIcon(android.R.drawable.ic_dialog_alert).show();
            // getButton returns the dialog's buttons only after show, which is why the buttons are
            // colored after the dialog is built and shown.
            dialog.getButton(DialogInterface.BUTTON_POSITIVE).setTextColor(Color.RED);
            dialog.getButton(DialogInterface.BUTTON_NEGATIVE).setTextColor(Color.BLACK);
            }
        return  v;
    }

    /**
     * Shows a dialog with four search fields. A search is sent only when at least one field is
     * non-empty; otherwise the error is placed on the file-code field whichever fields were tried.
     */
    public void search(){

        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(new ContextThemeWrapper(getActivity(), R.style.Theme_AppCompat_DayNight_Dialog_Alert));

        LayoutInflater layoutInflaterAndroid = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View cvsearch = layoutInflaterAndroid.inflate(R.layout._cvsearch, null);

        dialogBuilder.setView(cvsearch);
        dialogBuilder.show();
        final EditText txtcodefile = (EditText) cvsearch.findViewById(R.id.codefile);
        final EditText address = (EditText) cvsearch.findViewById(R.id.address);
        final EditText tell = (EditText) cvsearch.findViewById(R.id.tell);
        final EditText namemalek = (EditText) cvsearch.findViewById(R.id.malekname);

        Button btnsearch = (Button)cvsearch.findViewById(R.id.search);
        btnsearch.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if(txtcodefile.getText().toString().length()==0 && namemalek.getText().toString().length()==0 && tell.getText().toString().length()==0 && address.getText().toString().length()==0){
                    txtcodefile.setError("هیچ اطلاعاتی وارد نشده");
                } else {

                    // All four values are passed as typed, with empty strings for the blank
                    // fields, so the request always carries every parameter.
                    find(txtcodefile.getText().toString(),address.getText().toString(),tell.getText().toString(),namemalek.getText().toString());

                }
            }
        });
    }

    /**
     * Posts the toast to the main looper after 50 ms, which lets callers on OkHttp worker threads
     * use it. Exceptions raised while showing it are printed and dropped.
     */
    public void alert(final String msg){
        Handler handler = new Handler(Looper.getMainLooper());
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                try {
                    Toast.makeText(getActivity(),msg,Toast.LENGTH_LONG).show();
                }catch (Exception e){e.printStackTrace();}

            }
        }, 50);
    }
    /**
     * Sends a form POST whose credentials depend on helper.adminOrMoshaver. "admin" sends mobile
     * and code from "login" to the first endpoint, and "moshaver" sends username, password and
     * token from "loginUser" to the second. Any other value sends the default body with empty
     * mobile and code to the first endpoint. Both role branches add the four search fields plus
     * mantaghe, shahr and idzoonkan from "searchparams".
     */
    public void find(String codefile,String address,String tel,String malekname){
        alert("در حال جستجو...");
        helper h = new helper(getActivity());
        SharedPreferences sp1 = getActivity().getSharedPreferences("searchparams", Context.MODE_PRIVATE);

        RequestBody formBody = new FormBody.Builder()
                .add("mobile", "")
                .add("code", "")
                .build();

        String url = "https://realestate.example/api/search";

        if(h.adminOrMoshaver().equals("admin")) {

            SharedPreferences sp2 = getActivity().getSharedPreferences("login", Context.MODE_PRIVATE);
            formBody = new FormBody.Builder()
                    .add("mobile", sp2.getString("mobile", ""))
                    .add("code", sp2.getString("code", ""))
                    .add("codefile", codefile)
                    .add("address", address)
                    .add("tell", tel)
                    .add("malekname", malekname)
                    .add("mantaghe", sp1.getString("mantaghe",""))
                    .add("shahr", sp1.getString("shahr",""))
                    .add("idzoonkan", sp1.getString("idzoonkan",""))
                    .build();
        } else if(h.adminOrMoshaver().equals("moshaver")) {

            SharedPreferences sp2 =getActivity().getSharedPreferences("loginUser", Context.MODE_PRIVATE);
            formBody = new FormBody.Builder()
                    .add("username", sp2.getString("username", ""))
                    .add("password", sp2.getString("password", ""))
                    .add("token", sp2.getString("token", ""))
                    .add("codefile", codefile)
                    .add("address", address)
                    .add("tell", tel)
                    .add("malekname", malekname)
                    .add("mantaghe", sp1.getString("mantaghe",""))
                    .add("shahr", sp1.getString("shahr",""))
                    .add("idzoonkan", sp1.getString("idzoonkan",""))
                    .build();
            // Only the moshaver branch switches to the second endpoint; every other case keeps the
            // first URL.
            url = "https://realestate.example/api/searchM";
        }

        Request request = new Request.Builder()
                .url(url).post(formBody)
                .build();

        // filesadded is cleared before the request is queued, whether the request later succeeds
        // or fails.
        listfilehaActivity li = (listfilehaActivity) getActivity();
        li.filesadded.clear();
        // OkHttp calls both callbacks on a worker thread, so failures go through alert and the
        // response handling is posted to the main looper.
        client.newCall(request).enqueue(new Callback() {

            @Override
            public void onFailure(Call call, IOException e) {

                // A network failure only shows the exception's message; the list is not reloaded.
                alert( e.getMessage());
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                try {
                    // The body is read and parsed on the worker thread. A read error or a body
                    // that is not JSON shows the generic retry toast instead.
                    String  myResponse = response.body().string();

                    final JSONObject data = new JSONObject(myResponse);
                    Handler handler = new Handler(Looper.getMainLooper());
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                // A status other than "ok" shows the server's msg; a body that is not
                                // JSON shows the failure message.
                                if (data.getString("status").equals("ok")){
                                    try{
                                        JSONArray filesJson = data.getJSONArray("data");

                                        if (filesJson.length() > 0) {

                                            // Stores the result array in the "tekrari" file and
                                            // sets its flag, committing each of the two edits
                                            // separately, before the list screen is replaced.
                                            getActivity().getSharedPreferences("tekrari", Context.MODE_PRIVATE).edit().putString("files", filesJson.toString()).commit();
                                            getActivity().getSharedPreferences("tekrari", Context.MODE_PRIVATE).edit().putBoolean("tekrari", true).commit();
                                            // finish does not destroy the activity immediately, so
                                            // getActivity still returns it when the intent for a
                                            // fresh listfilehaActivity is built and started.
                                            getActivity().finish();
                                            Intent intent = new Intent(getActivity(), listfilehaActivity.class);
                                            startActivity(intent);

                                        } else {
                                            // A status of "ok" with an empty data array shows the
                                            // not-found toast and leaves the current screen in
                                            // place.
                                            alert("موردی یافت نشد");
                                        }
                                    }catch (Exception e){e.printStackTrace();}
                                } else {
                                    alert(data.getString("msg"));
                                }
                            }catch (Exception e){}
                        }
                    }, 50);

                }catch (Exception e){
                    alert("مشکلی رخ داده مجدد سعی کنید");
                }
            }
        });

    }

    /**
     * Returns the non-group descendants of v in depth-first order, leaving out the ViewGroups
     * themselves. For example, LinearLayout[EditText, LinearLayout[TextView, EditText]] gives
     * [EditText, TextView, EditText]. An empty group contributes nothing, and v itself must be a
     * ViewGroup because of the cast.
     */
    private List<View> getall_children(View v) {
        List<View> all_child = new ArrayList<View>();
        ViewGroup vg = (ViewGroup) v;
        for (int i = 0; i < vg.getChildCount(); i++) {
            View child = vg.getChildAt(i);
            if (child instanceof ViewGroup) {
                // Recurses into nested groups and copies their leaves in order, so leaves keep the
                // same relative order they have on screen.
                List<View> temp = getall_children(child);
                for (int j=0; j < temp.size(); j++) {
                    all_child.add(temp.get(j));
                }
            } else {
                all_child.add(child);
            }
        }
        return all_child;
    }
}
