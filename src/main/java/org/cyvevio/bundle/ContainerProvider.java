/*
 * Keeps many-to-many links between container objects and their content in generated link tables,
 * one per pair of container class and attribute. A stored CrossTable record describes each pair
 * and is cached in crossMap, keyed by container class name and then by attribute. Call init before
 * the other methods: lookups on an empty map find no link table, so reads return nothing.
 * saveContent and getContentDataSnip create a pair's table on first use, while getContent,
 * getCountContent and removeContent only work on tables already known and query them through the
 * container's id.
 */
package org.cyvevio.bundle;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.cyvevio.bundle.attribute.DBIndex;
import org.cyvevio.bundle.attribute.PersistAttribute;
import org.cyvevio.exception.CyveVioException;
import org.cyvevio.exception.EntityNotMappedException;
import org.cyvevio.exception.WrongMethodException;
import org.cyvevio.generator.UUIDGenerator;
import org.cyvevio.impl.DataSnip;
import org.cyvevio.inface.IDataManager;
import org.cyvevio.utils.DBType;
import org.cyvevio.utils.LangUtils;

public class ContainerProvider {

    /**
     * Prefix of generated link table names; createCrossTable appends an underscore and four random
     * characters to it.
     */
    private static final String CROSS = "CROSS_";
    /**
     * Attribute names used in where clauses; the columns they map to are CONTAINER_ID_COLUMN and
     * CONTENT_ID_COLUMN.
     */
    public static final String CONTENT_ID = "contentId";
    /**
     * Prefix of the content-id index name; a four-character random suffix keeps names apart
     * between link tables.
     */
    private static final String CROSS_CN = "cross_cn_";
    public static final String CONTAINER_ID = "containerId";
    private static final String CONTAINER_ID_COLUMN = "container_id";
    private static final String CROSS_CT = "cross_ct_";
    private static final String CONTENT_ID_COLUMN = "content_id";
    private final IDataManager manager;
    /**
     * Maps container class name to attribute to CrossTable; init may put records with a null
     * container class under the null key, which HashMap allows.
     */
    private Map<String, Map<String, CrossTable>> crossMap = new HashMap<>();
    /**
     * Filled only by init; bundles made later by createCrossBundle go to EntityMapper but not into
     * this list.
     */
    private List<EntityBundle> crossList = new ArrayList<>();

    public ContainerProvider(IDataManager manager) {
        this.manager = manager;
    }

    /**
     * Clears both caches and rebuilds them from every stored CrossTable record, registering a link
     * bundle for each complete record.
     */
    public void init() throws EntityNotMappedException {
        crossMap.clear();
        crossList.clear();
        // Without a CrossTable table there are no records to read, so the caches stay empty.
        if (!manager.tableExists(CrossTable.class)) {
            return;
        }
        List<CrossTable> list = manager.list(CrossTable.class);
        for (CrossTable ct : list) {
            Map<String, CrossTable> map = crossMap.get(ct.getContainerClass());
            if (map == null) {
                map = new HashMap<>();
                crossMap.put(ct.getContainerClass(), map);
            }
            map.put(ct.getContainerAttribute(), ct);
            // Records with no container or content class are still placed in the map but get no
            // bundle.
            if (ct.getContainerClass() == null || ct.getContentClass() == null) {
                continue;
            }
            EntityBundle bundle = createCrossBundleInt(EntityMapper.getBundle(ct.getContainerClass()), EntityMapper.getBundle(ct.getContentClass()), ct.getTableName());
            crossList.add(bundle);
            // Registering the bundle lets later calls resolve the link table by name.
            EntityMapper.addBundleInt(bundle);

        }
    }

    /**
     * Reads the link rows for the container's id, then loads each content by id, skipping ids with
     * no stored entity. The cast to T is unchecked, an unknown pair gives an empty list, and any
     * failure is rethrown as CyveVioException.
     */
    public <T> List<T> getContent(Object container, String containerAttribute) {
        try {
            Map<String, CrossTable> map = crossMap.get(container.getClass().getName());
            List<T> result = new ArrayList<>();
            if (map == null) {
                return result;
            }
            CrossTable crossTable = map.get(containerAttribute);
            if (crossTable == null) {
                return result;
            }
            EntityBundle containerBundle = EntityMapper.getBundle(container);

            List<CrossData> list = manager.list(crossTable.getTableName(), CONTAINER_ID, containerBundle.getId(container));
            for (CrossData cd : list) {
                Object firstById = manager.firstById(crossTable.getContentClass(), cd.getContentId());
                if (firstById != null) {
                    result.add((T) firstById);
                }
            }
            return result;
        } catch (Exception e) {
            throw new CyveVioException(e);
        }
    }

    /**
     * For each content object, saves it and then adds a link row (container id, content id) to the
     * pair's table, creating that table on first use.
     */
    public void saveContent(Object container, String containerAttribute, Object... content) throws EntityNotMappedException {
        for (Object cont : content) {
            // A '$' in a binary class name marks a nested or anonymous class, and those are
            // rejected as content and as container.
            if (cont.getClass().getName().contains("$")) {
                throw new CyveVioException("***Inner class try to save as content : " + cont.getClass().getName());
            }
            EntityBundle contentBundle = EntityMapper.getBundle(cont);
            // Content without a mapped bundle is skipped silently.
            if (contentBundle == null) {
                continue;
            }
            String name = container.getClass().getName();
            if (name.contains("$")) {
                throw new CyveVioException("***Inner class try to save as container: " + name);
            }
            EntityBundle containerBundle = EntityMapper.getBundle(container);
            // Content mapped as a child of the container is stored with the container, so the
            // container is saved and no link row is written.
            if (contentBundle.getParentEntity() != null && contentBundle.getParentEntity().equals(containerBundle.getEntity())) {
                manager.saveOrUpdate(container);
                continue;
            }

            Map<String, CrossTable> map = crossMap.get(name);
            if (map == null) {
                map = new HashMap<>();
                crossMap.put(name, map);
            }
            CrossTable crossTable = map.get(containerAttribute);
            if (crossTable == null) {
                crossTable = createCrossTable(name, containerAttribute, map, containerBundle, contentBundle);

            }
            // The content is saved (or updated, when already stored) before its id goes into the
            // link row.
            manager.saveOrUpdate(cont);
            try {
                manager.saveSet(crossTable.getTableName(), containerBundle.getId(container), contentBundle.getId(cont));
            } catch (WrongMethodException e) {
                throw new CyveVioException(e);
            }
        }
    }

    /**
     * For each content object, deletes the content entity itself by its id attribute and then its
     * link row. The content bundle comes from the table's content class, not from the object
     * passed in.
     */
    public void removeContent(Object container, String containerAttribute, Object... content) {
        try {
            Map<String, CrossTable> map = crossMap.get(container.getClass().getName());
            if (map == null) {
                return;
            }
            EntityBundle containerBundle = EntityMapper.getBundle(container);
            CrossTable crossTable = map.get(containerAttribute);
            if (crossTable == null) {
                return;
            }
            EntityBundle contentBundle = EntityMapper.getBundle(crossTable.getContentClass());
            for (Object cont : content) {
                manager.delete(crossTable.getContentClass(), contentBundle.getId().getName(), contentBundle.getId(cont));
                manager.delete(DataSnip.delete(crossTable.getTableName()).where(CONTAINER_ID, containerBundle.getId(container)).where(CONTENT_ID, contentBundle.getId(cont)));
            }
        } catch (Exception e) {
            throw new CyveVioException(e);
        }
    }

    private CrossTable createCrossTable(String containerClass, String containerAttribute, Map<String, CrossTable> map, EntityBundle containerBundle, EntityBundle contentBundle) {
        // For example, with random part ab12 the name is CROSS__ab12, with a double underscore,
        // since CROSS already ends in one.
        String tableName = new StringBuilder(CROSS).append("_").append(LangUtils.getRandStr(4)).toString();
        CrossTable crossTable = new CrossTable(containerClass, containerAttribute, contentBundle.getEntity(), tableName);
        // The table is cached before it is saved, so later calls in this provider reuse it.
        map.put(containerAttribute, crossTable);
        manager.save(crossTable);
        // Registers the link bundle and asks the manager to verify its table.
        createCrossBundle(containerBundle, contentBundle, tableName);
        return crossTable;
    }

    /**
     * Builds an insert of one link row without running it; the caller supplies the parent id and
     * runs the snip. A missing table for the pair is created here.
     */
    public DataSnip getContentDataSnip(String parentClassName, Object parentId, EntityBundle contentBundle, Object content, String containerAttribute) {
        try {
            Map<String, CrossTable> map = crossMap.get(parentClassName);
            if (map == null) {
                map = new HashMap<>();
                crossMap.put(parentClassName, map);
            }
            CrossTable crossTable = map.get(containerAttribute);
            if (crossTable == null) {
                crossTable = createCrossTable(parentClassName, containerAttribute, map, EntityMapper.getBundle(parentClassName), contentBundle);
            }

            DataSnip insert = DataSnip.insert(crossTable.getTableName());
            insert.what(CONTAINER_ID, parentId);
            insert.what(CONTENT_ID, contentBundle.getId(content));
            return insert;
        } catch (Exception e) {
            throw new CyveVioException(e);
        }
    }

    /**
     * The delete of the container's link rows for the attribute; null while no cross table is known
     * for the pair, as then there are none.
     */
    public DataSnip getRemoveDataSnip(String parentClassName, Object parentId, String containerAttribute) {
        Map<String, CrossTable> map = crossMap.get(parentClassName);
        CrossTable crossTable = map == null ? null : map.get(containerAttribute);
        return crossTable == null ? null : DataSnip.delete(crossTable.getTableName()).where(CONTAINER_ID, parentId);
    }

    /**
     * Counts the link rows holding the container's id; 0 when no table is known for the pair.
     */
    public int getCountContent(Object container, String containerAttribute) {
        try {
            Map<String, CrossTable> map = crossMap.get(container.getClass().getName());
            if (map == null) {
                return 0;
            }
            EntityBundle containerBundle = EntityMapper.getBundle(container);
            CrossTable crossTable = map.get(containerAttribute);
            if (crossTable == null) {
                return 0;
            }
            return manager.count(crossTable.getTableName(), CONTAINER_ID, containerBundle.getId(container));

        } catch (Exception e) {
            throw new CyveVioException(e);
        }
    }

    /**
     * Describes a link table: CrossData rows with a containerId and a contentId column, each
     * copied from the matching id attribute and given its own index.
     */
    private EntityBundle createCrossBundleInt(EntityBundle containerBundle, EntityBundle contentBundle, String tableName) {
        // content mapped as a child of the container needs no cross table
        if (contentBundle.getParentEntity() != null && contentBundle.getParentEntity().equals(containerBundle.getEntity())) {
            // A child content gets the container's own bundle back instead of a link bundle, so
            // init then registers and lists that bundle.
            return containerBundle;
        }
        if (contentBundle.getId() == null) {
            // A bundle with no id gets a 36-character CHAR id filled by UUIDGenerator, which is
            // the length of a UUID's text form.
            contentBundle.createId("id", "id", DBType.CHAR, 36, 0, true, false, false);
            contentBundle.setIdGenerator(new UUIDGenerator());
        }
        if (containerBundle.getId() == null) {
            containerBundle.createId("id", "id", DBType.CHAR, 36, 0, true, false, false);
            containerBundle.setIdGenerator(new UUIDGenerator());
        }
        EntityBundle bundle = new EntityBundle(tableName, null, tableName, false, false, CrossData.class);

        // Copying the id attribute gives the link column the same type as the container's id,
        // under the new name and column.
        PersistAttribute persContainerId = containerBundle.getId().copy();
        persContainerId.setName(CONTAINER_ID);
        persContainerId.setColumn(CONTAINER_ID_COLUMN);
        bundle.addPersistAttribute(persContainerId);
        DBIndex dbIndex = new DBIndex(CROSS_CT + LangUtils.getRandomIndexString(4), null);
        dbIndex.addAttribute(persContainerId);
        bundle.addIndex(dbIndex);

        PersistAttribute persContentId = contentBundle.getId().copy();
        persContentId.setName(CONTENT_ID);
        persContentId.setColumn(CONTENT_ID_COLUMN);
        bundle.addPersistAttribute(persContentId);
        dbIndex = new DBIndex(CROSS_CN + LangUtils.getRandomIndexString(4), null);
        dbIndex.addAttribute(persContentId);
        bundle.addIndex(dbIndex);
        return bundle;
    }

    /**
     * Builds the link bundle, registers it with EntityMapper and has the manager verify its table.
     */
    private void createCrossBundle(EntityBundle containerBundle, EntityBundle contentBundle, String tableName) {
        EntityBundle bundle = createCrossBundleInt(containerBundle, contentBundle, tableName);

        EntityMapper.addBundleInt(bundle);
        manager.verifyTable(bundle);
    }

    /**
     * Returns the live list, so changes by callers show up in this provider.
     */
    public List<EntityBundle> getCrossList() {
        return crossList;
    }

    /**
     * Returns the live map, not a copy.
     */
    public Map<String, Map<String, CrossTable>> getCrossMap() {
        return crossMap;
    }

}
