package app.parcel;

import android.os.Parcel;
import android.os.Parcelable;
import parcel.ParcelReader;

public final class NamePairCreator implements Parcelable.Creator<NamePair> {

    @Override
    public NamePair createFromParcel(Parcel in) {
        int end = ParcelReader.readHeader(in);
        String first = null;
        String second = null;
        // Tags 1 and 2 as NamePair writes them; any other tag is skipped.
        while (in.dataPosition() < end) {
            int tag = ParcelReader.readTag(in);
            if (tag == 1) {
                first = ParcelReader.readString(in);
            } else if (tag == 2) {
                second = ParcelReader.readString(in);
            } else {
                ParcelReader.skip(in);
            }
        }
        ParcelReader.ensureAtEnd(in, end);
        return new NamePair(first, second);
    }

    @Override
    public NamePair[] newArray(int size) {
        return new NamePair[size];
    }
}
