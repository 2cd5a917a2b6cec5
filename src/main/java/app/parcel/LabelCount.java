package app.parcel;

import android.os.Parcel;
import android.os.Parcelable;
import parcel.ParcelWriter;
import parcel.ParcelableBase;

public final class LabelCount extends ParcelableBase {

    public static final Parcelable.Creator<LabelCount> CREATOR = new LabelCountCreator();

    private final String label;

    private final int count;

    public LabelCount(String label, int count) {
        this.label = label;
        this.count = count;
    }

    public final int getCount() {
        return count;
    }

    public final String getLabel() {
        return label;
    }

    @Override
    public final void writeToParcel(Parcel out, int flags) {
        // Fields go between beginHeader and finishHeader, which takes the value beginHeader
        // returned.
        int size = ParcelWriter.beginHeader(out);
        ParcelWriter.writeString(out, 1, label, false);
        // Numbers 1 and 2 tag each field, so renumbering changes the written layout.
        ParcelWriter.writeInt(out, 2, count);
        ParcelWriter.finishHeader(out, size);
    }

}
