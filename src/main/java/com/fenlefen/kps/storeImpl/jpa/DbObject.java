/*
 * Maps one row of KPS_DBOBJECT: the named query getDbObject finds a row by objectId and typeId
 * together, the constructor or setIndexValues fills the five index columns from a list, and value
 * holds the JSON text as a large object.
 */
package com.fenlefen.kps.storeImpl.jpa;

import java.util.List;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;
import javax.persistence.Lob;
import javax.persistence.NamedQuery;
import javax.persistence.Table;

/**
 * One KPS object stored by the generic JPA store: the type identity, the primary id, five index
 * column values and the whole object as JSON.
 */
@Entity
@Table(name = "KPS_DBOBJECT")
@NamedQuery(name = "getDbObject", query = "SELECT o FROM DbObject o WHERE o.objectId = :objectId AND o.typeId = :typeId")
public class DbObject {

	/**
	 * The provider generates this surrogate key; lookups go by typeId and objectId instead.
	 */
	@Id
	@GeneratedValue
	private long id;

	@Column(nullable = false)
	private String typeId;

	@Column(nullable = false)
	private String objectId;

	private String idx0;
	private String idx1;
	private String idx2;
	private String idx3;
	private String idx4;

	@Lob
	private String value;

	/**
	 * JPA needs this no-argument constructor to build entities from rows.
	 */
	public DbObject() {
	}

	public DbObject(String typeId, String objectId, List<String> indexValues, String value) {
		this.typeId = typeId;
		this.objectId = objectId;
		setIndexValues(indexValues);
		this.value = value;
	}

	/**
	 * The list needs at least five entries, or this throws IndexOutOfBoundsException; entries past
	 * the fifth are ignored.
	 */
	public void setIndexValues(List<String> indexValues) {
		idx0 = indexValues.get(0);
		idx1 = indexValues.get(1);
		idx2 = indexValues.get(2);
		idx3 = indexValues.get(3);
		idx4 = indexValues.get(4);
	}

	public String getValue() {
		return value;
	}

	public void setValue(String value) {
		this.value = value;
	}
}
