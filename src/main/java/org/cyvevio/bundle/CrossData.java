/*
 * Holds one link row: a container id and a content id, with no id of its own; link bundles map
 * their tables onto this type.
 */
package org.cyvevio.bundle;

public class CrossData {

    private Object containerId;
    private Object contentId;

    public CrossData() {
    }

    /**
     * Takes strings, but the fields accept any id type.
     */
    public CrossData(String containerId, String contentId) {
        this.containerId = containerId;
        this.contentId = contentId;
    }

    public Object getContainerId() {
        return containerId;
    }

    public void setContainerId(Object containerId) {
        this.containerId = containerId;
    }

    public Object getContentId() {
        return contentId;
    }

    public void setContentId(Object contentId) {
        this.contentId = contentId;
    }

}
