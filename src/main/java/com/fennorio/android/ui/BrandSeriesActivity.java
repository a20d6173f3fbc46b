/*
 * Lists the series of one brand so the user can pick one. The list is loaded from a JSON endpoint
 * using the brandId and the URL-encoded brandName intent extras, with a progress dialog shown
 * while waiting. The chosen series is returned to the caller together with the brand through
 * setResult. One SeriesResponseProcessor handles both success and error: it fills seriesList and
 * attaches a new adapter only after the data arrives.
 */
package com.fennorio.android.ui;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.fennorio.android.R;
import com.fennorio.android.util.Log;
import com.fennorio.android.util.RequestHelper;

import java.net.URLEncoder;
import java.util.LinkedList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Choose the brand series
 */
public class BrandSeriesActivity extends BaseActivity {

	/**
	 * Filled by the response processor before the adapter is attached, so the list never shows a
	 * partly built set.
	 */
	private List<Series> seriesList;
	private SeriesResponseProcessor processor;
	private RequestHelper requestHelper;
	private ListView listView;
	ProgressDialog dialog;
	
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        dialog = new ProgressDialog(this);
        dialog.setMessage(getString(R.string.waiting));
        dialog.setCancelable(true);
        Intent intent = getIntent();
        final String brandName = intent.getStringExtra("brandName");
        final String brandId = intent.getStringExtra("brandId");
        setContentView(R.layout.activity_brand_series);

        seriesList = new LinkedList<Series>();
        requestHelper = RequestHelper.getInstance(this);

        listView = (ListView) findViewById(R.id.list);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Reads the tapped item from the adapter, then passes the brand from the intent
                // and the series to onChoice, which ends the screen.
                Series s = (Series) parent.getAdapter().getItem(position);
                onChoice(brandId, brandName, s.id, s.name);
            }
        });

        setUpIndicator();
        processor = new SeriesResponseProcessor();
        // Falls back to the raw name if encoding throws; for example, "Model S" is sent as
        // "Model+S".
        String utf8name = brandName;
        try {
            utf8name = URLEncoder.encode(brandName, "utf-8");
        } catch (Exception e) {

        }
        dialog.show();
        JsonObjectRequest req = new JsonObjectRequest(Request.Method.GET,
                "http://api.service-host.example/v1/fennorio/series?id=" + brandId + "&n=" + utf8name,
                null, processor, processor);
        requestHelper.addToRequest(req);
    }

    private void onChoice(String bid, String bname, String sid, String sname) {
        Intent data = new Intent();
        // The result carries a "choice_series" flag plus both ids and names, so the caller gets
        // the brand back along with the series.
        data.putExtra("choice_series", true);
        data.putExtra("brandId", bid);
        data.putExtra("brandName", bname);
        data.putExtra("seriesId", sid);
        data.putExtra("seriesName", sname);
        setResult(RESULT_OK, data);
        finish();
    }

    private class SeriesResponseProcessor implements Response.Listener<JSONObject>, Response.ErrorListener {

        @Override
        public void onResponse(JSONObject response) {
            // The dialog is dismissed before parsing, so it closes even when the JSON is
            // malformed.
            if (dialog.isShowing()) dialog.dismiss();
            try {
                JSONArray array = response.getJSONArray("data");
                // A missing "desc", "id" or "name" key throws before the adapter is set, so the
                // list stays empty; rows parsed earlier remain in seriesList.
                for (int i = 0, length = array.length(); i < length; i++) {
                    JSONObject jo = array.getJSONObject(i);

                    Series s = new Series();
                    s.desc = jo.getString("desc");
                    s.id = jo.getString("id");
                    s.name = jo.getString("name");
                    seriesList.add(s);

                }
                // A new adapter is attached for each successful response.
                listView.setAdapter(new SeriesAdapter());
            } catch (JSONException e) {
                Log.d(this, e.getMessage());
            }
        }

        @Override
        public void onErrorResponse(VolleyError error) {
            if (dialog.isShowing()) dialog.dismiss();
            showToast(getString(R.string.connect_network_fail));
        }
    }

    private final class Series {
        public String name;
        public String id;
        public String desc;
    }

    private class SeriesAdapter extends BaseAdapter {


        @Override
        public int getCount() {
            return seriesList.size();
        }

        @Override
        public Object getItem(int position) {
            return seriesList.get(position);
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            final Series series = (Series) getItem(position);
            ViewHolder viewHolder;
            if (convertView == null) {
                viewHolder = new ViewHolder();
                convertView = getLayoutInflater().inflate(R.layout.car_series_item, parent, false);
                viewHolder.name = (TextView) convertView.findViewById(R.id.name);
                // The "type" view shows the series desc field.
                viewHolder.type = (TextView) convertView.findViewById(R.id.type);
                convertView.setTag(viewHolder);
            } else {
                viewHolder = (ViewHolder) convertView.getTag();
            }

            viewHolder.name.setText(series.name);
			viewHolder.type.setText(series.desc);


            return convertView;
        }

        class ViewHolder {
            TextView name;
            TextView type;

        }
}


}
