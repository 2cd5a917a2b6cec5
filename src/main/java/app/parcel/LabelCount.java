/*
 * Holds an immutable label and count and serializes them into an Android Parcel in SafeParcelable
 * format, with the label as field 1 and the count as field 2.
 */
package app.parcel;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.common.internal.safeparcel.AbstractSafeParcelable;
import com.google.android.gms.common.internal.safeparcel.SafeParcelWriter;

public final class LabelCount extends AbstractSafeParcelable {

    /**
     * Android uses this creator to rebuild instances, so its reading side must match the field ids
     * written below.
     */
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
        // Fields go between beginObjectHeader and finishObjectHeader, which takes the value
        // beginObjectHeader returned.
        int start = SafeParcelWriter.beginObjectHeader(out);
        // With writeNull false, a null label is omitted from the parcel rather than written.
        SafeParcelWriter.writeString(out, 1, label, false);
        SafeParcelWriter.writeInt(out, 2, count);
        SafeParcelWriter.finishObjectHeader(out, start);
    }

}
