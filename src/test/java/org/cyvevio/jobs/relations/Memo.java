/*
 * Test entity for table REL_MEMO with an id and a secret. Its class annotation names the nested
 * Source class by its binary name, with a dollar sign, and names the getSecret method.
 */
package org.cyvevio.jobs.relations;

import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.Table;
import javax.persistence.Transient;

import org.cyvevio.annotations.AParentAttribute;
import org.cyvevio.annotations.AParentBundle;

/**
 * Its secret getter is transient here; AParentAttribute takes it from Memo.Source.
 */
@Entity
@Table(name = "REL_MEMO")
@AParentBundle(parents = @AParentAttribute(parentClass = "org.cyvevio.jobs.relations.Memo$Source",
        methods = { "getSecret" }))
public class Memo {

    private Long id;
    private String secret;

    @Id
    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    @Transient
    public String getSecret() {
        return secret;
    }

    public void setSecret(String secret) {
        this.secret = secret;
    }

    // Nothing in Memo refers to Source except the string in the class annotation. Its getSecret
    // returns null and it holds no state.
    public static class Source {
        public String getSecret() {
            return null;
        }
    }
}
