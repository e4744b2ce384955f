/*
 * Reads and writes a parcel as a run of fields, each opened by a two-int header: a size, then a
 * field id. Writing goes through beginField, which fills in the previous field's size once the
 * next field starts, using positions to remember where each header begins. Reading goes through
 * seekField, which hops from header to header between readPosition and endPosition. beginChild
 * makes a nested helper over a sub-range that shares the three int buffers and indents the prefix
 * by two spaces.
 */
package app.parcel;

import android.os.Parcel;
import android.util.SparseIntArray;

import buffers.IntBuffer;
import strings.StringFinisher;

public final class ParcelFieldHelper extends ParcelFieldBase {
    public final int endPosition;
    public final SparseIntArray positions = new SparseIntArray();
    public final Parcel parcel;
    public final String prefix;
    /**
     * Id from the last header read by seekField; -1 before any header is read.
     */
    public int peekedField = -1;
    public int readPosition;
    /**
     * Id of the field being written; -1 until beginField is first called, so the first call
     * patches no size.
     */
    public int currentField = -1;
    public final int startPosition;

    public ParcelFieldHelper(Parcel parcel) {
        // Covers the parcel from its current position to its data size, with an empty prefix and
        // fresh buffers.
        this(parcel, parcel.dataPosition(), parcel.dataSize(), "",
                new IntBuffer(0), new IntBuffer(0), new IntBuffer(0));
    }

    public ParcelFieldHelper(Parcel parcel, int startPosition, int endPosition,
                             String prefix, IntBuffer intValues, IntBuffer objectValues,
                             IntBuffer longValues) {
        super(intValues, objectValues, longValues);
        this.parcel = parcel;
        this.startPosition = startPosition;
        this.endPosition = endPosition;
        this.readPosition = startPosition;
        this.prefix = prefix;
    }

    @Override
    public final ParcelFieldHelper beginChild() {
        Parcel parcel = this.parcel;
        int dataPosition = parcel.dataPosition();
        int readPosition = this.readPosition;
        // While this helper has not advanced past its start, the child runs to this helper's end;
        // otherwise it ends at the current read position.
        if (readPosition == this.startPosition) {
            readPosition = this.endPosition;
        }
        String childPrefix = StringFinisher.finish(new StringBuilder(), this.prefix, "  ");
        return new ParcelFieldHelper(parcel, dataPosition, readPosition, childPrefix,
                this.intValues, this.objectValues, this.longValues);
    }

    @Override
    public final boolean seekField(int fieldId) {
        while (true) {
            if (this.readPosition >= this.endPosition) {
                break;
            } else if (this.peekedField == fieldId) {
                return true;
            } else {
                // Gives up once the peeked id's decimal text sorts after the wanted id's. From the
                // starting -1, "-1" sorts before any non-negative id, so the first header is
                // always read.
                if (String.valueOf(this.peekedField).compareTo(String.valueOf(fieldId)) > 0) {
                    return false;
                }
                int position = this.readPosition;
                Parcel parcel = this.parcel;
                parcel.setDataPosition(position);
                // The size counts from the header's start, so adding it to readPosition lands on
                // the next header.
                int fieldSize = parcel.readInt();
                this.peekedField = parcel.readInt();
                this.readPosition += fieldSize;
            }
        }
        return this.peekedField == fieldId;
    }

    @Override
    public final void beginField(int fieldId) {
        int previous = this.currentField;
        SparseIntArray sparseIntArray = this.positions;
        Parcel parcel = this.parcel;
        if (previous >= 0) {
            // Write the finished field's size into its header.
            previous = sparseIntArray.get(previous);
            // The size runs from the header's start to the current end, so it includes the eight
            // header bytes. The position is then put back so writing resumes where it was.
            int dataPosition = parcel.dataPosition();
            parcel.setDataPosition(previous);
            parcel.writeInt(dataPosition - previous);
            parcel.setDataPosition(dataPosition);
        }
        this.currentField = fieldId;
        // Records where this field's header starts; the zero is a placeholder size that the next
        // beginField call fills in. A repeated id overwrites the older position.
        sparseIntArray.put(fieldId, parcel.dataPosition());
        parcel.writeInt(0);
        parcel.writeInt(fieldId);
    }
}
