/*
 * Shows and edits the signed-in user's salesman profile: name, sex, province, city, region and
 * store name. On creation a background thread loads the profile from the remote service, works out
 * the region's city and province, and copies the result into the local SALEMAN_INFO table. On
 * success or failure, mHandler then fills the form from that local table. Province, city and
 * region are picked in SpinnerChooseDialog one level at a time, and the watchers clear the lower
 * levels and re-run the completeness check. Saving writes the local row first, then uploads on
 * another thread, and the handler closes the screen once the upload succeeds.
 */
package com.obtatec.telepath;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.Log;
import android.view.Display;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.obtatec.telepath.remote.RemoteInvoker;
import com.obtatec.telepath.remote.vo.Promoter;
import com.obtatec.telepath.util.CommonUtil;
import com.obtatec.telepath.vos.UserInfo;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class PersionalInfoActivity extends Activity implements
        View.OnClickListener {
    private static final String TAG = "LoginTest";
    /**
     * Message codes handled by mHandler; the save and remote-load results arrive here from worker
     * threads.
     */
    private static final int SAVEING = 1;
    private static final int NO_SAVE = 0;
    private static final int SAVE_FAIL = 2;
    private static final int SAVE_SUCCESS = 3;
    private static final int GET_DATA_SUCCESS = 4;
    private static final int GET_DATA_FAIL = 5;
    private static final int GETING_DATA = 6;
    private static final int WAITING_TIME = 10000;
    private static final int GET_TOKEN_FAILE = 7;
    /**
     * Pixels subtracted from the display height to get the save button's top margin in getView.
     */
    private static final int SEND_BTN_MARGIN_TOP = 700;
    /**
     * Used as request codes in onClick and also as the result codes that onActivityResult switches
     * on, so the chooser has to answer with the same number it was started for.
     */
    private static final int RESULT_FOR_PROVINCE = 1;
    private static final int RESULT_FOR_CITY = 2;
    private static final int RESULT_FOR_REGION = 3;
    
    private TextView mNoteTV;
    private EditText mNameEV;
    private Spinner mSpinnerSex;
    private EditText mNetPointEV;
    private TextView mAccountNumTV;
    private EditText mGoneET;
    private Button mSaveBtn;
    private EditText mProvinceET;
    private EditText mCityET;
    private EditText mRegionET;
    private String mAccountNum;
    private Watcher mWatcher;
    private CityWatcher cityWatcher;
    private ProvinceWatcher provinceWatcher;
    /**
     * -1 means no province, city or region has been chosen yet; onClick refuses to open the next
     * level while its parent is still -1.
     */
    private int mProvinceId = -1;
    private int mCityId = -1;
    private int mRegionId = -1;
    /**
     * Holds a sex id, not a spinner position; mSexIdArrary maps positions to ids.
     */
    private int mSexId = 1;
    private String mName;
    private int[] mSexIdArrary;
    private String mStore;
    private String mProvince;
    private String mCity;
    private String mRegion;
    /**
     * Set by the remote-load thread; while it is false, onBackPressed reports result code 101 to
     * the caller.
     */
    private boolean mIsGetNetwokData = false;
    private ProgressDialog mWaitingDialog;

    @Override
    protected void onPause() {
        super.onPause();

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        setTheme(R.style.Theme_AndroidDevelopers_white);
        // Window features have to be requested before setContentView, otherwise the framework
        // throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.persional_info);
        ((TextView) findViewById(R.id.accounts_title_tv))
                .setText(R.string.persionalinfo);
        ((ImageView) findViewById(R.id.title_back_iv))
                .setImageResource(R.drawable.gn_actionbar_icon);
        mWatcher = new Watcher();
        provinceWatcher = new ProvinceWatcher();
        cityWatcher = new CityWatcher();
        // Position i of the sex spinner maps to mSexIdArrary[i], so this array has to line up with
        // the spinner's entries.
        mSexIdArrary = getResources().getIntArray(R.array.sex_array_id);
        mWaitingDialog = new ProgressDialog(this);
        // Not cancelable, so the user cannot dismiss it while a load or save is running; only the
        // handler or getLocalData closes it.
        mWaitingDialog.setCancelable(false);
        mWaitingDialog.setMessage(getString(R.string.wating));

        // Views are bound before getData because the load ends in getLocalData, which writes into
        // them.
        getView();
        getData();
    }

    /**
     * Created on the main thread, so worker threads post their results here and every view update
     * runs on the UI thread.
     */
    private Handler mHandler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
            case SAVEING:
                Log.i(TAG, "saveing");
                if (mWaitingDialog != null){
                    mWaitingDialog.show();
                }

                break;

            case SAVE_SUCCESS:
                Log.i(TAG, "save success");
                // Drops any SAVEING or SAVE_FAIL still in the queue, so the dialog is not reopened
                // and no failure toast follows the closed screen.
                mHandler.removeMessages(SAVEING);
                mHandler.removeMessages(SAVE_FAIL);
                if (mWaitingDialog != null){
                if (mWaitingDialog.isShowing()) {
                    mWaitingDialog.dismiss();
                }            
                }
                finish();
                
                break;

            case SAVE_FAIL:
                mHandler.removeMessages(SAVEING);
                Log.i(TAG, "save fail");
                if (mWaitingDialog != null){
                if (mWaitingDialog.isShowing()) {
                    mWaitingDialog.dismiss();
                }
                }
                Toast.makeText(getBaseContext(),
                        getString(R.string.send_fail), Toast.LENGTH_LONG)
                        .show();
                break;

            case GET_DATA_SUCCESS: // 获取远程数据成功
                Log.i(TAG, "GET_DATA_SUCCESS");
                // A success cancels any queued failure message. Both paths end in getLocalData, so
                // the form is always filled from the local table, whether its data is fresh or
                // old.
                mHandler.removeMessages(GET_DATA_FAIL);

                getLocalData();

                break;

            case GET_DATA_FAIL: // 获取远程数据失败
                Log.i(TAG, "GET_DATA_FAIL");
                // Fallback: shows whatever the local table held before this load.
                getLocalData();

                break;
            case GET_TOKEN_FAILE:
                Toast.makeText(getBaseContext(), getString(R.string.get_token_fail), Toast.LENGTH_SHORT).show();
                break;
            default:
                break;
            }
        }
    };

    private void getView() {
        // The user id keys both the local row and the remote record; the phone number is only
        // displayed.
        mAccountNum = UserInfo.getInstance().mUserId;
        mAccountNumTV = (TextView) findViewById(R.id.accountnumber);
        mAccountNumTV.setText(UserInfo.getInstance().mPhonenumber);
        mNameEV = (EditText) findViewById(R.id.nameET);
        mSpinnerSex = (Spinner) findViewById(R.id.sexSP);
        mProvinceET = (EditText) findViewById(R.id.provinceET);
        mCityET = (EditText) findViewById(R.id.cityET);
        mRegionET = (EditText) findViewById(R.id.regionET);
        mNetPointEV = (EditText) findViewById(R.id.net_pointET);
        mGoneET = (EditText) findViewById(R.id.goneET);
        // TYPE_NULL stops the soft keyboard from typing into this field.
        mGoneET.setInputType(InputType.TYPE_NULL);
        // Province, city and region are not typed; tapping them opens the chooser in onClick.
        mProvinceET.setOnClickListener(this);
        mCityET.setOnClickListener(this);
        mRegionET.setOnClickListener(this);

        // Province and city get their own watchers, which also clear the lower levels; the other
        // fields only recheck completeness.
        mNameEV.addTextChangedListener(mWatcher);
        mProvinceET.addTextChangedListener(provinceWatcher);
        mCityET.addTextChangedListener(cityWatcher);
        mRegionET.addTextChangedListener(mWatcher); 
        mNetPointEV.addTextChangedListener(mWatcher);
        mNoteTV = (TextView) findViewById(R.id.note);
        mSaveBtn = (Button) findViewById(R.id.save);
        // Stays disabled until CheckInputItems finds every field filled.
        mSaveBtn.setEnabled(false);
        mSaveBtn.setOnClickListener(this);
        
        mSpinnerSex
                .setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

                    @Override
                    public void onItemSelected(AdapterView<?> parent,
                            View view, int position, long id) {
                        // Example: if sex_array_id were {1, 2}, picking the second entry would
                        // store 2.
                        mSexId = mSexIdArrary[position];
                        Log.i(TAG, "mSexId = " + mSexId);
                    }

                    @Override
                    public void onNothingSelected(AdapterView<?> parent) {

                    }
                });

        Display display = getWindowManager().getDefaultDisplay();
        int height = display.getHeight();

        RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        lp.addRule(RelativeLayout.BELOW, R.id.net_pointET);
        lp.addRule(RelativeLayout.CENTER_HORIZONTAL);
        // Example: on a 1280-pixel-tall display the margin is 1280 - 700 = 580 pixels below
        // net_pointET; a display under 700 pixels gets none.
        lp.topMargin = Math.max(0, height - SEND_BTN_MARGIN_TOP);

        findViewById(R.id.save).setLayoutParams(lp);

    }

    private void updateView() {
        // Reverses the spinner listener by finding the position whose id equals mSexId; if nothing
        // matches, the spinner keeps its current selection.
        mNameEV.setText(mName);
        for (int i = 0; i < mSexIdArrary.length; i++) {
            if (mSexId == mSexIdArrary[i]) {
                mSpinnerSex.setSelection(i);
                break;
            }
        }

        // Order matters here. Setting the province fires ProvinceWatcher, which empties city and
        // region, and setting the city empties region, so the fields must be filled from the top
        // down.
        mProvinceET.setText(mProvince);
        mCityET.setText(mCity);
        mRegionET.setText(mRegion);
        mNetPointEV.setText(mStore);

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        final String TXT = "txt";
        final String ID = "id";
        String txt = "";
        int id = -1;
        Log.i(TAG, "resultCode = " + resultCode);
        // With no intent, the field gets empty text and id -1, which marks it as unchosen again.
        if(intent != null){
            Bundle bundle = intent.getExtras();
            txt = bundle.getString(TXT);
            id = bundle.getInt(ID);
        }
        // Switches on the result code, not the request code, because the chooser reports which
        // level it answered.
        switch (resultCode) {
        case RESULT_FOR_PROVINCE:
            // Setting this text fires ProvinceWatcher, which clears the city and region text.
            mProvinceET.setText(txt);
            mProvinceId = id;
            Log.i(TAG, "mProvinceId = " + mProvinceId);
            break;

        case RESULT_FOR_CITY:
            mCityET.setText(txt);
            mCityId = id;
            break;

        case RESULT_FOR_REGION:
            mRegionET.setText(txt);
            mRegionId = id;
            break;

        default:
            break;
        }

    }

    @Override
    public void onClick(View view) {
        Intent intent = new Intent(PersionalInfoActivity.this,
                SpinnerChooseDialog.class);
        final int PROVINCE_LOCATION = 1;
        final int CITY_LOCATION = 2;
        final int REGION_LOCATION = 3;
        int id = view.getId();
        switch (id) {
        case R.id.provinceET:
            // A parent id of -1 asks CommonUtil.getCityList for the top-level list used for
            // provinces.
            ArrayList<Map<Integer, String>> dataList = CommonUtil
                    .getCityList(this, -1);
            Bundle bundle = new Bundle();
            // Passes the list and its level (1 province, 2 city, 3 region) to the chooser as
            // extras.
            bundle.putParcelableArrayList("dataList", (ArrayList) dataList);
            bundle.putInt("location", PROVINCE_LOCATION);
            intent.putExtras(bundle);
            startActivityForResult(intent, RESULT_FOR_PROVINCE);
            break;

        case R.id.cityET:
            
            // A city list can only be built from a chosen province id.
            if (mProvinceId != -1) {
                dataList = CommonUtil.getCityList(this, mProvinceId);
                bundle = new Bundle();
                bundle.putParcelableArrayList("dataList", (ArrayList) dataList);
                bundle.putInt("location", CITY_LOCATION);
                intent.putExtras(bundle);
                startActivityForResult(intent, RESULT_FOR_CITY);
            } else {
                Toast.makeText(this,
                        getString(R.string.toast_choose_province), Toast.LENGTH_SHORT).show();
            }

            break;

        case R.id.regionET:
            
            // Also requires non-empty city text, because a new province clears the city text
            // through ProvinceWatcher while mCityId keeps its value.
            if (mCityId != -1 && !"".equals(mCityET.getText().toString())) {
                dataList = CommonUtil.getCityList(this, mCityId);
                bundle = new Bundle();
                bundle.putParcelableArrayList("dataList", (ArrayList) dataList);
                bundle.putInt("location", REGION_LOCATION);
                intent.putExtras(bundle);
                startActivityForResult(intent, RESULT_FOR_REGION);
            } else {
                // Example: a city id that is set while the city text is empty matches neither
                // branch, so no toast is shown.
                if (mCityId == -1 && mProvinceId == -1){
                    Toast.makeText(this,getString(R.string.toast_choose_province_city), Toast.LENGTH_SHORT).show();
                    
                }else if (mCityId == -1){
                    Toast.makeText(this,getString(R.string.toast_choose_city), Toast.LENGTH_SHORT).show();
                }
            }

            break;
        case R.id.save:
            Log.i(TAG, "R.id.save");
            // Without a network the save is not attempted and nothing is written locally.
            boolean hasNetwork = CommonUtil.hasActiveNetwork(this);
            if (!hasNetwork) {
                Toast.makeText(this,
                        getString(R.string.no_network_message),
                        Toast.LENGTH_SHORT).show();
                return;
            } 
            // Queues the waiting dialog first; the local writes in saveSaleManInfo then run right
            // here on the UI thread.
            mHandler.sendEmptyMessage(SAVEING);
            saveSaleManInfo();

            break;

        default:
            break;
        }

    }

    /**
     * 检查项是否填写完整
     */
    private void CheckInputItems() {
        // Checks the fields from top to bottom, and the first one that is empty after trimming
        // keeps saving off and shows the note. For example, a name of "  " trims to empty, so save
        // stays disabled.
        String nameStr = mNameEV.getText().toString().trim();
        if (nameStr.isEmpty()) {
            mSaveBtn.setEnabled(false);
            mNoteTV.setVisibility(View.VISIBLE);
        }  else if (mProvinceET.getText().toString().trim().isEmpty()) {
            mSaveBtn.setEnabled(false);
            mNoteTV.setVisibility(View.VISIBLE);
        } else if (mCityET.getText().toString().trim().isEmpty()) {
            mSaveBtn.setEnabled(false);
            mNoteTV.setVisibility(View.VISIBLE);
        } else if (mRegionET.getText().toString().trim().isEmpty()) {
            mSaveBtn.setEnabled(false);
            mNoteTV.setVisibility(View.VISIBLE);
        } else if (mNetPointEV.getText().toString().trim().isEmpty()) {
            mSaveBtn.setEnabled(false);
            mNoteTV.setVisibility(View.VISIBLE);
        } else {
            // Only reached when all five fields have non-blank text.
            mNoteTV.setVisibility(View.GONE);
            mSaveBtn.setEnabled(true);
        }
    }

    @Override
    public void onBackPressed() {
        // 101 tells the caller the remote profile was never loaded; after a successful load no
        // result is set.
        if (!mIsGetNetwokData) {
            setResult(101);
        }
        this.finish();
    }
    
    /**
     * Reports whether the local table already has a row for the current user id; both write paths
     * use it to choose between update and insert.
     */
    public boolean checkLocalSaleMan () {
        String selection = "account_id=?";
        String[] selectionArgs = new String[] { String.valueOf(UserInfo.getInstance().mUserId) };
		Cursor cursor = null;
        try {
			cursor = getContentResolver().query(Telepath.SALEMAN_INFO_CONTENT_URI, null, 
					selection, selectionArgs, null);
			if (cursor != null
					&& cursor.getCount() > 0) {
				return true;
			}
        } catch (Exception e) {
            // a failed query counts as no local record
        } finally {
            // Closed in finally, so the early return inside the try still releases the cursor.
            if (cursor != null
                    && !cursor.isClosed()) {
                cursor.close();
            }
        }
        
        return false;
    }

    /**
     * 保存数据到本地数据库和保存到远端服务器
     */
    private void saveSaleManInfo() {
        // Stores province, city and district as the ids chosen in the form, while name and store
        // come straight from the text fields.
        ContentValues c = new ContentValues();
        c.put("account_id", mAccountNum);
        c.put("name", mNameEV.getText().toString());
        c.put("sex", Integer.valueOf(mSexId));
        c.put("province", Integer.valueOf(mProvinceId));
        c.put("city", Integer.valueOf(mCityId));
        c.put("district", Integer.valueOf(mRegionId));
        c.put("store_name", mNetPointEV.getText().toString());
       // Upsert keyed by account_id: update when a row exists, insert otherwise.
       if (checkLocalSaleMan()){
        getContentResolver().update(Telepath.SALEMAN_INFO_CONTENT_URI, c,
                "account_id=?", new String[] { String.valueOf(mAccountNum) });
       } else{
        getContentResolver().insert(Telepath.SALEMAN_INFO_CONTENT_URI, c);
       }

        // The remote call runs off the UI thread; the local row above is already written even if
        // this upload fails.
        Thread netWorkThread = new Thread() {
            @Override
            public void run() {
                try {
                    String token = CommonUtil.mAppToken;
                    boolean isTest = CommonUtil.isTestEnv();
                    Promoter promoter = new Promoter();
                    promoter.setAccount(mAccountNum);
                    promoter.setDealer(mNetPointEV.getText().toString());
                    promoter.setGender(mSexId);
                    // Only the region id goes to the server; when loading, getAreaInfo derives
                    // province and city from it again.
                    promoter.setRegionId(mRegionId);
                    promoter.setTelephone(UserInfo.getInstance().mPhonenumber);
                    promoter.setName(mNameEV.getText().toString());
                    RemoteInvoker.savePromoter(isTest, token, promoter);
                    Log.i(TAG, "netWorkThread   SAVE_SUCCESS");

                    mHandler.sendEmptyMessage(SAVE_SUCCESS);
                } catch (Exception e) {
                    Log.i(TAG, "netWorkThread: SAVE_FAIL");
                    // Any exception, including one from savePromoter, becomes SAVE_FAIL, so the
                    // dialog is closed and a toast is shown.
                    mHandler.sendEmptyMessage(SAVE_FAIL);

                    e.printStackTrace();

                }

            }

        };

        netWorkThread.start();

    }

    /**
     * 获取数据
     */
    private void getData() {
        Log.i(TAG, "getData: ");
        // Shown here and dismissed at the end of getLocalData, which both the success and failure
        // paths reach.
        if (mWaitingDialog != null)
        mWaitingDialog.show();
        Thread getPromoterThread = new Thread() {
            @Override
            public void run() {
                try {

                    Log.i(TAG, "getPromoterThread: mAccountNum  = "
                            + mAccountNum);

                    // The remote record supplies only the region id; getAreaInfo rebuilds city and
                    // province from it.
                    Promoter promoter = RemoteInvoker.getPromoter(CommonUtil.isTestEnv(), mAccountNum, 0L);
                    mStore = promoter.getDealer();
                    mSexId = promoter.getGender();
                    mRegionId = promoter.getRegionId();
                    mName = promoter.getName();
                    Log.i(TAG, "promoter: " + promoter.toString());

                    // Set before the area lookup and the sync, and cleared again if either of them
                    // throws.
                    mIsGetNetwokData = true;
                    getAreaInfo();
                    // Writes the fetched values into the local table so that getLocalData reads
                    // them back.
                    syschronusLocalDatabase();
                    mHandler.sendEmptyMessage(GET_DATA_SUCCESS);

                } catch (Exception e) {
                    mIsGetNetwokData = false;
                    mHandler.sendEmptyMessage(GET_DATA_FAIL);
                    e.printStackTrace();
                }
            }
        };
        getPromoterThread.start();
    }

    /**
     * 查找省市区信息
     */
    private void getAreaInfo() {
        String[] areas;
        // getParentCity on a region id gives the city id in slot 0, the city name in slot 1 and
        // the region name in slot 3; a second call on that city id gives the province id and name.
        // With mRegionId -1, all names and ids keep their previous values.
        if (mRegionId != -1) {
            areas = CommonUtil.getParentCity(this, this.mRegionId);
            mRegion = areas[3];
            mCity = areas[1];
            // Parses the id from text; a non-numeric value throws NumberFormatException, which
            // inside getData ends as GET_DATA_FAIL.
            mCityId = Integer.parseInt(areas[0]);
            areas = CommonUtil.getParentCity(this, mCityId);
            mProvince = areas[1];
            mProvinceId = Integer.parseInt(areas[0]);
        }
    }

    /**
     * 同步数据到本地数据库
     */
    private void syschronusLocalDatabase() {

        // Same upsert as saveSaleManInfo, but with the values fetched from the server, so the
        // local row matches the remote one.
        ContentValues c = new ContentValues();
        c.put("account_id", mAccountNum);
        c.put("name", mName);
        c.put("sex", Integer.valueOf(mSexId));
        c.put("province", Integer.valueOf(mProvinceId));
        c.put("city", Integer.valueOf(mCityId));
        c.put("district", Integer.valueOf(mRegionId));
        c.put("store_name", mStore);
        Log.i(TAG, "syschronusLocalDatabase");
        if (checkLocalSaleMan()){
        getContentResolver().update(Telepath.SALEMAN_INFO_CONTENT_URI, c,
                "account_id=?", new String[] { String.valueOf(mAccountNum) });
        } else {
        getContentResolver().insert(Telepath.SALEMAN_INFO_CONTENT_URI, c);
        }
        // Signals the handler, which reloads the form from the table just written.
        mHandler.sendEmptyMessage(GET_DATA_SUCCESS);
    }

    /**
     * 在本地数据库获取数据
     */
    private void getLocalData() {
        Log.i(TAG, "getLocalData");
        // Map keys are name, sex, region and store; an empty map means there is no local row, and
        // the form is left as it is.
        HashMap<String, Object> map = CommonUtil.getLocalData(this, mAccountNum);
        if (map.size() > 0) {
            mName = map.get("name").toString();
            // Sex and region are parsed from their string form, so they must be stored as numbers.
            mSexId = Integer.parseInt(map.get("sex").toString());
            mRegionId = Integer.parseInt(map.get("region")
                    .toString());
            mStore = map.get("store").toString();
            Log.i(TAG, "mStore = " + mStore);
            // Rebuilds the province and city names and ids from the stored region before
            // updateView shows them.
            getAreaInfo();
            updateView();
        }

        if (mWaitingDialog != null){
        if (mWaitingDialog.isShowing()) {
            mWaitingDialog.dismiss();
        }
        }

    }

    /**
     * Shared by the name, region and store fields, so every edit re-runs the completeness check.
     */
    class Watcher implements TextWatcher {

        @Override
        public void afterTextChanged(Editable s) {
            CheckInputItems();

        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count,
                int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before,
                int count) {

        }

    }

    /**
     * A new province makes the lower levels invalid, so the city and region text are cleared;
     * those clears fire their own watchers, which check again.
     */
    class ProvinceWatcher implements TextWatcher {

        @Override
        public void afterTextChanged(Editable s) {
            CheckInputItems();
            mCityET.setText("");
            mRegionET.setText("");
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count,
                int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before,
                int count) {

        }

    }

    /**
     * A new city clears only the region below it.
     */
    class CityWatcher implements TextWatcher {

        @Override
        public void afterTextChanged(Editable s) {
            CheckInputItems();
            mRegionET.setText("");
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count,
                int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before,
                int count) {

        }

    }
}
