/*
 * Screen for writing a comment on a service, with a star rating from one to five. initView binds
 * the views, fills the labels from the intent extras "at", "service" and "partner", keeps the "id"
 * extra, and tags each star image with a Flag that records its index. Tapping star k sets star to
 * k+1, highlights stars 0..k and greys the rest; onResume taps the fifth star while no rating has
 * been chosen. Submitting non-empty text posts the text, id and rating; success returns result
 * code 1 and finishes, while back returns RESULT_CANCELED.
 */
package com.fennorio.android.ui;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.fennorio.android.R;
import com.fennorio.android.util.RequestHelper;

import java.util.HashMap;
import java.util.Map;

public class CommentActivity extends BaseActivity implements View.OnClickListener{

	/**
	 * The order of the array gives each star its index, 0 to 4, and the rating sent is that index
	 * plus one.
	 */
	private static int[] ids = { R.id.star_1, R.id.star_2, R.id.star_3,
			R.id.star_4, R.id.star_5 };
	private Button btn_ecomment_submit;
	private EditText et_ecomment_content;
	/**
	 * Filled by initView in the same order as ids.
	 */
	private ImageView[] stars;
	private TextView tv_ecomment_partner;
	private TextView tv_ecomment_time;
	private TextView tv_ecomment_service;
	private Drawable highStar;
	private Drawable grayStar;
	private String id;
	
	/**
	 * Stored as each star's view tag so the shared click listener can tell which star was tapped
	 * from its index.
	 */
	private class Flag {
		Flag(boolean checked, int index) {
			this.index = index;
			this.checked = checked;
		}

		public boolean checked = false;
		public int index;
	}

	/**
	 * 0 means no star has been tapped yet; after any tap it holds 1 to 5.
	 */
	private int star = 0;
	/**
	 * Upper bound of the loop that greys stars; it matches the length of ids.
	 */
	private int starNum = 5;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Allocated before initView runs, since initView stores each found star here.
		stars = new ImageView[5];
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_comment);
		initView();
	}

	private void comment() {
		// Read once and held final, so getParams sends the text as it was at submit time.
		final String content = et_ecomment_content.getText().toString();

		// The anonymous subclass overrides getParams, so Volley sends these values as a
		// form-encoded POST body.
		StringRequest req = new StringRequest(Request.Method.POST, "http://api.service.example/v1/user/servicecomment",
				new Response.Listener<String>() {
					@Override
					public void onResponse(String response) {
						// Result code 1 tells the caller that the comment was posted, as opposed
						// to RESULT_CANCELED on back.
						setResult(1, new Intent());
						finish();
					}
				}, new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
				showToast(getString(R.string.connect_network_fail));
			}
		}) {
			@Override
			protected Map<String, String> getParams() throws AuthFailureError {
				Map<String, String> parameters = new HashMap<>();
				parameters.put("cont", content);
				parameters.put("s", id);
				// The rating goes as a decimal string; for example, a tap on the fourth star sends
				// "4".
				parameters.put("v", "" + star);
				return parameters;
			}
		};
		RequestHelper.getInstance(this).addToRequest(req);
	}

	@Override
	protected void onResume() {
		// Because star is nonzero after any tap, coming back to this screen keeps the user's
		// chosen rating.
		super.onResume();

		// 默认5颗星
		if (star == 0) (stars[4]).performClick();

	}

	@Override
	public void onBackPressed() {
		Intent intent = new Intent();
		setResult(RESULT_CANCELED, intent);
		super.onBackPressed();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_ecomment_submit:
			// Only an exactly empty string is refused, so text made only of spaces is still sent.
			if (et_ecomment_content.getText().toString().equals("")) {
				new AlertDialog.Builder(this).setTitle(R.string.hint)
						.setMessage(R.string.comment_null)
						.setPositiveButton(R.string.OK, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(final DialogInterface dialog,
												int which) {
								dialog.dismiss();
							}
						}).show();
			} else {
				comment();
			}
			break;
		case R.id.ib_common_bback:
			onBackPressed();
			break;
		default:
			break;
		}
		
	}


	/**
	 * Binds the title, back and action views held by BaseActivity together with this screen's own
	 * views; setControlsListener and initView rely on them being set.
	 */
	@Override
	public void findViewWithId() {
		mTvTitle = (TextView)findViewById(R.id.tv_common_btitle);
		mBtnBack = (ImageButton)findViewById(R.id.ib_common_bback);
		mTvAction = (TextView)findViewById(R.id.tv_common_baction);
		btn_ecomment_submit = (Button)findViewById(R.id.btn_ecomment_submit);
		et_ecomment_content = (EditText)findViewById(R.id.et_ecomment_content);
		tv_ecomment_partner = (TextView)findViewById(R.id.tv_ecomment_partner);
		tv_ecomment_time = (TextView)findViewById(R.id.tv_ecomment_time);
		tv_ecomment_service = (TextView)findViewById(R.id.tv_ecomment_service);
		
	}

	@Override
	public void setControlsListener() {
		mBtnBack.setOnClickListener(this);
		btn_ecomment_submit.setOnClickListener(this);
	}

	/**
	 * The order matters: views are found before listeners are attached and before the labels and
	 * stars are used.
	 */
	@Override
	public void initView() {
		findViewWithId();
		setControlsListener();
		mTvTitle.setText("写评论");
		mTvAction.setVisibility(View.GONE);
		showNetWorkState();
		
		highStar = getResources().getDrawable(R.drawable.star_high_light);
		grayStar = getResources().getDrawable(R.drawable.star_gray);
		
		Intent intent = getIntent();
		tv_ecomment_time.setText(intent.getStringExtra("at"));
		tv_ecomment_service.setText(intent.getStringExtra("service"));
		tv_ecomment_partner.setText(intent.getStringExtra("partner"));

        id = intent.getStringExtra("id");
		
		for (int i = 0; i < ids.length; i++) {
			stars[i] = (ImageView) findViewById(ids[i]);
			stars[i].setTag(new Flag(false, i));
			stars[i].setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					ImageView imageView = (ImageView) v;
					Flag flag = (Flag) imageView.getTag();
					int index = flag.index;
					// For example, tapping the third star (index 2) sets star to 3, highlights
					// stars 0–2 and greys stars 3 and 4.
					star = index + 1;
					for (int i = 0; i <= index; i++) {
						stars[i].setImageDrawable(highStar);
					}
					for (int j = index + 1; j < starNum; j++) {
						stars[j].setImageDrawable(grayStar);
					}

				}
			});
		}
	}
}
