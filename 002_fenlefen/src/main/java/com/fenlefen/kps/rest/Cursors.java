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
import java.util.concurrent.ConcurrentHashMap;

/**
 * Manages REST-based cursors over store transactions, creating,
 * retrieving and closing cursors as necessary.
 */
public class Cursors{

  // KPS request parameters
  private static final String CURSOR = "cursor";

  // KPS Cursor max size
  private static final int MAX_BATCH_SIZE = 1000;

  // Cursor Timeout
  private static final int CURSOR_LIFETIME_MILLISECONDS = 10 * 60 * 1000;

  // Store of active cursors
  private static Map<String, Cursor> cursors = new ConcurrentHashMap<String, Cursor>();

  /**
   * Create a new Cursor and store it in the cursor list
   * @param transaction the backing iterator of the cursor
   * @param batchSize the max size of batches to send to RestStore client
   * @param filters optional batch filters - with map key being the property name
   * and list of values of the property being allowed
   * @return the newly created Cursor
   */
  static Cursor newCursor(
          Transaction transaction,
          int batchSize,
          Map<String, List<String>> filters) {

    // Set batch size
    if (batchSize < 1 || batchSize > MAX_BATCH_SIZE) {
      // Any value outside 1..1000 becomes 1000, not the nearest bound; both 0 and 5000 give 1000.
      if (Trace.isDebugEnabled())
        Trace.debug("KPS Cursor: invalid batch size (" + batchSize + ") - setting to max size ("+ MAX_BATCH_SIZE +")");
      batchSize = MAX_BATCH_SIZE;
    }

    // Create cursor and store it
    Cursor cursor = new Cursor(transaction, batchSize, filters);
    // The session expires 600,000 ms (10 minutes) after creation; each next() pushes expiry out by
    // the same amount.
    Session session = new KpsCursorSession(System.currentTimeMillis() + CURSOR_LIFETIME_MILLISECONDS);
    session.putValue(CURSOR, cursor.getUuid());
    // The cursor is registered before its session. The session treats a cursor missing from the
    // map as expired, so the reverse order could expire it at once.
    cursors.put(cursor.getUuid(), cursor);
    SessionManager.getInstance().put(cursor.getUuid(), session);
    return cursor;
  }

  /**
   * Retrieve a Cursor from the cursor list
   * @param cursorId the UUID assigned to the Cursor
   * @return the Cursor
   */
  static Cursor getCursor(String cursorId) {
    // Returns null for unknown, closed or timed-out cursors.
    return cursors.get(cursorId);
  }

  /**
   * Closes the cursor (if it exists).
   * The Cursor close() method is invoked and the Cursor is removed from
   * the cursor list.
   *
   * @param cursorId the UUID assigned to the Cursor
   */
  static void closeCursor(String cursorId) {
    // Cursor.close() removes the cursor from the map itself; an unknown id is a no-op.
    Cursor cursor = cursors.get(cursorId);
    if (cursor != null)
      cursor.close();
  }

  /**
   * Get a "no-results" response for the case where the client has supplied
   * a cursorId but the Cursor has been timed out. This response should be
   * returned to the client to mean that no more results exist for the Cursor.
   *
   * @param cursorId the cursorId submitted by the client
   * @return the empty response map
   */
  static Map<String, Object> getEmptyResponse(String cursorId) {
    // Same shape as Cursor.next(), so clients treat a timed-out cursor like an exhausted one.
    Map<String, Object> result = new HashMap<String, Object>();
    result.put("cursorId", cursorId);
    result.put("results", new ArrayList<Map<String, Object>>(0));
    return result;
  }

  ///////////////////// Non-static Cursor class /////////////////////
  static class Cursor{

    // Constants
    private enum CursorState {OPEN, CLOSED}

    // Instance fields
    private final String uuid;
    /**
     * The cursor owns this transaction and closes it once, when iteration ends or the cursor is
     * closed.
     */
    private final Transaction iteratorTxn;
    private final Iterator<Map<String, Object>> iterator;
    private final int batchSize;
    private final Map<String, List<String>> filters;

    private CursorState state = CursorState.OPEN;

    /** Cursor constructor */
    private Cursor(
            Transaction transaction,
            int batchSize,
            Map<String, List<String>> filters) {
      // The UUID keys both the cursor map and the session.
      this.uuid = UUID.randomUUID().toString();
      this.iteratorTxn = transaction;
      this.iterator = this.iteratorTxn.iterator();
      this.batchSize = batchSize;
      this.filters = processFilters(filters);

      if (Trace.isDebugEnabled())
        Trace.debug(new StringBuilder("KPS Cursor, creating: ").append(toString()).toString());
    }

    /**
     * Null becomes an empty map. An empty map is returned as is, not copied. Otherwise null or
     * empty names and values are dropped and values are lowercased; a property left without values
     * is removed. Example: {"name": ["Ab", ""]} becomes {"name": ["ab"]}, and {"x": [null]}
     * becomes {}.
     */
    private Map<String, List<String>> processFilters(Map<String, List<String>> receivedFilters) {
      if (receivedFilters == null)
        return new HashMap<String, List<String>>();
      if (receivedFilters.isEmpty())
        return receivedFilters;

      // Lowercase values for case insensitivity
      Map<String, List<String>> filters = new HashMap<String, List<String>>();
      for (String propName : receivedFilters.keySet()) {
        if (propName == null || propName.length() <= 0) // shouldn't happen
          continue;

        List<String> receivedFilterValues = receivedFilters.get(propName);
        if (receivedFilterValues != null) {
          List<String> filterValues = new ArrayList<String>();
          for (String value : receivedFilterValues)
            if (value != null && value.length() > 0)
              filterValues.add(value.toLowerCase());
          if (!filterValues.isEmpty())
            filters.put(propName, filterValues);
        }
      }

      return filters;
    }

    /**
     * @return the next page (batch) of results. Should return an empty
     * list if no more items left in cursor. Implementing Iterator
     * interface would be one way of doing this i.e. implementing
     * hasNext() and next(), however we have some extra logic around
     * it that makes this approach a bit cleaner (and easier to understand
     * the flow).
     */
    synchronized Map<String, Object> next() {
      // Define & populate response
      Map<String, Object> result = new HashMap<String, Object>();
      List<Map<String, Object>> rows = new ArrayList<Map<String, Object>>();
      result.put("cursorId", uuid);
      result.put("results", rows);

      // From here populate the rows list with results from the transaction iterator...
      if (Trace.isDebugEnabled())
        Trace.debug("KPS Cursor, id="+uuid+": retrieving next "+batchSize+" results");

      // Cursor still open/ valid?
      if (state == CursorState.OPEN) {

        // Get next results
        while (rows.size() < batchSize) {
          // Running out of rows closes the cursor and its transaction mid-batch. The partial batch
          // is still returned, and the next call returns an empty list.
          if (!iterator.hasNext()) {
            // No rows left - close cursor & exit
            close();
            break;
          }

          Map<String, Object> row = this.iterator.next();
          // Rejected rows still consume the iterator, so one batch may scan many more rows than
          // batchSize.
          if (matchesFilter(row)) {
            rows.add(row);
          }

        }

        if (Trace.isDebugEnabled())
          Trace.debug("KPS Cursor, id=" + uuid + ": returning " + rows.size() + " results");

      } else {
        if (Trace.isDebugEnabled())
          Trace.debug("KPS Cursor, id=" + uuid + ": cursor closed, returning no results");
      }

      // Update cursor expiry time
      updateExpiryTime();

      return result;
    }

    /**
     * Expiry is pushed out even for a closed cursor; if no session exists, nothing happens.
     */
    private void updateExpiryTime() {
      Session session = SessionManager.getInstance().get(uuid);
      if (session != null) {
        long expiryTime = System.currentTimeMillis()+CURSOR_LIFETIME_MILLISECONDS;
        session.setExpiryTime(expiryTime);
      }
    }

    /**
     * Every filtered property must match, and within one property any value may match. Matching is
     * a case-insensitive substring test. A missing or null property fails, and no filters match
     * every non-null row. Example: "lon" matches "London".
     */
    private boolean matchesFilter(Map<String, Object> row) {
      if (row == null) {
        return false;
      }

      // For each property...
      for (String propName : this.filters.keySet()) {
        boolean match = false;

        // check value is non-null...
        Object propValue = row.get(propName);
        if (propValue != null) {

          // and contains one of the allowed strings...
          String propValueStr = propValue.toString().toLowerCase();
          for (String filterValue : this.filters.get(propName)) {
            if (propValueStr.contains(filterValue)) {
              match = true;
              break;
            }
          }
        }

        // If match is false, stop and return false
        if (!match)
          return false;
      }

      return true;
    }

    /** Closes the Cursor and removes from the static Cursor list */
    synchronized void close() {
      // Repeated closes only log. Being synchronized with next(), a close cannot interleave with
      // reading a batch.
      if (state == CursorState.OPEN) {
        if (Trace.isDebugEnabled())
          Trace.debug("KPS Cursor, id="+uuid+": closing");
        if (iteratorTxn != null)
          iteratorTxn.close();
        state = CursorState.CLOSED;
        // Once removed, the session's next hasExpired() check reports it expired.
        cursors.remove(uuid);
      } else {
        if (Trace.isDebugEnabled())
          Trace.debug("KPS Cursor, id="+uuid+": closing - already closed");
      }
    }

    boolean isClosed() {
      return state == CursorState.CLOSED;
    }

    ////////////////// getters
    String getUuid() {
      return uuid;
    }

    int getBatchSize() {
      return batchSize;
    }

    Map<String, List<String>> getFilters() {
      return this.filters;
    }

    @Override
    public String toString() {
      return new StringBuilder("Cursor{").
              append("uuid=").append(uuid).

              append(", batchSize=").append(batchSize).
              append(", filters=").append(filters).

              append("}").toString();
    }

  }

  private static class KpsCursorSession extends Session{

    private static final long serialVersionUID = 1L;

    public KpsCursorSession(long expiryTime) {
      super(expiryTime);
    }

    @Override
    public boolean hasExpired() {
      boolean expired = super.hasExpired();

      // An expired session closes its cursor. A live session whose cursor has already gone from
      // the map is also treated as expired.
      if (expired) {
        // If expired, make sure the associated cursor is closed.
        String cursorId = (String) getAttribute(CURSOR);
        if (cursorId != null)
          Cursors.closeCursor(cursorId);

      } else {
        // If not expired, check that the associated cursor exists.
        // If the cursor does not exist this session should be expired.
        String cursorId = (String) getAttribute(CURSOR);
        if (cursorId != null && Cursors.getCursor(cursorId) == null)
          expired = true;

      }

      return expired;
    }

  }
}
