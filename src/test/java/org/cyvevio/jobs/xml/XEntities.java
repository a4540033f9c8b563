/*
 * Holds the nested bean types that the XML mapping tests save and read; the outer class has no
 * state of its own. Related rows mostly link through plain Long key fields such as authorId, tagId
 * and noteId. XAuthor and XShip also hold object references, and XShip keeps both a key and an
 * object for its note. XNovel and XPoem add nothing to XBook, so only the mapping can tell their
 * rows apart. All properties are nullable wrapper or reference types with plain accessors.
 */
package org.cyvevio.jobs.xml;

/**
 * Plain classes without annotations, mapped only by src/test/resources/xml/*.xml.
 */
public final class XEntities {

    /**
     * Private and never called inside the class, so no XEntities instance is made.
     */
    private XEntities() {
    }

    /**
     * The tests list XAuthorBio and XAuthorSite as entities and expect three XAuthorBio rows for
     * three saved authors. So bio and site are stored by the XML mapping apart from the author's
     * own row. Profile, notes and address are reached through object references, not key fields.
     */
    public static class XAuthor {
        private Long id;
        private String name;
        private String bio;
        private String site;
        private XProfile profile;
        /**
         * Fully qualified because the file has no imports. The setter keeps whatever list it is
         * given, such as the fixed-size Arrays.asList the tests pass.
         */
        private java.util.List<XNote> notes;
        private XAddress address;
        public Long getId() { return id; }
        public void setId(Long v) { id = v; }
        public String getName() { return name; }
        public void setName(String v) { name = v; }
        public String getBio() { return bio; }
        public void setBio(String v) { bio = v; }
        public String getSite() { return site; }
        public void setSite(String v) { site = v; }
        public XProfile getProfile() { return profile; }
        public void setProfile(XProfile v) { profile = v; }
        public java.util.List<XNote> getNotes() { return notes; }
        public void setNotes(java.util.List<XNote> v) { notes = v; }
        public XAddress getAddress() { return address; }
        public void setAddress(XAddress v) { address = v; }
    }

    public static class XBook {
        private Long id;
        private String title;
        private String kind;
        private Integer pages;
        /**
         * A plain key, not an XAuthor reference. The test helper copies author.getId() here, so an
         * author that was never saved leaves this null.
         */
        private Long authorId;
        public Long getId() { return id; }
        public void setId(Long v) { id = v; }
        public String getTitle() { return title; }
        public void setTitle(String v) { title = v; }
        public String getKind() { return kind; }
        public void setKind(String v) { kind = v; }
        public Integer getPages() { return pages; }
        public void setPages(Integer v) { pages = v; }
        public Long getAuthorId() { return authorId; }
        public void setAuthorId(Long v) { authorId = v; }
    }

    public static class XTag {
        private Long id;
        private String label;
        public Long getId() { return id; }
        public void setId(Long v) { id = v; }
        public String getLabel() { return label; }
        public void setLabel(String v) { label = v; }
    }

    /**
     * Link row joining one author to one tag by their ids. The tests read an author's tags through
     * it.
     */
    public static class XAuthorTag {
        private Long id;
        private Long authorId;
        private Long tagId;
        public Long getId() { return id; }
        public void setId(Long v) { id = v; }
        public Long getAuthorId() { return authorId; }
        public void setAuthorId(Long v) { authorId = v; }
        public Long getTagId() { return tagId; }
        public void setTagId(Long v) { tagId = v; }
    }

    public static class XNote {
        private Long id;
        private String text;
        public Long getId() { return id; }
        public void setId(Long v) { id = v; }
        public String getText() { return text; }
        public void setText(String v) { text = v; }
    }

    /**
     * Carries its own id and authorId. The tests set only motto and expect that deleting the
     * author also removes the profile.
     */
    public static class XProfile {
        private Long id;
        private Long authorId;
        private String motto;
        public Long getId() { return id; }
        public void setId(Long v) { id = v; }
        public Long getAuthorId() { return authorId; }
        public void setAuthorId(Long v) { authorId = v; }
        public String getMotto() { return motto; }
        public void setMotto(String v) { motto = v; }
    }

    /**
     * A byte array and a String with no length limit set here. The PostgreSQL test stores three
     * bytes and a 5000-character text and reads both back unchanged.
     */
    public static class XDoc {
        private Long id;
        private byte[] data;
        private String text;
        public Long getId() { return id; }
        public void setId(Long v) { id = v; }
        public byte[] getData() { return data; }
        public void setData(byte[] v) { data = v; }
        public String getText() { return text; }
        public void setText(String v) { text = v; }
    }

    /**
     * Has no id. The embed tests read city back through XOwner and find it in the owner's table as
     * column AD_CITY.
     */
    public static class XAddress {
        private String city;
        public String getCity() { return city; }
        public void setCity(String v) { city = v; }
    }

    /**
     * No test sets code. After region north and num 7 are saved, the read-back code is north_7, so
     * the mapping builds it from the other two values.
     */
    public static class XPlace {
        private String code;
        private String region;
        private Integer num;
        public String getCode() { return code; }
        public void setCode(String v) { code = v; }
        public String getRegion() { return region; }
        public void setRegion(String v) { region = v; }
        public Integer getNum() { return num; }
        public void setNum(Integer v) { num = v; }
    }

    /**
     * No own fields. In the discriminated test XNovel lists one row and XPoem two out of three
     * saved books.
     */
    public static class XNovel extends XBook {
    }

    public static class XPoem extends XBook {
    }

    public static class XOwner {
        private String name;
        private XAddress address;
        public String getName() { return name; }
        public void setName(String v) { name = v; }
        public XAddress getAddress() { return address; }
        public void setAddress(XAddress v) { address = v; }
    }

    /**
     * Keeps both the noteId key and the XNote object. After a ship is saved with only note set,
     * the tests expect noteId to read back equal to the note's generated id.
     */
    public static class XShip {
        private Long id;
        private String log;
        private Long noteId;
        private XNote note;
        public Long getId() { return id; }
        public void setId(Long v) { id = v; }
        public String getLog() { return log; }
        public void setLog(String v) { log = v; }
        public Long getNoteId() { return noteId; }
        public void setNoteId(Long v) { noteId = v; }
        public XNote getNote() { return note; }
        public void setNote(XNote v) { note = v; }
    }
}
