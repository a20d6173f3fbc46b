/*
 * Static screen showing the fixed sign-up rules held in NOTICE; it loads nothing and reads no
 * extras.
 */
package com.fennorio.android.ui;

import android.os.Bundle;
import android.widget.TextView;

import com.fennorio.android.R;

/**
 * The sign-up notice that ActivityRegistrationActivity opens from its notice box (no extras).
 */
public class ActivityNoticeActivity extends BaseActivity {

    /**
     * The embedded \n\n pairs separate the rules with blank lines.
     */
    private static final String NOTICE = "1. 请填写真实的姓名和手机号码，商家将通过该号码与您联系。\n\n"
            + "2. 报名成人总数包含报名人本人；活动允许儿童参加时，请另填儿童人数。\n\n"
            + "3. 需付定金的活动，报名后请按提示在线支付定金，余款在活动现场支付。\n\n"
            + "4. 活动过期后，报名及订单自动失效。";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_activity_notice);
        setUpIndicator();
        ((TextView) findViewById(R.id.notice)).setText(NOTICE);
    }
}
