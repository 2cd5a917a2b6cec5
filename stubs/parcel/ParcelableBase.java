// Plain stand-in for the outside parcel library, which no registry here serves.
package parcel;

import android.os.Parcelable;

public abstract class ParcelableBase implements Parcelable {

    @Override
    public int describeContents() {
        return 0;
    }
}
