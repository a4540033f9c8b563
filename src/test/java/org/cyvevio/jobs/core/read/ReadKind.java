/*
 * String-keyed kind row of table CORE_RD_KIND; one ReadJobsTest test saves code "item" with label
 * "plain" and fetches it for item 3 through that item's kind column.
 */
package org.cyvevio.jobs.core.read;

import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.Table;

/**
 * Keyed by the code that items hold in their kind column.
 */
@Entity
@Table(name = "CORE_RD_KIND")
public class ReadKind {

    private String code;
    private String label;

    public ReadKind() {
    }

    public ReadKind(String code, String label) {
        this.code = code;
        this.label = label;
    }

    @Id
    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public String getLabel() {
        return label;
    }

    public void setLabel(String label) {
        this.label = label;
    }
}
