/*
 * Base class for one sub-service's share of the provider. The provider first calls addUris to
 * claim match codes, then open, registerHelpers, getMethodNames and getBatchCodes. Each public
 * operation resolves a database from the helper it is given and passes it, with the match code, to
 * an abstract hook. query opens the database read-only and every other operation opens it
 * writable. The defaults offer no call methods, batch codes, bulk insert or files.
 */
package com.ksyun.family.provider;

import android.content.ContentProvider;
import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.content.ContentValues;
import android.content.OperationApplicationException;
import android.content.UriMatcher;
import android.content.res.AssetFileDescriptor;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;
import android.util.SparseArray;

import java.io.FileNotFoundException;
import java.util.ArrayList;

public abstract class UriHandler {
	/**
	 * Batch operations in applyOperations are applied against this provider; nothing in this class
	 * assigns it.
	 */
	protected ContentProvider provider;

	/**
	 * Must add its URIs with codes starting at firstCode and return how many it added. The
	 * provider maps firstCode through firstCode+n-1 to this handler.
	 */
	protected abstract int addUris(UriMatcher um, int firstCode);

	/**
	 * Hook to pick a helper for a code or URI; the default returns the registered helper, which is
	 * null for codes nobody registered.
	 */
	protected SQLiteOpenHelper getHelper(SQLiteOpenHelper helper, int code, Uri url) {
		return helper;
	}

	protected void open() {

	}

	protected void close() {

	}

	/**
	 * Puts this handler's helpers into the shared register under its match codes; the provider
	 * closes them in shutdown.
	 */
	protected abstract void registerHelpers(SparseArray<SQLiteOpenHelper> helperRegister);

	protected SQLiteDatabase getDatabase(SQLiteOpenHelper helper, boolean readOnly) {
		// A null helper yields a null database that is still passed on, so hooks for helper-less
		// codes must accept null.
		if (helper == null) {
			return null;
		}
		return readOnly ? helper.getReadableDatabase()
				: helper.getWritableDatabase();
	}

	protected String[] getMethodNames() {
		return null;
	}

	protected int[] getBatchCodes() {
		return null;
	}

	/**
	 * Returning false sends bulkInsert for this code to the framework's row-by-row default.
	 */
	protected boolean supportsBulkInsert(int code) {
		return false;
	}

	public Uri insert(SQLiteOpenHelper helper, int code, Uri url, ContentValues values) {
		SQLiteDatabase db = getDatabase(helper, false);
		return insertRecord(db, code, url, values);
	}

	protected abstract Uri insertRecord(SQLiteDatabase db, int code, Uri url, ContentValues values);

	public Bundle call(String method, String arg, Bundle extras) {
		return null;
	}

	public abstract String getType(Uri url, int match);

	/**
	 * Writes into the provider's shared results array starting at offset, so each run fills its
	 * own slots.
	 */
	public void applyBatch(SQLiteOpenHelper helper, ArrayList<ContentProviderOperation> operations,
	                       ContentProviderResult[] results, int offset)
			throws OperationApplicationException {
		SQLiteDatabase db = getDatabase(helper, false);
		applyOperations(db, operations, results, offset);
	}

	protected ContentProviderResult[] applyOperations(SQLiteDatabase db,
	                                                  ArrayList<ContentProviderOperation> operations,
	                                                  ContentProviderResult[] results, int offset)
			throws OperationApplicationException {
		final int numOperations = operations.size();
		// Called without a results array, it allocates one sized to the operations and starts at
		// 0.
		if (results == null) {
			results = new ContentProviderResult[numOperations];
			offset = 0;
		}
		for (int i = 0; i < numOperations; i++) {
			// The index i+offset lets back-references reach results produced by earlier runs in
			// the same batch.
			results[i + offset] = operations.get(i).apply(provider, results, i + offset);
		}
		return results;
	}

	public Cursor query(SQLiteOpenHelper helper, int code, Uri url, String[] projection,
	                    String selection, String[] selectionArgs, String sortOrder) {
		SQLiteDatabase db = getDatabase(helper, true);
		return queryRecords(db, code, url, projection, selection, selectionArgs, sortOrder);
	}

	protected abstract Cursor queryRecords(SQLiteDatabase db, int code, Uri url, String[] projection,
	                                       String selection, String[] selectionArgs, String sortOrder);

	public ParcelFileDescriptor openFile(int code, Uri uri, String mode)
			throws FileNotFoundException {
		throw new FileNotFoundException("No files supported by provider at " + uri);
	}

	public AssetFileDescriptor openAssetFile(int code, Uri uri, String mode)
			throws FileNotFoundException {
		ParcelFileDescriptor fd = openFile(code, uri, mode);
		// Wraps the whole descriptor starting at 0 with unknown length; a null descriptor gives
		// null.
		return fd != null ? new AssetFileDescriptor(fd, 0, AssetFileDescriptor.UNKNOWN_LENGTH) : null;
	}

	public int delete(SQLiteOpenHelper helper, int code, Uri url, String where, String[] whereArgs) {
		SQLiteDatabase db = getDatabase(helper, false);
		return deleteRecords(db, code, url, where, whereArgs);
	}

	public int bulkInsert(SQLiteOpenHelper helper, int code, Uri url, ContentValues[] values) {
		SQLiteDatabase db = getDatabase(helper, false);
		return bulkInsertRecords(db, code, url, values);
	}

	public int update(SQLiteOpenHelper helper, int code, Uri url, ContentValues values,
			String where, String[] whereArgs) {
		SQLiteDatabase db = getDatabase(helper, false);
		return updateRecords(db, code, url, values, where, whereArgs);
	}

	protected abstract int updateRecords(SQLiteDatabase db, int code, Uri url, ContentValues values,
	                                     String where, String[] whereArgs);

	protected abstract int deleteRecords(SQLiteDatabase db, int code, Uri url, String where, String[] whereArgs);

	/**
	 * Reached only when supportsBulkInsert returns true for a code but this method is not
	 * overridden.
	 */
	protected int bulkInsertRecords(SQLiteDatabase db, int code, Uri url,
			ContentValues[] values) {
		throw new UnsupportedOperationException(getClass().getSimpleName() + " not support bulkInsert");
	}
}
