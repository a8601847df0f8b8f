package com.elmero.melkyabikaraj;

import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Spinner;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Edits the file on show (prefs file/data): the new-file form filled from the row's jsondata,
 * posted with idfile to /api/editfile(M). Keys the form does not show are kept as they were.
 */
public class editfileActivity extends addfilejadidActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        path = "editfile";
        okmsg = "ویرایش شد";
        try {
            JSONObject file = new JSONObject(getSharedPreferences("file", MODE_PRIVATE).getString("data", ""));
            idfile = file.getString("id");
            jsondata0 = new JSONObject(file.getString("jsondata"));
            ostan = jsondata0.optString("استان", "");
            shahr = jsondata0.optString("شهر", "");
            Spinner zoonkan = findViewById(R.id.addfilezoonkan);
            int pos = zoonkanids.indexOf(file.optString("idzoonkan"));
            if (pos < 0) {
                // not among the choices (an office with zoonkans of its own is offered only those): offer the file's own
                zoonkanids.add(file.optString("idzoonkan"));
                ((ArrayAdapter<String>) zoonkan.getAdapter()).add(file.optString("name") + " - " + file.optString("name2"));
                pos = zoonkanids.size() - 1;
            }
            zoonkan.setSelection(pos);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        LinearLayout form = findViewById(R.id.addfileform);
        for (int i = 0; i < form.getChildCount(); i++) {
            View v = form.getChildAt(i);
            if (v instanceof CheckBox) {
                ((CheckBox) v).setChecked(jsondata0.optString(((CheckBox) v).getText().toString()).equals("true"));
            } else if (v instanceof EditText) {
                ((EditText) v).setText(jsondata0.optString((String) v.getTag()));
            } else if (v instanceof RadioGroup) {
                RadioGroup g = (RadioGroup) v;
                for (int k = 0; k < g.getChildCount(); k++) {
                    RadioButton r = (RadioButton) g.getChildAt(k);
                    if (r.getText().toString().equals(jsondata0.optString((String) g.getTag()))) {
                        r.setChecked(true);
                    }
                }
            }
        }
    }
}
