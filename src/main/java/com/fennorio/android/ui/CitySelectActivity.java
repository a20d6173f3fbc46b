/*
 * Lets the user pick a city from a list fetched over HTTP and saves the choice to the app's
 * private shared preferences. The activity only hosts CitiesListFragment, which sends a GET in its
 * onCreate and, when the response arrives, parses the "data" array into City objects and installs
 * a CitiesAdapter on mListView, which onCreateView built. Tapping a row writes the city's name, id
 * and code to preferences and updates the selected-city label. The up indicator and the close
 * button both navigate up to the parent activity.
 */
package com.fennorio.android.ui;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.NavUtils;
import android.support.v7.app.ActionBarActivity;
import android.view.LayoutInflater;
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
import com.fennorio.android.util.RequestHelper;

import java.util.LinkedList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CitySelectActivity extends ActionBarActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_city_choice);
        // Adds the fragment only on first creation; after recreation the fragment manager restores
        // the existing fragment, and adding another would stack a second list in the container.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.container, new CitiesListFragment())
                    .commit();
        }
    }

    /**
     * Builds the list screen and loads the city data; the nested City and CitiesAdapter types
     * carry the rows.
     */
    public static class CitiesListFragment extends Fragment {

        private ListView mListView;
        /**
         * Keeps the inflated root so the row click handler can reach the selected-city label after
         * onCreateView has returned.
         */
        private View mView;

        public CitiesListFragment() {
        }

        public View onCreateView(LayoutInflater inflater, ViewGroup container,
                Bundle savedInstanceState) {
            View rootView = inflater.inflate(R.layout.fragment_city_select, container,
                    false);
            mView = rootView;
            // Reads the same preferences file and "city" key that the click handler writes, so the
            // label shows the last saved choice, or a built-in default name when nothing has been
            // saved yet.
            SharedPreferences pref = getActivity().getSharedPreferences("com.fennorio.android",
                    Context.MODE_PRIVATE);
            mListView = (ListView)rootView.findViewById(R.id.cities_list);
            ((TextView)rootView.findViewById(R.id.selected_city)).
                    setText(pref.getString("city", "武汉"));
            mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    // The cast holds because CitiesAdapter.getItem returns the City at that
                    // position.
                    City city = (City)parent.getAdapter().getItem(position);
                    SharedPreferences pref = getActivity().
                            getSharedPreferences("com.fennorio.android", Context.MODE_PRIVATE);
                    // commit() writes synchronously, so the choice is on disk before the label
                    // changes; the name goes under "city", the id under "cid" and the code under
                    // "cn".
                    SharedPreferences.Editor editor = pref.edit();
                    editor.putString("city", city.name);
                    editor.putString("cid", city.id);
                    editor.putString("cn", city.code);
                    editor.commit();

                    ((TextView)mView.findViewById(R.id.selected_city)).setText(city.name);
                }
            });
            // The up indicator and the close button do the same thing: return to the parent
            // activity of this task.
            mView.findViewById(R.id.up_indicator).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    NavUtils.navigateUpFromSameTask(getActivity());
                }
            });
            mView.findViewById(R.id.close).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    NavUtils.navigateUpFromSameTask(getActivity());
                }
            });
            return rootView;
        }

        /**
         * The request is sent before any view exists; the response is handled later on the main
         * thread and fills mListView, which onCreateView sets.
         */
        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);

            String url = "http://api.service.example/v1/city/list";

            JsonObjectRequest req = new JsonObjectRequest(Request.Method.GET, url,
                    null, new Response.Listener<JSONObject>() {
                        @Override
                        public void onResponse(JSONObject response) {
                            try {
                                // If "data" or any field of any entry is missing, JSONException
                                // skips setAdapter, so the list keeps whatever adapter it already
                                // had.
                                JSONArray citiesJson = response.getJSONArray("data");
                                List<City> cities = new LinkedList<>();
                                int j = citiesJson.length();
                                for (int i = 0; i < j; i++) {
                                    JSONObject o = citiesJson.getJSONObject(i);
                                    // The keys map, in constructor order, to id, name, code,
                                    // province and phone.
                                    cities.add(new City(o.getString("i"),
                                            o.getString("n"),
                                            o.getString("e"),
                                            o.getString("s"),
                                            o.getString("p")));
                                }
                                // A fresh adapter replaces any earlier one, so every response
                                // shows exactly the cities it parsed.
                                mListView.setAdapter(new CitiesAdapter(getActivity(), cities));
                            } catch (JSONException e) {

                            }
                        }
                    }, new Response.ErrorListener() {
                        // A network error leaves the list as it was, with no adapter on a first
                        // load.
                        @Override
                        public void onErrorResponse(VolleyError error) {

                        }
                    });

            // Submits the request through the RequestHelper tied to the hosting activity.
            RequestHelper.getInstance(getActivity()).addToRequest(req);
        }
    }

    /**
     * Plain holder for one parsed city; the click handler stores id, name and code, and the
     * adapter shows name.
     */
    static class City {
        public String id;
        public String name;
        public String code;
        public String province;
        public String phone;

        City(String id, String name, String code, String province, String phone) {
            this.id = id;
            this.name = name;
            this.code = code;
            this.province = province;
            this.phone = phone;
        }
    }

    /**
     * Serves a fixed list of City objects to the ListView; each row shows only the city name.
     */
    public static class CitiesAdapter extends BaseAdapter {

        private List<City> mCities;
        private Context mContext;

        public CitiesAdapter(Context context, List<City> cities) {
            this.mContext = context;
            this.mCities = cities;
        }

        @Override
        public int getCount() {
            return mCities.size();
        }

        @Override
        public Object getItem(int i) {
            return mCities.get(i);
        }

        @Override
        public long getItemId(int i) {
            return 0;
        }

        @Override
        public View getView(int i, View view, ViewGroup viewGroup) {
            ViewHolder viewholder = null;
            City city = (City)getItem(i);

            // A fresh row gets its TextView looked up once and stored as the view's tag; a
            // recycled row reuses that holder, which avoids another findViewById.
            if (view == null) {
                viewholder = new ViewHolder();
                view = LayoutInflater.from(mContext).inflate(R.layout.city_item, viewGroup, false);
                viewholder.city_name = (TextView)view.findViewById(R.id.city_name);
                view.setTag(viewholder);
            }
            else {
                viewholder = (ViewHolder) view.getTag();
            }
            viewholder.city_name.setText(city.name);

            return view;
        }

        class ViewHolder {
            TextView city_name;
        }
    }

}
