package app.parcel;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.common.internal.safeparcel.SafeParcelReader;

/**
 * Rebuilds a NamePair from a parcel in the SafeParcelable layout: it reads the object header to
 * learn where the object ends, then reads tagged fields until that point. A field missing from the
 * parcel leaves its string null.
 */
public final class NamePairCreator implements Parcelable.Creator<NamePair> {

    @Override
    public NamePair createFromParcel(Parcel in) {
        // end is an absolute parcel position, which the loop compares with dataPosition.
        int end = SafeParcelReader.validateObjectHeader(in);
        String first = null;
        String second = null;
        // Tags 1 and 2 as NamePair writes them; any other tag is skipped.
        while (in.dataPosition() < end) {
            int header = SafeParcelReader.readHeader(in);
            int tag = SafeParcelReader.getFieldId(header);
            if (tag == 1) {
                first = SafeParcelReader.createString(in, header);
            } else if (tag == 2) {
                second = SafeParcelReader.createString(in, header);
            } else {
                SafeParcelReader.skipUnknownField(in, header);
            }
        }
        SafeParcelReader.ensureAtEnd(in, end);
        return new NamePair(first, second);
    }

    @Override
    public NamePair[] newArray(int size) {
        return new NamePair[size];
    }
}
