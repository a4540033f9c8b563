/*
 * Entity for table CORE_RD_LOB with a byte-array data attribute and a string note; lobsReadBack
 * creates the table by SQL with BLOB and CLOB columns and checks both values read back unchanged.
 */
package org.cyvevio.jobs.core.read;

import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.Table;

@Entity
@Table(name = "CORE_RD_LOB")
public class ReadLob {

    private Long id;
    private byte[] data;
    private String note;

    @Id
    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public byte[] getData() {
        return data;
    }

    public void setData(byte[] data) {
        this.data = data;
    }

    public String getNote() {
        return note;
    }

    public void setNote(String note) {
        this.note = note;
    }
}
