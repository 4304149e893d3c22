/*
 * Shows an order's description and amount and lets the user pay it through Alipay or WeChat.
 * Tapping a row disables it and runs GetPaySignTask with the order number and a pay type code,
 * "101" or "102". getPaySignListener stores the returned trade number and passes the signed
 * parameters to AliPay or WechatPay. An Alipay result is reported through PayCompleteTask and then
 * judged in payCompleteListener, while a WeChat payment sets waitingForPay so the next onResume
 * queries GetTradeStateTask. order, tradeNo and waitingForPay go into the saved state so that
 * check still happens if the activity is recreated.
 */
package com.talvitia.ycy.activity;

import android.app.Activity;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import com.talvitia.ali.AliPay;
import com.talvitia.ali.PayResult;
import com.talvitia.mmx.R;
import com.talvitia.tencent.wechat.WechatPay;
import com.talvitia.ycy.DataResult;
import com.talvitia.ycy.controls.MessageBox;
import com.talvitia.ycy.controls.ProgressBox;
import com.talvitia.ycy.domain.UserOrder;
import com.talvitia.ycy.tasks.GetPaySignTask;
import com.talvitia.ycy.tasks.GetTradeStateTask;
import com.talvitia.ycy.tasks.PayCompleteTask;
import com.talvitia.ycy.tasks.TaskListener;

import java.util.Map;

public class PayActivity extends Activity {

    private UserOrder order;
    private ProgressBox progressBox;
    /**
     * Set by the Alipay callback just before PayCompleteTask runs, so it is filled in whenever
     * payCompleteListener reads its status.
     */
    private PayResult payResult;
    /**
     * Trade number returned by the signing request, later passed to PayCompleteTask or
     * GetTradeStateTask.
     */
    private String tradeNo;
    /**
     * 1 once a WeChat payment has been launched and its result not yet checked, 0 otherwise.
     */
    private int waitingForPay;

    private View alipayLayout;
    private View wxpayLayout;
    private View cmpayLayout;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pay);

        //新建或者由sesson恢复order对象
        if ( savedInstanceState != null ){
            this.order = (UserOrder)savedInstanceState.get("order");
        } else {
            // The launching intent must carry an "order" extra, since the title, amount and order
            // number all come from it.
            this.order = (UserOrder)getIntent().getExtras().get("order");
        }

        View backView = findViewById(R.id.backView);
        backView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });

        TextView bodyText = (TextView)findViewById(R.id.bodyText);
        TextView amountText = (TextView)findViewById(R.id.amountText);

        bodyText.setText(order.getBody());
        amountText.setText("￥" + order.getAmount());

        alipayLayout = findViewById(R.id.alipayLayout);
        alipayLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Disabling the row blocks a second tap from starting another signing request. The
                // Alipay row is re-enabled in payCompleteListener, or when signing fails.
                alipayLayout.setEnabled(false);
                progressBox.show("正在发起支付，请稍候...");
                GetPaySignTask task = new GetPaySignTask();
                task.setTaskListener(getPaySignListener);
                // The server echoes a PayType back, and getPaySignListener branches on that value
                // rather than on which row was tapped.
                task.execute(order.getOrderNo(), "101");
            }
        });

        wxpayLayout = findViewById(R.id.wxpayLayout);
        wxpayLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The WeChat row is re-enabled right after the WeChat app is launched, or when
                // signing fails, in getPaySignListener.
                wxpayLayout.setEnabled(false);
                progressBox.show("正在发起支付，请稍候...");
                GetPaySignTask task = new GetPaySignTask();
                task.setTaskListener(getPaySignListener);
                task.execute(order.getOrderNo(), "102");
            }
        });

        // Created last, which still works because it is used only from clicks, listeners and
        // onResume, all of which run after onCreate returns.
        progressBox = new ProgressBox(this);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        outState.putSerializable("order", order);
        // These keys must match the ones read back in onRestoreInstanceState.
        outState.putString("TradeNo", tradeNo);
        outState.putInt("WaitingForPay", waitingForPay);
        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        this.order = (UserOrder)savedInstanceState.get("order");
        // Restoring runs before onResume, so a WeChat payment that is still pending is checked
        // even after the activity is recreated.
        this.tradeNo = savedInstanceState.getString("TradeNo");
        this.waitingForPay = savedInstanceState.getInt("WaitingForPay");
    }

    @Override
    protected void onResume() {
        super.onResume();
        if ( waitingForPay == 1 ){
            progressBox.show("检查支付结果...");
            // Reset before the asynchronous query so that later resumes, for example after a
            // dialog, do not query the same trade again.
            waitingForPay = 0;
            GetTradeStateTask task = new GetTradeStateTask();
            task.setTaskListener(new TaskListener() {
                @Override
                public void onComplete(DataResult result) {
                    progressBox.dismiss();
                    if ( result.state == 0 ){
                        if ( result.getErrCode() == 0 ){
                            int tradeState = result.getInt("TradeState");
                            // Only TradeState 1 counts as paid, and any other value is reported as
                            // not completed.
                            if ( tradeState == 1 )
                                handlePaySuccess();
                            else
                                MessageBox.show(PayActivity.this, "支付未完成。");
                        }
                    } else {
                        MessageBox.show(PayActivity.this, "查询订单支付状态失败。");
                    }
                }
            });
            task.execute(tradeNo);

        }
    }

    /**
     * Handles the signing reply for both rows, so both failure paths re-enable both rows.
     */
    private TaskListener getPaySignListener = new TaskListener() {
        @Override
        public void onComplete(DataResult result) {
            progressBox.dismiss();
            if ( result.state == 0 ){
                if ( result.getErrCode() == 0 ){
                    // The map carries TradeNo and PayType, and the whole map is passed on to the
                    // payment SDK.
                    Map<String, String> params = (Map<String, String>)result.data;
                    // Stored before the payment starts so that both follow-up tasks can send it.
                    tradeNo = params.get("TradeNo");
                    String paytype = params.get("PayType");
                    if ( TextUtils.equals(paytype, "101") ){
                        AliPay alipay = new AliPay();
                        alipay.setOnPayListener(new AliPay.OnPayListener() {
                            @Override
                            public void onPayComplete(PayResult payResult) {
                                PayActivity.this.payResult = payResult;
                                PayCompleteTask tsk = new PayCompleteTask();
                                tsk.setTaskListener(payCompleteListener);
                                // Reports the Alipay status code to the server for this trade, and
                                // payCompleteListener then acts on the same status.
                                tsk.execute(tradeNo, "", payResult.getResultStatus());
                            }
                        });
                        alipay.doPay(params, PayActivity.this);
                    } else if ( TextUtils.equals(paytype, "102") ) {
                        // Set before WeChat is launched so that onResume, which runs when the user
                        // comes back, knows to check the result.
                        waitingForPay = 1;
                        WechatPay wxpay = new WechatPay();
                        wxpay.doPay("YOUR_WECHAT_APP_ID", params, PayActivity.this);
                        wxpayLayout.setEnabled(true);
                    }
                } else {
                    MessageBox.show(PayActivity.this, result.getErrMsg());
                    alipayLayout.setEnabled(true);
                    wxpayLayout.setEnabled(true);
                }
            } else {
                MessageBox.show(PayActivity.this, "访问异常，请重试");
                alipayLayout.setEnabled(true);
                wxpayLayout.setEnabled(true);
            }
        }
    };

    /**
     * Ignores the server's reply and decides from the Alipay status alone: "9000" means success,
     * "8000" means still being confirmed, and anything else means not completed.
     */
    private TaskListener payCompleteListener = new TaskListener() {
        @Override
        public void onComplete(DataResult result) {
            if (TextUtils.equals(payResult.getResultStatus(), "9000"))
                handlePaySuccess();
            else if ( TextUtils.equals(payResult.getResultStatus(), "8000") ){
                MessageBox.show(PayActivity.this, "支付结果确认中。");
            }else
                MessageBox.show(PayActivity.this, "支付未完成。");
            alipayLayout.setEnabled(true);
        }
    };

    private void handlePaySuccess(){
        MessageBox.show(PayActivity.this, "支付成功。", new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // -1 is the value of Activity.RESULT_OK, and it is set only after the user
                // dismisses the success message.
                setResult(-1);
                finish();
            }
        });
    }

}
