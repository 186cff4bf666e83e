/*
 * Holds one page of a server list: the items plus a paging header. Only the header can be written
 * to a Parcel, as a byte flag followed by an int total.
 */
package com.draratro.android.http;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.List;

/**
 * One page of a list from the server: {list, header{hasMore, total}}.
 */
public class ListData<T> {
    public List<T> list;
    public Header header;

    /**
     * Paging header of a list page. Parcelable so a page's header can travel in fragment arguments.
     */
    public static class Header implements Parcelable {
        public boolean hasMore;
        public int total;

        public Header() {
        }

        protected Header(Parcel in) {
            // Must read in the same order that writeToParcel writes: the hasMore byte first, then
            // total.
            hasMore = in.readByte() != 0;
            total = in.readInt();
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            // The boolean travels as one byte, 1 for true and 0 for false, which the Parcel
            // constructor turns back with != 0.
            dest.writeByte((byte) (hasMore ? 1 : 0));
            dest.writeInt(total);
        }

        @Override
        public int describeContents() {
            // The header holds no file descriptors, so there are no content flags.
            return 0;
        }

        public static final Creator<Header> CREATOR = new Creator<Header>() {
            @Override
            public Header createFromParcel(Parcel in) {
                return new Header(in);
            }

            @Override
            public Header[] newArray(int size) {
                return new Header[size];
            }
        };

        @Override
        public String toString() {
            return "Header{hasMore=" + hasMore + ", total=" + total + '}';
        }
    }

    @Override
    public String toString() {
        return "ListData{list=" + list + ", header=" + header + '}';
    }
}
