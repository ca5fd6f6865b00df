package com.radiusnetworks.statuskit.db;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.DatabaseUtils;

import java.io.Closeable;
import java.util.ConcurrentModificationException;
import java.util.Iterator;
import java.util.NoSuchElementException;

/**
 * <p>
 * An implementation of {@link Iterator} that is fed by the results of a {@link Cursor}.
 * </p>
 * <p>
 * As with most {@link Iterator} implementations, this class is not thread-safe. This implementation
 * checks for concurrent modifications of the {@link Cursor}. If the position of the {@link Cursor}
 * changes, callers should expect a {@link ConcurrentModificationException} to be raised.
 * </p>
 */
public abstract class CursorIterator<E> implements Closeable, Iterator<E> {

    private Cursor cursor;
    /**
     * The row count is taken once here. For an empty cursor it is -1, so hasNext is false from the
     * start.
     */
    private final int lastIndex;
    private int position;

    public CursorIterator(Cursor cursor) {
        if (cursor == null) {
            throw new NullPointerException("Cursor must not be null");
        }
        if (cursor.isClosed()) {
            throw new IllegalArgumentException("Cursor must be open");
        }
        this.cursor = cursor;
        this.lastIndex = this.cursor.getCount() - 1;
        this.position = -1;
        // Starts before the first row so the tracked position equals cursor.getPosition().
        // isCursorModified relies on the two staying equal.
        this.cursor.moveToPosition(this.position);
    }

    /**
     * {@inheritDoc}
     * <p>
     * Use this method to release the underlying {@link Cursor} after use.
     * </p>
     */
    @Override
    public final void close() {
        // Closing is idempotent. Afterwards hasNext and next throw IllegalStateException.
        if (cursor == null) {
            return;
        }
        if (!cursor.isClosed()) {
            cursor.close();
        }
        cursor = null;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public final boolean hasNext() {
        // Checked first because isCursorModified dereferences the cursor.
        if (cursor == null)
            throw new IllegalStateException("Calling hasNext() on a closed iterator.");
        if (isCursorModified())
            throw new ConcurrentModificationException();
        return position < lastIndex;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public E next() {
        if (cursor == null)
            throw new IllegalStateException("Calling next() on a closed iterator.");
        if (isCursorModified())
            throw new ConcurrentModificationException();
        // A failed move leaves the cursor past the last row. Copying its position keeps the two in
        // step, so later calls report no element instead of a concurrent modification.
        if (!cursor.moveToNext()) {
            position = cursor.getPosition();
            throw new NoSuchElementException();
        }
        // Increment the position first
        position++;
        // valueOf receives a fresh ContentValues copy of the row, so it can keep it after the
        // cursor moves.
        return valueOf(currentRow());
    }

    /**
     * {@inheritDoc}
     * <p>
     * Remove is not supported.
     * </p>
     */
    @Override
    public final void remove() {
        throw new UnsupportedOperationException("remove() not supported by CursorIterators");
    }

    protected final ContentValues currentRow() {
        final ContentValues data = new ContentValues();
        DatabaseUtils.cursorRowToContentValues(cursor, data);
        return data;
    }

    protected final boolean isCursorModified() {
        return cursor.isClosed() || position != cursor.getPosition();
    }

    protected abstract E valueOf(ContentValues row);

}
