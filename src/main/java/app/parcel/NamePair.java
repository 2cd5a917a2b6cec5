package app.parcel;

import android.os.Parcel;
import android.os.Parcelable;
import parcel.ParcelWriter;
import parcel.ParcelableBase;

public final class NamePair extends ParcelableBase {

    public static final Parcelable.Creator<NamePair> CREATOR = new NamePairCreator();

    private final String first;

    private final String second;

    public NamePair(String first, String second) {
        this.first = first;
        this.second = second;
    }

    @Override
    public final void writeToParcel(Parcel out, int flags) {
        // Every field must be written between beginHeader and finishHeader, and finishHeader needs
        // the exact value beginHeader returned.
        int size = ParcelWriter.beginHeader(out);
        ParcelWriter.writeString(out, 1, first, false);
        ParcelWriter.writeString(out, 2, second, false);
        ParcelWriter.finishHeader(out, size);
    }
}
