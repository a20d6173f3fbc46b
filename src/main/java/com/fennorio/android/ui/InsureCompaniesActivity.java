/*
 * Loads a city's insurance companies from the server and lets the user toggle any number of them
 * before returning the picks. onCreate sends a GET request whose "c" parameter comes from
 * getCityId, with one processor object acting as both success and error listener. onResponse
 * parses the "data" array into Company objects and only then attaches a CompaniesAdapter, so the
 * list stays blank until a response is parsed. Row taps toggle entries in the shared selections
 * map, and the button sends that map back as the "selections" extra with RESULT_OK.
 */
package com.fennorio.android.ui;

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

import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class InsureCompaniesActivity extends BaseActivity implements View.OnClickListener, AdapterView.OnItemClickListener {

    private ListView list;

    /**
     * Keyed by company id with the name as value, so a picked company appears at most once, and
     * companies that share an id share one entry.
     */
    private HashMap<String, String> selections = new HashMap<String, String>();

    private RequestHelper requestHelper;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_insure_companies);
        list = (ListView) findViewById(R.id.list);
        requestHelper = RequestHelper.getInstance(this);
        String url = "http://api.app.example/v1/function/fun_ins_ask_com_list?c=" + getCityId();
        Log.d(this, url);
        // processor is set by a field initializer, which runs when the activity is constructed. It
        // is therefore already non-null here, even though it is declared below onCreate.
        JsonObjectRequest request = new JsonObjectRequest(Request.Method.GET, url, null, processor, processor);
        requestHelper.addToRequest(request);
        findViewById(R.id.button).setOnClickListener(this);
        list.setOnItemClickListener(this);
        setUpIndicator();
    }

    private InsureCompaniesResponseProcessor processor = new InsureCompaniesResponseProcessor();

    @Override
    public void onClick(View v) {
        Intent intent = new Intent();
        // HashMap is Serializable, so the whole map travels as one extra. If nothing was picked,
        // an empty map is returned.
        intent.putExtra("selections", selections);
        setResult(RESULT_OK, intent);
        finish();
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
        Company company = (Company) adapterView.getAdapter().getItem(position);
        // A second tap undoes the first: tapping id "7" once stores "7" with its name, and tapping
        // it again removes it.
        if (selections.containsKey(company.id)) selections.remove(company.id);
        else selections.put(company.id, company.name);
    }

    private class InsureCompaniesResponseProcessor implements Response.ErrorListener, Response.Listener<JSONObject> {

        @Override
        public void onErrorResponse(VolleyError error) {

        }

        @Override
        public void onResponse(JSONObject response) {
            Log.d(this, response.toString());
            try {
                List<Company> companies = new LinkedList<Company>();
                // Each entry is read as an object with string fields "id" and "name". A missing
                // "data" key or a missing field throws JSONException.
                JSONArray entries = response.getJSONArray("data");
                int len = entries.length();

                for (int i = 0; i < len; i++) {
                    Company company = new Company();
                    company.id = entries.getJSONObject(i).getString("id");
                    company.name = entries.getJSONObject(i).getString("name");
                    companies.add(company);
                }

                // The adapter is set only after every entry parses, so one bad entry leaves the
                // list with no rows and only a log line.
                list.setAdapter(new CompaniesAdapter(companies));
            } catch (JSONException e) {
                Log.d(this, e.getMessage());
            }
        }
    }

    /**
     * Static because it only holds data and needs nothing from the activity.
     */
    private static class Company {
        public String id;
        public String name;
    }

    private class CompaniesAdapter extends BaseAdapter {

        private List<Company> companies;
        
        CompaniesAdapter(List<Company> companies) {
            this.companies = companies;
        }

        @Override
        public int getCount() {
            return companies.size();
        }

        @Override
        public Object getItem(int position) {
            return companies.get(position);
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public View getView(int position, View view, ViewGroup container) {
            ViewHolder holder;
            // A null view means ListView has nothing to recycle. A reused view already carries the
            // ViewHolder tag set below.
            if (view == null) {
                holder = new ViewHolder();
                // attachToRoot is false because ListView attaches rows itself; the container only
                // supplies the layout params.
                view = getLayoutInflater().inflate(R.layout.insure_company_item, container, false);
                holder.name = (TextView) view.findViewById(R.id.name);
                view.setTag(holder);
            } else {
                holder = (ViewHolder) view.getTag();
            }
            Company company = (Company) getItem(position);
            holder.name.setText(company.name);
            return view;
        }

        class ViewHolder {
            TextView name;
        }
    }
}
