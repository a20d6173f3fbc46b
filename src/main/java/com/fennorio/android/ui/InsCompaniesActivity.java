/*
 * Shows a fixed list of insurance company names taken from Config.INS_COMPANIES and returns the
 * one the user taps to the calling activity. onCreate builds the header through initView, then
 * fills the ListView with InsureCompany rows made by getCompanies and drawn by
 * InsureCompaniesAdapter. A row tap reads the item back from the adapter, puts its name under the
 * "company" extra, sets RESULT_OK and finishes, so the caller receives the name in its result
 * callback.
 */
package com.fennorio.android.ui;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.fennorio.android.Config;
import com.fennorio.android.R;

import java.util.LinkedList;
import java.util.List;

public class InsCompaniesActivity extends BaseActivity {

    private ListView listView;

    private LinearLayout up_indicator;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_ins_companies);
        initView();
        listView = (ListView) findViewById(R.id.companies);
        // The adapter keeps the list as given, so rows appear in the same order as the config
        // array.
        listView.setAdapter(new InsureCompaniesAdapter(getCompanies()));
        
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
               Intent intent = new Intent();
               // The position indexes the adapter's list directly, so the cast back to
               // InsureCompany holds for every row.
               intent.putExtra("company", ((InsureCompany) parent.getAdapter().getItem(position)).name);
                setResult(RESULT_OK, intent);
                finish();
            }
        });
    }

    /**
     * Builds one entry per array element and uses the index as a text id, so element 2 gets id
     * "2". An empty array yields an empty list and a screen with no rows.
     */
    private List<InsureCompany> getCompanies() {
        List<InsureCompany> companies = new LinkedList<InsureCompany>();
        for (int i = 0; i < Config.INS_COMPANIES.length; i++) {
            InsureCompany company = new InsureCompany("" + i, Config.INS_COMPANIES[i]);
            companies.add(company);
        }
        return companies;
    }

    private class InsureCompany {
        public String id;
        public String name;
        InsureCompany(String id, String name) {
            this.id = id;
            this.name = name;
        }
    }
    
    private class InsureCompaniesAdapter extends BaseAdapter {

        private List<InsureCompany> companies;

        InsureCompaniesAdapter(List<InsureCompany> companies) {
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
            InsureCompany company = (InsureCompany) getItem(position);
            ViewHolder holder;
            // ListView hands back only views it got from here earlier, so a non-null view always
            // carries the ViewHolder tag set below. The holder saves a findViewById call on every
            // bind.
            if (view == null) {
                holder = new ViewHolder();
                // attachToRoot is false because ListView adds the row itself; the parent is passed
                // only so the row's layout params resolve.
                view = getLayoutInflater().inflate(R.layout.insure_company_item, container, false);
                holder.name = (TextView) view.findViewById(R.id.name);
                view.setTag(holder);
            } else {
                holder = (ViewHolder) view.getTag();
            }
            holder.name.setText(company.name);
            return view;
        }

        class ViewHolder {
            TextView name;
        }
    }

    @Override
    public void findViewWithId() {
        mTvAction = (TextView) findViewById(R.id.tv_common_baction);
        mTvTitle = (TextView) findViewById(R.id.tv_common_btitle);
        mBtnBack = (ImageButton) findViewById(R.id.ib_common_bback);
    }

    @Override
    public void setControlsListener() {
        mBtnBack.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                InsCompaniesActivity.this.onBackPressed();
            }
        });
    }

    @Override
    public void initView() {
        // findViewWithId must run first, because setControlsListener dereferences mBtnBack, which
        // is only assigned there.
        findViewWithId();
        setControlsListener();
        mTvTitle.setText("选择保险公司");
        // This screen offers no header action, so the action text is removed from the layout.
        mTvAction.setVisibility(View.GONE);

    }


}
