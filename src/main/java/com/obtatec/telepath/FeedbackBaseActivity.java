/*
 * Base activity that holds one feedback entry copied out of the launching Intent's extras and sets
 * up an action bar titled with that entry's type. A subclass has to call getData before
 * initActionbar or any getter, because until then every field keeps its default. The getters and
 * setters only read and write these fields. Nothing here saves them back or sends them anywhere.
 */
package com.obtatec.telepath;

import android.app.ActionBar;
import android.app.Activity;
import android.os.Bundle;

import com.obtatec.telepath.util.CommonUtil;

public class FeedbackBaseActivity extends Activity {

    private String mVersion;
    private String mFeedbackType;
    private String mFeedbackContent;
    private Long mFeedbackTime;
    private String mHasAttach;
    private String mContact;
    private String[] mImagePaths;
    private String[] mThumbnailPaths;
    private String mPhoneId;
    private int mFeedbackTypeId;
    private int mGlobalId;
    private int mHaveRead;
    private int mNewReplyVersion;
    private int mId;
    private int mSendLog;
    private int mFeedbackTagId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    /**
     * Needs extras on the Intent: with none, getExtras returns null and the first read throws.
     * Missing keys give 0 for ints and for the time, and null for strings and arrays. Keys must
     * match the sender's spelling exactly, including "feedbackttype" and "feedbackhasattch".
     */
    public void getData() {
        Bundle bundle = this.getIntent().getExtras();
        mId = bundle.getInt("id");
        // getLong returns a primitive, which is autoboxed into the Long field, so mFeedbackTime is
        // never null after getData.
        mFeedbackTime = bundle.getLong("feedbacktime");
        mFeedbackTypeId = bundle.getInt("feedbacktypeid");
        mFeedbackTagId = bundle.getInt("feedbacktagid");
        mFeedbackType = bundle.getString("feedbackttype");
        mFeedbackContent = bundle.getString("feedbackcontent");
        mHasAttach = bundle.getString("feedbackhasattch");
        mContact = bundle.getString("feedbackcontact");
        mImagePaths = bundle.getStringArray("feedbackimagepath");
        mThumbnailPaths = bundle.getStringArray("feedbackthumbnailpath");
        mVersion = bundle.getString("feedbackversion");
        mPhoneId = bundle.getString("feedbackphoneId");
        mSendLog = bundle.getInt("feedbackSendLog");
        mGlobalId = bundle.getInt("feedbackglobalid");
        mHaveRead = bundle.getInt("haveread");
        mNewReplyVersion = bundle.getInt("newreplyversion");
    }

    /**
     * Shows home-as-up with the home icon hidden. When CommonUtil.isCommonUI2 is false, the
     * display options are reset to show home and title, with a fixed icon.
     */
    public void initActionbar() {
        ActionBar mActionBar = getActionBar();
        mActionBar.setDisplayHomeAsUpEnabled(true);
        mActionBar.setDisplayShowHomeEnabled(false);
        if (!CommonUtil.isCommonUI2()) {
            mActionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_HOME
                    | ActionBar.DISPLAY_SHOW_TITLE);
            mActionBar.setIcon(R.drawable.gn_actionbar_icon);
        }
        // The title is the feedback_theme string, a space, then the type read by getData. If the
        // type is null, StringBuilder appends the text "null".
        String title = new StringBuilder().append(getResources().getString(R.string.feedback_theme))
                .append(" ").append(this.getFeedbackType()).toString();
        mActionBar.setTitle(title);
    }

    public Long getFeedbackTime() {
        return mFeedbackTime;
    }

    public void setFeedbackTime(Long feedbackTime) {
        this.mFeedbackTime = feedbackTime;
    }

    public String getFeedbackType() {
        return mFeedbackType;
    }

    public void setFeedbackType(String feedbackType) {
        this.mFeedbackType = feedbackType;
    }

    public String getFeedbackContent() {
        return mFeedbackContent;
    }

    public void setFeedbackContent(String feedbackContent) {
        this.mFeedbackContent = feedbackContent;
    }

    public int getGlobalId() {
        return mGlobalId;
    }

    /**
     * This is the setter for mGlobalId despite its underscore name, and it pairs with getGlobalId.
     */
    public void setGlobal_id(int global_id) {
        this.mGlobalId = global_id;
    }

    public int getHaveRead() {
        return mHaveRead;
    }

    public void setHaveRead(int haveRead) {
        this.mHaveRead = haveRead;
    }

    public int getNewReplyVersion() {
        return mNewReplyVersion;
    }

    public void setNewReplyVersion(int newReplyVersion) {
        this.mNewReplyVersion = newReplyVersion;
    }

    public String getHasAttach() {
        return mHasAttach;
    }

    public void setHasAttach(String hasAttach) {
        this.mHasAttach = hasAttach;
    }

    public String[] getImagePaths() {
        return mImagePaths;
    }

    public void setImagePaths(String[] imagePaths) {
        this.mImagePaths = imagePaths;
    }

    public String[] getThumbnailPaths() {
        return mThumbnailPaths;
    }

    public void setThumbnailPaths(String[] thumbnailPaths) {
        this.mThumbnailPaths = thumbnailPaths;
    }

    /**
     * The accessors with an m after get or set work on the same fields as the others.
     */
    public int getmId() {
        return mId;
    }

    public void setmId(int mId) {
        this.mId = mId;
    }

    public int getmSendLog() {
        return mSendLog;
    }

    public void setmSendLog(int mSendLog) {
        this.mSendLog = mSendLog;
    }

    public int getmFeedbackTagId() {
        return mFeedbackTagId;
    }

    public void setmFeedbackTagId(int mFeedbackTagId) {
        this.mFeedbackTagId = mFeedbackTagId;
    }

    public String getmContact() {
        return mContact;
    }

    public void setmContact(String mContact) {
        this.mContact = mContact;
    }

    public String getmVersion() {
        return mVersion;
    }

    public void setmVersion(String mVersion) {
        this.mVersion = mVersion;
    }

    public int getmFeedbackTypeId() {
        return mFeedbackTypeId;
    }

    public void setmFeedbackTypeId(int mFeedbackTypeId) {
        this.mFeedbackTypeId = mFeedbackTypeId;
    }

    public String getmPhoneId() {
        return mPhoneId;
    }

    public void setmPhoneId(String mPhoneId) {
        this.mPhoneId = mPhoneId;
    }

}
