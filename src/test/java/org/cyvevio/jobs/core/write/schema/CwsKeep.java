/*
 * Entity mapped to CWS_KEEP, with a caller-assigned String id and a code property stored in column
 * P_CODE with no declared length. The schema tests use it as the class that clearAll and dropAll
 * skip, and to check the default string length.
 */
package org.cyvevio.jobs.core.write.schema;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.Table;

@Entity
@Table(name = "CWS_KEEP")
public class CwsKeep {

    private String id;
    private String code;

    @Id
    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    @Column(name = "P_CODE")
    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }
}
