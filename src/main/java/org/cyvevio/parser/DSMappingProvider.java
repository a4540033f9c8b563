/*
 * Builds entity-mapping bundles from XML mapping documents read through IXMLReader. processRoot
 * turns each root element into a schema bundle and applies its standard attributes (id, id
 * generator and shared simple attributes). It then walks the entity and realm elements, and
 * processEntity recursively fills each entity with attributes, references, conditions, indexes,
 * parts, persistable children and containers. Every schema and entity bundle is stored in one
 * name-keyed map, and first-seen bundles are appended to the lists that getSchemaList and
 * provideNonVolatile return. Embedded containers look up entities already in that map, so element
 * order in the files affects the result.
 */
package org.cyvevio.parser;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.cyvevio.bundle.DefaultMappingProvider;
import org.cyvevio.bundle.EntityBundle;
import org.cyvevio.bundle.EntityMapper;
import org.cyvevio.bundle.EntityPart;
import org.cyvevio.bundle.PersistableChildBundle;
import org.cyvevio.bundle.attribute.DBIndex;
import org.cyvevio.bundle.attribute.PersistAttribute;
import org.cyvevio.bundle.attribute.PersistencePolicy;
import org.cyvevio.bundle.attribute.Reference;
import org.cyvevio.exception.EntityNotMappedException;
import org.cyvevio.generator.ContextIdGenerator;
import org.cyvevio.generator.IntIncrementIdGenerator;
import org.cyvevio.generator.LongIncrementIdGenerator;
import org.cyvevio.generator.UUIDGenerator;
import org.cyvevio.inface.IBundleProvider;
import org.cyvevio.inface.IIdGenerator;
import org.cyvevio.inface.IXMLReader;
import org.cyvevio.utils.Condition;
import org.cyvevio.utils.DBType;
import org.cyvevio.utils.LangUtils;
import org.cyvevio.utils.LogicValue;
import org.cyvevio.utils.TypeUtils;

public class DSMappingProvider extends AbstractProvider<EntityBundle>
        implements IBundleProvider {
    /**
     * Entity bundles (not schemas) in the order their names were first seen; a later entity with a
     * repeated name replaces the map entry but not this list's element.
     */
    private List<EntityBundle> bundleList = new ArrayList<EntityBundle>();
    /**
     * One namespace shared by schema and entity bundles, keyed by entity name; a schema and an
     * entity with the same name overwrite each other here.
     */
    private Map<String, EntityBundle> bundleMap = new HashMap<String, EntityBundle>();
    /**
     * Schema bundles, one per distinct root name, in first-seen order.
     */
    private List<EntityBundle> schemaList = new ArrayList<EntityBundle>();

    public DSMappingProvider(IXMLReader... readers) {
        super(readers);
    }

    /**
     * Handles one root element: the schema bundle is registered first, so that the standard
     * attributes and id it receives are in place before any entity or realm under it is processed.
     */
    @Override
    protected void processRoot(IXMLReader element) throws EntityNotMappedException,
            SecurityException, NoSuchMethodException{
        // db_schema is read as a boolean that defaults to false when absent or not boolean text.
        EntityBundle schemaBundle = new EntityBundle(element.getAttribute("name"),
                LangUtils.isBooleanString(element.getAttribute("db_schema"), false));
        // Map.put returns the previous value, so only a name not seen before is appended to the
        // schema list.
        if (bundleMap.put(schemaBundle.getEntity(), schemaBundle) == null){
            schemaList.add(schemaBundle);
        }
        // Only the first standart_attributes element is used; any further ones are ignored.
        if (element.getChildren("standart_attributes").length>0){
            processStandardAttributes(schemaBundle, element.getChildren("standart_attributes")[0]);
        }
        for (IXMLReader entity: element.getChildren("entity")){
            processEntity(schemaBundle, entity, false);
        }
        for (IXMLReader child: element.getChildren("realm")){
            processRealm(schemaBundle, child);
        }
    }

    /**
     * Requires at least one id child, since indexing [0] on an empty array throws
     * ArrayIndexOutOfBoundsException. The same id element supplies both the id attribute and its
     * generator.
     */
    private void processStandardAttributes(EntityBundle schemaBundle, IXMLReader element) {
        schemaBundle.setColumnPrefix(element.getAttribute("prefix"));
        processId(element.getChildren("id")[0], schemaBundle);
        schemaBundle.setIdGenerator(processIdGenerator(element.getChildren("id")[0]));
        for (IXMLReader attribute: element.getChildren("simple_attribute")){
            processSimpleAttribute(attribute, schemaBundle);
        }
    }

    /**
     * Realms add no bundle of their own; their entities become children of the schema-level bundle
     * passed in.
     */
    private void processRealm(EntityBundle parent, IXMLReader realm) throws EntityNotMappedException, SecurityException, NoSuchMethodException{
        // Prefix and suffix are set on that same bundle, so a nested realm overwrites the values
        // set by its outer realm, and they are not restored after the nested realm returns.
        parent.setTablePrefix(realm.getAttribute("prefix"));
        parent.setSuffix(realm.getAttribute("suffix"));
        for (IXMLReader entity: realm.getChildren("entity")){
            processEntity(parent, entity, false);
        }
        for (IXMLReader child: realm.getChildren("realm")){
            processRealm(parent, child);
        }
    }

    /**
     * Creates the bundle for one entity element and returns it, so that processParts can name the
     * part after it. With isPart true, only name and table are passed, so class and uncheckable
     * are not read for parts.
     */
    private EntityBundle processEntity(EntityBundle parent, IXMLReader entity, boolean isPart)
            throws EntityNotMappedException, SecurityException, NoSuchMethodException {
        EntityBundle bundle = null;
        if (isPart){
            bundle = parent.createPart(
                    entity.getAttribute("name"),
                    entity.getAttribute("table")
            );
        } else {
            bundle = parent.createChild(
                    entity.getAttribute("name"),
                    entity.getAttribute("table"),
                    entity.getAttribute("class"),
                    LangUtils.isBooleanString(entity.getAttribute("uncheckable"), false)
            );
        }
        // As in processRoot, only a first occurrence of the entity name is added to bundleList.
        if (bundleMap.put(bundle.getEntity(), bundle) == null){
            bundleList.add(bundle);
        }

        // Simple attributes are created before indexes, because processIndex looks attributes up
        // by name on this bundle.
        for (IXMLReader attribute: entity.getChildren("simple_attribute")){
            processSimpleAttribute(attribute, bundle);
        }
        // Reference attributes receive the parent bundle as well, because their column type comes
        // from the parent's id.
        for (IXMLReader reference: entity.getChildren("reference_attribute")){
            processReferenceAttribute(parent, reference, bundle);
        }
        for (IXMLReader backReference: entity.getChildren("back_reference_attribute")){
            bundle.addBackReference(
                backReference.getAttribute("name"),
                backReference.getAttribute("entity"),
                backReference.getAttribute("reference_attribute")
            );
        }
        for (IXMLReader reference: entity.getChildren("cross_reference_attribute")){
            bundle.addCrossReference(
                reference.getAttribute("name"),
                reference.getAttribute("entity"),
                reference.getAttribute("cross_entity"),
                reference.getAttribute("join_attribute"),
                reference.getAttribute("join_from_child")
            );
        }
        // Each logic_condition child replaces the discriminator, so the last one in document order
        // is kept.
        for (IXMLReader attribute: entity.getChildren("logic_condition")) {
            bundle.setDiscriminator(processLogic(attribute));
        }
        for (IXMLReader index:entity.getChildren("index")){
            processIndex(bundle, index);
        }
        // Nested entities are created as children of this bundle after its own attributes are set,
        // and are processed recursively.
        for (IXMLReader child: entity.getChildren("entity")){
            processEntity(bundle, child, false);
        }
        for (IXMLReader part: entity.getChildren("entity_part")){
            processParts(bundle, part);
        }
        for (IXMLReader child: entity.getChildren("persistable_child")){
            processPersistedChild(bundle, child);
        }
        for (IXMLReader reference: entity.getChildren("reference")){
            processReference(bundle, reference);
        }
        // container_attribute and embeddable elements are handled identically; embedding is
        // decided by the embedded attribute, not by the element name.
        for (IXMLReader containerAttribute:entity.getChildren("container_attribute")){
            processContainerAttribute(bundle, containerAttribute);
        }
        for (IXMLReader containerAttribute:entity.getChildren("embeddable")){
            processContainerAttribute(bundle, containerAttribute);
        }
        return bundle;
    }

    /**
     * A part either defines its entity inline (the first nested entity element, built as a part of
     * this bundle) or names an existing one by entity, falling back to class when entity is empty.
     */
    private void processParts(EntityBundle bundle, IXMLReader part)
            throws EntityNotMappedException, SecurityException, NoSuchMethodException {
        String entityAttr = part.getAttribute("entity");
        String klass = part.getAttribute("class");
        String joinFromChildStr = part.getAttribute("join_from_child");
        // join_from_child is case-insensitive here: "TRUE" and "true" both give true, and any
        // other value or no value gives false.
        boolean joinFromChild = joinFromChildStr != null && joinFromChildStr.equalsIgnoreCase("true");
        IXMLReader[] entityArr = part.getChildren("entity");
        if (entityArr.length > 0) {
            IXMLReader entity = entityArr[0];
            EntityBundle entityBundle = processEntity(bundle, entity, true);
            bundle.addPart(new EntityPart(
                    entityBundle.getEntity(),
                    part.getAttribute("join_attribute"),
                    joinFromChild)
            );
        } else {
            String entity = LangUtils.isEmptyString(entityAttr) ? klass : entityAttr;
            bundle.addPart(new EntityPart(
                    entity,
                    part.getAttribute("join_attribute"),
                    joinFromChild)
            );
        }
    }

    /**
     * Registers a collection or embedded attribute on the bundle. The item type is the entity
     * attribute, or the class when entity is empty.
     */
    private void processContainerAttribute(EntityBundle bundle, IXMLReader containerAttribute) throws EntityNotMappedException {
        String name = containerAttribute.getAttribute("name");
        String entity = containerAttribute.getAttribute("entity");
        String klass = containerAttribute.getAttribute("class");
        String policyStr = containerAttribute.getAttribute("policy");
        String embeddedStr = containerAttribute.getAttribute("embedded");
        // Unlike join_from_child, embedded is compared case-sensitively, so only the exact text
        // "true" enables it.
        boolean embedded = embeddedStr != null && embeddedStr.equals("true");
        String item = LangUtils.isEmptyString(entity) ? klass : entity;
        // An embeddable named by its class takes the first entity of these files mapped for it.
        for (int i = 0; embedded && !bundleMap.containsKey(item) && i < bundleList.size(); i++) {
            // A match replaces item with an entity name that is a bundleMap key, which ends the
            // loop through its containsKey test.
            if (item.equals(bundleList.get(i).getKlass())) {
                item = bundleList.get(i).getEntity();
            }
        }
        // Without a policy the container uses PersistencePolicy.ALL. A policy name that is not an
        // enum constant makes valueOf throw IllegalArgumentException.
        bundle.createContainer(
                name,
                item,
                containerAttribute.getAttribute("map_key_attribute"),
                policyStr == null ? PersistencePolicy.ALL : PersistencePolicy.valueOf(policyStr),
                embedded,
                false
        );
        // The embedded columns go to this bundle's table. Their bundle is an entity mapped earlier
        // in these files, or else the class is mapped as DefaultMappingProvider maps an embedded one.
        if (embedded) {
            EntityBundle embeddedBundle = bundleMap.get(item);
            if (embeddedBundle == null) {
                embeddedBundle = new DefaultMappingProvider().getBundle(item, bundle.getEntity());
                // A bundle built this way is registered with EntityMapper but not added to
                // bundleMap or bundleList.
                EntityMapper.addBundleInt(embeddedBundle);
            }
            bundle.addEmbeded(embeddedBundle);
        }
    }

    /**
     * Builds a persistable child bound to its parent and registers it before configuring it. The
     * entity name is name, or class when name is empty.
     */
    private void processPersistedChild(EntityBundle parent, IXMLReader child) throws EntityNotMappedException, SecurityException, NoSuchMethodException {
        String getAttributeName = child.getAttribute("get_attribute");
        String setAttributeName = child.getAttribute("set_attribute");
        String name = child.getAttribute("name");
        String klass = child.getAttribute("class");
        String joinFromChildStr = child.getAttribute("join_from_child");
        boolean joinFromChild = joinFromChildStr != null && joinFromChildStr.equalsIgnoreCase("true");
        String entity = LangUtils.isEmptyString(name) ? klass : name;
        PersistableChildBundle childEntityBundle = new PersistableChildBundle(
                parent,
                getAttributeName,
                setAttributeName,
                klass,
                entity,
                child.getAttribute("policy"),
                child.getAttribute("join_attribute"),
                joinFromChild
        );
        parent.addPersistableChild(childEntityBundle);
        childEntityBundle.setMapKeyAttribute(child.getAttribute("map_key_attribute"));
        // Each query child is parsed by its own DSQueryProvider and replaces the previous one, so
        // the last query is kept; the same holds for logic_condition.
        for(IXMLReader query: child.getChildren("query")){
                childEntityBundle.setQuery(
                        new DSQueryProvider(query).processQuery(query, null, null, null)
                );
        }
        for(IXMLReader logicCondition: child.getChildren("logic_condition")) {
            childEntityBundle.setCondition(processLogic(logicCondition));
        }
    }

    /**
     * Only the first collection with a query is used, searched in the order list, set, then map.
     * For example, a reference with both a set query and a list query becomes a list. A reference
     * with no query under any of them is never added to the bundle.
     */
    private void processReference(EntityBundle bundle, IXMLReader referElement) throws EntityNotMappedException {
        Reference reference = new Reference(referElement.getAttribute("name"));
        for (IXMLReader list: referElement.getChildren("list")){
            IXMLReader[] queries = list.getChildren("query");
            if (queries.length != 0){
                IXMLReader query = queries[0];
                reference.setList(
                        new DSQueryProvider(query).processQuery(query, null, null, null)
                );
                bundle.addReference(reference);
                return;
            }
        }
        for (IXMLReader set: referElement.getChildren("set")){
            IXMLReader[] queries = set.getChildren("query");
            if (queries.length != 0){
                IXMLReader query = queries[0];
                reference.setSet(
                        new DSQueryProvider(query).processQuery(query, null, null, null)
                );
                bundle.addReference(reference);
                return;
            }
        }
        // A map reference also takes key_attribute from the map element.
        for (IXMLReader map: referElement.getChildren("map")){
            IXMLReader[] queries = map.getChildren("query");
            if (queries.length != 0){
                IXMLReader query = queries[0];
                reference.setMap(
                        new DSQueryProvider(query).processQuery(query, null, null, null),
                        map.getAttribute("key_attribute")
                );
                bundle.addReference(reference);
                return;
            }
        }
    }

    /**
     * The index is attached to the bundle before its attributes are added to it. Each indexed
     * attribute is resolved by name against attributes already created on this bundle, which is
     * why processEntity handles simple attributes first.
     */
    private void processIndex(EntityBundle bundle, IXMLReader index){
        DBIndex dbIndex = new DBIndex(index.getAttribute("name"), index.getAttribute("type"));
        bundle.addIndex(dbIndex);
        for (IXMLReader attribute:index.getChildren("indexed_attibute")){
            dbIndex.addAttribute(
                    bundle.getAttribute(
                            attribute.getAttribute("name")
                    )
            );
        }
    }

    /**
     * Builds the id attribute. Type defaults to STRING, and a name that is not a DBType constant
     * makes valueOf throw. insertable and updatable are true unless the value is exactly "false".
     */
    private void processId(IXMLReader attribute, EntityBundle bundle){
        String dbType = attribute.getAttribute("type");
        DBType type = dbType == null ? DBType.STRING : DBType.valueOf(dbType);
        String scale = attribute.getAttribute("scale");
        String precision = attribute.getAttribute("precision");
        // A missing scale gives the default of the type and a missing precision 0; non-numeric
        // text throws NumberFormatException.
        int scaleValue = scale == null ? TypeUtils.getDefaultScale(type) : Integer.valueOf(scale);
        int precisionValue = precision == null ? 0 : Integer.valueOf(precision);
        String insertableStr = attribute.getAttribute("insertable");
        boolean insertable = insertableStr == null || !insertableStr.equals("false");
        String updatableStr = attribute.getAttribute("updatable");
        boolean updatable = updatableStr == null || !updatableStr.equals("false");
        bundle.createId(
                attribute.getAttribute("name"),
                attribute.getAttribute("column"),
                type,
                scaleValue,
                precisionValue,
                insertable,
                updatable,
                false
        );
    }

    /**
     * Chooses the id generator from the id's type and child elements. For example, type LONG with
     * an incremental_generator having seed "1" and increment "10" gives
     * LongIncrementIdGenerator(1, 10). STRING with only an incremental_generator falls through to
     * the context generator check and, failing that, to UUIDGenerator.
     */
    private IIdGenerator<?> processIdGenerator(IXMLReader attribute){
        String dbType = attribute.getAttribute("type");
        DBType type = dbType == null ? DBType.STRING : DBType.valueOf(dbType);
        for (IXMLReader reader: attribute.getChildren("incremental_generator")){
            // An incremental_generator returns only for LONG or INT. For those types, a missing
            // seed or increment makes valueOf throw NumberFormatException.
            switch (type){
            case LONG:
                return new LongIncrementIdGenerator(
                        Long.valueOf(reader.getAttribute("seed")),
                        Long.valueOf(reader.getAttribute("increment")));
            case INT:
                return new IntIncrementIdGenerator(
                        Integer.valueOf(reader.getAttribute("seed")),
                        Integer.valueOf(reader.getAttribute("increment")));
            default:
                break;
            }
        }
        // A context generator collects the name of each attribute child, in document order; only
        // the first context_generator element is read.
        IXMLReader[] contextGenerators = attribute.getChildren("context_generator");
        if (contextGenerators.length != 0){
            IXMLReader reader = contextGenerators[0];
            List<String> attributes = new ArrayList<String>();
            for (IXMLReader attr : reader.getChildren("attribute")) {
                attributes.add(attr.getAttribute("name"));
            }
            return new ContextIdGenerator(attributes);
        }
        // Without explicit generator elements, LONG and INT ids get increment generators built
        // with their no-argument constructors, and every other type gets UUIDGenerator.
        switch (type){
        case LONG:
            return new LongIncrementIdGenerator();
        case INT:
            return new IntIncrementIdGenerator();
        default:
            break;
        }
        return new UUIDGenerator();
    }

    /**
     * Builds one persisted column. For example, an attribute with no type, scale or precision
     * becomes STRING with the default scale for STRING and precision 0.
     */
    private void processSimpleAttribute(IXMLReader attribute,
                                        EntityBundle bundle) {
        String dbType = attribute.getAttribute("type");
        String scale = attribute.getAttribute("scale");
        String precision = attribute.getAttribute("precision");
        String nullableStr = attribute.getAttribute("nullable");
        // Nullability is true unless the value is exactly "false".
        boolean nullable = nullableStr == null || !nullableStr.equals("false");
        String insertableStr = attribute.getAttribute("insertable");
        boolean insertable = insertableStr == null || !insertableStr.equals("false");
        String updatableStr = attribute.getAttribute("updatable");
        boolean updatable = updatableStr == null || !updatableStr.equals("false");
        DBType type = dbType == null ? DBType.STRING : DBType.valueOf(dbType);
        int scaleValue = scale == null ? TypeUtils.getDefaultScale(type) : Integer.valueOf(scale);
        int precisionValue = precision == null ? 0 : Integer.valueOf(precision);
        bundle.createPersist(
                attribute.getAttribute("name"),
                attribute.getAttribute("column"),
                type,
                scaleValue,
                precisionValue,
                insertable,
                updatable,
                nullable
        );
    }

    /**
     * Builds a condition tree recursively: nested logic_condition elements become child
     * conditions, and attribute_value elements become leaf values, all combined under this
     * element's operation.
     */
    private Condition processLogic(IXMLReader logic) {
        List<Condition> childLogicList = new ArrayList<Condition>();
        for (IXMLReader childLogic: logic.getChildren("logic_condition")){
            childLogicList.add(processLogic(childLogic));
        }
        List<LogicValue> valueList = new ArrayList<LogicValue>();
        for (IXMLReader attributeValue: logic.getChildren("attribute_value")){
            LogicValue logicValue = new LogicValue(
                    attributeValue.getAttribute("attribute"),
                    attributeValue.getAttribute("constraint"),
                    attributeValue.getAttribute("value"));
            valueList.add(logicValue);
            // value_hook elements are children of the condition, not of the attribute_value, so
            // every hook is applied to each value in turn. Hooks are not used when the condition
            // has no attribute_value.
            for (IXMLReader valueHook:logic.getChildren("value_hook")){
                logicValue.setHook(
                    valueHook.getAttribute("entity"),
                    valueHook.getAttribute("attribute"),
                    valueHook.getAttribute("order"));
            }
        }
        return new Condition(logic.getAttribute("operation"), childLogicList, valueList);
    }

    /**
     * The reference column copies type, scale and precision from the parent bundle's id, not from
     * the referenced entity's id. nullable, insertable and updatable are true unless the value is
     * exactly "false".
     */
    private void processReferenceAttribute(EntityBundle parent, IXMLReader attribute,
                                              EntityBundle bundle) {
        String nullableStr = attribute.getAttribute("nullable");
        boolean nullable = nullableStr == null || !nullableStr.equals("false");
        String insertableStr = attribute.getAttribute("insertable");
        boolean insertable = insertableStr == null || !insertableStr.equals("false");
        String updatableStr = attribute.getAttribute("updatable");
        boolean updatable = updatableStr == null || !updatableStr.equals("false");
        PersistAttribute currentId = parent.getId();
        bundle.createReference(
                attribute.getAttribute("name"),
                attribute.getAttribute("entity"),
                attribute.getAttribute("column"),
                currentId.getType(),
                currentId.getScale(),
                currentId.getPrecision(),
                insertable,
                updatable,
                nullable
        );
    }

    @Override
    public EntityBundle getBundle(Object obj) throws EntityNotMappedException {
        return null;
    }

    /**
     * Returns the internal entity list itself, so entities added by later processing appear in it.
     */
    @Override
    public List<EntityBundle> provideNonVolatile() {
        return bundleList;
    }

    @Override
    public EntityBundle getItem(String entityName) {
        return null;
    }

    /**
     * Returns the internal schema list itself, in the order schema names were first seen.
     */
    @Override
    public List<EntityBundle> getSchemaList() {
        return schemaList;
    }
}
