/*
 * Parcelable and serializable holder for either a text or a one-byte flag, written to a parcel as
 * the flag byte followed by the text.
 */
package com.netease.nimlib.support.parcel;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.Serializable;

public final class TaggedText implements Parcelable, Serializable
{

    public String text;

    /**
     * Stored as 1 or 0, and isFlag tests for 1; the text constructor leaves it at 0, so isFlag is
     * then false.
     */
    private byte flag;

    public final boolean isFlag()
    {
        return flag == 1;
    }

    public TaggedText(boolean flag)
    {
        this.flag = (byte) (flag ? 1 : 0);
    }

    public TaggedText(String text)
    {
        this.text = text;
    }

    /**
     * Reads in the same order writeToParcel writes: the flag byte, then the text.
     */
    protected TaggedText(Parcel in)
    {
        flag = in.readByte();
        text = in.readString();
    }

    public final int describeContents()
    {
        return 0;
    }

    public final void writeToParcel(Parcel dest, int flags)
    {
        dest.writeByte(flag);
        dest.writeString(text);
    }

    public static final Creator<TaggedText> CREATOR = new Creator<TaggedText>()
    {
        @Override
        public final TaggedText createFromParcel(Parcel in)
        {
            return new TaggedText(in);
        }


        @Override
        public final TaggedText[] newArray(int size)
        {
            return new TaggedText[size];
        }
    };
}
