/*
 * Holds all replies to one feedback, keyed by feedbackId, with a long reply version and a list of
 * ReplyContent entries, each with an id, text and reply time. Plain accessors with no checks.
 */
package com.obtatec.telepath.remote.vo;

import java.util.Date;
import java.util.List;

/**
 * 一条反馈的全部回复, 及其最新的回复版本号.
 */
public class FeedbackReply {

    private int feedbackId;
    private long version;
    private List<ReplyContent> replies;

    public int getFeedbackId() {
        return feedbackId;
    }

    public void setFeedbackId(int feedbackId) {
        this.feedbackId = feedbackId;
    }

    public long getVersion() {
        return version;
    }

    public void setVersion(long version) {
        this.version = version;
    }

    public List<ReplyContent> getReplies() {
        return replies;
    }

    public void setReplies(List<ReplyContent> replies) {
        this.replies = replies;
    }

    /**
     * One reply. The setter stores the given Date reference itself, so a later change to that Date
     * object also changes replyTime here.
     */
    public static class ReplyContent {
        private int id;
        private String text;
        private Date replyTime;

        public int getId() {
            return id;
        }

        public void setId(int id) {
            this.id = id;
        }

        public String getText() {
            return text;
        }

        public void setText(String text) {
            this.text = text;
        }

        public Date getReplyTime() {
            return replyTime;
        }

        public void setReplyTime(Date replyTime) {
            this.replyTime = replyTime;
        }
    }
}
