package com.fenlefen.kps.rest;

import com.fenlefen.circuit.session.Session;
import com.fenlefen.circuit.session.SessionManager;
import com.fenlefen.kps.Transaction;
import com.fenlefen.trace.Trace;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * Handles batch retrieval of KPS data via a Cursor.
 * 
 * Cursors are stored (JVM local) in SessionManager, and allow multiple records to be read from an iterator response batch-by-batch.
 * When the iterator is exhausted, the cursor is closed and resources released.
 * 
 */
public class Cursors {
	
	private static final String CURSOR = "cursor"; 
	
	/**
	 * Upper limit for rows returned by one next() call.
	 */
	private static final int MAX_BATCH_SIZE = 1000; 
	
	/**
	 * 1000 * 60 * 10 = 600000 ms, which is 10 minutes. Each next() pushes the expiry forward by
	 * this amount.
	 */
	private static final int CURSOR_LIFETIME_MILLISECONDS = (int) 1000 * 60 * 10; // expire cursors after 10 minutes



	static Cursor newCursor(Transaction transaction, int batchSize, Map<String, List<String>> filters)
	{
		// Out-of-range sizes are replaced with the maximum rather than rejected. For example, 0,
		// -5 and 5000 all become 1000.
		if (batchSize < 1 || batchSize > MAX_BATCH_SIZE) {
			if (Trace.isDebugEnabled())
			{
				Trace.debug("KPS Cursor: invalid batch size (" + batchSize +
						") - setting to max size (" + MAX_BATCH_SIZE + ")");
			}
			batchSize = MAX_BATCH_SIZE;
		}
		Cursor cursor = new Cursor(transaction, batchSize, filters);
		//create a KPS cursor session and store the KPS Cursor as an attrribute in the session (needed so we can close the
		//cursor at the earliest opportunity rather than waiting for the session to expire)
		Session session = new KpsCursorSession(System.currentTimeMillis() + CURSOR_LIFETIME_MILLISECONDS);
		session.putValue(CURSOR, cursor);

		// The session is keyed by the cursor UUID, which is the id clients send back to getCursor.
		SessionManager.getInstance().put(cursor.getUuid(), session);
		return cursor;
	}


	/**
	 * Returns null when the id is unknown or its session has been removed.
	 */
	static Cursor getCursor(String cursorId) {
		Session session = SessionManager.getInstance().get(cursorId);
		if (session != null) {
			return (Cursor)session.getAttribute(CURSOR);
		} else {
			return null;
		}
	}


	/**
	 * Returns an empty response
	 * @param cursorId
	 * @return
	 */
	static Map<String, Object> getEmptyResponse(String cursorId)
	{
		Map<String, Object> result = new HashMap<String, Object>();
		result.put("cursorId", cursorId);
		result.put("results", new ArrayList<Map<String, Object>>(0));
		return result;
	}


	/**
	 * A cursor owns its transaction. It is open until the iterator is exhausted, close() is
	 * called, or its session expires.
	 */
	static class Cursor {

		private enum CursorState { 
			OPEN,
			CLOSED
		}

		private final String uuid = UUID.randomUUID().toString();
		private final Transaction iteratorTxn;
		private final Iterator<Map<String, Object>> iterator;
		private final int batchSize;
		private final Map<String, List<String>> filters;

		private CursorState state = CursorState.OPEN;


		private Cursor(Transaction transaction, int batchSize, Map<String, List<String>> filters) {
			this.iteratorTxn = transaction;
			this.iterator = iteratorTxn.iterator();
			this.batchSize = batchSize;
			this.filters = processFilters(filters);
			if (Trace.isDebugEnabled())
			{
				Trace.debug(new StringBuilder("KPS Cursor, creating: ").append(toString()).toString());
			}
		}

		/**
		 * processes filters, returns a map of the filter entries which contain valid entries,
		 * all values are converted to lowercase so that filtering is case-insensitive
		 * 
		 * @param receivedFilters
		 * @return
		 */
		private Map<String, List<String>> processFilters(Map<String, List<String>> receivedFilters)
		{
			// Null becomes an empty map. Empty property names and empty or null values are
			// dropped, and a property left with no values is removed, so it does not filter.
			// Values are lowercased; property names keep their case.
			if (receivedFilters == null) {
				return new HashMap<String, List<String>>(); //empty map, is never null
			} else if (receivedFilters.isEmpty()) {
				return receivedFilters;
			} else {
				Map<String, List<String>> filters = new HashMap<String, List<String>>();
				for (String propName : receivedFilters.keySet()) {
					if (propName != null && propName.length() > 0) {
						List<String> receivedFilterValues = receivedFilters.get(propName);
						if (receivedFilterValues != null) {
							List<String> filterValues = new ArrayList<String>();
							for (String value : receivedFilterValues) {
								if (value != null && value.length() > 0) {
									filterValues.add(value.toLowerCase());
								}
							}
							if (!filterValues.isEmpty()) {
								filters.put(propName, filterValues);
							}
						}
					}
				}
				return filters;
			}
		}

		/**
		 * Gets the next sequence of results from the iterator.
		 * 
		 * @return Map
		 * 		A map containing the cursor uuid i.e. : {"cursorId":"[uuid]"} and 
		 * 		the results from the next sequence : {"results":[]} (may be an empty list if there are no more results 
		 * 		or if the result list is empty after filtering is applied).
		 */
		synchronized Map<String, Object> next() {
			Map<String, Object> result = new HashMap<String, Object>();
			List<Map<String, Object>> rows = new ArrayList<Map<String, Object>>();
			result.put("cursorId", uuid);
			result.put("results", rows);
			if (Trace.isDebugEnabled())
			{
				Trace.debug("KPS Cursor, id=" + uuid + ": retrieving next " + batchSize + " results");
			}
			//only retrieve the next batch of results if the cursor has not been closed (i.e. if the underlying iterator
			//may still have some records to retrieve)
			if (state == CursorState.OPEN) {
				while (rows.size() < batchSize) {
					//check that there is a next iterator item (close the cursor if there is not)
					if (iterator.hasNext()) {
						Map<String, Object> row = iterator.next();
						if (matchesFilter(row)) {
							rows.add(row);
						}
					} else {
						close();
						break;
					}
				}
				if (Trace.isDebugEnabled())
				{
					Trace.debug("KPS Cursor, id=" + uuid + ": returning " + rows.size() + " results");
				}
			} else {
				if (Trace.isDebugEnabled())
				{
					Trace.debug("KPS Cursor, id=" + uuid + ": cursor closed, returning no results");
				}
			}
			// The expiry is refreshed even when the cursor is closed.
			updateExpiryTime();
			return result;
		}//end next

		/**
		 * Updates the cursor expiry time
		 */
		private void updateExpiryTime() {
			Session session = SessionManager.getInstance().get(uuid);
			if (session != null) {
				session.setExpiryTime(System.currentTimeMillis() + CURSOR_LIFETIME_MILLISECONDS);
			}
		}

		/**
		 * Checks whether the properties in the <code>row</code> match the <code>filters</code>
		 * 
		 * @param row
		 * 		The row being processed
		 * @return boolean
		 * 		true if the row matches the filter in the cursor, otherwise false
		 */
		private boolean matchesFilter(Map<String, Object> row)
		{
			if (row == null) {
				return false;
			} else if (!filters.isEmpty()) {
				boolean match;
				for (String propName : filters.keySet()) {
					match = false;
					Object propValue = row.get(propName);
					if (propValue != null) {
						String propValueStr = propValue.toString().toLowerCase();
						for (String filterValue : filters.get(propName)) {
							if (propValueStr.contains(filterValue)) {
								match = true;
								break;
							}
						}
					}
					if (!match) {
						return false;
					}
				}
			}
			return true;
		}

		/**
		 * Closes the cursor. This involves closing the database transaction associated with the cursor
		 */
		synchronized void close() {
			if (state == CursorState.OPEN) {
				if (Trace.isDebugEnabled())
				{
					Trace.debug("KPS Cursor, id=" + uuid + ": closing");
				}
				if (this.iteratorTxn != null) {
					this.iteratorTxn.close();
				}
				state = CursorState.CLOSED;
			} else {
				if (Trace.isDebugEnabled())
				{
					Trace.debug("KPS Cursor, id=" + uuid + ": closing - already closed");
				}
			}
		}//end close

		boolean isClosed()
		{
			return state == CursorState.CLOSED;
		}

		String getUuid() {
			return uuid;
		}

		int getBatchSize() {
			return batchSize;
		}

		Map<String, List<String>> getFilters() {
			return filters;
		}

		@Override
		public String toString() {
			return new StringBuilder("Cursor{")
			.append("uuid=").append(uuid)
			.append(", batchSize=").append(batchSize)
			.append(", filters=").append(filters)
			.append("}").toString();
		}
	}//end class Cursor


	/**
	 * A KPS cursor session
	 * 
	 * The purpose of this Session subclass is to ensure that sessions are closed as soon as they are detected as expired,
	 * this closes the KPS cursor and releases any resources associated with the cursor (e.g. JDBC connections)
	 */
	private static class KpsCursorSession extends Session
	{
		private static final long serialVersionUID = 1L;

		public KpsCursorSession(long expiryTime)
		{
			super(expiryTime);
		}

		@Override
		public boolean hasExpired()
		{
			boolean expired = super.hasExpired();
			if (expired) {
				Cursor cursor = (Cursor)getAttribute(CURSOR);
				if (cursor != null) {
					cursor.close();
				}
			}
			return expired;
		}
	}//end KpsCursorSession
}
