/*
 * Compound view that inflates record_view into itself. Callers can set an image background, show
 * or clear a reply count, toggle the enabled state, and attach a click listener to the inner
 * record_view layout rather than to this view.
 */
package com.obtatec.telepath;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

public class RecordView extends RelativeLayout {

    private ImageView mImgView = null;
    private TextView mTextView = null;
    private RelativeLayout mRecordView = null;
    private Context mContext;
    
    /**
     * All constructors chain here, so the layout is always inflated exactly once.
     */
    public RecordView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        mContext = context;
        InitView();
    }

    public RecordView(Context context) {
        this(context, null, 0);
    }

    public RecordView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    private void InitView() {
        LayoutInflater.from(mContext).inflate(R.layout.record_view, this);
        mImgView = (ImageView)findViewById(R.id.img_view);
        mTextView = (TextView)findViewById(R.id.count);
        mRecordView = (RelativeLayout)findViewById(R.id.record_view);
    }
    
    public void setImgResId(int resId) {
        if (mImgView != null) {
            mImgView.setBackgroundResource(resId);
        }
    }
    
    public void setReplyCount(int replyCount) {
        if (mTextView != null) {
            // Concatenation turns the int into text: 0 shows "0", while clear() leaves the field
            // blank.
            mTextView.setText("" + replyCount);
        }
    }
    
    public void clear() {
        if (mTextView != null) {
            mTextView.setText("");
        }
    }
    
    @Override
    public void setEnabled(boolean enabled) {
        // The enabled state goes to the inner layout that holds the click listener, as well as to
        // this view.
        mRecordView.setEnabled(enabled);
        super.setEnabled(enabled);
    }
    
    public void setOnClick(View.OnClickListener l) {
        mRecordView.setOnClickListener(l);
    }
}
