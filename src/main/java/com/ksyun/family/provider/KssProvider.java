/*
 * A single content provider that routes each request to a UriHandler supplied by KscService's
 * sub-services. onCreate loads and opens the handlers once and reserves match code 0 for the
 * "call" path. It gives each handler a contiguous block of codes from 1 upward, then gathers the
 * handlers' helpers, call method names and batch codes. Each CRUD method matches the URI to a
 * code, finds the owning handler, lets it choose a helper and delegates. applyBatch groups
 * consecutive operations per handler and helper, and shutdown closes handlers and helpers.
 */
package com.ksyun.family.provider;

import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.content.ContentValues;
import android.content.OperationApplicationException;
import android.content.UriMatcher;
import android.content.res.AssetFileDescriptor;
import android.database.Cursor;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;
import android.os.Bundle;
import android.util.SparseArray;

import com.ksyun.family.service.KscService;

import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;

public class KssProvider extends BaseContentProvider {
	/**
	 * Match code to the handler that registered it; filled while onCreate builds the matcher.
	 */
	private SparseArray<UriHandler> handlersByCode;
	/**
	 * Call method name to handler; if two handlers declare the same name, the one registered later
	 * wins.
	 */
	private HashMap<String, UriHandler> handlersByMethod;
	/**
	 * Only its size is consulted, to decide whether applyBatch uses grouped dispatch at all.
	 */
	private SparseArray<UriHandler> batchHandlers;
	/**
	 * Helpers keyed by match code, as registered by the handlers; a handler's getHelper may still
	 * substitute another.
	 */
	private SparseArray<SQLiteOpenHelper> helpers;

	protected UriMatcher uriMatcher;

	private UriHandler[] loadHandlers(String authority) {
		ArrayList<UriHandler> handlers = new ArrayList<UriHandler>();
		// The names go into a HashSet so a duplicated service name yields its handlers once; the
		// set's iteration order, not the list order, decides the handler order and so the code
		// blocks.
		HashSet<String> servicesNames = new HashSet<String>(KscService.loadSubServiceNames(getContext()));
		for (String serviceName : servicesNames) {
			Collection<UriHandler> col = KscService.createSubServiceProvider(serviceName,
					this, authority);
			if (col != null) {
				handlers.addAll(col);
			}
		}
		return handlers.toArray(new UriHandler[handlers.size()]);
	}

	private UriHandler[] allHandlers;

	private UriHandler[] initHandlers(String authority) {
		// Handlers are loaded and opened only on the first call; shutdown nulls the array, so a
		// later call loads a fresh set.
		if (allHandlers == null) {
			allHandlers = loadHandlers(authority);
			for (UriHandler uh : allHandlers) {
				uh.open();
			}
		}
		return allHandlers;
	}

	@Override
	public Uri doInsert(Uri url, ContentValues values) {
		final int match = uriMatcher.match(url);
		UriHandler handler = handlersByCode.get(match);
		if (handler == null) {
			throw new IllegalArgumentException("Unknown URI: " + url + " from ("
					+ getContext().getPackageName() + ":KssProvider)");
		}
		return handler.insert(handler.getHelper(helpers.get(match), match, url),
				match, url, values);
	}

	@Override
	protected boolean isCallUri(Uri uri) {
		// Code 0 is registered for authority/call in onCreate, so an insert on that URI is turned
		// into call() and routed by method name.
		return uriMatcher.match(uri) == 0;
	}

	@Override
	public ContentProviderResult[] applyBatch(ArrayList<ContentProviderOperation> operations)
			throws OperationApplicationException {
		// With no batch codes registered, the framework's default applyBatch applies each
		// operation on its own.
		if (batchHandlers.size() <= 0) {
			return super.applyBatch(operations);
		}
		final int numOperations = operations.size();
		final ContentProviderResult[] results = new ContentProviderResult[numOperations];
		ArrayList<ContentProviderOperation> subOp
				= new ArrayList<ContentProviderOperation>(numOperations);
		UriHandler oldH = null;
		SQLiteOpenHelper oldHelper = null;
		int resultOffset = 0;
		// Consecutive operations with the same handler and helper form one run. For handlers
		// h1,h1,h2,h1, the runs [0,1], [2] and [3] are applied at offsets 0, 2 and 3. Non-adjacent
		// operations for one handler are never merged.
		for (int i = 0; i < numOperations; i++) {
			ContentProviderOperation operation = operations.get(i);
			final Uri uri = operation.getUri();
			final int match = uriMatcher.match(uri);
			UriHandler handler = handlersByCode.get(match);
			SQLiteOpenHelper helper = handler.getHelper(helpers.get(match), match, uri);
			// On the first iteration oldH is null, so the else branch starts the first run without
			// flushing anything.
			if (oldH == handler && oldHelper == helper) {
				subOp.add(operation);
			} else {
				if (!subOp.isEmpty()) {
					oldH.applyBatch(oldHelper, subOp, results, resultOffset);
					resultOffset += subOp.size();
					subOp.clear();
				}
				oldH = handler;
				oldHelper = helper;
				subOp.add(operation);
			}
		}
		// Flushes the final run, which the loop only collects.
		if (!subOp.isEmpty()) {
			oldH.applyBatch(oldHelper, subOp, results, resultOffset);
		}
		return results;
	}

	@Override
	public int bulkInsert(Uri uri, ContentValues[] values) {
		final int match = uriMatcher.match(uri);
		UriHandler handler = handlersByCode.get(match);
		if (handler == null) {
			throw new IllegalArgumentException("Unknown URI: " + uri + " from ("
					+ getContext().getPackageName() + ":KssProvider)");
		}
		// Handlers that do not opt in fall back to ContentProvider.bulkInsert, which inserts the
		// rows one by one through insert.
		if (!handler.supportsBulkInsert(match)) {
			return super.bulkInsert(uri, values);
		}
		return handler.bulkInsert(handler.getHelper(helpers.get(match), match, uri),
				match, uri, values);
	}

	@Override
	public Bundle call(String method, String arg, Bundle extras) {
		// Reached directly or through an insert on the call URI; an unregistered method name
		// throws.
		UriHandler handler = handlersByMethod.get(method);
		if (handler == null) {
			throw new IllegalArgumentException("Unknown method: " + method);
		}
		return handler.call(method, arg, extras);
	}

	@Override
	public int delete(Uri url, String where, String[] whereArgs) {
		final int match = uriMatcher.match(url);
		UriHandler handler = handlersByCode.get(match);
		if (handler == null) {
			throw new IllegalArgumentException("Unknown URI: " + url + " from ("
					+ getContext().getPackageName() + ":KssProvider)");
		}
		return handler.delete(handler.getHelper(helpers.get(match), match, url),
				match, url, where, whereArgs);
	}

	@Override
	protected void finalize() throws Throwable {
		shutdown();
		super.finalize();
	}

	@Override
	public String getType(Uri url) {
		final int match = uriMatcher.match(url);
		UriHandler handler = handlersByCode.get(match);
		if (handler == null) {
			throw new IllegalArgumentException("Unknown URI: " + url + " from ("
					+ getContext().getPackageName() + ":KssProvider)");
		}
		return handler.getType(url, match);
	}

	@Override
	public boolean onCreate() {
		handlersByCode = new SparseArray<UriHandler>();
		batchHandlers = new SparseArray<UriHandler>();
		helpers = new SparseArray<SQLiteOpenHelper>();
		handlersByMethod = new HashMap<String, UriHandler>();
		// Relies on attachInfo having stored the authority before the framework calls onCreate.
		final String authority = getAuthority();
		UriHandler[] allHandlers = initHandlers(authority);
		// The matcher and the code-to-handler map are built only when no matcher exists yet.
		if (uriMatcher == null) {
			uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
			uriMatcher.addURI(authority, "call", 0);
			// addUris returns how many codes it claimed starting at lastCode. If the first handler
			// returns 3, codes 1 to 3 map to it and the next handler starts at 4. A count of 0 or
			// less maps nothing and leaves lastCode unchanged.
			int lastCode = 1;
			for (UriHandler handler : allHandlers) {
				int code = handler.addUris(uriMatcher, lastCode);
				if (code > 0) {
					int endCode = lastCode + code;
					while (lastCode < endCode) {
						handlersByCode.put(lastCode, handler);
						lastCode++;
					}
				}
			}
		}
		// Runs on every onCreate, registering helpers, method names and batch codes from all
		// loaded handlers.
		for (UriHandler handler : allHandlers) {
			handler.registerHelpers(helpers);
			String[] methodNames = handler.getMethodNames();
			if (methodNames != null) {
				for (String name : methodNames) {
					handlersByMethod.put(name, handler);
				}
			}
			int[] codes = handler.getBatchCodes();
			if (codes != null) {
				for (int code : codes) {
					batchHandlers.put(code, handler);
				}
			}
		}
		return true;
	}

	@Override
	public AssetFileDescriptor openAssetFile(Uri uri, String mode) throws FileNotFoundException {
		final int match = uriMatcher.match(uri);
		UriHandler handler = handlersByCode.get(match);
		// UriHandler's default openFile throws FileNotFoundException, so only handlers that
		// override it serve files.
		return handler.openAssetFile(match, uri, mode);
	}

	@Override
	public Cursor query(Uri url, String[] projection, String selection,
	                    String[] selectionArgs, String sortOrder) {
		final int match = uriMatcher.match(url);
		UriHandler handler = handlersByCode.get(match);
		if (handler == null) {
			throw new IllegalArgumentException("Unknown URI: " + url + " from ("
					+ getContext().getPackageName() + ":KssProvider)");
		}
		return handler.query(handler.getHelper(helpers.get(match), match, url),
				match, url, projection, selection, selectionArgs, sortOrder);
	}

	@Override
	public void shutdown() {
		// Handlers are closed before the helpers they may use. Each collection is nulled
		// afterwards, so a second call does nothing, while uriMatcher and handlersByCode are kept.
		if (allHandlers != null) {
			for (UriHandler uh : allHandlers) {
				uh.close();
			}
			allHandlers = null;
		}
		if (helpers != null) {
			int size = helpers.size();
			for (int i = 0; i < size; i++) {
				helpers.valueAt(i).close();
			}
			helpers.clear();
			helpers = null;
		}
		if (handlersByMethod != null) {
			handlersByMethod.clear();
			handlersByMethod = null;
		}
	}

	@Override
	public int update(Uri url, ContentValues values, String where,
	                  String[] whereArgs) {
		final int match = uriMatcher.match(url);
		UriHandler handler = handlersByCode.get(match);
		if (handler == null) {
			throw new IllegalArgumentException("Unknown URI: " + url + " from ("
					+ getContext().getPackageName() + ":KssProvider)");
		}
		return handler.update(handler.getHelper(helpers.get(match), match, url),
				match, url, values, where, whereArgs);
	}
}
