package com.fenlefen.mime;

import com.fenlefen.trace.Trace;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

/**
 * Every part is in allParts; parts with a Content-Id also go in partsById, others in anonParts.
 * Lookups by part compare identity.
 */
public abstract class CompoundBody extends Body {

    protected String rootPartId;

    private ArrayList<Body> allParts = new ArrayList<Body>();
    private ArrayList<Body> anonParts = new ArrayList<Body>();

    private Map<String, Body> partsById = new HashMap<String, Body>();

    /** Sets the identifier of the start part **/
    public void setStartPartID(String startPartID) {
        this.rootPartId = startPartID;
    }


    /**
     * Gets the part with the given content id.
     * The body is parsed as needed.
     *
     * @return the part, or null if there is none with this id
     * @throws IOException if an IO error occurs
     */
    public Body getPart(String id) throws IOException {
        parse();
        return partsById.get(id);
    }

	public boolean removePart(String id) throws IOException {
	    if (id == null) return false;
		Trace.debug("attempt to remove part " + id);
		Body b = partsById.remove(id);
		if (b != null) {
			Trace.debug("removed part " + b + "/" + id + " from partsById");
			removePartInternal(b);
			return true;
		}
		else {
			return false;
		}
	}

	private void removePartInternal(Body b) {
		// Breaks straight after the removal, so the for-each iterator is never advanced over the
		// modified list.
		for (Body ab : allParts) {
			if (ab == b) {
				Trace.debug("removed part " + ab + " from allParts");
				allParts.remove(ab);
				break;
			}
		}
	}

	public boolean removePart(Body b) throws IOException {
	    if (b == null) return false;
		// A null id returns false, so parts without one fall through to the identity search of
		// anonParts.
		if (!removePart(b.getContentId())) {
			//check anon parts
			for (Body ab : anonParts) {
				if (ab == b) {
					Trace.debug("removed anonymous part " + ab);
					anonParts.remove(ab);
					removePartInternal(ab);
					return true;
				}
			}
		} else {
			return true;
		}
		return false;
	}

    /**
     * Gets the start Body of this CompoundBody.
     *
     * <p>Parse the body if necessary before getting the start part.
     *
     * @return either the start part (if set by the startPartID
     *         or the first part)
     * @throws IOException if an IO error occurs while parsing the Body
     */
    public Body getStartPart() throws IOException {
        parse();
        // Keys are ContentID ids, stored without angle brackets when parsed from a header.
        if (rootPartId != null) {
            return partsById.get(rootPartId);
        }
        else {
            // With no start id and no parts, get(0) throws IndexOutOfBoundsException.
            return allParts.get(0);
        }
    }

    /**
     * Does not call parse(), so it counts only parts already added.
     */
    public int getPartsCount() throws IOException {
        return allParts.size();
    }

    /**
     * Gets an {@link Iterable} for all the parts in this {@link CompoundBody}.
     *
     * <p>Parse the body if necessary before getting the iterator.
     *
     * @return iterator
     * @throws IOException if an IO error occurs while parsing the Body
     */
    public Iterable<Body> getParts() throws IOException {
        parse();
        return allParts;
    }

    @SuppressWarnings("unchecked")
    public Set<Map.Entry<String, Body>> getPartsById() throws IOException {
        return getPartsByIdMap().entrySet();
    }

    public Map<String, Body> getPartsByIdMap() throws IOException {
        parse();
        // Gives each anonymous part a Content-Id from its own toString() and moves it into
        // partsById; anonParts is then empty, so later calls only handle parts added since.
        Iterator<Body> it = anonParts.iterator();
        while (it.hasNext()) {
            Body p = it.next();
            String contentId = p.toString();
            p.getHeaders().setHeader("Content-Id", contentId);
            partsById.put(contentId, p);
        }
        anonParts.clear();
        return partsById;
    }

    public void addPart(Body part) {
        ContentID id = (ContentID) part.getHeaders().getParsed(ContentID.headerParser);
        if (id != null) {
            // A duplicate id replaces the earlier map entry, while allParts keeps both parts.
            partsById.put(id.getId(), part);
        }
        else {
            anonParts.add(part);
        }
        allParts.add(part);
        part.setParent(this);
    }

    public void addPart(String id, Body part) throws IOException {
        // Stores a ContentID object, which getParsed returns as is, so the id is used verbatim,
        // brackets included.
        part.getHeaders().setHeader("Content-Id", new ContentID(id));
        addPart(part);
    }

    public CompoundBody(HeaderSet headers, ContentType ct) {
        super(headers, ct);
    }

    public void purgeContent() {
        try {
            if (contentAvailable()) {
                for (Body child : getParts()) {
                    child.dispose();
                }
            }
        }
        catch (Exception ignored){
        }
    }

    public void sevenbit() throws IOException {
        for (Body child : getParts()) {
            child.sevenbit();
        }
    }

    public void clear() {
        allParts.clear();
        anonParts.clear();
        partsById.clear();
    }

    public void replacePart(Body oldB, Body newB) throws IOException {
        for (int ii = 0;ii != allParts.size(); ii++) {
            if (allParts.get(ii) == oldB) {
                allParts.set(ii, newB);
                newB.setParent(this);
                for (int jj = 0;jj != anonParts.size(); jj++) {
                    if (anonParts.get(jj) == oldB) {
                        anonParts.set(jj, newB);
                        return;
                    }
                }
                // put on an existing key is not a structural change, and the loop returns at once.
                for (Iterator<Map.Entry<String, Body>> it = partsById.entrySet().iterator(); it.hasNext();) {
                    Map.Entry<String, Body> e = it.next();
                    if (e.getValue() == oldB) {
                        partsById.put(e.getKey(), newB);
                        return;
                    }
                }
                return;
            }
        }
        throw new IOException("old part not in compound");
    }
}
