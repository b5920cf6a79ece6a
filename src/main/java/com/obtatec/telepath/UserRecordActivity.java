/*
 * Drives a sales-record form. The user picks the phone model, colour, age range, identity and buy
 * reason through chooser activities, and types or scans the other fields. Each chooser result
 * arrives in onActivityResult, which stores both the text shown and the numeric id later sent to
 * the server. Sending first writes the record to the local content provider with send_state -1,
 * then uploads it on a worker thread. The outcome comes back as a message on mHandler, which
 * writes the returned global id and final state through updateAfterSended and then clears the
 * form. A TextWatcher re-runs the required-field check after every edit so the send button tracks
 * the form.
 */
package com.obtatec.telepath;

import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Parcelable;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.Toast;

import com.obtatec.telepath.remote.RemoteInvoker;
import com.obtatec.telepath.remote.vo.BuyReason;
import com.obtatec.telepath.remote.vo.ColorObject;
import com.obtatec.telepath.remote.vo.DeviceModel;
import com.obtatec.telepath.remote.vo.SalesRecord;
import com.obtatec.telepath.remote.vo.WrapVersionData;
import com.obtatec.telepath.util.CommonUtil;
import com.obtatec.telepath.vos.DraftItem;
import com.obtatec.telepath.vos.UserInfo;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Form screen that handles its own clicks. All view updates happen on the main thread, either
 * directly or through mHandler.
 */
public class UserRecordActivity extends Activity implements View.OnClickListener {

    private EditText mPhoneTypeET;
    private EditText mColorET;
    private EditText mIMEI_ET;
    private EditText mNameET;
    private EditText mAgeET;
    private EditText mIdentityET;
    private EditText mBuyReasonET;
    private EditText mBuyReasonElseET;

    private EditText mSuggestionET;
    private EditText mContactET;

    private Spinner mSpinnerSex;

    private Button mDraftBtn;
    private Button mSendBtn;

    private Context mContext;
    private Watcher mWatcher;

    private ImageView mStar;

    // spinner中数据所对应的手机的id,此手机id作为服务器接口中的参数
    private ArrayList<HashMap<Integer, String>> listModelItem;

    /**
     * Message codes that the worker threads and saveUserRecord post to mHandler; handleMessage
     * switches on them so that views are only touched on the main thread.
     */
    private final static int GET_MODELS_SUCCESS = 15;
    private final static int GET_MODELS_FAIL = 16;
    private final static int SENDING = 17;
    private final static int SEND_FAIL = 18;
    private final static int SEND_SUCCESS = 19;
    private final static int NO_NETWORK = 20;

    /**
     * Id tables loaded from resources in onCreate. A chooser returns a list position, and that
     * position indexes the matching table to get the id that is sent, e.g. age position 2 gives
     * mAgeIdArray[2].
     */
    private int[] mSexIdArray;
    private int[] mAgeIdArray;
    private int[] mIdentityIdArray;
    private int[] mBuyReasonIdArray;

    private final static int BUY_REASON_ELSE = 33;// id of buy reason "else"

    /**
     * Ids of the current choices, where -1 means nothing chosen yet; clearUpItems resets them to
     * these same starting values, with sex starting at 1.
     */
    private int mSexId = 1;
    private int mAgeId = -1; // id of age range
    private int mIdentityId = -1;
    private int mBuyReasonId = -1;
    private int mColorId = -1;
    private int mPhoneTypeId = -1;

    private ProgressDialog mWaitingDialog;

    /**
     * Draft loaded from DraftActivity. While it is non-null, saving updates that draft's row
     * instead of inserting a new one; clearUpItems sets it back to null.
     */
    private DraftItem mRecordItem = null;
    /**
     * Each value is used both as the request code when a chooser starts and as the resultCode
     * value that onActivityResult switches on.
     */
    public static final int RESULT_FOR_PHONECOLOR = 11;
    public static final int RESULT_FOR_AGE = 12;
    public static final int RESULT_FOR_IDENTITY = 13;
    public static final int RESULT_FOR_REASON_FOR_BUY = 14;
    /**
     * Means no model has been picked yet; the colour field will not open its chooser while
     * mPhoneTypeId still holds it.
     */
    private static final int DEFAULT_PHONE_TYPE_ID = -1;

    private static final String TAG = "TelePath";

    private int mSendBackValue; // 表单上传返回值：保存在服务器端的GlobalId
    private int mSendState; // 最后的发送状态：1为发送成功，-1为发送失败或没发送

    /**
     * Colour names per model, keyed by the model id as a string. Rebuilt on every model fetch, and
     * it only holds models whose colour list was non-null.
     */
    private HashMap<String, ArrayList<String>> colorHm = new HashMap<String, ArrayList<String>>();

    /**
     * Built on the main thread, so every case below runs there; the fetch and send threads only
     * post codes here.
     */
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
            case GET_MODELS_SUCCESS:
                // Drops any failure message still queued for the model fetch before the chooser
                // opens.
                mHandler.removeMessages(GET_MODELS_FAIL);
                if (mWaitingDialog != null && mWaitingDialog.isShowing())
                    mWaitingDialog.dismiss();
                Intent intent = new Intent();
                Bundle bundle = new Bundle();
                // The model list goes into the bundle through a raw cast. The chooser's reply is
                // handled by case 10 of onActivityResult, which stores the picked model.
                bundle.putParcelableArrayList("dataList", (ArrayList) listModelItem);
                bundle.putInt("location", 10);
                intent.putExtras(bundle);
                intent.setClass(UserRecordActivity.this, SpinnerChooseDialog.class);
                UserRecordActivity.this.startActivityForResult(intent, 10);
                break;
            case GET_MODELS_FAIL:
                if (mWaitingDialog != null && mWaitingDialog.isShowing())
                    mWaitingDialog.dismiss();
                Toast.makeText(mContext, getString(R.string.getdata_fail), Toast.LENGTH_LONG)
                    .show();
                break;
            // Shown just before the upload thread starts. The dialog cannot be cancelled, so it
            // stays up until SEND_SUCCESS or SEND_FAIL dismisses it.
            case SENDING:
                if (null != mWaitingDialog) {
                    mWaitingDialog.show();
                }
                break;
            // Posted after saveUserRecord has already stored the record locally with send_state
            // -1, so the row stays marked unsent while the form is cleared.
            case NO_NETWORK:
                clearUpItems();
                Toast.makeText(mContext, getString(R.string.send_user_record_no_network),
                        Toast.LENGTH_LONG).show();
                break;
            case SEND_FAIL:
                // updateAfterSended must run before clearUpItems, because clearUpItems nulls
                // mRecordItem, which is how a draft's row is found.
                mSendState = -1;
                mHandler.removeMessages(SEND_FAIL);
                updateAfterSended();
                if (mWaitingDialog != null && mWaitingDialog.isShowing())
                    mWaitingDialog.dismiss();
                clearUpItems();
                Toast.makeText(mContext, getString(R.string.user_record_send_fail),
                        Toast.LENGTH_LONG).show();
                break;
            case SEND_SUCCESS:
                // Writes state 1 and the global id returned by the server into the row saved for
                // this send, again before the form is cleared.
                mSendState = 1;
                mHandler.removeMessages(SEND_FAIL);
                updateAfterSended();

                if (mWaitingDialog != null && mWaitingDialog.isShowing())
                    mWaitingDialog.dismiss();
                clearUpItems();
                Toast.makeText(mContext, getString(R.string.send_success), Toast.LENGTH_LONG)
                        .show();
                break;
            case GnUpgrade.MESSAGE_CHECK_RESULT_OK: // ask whether to download the new version
                AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
                builder.setTitle(R.string.alert);
                builder.setIcon(R.drawable.gn_alert);
                builder.setMessage(R.string.update_apk_message);
                builder.setPositiveButton(R.string.confirm,
                        new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Network state is checked when the user confirms, not when the
                                // prompt was built.
                                if (CommonUtil.hasActiveNetwork(mContext)) {
                                    mGnUpgrade.startDownload();
                                } else
                                    Toast.makeText(mContext,
                                            mContext.getString(R.string.no_network_message), Toast.LENGTH_SHORT).show();
                            }
                        });
                builder.setNegativeButton(R.string.cancel, null);
                AlertDialog dialog = builder.create();
                dialog.show();
                break;
            case GnUpgrade.MESSAGE_CHECK_RESULT_NETWORK_ERROR: // no new version
                Toast.makeText(mContext, mContext.getString(R.string.no_new_version_message),
                        Toast.LENGTH_SHORT).show();
                break;

            case GnUpgrade.MESSAGE_DOWNLOAD_COMPLETE: // ask whether to install the downloaded apk
                AlertDialog.Builder installbuilder = new AlertDialog.Builder(mContext);
                installbuilder.setTitle(R.string.alert);
                installbuilder.setIcon(R.drawable.gn_alert);
                installbuilder.setMessage(R.string.install_apk_message);
                installbuilder.setPositiveButton(R.string.confirm,
                        new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Installation starts only on the user's confirmation; cancel just
                                // closes the dialog.
                                mGnUpgrade.installNow();
                            }
                        });
                installbuilder.setNegativeButton(R.string.cancel, null);
                AlertDialog installDialog = installbuilder.create();
                installDialog.show();
                break;

            case GnUpgrade.MESSAGE_NO_SDCARD: { // no sdcard
                Toast.makeText(mContext, mContext.getString(R.string.no_sdcard_message),
                        Toast.LENGTH_SHORT).show();
                break;
            }

            default:
                break;
            }
        }
    };

    /**
     * The theme is set before setContentView so the layout inflates with it. The id tables are
     * loaded before initView because the sex spinner's listener indexes mSexIdArray as soon as it
     * reports a selection.
     */
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setTheme(R.style.TelepathTheme);
        setContentView(R.layout.user_record);
        ActionBar actionBar = getActionBar();
        // DISPLAY_USE_LOGO is in the mask but not in the options, so the logo is turned off and
        // only the home icon set below is shown.
        actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_HOME, ActionBar.DISPLAY_SHOW_HOME
                | ActionBar.DISPLAY_USE_LOGO);
        actionBar.setIcon(R.drawable.gn_title);
        actionBar.setTitle(R.string.user_record);

        mContext = this;
        mWatcher = new Watcher();

        // init waiting dialog
        mWaitingDialog = new ProgressDialog(mContext);
        // Not cancelable, so the user cannot dismiss it while a fetch or send is running.
        mWaitingDialog.setCancelable(false);
        mWaitingDialog.setMessage(getString(R.string.wating));

        mSexIdArray = getResources().getIntArray(R.array.sex_array_id);
        mAgeIdArray = getResources().getIntArray(R.array.age_array_id);
        mIdentityIdArray = getResources().getIntArray(R.array.identity_array_id);
        mBuyReasonIdArray = getResources().getIntArray(R.array.buy_reason_array_id);
        initView();

        // Gets mHandler, whose GnUpgrade cases show the update prompts and toasts.
        mGnUpgrade = new GnUpgrade(mContext, mHandler);
    }

    /**
     * Wires the views. The picker fields open choosers when clicked instead of being typed into.
     * The picker fields and the buy-reason "else" field are watched so that send can be
     * re-evaluated. Send starts disabled until CheckInputItems enables it.
     */
    private void initView() {
        mPhoneTypeET = (EditText) findViewById(R.id.record_phonetypeET);
        mColorET = (EditText) findViewById(R.id.record_colorET);
        mIMEI_ET = (EditText) findViewById(R.id.record_IMEI_ET);
        mNameET = (EditText) findViewById(R.id.record_nameET);
        mSpinnerSex = (Spinner) findViewById(R.id.record_sexET);
        mAgeET = (EditText) findViewById(R.id.record_ageET);
        mIdentityET = (EditText) findViewById(R.id.record_identityET);
        mBuyReasonET = (EditText) findViewById(R.id.record_buyreasonET);
        mBuyReasonElseET = (EditText) findViewById(R.id.record_buyreason_elseET);

        mStar = (ImageView) findViewById(R.id.star);

        mSuggestionET = (EditText) findViewById(R.id.record_usersuggestionET);
        mContactET = (EditText) findViewById(R.id.record_contactET);

        mDraftBtn = (Button) findViewById(R.id.record_draft);
        mSendBtn = (Button) findViewById(R.id.record_send);
        mSendBtn.setEnabled(false);

        mPhoneTypeET.setOnClickListener(this);
        mColorET.setOnClickListener(this);

        mAgeET.setOnClickListener(this);
        mIdentityET.setOnClickListener(this);
        mBuyReasonET.setOnClickListener(this);
        mDraftBtn.setOnClickListener(this);
        mSendBtn.setOnClickListener(this);
        mIMEI_ET.setOnClickListener(this);

        mPhoneTypeET.addTextChangedListener(mWatcher);
        mColorET.addTextChangedListener(mWatcher);

        mAgeET.addTextChangedListener(mWatcher);
        mIdentityET.addTextChangedListener(mWatcher);
        mBuyReasonET.addTextChangedListener(mWatcher);
        mBuyReasonElseET.addTextChangedListener(mWatcher);

        // Maps the spinner position to the sex id, e.g. position 0 gives mSexIdArray[0]; the
        // spinner entries and the id array must be in the same order.
        mSpinnerSex.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                mSexId = mSexIdArray[position];
                Log.i(TAG, "mSexId = " + mSexId);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
    }

    /**
     * Called before a chooser opens, so no typed field keeps focus behind it.
     */
    private void clearEditTextFocus() {
        mIMEI_ET.clearFocus();
        mNameET.clearFocus();
        mBuyReasonElseET.clearFocus();
        mSuggestionET.clearFocus();
        mContactET.clearFocus();
    }

    /**
     * When click one button in user record page.
     * */
    @Override
    public void onClick(View v) {
        Log.i(TAG, "onClick");
        Intent intent = new Intent();
        int id = v.getId();
        switch (id) {
        case R.id.record_phonetypeET:
            clearEditTextFocus();
            if (null != mWaitingDialog)
                mWaitingDialog.show();
            // The model list is fetched off the main thread. The waiting dialog shown above stays
            // until the handler gets GET_MODELS_SUCCESS or GET_MODELS_FAIL.
            Thread getPhoneType = new Thread() {
                public void run() {
                    try {
                        // Replaced and filled on this thread, then read by the handler after
                        // GET_MODELS_SUCCESS. Each entry is a single-pair map from model id to
                        // model name.
                        listModelItem = new ArrayList<HashMap<Integer, String>>();

                        WrapVersionData<List<DeviceModel>> result = RemoteInvoker.getDeviceModels(CommonUtil.isTestEnv(), 0L);
                        List<DeviceModel> ds = result.getData();
                        // Cleared and rebuilt with the model list, so the colours always match the
                        // latest fetch.
                        colorHm.clear();
                        for (DeviceModel model : ds) {
                            HashMap<Integer, String> ItemHM = new HashMap<Integer, String>();
                            ItemHM.put(model.getId(), model.getName());
                            listModelItem.add(ItemHM);
                            if (null != model.getColors()) {
                                ArrayList<String> colorList = new ArrayList<String>();
                                for (ColorObject color : model.getColors()) {
                                    colorList.add(String.valueOf(color.getName()));
                                }
                                colorHm.put(String.valueOf(model.getId()), colorList);
                            }
                        }
                        Log.i(TAG, "listImageItem = " + listModelItem);

                        mHandler.sendEmptyMessage(GET_MODELS_SUCCESS);
                    } catch (Exception e) {
                        Log.i(TAG, "Exception: getPhoneType");
                        mHandler.sendEmptyMessage(GET_MODELS_FAIL);
                        e.printStackTrace();
                    }
                }
            };
            getPhoneType.start();
            break;

        case R.id.record_colorET:
            clearEditTextFocus();
            // The colour list depends on the model, so a model has to be picked first.
            if (mPhoneTypeId == DEFAULT_PHONE_TYPE_ID) {
                Toast.makeText(mContext, getString(R.string.msg_select_phone_type),
                        Toast.LENGTH_LONG).show();
                break;
            }
            intent.putExtra("spinnerId", RESULT_FOR_PHONECOLOR);
        
            // The chooser opens only when the map holds colours for this model id. An empty map
            // shows the no-colour toast, as happens when a model was restored from a draft without
            // any fetch in this session. A missing key shows the same toast.
            if(colorHm.size()>0){
                if(null!=colorHm.get(""+mPhoneTypeId)){
                    intent.putStringArrayListExtra("entryValue", colorHm.get(""+mPhoneTypeId));
                    intent.setClass(this, SpinnerListChooseDialog.class);
                    this.startActivityForResult(intent, RESULT_FOR_PHONECOLOR);
                }else{
                    Toast.makeText(mContext, getString(R.string.msg_phone_no_color_info),
                            Toast.LENGTH_LONG).show();
                    break;
                }
            }else{
                Toast.makeText(mContext, getString(R.string.msg_phone_no_color_info),
                        Toast.LENGTH_LONG).show();
                break;
            }
            break;

        case R.id.record_IMEI_ET:
            // Starts the scanner with request code 141; its reply is read in the RESULT_OK case of
            // onActivityResult, under SCAN_RESULT.
            Intent scanImeiIntent = new Intent("gn.com.google.zxing.client.android.SCAN");
            startActivityForResult(scanImeiIntent, 141);
            break;

        case R.id.record_ageET:
            clearEditTextFocus();
            intent.putExtra("spinnerId", RESULT_FOR_AGE);
            intent.putExtra("entryId", R.array.age_array);
            intent.setClass(this, SpinnerListChooseDialog.class);
            this.startActivityForResult(intent, RESULT_FOR_AGE);
            break;

        case R.id.record_identityET:
            clearEditTextFocus();
            intent.putExtra("spinnerId", RESULT_FOR_IDENTITY);
            intent.putExtra("entryId", R.array.identity_array);
            intent.setClass(this, SpinnerListChooseDialog.class);
            this.startActivityForResult(intent, RESULT_FOR_IDENTITY);
            break;

        case R.id.record_buyreasonET:
            clearEditTextFocus();
            intent.putExtra("spinnerId", RESULT_FOR_REASON_FOR_BUY);
            intent.putExtra("entryId", R.array.buy_reason_array);
            intent.setClass(this, SpinnerListChooseDialog.class);
            this.startActivityForResult(intent, RESULT_FOR_REASON_FOR_BUY);
            break;

        case R.id.record_draft:
            // The reply from the draft list is handled as resultCode 140 in onActivityResult,
            // which loads the chosen item into the form.
            intent.setClass(this, DraftActivity.class);
            this.startActivityForResult(intent, 140);
            break;

        case R.id.record_send:
            mSendState = 0; // 发送时，先默认发送不成功
            saveUserRecord();
            break;
        }
    }

    /**
     * When choice one item in spinner list.
     * */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The switch is on resultCode, so each case is chosen by the code the finished screen
        // sets, not by the request code used to start it.
        Log.i(TAG, "resultCode = " + resultCode);
        String txt = "";
        int id = -1;
        // For every result except 140, the extras carry the picked position (or model id) as id
        // and the text to show as txt. With no data, both stay at -1 and "".
        if (data != null && 140 != resultCode) {
            Bundle bundle = data.getExtras();
            id = bundle.getInt("id");
            txt = bundle.getString("txt");
        }
        switch (resultCode) {
        case RESULT_OK:
            String contents = data.getStringExtra("SCAN_RESULT");
            mIMEI_ET.setText(contents);
            break;
        case RESULT_FOR_AGE:
            // The position indexes the id table, e.g. picking the third age entry stores
            // mAgeIdArray[2].
            mAgeId = mAgeIdArray[id];
            mAgeET.setText(txt);
            Log.i(TAG, "mAgeId" + mAgeId);
            break;

        case RESULT_FOR_IDENTITY:
            mIdentityId = mIdentityIdArray[id];
            mIdentityET.setText(txt);
            Log.i(TAG, "mIdentityId" + mIdentityId);
            break;

        case RESULT_FOR_REASON_FOR_BUY:
            mBuyReasonId = mBuyReasonIdArray[id];
            mBuyReasonET.setText(txt);
            Log.i(TAG, "mBuyReasonId" + mBuyReasonId);

            // The "else" reason (id 33) shows the free-text field and its required star, then
            // empties and focuses the field. CheckInputItems keeps send disabled until that field
            // has text.
            if (mBuyReasonId == BUY_REASON_ELSE) {
                mStar.setVisibility(View.VISIBLE);
                mBuyReasonElseET.setVisibility(View.VISIBLE);
                mBuyReasonElseET.setText("");
                mBuyReasonElseET.requestFocus();
            } else {
                // Any other reason hides the field again. Its text is left as it is, but it is
                // ignored when the reason is not "else".
                mStar.setVisibility(View.GONE);
                mBuyReasonElseET.setVisibility(View.GONE);
            }
            break;

        case RESULT_FOR_PHONECOLOR:
            mColorET.setText(txt);
            break;

        // Unlike the other pickers, id is stored as it is, not looked up in a table. The colour is
        // cleared because it belonged to the previous model.
        case 10:
            mPhoneTypeET.setText(txt);
            mPhoneTypeId = id;
            // clear the color when the phone type changes
            mColorET.setText("");
            break;

        // The picked draft becomes mRecordItem, so the next send updates that row. A null item
        // leaves the fields unchanged, because getData only fills them from a non-null record.
        case 140:
            Parcelable item = data.getParcelableExtra("item");
            if (item != null) {
                mRecordItem = (DraftItem) item;
            } else {
                mRecordItem = null;
            }
            getData();
            break;
        }
    }

    /**
     * Walks the required fields in order and returns at the first empty one. Text is trimmed, so
     * whitespace alone counts as empty. Send is enabled only when model, colour, age, identity and
     * buy reason all have text, and for the "else" reason the extra text too.
     */
    private void CheckInputItems() {
        mSendBtn.setEnabled(false);
        String modelType = mPhoneTypeET.getText().toString().trim();
        if (modelType.isEmpty()) {
            return;
        }

        String color = mColorET.getText().toString().trim();
        if (color.isEmpty()) {
            return;
        }

        String ageType = mAgeET.getText().toString().trim();
        if (ageType.isEmpty()) {
            return;
        }

        String identity = mIdentityET.getText().toString().trim();
        if (identity.isEmpty()) {
            return;
        }

        String buyReason = mBuyReasonET.getText().toString().trim();
        if (buyReason.isEmpty()) {
            mSendBtn.setEnabled(false);
            return;
        }

        // Only the "else" reason needs the extra free-text field to be filled.
        if (mBuyReasonId == BUY_REASON_ELSE) {
            String buyReasonElse = mBuyReasonElseET.getText().toString().trim();
            if (buyReasonElse.isEmpty()) {
                mSendBtn.setEnabled(false);
                return;
            }
        }

        mSendBtn.setEnabled(true);
    }

    /**
     * Only afterTextChanged does work, so the check runs once per finished edit. That includes the
     * setText calls made by onActivityResult, getData and clearUpItems.
     */
    class Watcher implements TextWatcher {
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        public void onTextChanged(CharSequence s, int start, int before, int count) {

        }

        public void afterTextChanged(Editable s) {
            CheckInputItems();
        }
    }

    /**
     * send data to server when click send button.
     * */
    private void saveUserRecord() {
        // The colour field holds only the name, so the id is looked up from that name at send
        // time.
        mColorId = CommonUtil.getColorIdByName(mContext,mColorET.getText().toString());
        ContentValues values = new ContentValues();
        // The local row mirrors the form. It is written before the network check, so the record is
        // kept locally even when nothing is sent.
        values.put("account_id", UserInfo.getInstance().mUserId);
        values.put("phone_id", mPhoneTypeId);
        values.put("phone_name", mPhoneTypeET.getText().toString());
        values.put("phone_color", mColorId);
        values.put("imei", mIMEI_ET.getText().toString());
        values.put("name", mNameET.getText().toString());
        values.put("sex", mSexId);
        values.put("age_type", mAgeId);
        values.put("customer_type", mIdentityId);
        values.put("buy_reasons", mBuyReasonId);
        values.put("suggestions", mSuggestionET.getText().toString());
        values.put("contact", mContactET.getText().toString());
        //存入的时候SEND_STATE先标记为-1，在数据发送成功之后再标记为1
        values.put("send_state", -1);
        values.put("send_time", System.currentTimeMillis());
        values.put("buy_reasons_else", mBuyReasonElseET.getText().toString());

        // For a new record, the insert Uri is kept so updateAfterSended can find the row. For a
        // draft, the Uri is nulled so that the draft's own _id is used instead.
        if (mRecordItem == null) {
            mInsertUri = getContentResolver().insert(Telepath.CUSTOMER_INFO_CONTENT_URI, values);
        } else {
            mInsertUri = null;
            getContentResolver().update(Telepath.CUSTOMER_INFO_CONTENT_URI, values, "_id=" + mRecordItem.mId, null);
        }

        mSendBackValue = 0;
        // Builds the server record from the current ids and field text. The buy reason is sent
        // either as the typed "else" text or as the chosen id, never both.
        Thread sendThread = new Thread() {
            @Override
            public void run() {
                try {
                    ArrayList<BuyReason> list = new ArrayList<BuyReason>();
                    if (mBuyReasonId == BUY_REASON_ELSE) {
                        list.add(new BuyReason(mBuyReasonElseET.getText().toString()));
                    } else {
                        list.add(new BuyReason(mBuyReasonId));
                    }

                    SalesRecord salesRecord = new SalesRecord();
                    salesRecord.setModel(mPhoneTypeId);
                    salesRecord.setColor(mColorId);
                    salesRecord.setImei(mIMEI_ET.getText().toString());
                    salesRecord.setCustGender(mSexId);
                    salesRecord.setCustAgeArea(mAgeId);
                    salesRecord.setCustType(mIdentityId);
                    salesRecord.setBuyReason(list);
                    salesRecord.setSuggestion(mSuggestionET.getText().toString());
                    salesRecord.setCustContact(mContactET.getText().toString());
                    salesRecord.setRegionId(CommonUtil.getAreaCode(mContext));

                    // The value returned by the server is kept as the global id and written to the
                    // local row by updateAfterSended. Any exception here becomes SEND_FAIL.
                    mSendBackValue = RemoteInvoker.saveSalesRecord(CommonUtil.isTestEnv(),
                            CommonUtil.mAppToken, salesRecord);
                    Log.i(TAG, "saveSalesRecord  success");
                    mHandler.sendEmptyMessage(SEND_SUCCESS);
                } catch (Exception e) {
                    mHandler.sendEmptyMessage(SEND_FAIL);
                    e.printStackTrace();
                }
            }
        };
        // This check comes after the local save, so with no network the record stays stored with
        // send_state -1 and NO_NETWORK clears the form.
        if (!CommonUtil.hasActiveNetwork(mContext)) {
            mHandler.sendEmptyMessage(NO_NETWORK);
            return;
        }
        // SENDING is queued before the thread starts. The thread's result message therefore lands
        // behind it, and the dialog is always shown before it is dismissed.
        mHandler.sendEmptyMessage(SENDING);
        sendThread.start();
    }

    /**
     * Uri of the row inserted by the last send of a new record; it is null after a draft was sent.
     */
    private Uri mInsertUri;

    /**
     * Picks the row to update. For an insert, path segment 1 of the returned Uri is parsed as the
     * row id, e.g. a path /a/42 gives 42. For a draft, its mId is used. If neither is set, rowId
     * stays 0.
     */
    private void updateAfterSended() {
        long rowId = 0;
        if (mInsertUri != null) {
            rowId = Long.parseLong(mInsertUri.getPathSegments().get(1));
        } else if (mRecordItem != null) {
            rowId = mRecordItem.mId;
        }
        Log.i(TAG, "update: rowId=" + rowId + " mSendBackValue=" + mSendBackValue + " mSendState=" + mSendState);

        ContentValues values = new ContentValues();
        values.put("global_id", mSendBackValue);
        values.put("send_state", mSendState);
        values.put("send_time", System.currentTimeMillis());

        // Overwrites the placeholder state, and the time written by saveUserRecord, with the
        // server id, the final state and a fresh send time.
        getContentResolver().update(Telepath.CUSTOMER_INFO_CONTENT_URI, values, "_id=" + rowId, null);
    }

    /**
     * Fills the form from mRecordItem. Stored ids are turned back into display names through
     * CommonUtil, and the ids themselves are restored so a resend carries the same values.
     */
    private void getData() {
        if (mRecordItem != null) {
            mPhoneTypeET.setText(mRecordItem.mPhoneName);
            mColorET.setText(CommonUtil.getColorNameById(mContext,mRecordItem.mColor));
            mIMEI_ET.setText(mRecordItem.mImei);
            mContactET.setText(mRecordItem.mContact);
            mNameET.setText(mRecordItem.mName);
            mAgeET.setText(CommonUtil.getAgeNameById(mContext,mRecordItem.mAgeType));
            mIdentityET.setText(CommonUtil.getCustomerTypeById(mContext,mRecordItem.mCustomerType));
            mBuyReasonET.setText(CommonUtil.getBuyResonById(mContext,mRecordItem.mBuyReason));
            mBuyReasonElseET.setText(mRecordItem.mBuyReasonElse);
            mSuggestionET.setText(mRecordItem.mSuggestion);
            mSpinnerSex.setSelection(CommonUtil.getSexIndexById(mContext,mRecordItem.mSex));

            mPhoneTypeId = mRecordItem.mPhoneId;
            mColorId = mRecordItem.mColor;
            mSexId = mRecordItem.mSex;
            mAgeId = mRecordItem.mAgeType;
            mIdentityId = mRecordItem.mCustomerType;
            mBuyReasonId = mRecordItem.mBuyReason;

            // The "else" field and its star are shown whenever the draft holds "else" text,
            // whatever its buy reason id.
            if (!mRecordItem.mBuyReasonElse.isEmpty()) {
                mStar.setVisibility(View.VISIBLE);
                mBuyReasonElseET.setVisibility(View.VISIBLE);
            } else {
                mStar.setVisibility(View.GONE);
                mBuyReasonElseET.setVisibility(View.GONE);
            }
            // The watcher ran while the ids still held the earlier form's values.
            CheckInputItems();
        }
    }

    /**
     * Resets the form to its starting state: empty texts, hidden "else" field, spinner at position
     * 0 and ids back to their initial values. Because mRecordItem is dropped, the next send
     * inserts a new row. The "else" text is only hidden here; picking "else" again empties it in
     * onActivityResult.
     */
    private void clearUpItems() {
        mPhoneTypeET.setText("");
        mColorET.setText("");
        mIMEI_ET.setText("");
        mContactET.setText("");
        mNameET.setText("");
        mAgeET.setText("");
        mIdentityET.setText("");
        mBuyReasonET.setText("");
        mSuggestionET.setText("");
        mBuyReasonElseET.setVisibility(View.GONE);
        mStar.setVisibility(View.GONE);

        mSpinnerSex.setSelection(0);
        mPhoneTypeId = DEFAULT_PHONE_TYPE_ID;

        mSexId = 1;
        mAgeId = -1;
        mIdentityId = -1;
        mBuyReasonId = -1;
        mColorId = -1;

        mSendBtn.setEnabled(false);

        mRecordItem = null;
    }

    /**
     * Asks before leaving. On yes, the activity finishes with result code 101 for its caller; on
     * no, the dialog just closes.
     */
    @Override
    public void onBackPressed() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(getString(R.string.confirm_quit));
        builder.setTitle(getString(R.string.alert));
        builder.setIcon(R.drawable.gn_alert);
        builder.setNegativeButton(getString(R.string.no), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        builder.setPositiveButton(getString(R.string.yes), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                UserRecordActivity.this.setResult(100 + 1);
                finish();
            }
        });
        builder.create().show();
    }
    
    /**
     * Item ids for the options menu; MENU_GROUD is the group id passed to menu.add.
     */
    private static final int MEMU_PERSIONAL_INFO = 1;
    private static final int MENU_GROUD = 0;
    private static final int MENU_UPGRADE = 2;
    private static final int MENU_CANCLE = 3;
    
    /**
     * Created in onCreate with mHandler and used by the update menu item and the upgrade prompts.
     */
    protected GnUpgrade mGnUpgrade;

    /**
     * Adds the personal-info item and the update-check item, ordered 1 and 2.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        Log.i(TAG, "onCreateOptionsMenu");
        menu.add(MENU_GROUD, MEMU_PERSIONAL_INFO, 1, R.string.menu_persional_info);
        menu.add(MENU_GROUD, MENU_UPGRADE, 2, R.string.check_apk_update);
        return super.onCreateOptionsMenu(menu);
    }

    /**
     * Opens personal info, or starts an update check when a network is active. With no network it
     * shows a toast and returns true at once. In the other cases the result comes from the
     * superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean retValue = true;
        if (item.getItemId() == MEMU_PERSIONAL_INFO) {
            Intent intent = new Intent();
            intent.setClass(mContext, PersionalInfoActivity.class);
            startActivity(intent);
        } else if (item.getItemId() == MENU_UPGRADE) {
            if (!CommonUtil.hasActiveNetwork(mContext)) {
                Toast.makeText(mContext, mContext.getString(R.string.no_network_message),
                        Toast.LENGTH_SHORT).show();
                return retValue;
            }
            mGnUpgrade.startCheck(false);
        }else if (item.getItemId() == MENU_CANCLE){
            
        }

        retValue = super.onOptionsItemSelected(item);
        return retValue;
    }
}
