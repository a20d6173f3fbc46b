/*
 * Tool tab: four rows each open a screen with no extras. The city label is re-read from
 * preferences on every resume, so a city chosen in CitySelectActivity shows when the tab is
 * visible again.
 */
package com.fennorio.android.ui;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.fennorio.android.R;
import com.fennorio.android.base.BaseFragment;
import com.fennorio.android.util.PrefReader;

/**
 * 工具页：限行、保险询价、道路救援、城市选择
 */
public class ToolFragment extends BaseFragment {
    /**
     * Root view kept so onResume can find the city label after onCreateView.
     */
    private View view;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.fragment_tool, container, false);

        view.findViewById(R.id.tool_diss_plate).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // 限行
                startActivity(new Intent(mContext, DissPlateActivity.class));
            }
        });
        view.findViewById(R.id.tool_insure).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // 保险询价
                startActivity(new Intent(mContext, ConsultInsureActivity.class));
            }
        });
        view.findViewById(R.id.tool_rescue).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // 道路救援
                startActivity(new Intent(mContext, RescueListActivity.class));
            }
        });
        // The city picker is not started for a result; its choice reaches this tab through the
        // "city" preference read in onResume.
        view.findViewById(R.id.tool_city).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // 城市选择
                startActivity(new Intent(mContext, CitySelectActivity.class));
            }
        });

        return view;
    }

    @Override
    public void onResume() {
        // The "city" preference is read with an empty default, so with nothing saved the label is
        // blank.
        super.onResume();
        // 返回时显示新选的城市
        ((TextView) view.findViewById(R.id.tool_city_name)).setText(PrefReader.getInstance(mContext).get("city", ""));
    }
}
