/*
 * Lets the user tick any number of categories from a string-array list and hands the ticked ones
 * back to the caller. Each tap toggles an entry in a map keyed by position. The confirm button
 * returns that map only when it holds at least one entry.
 */
package com.fennorio.android.ui;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.fennorio.android.R;

import java.util.HashMap;

/**
 * Picks insurance categories for ConsultInsureActivity. Returns RESULT_OK with "selections", a
 * HashMap of id (the index in R.array.insure_categories) to name.
 */
public class InsureCategoriesActivity extends BaseActivity {

    /**
     * Key is the row position as a decimal string and value is the category text at that position,
     * so the keys are exactly the rows currently toggled on; tapping row 2 twice first adds "2"
     * and then removes it.
     */
    private HashMap<String, String> selections = new HashMap<String, String>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_insure_categories);
        setUpIndicator();

        final String[] categories = getResources().getStringArray(R.array.insure_categories);
        ListView list = (ListView) findViewById(R.id.list);
        list.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
        list.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_multiple_choice, categories));
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The position becomes a string because the returned map is keyed by String; for
                // example, position 3 becomes "3".
                String key = "" + position;
                if (selections.containsKey(key)) selections.remove(key);
                else selections.put(key, categories[position]);
            }
        });

        findViewById(R.id.button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // An empty selection shows a toast and keeps the screen open, so the caller never
                // gets RESULT_OK with an empty map.
                if (selections.isEmpty()) {
                    showToast("请选择险种");
                    return;
                }
                Intent intent = new Intent();
                intent.putExtra("selections", selections);
                setResult(RESULT_OK, intent);
                finish();
            }
        });
    }
}
