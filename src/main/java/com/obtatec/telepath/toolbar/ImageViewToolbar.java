/*
 * Shows a popup row of buttons below an ImageView and turns a tap into a message to a Handler. The
 * constructor inflates the popup once, and setToolBarClickListener rebuilds the buttons.
 * setHandler must run before any tap, because a click sends its code to the stored handler. show
 * and hide check isShowing first, so repeated calls do nothing.
 */
package com.obtatec.telepath.toolbar;

import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;

import com.obtatec.telepath.R;

/**
 * 图片上方的小工具条: 打开, 替换, 删除; 点击按钮时把对应的消息码发给 handler.
 */
public class ImageViewToolbar {

    private final ImageView mImageView;
    private final PopupWindow mPopup;
    private final LinearLayout mGroup;
    private Handler mHandler;

    public ImageViewToolbar(ImageView imageView) {
        mImageView = imageView;
        View content = LayoutInflater.from(imageView.getContext()).inflate(R.layout.gn_text_toolbar, null);
        mGroup = (LinearLayout) content.findViewById(R.id.gn_toolbar_group);
        mPopup = new PopupWindow(content, ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
    }

    public void setHandler(Handler handler) {
        mHandler = handler;
    }

    /**
     * 各参数为按钮发出的消息码, -1 表示不显示该按钮.
     */
    public void setToolBarClickListener(int open, int replace, int delete) {
        // Clearing first keeps repeated calls from stacking duplicate buttons; buttons are then
        // added in open, replace, delete order.
        mGroup.removeAllViews();
        addButton(R.string.open, open);
        addButton(R.string.replace, replace);
        addButton(R.string.delete, delete);
    }

    private void addButton(int textId, final int what) {
        // A code of -1 leaves the button out, so (3, -1, 5) yields only open and delete, sending 3
        // and 5.
        if (what == -1) {
            return;
        }
        Button button = new Button(mImageView.getContext());
        button.setText(textId);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The popup is dismissed before the message is queued, so the toolbar is gone by
                // the time the handler acts.
                hide();
                mHandler.sendEmptyMessage(what);
            }
        });
        mGroup.addView(button);
    }

    public void show() {
        if (!mPopup.isShowing()) {
            mPopup.showAsDropDown(mImageView);
        }
    }

    public void hide() {
        if (mPopup.isShowing()) {
            mPopup.dismiss();
        }
    }
}
