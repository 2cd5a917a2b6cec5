/*
 * Rebuilds a LabelCount from a parcel in the SafeParcelable layout by walking field headers until
 * the object's end offset. Fields absent from the parcel keep defaults of a null label and a zero
 * count, so a writer that omits them still yields an object.
 */
package app.parcel;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.common.internal.safeparcel.SafeParcelReader;

public final class LabelCountCreator implements Parcelable.Creator<LabelCount> {

    @Override
    public LabelCount createFromParcel(Parcel in) {
        int end = SafeParcelReader.validateObjectHeader(in);
        String label = null;
        int count = 0;
        // Tags 1 and 2 as LabelCount writes them; any other tag is skipped.
        while (in.dataPosition() < end) {
            int header = SafeParcelReader.readHeader(in);
            int tag = SafeParcelReader.getFieldId(header);
            if (tag == 1) {
                label = SafeParcelReader.createString(in, header);
            } else if (tag == 2) {
                count = SafeParcelReader.readInt(in, header);
            } else {
                SafeParcelReader.skipUnknownField(in, header);
            }
        }
        // Checks that reading stopped exactly at the object's end offset.
        SafeParcelReader.ensureAtEnd(in, end);
        return new LabelCount(label, count);
    }

    @Override
    public LabelCount[] newArray(int size) {
        return new LabelCount[size];
    }
}
