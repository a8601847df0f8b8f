/*
 * Shows one property file's details, read from the "file" preferences entry. It rewrites the
 * record's jsondata into one card per key inside a grid, fills two image sliders, and shows a
 * video button when videos exist. While building the cards it accumulates sharetext, a plain-text
 * summary that the share button in showcalls' bottom sheet later sends. That sheet also dials
 * contacts, reports, bookmarks, opens related screens and deletes the file. removefile,
 * setbookmark and report post role-dependent form bodies through the OkHttp client taken from the
 * bound server service, so they rely on onStart's binding having connected first.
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
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.view.ContextThemeWrapper;
import androidx.gridlayout.widget.GridLayout;

import com.denzcoskun.imageslider.ImageSlider;
import com.denzcoskun.imageslider.constants.ScaleTypes;
import com.denzcoskun.imageslider.models.SlideModel;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.smarteist.autoimageslider.IndicatorView.animation.type.IndicatorAnimationType;
import com.smarteist.autoimageslider.SliderAnimations;
import com.smarteist.autoimageslider.SliderView;

import java.io.IOException;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Locale;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

public class filedetailActivity extends AppCompatActivity {
    LayoutInflater inflater;
    /**
     * Starts with a heading line, then gets one line per shareable card and finally the image and
     * video URLs; the share button splits it on newlines, so each appended entry must stay on its
     * own line.
     */
    String sharetext = "اطلاعات فایل : \n";
    /**
     * The whole stored record, set in onCreate once it parses; its "id" is read again by the
     * report, bookmark, remove and clients actions.
     */
    JSONObject fileJson;
    /**
     * Not created here: it is assigned in onServiceConnected, so it stays null until the service
     * binding completes.
     */
    OkHttpClient client;
    server mService;
    /**
     * The owner name and the four contact numbers are copied from the parsed data near the end of
     * onCreate's parsing and shown by showcalls; they stay empty strings if parsing stops earlier.
     */
    String malek = "";
    String mobile1 = "";
    String mobile2 = "";
    String tell1 = "";
    String tell2 = "";
    /**
     * True while the full-screen ImageSlider is visible, so onBackPressed hides it instead of
     * leaving the screen.
     */
    boolean showingimg = false;

    boolean mBound = false;
    /**
     * Connection to the server service; mBound records whether the link is up, and client is
     * refreshed on each new connection.
     */
    private ServiceConnection connection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName className,
                                       IBinder service) {
            // Bound to the server service; take its shared HTTP client
            server.LocalBinder binder = (server.LocalBinder) service;
            mService = binder.getService();
            mBound = true;
            client = mService.getServer();


        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            // Only the flag is reset here; mService and client keep their last values.
            mBound = false;
        }
    };



    /**
     * Wraps a one-shot Iterator so it can drive a for-each loop; the returned Iterable hands back
     * the same iterator each time, so it can be looped over only once.
     */
    private <T> Iterable<T> iterate(final Iterator<T> i) {
        return new Iterable<T>() {
            public Iterator<T> iterator() {
                return i;
            }
        };
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_filedetail);
        inflater =
                (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // The record arrives through the "file" preferences under "data"; with the empty default,
        // new JSONObject throws and the outer catch leaves the screen without cards.
        SharedPreferences savefile =  getSharedPreferences("file", Context.MODE_PRIVATE);
        GridLayout gvfile = (GridLayout)findViewById(R.id.gvfiledetail);

        Display display = getWindowManager().getDefaultDisplay();
        Point size = new Point();
        // Cards are sized from the display width minus 10 pixels so each one nearly fills a row of
        // the grid.
        display.getSize(size);
        int width = size.x;

        String sfile = savefile.getString("data","");
        try {
            JSONObject jfile = new JSONObject(sfile);
            fileJson = jfile;
            // jsondata is a JSON object stored as a string inside the record; it is rewritten as
            // text before parsing so grouped flag entries become single readable pairs.
            String jsondata = jfile.getString("jsondata");
            // Each replacement matches one exact serialization: a "null" entry holding the group
            // label, followed by every flag of the group in a fixed order with exactly one true.
            // It becomes a single label-to-choice pair; for example, the group with only its first
            // flag true becomes the label mapped to that flag's name. Any other order, spacing or
            // mix of flags is left as it is.
            jsondata = jsondata.replace("\"null\":\"جهت واحد\",\"شمالی\":true,\"جنوبی\":false,\"شرقی\":false,\"غربی\":false,\"میانی\":false","\"جهت واحد\":\"شمالی\"");
            jsondata = jsondata.replace("\"null\":\"جهت واحد\",\"شمالی\":false,\"جنوبی\":true,\"شرقی\":false,\"غربی\":false,\"میانی\":false","\"جهت واحد\":\"جنوبی\"");
            jsondata = jsondata.replace("\"null\":\"جهت واحد\",\"شمالی\":false,\"جنوبی\":false,\"شرقی\":true,\"غربی\":false,\"میانی\":false","\"جهت واحد\":\"شرقی\"");
            jsondata = jsondata.replace("\"null\":\"جهت واحد\",\"شمالی\":false,\"جنوبی\":false,\"شرقی\":false,\"غربی\":true,\"میانی\":false","\"جهت واحد\":\"غربی\"");
            jsondata = jsondata.replace("\"null\":\"جهت واحد\",\"شمالی\":false,\"جنوبی\":false,\"شرقی\":false,\"غربی\":false,\"میانی\":true","\"جهت واحد\":\"میانی\"");

            // Any single true flag left for these four names, with or without a space after the
            // colon, becomes a position pair. This runs after the group rewrites, so flags already
            // folded there no longer appear in the text.
            jsondata = jsondata.replace("\"شمالی\": true","\"موقعیت ملک\":\"شمالی\"");
            jsondata = jsondata.replace("\"شمالی\":true","\"موقعیت ملک\":\"شمالی\"");
            jsondata = jsondata.replace("\"جنوبی\": true","\"موقعیت ملک\":\"جنوبی\"");
            jsondata = jsondata.replace("\"جنوبی\":true","\"موقعیت ملک\":\"جنوبی\"");
            jsondata = jsondata.replace("\"شرقی\": true","\"موقعیت ملک\":\"شرقی\"");
            jsondata = jsondata.replace("\"شرقی\":true","\"موقعیت ملک\":\"شرقی\"");
            jsondata = jsondata.replace("\"غربی\": true","\"موقعیت ملک\":\"غربی\"");
            jsondata = jsondata.replace("\"غربی\":true","\"موقعیت ملک\":\"غربی\"");

            // The same folding for the facade group: nine flags in a fixed order, exactly one
            // true, collapsed into one label-to-choice pair.
            jsondata = jsondata.replace("\"null\":\"نمای ساختمان\",\"چوب\":true,\"کلاسیک\":false,\"مدرن\":false,\"سنگ\":false,\"سیمان\":false,\"آجر\":false,\"کامپوزیت\":false,\"شیشه\":false,\"ترکیبی\":false","\"نمای ساختمان\":\"چوب\"");
            jsondata = jsondata.replace("\"null\":\"نمای ساختمان\",\"چوب\":false,\"کلاسیک\":true,\"مدرن\":false,\"سنگ\":false,\"سیمان\":false,\"آجر\":false,\"کامپوزیت\":false,\"شیشه\":false,\"ترکیبی\":false","\"نمای ساختمان\":\"کلاسیک\"");
            jsondata = jsondata.replace("\"null\":\"نمای ساختمان\",\"چوب\":false,\"کلاسیک\":false,\"مدرن\":true,\"سنگ\":false,\"سیمان\":false,\"آجر\":false,\"کامپوزیت\":false,\"شیشه\":false,\"ترکیبی\":false","\"نمای ساختمان\":\"مدرن\"");
            jsondata = jsondata.replace("\"null\":\"نمای ساختمان\",\"چوب\":false,\"کلاسیک\":false,\"مدرن\":false,\"سنگ\":true,\"سیمان\":false,\"آجر\":false,\"کامپوزیت\":false,\"شیشه\":false,\"ترکیبی\":false","\"نمای ساختمان\":\"سنگ\"");
            jsondata = jsondata.replace("\"null\":\"نمای ساختمان\",\"چوب\":false,\"کلاسیک\":false,\"مدرن\":false,\"سنگ\":false,\"سیمان\":true,\"آجر\":false,\"کامپوزیت\":false,\"شیشه\":false,\"ترکیبی\":false","\"نمای ساختمان\":\"سیمان\"");
            jsondata = jsondata.replace("\"null\":\"نمای ساختمان\",\"چوب\":false,\"کلاسیک\":false,\"مدرن\":false,\"سنگ\":false,\"سیمان\":false,\"آجر\":true,\"کامپوزیت\":false,\"شیشه\":false,\"ترکیبی\":false","\"نمای ساختمان\":\"آجر\"");
            jsondata = jsondata.replace("\"null\":\"نمای ساختمان\",\"چوب\":false,\"کلاسیک\":false,\"مدرن\":false,\"سنگ\":false,\"سیمان\":false,\"آجر\":false,\"کامپوزیت\":true,\"شیشه\":false,\"ترکیبی\":false","\"نمای ساختمان\":\"کامپوزیت\"");
            jsondata = jsondata.replace("\"null\":\"نمای ساختمان\",\"چوب\":false,\"کلاسیک\":false,\"مدرن\":false,\"سنگ\":false,\"سیمان\":false,\"آجر\":false,\"کامپوزیت\":false,\"شیشه\":true,\"ترکیبی\":false","\"نمای ساختمان\":\"شیشه\"");
            jsondata = jsondata.replace("\"null\":\"نمای ساختمان\",\"چوب\":false,\"کلاسیک\":false,\"مدرن\":false,\"سنگ\":false,\"سیمان\":false,\"آجر\":false,\"کامپوزیت\":false,\"شیشه\":false,\"ترکیبی\":true","\"نمای ساختمان\":\"ترکیبی\"");

            // First, every quoted "شهر" becomes the unquoted name منطقه; then every quoted "استان"
            // becomes the unquoted name شهر. org.json accepts unquoted names. Doing the steps in
            // the other order would rename the "استان" key twice.
            JSONObject jdata = new JSONObject(jsondata.replace("\"شهر\"","منطقه").replace("\"استان\"","شهر"));
            // The record id is added as its own card, so it is listed and shared with the other
            // fields.
            jdata.put("شناسه فایل",jfile.getString("id"));
            Iterable<String> keys = iterate(jdata.keys());
            // One card is inflated per key; getString turns booleans and numbers into their text,
            // which is why flags are recognised below by comparing against "true" and "false".
            for (String k : keys) {
                try {
                    String value = jdata.getString(k);
                    // A value that contains any of these three phrases gets no card and no share
                    // line; if getString fails here, the error is ignored and the key is still
                    // rendered.
                    if(value.contains("اضافه کردن تصویر")||value.contains("فیلم / عکس +")||value.contains("ثبت اطلاعات")){
                        continue;
                    }
                }catch (Exception e){

                }
                View cv = inflater.inflate(R.layout.cvdetailfile, null);

                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(width - 10, LinearLayout.LayoutParams.WRAP_CONTENT);
                params.gravity = Gravity.CENTER;
                cv.setLayoutParams(params);

                TextView t = cv.findViewById(R.id.cvdetailtitle);
                TextView description = cv.findViewById(R.id.cvdetailtxt);
                t.setText(k);
                // A true flag shows the darad mark and is shared as the key with a check mark. A
                // false flag shows nadarad, but that card is never added, because of the check at
                // the end of the loop.
                if (jdata.getString(k).equals("true")) {
                    cv.findViewById(R.id.darad).setVisibility(View.VISIBLE);
                    sharetext = sharetext + k + " ✓" + "\n";
                } else if (jdata.getString(k).equals("false")) {
                    cv.findViewById(R.id.nadarad).setVisibility(View.VISIBLE);
                } else {
                    String data = jdata.getString(k);
                    // Mobile, phone and file-id values keep their digits as typed; parsing them
                    // would drop a leading zero and the formatter would insert commas.
                    if (k.contains("همراه") || k.contains("تلفن") || k.contains("شناسه فایل")) {

                    } else {
                        try {
                            // Numeric values are grouped with US separators, so "2500000" becomes
                            // "2,500,000". Anything parseLong rejects, such as "12.5", an empty
                            // value or text, stays unchanged.
                            DecimalFormat formatter = (DecimalFormat) NumberFormat.getInstance(Locale.US);
                            long num = Long.parseLong(data);
                            formatter.applyPattern("#,###,###,###");
                            String formatted = formatter.format(num);
                            data = formatted;
                        } catch (Exception e) {
                        }
                    }
                    description.setText(data);
                    description.setVisibility(View.VISIBLE);
                    // A line is left out of the shared text when its value contains "null" or its
                    // key is a mobile, phone or exact-address field.
                    if (data.contains("null") || k.contains("همراه") || k.contains("تلفن") || k.contains("آدرس دقیق")) {
                    } else {
                        sharetext = sharetext + k + " : " + data + "\n";
                    }

                }
                // Empty values and false flags are not added to the grid, even though a card was
                // inflated for them.
                if (!jdata.getString(k).isEmpty() && !jdata.getString(k).equals("false")) {
                    gvfile.addView(cv);
                }
            }
            // getString throws if any of these five keys is absent, which jumps to the outer catch
            // and skips all of the image and video setup below.
            malek = jdata.getString("نام مالک");
            mobile1 = jdata.getString("شماره همراه");
            mobile2 = jdata.getString("شماره همراه 2");
            tell1 = jdata.getString("تلفن ثابت");
            tell2 = jdata.getString("تلفن ثابت 2");

            sharetext = sharetext + "\n"+ "مشاهده تصاویر و فیلم ها:";
            try {
                // Images are used only when the comma-separated list contains "UserFiles";
                // otherwise the default logo fills the auto slider.
                if(jfile.getString("images").contains("UserFiles")){
                    String[] image = jfile.getString("images").split(",");
                    ArrayList<SlideModel> imagelist = new ArrayList<SlideModel>();
                    SliderView sliderView = findViewById(R.id.imageSlider);
                    SliderAdapter adapter = new SliderAdapter(this);

                    // Walks the list backwards, so the last URL is shown and shared first. Empty
                    // pieces from leading or doubled commas are skipped; split already drops
                    // trailing empty pieces.
                    for(int i = image.length - 1; i >= 0; i--){
                        if (image[i].length() > 0) {


                            sharetext = sharetext + "\n\n" + image[i];

                            String imageUrl = image[i];
                            try {
                                // The same URL feeds two sliders: a SlideModel for the full-screen
                                // ImageSlider and a SliderItem for the SliderView, which cycles
                                // every 3 seconds.
                                SlideModel slide = new SlideModel(imageUrl, ScaleTypes.CENTER_INSIDE);
                                imagelist.add(slide);
                            }catch (Exception e){

                            }

                            SliderItem sliderItem = new SliderItem();
                            sliderItem.setImageUrl(image[i]);
                            sliderItem.setDescription("");
                            adapter.addItem(sliderItem);

                            sliderView.setSliderAdapter(adapter);

                            sliderView.setIndicatorAnimation(IndicatorAnimationType.COLOR);
                            sliderView.setSliderTransformAnimation(SliderAnimations.SIMPLETRANSFORMATION);
                            sliderView.setScrollTimeInSec(3); //set scroll delay in seconds
                            sliderView.startAutoCycle();
                        }


                    }
                    ImageSlider imageSlider = findViewById(R.id.image_slider);
                    // imagelist stays empty when every piece was empty or every SlideModel failed;
                    // in that case the logo item is shown instead.
                    if(imagelist.size() > 0) {
                        ((TextView) findViewById(R.id.tedadslide)).setText("" + (image.length - 1));

                        // Tapping imgfull0 reveals the full-screen slider and sets showingimg, so
                        // the back key closes that slider first.
                        findViewById(R.id.imgfull0).setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {

                                findViewById(R.id.image_slider).setVisibility(View.VISIBLE);
                                showingimg = true;
                            }
                        });

                        imageSlider.setImageList(imagelist);
                    }else{

                        // no usable image: show the default logo
                        SliderItem sliderItem = new SliderItem();
                        sliderItem.setImageUrl("https://realestate-app.example/UserFiles/_gj8c8g0k_logodefaultt.jpg");
                        sliderItem.setDescription("");
                        adapter.addItem(sliderItem);

                        sliderView.setSliderAdapter(adapter);

                        sliderView.setIndicatorAnimation(IndicatorAnimationType.COLOR);
                        sliderView.setSliderTransformAnimation(SliderAnimations.SIMPLETRANSFORMATION);
                        sliderView.setScrollTimeInSec(3); //set scroll delay in seconds
                        sliderView.startAutoCycle();
                    }

                }else{

                    SliderView sliderView = findViewById(R.id.imageSlider);
                    SliderAdapter adapter = new SliderAdapter(this);
                    SliderItem sliderItem = new SliderItem();
                    sliderItem.setImageUrl("https://realestate-app.example/UserFiles/_gj8c8g0k_logodefaultt.jpg");
                    sliderItem.setDescription("");
                    adapter.addItem(sliderItem);
                    sliderView.setSliderAdapter(adapter);

                    sliderView.setIndicatorAnimation(IndicatorAnimationType.COLOR);
                    sliderView.setSliderTransformAnimation(SliderAnimations.SIMPLETRANSFORMATION);
                    sliderView.setScrollTimeInSec(3); //set scroll delay in seconds
                    sliderView.startAutoCycle();
                }
            }catch (JSONException ie){
                ie.printStackTrace();
            }
            try {
                // Video URLs are gathered the same way, last first, and are only appended to the
                // shared text; the list just decides whether the video section and its button
                // appear.
                if(jfile.getString("videos").contains("UserFiles")){
                    String[] video = jfile.getString("videos").split(",");
                    ArrayList<String> videolist = new ArrayList<String>();
                    for(int i = video.length - 1; i >= 0; i--){
                        if (video[i].length() > 0) {
                            videolist.add(video[i]);
                            sharetext = sharetext + "\n\n" + video[i];

                        }
                    }
                   if(videolist.size() > 0) {
                      GridLayout g = findViewById(R.id.gvfiledetail3);
                      g.setVisibility(View.VISIBLE);
                      findViewById(R.id.showvideos).setOnClickListener(new View.OnClickListener() {
                          @Override
                          public void onClick(View view) {
                              // videoslider is started without extras.
                              Intent videos = new Intent(filedetailActivity.this, videoslider.class);
                              startActivity(videos);

                          }
                      });
                   }
                }
            }catch (JSONException je){
                je.printStackTrace();
            }
        } catch (JSONException e) {
            // A parse failure of the record or of jsondata leaves any cards added before it in
            // place.
            e.printStackTrace();
        }
    }
    /**
     * Builds and shows a bottom sheet for the loaded file with the owner's contacts and action
     * buttons; it reads the fields onCreate filled, so the contacts are empty strings if parsing
     * stopped early.
     */
    public void showcalls(View view) {

        View c = inflater.inflate(R.layout.calls, null);
        TextView txtmalek = c.findViewById(R.id.cvtxtmalek);
        txtmalek.setText(malek);

        Button edit = c.findViewById(R.id.edit);

        edit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(filedetailActivity.this,editfileActivity.class);
                startActivity(intent);
            }
        });

        TextView txtmobile1 = c.findViewById(R.id.cvtxtmobile1);
        txtmobile1.setText(mobile1);
        txtmobile1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // ACTION_DIAL only opens the dialer with the number filled in; no call is placed,
                // so no call permission is needed.
                Intent intent = new Intent(Intent.ACTION_DIAL, Uri.fromParts("tel", mobile1, null));
                startActivity(intent);
            }
        });
        TextView txtmobile2 = c.findViewById(R.id.cvtxtmobile2);
        txtmobile2.setText(mobile2);
        txtmobile2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(Intent.ACTION_DIAL, Uri.fromParts("tel", mobile2, null));
                startActivity(intent);
            }
        });
        TextView txttell1 = c.findViewById(R.id.cvtxttell1);
        txttell1.setText(tell1);
        txttell1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(Intent.ACTION_DIAL, Uri.fromParts("tel", tell1, null));

                startActivity(intent);
            }
        });
        TextView txttell2 = c.findViewById(R.id.cvtxttell2);
        txttell2.setText(tell2);
        txttell2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(Intent.ACTION_DIAL, Uri.fromParts("tel", tell2, null));

                startActivity(intent);
            }
        });


        Button report = c.findViewById(R.id.report);
        report.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                SharedPreferences luser = getSharedPreferences("loginUser", Context.MODE_PRIVATE);
                String moshaverhelper = luser.getString("username", "");

                // For the demoapp username, the report button instead wipes the login and
                // loginUser preferences, stores the guest flag and replaces this screen with the
                // login screen.
                if (moshaverhelper.equals("demoapp")) {

                    SharedPreferences clear = getSharedPreferences("login", Context.MODE_PRIVATE);
                    clear.edit().clear().commit();
                    SharedPreferences clear2 = getSharedPreferences("loginUser", Context.MODE_PRIVATE);
                    clear2.edit().clear().commit();
                    SharedPreferences g = getSharedPreferences("guest", Context.MODE_PRIVATE);
                    g.edit().putString("no", "no").commit();
                    Intent bb3 = new Intent(getApplicationContext(), login2Activity.class);
                    startActivity(bb3);
                    finish();
                } else {

                    // The report dialog is created and shown first; its two buttons are wired
                    // afterwards from the same inflated view.
                    AlertDialog.Builder builder = new AlertDialog.Builder(new ContextThemeWrapper(filedetailActivity.this, R.style.Theme_AppCompat_DayNight_Dialog_Alert));
                    View viewreport = inflater.inflate(R.layout._cvreport, null);
                    builder.setView(viewreport);
                    final AlertDialog dialog = builder.create();
                    dialog.show();
                    Button cancelreport = viewreport.findViewById(R.id.cancelreport);
                    cancelreport.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            dialog.cancel();
                        }
                    });
                    Button sabtreport = viewreport.findViewById(R.id.sabtreport);
                    sabtreport.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            EditText tozihatreport = viewreport.findViewById(R.id.tozihatreport);
                            // An empty description is refused with an inline error, and the dialog
                            // stays open.
                            if (tozihatreport.getText().toString().length() == 0) {
                                tozihatreport.setError("توضیحات را وارد کنید");
                            } else {
                                LinearLayout gozareshat = viewreport.findViewById(R.id.gozareshat);
                                String gozaresh = "";
                                // Collects the text of each checked CheckBox directly inside
                                // gozareshat, each followed by " , ". For example, checked boxes A
                                // and B give "A , B , "; with none checked the string is empty.
                                for (int i = 0; i < gozareshat.getChildCount(); i++) {
                                    View nView = gozareshat.getChildAt(i);
                                    if (nView instanceof CheckBox) {
                                        CheckBox gcard = (CheckBox) gozareshat.getChildAt(i);
                                        if (gcard.isChecked()) {
                                            gozaresh = gozaresh + gcard.getText().toString() + " , ";
                                        }

                                    }
                                }
                                try {
                                    // The dialog is passed along so report can close it once the
                                    // server answers.
                                    report(fileJson.getString("id"), tozihatreport.getText().toString(), gozaresh, dialog);
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                            }
                        }
                    });
                }
            }
        });


        final Button bookmark = c.findViewById(R.id.bookmark);
        bookmark.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                setbookmark();
                // The button turns green right away, before setbookmark's request finishes, and
                // whatever its outcome.
                bookmark.setTextColor(Color.GREEN);

            }
        });




        BottomSheetDialog bottomSheetDialog = new BottomSheetDialog(this);
        bottomSheetDialog.setContentView(c);
        bottomSheetDialog.show();
        Button moshtariha = c.findViewById(R.id.moshtariha);
        moshtariha.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                try {
                    // The file id is handed to the next screen through the "moshtari" preferences
                    // rather than through the intent.
                    SharedPreferences moshtari = getSharedPreferences("moshtari", Context.MODE_PRIVATE);
                    moshtari.edit().putString("idfile", fileJson.getString("id")).commit();
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                Intent intent = new Intent(filedetailActivity.this, listmoshtarihaActivity.class);
                startActivity(intent);

            }
        });

        Button remove = c.findViewById(R.id.remove);
        remove.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                helper _helper = new helper(getApplicationContext());
                // admins may always delete; others need the delete permission
                if (!_helper.adminOrMoshaver().equals("admin")) {

                    try {
                        // Users who are not admins need dasresi to grant the delete permission;
                        // when it does, containervip is also made visible. A false result or any
                        // exception shows the no-access toast and stops.
                        if(_helper.dasresi("حذف")) {
                            LinearLayout vip = findViewById(R.id.containervip);
                            vip.setVisibility(View.VISIBLE);
                        }else{
                            alert("دسترسی ندارید");
                            return;
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        alert("دسترسی ندارید");
                        return;
                    }
                }
                // Confirmation dialog: delete shows a wait toast, starts removefile and closes the
                // dialog without waiting for the server's reply.
                View cvdelete = inflater.inflate(R.layout._cvdelete, null);

                AlertDialog.Builder builder = new AlertDialog.Builder(new ContextThemeWrapper(filedetailActivity.this, R.style.Theme_AppCompat_Light_Dialog_Alert));
                builder.setView(cvdelete);
                final AlertDialog dialog = builder.create();
                dialog.show();
                TextView t = cvdelete.findViewById(R.id.txtremove);
                try {
                    t.setText("فایل حذف شود؟");
                } catch (Exception e) {
                    e.printStackTrace();
                }
                Button cancel = cvdelete.findViewById(R.id.cancel);
                cancel.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        dialog.cancel();
                    }
                });
                Button delete = cvdelete.findViewById(R.id.remove);
                delete.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {

                        try {
                            alert("لطفا صبر کنید...");
                            removefile();
                            dialog.cancel();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                });
            }
        });

        Button share = (Button) c.findViewById(R.id.share);
        share.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent shareintent = new Intent(Intent.ACTION_SEND);
                String[] shareArray = sharetext.split("\n");
                // the sharer's contact takes the owner's name line, or follows the heading when the file has none
                int m = 0;
                // The last line starting with the owner-name key wins, because later matches
                // overwrite m; index 0 is the heading and is never checked.
                for(int i = 1; i < shareArray.length; i++) if(shareArray[i].startsWith("نام مالک")) m = i;
                // With no owner line, m stays 0 and the heading line is replaced by the heading
                // plus the sharer's contact, so the heading is kept.
                String before = m == 0 ? shareArray[0] + "\n" : "";
                // Admins share contact details from tamasinfo in "login", including a second
                // mobile; other users share theirs from "loginUser", with the landline. If that
                // JSON fails to parse, the chosen line is left unchanged.
                if(new helper(filedetailActivity.this).adminOrMoshaver().equals("admin")) {
                    SharedPreferences sadmin = getSharedPreferences("login", Context.MODE_PRIVATE);
                    try {
                        JSONObject adminjson = new JSONObject(sadmin.getString("tamasinfo", ""));
                        shareArray[m] = before + "نام مالک:" + adminjson.getString("namefamily").replace("null", "")
                                + "\n" + "شماره همراه:" + adminjson.getString("mobile")
                                + "\n" + "شماره همراه:" + adminjson.getString("mobile2").replace("null", "");
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }else{
                    SharedPreferences suser = getSharedPreferences("loginUser", Context.MODE_PRIVATE);
                    try {
                        JSONObject userjson = new JSONObject(suser.getString("tamasinfo", ""));
                        shareArray[m] = before + "نام مالک:" + userjson.getString("namefamily").replace("null", "")
                                + "\n" + "شماره همراه:" + userjson.getString("mobile")
                                + "\n" + "تلفن ثابت:" + userjson.getString("phone").replace("null", "");
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
                String shared = "";
                // Rejoins every line with a trailing newline; replaceAll reads its patterns as
                // regex, which matches literally here because neither pattern has special
                // characters.
                for(int i = 0; i < shareArray.length; i++){
                    shared = shared + shareArray[i] + "\n";
                }

                String sharetext2 = shared.replaceAll("ثبت اطلاعات","").replaceAll("null :","");
                shareintent.setType("text/plain");
                shareintent.putExtra(Intent.EXTRA_SUBJECT,
                        "اطلاعات فایل");
                shareintent.putExtra(Intent.EXTRA_TEXT,sharetext2);
                startActivity(Intent.createChooser(shareintent, "ارسال اطلاعات فایل"));
            }
        });
    }
    /**
     * Toasts must run on the main thread; posting through a main-looper Handler after 50 ms lets
     * the OkHttp callbacks call this from background threads.
     */
    public void alert(String text) {
        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {

            @Override
            public void run() {
                Toast.makeText(filedetailActivity.this, text, Toast.LENGTH_LONG).show();

            }
        }, 50);
    }
    /**
     * Sends a delete request for fileJson's id. Admins post mobile and code from "login" to the
     * admin endpoint. Moshaver users post username, password and token from "loginUser" to the
     * M-suffixed endpoint. Any other role sends the initial body, which has empty mobile and code,
     * to the admin endpoint.
     */
    public void removefile() {
        helper _helper = new helper(getApplicationContext());
        RequestBody requestBody = new FormBody.Builder().add("mobile","").add("code","").build();
        String url = "https://realestate-app.example/api/removefile";
        if(_helper.adminOrMoshaver().equals("admin")) {
            SharedPreferences sadmin = getSharedPreferences("login", Context.MODE_PRIVATE);
            try {
                requestBody = new FormBody.Builder().add("mobile", sadmin.getString("mobile","")).add("code", sadmin.getString("code","")).add("idfile",fileJson.getString("id")).build();
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }else if(_helper.adminOrMoshaver().equals("moshaver")){
            SharedPreferences suser = getSharedPreferences("loginUser", Context.MODE_PRIVATE);
            try {
                requestBody = new FormBody.Builder().add("username", suser.getString("username","")).add("password", suser.getString("password","")).add("token", suser.getString("token","")).add("idfile",fileJson.getString("id")).build();
            } catch (JSONException e) {
                e.printStackTrace();
            }
            url = "https://realestate-app.example/api/removefileM";
        }

        Request request = new Request.Builder()
                .url(url)
                .post(requestBody)
                .build();
        // enqueue runs the request off the main thread; its callbacks arrive on an OkHttp thread
        // and switch to the main looper before touching the UI or finishing.
        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                alert("مشکلی رخ داده مجدد سعی کنید");
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                try {
                    String datar = response.body().string();
                    JSONObject data = new JSONObject(datar);
                    new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {

                        @Override
                        public void run() {
                            try {
                                // An "ok" status shows a toast and closes this screen; any other
                                // reply is shown raw as its JSON text.
                                if (data.getString("status").equals("ok")) {
                                    alert("حذف شد");
                                    finish();
                                } else {
                                    alert(data.toString());
                                }
                            } catch (Exception e) {
                            }
                        }
                    }, 50);
                } catch (Exception e) {
                    // A body that is not JSON, including an empty one, ends here with the retry
                    // toast.
                    alert("مشکلی رخ داده مجدد سعی کنید");
                }
            }
        });
    }
    @Override
    public void onBackPressed() {
          // The first back press only closes the full-screen image slider opened from imgfull0;
          // the next one leaves the screen.
          if(showingimg){
              ImageSlider imageSlider = findViewById(R.id.image_slider);
              imageSlider.setVisibility(View.GONE);
              showingimg = false;
          }else {
              super.onBackPressed();
          }
    }
    /**
     * Uses the same role-based body and endpoint choice as removefile, against the bookmark
     * endpoints. Only an "ok" status gives feedback; other statuses and unparseable replies are
     * ignored silently.
     */
    public void setbookmark(){
   helper _helper = new helper(getApplicationContext());
        RequestBody requestBody = new FormBody.Builder().add("mobile","").add("code","").build();
        String url = "https://realestate-app.example/api/bookmark";
        if(_helper.adminOrMoshaver().equals("admin")) {
             SharedPreferences sadmin = getSharedPreferences("login", Context.MODE_PRIVATE);
                try {
                    requestBody = new FormBody.Builder().add("mobile", sadmin.getString("mobile","")).add("code", sadmin.getString("code","")).add("idfile",fileJson.getString("id")).build();
                } catch (JSONException e) {
                    e.printStackTrace();
                }
        }else if(_helper.adminOrMoshaver().equals("moshaver")){
                SharedPreferences suser = getSharedPreferences("loginUser", Context.MODE_PRIVATE);
                try {
                    requestBody = new FormBody.Builder().add("username", suser.getString("username","")).add("password", suser.getString("password","")).add("token", suser.getString("token","")).add("idfile",fileJson.getString("id")).build();
                 } catch (JSONException e) {
                    e.printStackTrace();
                }
            url = "https://realestate-app.example/api/bookmarkM";
        }

        Request request = new Request.Builder()
                .url(url)
                .post(requestBody)
                .build();
        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                alert("مشکلی رخ داده مجدد سعی کنید");
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                try {
                    String datar = response.body().string();
                    JSONObject data = new JSONObject(datar);
                    new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {

                        @Override
                        public void run() {
                            try {
                                if (data.getString("status").equals("ok")) {
                                    alert("ذخیره شد");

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
     * Posts the checked report types and the description, with the reporter's mobile appended in
     * parentheses; "wrong price" from mobile 555 becomes "wrong price(555)". Role and endpoint are
     * chosen as in removefile.
     */
    public void report(String idfile,String text , String gozaresh,AlertDialog dialog){
        helper _helper = new helper(getApplicationContext());
        RequestBody requestBody = new FormBody.Builder().add("mobile","").add("code","").build();
        String url = "https://realestate-app.example/api/gozareshfile";
        if(_helper.adminOrMoshaver().equals("admin")) {
            SharedPreferences sadmin = getSharedPreferences("login", Context.MODE_PRIVATE);
            try {
                requestBody = new FormBody.Builder().add("mobile", sadmin.getString("mobile","")).add("code", sadmin.getString("code","")).add("idfile",idfile).add("gozareshtype",gozaresh).add("gozareshttext",text+"("+sadmin.getString("mobile","")+")").build();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }else if(_helper.adminOrMoshaver().equals("moshaver")){
            SharedPreferences suser = getSharedPreferences("loginUser", Context.MODE_PRIVATE);
            try {
                requestBody = new FormBody.Builder().add("username", suser.getString("username","")).add("password", suser.getString("password","")).add("token", suser.getString("token","")).add("idfile",idfile).add("gozareshtype",gozaresh).add("gozareshttext",text+"("+suser.getString("mobile","")+")").build();
            } catch (Exception e) {
                e.printStackTrace();
            }
            url = "https://realestate-app.example/api/gozareshfileM";
        }

        Request request = new Request.Builder()
                .url(url)
                .post(requestBody)
                .build();
        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                alert("مشکلی رخ داده مجدد سعی کنید");
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                try {
                    String datar = response.body().string();
                    JSONObject data = new JSONObject(datar);
                    new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {

                        @Override
                        public void run() {
                            try {
                             // The dialog closes as soon as any JSON reply arrives, whatever its
                             // status; after a network failure or a non-JSON body it stays open so
                             // the user can send again.
                             dialog.cancel();
                                if (data.getString("status").equals("ok")) {
                                    alert("گزارش شما ثبت شد در صورت نیاز با شما تماس خواهیم گرفت");
                                } else {
                                    alert(data.toString());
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
        // Unbinding here pairs with the bind in onStart, so each visible period holds one binding,
        // and the next connection supplies a fresh client reference.
        unbindService(connection);
        mBound = false;
    }
    @Override
    public void onStart() {
        super.onStart();
        Intent intent = new Intent(this, server.class);
        // BIND_AUTO_CREATE starts the service if needed; client becomes usable only after
        // onServiceConnected runs.
        bindService(intent, connection, Context.BIND_AUTO_CREATE);
    }
}
