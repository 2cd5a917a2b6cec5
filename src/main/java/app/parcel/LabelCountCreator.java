package app.parcel;

import android.os.Parcel;
import android.os.Parcelable;
import parcel.ParcelReader;

public final class LabelCountCreator implements Parcelable.Creator<LabelCount> {

    @Override
    public LabelCount createFromParcel(Parcel in) {
        int end = ParcelReader.readHeader(in);
        String label = null;
        int count = 0;
        // Tags 1 and 2 as LabelCount writes them; any other tag is skipped.
        while (in.dataPosition() < end) {
            int tag = ParcelReader.readTag(in);
            if (tag == 1) {
                label = ParcelReader.readString(in);
            } else if (tag == 2) {
                count = ParcelReader.readInt(in);
            } else {
                ParcelReader.skip(in);
            }
        }
        ParcelReader.ensureAtEnd(in, end);
        return new LabelCount(label, count);
    }

    @Override
    public LabelCount[] newArray(int size) {
        return new LabelCount[size];
    }
}
