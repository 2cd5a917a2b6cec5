/*
 * Holds two immutable strings and serializes them into an Android Parcel in SafeParcelable format
 * as fields 1 and 2; they are exposed through no getters.
 */
package app.parcel;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.common.internal.safeparcel.AbstractSafeParcelable;
import com.google.android.gms.common.internal.safeparcel.SafeParcelWriter;

public final class NamePair extends AbstractSafeParcelable {

    /**
     * Android rebuilds instances through this creator, which must read the same field ids written
     * below.
     */
    public static final Parcelable.Creator<NamePair> CREATOR = new NamePairCreator();

    private final String first;

    private final String second;

    public NamePair(String first, String second) {
        this.first = first;
        this.second = second;
    }

    @Override
    public final void writeToParcel(Parcel out, int flags) {
        // Every field must be written between beginObjectHeader and finishObjectHeader, and
        // finishObjectHeader needs the exact value beginObjectHeader returned.
        int start = SafeParcelWriter.beginObjectHeader(out);
        // Because writeNull is false, a null string here is skipped.
        SafeParcelWriter.writeString(out, 1, first, false);
        SafeParcelWriter.writeString(out, 2, second, false);
        SafeParcelWriter.finishObjectHeader(out, start);
    }
}
