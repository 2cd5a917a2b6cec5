/*
 * Checks that LabelCount and NamePair survive the SafeParcelWriter format: an object header
 * followed by fields tagged by number, read back through each type's CREATOR. Each test writes
 * into one Parcel, rewinds it and reads; a well-formed read must stop exactly at the end of the
 * data. The other cases are hand-written tags in a shuffled order with an unknown one, and parcels
 * with no header, which must raise ParseException.
 */
package apps.syrupy.fullbatterychargealarm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;

import android.os.Parcel;

import app.parcel.LabelCount;
import app.parcel.NamePair;

import com.google.android.gms.common.internal.safeparcel.SafeParcelReader.ParseException;
import com.google.android.gms.common.internal.safeparcel.SafeParcelWriter;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;


/** app.parcel: LabelCount and NamePair written to a Parcel and read back through their CREATORs. */
@RunWith(RobolectricTestRunner.class)
public class ParcelLibraryTest {

    private final Parcel parcel = Parcel.obtain();

    @After
    public void recycle() {
        parcel.recycle();
    }

    private static NamePair readNamePair(Parcel p) {
        // Writing leaves the position at the end, so the reader has to be rewound before it
        // starts.
        p.setDataPosition(0);
        return NamePair.CREATOR.createFromParcel(p);
    }

    // NamePair offers no getters; its fields are read as they are.
    private static String field(NamePair pair, String name) throws Exception {
        // Reflection; getDeclaredField throws NoSuchFieldException if the field is renamed.
        java.lang.reflect.Field f = NamePair.class.getDeclaredField(name);
        f.setAccessible(true);
        return (String) f.get(pair);
    }

    // Both objects come back with the same values, null strings included; LabelCount
    // with the README's example values.
    @Test
    public void roundTripGivesTheSameValuesNullStringsIncluded() throws Exception {
        // Three objects are written back to back; each CREATOR must consume exactly its own
        // object, or the next read starts in the wrong place.
        new LabelCount("apples", 3).writeToParcel(parcel, 0);
        new NamePair("Ann", null).writeToParcel(parcel, 0);
        new NamePair(null, "Lee").writeToParcel(parcel, 0);
        parcel.setDataPosition(0);

        LabelCount label = LabelCount.CREATOR.createFromParcel(parcel);
        NamePair ann = NamePair.CREATOR.createFromParcel(parcel);
        NamePair lee = NamePair.CREATOR.createFromParcel(parcel);

        assertEquals("apples", label.getLabel());
        assertEquals(3, label.getCount());
        assertEquals("Ann", field(ann, "first"));
        assertNull(field(ann, "second"));
        assertNull(field(lee, "first"));
        assertEquals("Lee", field(lee, "second"));
        // Position equal to size means the reads left no bytes behind.
        assertEquals(parcel.dataSize(), parcel.dataPosition());
    }

    // Tag rules: an unknown tag is skipped wherever it stands, and tags are read by number, not
    // by order.
    @Test
    public void unknownTagsAreSkippedAndFieldsAreFoundByTag() throws Exception {
        // beginObjectHeader writes a placeholder header and returns its start; finishObjectHeader
        // fills in the length the reader uses to skip.
        int start = SafeParcelWriter.beginObjectHeader(parcel);
        // Tags are written in the order 3, 2, 7, 1; tags 3 and 7 match no NamePair field and must
        // be skipped.
        SafeParcelWriter.writeInt(parcel, 3, 99);
        SafeParcelWriter.writeString(parcel, 2, "Lee", false);
        SafeParcelWriter.writeString(parcel, 7, "ignored", false);
        SafeParcelWriter.writeString(parcel, 1, "Ann", false);
        SafeParcelWriter.finishObjectHeader(parcel, start);

        NamePair pair = readNamePair(parcel);

        assertEquals("Ann", field(pair, "first"));
        assertEquals("Lee", field(pair, "second"));
        assertEquals(parcel.dataSize(), parcel.dataPosition());
    }

    // Header rules: a parcel without the header and an empty one are refused.
    @Test
    public void parcelsThatHoldNoSuchObjectAreRefused() {
        // Two raw ints with no object header must be refused.
        parcel.writeInt(3);
        parcel.writeInt(7);
        assertThrows(ParseException.class, () -> readNamePair(parcel));

        Parcel empty = Parcel.obtain();
        // An empty parcel has no header either, and LabelCount's reader refuses it in the same
        // way.
        assertThrows(ParseException.class, () -> LabelCount.CREATOR.createFromParcel(empty));
        empty.recycle();
    }
}
