/*
 * Entity mapped to CWS_MARK with only a caller-assigned Long id, used by the schema tests to
 * create, check, drop and re-add a table.
 */
package org.cyvevio.jobs.core.write.schema;

import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.Table;

@Entity
@Table(name = "CWS_MARK")
public class CwsMark {

    private Long id;

    @Id
    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }
}
