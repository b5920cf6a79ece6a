/*
 * Shows the signed-in user's feedback history as a list, lets the user open a record, resend one
 * that was not sent, and delete records one at a time or in a batch. getRecordItems reads the
 * feedback rows and the reply rows and joins them into RecordItem objects. The adapter reruns that
 * query on every notifyDataSetChanged, so each database change is followed by that call to rebuild
 * the list. A resend runs on a worker thread that posts SEND_SUCCESS or SEND_FAIL to mHandler, and
 * the shared fields mRecordItemId, mSendBackValue and mSendState carry the result into
 * updateAfterSended. Batch mode is an ActionMode whose flags change how taps, long-presses and
 * rows behave.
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
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.util.Log;
import android.view.ActionMode;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.obtatec.telepath.remote.RemoteInvoker;
import com.obtatec.telepath.remote.vo.Feedback;
import com.obtatec.telepath.util.CommonUtil;
import com.obtatec.telepath.util.Util;
import com.obtatec.telepath.vos.UserInfo;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

/**
 * Also serves as the click listener for the back and batch-delete buttons in the custom action bar
 * view.
 */
public class HistoryRecordActivity extends Activity implements View.OnClickListener{
    
    private static final String TAG = "HistoryRecordActivity";
    /**
     * Request code for the long-press chooser dialog; any result data it returns opens the delete
     * confirmation.
     */
    private static final int REQUEST_FOR_LIST = 1;
    /**
     * Request code for the detail screens; on return the list is reloaded from the database.
     */
    private static final int REQUEST_FOR_FEEDBACK_INFO = 2;
    /**
     * Message codes that the send thread posts to mHandler so the UI and database updates run on
     * the main thread.
     */
    private static final int SEND_SUCCESS = 21;
    private static final int SEND_FAIL = 22;

    /**
     * Values written to the send_state column; the same column comes back as
     * RecordItem.mSendSuccess, where 1 marks a sent record.
     */
    private static final int SEND_STATE_FAIL = -1;
    private static final int SEND_STATE_SENDING = 0;
    private static final int SEND_STATE_SUCCESS = 1;

    /**
     * Milliseconds the background thread waits before restarting the activity when no user is
     * logged in.
     */
    private static final int REFRESH_DELAY_TIME = 200;
    /**
     * Record currently being resent; deleteAttachFiles reads it after a successful send.
     */
    private RecordItem mResendItem;
    private ListView mRecordList;
    /**
     * Row position chosen for single deletion, or -1 when none; ItemDelete does nothing while it
     * is -1 and resets it afterwards.
     */
    private int mDeleteIndex =-1;
    /**
     * Replaced by a fresh list from the database on every adapter notifyDataSetChanged, which also
     * clears all mIsChecked flags.
     */
    private List<RecordItem> mRecordItems;
    private HistoryRecordAdapter mRecordListAdapter;
    /**
     * Menu of the batch ActionMode, stored in onPrepareActionMode so the checkbox listener can
     * enable or disable the delete action.
     */
    private Menu mActionMenu;
    private Menu mMenu;
    private ActionMode mMode;
    
    /**
     * True while batch mode is prepared: rows show checkboxes, a tap toggles selection instead of
     * opening the record, and resend buttons are disabled.
     */
    private boolean mIsBatchOpration = false;
    /**
     * True from onCreateActionMode until onDestroyActionMode; while set, the context menu and the
     * long-press chooser are not offered.
     */
    private boolean mMultChoose =false;
    private TextView mTitle;
    private CheckBox mAllCheck ; 
    /**
     * Written by the send thread and read by mHandler once the message arrives.
     */
    private int mRecordItemId;
    private int mSendBackValue;
    private int mSendState;

    private ProgressDialog mWaitingDialog;
    private String mAccountNum;

    /**
     * Parallel arrays from resources: index i gives a type id, a tag id and the label shown for
     * that pair.
     */
    private int[] mFeedbackTypeIdArray;
    private int[] mFeedbackTagIdArray;
    private ArrayList<String> mFeedbackTypeArray;
    ArrayList<Map<String,Object>> mFeedbackList;
    
    private ActionBar mActionBar;
    private ImageButton mBackBtn;
    private ImageButton mBatchDeleteBtn;
    
    /**
     * Created during construction on the main thread, so its messages are handled there; it
     * receives the outcome of sendFeedback.
     */
    private Handler mHandler = new Handler() {

        @Override
        public void handleMessage(Message msg) {

            switch (msg.what) {
                case SEND_SUCCESS:
                    // mSendState must be set before updateAfterSended, which writes it to
                    // send_state.
                    mSendState = SEND_STATE_SUCCESS;
                    updateAfterSended(mRecordItemId);
                    // Local attachment copies are removed only after a successful send, so a
                    // failed record keeps its files for another try.
                    deleteAttachFiles();
                    // Reloads from the database, so the row now shows the send_state just written.
                    mRecordListAdapter.notifyDataSetChanged();
                    if (mWaitingDialog != null&&mWaitingDialog.isShowing()) {
                        mWaitingDialog.dismiss();
                    }
                    Toast.makeText(HistoryRecordActivity.this,
                            getString(R.string.send_success), Toast.LENGTH_LONG).show();
                    break;
                case SEND_FAIL:
                    mSendState = SEND_STATE_FAIL;
                    updateAfterSended(mRecordItemId);
                    mRecordListAdapter.notifyDataSetChanged();
                    if (mWaitingDialog != null&&mWaitingDialog.isShowing()) {
                        mWaitingDialog.dismiss();
                    }
                    Toast.makeText(HistoryRecordActivity.this,
                            getString(R.string.send_fail), Toast.LENGTH_LONG).show();
                    break;
            }
        }
    };
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTheme(R.style.TelepathTheme);
        setContentView(R.layout.history_record);
        
        mActionBar = getActionBar();
        mActionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
        LayoutInflater inflater = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View v = inflater.inflate(R.layout.actionbar, null, false);
        mBackBtn = (ImageButton)v.findViewById(R.id.backbtn);
        mBatchDeleteBtn = (ImageButton)v.findViewById(R.id.batchdelete);
        mBackBtn.setOnClickListener(this);
        mBatchDeleteBtn.setOnClickListener(this);
        mActionBar.setCustomView(v);
        
        // When no user is logged in, a thread waits REFRESH_DELAY_TIME and then restarts the
        // activity once through refresh(), whose instance is marked "refreshed"; the setup below
        // still runs in the meantime.
        if(!CommonUtil.providerCheckUserLogin(this) && !getIntent().getBooleanExtra("refreshed", false)){
            new Thread(){
                @Override
                public void run() {
                    SystemClock.sleep(REFRESH_DELAY_TIME);
                    refresh();
                }
            }.start();
        }
        mAccountNum  = UserInfo.getInstance().mUserId;  
        // The type and tag arrays must be loaded before getView, because getRecordItems uses them
        // to build labels.
        mFeedbackTypeArray = new ArrayList<String>(Arrays.asList(getResources().getStringArray(R.array.feedback_type_user_array)));
        mFeedbackTypeIdArray = getResources().getIntArray(R.array.feedback_type_user_array_id);
        mFeedbackTagIdArray = getResources().getIntArray(R.array.feedback_tag_user_array_id);
        // Not cancelable, so it stays up for the whole send; mHandler dismisses it on either
        // outcome.
        mWaitingDialog = new ProgressDialog(this);
        mWaitingDialog.setCancelable(false);
        mWaitingDialog.setMessage(getString(R.string.wating));
        getView();


    }

    /**
     * Loads the records, binds the adapter and installs the row listeners; single deletion uses a
     * context menu under the common UI 2 style and a long-press chooser dialog otherwise.
     */
    private void  getView(){
        mRecordList = (ListView)findViewById(R.id.history_list);
        mRecordItems = getRecordItems();
        mRecordListAdapter =new  HistoryRecordAdapter(this);
        mRecordList.setAdapter(mRecordListAdapter);
        if (CommonUtil.isCommonUI2()) {
            mRecordList.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener() {
                @Override
                public void onCreateContextMenu(ContextMenu menu, View v,
                        ContextMenu.ContextMenuInfo menuInfo) {
                    if(!mMultChoose){
                        menu.setHeaderTitle(getResources().getString(R.string.dialog_title));
                        MenuInflater inflater = getMenuInflater();
                        inflater.inflate(R.menu.menu_delete, menu);
                    }  
                }
            });
        }else{
            mRecordList.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
                @Override
                public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                    if(!mMultChoose){
                        // Kept so that, after the chooser returns and the user confirms,
                        // ItemDelete knows which row to remove.
                        mDeleteIndex = position;
    
                        Intent intent = new Intent(HistoryRecordActivity.this, SpinnerListChooseDialog.class);
                        intent.putExtra("spinnerId", REQUEST_FOR_LIST);
                        intent.putExtra("entryId", R.array.list_long_click);
                        startActivityForResult(intent, REQUEST_FOR_LIST);
                    }
                    return true;
                }
            });
             }
       mRecordList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // In batch mode a tap flips the row's flag, recounts all flags and updates the
                // header; for example, with 3 records a count of 3 ticks the select-all box, 0
                // unticks it, and 1 or 2 leave it as it was.
                if (mIsBatchOpration) {
                    int checkCount = 0;
                    if (mRecordItems.get(position).mIsChecked) {
                        mRecordItems.get(position).mIsChecked = false;
                    }else {
                        mRecordItems.get(position).mIsChecked = true;
                        }
                    for (int i = 0; i < mRecordItems.size(); i++) {
                        if (mRecordItems.get(i).mIsChecked) {
                            checkCount++;    
                        }
                    }
                   if (checkCount == 0) {
                           mAllCheck.setChecked(false);
                       } else  if (checkCount == mRecordItems.size()) {
                               mAllCheck.setChecked(true);
                       }
                    String checked = getResources().getString(R.string.checked) + checkCount + 
                            getResources().getString(R.string.checked_unit);
                    mTitle.setText(checked);
                    // Invalidation does not reload from the database, so the in-memory mIsChecked
                    // flags survive; notifyDataSetChanged would discard them.
                    mRecordListAdapter.notifyDataSetInvalidated();
                } else {
                    Intent i = new Intent(); 
                    // Records with send state 1 open the reply screen; all others open the info
                    // screen.
                    if (mRecordItems.get(position).mSendSuccess == SEND_STATE_SUCCESS) {
	                    i.setClass(HistoryRecordActivity.this, FeedbackReplyActivity.class);
                    } else {
	                    i.setClass(HistoryRecordActivity.this, FeedbackInfoActivity.class);
                    }
                    // Every record field goes into the extras; the target screens read them by
                    // these exact key strings, so keys must not be renamed on one side only.
                    Bundle bundle = new Bundle();
                    bundle.putInt("id", mRecordItems.get(position).mId);
                    bundle.putLong("feedbacktime", mRecordItems.get(position).mFeedbackTime);
                    bundle.putInt("feedbacktypeid", mRecordItems.get(position).mFeedbackTypeId); 
                    bundle.putInt("feedbacktagid", mRecordItems.get(position).mFeedbackTagId);
                    bundle.putString("feedbackttype", mRecordItems.get(position).mFeedbackType);
                    bundle.putString("feedbackcontent", mRecordItems.get(position).mFeedbackContent);
                    bundle.putString("feedbackhasattch", mRecordItems.get(position).mHasAttach);
                    bundle.putString("feedbackcontact", mRecordItems.get(position).mContact);
                    bundle.putStringArray("feedbackimagepath", mRecordItems.get(position).mImagePaths);
                    bundle.putStringArray("feedbackthumbnailpath", mRecordItems.get(position).mThumbnailPaths);                
                    bundle.putInt("feedbacksendsuccess", mRecordItems.get(position).mSendSuccess);
                    bundle.putString("feedbackversion", mRecordItems.get(position).mVersion);
                    bundle.putString("feedbackphoneId", mRecordItems.get(position).mPhoneId);
                    bundle.putBoolean("feedbackIsCheck", mRecordItems.get(position).mIsChecked);
                    bundle.putInt("feedbackSendLog", mRecordItems.get(position).mSendLog);
                    bundle.putString("feedbackreply", mRecordItems.get(position).mReply);
                    bundle.putInt("feedbackglobalid", mRecordItems.get(position).mGlobal_id);
                    bundle.putInt("haveread", mRecordItems.get(position).mHaveRead);
                    bundle.putInt("newreplyversion", mRecordItems.get(position).mNewReplyVersion);
                    i.putExtras(bundle);
                    startActivityForResult(i, REQUEST_FOR_FEEDBACK_INFO);
                    
                } 
            }
        });
        // Batch delete is enabled only when there is at least one record.
        if (mRecordItems.size() > 0) {
            mBatchDeleteBtn.setEnabled(true);
        } else {
            mBatchDeleteBtn.setEnabled(false);
        }
    }
    
    @Override
    public boolean onContextItemSelected(MenuItem item){
        // The dialog is shown before mDeleteIndex is set, but its yes button can only be pressed
        // later on the main thread, so the index is in place by then.
        if(item.getItemId() == R.id.menu_dialog_delete){
            CreateDailog(true);
            AdapterView.AdapterContextMenuInfo deleteInfo = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
            mDeleteIndex = deleteInfo.position;
        }
        return super.onContextItemSelected(item);  
    }
    
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case REQUEST_FOR_LIST:
                // Any non-null result from the chooser is treated as a delete choice; the chosen
                // entry is not inspected.
                if (data != null) {
                    CreateDailog(true);
                }
                break;
            case REQUEST_FOR_FEEDBACK_INFO:
               // The overridden notifyDataSetChanged requeries the feedback and reply tables.
               mRecordListAdapter.notifyDataSetChanged();
                break;

        }
    }
    
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.history_record_menu, menu);
        mMenu = menu;
        // Both items start hidden; batch mode is entered from the action bar button instead.
        mMenu.findItem(R.id.menu_batch_operation).setVisible(false);
        mMenu.findItem(R.id.menu_delete).setVisible(false);
        return super.onCreateOptionsMenu(menu);
    }
    
    /**
     * Hides the batch item whether or not records exist, acting on the menu saved in
     * onCreateOptionsMenu.
     */
    public boolean onPrepareOptionsMenu(Menu menu){
        if(mRecordItems.size() == 0){
            mMenu.findItem(R.id.menu_batch_operation).setVisible(false);
        }else{
            mMenu.findItem(R.id.menu_batch_operation).setVisible(false);
        }
        return super.onPrepareOptionsMenu(menu);
    }
    
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
        case android.R.id.home:
            finish();
            break;
        case R.id.menu_batch_operation:
            // Starts BatchDeleteMode, the same path as the action bar batch button.
            mRecordList.startActionMode(new BatchDeleteMode());
            break;
        default:
            break;
        }
        return super.onOptionsItemSelected(item);

    }
    
    public void onBackPressed(){ 
        super.onBackPressed();
    } 
    
    /**
     * Builds one RecordItem per feedback row of the current user, adding a type label and the
     * joined reply text. Each numeric column is parsed from its string form, so a missing key or a
     * non-numeric value throws and ends the load.
     */
    private List<RecordItem> getRecordItems(){
        List<RecordItem> recorditems = new ArrayList<RecordItem>();
        mFeedbackList = CommonUtil.getFeedbackList(this,UserInfo.getInstance().mUserId);
        ArrayList<Map<String,Object>> replyList = CommonUtil.getFeedbackReplyList(this);
        for (Map<String,Object> map : mFeedbackList) {
            int id = Integer.parseInt(map.get("id").toString());
            int global_id = Integer.parseInt(map.get("global_id").toString());
            Long time = Long.valueOf(map.get("time").toString());
            int type = Integer.parseInt(map.get("type").toString());
            int tag = Integer.parseInt(map.get("tag").toString());
            int sendLog = Integer.parseInt(map.get("sendLog").toString());
            // Falls back to the first label when no type and tag pair matches.
            String typestr = mFeedbackTypeArray.get(0);//get default string from resource
            // The first index where both ids match wins; with type ids {1,1,2} and tag ids
            // {0,1,0}, a row with type 1 and tag 1 gets label 1.
            for (int i = 0; i < mFeedbackTypeIdArray.length; i++) {
                if (mFeedbackTypeIdArray[i] == type
                        && mFeedbackTagIdArray[i] == tag) {
                    typestr = mFeedbackTypeArray.get(i);
                    break;
                }
            }
            String version = map.get("version").toString();
            String content =map.get("content").toString();
            String attach =map.get("attach").toString();
            int state = Integer.parseInt(map.get("state").toString());
            String phoneId = map.get("phoneId").toString();
            String thumbnail_paths = map.get("thumbnail").toString();
            String contactphone = map.get("contact").toString();
            int reply_count = Integer.parseInt(map.get("reply_count").toString());
            int have_read = Integer.parseInt(map.get("have_read").toString());
            int new_reply_version = Integer.parseInt(map.get("new_reply_version").toString());
            String reply_str = "";
            // Every reply whose global_id equals this feedback's global_id is appended in list
            // order with "# " between them, so replies "A" and "B" become "A# B"; with no match
            // the text stays empty.
            for (Map<String,Object> rmap : replyList) {
                int reply_id = Integer.parseInt(rmap.get("global_id").toString());
                if(reply_id == global_id){
                    if(reply_str.isEmpty()){
                        reply_str = rmap.get("content").toString(); 
                    }else{
                        reply_str = reply_str + "# " + rmap.get("content").toString();                         
                    }
                }
            }
            // Argument order must match the constructor: the state column becomes the send flag
            // and the attach string becomes the image path list.
            RecordItem item = new RecordItem(time,type,typestr,content,attach,state,version,phoneId,id,thumbnail_paths,contactphone,tag,sendLog,reply_str,global_id,reply_count,have_read,new_reply_version);
            recorditems.add(item); 
         }
        return recorditems;
    }

    /**
     * Reads and renders the outer mRecordItems directly and keeps no copy of its own.
     */
    private class HistoryRecordAdapter extends BaseAdapter {

        private Context mContext;
        /**
         * Holds the holder of the row bound most recently; the resend listener compares against
         * its button id, which every row shares.
         */
        private Holder  holder;

        public HistoryRecordAdapter(Context context) {
            mContext = context;
        }

        @Override
        public int getCount() {
            return mRecordItems != null ? mRecordItems.size() : 0;
        }

        @Override
        public Object getItem(int position) {
            return mRecordItems != null ? mRecordItems.get(position) : null;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public void notifyDataSetChanged() {
            // Requeries before notifying, so any caller of this method gets fresh records and
            // loses current selections.
            mRecordItems = getRecordItems();
            super.notifyDataSetChanged();
        }

        @Override
        public void notifyDataSetInvalidated() {
            // Notifies without requerying, keeping the current list and its checked flags.
            super.notifyDataSetInvalidated();
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if(convertView == null) {
                LayoutInflater inflater = (LayoutInflater)mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                convertView = inflater.inflate(R.layout.history_record_item, parent, false); 
                
                holder = new Holder();
                holder.mHolderTheme = (TextView)convertView.findViewById(R.id.theme);
                holder.mHolderTime = (TextView)convertView.findViewById(R.id.time);
                holder.mHolderType = (TextView)convertView.findViewById(R.id.feedback_type);
                holder.mHolderContent = (TextView)convertView.findViewById(R.id.feedback_content);
                holder.mHolderSendAgain = (Button)convertView.findViewById(R.id.send_again);

                holder.mCheckBox = (CheckBox)convertView.findViewById(R.id.checkBox);
                holder.mReplyCountText = (TextView)convertView.findViewById(R.id.reply_alert);
                holder.mHistoryItem = (RelativeLayout)convertView.findViewById(R.id.historyitem);
                convertView.setTag(holder);  
            } else {
                holder = (Holder)convertView.getTag();
            }
            
            // Recycled views keep their old state, so visibility, colours and typefaces are reset
            // to defaults below before the row-specific ones are applied.
            holder.mHolderTime.setText(CommonUtil.formatTime(mContext, mRecordItems.get(position).mFeedbackTime));
            holder.mHolderType.setText(mRecordItems.get(position).mFeedbackType);
            holder.mHolderContent.setText(mRecordItems.get(position).mFeedbackContent);
            holder.mReplyCountText.setText(mRecordItems.get(position).mReplyCount + mContext.getResources().getString(R.string.reply_alert));
            holder.mHolderTime.setVisibility(View.GONE);
            holder.mReplyCountText.setVisibility(View.VISIBLE);
            holder.mHolderSendAgain.setVisibility(View.GONE);
            holder.mHolderSendAgain.setOnClickListener(new HistoryRecordSendListener(position));

            holder.mHistoryItem.setBackgroundColor(0x00000000);
            holder.mHolderContent.setTextColor(0xFF666666);
            holder.mHolderTime.setTypeface(null, Typeface.NORMAL);
            holder.mReplyCountText.setTypeface(null, Typeface.NORMAL);
	        holder.mHolderType.setTypeface(null, Typeface.NORMAL);
	        holder.mHolderContent.setTypeface(null, Typeface.NORMAL);
	        holder.mHolderTheme.setTypeface(null, Typeface.NORMAL);

            // Sent rows show time and reply count and are highlighted in bold when mHaveRead is
            // not 0; other rows show the resend button instead of the reply count.
            if (mRecordItems.get(position).mSendSuccess == SEND_STATE_SUCCESS) {
                if(mRecordItems.get(position).mHaveRead != 0){
                    holder.mHistoryItem.setBackgroundColor(0xFFC0E8F6);
                    holder.mHolderContent.setTextColor(0xFF444444);
                    holder.mHolderTime.setTypeface(null, Typeface.BOLD);
                    holder.mReplyCountText.setTypeface(null, Typeface.BOLD);
	                holder.mHolderType.setTypeface(null, Typeface.BOLD);
	                holder.mHolderContent.setTypeface(null, Typeface.BOLD);
	                holder.mHolderTheme.setTypeface(null, Typeface.BOLD);
                }
                holder.mHolderTime.setVisibility(View.VISIBLE);
            } else {
                holder.mHolderSendAgain.setVisibility(View.VISIBLE);
                holder.mReplyCountText.setVisibility(View.GONE);
            }
            // Attached before setChecked below, so a checked-state change fires it; it enables the
            // delete action when any record is marked.
            holder.mCheckBox.setOnCheckedChangeListener(new CheckBoxCheckedChangeListener(position));
            if(mIsBatchOpration) {
                holder.mCheckBox.setVisibility(View.VISIBLE);
                
                if(mRecordItems.get(position).mIsChecked){
                    holder.mCheckBox.setChecked(true);
                }else{
                    holder.mCheckBox.setChecked(false);
                }
                // Resend is disabled during batch mode so that a tap on a row only changes
                // selection.
                holder.mHolderSendAgain.setEnabled(false);
            } else {
            	holder.mCheckBox.setVisibility(View.GONE);
                holder.mHolderSendAgain.setEnabled(true);
            }
            return convertView;
        }

    	/**
    	 * Captures the row position at bind time and resends the record at that position in
    	 * mRecordItems when the button is clicked.
    	 */
    	private class HistoryRecordSendListener implements View.OnClickListener{

            private int mPosition;
            
            HistoryRecordSendListener(int position){
                mPosition = position;
            }
    		
    		@Override
    		public void onClick(View v) {
    			if (v.getId() == holder.mHolderSendAgain.getId()) {   				
	                 // Without an active network only a toast is shown and nothing is sent.
	                 if(!CommonUtil.hasActiveNetwork(HistoryRecordActivity.this)){
	                        Toast.makeText(HistoryRecordActivity.this,
	                        		HistoryRecordActivity.this.getString(R.string.no_network_message),
	                                Toast.LENGTH_SHORT).show();
	                    } else {
	                if (mWaitingDialog != null) {
		                mWaitingDialog.show();
                    }
                    // The handler replaces this with success or fail before the state is written
                    // to the database.
                    mSendState = SEND_STATE_SENDING;
                    
	                Log.i(TAG, "sended position = " + mPosition);
                    mResendItem = mRecordItems.get(mPosition);
	                sendFeedback(mResendItem);
		}
               }
    		}
    		
    	}
    	 /**
    	  * Sends a record on a new thread: non-empty image paths become attachments, a log archive
    	  * is added when mSendLog is 1, and the server's return value is kept in mSendBackValue.
    	  * Any exception, including one from building the attachments, posts SEND_FAIL instead of
    	  * SEND_SUCCESS.
    	  */
    	 private void sendFeedback(final RecordItem record){
    	        mSendBackValue = 0;
    	        Thread sendThread = new Thread() {
    	            @Override
    	            public void run() {
    	                try {
    	                    // Set on the worker thread before the message is posted, so the
    	                    // handler sees the id of this send.
    	                    mRecordItemId = record.mId;
    	                    List<File> attachments = new ArrayList<File>();
    	                    for (int i = 0; i < record.mImagePaths.length; i++) {
    	                        // An empty attach string splits into one empty element, which this
    	                        // check skips, so no file is created for it.
    	                        if (!record.mImagePaths[i].isEmpty()) {
	                                File image = new File(record.mImagePaths[i]);
	                                attachments.add(image);
    	                        }
                            }
    	                    
    	                    if (record.mSendLog == 1) {
	                            CommonUtil.getSystemLogAndCompressor();
    	                        File logZip = new File("/data/data/com.obtatec.telepath/zip/log.zip");
    	                        attachments.add(logZip);
    	                    }
    	                    Feedback feedback = new Feedback();
    	                    feedback.setType(record.mFeedbackTypeId);
    	                    feedback.setModel(record.mPhoneId);
    	                    feedback.setTag(record.mFeedbackTagId);
    	                    feedback.setDescription(record.mFeedbackContent);
    	                    feedback.setVersion(record.mVersion);
    	                    feedback.setAttachments(attachments);
    	                    feedback.setContact(record.mContact);
    	                    // The returned value is later stored as the record's global_id, which
    	                    // links it to reply rows.
    	                    mSendBackValue = RemoteInvoker.saveFeedback(CommonUtil.isTestEnv(), CommonUtil.getAppToken(UserInfo.getInstance().mUserId), feedback);
    	                    Log.i(TAG, "sendThread   success");
    	                    mHandler.sendEmptyMessage(SEND_SUCCESS);
    	                } catch (Exception e) {
    	                    Log.i(TAG, "Exception: sendThread");
    	                    mHandler.sendEmptyMessage(SEND_FAIL);
    	                    e.printStackTrace();
    	                }
    	            }
    	        };
    	        sendThread.start();
    	    } 
    	 /**
    	  * Recomputes from every record's mIsChecked flag, not from the box state, and enables the
    	  * delete action only when at least one is set.
    	  */
    	 private class CheckBoxCheckedChangeListener implements CompoundButton.OnCheckedChangeListener {
    	        private int  mPosition;
    	        CheckBoxCheckedChangeListener (int position){
    	            mPosition =position;
    	        }
    	        @Override
    	        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked){
                    boolean hasCheckedItem = false;
                    for (int i = 0; i < mRecordItems.size(); i++) {
                        if (mRecordItems.get(i).mIsChecked) {
                        	hasCheckedItem = true;
                            break;
                        }
                    }
                    if (hasCheckedItem) {
                        mActionMenu.findItem(R.id.menu_delete).setEnabled(true);
                    } else {
                        mActionMenu.findItem(R.id.menu_delete).setEnabled(false);
                    }
              }
    	 }

        /**
         * getView fills only some of these views; the others are never assigned there.
         */
        private final class Holder {
        	 TextView mHolderTheme;
             TextView mHolderTime;
             TextView mHolderType;
             TextView mHolderContent;
             Button mHolderSendAgain;
             ImageView[] mHolderPicture = new ImageView[3];
             TextView mHolderReply;
             TextView mHolderAttach;
             TextView mGioneeReply;

             CheckBox mCheckBox;
             TextView mReplyCountText;
             RelativeLayout mHistoryItem;
        }
    }
	
    /**
     * Handles the buttons of the custom action bar view: back finishes, batch delete starts batch
     * mode.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.backbtn:
                finish();
                break;
            case R.id.batchdelete:
                mRecordList.startActionMode(new BatchDeleteMode());
                break;
            case R.id.title_back_iv:
                finish();
                break;
        }
    }
    
	/**
	 * Runs batch selection; onCreateActionMode builds the header with a counter and a select-all
	 * box, onPrepareActionMode shows the delete action, and onDestroyActionMode restores normal
	 * mode.
	 */
	private class BatchDeleteMode implements ActionMode.Callback{

		@Override
		public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
			switch(item.getItemId()) {
			case R.id.menu_delete:
				// Opens the confirmation in batch mode, so yes runs BatchDelete.
				CreateDailog(false);
				break;
			}
			return false;
		}

		@Override
		public boolean onCreateActionMode(ActionMode mode, Menu menu) {
		    LayoutInflater inflater = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View v = inflater.inflate(R.layout.actionbar_title, null, false);
            mode.setCustomView(v);
            
            String checked = getResources().getString(R.string.checked) + "0" + 
                    getResources().getString(R.string.checked_unit);
            
            mTitle = (TextView)v.findViewById(R.id.title);
            mTitle.setText(checked);
            mAllCheck = (CheckBox)v.findViewById(R.id.all_check);
            // Select-all sets or clears every record's flag and updates the counter; with 5
            // records, ticking shows the checked text followed by 5 and the unit text, and
            // unticking shows 0.
            mAllCheck.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    String checked;
                    if (isChecked) {
                        for (int i = 0; i < mRecordItems.size(); i++) {
                            mRecordItems.get(i).mIsChecked = true;
                        }
                        checked = getResources().getString(R.string.checked) + 
                                mRecordItems.size() + 
                                getResources().getString(R.string.checked_unit);

                     } else {
                         for (int i = 0; i < mRecordItems.size(); i++) {
                             mRecordItems.get(i).mIsChecked = false;
                         }
                         checked = getResources().getString(R.string.checked) + 
                                 "0" + 
                                 getResources().getString(R.string.checked_unit);

                     }
                    mTitle.setText(checked);
                    // Invalidation keeps the flags just set, where notifyDataSetChanged would
                    // reload and clear them.
                    mRecordListAdapter.notifyDataSetInvalidated();
                }
            });

			// Kept so BatchDelete can end the mode after deleting.
			mMode = mode;
			mMultChoose = true;
			return true;
		}

		@Override
		public void onDestroyActionMode(ActionMode mode) {
			// Leaves batch mode, reloads the list (clearing selections) and re-enables the batch
			// button only if records remain.
			mIsBatchOpration =false;
            mMenu.findItem(R.id.menu_batch_operation).setVisible(false);
            mMenu.findItem(R.id.menu_delete).setVisible(false);
            mActionBar.setTitle(R.string.history);
            mRecordListAdapter.notifyDataSetChanged();
            mMultChoose =false;
            if (mRecordItems.size() > 0) {
                mBatchDeleteBtn.setEnabled(true);
            } else {
                mBatchDeleteBtn.setEnabled(false);
            }
		}

		@Override
		public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
			// Delete starts disabled until a checkbox enables it; the reload at the end gives
			// fresh, unchecked records as the mode begins.
			mode.getMenuInflater().inflate(R.menu.history_record_menu, menu);
			menu.findItem(R.id.menu_delete).setVisible(true);
            menu.findItem(R.id.menu_batch_operation).setVisible(false);
            menu.findItem(R.id.menu_delete).setEnabled(false);
            mActionMenu = menu;
            mIsBatchOpration = true;
            mRecordListAdapter.notifyDataSetChanged();
			return true; 
		}
	}

	/**
	 * Shows a yes/no delete confirmation; yes runs ItemDelete when isItemDelete is true and
	 * BatchDelete otherwise, and no only dismisses.
	 */
	private void CreateDailog(boolean isItemDelete) {
        AlertDialog.Builder builder = Util.deleteAlertDialog(this);
		builder.setMessage(getString(R.string.dialog_note_delete));
		builder.setTitle(getString(R.string.menu_delete));
		builder.setNegativeButton(getString(R.string.no), new DialogInterface.OnClickListener() {
		@Override
		public void onClick(DialogInterface dialog, int which) {
			dialog.dismiss();
			}
		 });
		builder .setPositiveButton(getString(R.string.yes),new DialogInterface.OnClickListener() {
		@Override
		public void onClick(DialogInterface dialog, int which) {
			if(isItemDelete){
				ItemDelete();
			}else{
				BatchDelete();
			}
		}
	});
	builder.create().show();
	}
	
	/**
	 * Deletes the record at mDeleteIndex: its feedback row, its thumbnail files, its image files
	 * under /data and its reply rows, and lowers the global new-reply count. All reads of that
	 * position happen before the reload at the end, which replaces mRecordItems and shifts
	 * positions.
	 */
	private void ItemDelete() {
		if (mDeleteIndex != -1) {
		    int id = mRecordItems.get(mDeleteIndex).mId;
		    getContentResolver().delete(Telepath.FEEDBACK_INFO_CONTENT_URI, "_id="+id,null);		 
		 for (int j = 0; j < mRecordItems.get(mDeleteIndex).mThumbnailPaths.length; j++) {
		     File file = new File(mRecordItems.get(mDeleteIndex).mThumbnailPaths[j]);
             if (file.exists()) {
                 file.delete();
		     }
		 }
		
		 for (int j = 0; j < mRecordItems.get(mDeleteIndex).mImagePaths.length; j++) {
             // Only image paths starting with "/data" are removed; files elsewhere are left in
             // place.
             if (mRecordItems.get(mDeleteIndex).mImagePaths[j].startsWith("/data")) {
    	         File file = new File(mRecordItems.get(mDeleteIndex).mImagePaths[j]);
                 if (file.exists()) {
                     file.delete();
		     }
		} 
		}
		 
		// The shared new-reply count is lowered only for records whose read flag is 1, and never
		// goes below 0.
		if ((mRecordItems.get(mDeleteIndex).mHaveRead == 1) && (CommonUtil.mNewReplyCount > 0)) {
		    CommonUtil.mNewReplyCount--;
		}
		
		String where = "global_id='"+mRecordItems.get(mDeleteIndex).mGlobal_id + "'";
		getContentResolver().delete(Telepath.REPLY_INFO_CONTENT_URI, where, null);
		mDeleteIndex =-1;
		 mRecordListAdapter.notifyDataSetChanged();
		}
		// Checked after the reload, so the button reflects the remaining records.
		if (mRecordItems.size() > 0) {
            mBatchDeleteBtn.setEnabled(true);
        } else {
            mBatchDeleteBtn.setEnabled(false);
        }
	}

	/**
	 * Removes every checked record: files and reply rows are deleted item by item, then all
	 * feedback rows in one call. The ids are joined with commas, so checked ids 4 and 9 give "_id
	 * in (4,9)".
	 */
	private void BatchDelete() {
	    String id = "";
        for (int i = 0; i < mRecordItems.size(); i++) {
            if (mRecordItems.get(i).mIsChecked) {
                if (id.isEmpty()) {
                    id = id + mRecordItems.get(i).mId;
                } else {
                    id = id + "," + mRecordItems.get(i).mId;
                }
                
                for (int j = 0; j < mRecordItems.get(i).mThumbnailPaths.length; j++){
                    File file = new File(mRecordItems.get(i).mThumbnailPaths[j]);
                    if (file.exists()){
                        file.delete();
                    }
                }
                
                for (int j = 0; j < mRecordItems.get(i).mImagePaths.length; j++) {
                    if (mRecordItems.get(i).mImagePaths[j].startsWith("/data")) {
                        File file = new File(mRecordItems.get(i).mImagePaths[j]);
	                    if (file.exists()){
	                        file.delete();
	                    }
                    }
                }
                if ((mRecordItems.get(i).mHaveRead == 1) && (CommonUtil.mNewReplyCount > 0)){
                    CommonUtil.mNewReplyCount--;
                }
                String where = "global_id='"+mRecordItems.get(i).mGlobal_id + "'";
                getContentResolver().delete(Telepath.REPLY_INFO_CONTENT_URI, where, null);
            }
        }
        getContentResolver().delete(Telepath.FEEDBACK_INFO_CONTENT_URI,
                "_id in (" + id + ")", null);
        // The reload must come after all loop reads of mRecordItems, since it replaces the list.
        mRecordListAdapter.notifyDataSetChanged();
        // Unticking select-all fires its listener only if it was ticked, which clears the flags
        // and resets the counter; finish then triggers onDestroyActionMode.
        mAllCheck.setChecked(false);
        mMode.finish();
	}
	
	/**
	 * Writes the send outcome to the feedback row with this _id: global_id from mSendBackValue,
	 * send_state from mSendState and the current time as send_time; mSendBackValue is assigned
	 * only when saveFeedback returns.
	 */
	private void updateAfterSended(int id) {
	    ContentValues c = new ContentValues();
        c.put("global_id", mSendBackValue);
        c.put("send_state", mSendState);  
        c.put("send_time", System.currentTimeMillis()); 
        getContentResolver().update(Telepath.FEEDBACK_INFO_CONTENT_URI, c, "_id=" + id, null);
    }	
	
	private void deleteAttachFiles() {	    
        // Stops at the shorter of the two arrays; with 3 image paths and 2 thumbnail paths only
        // indices 0 and 1 are handled.
        for (int i = 0; i < mResendItem.mImagePaths.length && i < mResendItem.mThumbnailPaths.length; i++) {
            // Images are deleted only under /data, while thumbnails at the same index are always
            // deleted if present.
            if (mResendItem.mImagePaths[i].startsWith("/data")) {
                File file = new File(mResendItem.mImagePaths[i]);
                if (file.exists()){
                    file.delete();
                }
            }
            
            File thumbFile = new File(mResendItem.mThumbnailPaths[i]);
            if (thumbFile.exists()){
                thumbFile.delete();
            }
        }
    }
	 /**
	  * In-memory copy of one feedback row plus its joined reply text; mIsChecked starts false and
	  * exists only in memory, so every reload resets it.
	  */
	 private class RecordItem{
	     
	        Long mFeedbackTime;
	        int mFeedbackTypeId;
	        String mFeedbackType;
	        String mFeedbackContent;
	        String mHasAttach;
	        int mSendSuccess;
	        String mVersion;
	        String mPhoneId;
	        int mId;
	        String [] mImagePaths;
	        String [] mThumbnailPaths;
	        String  mContact;  
	        boolean  mIsChecked;
	        int mFeedbackTagId;
	        int mSendLog ;
	        String mReply;
	        int  mGlobal_id;
            int  mReplyCount;
            int mHaveRead;
            int  mNewReplyVersion;
	        RecordItem (Long  feedbackTime,int feedbackTypeId,String feedbackType,String feedbackContent,String hasAttach,int sendsuccess,String version,String phoneid,int  id,String  thumbnail_paths,String contact,int tag,int sendLog,String reply_str,int global_id,int replyCount,int  haveRead,int  newReplyVerion){
	            mFeedbackTime = feedbackTime;
	            mFeedbackTypeId = feedbackTypeId;
	            mFeedbackType = feedbackType;
	            mFeedbackContent = feedbackContent;
	            mHasAttach = hasAttach;
	            mSendSuccess = sendsuccess;
	            mVersion = version;
	            mPhoneId = phoneid;
	            mId = id ;
	            // The '$' is escaped because split takes a regular expression; "a$b" gives two
	            // paths, "" gives one empty path, and trailing empty parts are dropped.
	            mImagePaths = mHasAttach.split("\\$");
	            mThumbnailPaths = thumbnail_paths.split("\\$");
	            mContact = contact;
	            mFeedbackTagId =tag;
	            mSendLog = sendLog;
	            mReply = reply_str;
	            mGlobal_id = global_id;
	            mReplyCount = replyCount;
	            mHaveRead = haveRead;
	            mNewReplyVersion = newReplyVerion;
	        }
	    }
    
	    /**
	     * Finishes this instance and starts a new one; called from the delayed background thread
	     * in onCreate.
	     */
	    private void refresh(){
            finish();
            Intent intent = new Intent(this,HistoryRecordActivity.class);
            intent.putExtra("refreshed", true);
            startActivity(intent);
        }
}
