/*
 * Embeddable value holding one city string, which Shape embeds as place.
 */
package org.cyvevio.jobs.relations;

import javax.persistence.Embeddable;

@Embeddable
public class Place {

    private String city;

    public String getCity() {
        return city;
    }

    public void setCity(String city) {
        this.city = city;
    }
}
