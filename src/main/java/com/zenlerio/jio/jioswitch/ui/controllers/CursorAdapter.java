/*
 * Feeds a RecyclerView from a database Cursor: the item count, ids and view types come from the
 * cursor's rows, and onBindViewHolder moves the cursor to each position before handing it to the
 * subclass's bindViewHolder. A DataSetObserver registered on the current cursor sets dataValid and
 * triggers a full refresh whenever the cursor reports a change or invalidation, and swapCursor
 * moves that observer from the old cursor to the new one.
 */
package com.zenlerio.jio.jioswitch.ui.controllers;

import android.content.Context;
import android.database.Cursor;
import android.database.DataSetObserver;

import androidx.recyclerview.widget.RecyclerView;

/**
 * Adapter backed by a Cursor. Rows need an "_id" column, and getItemViewType also reads a "type" column.
 */
public abstract class CursorAdapter<VH extends RecyclerView.ViewHolder> extends RecyclerView.Adapter<VH> {
    private Cursor cursor;
    /**
     * False when there is no cursor or the cursor reported invalidation; while it is false the
     * adapter reports zero items.
     */
    private boolean dataValid;
    private int idColumn;
    private DataSetObserver observer;

    /**
     * Lets the cursor itself mark the data valid or invalid, then calls notifyDataSetChanged().
     */
    private class CursorObserver extends DataSetObserver {
        private CursorObserver() {
        }

        @Override
        public void onChanged() {
            super.onChanged();
            CursorAdapter.this.dataValid = true;
            CursorAdapter.this.notifyDataSetChanged();
        }

        @Override
        public void onInvalidated() {
            super.onInvalidated();
            CursorAdapter.this.dataValid = false;
            CursorAdapter.this.notifyDataSetChanged();
        }
    }

    public abstract void bindViewHolder(VH vh, Cursor cursor);

    public CursorAdapter(Context context, Cursor c) {
        this.cursor = c;
        boolean z = this.cursor != null;
        this.dataValid = z;
        // getColumnIndex returns -1 for a missing _id column here, unlike the
        // getColumnIndexOrThrow used in swapCursor.
        this.idColumn = this.dataValid ? this.cursor.getColumnIndex("_id") : -1;
        this.observer = new CursorObserver();
        if (this.cursor != null) {
            this.cursor.registerDataSetObserver(this.observer);
        }
    }

    @Override
    public int getItemViewType(int position) {
        int returnType = 0;
        // Returns 1 for info rows, 2 for transfer rows, and 0 for any other type or when the
        // cursor cannot reach the position.
        if (this.dataValid && this.cursor != null && this.cursor.moveToPosition(position)) {
            String type = this.cursor.getString(this.cursor.getColumnIndex("type"));
            if (type.equals("info")) {
                returnType = 1;
            } else if (type.equals("transfer")) {
                returnType = 2;
            }
        }
        return returnType;
    }

    @Override
    public int getItemCount() {
        if (!this.dataValid || this.cursor == null) {
            return 0;
        }
        return this.cursor.getCount();
    }

    @Override
    public long getItemId(int position) {
        if (this.dataValid && this.cursor != null && this.cursor.moveToPosition(position)) {
            return this.cursor.getLong(this.idColumn);
        }
        // 0 is also returned as the id when the data is invalid or the position is out of range.
        return 0;
    }

    @Override
    public void onBindViewHolder(VH holder, int position) {
        if (this.dataValid) {
            if (this.cursor.moveToPosition(position)) {
                bindViewHolder(holder, this.cursor);
                return;
            }
            throw new IllegalStateException("couldn't move cursor to position " + position);
        }
        throw new IllegalStateException("this should only be called when the cursor is valid");
    }

    /**
     * The second argument becomes swapCursor's notify flag. The old cursor is closed in every case
     * except when the same cursor is passed again, because swapCursor then returns null.
     */
    public void changeCursor(Cursor cursor, boolean closeCurrent) {
        Cursor old = swapCursor(cursor, closeCurrent);
        if (old != null) {
            old.close();
        }
    }

    /**
     * Returns the previous cursor without closing it, so the caller decides what to do with it, or
     * null if newCursor is already the current one.
     */
    public Cursor swapCursor(Cursor newCursor, boolean notify) {
        if (newCursor == this.cursor) {
            return null;
        }
        Cursor oldCursor = this.cursor;
        if (!(oldCursor == null || this.observer == null)) {
            oldCursor.unregisterDataSetObserver(this.observer);
        }
        this.cursor = newCursor;
        if (this.cursor != null) {
            if (this.observer != null) {
                this.cursor.registerDataSetObserver(this.observer);
            }
            // Throws IllegalArgumentException if the new cursor has no _id column.
            this.idColumn = newCursor.getColumnIndexOrThrow("_id");
            this.dataValid = true;
            if (notify) {
                notifyDataSetChanged();
            }
        } else {
            this.idColumn = -1;
            this.dataValid = false;
            if (notify) {
                notifyDataSetChanged();
            }
        }
        return oldCursor;
    }
}
