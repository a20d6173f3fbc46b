/*
 * Shows a pageable grid of products fetched as JSON and opens a detail screen for a tapped item;
 * pulling down reloads page one and pulling up adds the next page. loadProducts builds the list
 * URL from the stored cid and a page number. It parses each entry of the goods array into a
 * Product, then either replaces or extends the products list that ProductAdapter renders.
 * currentPage is shared by the refresh listeners and the response callbacks: it decides whether a
 * response replaces or appends, and it is stepped back when a later page fails. For a logged-in
 * user it also shows order and score links and the score, read from preferences or fetched.
 */
package com.fennorio.android.ui;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.NetworkImageView;
import com.fennorio.android.R;
import com.fennorio.android.util.Authenticator;
import com.fennorio.android.util.Log;
import com.fennorio.android.util.Mylogger;
import com.fennorio.android.util.PrefReader;
import com.fennorio.android.util.RequestHelper;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshGridView;

import java.util.LinkedList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CouponStoreFragment extends Fragment {
    /**
     * Last requested page, starting at 1: pull-down resets it, pull-up raises it before the
     * request, and the error callback lowers it again when it is above 1.
     */
    private int currentPage = 1;
    private PullToRefreshGridView mListView;
    private ProductAdapter adapter;
    /**
     * Backing list for ProductAdapter; loadProducts' response callback clears it when page 1
     * returns items and otherwise appends to it.
     */
    protected List<Product> products = new LinkedList<Product>();
    /**
     * Root view inflated in onCreateView, kept so the score callbacks can find the score label
     * later.
     */
    private View view;

    @Override
    public View onCreateView(LayoutInflater inflater,
            ViewGroup container,
            Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.fragment_coupon_store, container, false);
        mListView = (PullToRefreshGridView) view.findViewById(R.id.product_list);
        // BOTH turns on the pull-down and pull-up gestures, which map to the two callbacks below.
        mListView.setMode(PullToRefreshBase.Mode.BOTH);
        mListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<GridView>() {
            @Override
            public void onPullDownToRefresh(PullToRefreshBase<GridView> refreshView) {
                // Resetting to 1 before loading makes the response replace the current list
                // instead of appending to it.
                currentPage = 1;
                loadProducts(currentPage);
            }

            @Override
            public void onPullUpToRefresh(PullToRefreshBase<GridView> refreshView) {
                // Pre-increment so the request asks for the next page, e.g. going from page 2 to
                // page 3; if that fails, the error callback steps back to 2.
                loadProducts(++currentPage);
            }
        });

        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Intent goDetailIntent = new Intent(getActivity(), CouponProductDetailActivity.class);
                // The tapped product's id is the only data handed to the detail screen, under the
                // PRODUCT_ID key.
                Product product = (Product) parent.getAdapter().getItem(position);
                Bundle bundle = new Bundle();
                bundle.putString("PRODUCT_ID", product.id);
                goDetailIntent.putExtras(bundle);
                CouponStoreFragment.this.startActivity(goDetailIntent);
            }
        });

        adapter = new ProductAdapter();
        mListView.setAdapter(adapter);
        // The first load uses whatever page currentPage holds, which is 1 for a new fragment.
        loadProducts(currentPage);

        // Listeners for the order and score links and the score display are set up only for a
        // logged-in user; otherwise the hint row keeps its layout default.
        if (Authenticator.getInstance(getActivity()).isAuthenticated()) {
            view.findViewById(R.id.order_and_coupon_hint).setVisibility(View.VISIBLE);
            view.findViewById(R.id.my_order).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Intent myOrderIntent = new Intent(getActivity(), ProductOrdersActivity.class);
                    CouponStoreFragment.this.startActivity(myOrderIntent);
                }
            });
            view.findViewById(R.id.coupon_label).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Intent goIntent = new Intent(getActivity(), ScoreActivity.class);
                    CouponStoreFragment.this.startActivity(goIntent);
                }
            });
            displayScore();
        }

        return view;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    private void loadProducts(int page) {
        PrefReader reader = PrefReader.getInstance(getActivity());
        String cid = reader.get("cid", "");
        // Asks for 15 items per page (ps) at page pn, e.g. page 2 gives ...&pn=2&ps=15; cid comes
        // from preferences and is empty if it was never stored.
        String para = "?cid=" + cid + "&sco=yes&pn=" + page + "&ps=15";
        final String getProductList = "http://api.service.example/v1/goods/getgoodslist" + para;
        JsonObjectRequest request = new JsonObjectRequest(Request.Method.GET, getProductList, null, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject jsonObject) {
                Log.d(getActivity(), jsonObject.toString());
                // Ends the pull animation before parsing, so the spinner stops even when the JSON
                // is malformed.
                mListView.onRefreshComplete();
                try {
                    JSONArray goods = jsonObject.getJSONArray("goods");
                    List<Product> productList = new LinkedList<Product>();
                    int j = goods.length();
                    for (int i = 0; i < j; i++) {
                        JSONObject jsonProduct = goods.getJSONObject(i);
                        Product product = new Product();
                        // getString and getInt throw JSONException for a missing key, so one
                        // incomplete entry aborts the whole page and nothing from this response is
                        // added.
                        product.category = jsonProduct.getString("cat");
                        product.no = jsonProduct.getString("no");
                        product.viewCount = jsonProduct.getInt("bl");
                        // The image ids from mid_pic and pic become full image URLs; the grid
                        // cells show the middle image.
                        product.middleImageUrl = "http://api.service.example/v1/image/show?id=" + jsonProduct.getString("mid_pic");
                        product.smallImageUrl = "http://api.service.example/v1/image/show?id=" + jsonProduct.getString("pic");
                        product.name = jsonProduct.getString("na");
                        product.price = jsonProduct.getString("ap");
                        product.normalPrice = jsonProduct.getString("sp");
                        product.id = jsonProduct.getString("id");
                        // sv is optional; without it the product keeps the default 0, which the
                        // grid then shows as its points value.
                        if (jsonProduct.has("sv")) {
                            product.sv = jsonProduct.getInt("sv");
                        }
                        productList.add(product);
                    }
                    // Page 1 with items replaces the list, page 1 with no items keeps what is
                    // already shown, and later pages append.
                    if (currentPage == 1 && productList.size() > 0) {
                        products.clear();
                        adapter.notifyDataSetChanged();
                    }
                    products.addAll(productList);
                    adapter.notifyDataSetChanged();
                } catch (JSONException e) {
                    Log.d(getActivity().getClass().getCanonicalName(), e.getMessage());
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError volleyError) {
                Mylogger.d("CouponStoreFragment", volleyError.toString());
                mListView.onRefreshComplete();
                // Undoes the pull-up increment so the next pull-up asks for the same page again;
                // page 1 is never lowered.
                if (currentPage > 1) {
                    currentPage--;
                }
                // The fragment may be detached by the time the error arrives, so without an
                // activity no toast is shown.
                if (getActivity() != null) {
                    Toast.makeText(getActivity(), R.string.connect_network_fail, Toast.LENGTH_SHORT).show();
                }
            }
        });

        // Queued through the shared request helper; Volley delivers both callbacks later on the
        // main thread.
        RequestHelper.getInstance(getActivity()).addToRequest(request);
    }

    private void displayScore() {
        // A cached score in preferences is shown directly; an empty value triggers a wallet
        // request instead.
        String val = PrefReader.getInstance(getActivity()).get("score", "");
        if ("".equals(val)) {
            loadScore();
        } else {
            ((TextView)view.findViewById(R.id.score_value)).setText(val);
        }
    }

    private void loadScore() {
        String uid = Authenticator.getInstance(getActivity()).getUid();
        String url = "https://api.service.example/v1/user/wallet?u=" + uid;
        JsonObjectRequest request = new JsonObjectRequest(Request.Method.GET, url, null,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        try {
                            // Expects the score under data.score. A missing field or a failed
                            // request leaves the label as it was. The fetched value is not written
                            // to preferences, so each new view fetches it again.
                            JSONObject data = response.getJSONObject("data");
                            ((TextView)view.findViewById(R.id.score_value)).setText(data.getString("score"));
                        } catch (JSONException e) {
                        }
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError volleyError) {
            }
        });
        RequestHelper.getInstance(getActivity()).addToRequest(request);
    }

    /**
     * Holds one parsed goods entry; the fields map to the short JSON keys, e.g. na to name, ap to
     * price and sp to normalPrice.
     */
    public static class Product {
        public String middleImageUrl;
        public String smallImageUrl;
        public int viewCount;
        public String category;
        public String no;
        public String name;
        public String normalPrice;
        public String price;
        public String id;
        public int sv;
    }

    /**
     * Inner, non-static class, so it reads the fragment's products list and activity directly.
     */
    public class ProductAdapter extends BaseAdapter {
        @Override
        public int getCount() {

            Log.d(getActivity(), "size: " + products.size());
            return products.size();
        }

        @Override
        public Object getItem(int position) {
            return products.get(position);
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            Product product = (Product) getItem(position);
            Viewholder holder = null;

            // Recycled cells reuse the Viewholder stored in their tag, so findViewById runs only
            // when a cell is first inflated.
            if (convertView == null) {
                holder = new Viewholder();
                convertView = getActivity().getLayoutInflater().inflate(R.layout.coupon_product_item, parent, false);
                holder.product_image = (NetworkImageView) convertView.findViewById(R.id.product_image);
                holder.product_name = (TextView) convertView.findViewById(R.id.product_name);
                holder.product_coupon = (TextView) convertView.findViewById(R.id.coupon);

                convertView.setTag(holder);
            } else {
                holder = (Viewholder) convertView.getTag();
            }

            // The image URL is set on every bind, so a recycled cell shows the image of the
            // product now at its position.
            holder.product_image.setImageUrl(product.middleImageUrl, RequestHelper.getInstance(getActivity()).getImageLoader());
            holder.product_name.setText(product.name);
            // Shows the points value with the 积分 suffix, e.g. sv 200 shows as 200积分.
            holder.product_coupon.setText(String.valueOf(product.sv) + "积分");

            return convertView;
        }

        class Viewholder {
            NetworkImageView product_image;
            TextView product_name;
            TextView product_coupon;
        }
    }
}
