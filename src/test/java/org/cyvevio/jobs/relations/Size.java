/*
 * Plain value with one nullable Integer width and no persistence annotations.
 */
package org.cyvevio.jobs.relations;

public class Size {

    private Integer width;

    public Integer getWidth() {
        return width;
    }

    public void setWidth(Integer width) {
        this.width = width;
    }
}
