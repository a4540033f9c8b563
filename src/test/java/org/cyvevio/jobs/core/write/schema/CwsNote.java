/*
 * Entity mapped to CWS_NOTE, with a caller-assigned Integer id, a title and a Long size. The
 * schema test creates its table by hand with a narrower TITLE and no SIZE, so that verifyTables
 * has columns to widen and add.
 */
package org.cyvevio.jobs.core.write.schema;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.Table;

@Entity
@Table(name = "CWS_NOTE")
public class CwsNote {

    private Integer id;
    private String title;
    private Long size;

    @Id
    public Integer getId() {
        return id;
    }

    public void setId(Integer id) {
        this.id = id;
    }

    /**
     * Scale 40 sets TITLE's length, which verifyTables must reach from the hand-made width of 10.
     */
    @Column(name = "TITLE", scale = 40)
    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public Long getSize() {
        return size;
    }

    public void setSize(Long size) {
        this.size = size;
    }
}
