// Plain stand-in for the outside parcel library, which no registry here serves.
package parcel;

import android.os.Parcel;

/**
 * Writes an object as a header (OBJECT_HEADER, then its length) followed by tagged fields. Each
 * field is its tag, its size in bytes, then its value, so a reader can skip tags it does not know.
 */
public final class ParcelWriter {

    static final int OBJECT_HEADER = 0x4F424A54;

    private ParcelWriter() {
    }

    // Returns the position where the object's fields start; finishHeader needs it.
    public static int beginHeader(Parcel out) {
        return begin(out, OBJECT_HEADER);
    }

    // Back-patches the length written by beginHeader (also used for a field's size).
    public static void finishHeader(Parcel out, int start) {
        int end = out.dataPosition();
        out.setDataPosition(start - 4);
        out.writeInt(end - start);
        out.setDataPosition(end);
    }

    // A null string is left out unless writeNull is set; then it is written as a null string.
    public static void writeString(Parcel out, int tag, String value, boolean writeNull) {
        if (value == null && !writeNull) {
            return;
        }
        int start = begin(out, tag);
        out.writeString(value);
        finishHeader(out, start);
    }

    public static void writeInt(Parcel out, int tag, int value) {
        out.writeInt(tag);
        out.writeInt(4);
        out.writeInt(value);
    }

    private static int begin(Parcel out, int id) {
        out.writeInt(id);
        out.writeInt(0);
        return out.dataPosition();
    }
}
