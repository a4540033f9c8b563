/*
 * Entity for table DIAL_NOTE with a Long id and a char[] text; the DB2 test maps it onto a table
 * made beforehand and checks which columns change.
 */
package org.cyvevio.jobs.dialects;

import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.Table;

/**
 * A char[] attribute is a CLOB.
 */
@Entity
@Table(name = "DIAL_NOTE")
public class DialectNote {

    private Long id;
    private char[] text;

    @Id
    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public char[] getText() {
        return text;
    }

    public void setText(char[] text) {
        this.text = text;
    }
}
