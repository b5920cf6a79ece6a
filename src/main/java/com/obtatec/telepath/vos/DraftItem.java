/*
 * A plain data record that Android can pass between components by flattening it into a Parcel and
 * rebuilding it. The public constructor fills every field directly, writeToParcel writes them out
 * in a fixed order, and CREATOR calls the private Parcel constructor to read them back in that
 * same order.
 */
package com.obtatec.telepath.vos;

import android.os.Parcel;
import android.os.Parcelable;

public class DraftItem implements Parcelable {
	public long mId;
	public int mPhoneId;// 手机id
	public int mColor;// 手机颜色
	public String mPhoneName;// 手机名称
	public String mImei;
	public String mName;// 联系人姓名
	public int mSex;
	public int mAgeType;
	public int mCustomerType;// 所处阶段
	public int mBuyReason;// 购买原因
	public String mBuyReasonElse;// 其他原因
	public String mSuggestion;// 备注
	public String mContact;// 联系人手机
	public long mSendTime;
	public boolean mReSend;

	/**
	 * Watch the argument mapping: name fills mPhoneName, username fills mName, send fills mReSend,
	 * and buyReasonElse comes last although its field is declared earlier.
	 */
	public DraftItem(long id, int phoneId, int color, String name, String imei,
			String username, int sex, int ageType, int customerType,
			int buyReason, String suggestion, String contact, long sendTime,
			boolean send, String buyReasonElse) {
		super();
		this.mId = id;
		this.mPhoneId = phoneId;
		this.mColor = color;
		this.mPhoneName = name;
		this.mImei = imei;
		this.mName = username;
		this.mSex = sex;
		this.mAgeType = ageType;
		this.mCustomerType = customerType;
		this.mBuyReason = buyReason;
		this.mSuggestion = suggestion;
		this.mContact = contact;
		this.mSendTime = sendTime;
		this.mReSend = send;
		this.mBuyReasonElse = buyReasonElse;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// A Parcel carries no field names, so this write order must match the read order in the
		// private constructor exactly; reordering or adding a field on one side only shifts every
		// later read.
		dest.writeLong(mId);
		dest.writeInt(mPhoneId);
		dest.writeInt(mColor);
		dest.writeString(mPhoneName);
		dest.writeString(mImei);
		dest.writeString(mName);
		dest.writeInt(mSex);
		dest.writeInt(mAgeType);
		dest.writeInt(mCustomerType);
		dest.writeInt(mBuyReason);
		dest.writeString(mSuggestion);
		dest.writeString(mContact);
		dest.writeLong(mSendTime);
		// The boolean is stored as one byte, 1 or 0, because it is written with writeByte.
		dest.writeByte((byte) (mReSend ? 1 : 0));
		dest.writeString(mBuyReasonElse);
	}

	/**
	 * Android looks up this field by the name CREATOR to rebuild instances and arrays from a
	 * Parcel.
	 */
	public static final Parcelable.Creator<DraftItem> CREATOR = new Parcelable.Creator<DraftItem>() {
		@Override
		public DraftItem createFromParcel(Parcel in) {
			return new DraftItem(in);
		}

		@Override
		public DraftItem[] newArray(int size) {
			return new DraftItem[size];
		}
	};

	private DraftItem(Parcel in) {
		mId = in.readLong();
		mPhoneId = in.readInt();
		mColor = in.readInt();
		mPhoneName = in.readString();
		mImei = in.readString();
		mName = in.readString();
		mSex = in.readInt();
		mAgeType = in.readInt();
		mCustomerType = in.readInt();
		mBuyReason = in.readInt();
		mSuggestion = in.readString();
		mContact = in.readString();
		mSendTime = in.readLong();
		// Only the byte value 1 gives true; any other value gives false.
		mReSend = in.readByte() == 1;
		mBuyReasonElse = in.readString();
	}

}
