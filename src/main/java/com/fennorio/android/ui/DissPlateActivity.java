/*
 * Asks for a licence plate number, saves it and passes it to the restriction screen. The short
 * area code for the current city, from Config, is shown beside the input. On query, a plate of at
 * least five characters is stored under diss_plate in preferences and sent as the same extra to
 * RestrictionActivity. This screen then finishes, so going back skips it.
 */
package com.fennorio.android.ui;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.fennorio.android.Config;
import com.fennorio.android.R;
import com.fennorio.android.util.PrefWriter;

public class DissPlateActivity extends BaseActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_diss_plate);
        String cityId = getCityId();
        TextView areaCode = (TextView)findViewById(R.id.short_area_code);
        areaCode.setText(Config.getAreaCode(cityId));
        setUpIndicator();
        findViewById(R.id.query).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                TextView tv = (TextView)findViewById(R.id.plate);
                // Only the length is checked: four characters or fewer bring up a warning toast,
                // and nothing is saved.
                if (tv.getText().toString().length() < 5) {
                    Toast.makeText(DissPlateActivity.this, "请提供正确的车牌号码", Toast.LENGTH_LONG).show();
                } else {
                    String plate = tv.getText().toString();
                    PrefWriter prefWriter = PrefWriter.getInstance(DissPlateActivity.this);
                    prefWriter.put("diss_plate", plate);
                    prefWriter.commit();
                    Intent goRestriction = new Intent(DissPlateActivity.this, RestrictionActivity.class);
                    goRestriction.putExtra("diss_plate", plate);
                    startActivity(goRestriction);
                    finish();
                }
            }
        });
    }
}
