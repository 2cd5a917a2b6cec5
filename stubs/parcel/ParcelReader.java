// Plain stand-in for the outside parcel library, which no registry here serves.
package parcel;

import android.os.BadParcelableException;
import android.os.Parcel;

/**
 * Reads what ParcelWriter writes: readHeader, then readTag and one of readString, readInt or skip
 * for each field until the end position, then ensureAtEnd.
 */
public final class ParcelReader {

    private ParcelReader() {
    }

    // Returns the position where the object ends; refuses a parcel that holds no such object.
    public static int readHeader(Parcel in) {
        if (in.readInt() != ParcelWriter.OBJECT_HEADER) {
            throw new BadParcelableException("Parcel does not hold a tagged object");
        }
        int length = readSize(in);
        return in.dataPosition() + length;
    }

    public static int readTag(Parcel in) {
        return in.readInt();
    }

    public static String readString(Parcel in) {
        int size = readSize(in);
        int end = in.dataPosition() + size;
        String value = in.readString();
        in.setDataPosition(end);
        return value;
    }

    public static int readInt(Parcel in) {
        readSize(in);
        return in.readInt();
    }

    public static void skip(Parcel in) {
        int size = readSize(in);
        in.setDataPosition(in.dataPosition() + size);
    }

    public static void ensureAtEnd(Parcel in, int end) {
        if (in.dataPosition() != end) {
            throw new BadParcelableException("Object ends at " + in.dataPosition() + ", expected " + end);
        }
    }

    private static int readSize(Parcel in) {
        return in.readInt();
    }
}
