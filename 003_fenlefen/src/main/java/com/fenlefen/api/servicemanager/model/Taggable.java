/*
 * Adds a list of tags and a clone link to an identity, and ties each attached tag's links to this
 * object's resource root and id. Tags are matched by exact name and lookups take the first match.
 * Updating or deleting an unknown name throws IllegalArgumentException. setUris extends the
 * identity's links with a POST clone link.
 */
package com.fenlefen.api.servicemanager.model;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlTransient;

public abstract class Taggable extends Identity {
    @XmlElement
    private List<Tag> tags = new ArrayList<Tag>();

    @XmlElement
    private ServiceManagerURI cloneUri;


    public Taggable() {
        super("<Unnamed>");
    }

    public Taggable(Taggable toCopy) {
        super(toCopy.getName());
        // Copies the list but not the Tag objects, so both objects share each tag; the clone link
        // is not copied.
        tags = new ArrayList<>(toCopy.getTags());
    }

    public Taggable(String name) {
        super(name);
    }

    @XmlTransient
    public Collection<Tag> getTags() {
        return tags;
    }

    public void setTags(Collection<Tag> tags) {
        if (tags == null)
            throw new IllegalArgumentException("Tag collection cannot be null");

        // Stores a copy, so later additions or deletions here do not change the caller's
        // collection.
        this.tags = new ArrayList<>(tags);
    }

    public void addTag(String name, List<String> values) {
        Tag tag = new Tag(name, values);
        // The links are built from getResourceRoot and getId at this moment, so the id must
        // already be set.
        tag.setTaggable(this);
        tags.add(tag);
    }

    public void addTag(Tag tag) {
        tag.setTaggable(this);
        tags.add(tag);
    }

    public void updateTag(Tag t) {
        for (int i = 0 ; i < tags.size() ; i++) {
            Tag orig = tags.get(i);
            if (orig.getName().equals(t.getName())) {
                // The replacement goes in at the same position, and its links are not reset here.
                tags.set(i, t);
                return;
            }
        }
        throw new IllegalArgumentException("Tag [" + t.getName() + "] is unknown for object [" + getId() + "]");

    }

    private Tag getTag(String name) {

        for (int i = 0; i < tags.size(); i++) {
            Tag orig = tags.get(i);
            if (orig.getName().equals(name)) {
                return orig;

            }
        }
        return null;
    }
    public void deleteTag(String name) {

        Tag t = getTag(name);
        if (t != null) {
            tags.remove(t);
        } else {
            throw new IllegalArgumentException("Tag [" + name + "] is unknown for object [" + getId() + "]");
        }

    }

    public void updateTag(String name, List<String> values) {

        Tag t = getTag(name);
        if (t != null) {
            // Changes the values of the existing tag in place and keeps its links.
            t.setValues(values);
        } else {
            throw new IllegalArgumentException("Tag [" + name + "] is unknown for object [" + getId() + "]");
        }

    }

    @XmlTransient
    public ServiceManagerURI getCloneUri() {
        return cloneUri;
    }

    @XmlTransient
    public void setCloneUri(ServiceManagerURI cloneUri) {
        this.cloneUri = cloneUri;
    }
    @Override
    protected void setUris() {
        super.setUris();
        // For root "/services" and id "my svc" this gives "/services/my%20svc?name=", a POST link
        // whose name query is empty.
        setCloneUri(new ServiceManagerURI("cloneUri", getResourceRoot() + "/" + UTF8Codec.encode(getId()) +"?name=","POST"));
    }

}
