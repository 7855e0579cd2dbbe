/*
 * Wraps a MIME content type, either built from a store entity's "mimeType" and "extension" values
 * or from a bare MIME string, and carries that entity's key and file extension with it. Both
 * constructors parse the MIME text through the inherited parser and pass only its type to the
 * superclass. Equality, hashing and the text form all take the key and extension into account
 * along with the inherited content type.
 */
package com.fenlefen.coreapireg.esdao;

import com.fenlefen.es.ESPK;
import com.fenlefen.es.Entity;
import com.fenlefen.es.EntityStore;
import com.fenlefen.mime.ContentType;

import java.text.ParseException;

public class RESTAPIContentType extends ContentType {

  private static final long serialVersionUID = 3097945229301257860L;
  
  /**
   * Holds ES_NULL_PK whenever no real entity backs this content type.
   */
  private final ESPK pk;
  private final String extension;
  
  public RESTAPIContentType(Entity e) throws ParseException {
    
    // A missing "mimeType" is parsed as an empty string, and any ParseException is thrown on to
    // the caller.
    super(ContentType.Authority.MIME, 
        ((ContentType) parser.parse(e.getStringValue("mimeType") == null ?
            "" : e.getStringValue("mimeType"))).getType());
    
    // The entity doesn't really exist if the PK is null
    this.pk = e.getPK() == null ? EntityStore.ES_NULL_PK : e.getPK();
        
    // A missing extension is stored as "", so equals, hashCode and toString never see null here.
    this.extension = e.getStringValue("extension") == null ?
            "" : e.getStringValue("extension");
  }

  // Note that this constructor doesn't correspond to a single entity
  public RESTAPIContentType(String mimeType) throws ParseException {
    super (Authority.MIME,
        ((ContentType) parser.parse(mimeType == null ?
            "" : mimeType)).getType());
    this.pk = EntityStore.ES_NULL_PK;
    this.extension = "";
  }

  public String getMimeType() {
    return this.getType();
  }

  public String getExtension() {
    return this.extension;
  }

  public ESPK getPK() {
    return this.pk;
  }

  /**
   * The superclass comparison runs first, so two objects with equal key and extension still differ
   * if their MIME types differ.
   */
  @Override
  public boolean equals(Object other) {
    if (this == other)
      return true;
    if (other == null)
      return false;
    if (!super.equals(other))
      return false;
    if (!(other instanceof RESTAPIContentType))
      return false;
    RESTAPIContentType otherct = (RESTAPIContentType) other;
    if (!this.pk.equals(otherct.pk))
      return false;
    if (!this.extension.equals(otherct.extension))
      return false;
    return true;
  }

  /**
   * Uses the same three parts as equals, so objects that are equal also hash alike.
   */
  @Override
  public int hashCode() {
    final int prime = 31;
    int result = prime * super.hashCode();
    result = prime * result + this.pk.hashCode();
    result = prime * result + this.extension.hashCode();
    return result;
  }

  /**
   * Adds the extension part only when it is non-empty, and the key part only when pk is not the
   * ES_NULL_PK instance; for example, a type with extension "json" and no entity gets only ";
   * extension=json" added.
   */
  @Override
  public String toString() {
    return new StringBuffer(super.toString()).
        append(this.extension.length() > 0 ? "; extension=" : "").
        append(this.extension).
        append((this.pk != EntityStore.ES_NULL_PK ? (" [ESPK=" + this.pk + "]") : "")).
        toString();
  }
}
