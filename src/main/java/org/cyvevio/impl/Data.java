package org.cyvevio.impl;

import java.util.Date;
import java.util.UUID;

import javax.persistence.Id;
import javax.persistence.MappedSuperclass;

import org.cyvevio.inface.IData;

/**
 * Base of stored objects with a UUID string id. The id is set at construction, so children can be
 * linked by getId() before anything is saved.
 */
@MappedSuperclass
public class Data implements IData<String> {

	private static final long serialVersionUID = -3297464392722170954L;

	private String id;

	private Date created;

	private Date updated;

	public Data() {
		this(UUID.randomUUID().toString());
	}

	public Data(String id) {
		this.id = id;
		created = new Date();
		updated = created;
	}

	@Id
	@Override
	public String getId() {
		return id;
	}

	@Override
	public void setId(String id) {
		this.id = id;
	}

	public Date getCreated() {
		return created;
	}

	public void setCreated(Date created) {
		this.created = created;
	}

	public Date getUpdated() {
		return updated;
	}

	public void setUpdated(Date updated) {
		this.updated = updated;
	}

	/**
	 * Gives the object a fresh id. Objects linked by the old id are not updated here.
	 */
	public void rebuildId() {
		id = UUID.randomUUID().toString();
	}

	/**
	 * Objects of the same class are equal when their ids are.
	 */
	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}
		if (obj == null || getClass() != obj.getClass()) {
			return false;
		}
		Data other = (Data) obj;
		return id == null ? other.id == null : id.equals(other.id);
	}

	@Override
	public int hashCode() {
		return id == null ? 0 : id.hashCode();
	}
}
