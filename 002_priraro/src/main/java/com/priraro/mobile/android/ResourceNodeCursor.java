package com.priraro.mobile.android;

import android.content.ContentResolver;
import android.database.CharArrayBuffer;
import android.database.ContentObserver;
import android.database.Cursor;
import android.database.DataSetObserver;
import android.net.Uri;
import android.os.Bundle;

import com.priraro.attributes.api.AttributeType;
import com.priraro.attributes.api.Data;
import com.priraro.common.PlatformRuntimeException;
import com.priraro.common.api.IterableResource;
import com.priraro.model.api.ResourceNode;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 *
 * A read-only android.database.Cursor implementation that iterates over and represents
 * an IterableResource<ResourceNode>. This is useful to provide the Cursor abstraction
 * over an IterableResource<ResourceNode> whenever the contract requires/expects a
 * android.database.Cursor. Useful when dealing with a ContentProvider to expose java
 * POJO as ContentProviders.
 *
 */
public class ResourceNodeCursor implements Cursor {

    /**
     * Android's CursorAdapter classes require a column named "_id". It is added after all
     * attribute columns, so its index equals the number of attributes.
     */
    private static final String ANDROID_ID_COLUMN = "_id";
    // Source of the rows.
    private IterableResource<? extends ResourceNode> iterableResource;
    /**
     * Every row is read into this list in the constructor. All positioning indexes into it, never
     * into the iterator.
     */
    private List<ResourceNode> entityCache;
    /**
     * Built from the first row's schema only. Index i matches column i for every column except
     * "_id", which has no entry here; only getLong and getType check for "_id" before using this
     * list.
     */
    private List<AttributeType<?>> attributeList; // used for type information.
    private Iterator<? extends ResourceNode> currentIterator;
    private ResourceNode currentEntity; // row at the current position, changed
    // by manipulations to our position.
    private String[] columnNames;
    private boolean isClosed = false;
    private List<ContentObserver> contentObservers = new ArrayList<ContentObserver>();
    private List<DataSetObserver> dataSetObservers = new ArrayList<DataSetObserver>();

    private int mAndroidIdColumnIndex = -1;
    private int currentPosition = -1;

    /**
     * The first row, if any, is read with next() before anything else. An empty resource gives a
     * cursor with only the "_id" column. Like a fresh Android cursor, this one starts at position -1.
     */
    public ResourceNodeCursor(IterableResource<? extends ResourceNode> iterableResource) {
        this.iterableResource = iterableResource;
        this.entityCache = new ArrayList<ResourceNode>();
        currentIterator = iterableResource.iterator();
        // The first row must be read before the column list is built, because its schema defines
        // the columns for every row.
        if (currentIterator.hasNext()) {
            currentEntity = currentIterator.next();
            entityCache.add(currentEntity);
            this.attributeList = new ArrayList<AttributeType<?>>(
                    currentEntity.getAttributeContainer().getAttributeSchema().getAttributes());
        } else {
            this.attributeList = new ArrayList<AttributeType<?>>();
        }
        currentPosition = -1;


        List<String> columnList = new ArrayList<String>(attributeList.size());
        for (AttributeType<?> attribute : attributeList) {
            columnList.add(attribute.getName());
        }
        // We need to add a unique primary key for AndroidCursor to work properly.
        columnList.add(ANDROID_ID_COLUMN);
        // With attributes a, b and c, the columns are [a, b, c, _id] and the "_id" index is 3.
        mAndroidIdColumnIndex = columnList.size() - 1;

        columnNames = columnList.toArray(new String[columnList.size()]);
        //Get all ResourceNode and cache it
        while (currentIterator.hasNext()) {
            entityCache.add(currentIterator.next());
        }

    }

    /**
     * Returns the numbers of rows in the cursor.
     *
     * @return the number of rows in the cursor.
     */
    @Override
    public int getCount() {
        // Uses the resource's reported size, not entityCache.size(). The cast keeps only the low
        // 32 bits of a size above Integer.MAX_VALUE.
        return (int) iterableResource.getSize().longValue();
    }

    /**
     * Returns a string array holding the names of all of the columns in the result set in the order in which they were listed in the result.
     *
     * @return the names of the columns returned in this query.
     */
    @Override
    public String[] getColumnNames() {
        return columnNames;
    }

    /**
     * Return the value of the requested column as a String.
     *
     * @param columnIndex zero based index of column from which to obtain requested value.
     * @return the String value at the given column.
     */
    @Override
    public String getString(int columnIndex) {
        // Looks the value up by name through getColumnName, so an index past the end throws
        // PlatformRuntimeException.
        return currentEntity.getAttributeContainer().getValueAsString(getColumnName(columnIndex));
    }

    /**
     * Return the value of the requested column as a Short.
     *
     * @param columnIndex zero based index of column from which to obtain requested value.
     * @return the Short value, returned as a Java short, at the given column.
     */
    @Override
    public short getShort(int columnIndex) {
        // The check is against the declared attribute type, not the stored value. A null value of
        // the right type throws NullPointerException on unboxing, so callers check isNull first.
        if (attributeList.get(columnIndex).getActualType() != AttributeType.Type.SHORT) {
            throw new IllegalArgumentException("The column " + columnIndex + " is not of type Short");
        }
        return (Short) currentEntity.getAttributeContainer().getValue(columnNames[columnIndex]);
    }

    /**
     * Return the value of the requested column as an Integer.
     *
     * @param columnIndex zero based index of column from which to obtain requested value.
     * @return the Integer value at the given column.
     */
    @Override
    public int getInt(int columnIndex) {
        if (attributeList.get(columnIndex).getActualType() != AttributeType.Type.INTEGER) {
            throw new IllegalArgumentException("The column " + columnIndex + " is not of type Integer");
        }
        return (Integer) currentEntity.getAttributeContainer().getValue(columnNames[columnIndex]);
    }

    /**
     * Return the value of the requested column as a Long.
     *
     * @param columnIndex zero based index of column from which to obtain requested value.
     * @return the Long value, returned as a Java long, at the given column.
     */
    @Override
    public long getLong(int columnIndex) {
        // "_id" returns the current position, so ids run from 0 in row order.
        if (mAndroidIdColumnIndex == columnIndex) {
            // This part is to satisfy the need for Cursor column "_id"
            return currentPosition;
        } else if (attributeList.get(columnIndex).getActualType() != AttributeType.Type.LONG && attributeList.get(columnIndex).getActualType() != AttributeType.Type.INTEGER) {
            throw new IllegalArgumentException("The column " + columnIndex + " is not of type Long");
        } else if (attributeList.get(columnIndex).getActualType() == AttributeType.Type.LONG) {
            return (Long) currentEntity.getAttributeContainer().getValue(columnNames[columnIndex]);
        } else {
            return getInt(columnIndex);
        }
    }

    /**
     * Return the value of the requested column as a Float.
     *
     * @param columnIndex zero based index of column from which to obtain requested value.
     * @return the Float value, returned as a Java float, at the given column.
     */
    @Override
    public float getFloat(int columnIndex) {
        if (attributeList.get(columnIndex).getActualType() != AttributeType.Type.FLOAT) {
            throw new IllegalArgumentException("The column " + columnIndex + " is not of type Float");
        }
        return (Float) currentEntity.getAttributeContainer().getValue(columnNames[columnIndex]);
    }

    /**
     * Return the value of the requested column as a Double.
     *
     * @param columnIndex zero based index of column from which to obtain requested value.
     * @return the Double value, returned as a Java double, at the given column.
     */
    @Override
    public double getDouble(int columnIndex) {
        if (attributeList.get(columnIndex).getActualType() != AttributeType.Type.DOUBLE) {
            throw new IllegalArgumentException("The column " + columnIndex + " is not of type Double");
        }
        return (Double) currentEntity.getAttributeContainer().getValue(columnNames[columnIndex]);
    }

    /**
     * Return the value of the requested column as a byte array.
     *
     * @param columnIndex zero based index of column from which to obtain requested value.
     * @return the buffer contents at the given column.
     * @throws IllegalArgumentException if the column is not of type Bytes or Data.
     */
    @Override
    public byte[] getBlob(int columnIndex) {

        byte[] ret;
        if (attributeList.get(columnIndex).getActualType() == AttributeType.Type.BYTES) {
            ret = (byte[]) currentEntity.getAttributeContainer().getValue(columnNames[columnIndex]);
        } else if (attributeList.get(columnIndex).getActualType() == AttributeType.Type.DATA) {
            // DATA values are read in full into memory, 1024 bytes at a time. An IOException is
            // rethrown as PlatformRuntimeException.
            Data data = (Data) currentEntity.getAttributeContainer().getValue(columnNames[columnIndex]);
            InputStream input = null;
            try {
                input = data.getInputStream();
                ByteArrayOutputStream bo = new ByteArrayOutputStream();
                byte[] buf = new byte[1024];
                int length;
                // Read until the end of the stream.
                while ((length = input.read(buf)) != -1) {
                    bo.write(buf, 0, length);
                }
                ret = bo.toByteArray();
            } catch (IOException e) {
                throw new PlatformRuntimeException(e);
            } finally {
                if (input != null) {
                    try {
                        input.close();
                    } catch (IOException ignored) {
                    }
                }
            }
        } else {
            throw new IllegalArgumentException("The column " + columnIndex + " is not of type Blob");
        }

        return ret;
    }

    /**
     * Returns true if the value in the indicated column is null.
     *
     * @param columnIndex zero based index of column to check.
     * @return true if value at columnIndex of current row is null.
     */
    @Override
    public boolean isNull(int columnIndex) {
        if (columnIndex == mAndroidIdColumnIndex) {
            return false;
        }

        // A key missing from the row counts as null, the same as a stored null value.
        return !currentEntity.getAttributeContainer().containsKey(columnNames[columnIndex]) || currentEntity.getAttributeContainer().getValue(columnNames[columnIndex]) == null;
    }

    /**
     * Returns the current 0-based index position in the result set.
     * <p/>
     * If the cursor is before the first row or after the last row, the return value of this method is undefined. You should call isBeforeFirst()
     * and isAfterLast() to check for these two cases.
     *
     * @return the current zero-based cursor position.
     */
    @Override
    public int getPosition() {
        return currentPosition;
    }

    /**
     * Moves the cursor a relative number of rows, either positive or negative. Attempting to move beyond the first/last row in the result set
     * will position the cursor before/after the first/last row. If there are no rows in the result set, the move will always fail.
     *
     * @param offset the relative position to move the cursor.  Positive numbers move the cursor forward; negative numbers move it backwards.
     * @return whether the requested move fully succeeded.
     */
    @Override
    public boolean move(int offset) {
        return moveToPosition(currentPosition + offset);
    }

    /**
     * Moves the cursor to an absolute position. The valid range of vales is -1 &lt;= position &lt;= count.
     * <p/>
     * This method will return false if the request destination position is beyond those supported. The cursor position will be clamped to the
     * [-1, count] range in this case.
     *
     * @param position the zero-based position to move to.
     * @return whether the requested move fully succeeded.
     */
    @Override
    public boolean moveToPosition(int position) {
        // Out-of-range positions are clamped to entityCache.size() (after last) or -1 (before
        // first), and the method returns false. currentEntity keeps the last valid row in both
        // cases. With 5 rows, moveToPosition(7) sets position 5 and returns false.
        if (position >= entityCache.size()) {
            currentPosition = entityCache.size();
            return false;
        } else if (position < 0) {
            currentPosition = -1;
            return false;
        } else {
            currentPosition = position;
            currentEntity = entityCache.get(currentPosition);
            return true;
        }
    }

    /**
     * Move the cursor to the first row.
     * <p/>
     * This method will return false if the cursor is empty.
     *
     * @return whether the move succeeded.
     */
    @Override
    public boolean moveToFirst() {
        return moveToPosition(0);
    }

    /**
     * Move the cursor to the last row. Will return false if the result set is empty.
     *
     * @return whether the move succeeded.
     */
    @Override
    public boolean moveToLast() {
        // Uses the resource's reported size, while moveToPosition bounds on the cache size. The
        // two agree only when both counts match.
        return moveToPosition(iterableResource.getSize().intValue() - 1);
    }

    /**
     * Move the cursor to the next row.
     * <p/>
     * This method will return false if the cursor is already past the last entry in the result set.
     *
     * @return whether the move succeeded.
     */
    @Override
    public boolean moveToNext() {
        return moveToPosition(currentPosition + 1);
    }

    /**
     * Move the cursor to the previous row.
     * <p/>
     * This method will return false if the cursor is already before the first entry in the result set.
     *
     * @return whether the move succeeded.
     */
    @Override
    public boolean moveToPrevious() {
        return moveToPosition(currentPosition - 1);
    }

    /**
     * return true if the cursor is at the first row.
     *
     * @return whether the cursor is at the first row.
     */
    public boolean isFirst() {
        return currentPosition == 0;
    }

    /**
     * return true if the cursor is at the last row.
     *
     * @return whether the cursor is at the last row.
     */
    public boolean isLast() {
        // Compares against the resource's reported size, not the cache size.
        return currentPosition == iterableResource.getSize().intValue() - 1;
    }

    /**
     * return true if the cursor is before the first row.
     *
     * @return whether the cursor is before the first row.
     */
    public boolean isBeforeFirst() {
        return currentPosition < 0;
    }

    /**
     * return true if the cursor is after the last row.
     *
     * @return whether the cursor is after the last row.
     */
    public boolean isAfterLast() {
        // True only at the exact clamped value entityCache.size().
        return currentPosition == entityCache.size();
    }

    /**
     * Returns the 0-based index for the given column name, or -1 if the column doesn't exist. If you expect the column to exist use
     * getColumnIndexOrThrow(String) instead, which will make the error more clear.
     *
     * @param columnName the name of the target column.
     * @return the zero-based column index for the given column name, or -1 if the column name does not exist.
     * @see #getColumnIndexOrThrow(String)
     */
    public int getColumnIndex(String columnName) {
        // Linear, case-sensitive scan. If names repeat, the first match wins; a null name never
        // matches.
        int columnNumber = 0;
        for (String currentName : columnNames) {
            if (currentName.equals(columnName)) {
                return columnNumber;
            }

            columnNumber++;
        }
        return -1;  //not found.
    }

    /**
     * Returns the 0-based index for the given column name, or throws IllegalArgumentException if that column doesn't exist. This is a convenience
     * method for getColumnIndex(String).
     *
     * @param columnName the name of the target column.
     * @return the zero-based column index for the given column name
     * @see #getColumnIndex(String)
     */
    public int getColumnIndexOrThrow(String columnName) throws IllegalArgumentException {
        int result = getColumnIndex(columnName);
        if (result == -1) {
            throw new IllegalArgumentException("No such column " + columnName);
        }
        return result;
    }

    /**
     * Returns the column name at the given zero-based column index.
     *
     * @param columnIndex the zero-based index of the target column.
     * @return the column name for the given column index.
     */
    public String getColumnName(int columnIndex) {
        // Only the upper bound is checked here. A negative index fails at the array access with
        // ArrayIndexOutOfBoundsException.
        if (columnIndex >= columnNames.length) {
            throw new PlatformRuntimeException("The column requested is not defined" + columnIndex);
        }
        return columnNames[columnIndex];
    }

    /**
     * Total number of columns.
     *
     * @return number of columns.
     */
    public int getColumnCount() {
        return columnNames.length;
    }

    /**
     * Retrieves the requested column text and assigns it as a new char array to
     * <code>CharArrayBuffer.data</code>.
     *
     * @param columnIndex the zero-based index of the target column.
     * @param buffer      the buffer to copy the text into.
     */
    public void copyStringToBuffer(int columnIndex, CharArrayBuffer buffer) {
        String columnValue = getString(columnIndex);

        // If getString returns null, toCharArray throws NullPointerException.
        buffer.data = columnValue.toCharArray();
        buffer.sizeCopied = buffer.data.length;
    }

    /**
     * Returns data type.
     *
     * @param columnIndex the zero-based index of the target column.
     * @return the Cursor field type of the column
     */
    public int getType(int columnIndex) {
        if (columnIndex >= columnNames.length) {
            throw new PlatformRuntimeException("The column requested is not defined" + columnIndex);
        } else if (mAndroidIdColumnIndex == columnIndex) {
            return Cursor.FIELD_TYPE_INTEGER;
        }


        if (currentEntity != null && isNull(columnIndex)) {
            // If the current value of this column is null, then the type is null. This does not actually make sense from the underlying
            // type system as we require declared types, but because AndroidCursor wants to be able to return SQL types, and SQL does
            // support "untyped" nulls in some cases, we need to do this.  Since we support typed nulls, we assume that this represents
            // an untyped null.
            return Cursor.FIELD_TYPE_NULL;
        }

        final AttributeType<?> attrType = attributeList.get(columnIndex);
        // Maps declared types to Cursor field types. Any type not listed reports FIELD_TYPE_NULL.
        switch (attrType.getActualType()) {
            case BIG_DECIMAL:
            case BIG_INTEGER:
            case SHORT:
            case BYTE:
            case INTEGER:
            case LONG:
                return Cursor.FIELD_TYPE_INTEGER;
            case DOUBLE:
            case FLOAT:
                return Cursor.FIELD_TYPE_FLOAT;
            case DATE:
            case ENUM:
            case BOOLEAN:
            case STRING:
            case MAGNET_URI:
            case URI:
            case OBJECT:
                return Cursor.FIELD_TYPE_STRING;
            case MAGNET_NODE:
            case LIST:
            case BYTES:
            case DATA:
                return Cursor.FIELD_TYPE_BLOB;
            default:
                return Cursor.FIELD_TYPE_NULL;
        }

    }

    /**
     * Deactivate a Cursor
     */
    public void deactivate() {
        // Deactivating closes the cursor for good, since requery always returns false.
        close();
    }

    /**
     * Requery is not supported.
     *
     * @return always false.
     */
    public boolean requery() {
        return false;
    }

    /**
     * Closes the cursor preventing any further use of this object.
     */
    public void close() {
        // Closing the resource comes first. If it throws, the cache is kept and isClosed stays
        // false. A second close calls iterableResource.close again.
        try {
            iterableResource.close();
            entityCache.clear();
            isClosed = true;
        } catch (IOException e) {
            throw new PlatformRuntimeException(e);
        }
    }

    /**
     * Returns whether the cursor is closed.
     *
     * @return true if the cursor is closed.
     */
    public boolean isClosed() {
        return isClosed;
    }

    /**
     * Register an observer that is called when changes happen to the content backing this cursor. Typically the data set won't change until requery()
     * is called. <p>Implementations should only invoke this method when the Cursor has been accessed.
     *
     * @param observer the object that gets notified when the content backing the cursor changes.
     * @see #unregisterContentObserver(ContentObserver)
     */
    public void registerContentObserver(ContentObserver observer) {
        // Observers are only stored and removed here; this class never notifies them.
        contentObservers.add(observer);
    }

    /**
     * Unregister an observer that has previously been registered with this cursor via registerContentObserver.
     *
     * @param observer the object to unregister.
     */
    public void unregisterContentObserver(ContentObserver observer) {
        contentObservers.remove(observer);
    }

    /**
     * Register an observer to listen for changes in the dataset.
     *
     * @param observer the observer.
     */
    public void registerDataSetObserver(DataSetObserver observer) {
        dataSetObservers.add(observer);
    }

    /**
     * Unregister the observer if it's previously been registered.
     *
     * @param observer the observer.
     */
    public void unregisterDataSetObserver(DataSetObserver observer) {
        dataSetObservers.remove(observer);
    }

    /**
     * Does nothing; change notifications are not supported.
     */
    public void setNotificationUri(ContentResolver cr, Uri uri) {
    }

    /**
     * Change notifications are not supported.
     *
     * @return always null.
     */
    public Uri getNotificationUri() {
        return null;
    }

    /**
     * Should return true if onMove(int, int) should be called for all changes, including to the same position (newPosition == oldPosition).
     *
     * @return true if onMove() should be generated for all requests to seek the cursor.
     */
    public boolean getWantsAllOnMoveCalls() {
        return false;
    }

    /**
     * Returns a bundle of extra values. This cursor provides none.
     *
     * @return always null.
     */
    public Bundle getExtras() {
        return null;
    }

    /**
     * Does nothing; this cursor provides no extras.
     */
    public void setExtras(Bundle extras) {
    }

    /**
     * This is an out-of-band way for the the user of a cursor to communicate with the cursor. Not supported by this cursor.
     *
     * @param extras the request bundle, ignored.
     * @return always null.
     */
    public Bundle respond(Bundle extras) {
        return null;
    }
}
