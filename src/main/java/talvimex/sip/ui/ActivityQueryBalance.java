/*
 * Shows the stored phone number and queries its call balance and validity as soon as the screen
 * opens. The reply is a plain string, split at a comma into the two text fields. The header menu
 * opens the recharge log list.
 */
package talvimex.sip.ui;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import cn.solreren.hidecall.R;
import cn.solreren.services.CallApiService;
import cn.solreren.services.HttpThirdApiResponseCallback;
import cn.solreren.services.ReturnData;

import talvimex.sip.utils.CallBackPreferencesWrapper;
import talvimex.sip.utils.StringTools;

/**
 *
 * 功能描述：查询话费余额
 */
public class ActivityQueryBalance extends MyBaseActivity implements View.OnClickListener{
	private TextView tvNumber, tvBalance, tvValidate;
	private CallApiService mCallApiService = new CallApiService();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_account_info);
		viewInit();
		query();
	}

	@Override
	protected void viewInit() {
		super.viewInit();
		showBackButton();
		setMyCustomerMenu(null, "查看详情");
		setMyTitle("话费账单");
        // The custom menu set above is the only click source handled by onClick.
        layoutMenu.setOnClickListener(this);
		tvNumber = findViewById(R.id.tv_number);
        tvNumber.setText(CallBackPreferencesWrapper.getInstance().getPhoneNumber());
        tvBalance = findViewById(R.id.tv_balance);
        tvValidate = findViewById(R.id.tv_validate);
	}

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.layout_menu:
                startActivity(new Intent(this, ActivityRechargeLogList.class));
                break;
        }
    }

    /**
     * 查询话费余额、有效期
     */
 	private void query(){
        // Both fields show a placeholder until the reply arrives on the UI thread.
        tvBalance.setText("正在查询...");
        tvValidate.setText("正在查询...");
 		mCallApiService.getBalance(CallBackPreferencesWrapper.getInstance().getPhoneNumber(), "y", new HttpThirdApiResponseCallback() {
			@Override
			public void apiResponse(String tagName, final String responseData) {
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
                        // An empty reply is shown as a network error and the validity field is
                        // cleared.
                        if (StringTools.isNull(responseData)) {
                            tvBalance.setText("网络错误");
                            tvValidate.setText("");
                        } else {
                            // The text is split only when a comma appears after the first
                            // character. StringTools.getValue then yields the balance and validity
                            // parts. A reply with no comma, or one starting with a comma, is shown
                            // whole as the balance.
                            if(responseData.indexOf(",") > 0) {
                                String balance = StringTools.getValue(responseData, "", ",");
                                String validate = StringTools.getValue(responseData, ",", "");
                                tvBalance.setText(balance);
                                tvValidate.setText(validate);
                            } else {
                                tvBalance.setText(responseData);
                                tvValidate.setText("");
                            }
                        }
					}
				});
			}
			@Override
			public void apiResponse(String tagName, ReturnData returnData) {}
		});
 	}
}
