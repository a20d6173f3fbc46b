/*
 * Shows the restriction details for one plate on one day: what is allowed, what is denied and a
 * suggestion. onCreateView reads the cid, plate and type arguments, then loadData sends a GET
 * request to Config.API_DISS. When the reply's "result" is true, its "data" object goes to render,
 * which fills the three TextViews and uses a placeholder for empty strings.
 */
package com.fennorio.android.ui;

import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.fennorio.android.Config;
import com.fennorio.android.R;
import com.fennorio.android.util.Log;
import com.fennorio.android.util.RequestHelper;

import org.json.JSONException;
import org.json.JSONObject;

public class RestrictionFragment extends Fragment {
    private TextView allow;
    private TextView deny;
    private TextView suggest;

    private int type;
    private String cid;
    private String plate;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_restriction, container ,false);
        allow = (TextView) view.findViewById(R.id.allow);
        deny = (TextView) view.findViewById(R.id.deny);
        suggest = (TextView) view.findViewById(R.id.suggest);

        // getArguments must not be null here; RestrictionActivity's adapter always sets these
        // three keys before it returns a fragment.
        type = getArguments().getInt("type");
        cid = getArguments().getString("cid");
        plate = getArguments().getString("plate");

        loadData();
        return view;
    }

    private void loadData(){
        // Only the plate is URI-encoded, because it may hold characters that are not allowed in a
        // query; cid and type go in as they are. For example, type 2 adds "&t=2".
        String url = Config.API_DISS + "?c="+ cid + "&p="+Uri.encode(plate) + "&t="+type;
        Log.d(getActivity(), url);
        final JsonObjectRequest req = new JsonObjectRequest(Request.Method.GET,
                url, null,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        try {
                            // The page is filled only when "result" is true; a false result leaves
                            // the views untouched.
                            if(response.getBoolean("result")){
                                JSONObject json = response.getJSONObject("data");
                                render(json);
                            }
                        }catch (JSONException e){}
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError volleyError) {}
        });
        RequestHelper.getInstance(getActivity()).addToRequest(req);
    }

    /**
     * A missing key throws JSONException, which the response listener in loadData catches.
     */
    private void render(JSONObject response)throws JSONException{
        String allowStr = response.getString("allow");
        String denyStr = response.getString("deny");
        String suggestStr = response.getString("suggest");

        // An empty string shows the placeholder text, and any non-empty string is shown as is.
        allow.setText(allowStr.length() >0 ? allowStr : "无");
        deny.setText(denyStr.length() >0 ? denyStr : "无");
        suggest.setText(suggestStr.length() >0 ? suggestStr : "无");
    }

}
