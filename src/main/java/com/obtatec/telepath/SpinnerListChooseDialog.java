/*
 * Lists the string array named by the extra "entryId", or the strings of the extra "entryValue",
 * and returns the tapped row: extras "id" (its position) and "txt", with the extra "spinnerId" as
 * the result code.
 */
package com.obtatec.telepath;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.Arrays;

public class SpinnerListChooseDialog extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.spinnerlistchoose);
        Intent intent = getIntent();
        final int spinnerId = intent.getIntExtra("spinnerId", 0);
        ArrayList<String> entries = intent.getStringArrayListExtra("entryValue");
        if (entries == null) {
            entries = new ArrayList<String>(Arrays.asList(getResources().getStringArray(
                    intent.getIntExtra("entryId", 0))));
        }
        final ArrayList<String> items = entries;
        ListView list = (ListView) findViewById(R.id.spinnerList);
        list.setAdapter(new ArrayAdapter<String>(this, R.layout.spinnerlistchooseitem,
                R.id.spinnerlistitem, items));
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Intent result = new Intent();
                result.putExtra("id", position);
                result.putExtra("txt", items.get(position));
                setResult(spinnerId, result);
                finish();
            }
        });
    }
}
