/*
 * Shows a sent feedback's text and time as a list header, with the stored replies for its global
 * id listed below it, and marks the feedback as read. onCreate runs getData, sets up the action
 * bar, builds the header and adapter, and then updates the read state. ReplyAdapter reads the
 * activity's mReplyItems directly, and rows reuse their TextViews through a Holder kept in each
 * view's tag.
 */
package com.obtatec.telepath;

import android.content.ContentValues;
import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.obtatec.telepath.util.CommonUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

// 回复信息
public class FeedbackReplyActivity extends FeedbackBaseActivity {

    private ListView mReplyList;
    private List<ReplyItem> mReplyItems;
    private ReplyAdapter mReplyAdapter;
    private TextView mContent, mTime;

    /**
     * One reply: its time value, which is passed to CommonUtil.formatTime, and its text.
     */
    private class ReplyItem {
        Long   mReplyTime;
        String mReplyContext;

        ReplyItem(Long time,String context) {
            this.mReplyTime = time;
            this.mReplyContext=context;
        }
    }

    /**
     * Kept as the row view's tag so recycled rows skip the findViewById lookups.
     */
    private final class Holder {
        TextView mHolderTime, mHolderContext;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setTheme(R.style.TelepathTheme);

        setContentView(R.layout.feedbackreply);

        getData();

        initActionbar();

        initReplyList();

        updateReplyVersion();

    }

    private void initReplyList(){
        mReplyList = (ListView) findViewById(R.id.replylist);
        LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View headerView = inflater.inflate(R.layout.feedbackreply_header, null, false);
        mContent = (TextView) headerView.findViewById(R.id.content);
        mTime = (TextView) headerView.findViewById(R.id.time);
        mContent.setText(getFeedbackContent());
        mTime.setText(CommonUtil.formatTime(this, getFeedbackTime()));
        // The header is added before setAdapter, which older ListView versions require. Passing
        // false makes the header unselectable.
        mReplyList.addHeaderView(headerView, null, false);

        mReplyItems = new ArrayList<ReplyItem>();
        // This must be filled before setAdapter, because getCount and getView read the field
        // directly.
        mReplyItems = getReplyItems();
        mReplyAdapter = new ReplyAdapter(this);
        mReplyList.setAdapter(mReplyAdapter);
    }

    private List<ReplyItem> getReplyItems(){
        List<ReplyItem> replyItems = new ArrayList<ReplyItem>();
        // Each map must have "time" and "content" keys. A missing key throws NullPointerException,
        // and a non-numeric time throws NumberFormatException.
        ArrayList<Map<String, Object>> list = CommonUtil.getReplyList(this,getGlobalId());

        for(Map<String, Object> maps: list){
            Long replyTime = Long.valueOf(maps.get("time").toString());
            String replyContent = maps.get("content").toString();

            ReplyItem item = new ReplyItem(replyTime,replyContent);
            replyItems.add(item);
        }
        return replyItems;
    }

    private void updateReplyVersion() {
        // A non-zero have_read marks an unread reply, and the code resets it to 0 here. The shared
        // counter is decremented only while it is positive, so it never goes below zero.
        if (getHaveRead() != 0) {
            if (CommonUtil.mNewReplyCount > 0) {     // 更新未读提示
                CommonUtil.mNewReplyCount--;
            }
            ContentValues cv = new ContentValues();
            cv.put("have_read", 0);
            cv.put("reply_version", getNewReplyVersion());
            // The row is matched by global_id and its stored reply_version is replaced with the
            // newest one.
            getContentResolver().update(Telepath.FEEDBACK_INFO_CONTENT_URI, cv,
                    "global_id=" + getGlobalId(), null);
            Log.i("hwt", "update reply version: global_id = " + getGlobalId() + " reply_version = " + getNewReplyVersion());
        }
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch(item.getItemId()){
            case android.R.id.home:
                finish();
                break;
        }

        return super.onOptionsItemSelected(item);
    }

    private class ReplyAdapter extends BaseAdapter{
        private Context mContext;
        private Holder holder;
        public ReplyAdapter(Context context) {
            this.mContext = context;
        }

        @Override
        public int getCount() {
            // A null list yields zero rows.
            return mReplyItems != null ? mReplyItems.size() : 0;
        }

        @Override
        public Object getItem(int position) {
            return mReplyItems != null ? mReplyItems.get(position) : null;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public void notifyDataSetChanged() {
            super.notifyDataSetChanged();
        }

        @Override
        public void notifyDataSetInvalidated() {
            super.notifyDataSetInvalidated();
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // A row is inflated only when no recycled view is given. Otherwise its Holder comes
            // back from the tag. The holder field is reassigned on every call.
            if (convertView == null) {
                LayoutInflater mInflater = (LayoutInflater) mContext
                        .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                convertView = mInflater.inflate(R.layout.feedbackreply_item, parent, false);
                holder = new Holder();
                holder.mHolderTime = (TextView) convertView.findViewById(R.id.reply_time);
                holder.mHolderContext = (TextView) convertView.findViewById(R.id.reply_content);
                convertView.setTag(holder);
            } else {
                holder = (Holder) convertView.getTag();
            }

            // position counts from the first reply, because ListView offsets past the header
            // before asking this adapter.
            holder.mHolderTime.setText(CommonUtil.formatTime(mContext,mReplyItems.get(position).mReplyTime));
            holder.mHolderContext.setText(mReplyItems.get(position).mReplyContext);

            return convertView;
        }
    }

}
