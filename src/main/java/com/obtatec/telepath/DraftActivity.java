/*
 * Lists the current user's saved sales records from a local store and lets the user resend the
 * ones whose last send failed. getDraftItems turns the stored rows into DraftItem objects, which
 * DraftListAdapter shows. A row's send button runs sendSaleRecord on a background thread, and that
 * thread posts SEND_SUCCESS or SEND_FAIL to mHandler. On the main thread the handler writes the
 * outcome back to the row through updateAfterSended and makes the adapter re-query the store, so
 * the button disappears once a send succeeds. Tapping a failed row instead returns it to the
 * calling activity with result code 140.
 */
package com.obtatec.telepath;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.format.DateFormat;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.obtatec.telepath.remote.RemoteInvoker;
import com.obtatec.telepath.remote.vo.BuyReason;
import com.obtatec.telepath.remote.vo.SalesRecord;
import com.obtatec.telepath.util.CommonUtil;
import com.obtatec.telepath.vos.DraftItem;
import com.obtatec.telepath.vos.UserInfo;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class DraftActivity extends Activity implements OnClickListener {

    private static final String TAG = "DraftActivity";
    /**
     * These values are stored in the send_state column. Only SEND_STATE_FAIL marks a row as
     * resendable in getDraftItems.
     */
    private static final int SEND_STATE_FAIL = -1;
    private static final int SEND_STATE_SENDING = 0;
    private static final int SEND_STATE_SUCCESS = 1;
    private ListView mDraftList;
    private ImageView mBackBtn;
    private DraftListAdapter mDraftListAdapter;
    private List<DraftItem> mDraftItems;
    /**
     * Holds the outcome of the latest send. The handler sets it to success or fail before it is
     * written, so the sending value set on click never reaches the store from this class.
     */
    private int mSendState;
    private ProgressDialog mWaitingDialog;
    /**
     * Holds the value returned by RemoteInvoker.saveSalesRecord, which is stored as the row's
     * global_id. It is only assigned when the remote call returns.
     */
    private int mSendBackValue;
    private TextView mTitle;
    /**
     * Id of the row being sent. The send thread writes it and the handler reads it when the
     * outcome arrives.
     */
    private long mRecordItemId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The theme and the window feature must be set before super.onCreate and setContentView,
        // or they do not take effect.
        setTheme(R.style.Theme_AndroidDevelopers_white);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.draftlist);

		mTitle = (TextView) findViewById(R.id.accounts_title_tv);
        mTitle.setText(R.string.save_draft);

        mBackBtn = (ImageView) findViewById(R.id.title_back_iv);
        mBackBtn.setImageResource(R.drawable.gn_actionbar_icon);
        mBackBtn.setOnClickListener(this);

        mDraftList = (ListView) findViewById(R.id.draft_list);

        mDraftItems = getDraftItems();
        mDraftListAdapter = new DraftListAdapter(DraftActivity.this, mDraftItems);
        mDraftList.setAdapter(mDraftListAdapter);

        mWaitingDialog = new ProgressDialog(DraftActivity.this);
        // Because the waiting dialog cannot be cancelled, it covers the list until the handler
        // dismisses it.
        mWaitingDialog.setCancelable(false);
        mWaitingDialog.setMessage(getString(R.string.wating));
        mDraftList.setOnItemClickListener(new OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> adapter, View view, int position, long id) {
                Log.i(TAG, "listView Item Id: " + mDraftItems.get(position).mId);
                // Only failed rows respond to a tap. The item goes back as a Parcelable extra with
                // tab id user_record, and this activity closes.
                if (mDraftItems.get(position).mReSend == true) {
                    Intent intent = new Intent(getApplication(), FeedbackManagerActivity.class);
                    intent.putExtra("tabid", "user_record");
                    intent.putExtra("item", mDraftItems.get(position));
                    setResult(140, intent);
                    finish();
                }
            }
        });
    }

    /**
     * Reads every row through CommonUtil.getSaleRecordList for the current user id and converts
     * each column from its string form. Every listed key must be present, and the parsed ones must
     * be numeric, because toString on a missing value or Integer.parseInt on non-digits throws. _id is
     * parsed as an int and then widened, so it must fit in int range.
     */
    private List<DraftItem> getDraftItems() {
        List<DraftItem> recordItems = new ArrayList<DraftItem>();
        List<Map<String, Object>> draftLists = CommonUtil.getSaleRecordList(DraftActivity.this, UserInfo.getInstance().mUserId);
        for (Map<String, Object> draftItem : draftLists) {
            long id = Integer.parseInt(draftItem.get("_id").toString());
            int phoneId = Integer.parseInt(draftItem.get("phone_id").toString());
            int color = Integer.parseInt(draftItem.get("phone_color").toString());
            String phoneName = draftItem.get("phone_name").toString();
            String imei = draftItem.get("imei").toString();
            String name = draftItem.get("name").toString();
            int sex = Integer.parseInt(draftItem.get("sex").toString());
            int ageType = Integer.parseInt(draftItem.get("age_type").toString());
            int customerType = Integer.parseInt(draftItem.get("customer_type").toString());
            int buyReason = Integer.parseInt(draftItem.get("buy_reasons").toString());
            String suggestion = draftItem.get("suggestions").toString();
            String contact = draftItem.get("contact").toString();
            int state = Integer.parseInt(draftItem.get("send_state").toString());
            long sendTime = Long.parseLong(draftItem.get("send_time").toString());
            boolean reSend = false;
            // For example, a stored send_state of -1 gives reSend true, while 0 or 1 leave it
            // false and the row shows no send button.
            if (state == SEND_STATE_FAIL) {
                reSend = true;
            }
            String buyReasonelse = draftItem.get("buy_reasons_else").toString();
            DraftItem tmpItem = new DraftItem(id, phoneId, color, phoneName, imei, name, sex, ageType,
                    customerType, buyReason, suggestion, contact, sendTime, reSend, buyReasonelse);
            recordItems.add(tmpItem);
        }
        return recordItems;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.title_back_iv:
                finish();
                break;
            default:
                break;
        }
    }

    private class DraftListAdapter extends BaseAdapter {
        private List<DraftItem> mDraftItems;

        private Context mContext;

        private Holder holder;

        public DraftListAdapter(Context context, List<DraftItem> draftItems) {
            mContext = context;
            mDraftItems = draftItems;
        }

        public int getCount() {
            // A null list gives an empty list instead of an exception.
            return mDraftItems != null ? mDraftItems.size() : 0;
        }

        public Object getItem(int position) {
            return mDraftItems != null ? mDraftItems.get(position) : null;
        }

        /**
         * Refreshing re-reads the store instead of reusing the current list, so the state written
         * by updateAfterSended shows up, for the rows and for a tap on them. The handler relies on
         * this.
         */
        public void notifyDataSetChanged() {
            DraftActivity.this.mDraftItems = mDraftItems = getDraftItems();
            super.notifyDataSetChanged();
        }

        public long getItemId(int position) {
            // Positions serve as ids, so rows are not tied to the record _id here.
            return position;
        }

        public View getView(int position, View convertView, ViewGroup parent) {
            View v = null;
            // Rows are recycled. A fresh view gets a Holder attached as its tag, a reused view
            // gives its Holder back, and holder then refers to the row being bound.
            if (convertView == null) {
                LayoutInflater mInflater = (LayoutInflater) mContext
                        .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                v = mInflater.inflate(R.layout.draftlist_item, parent, false);

                holder = new Holder();
                holder.mDraftPhoneType = (TextView) v.findViewById(R.id.draft_phonetype);
                holder.mDraftColor = (TextView) v.findViewById(R.id.draft_color);
                holder.mDraftTime = (TextView) v.findViewById(R.id.draft_time);
                holder.mDraftSend = (Button) v.findViewById(R.id.draft_send);
                v.setTag(holder);
            } else {
                v = convertView;
                holder = (Holder) v.getTag();
            }

            holder.mDraftPhoneType.setText(mDraftItems.get(position).mPhoneName);
            holder.mDraftColor.setText(CommonUtil.getColorNameById(DraftActivity.this,
                    mDraftItems.get(position).mColor));
            // mSendTime is in epoch milliseconds and is shown as a date only, without the time of
            // day.
            String datetime = DateFormat.format("yyyy-MM-dd", mDraftItems.get(position).mSendTime).toString();
            holder.mDraftTime.setText(datetime);
            if (mDraftItems.get(position).mReSend == true) {
                holder.mDraftSend.setVisibility(View.VISIBLE);
            } else {
                holder.mDraftSend.setVisibility(View.GONE);
            }
            // A new listener is set on every bind because a recycled button would otherwise keep
            // the position of the row it last showed.
            holder.mDraftSend.setOnClickListener(new DraftSendListener(position));
            return v;

        }

        private class DraftSendListener implements OnClickListener {
            private int mPosition;

            DraftSendListener(int position) {
                mPosition = position;
            }

            @Override
            public void onClick(View v) {
                // Every row's button has the same resource id, so this check passes for any send
                // button, not only the last one bound.
                if (v.getId() == holder.mDraftSend.getId()) {
                    // With no network nothing is sent and mSendState is left as it was.
                    if (!CommonUtil.hasActiveNetwork(DraftActivity.this)) {
                        Toast.makeText(DraftActivity.this, getString(R.string.no_network_message),
                                Toast.LENGTH_SHORT).show();
                    } else {
                        if (mWaitingDialog != null) {
                            mWaitingDialog.show();
                        }
                        mSendState = SEND_STATE_SENDING;
                        Log.i(TAG, "sended position = " + mPosition);
                        DraftItem recordItem = mDraftItems.get(mPosition);
                        // This returns at once, and the result arrives later through mHandler.
                        sendSaleRecord(recordItem);
                    }
                }
            }
        }

        private class Holder {
            TextView mDraftPhoneType;
            TextView mDraftColor;
            TextView mDraftTime;
            Button mDraftSend;
        }

    }

    /**
     * Builds a SalesRecord from the draft, wrapping its single buy reason in a one-element list
     * and adding the area code, then calls the remote save off the main thread. Any exception from
     * building or sending is reported as SEND_FAIL.
     */
    private void sendSaleRecord(final DraftItem recordItem) {
        mSendBackValue = 0;
        Thread sendThread = new Thread() {

            @Override
            public void run() {
                try {
                    mRecordItemId = recordItem.mId;
                    ArrayList<BuyReason> list = new ArrayList<BuyReason>();
                    BuyReason reason = new BuyReason(recordItem.mBuyReason);
                    list.add(reason);
                    SalesRecord salesRecord = new SalesRecord();
                    salesRecord.setModel(recordItem.mPhoneId);
                    salesRecord.setColor(recordItem.mColor);
                    salesRecord.setImei(recordItem.mImei);
                    salesRecord.setCustGender(recordItem.mSex);
                    salesRecord.setCustAgeArea((recordItem.mAgeType));
                    salesRecord.setCustType(recordItem.mCustomerType);
                    salesRecord.setBuyReason(list);
                    salesRecord.setSuggestion(recordItem.mSuggestion);
                    salesRecord.setCustContact(recordItem.mContact);
                    salesRecord.setRegionId(CommonUtil.getAreaCode(getBaseContext()));
                    mSendBackValue = RemoteInvoker.saveSalesRecord(
                            CommonUtil.isTestEnv(), CommonUtil.mAppToken, salesRecord);
                    Log.i(TAG, "sendThread" + "   success");
                    mHandler.sendEmptyMessage(SEND_SUCCESS);
                } catch (Exception e) {
                    Log.i(TAG, "Exception: " + "sendThread");
                    mHandler.sendEmptyMessage(SEND_FAIL);
                    e.printStackTrace();
                }
            }
        };
        sendThread.start();
    }

    private void updateAfterSended(long recordItemId) {
        ContentValues c = new ContentValues();
        c.put("global_id", mSendBackValue);
        c.put("send_state", mSendState);
        c.put("send_time", System.currentTimeMillis());
        // Only the row with the matching _id is changed. send_time is overwritten with the time
        // the outcome was handled.
        getContentResolver().update(Telepath.CUSTOMER_INFO_CONTENT_URI, c, "_id=" + recordItemId,
                null);
    }

    private static final int SEND_SUCCESS = 21;

    private static final int SEND_FAIL = 22;

    /**
     * Created with the no-argument constructor while the activity is built, so it is bound to the
     * main thread's looper and its cases can touch views and the adapter.
     */
    private Handler mHandler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case SEND_SUCCESS: {
                    mSendState = SEND_STATE_SUCCESS;
                    // The row must be updated before the refresh, because notifyDataSetChanged
                    // re-reads the store to rebuild the list.
                    updateAfterSended(mRecordItemId);
                    mDraftListAdapter.notifyDataSetChanged();
                    if (mWaitingDialog != null && mWaitingDialog.isShowing()) {
                        mWaitingDialog.dismiss();
                    }
                    Toast.makeText(DraftActivity.this, getString(R.string.send_success),
                            Toast.LENGTH_LONG).show();
                }
                    break;
                case SEND_FAIL: {
                    // A failed row keeps its send button because the state written is -1, which
                    // getDraftItems turns into reSend true.
                    mSendState = SEND_STATE_FAIL;
                    updateAfterSended(mRecordItemId);
                    mDraftListAdapter.notifyDataSetChanged();
                    if (mWaitingDialog != null && mWaitingDialog.isShowing()) {
                        mWaitingDialog.dismiss();
                    }
                    Toast.makeText(DraftActivity.this, getString(R.string.send_fail),
                            Toast.LENGTH_LONG).show();
                }
                    break;

                default:
                    break;
            }
        };

    };

}
