/*
 * Builds an EntityBundle, the mapping of one Java class to a table, from JPA annotations and the
 * project's AContainerAttribute, AParentAttribute and AParentBundle annotations. getBundle first
 * fixes names and the embeddable flag, then maps getters and annotated fields up the class chain,
 * then links the bundle to an already registered parent or sets up its id, and finally pulls in
 * getters named by the parent annotations. The parentEntity field is the only state: the
 * two-argument getBundle sets it and preprocessBundle reads it. Embedded targets are mapped by
 * fresh provider instances and registered through EntityMapper.addBundleInt.
 */
package org.cyvevio.bundle;

import java.lang.reflect.AccessibleObject;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.persistence.Basic;
import javax.persistence.CascadeType;
import javax.persistence.Column;
import javax.persistence.DiscriminatorColumn;
import javax.persistence.DiscriminatorValue;
import javax.persistence.Embeddable;
import javax.persistence.Embedded;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;
import javax.persistence.Inheritance;
import javax.persistence.JoinTable;
import javax.persistence.ManyToMany;
import javax.persistence.ManyToOne;
import javax.persistence.MapKey;
import javax.persistence.MappedSuperclass;
import javax.persistence.OneToMany;
import javax.persistence.OneToOne;
import javax.persistence.OrderBy;
import javax.persistence.PrimaryKeyJoinColumn;
import javax.persistence.PrimaryKeyJoinColumns;
import javax.persistence.SequenceGenerator;
import javax.persistence.Table;
import javax.persistence.Transient;
import javax.persistence.UniqueConstraint;

import org.cyvevio.annotations.AContainerAttribute;
import org.cyvevio.annotations.AParentAttribute;
import org.cyvevio.annotations.AParentBundle;
import org.cyvevio.bundle.attribute.CascadePolicy;
import org.cyvevio.bundle.attribute.ContainerAttribute;
import org.cyvevio.bundle.attribute.DBIndex;
import org.cyvevio.bundle.attribute.PersistAttribute;
import org.cyvevio.bundle.attribute.PersistencePolicy;
import org.cyvevio.exception.CyveVioException;
import org.cyvevio.exception.EntityNotMappedException;
import org.cyvevio.generator.GeneratorFactory;
import org.cyvevio.generator.IntIncrementIdGenerator;
import org.cyvevio.generator.LongIncrementIdGenerator;
import org.cyvevio.generator.UUIDGenerator;
import org.cyvevio.inface.IBundleProvider;
import org.cyvevio.utils.Condition;
import org.cyvevio.utils.DBType;
import org.cyvevio.utils.LangUtils;
import org.cyvevio.utils.SnipUtils;
import org.cyvevio.utils.TypeUtils;

/**
 * Naive annotation based meta data provider
 * Uses JPA annotations.
 */

public class DefaultMappingProvider implements IBundleProvider {

/**
 * Set only by the two-argument getBundle; when non-null, every bundle this instance builds is made
 * embeddable under that parent. It is never cleared, so later one-argument calls on the same
 * instance keep using it.
 */
private String parentEntity;

    /**
     * Types that TypeUtils.isPrimitive accepts are rejected before any bundle is built, since they
     * have no attributes to map.
     */
    @Override
    public EntityBundle getBundle(Object entity) throws EntityNotMappedException {
        Class<? extends Object> clazz = LangUtils.getClazz(entity);
        if (TypeUtils.isPrimitive(clazz)) {
            throw new EntityNotMappedException("***Error - native class mapping:  " + clazz.getName());
        }
        EntityBundle entityBundle = preprocessBundle(clazz);

        // Getters are mapped before fields. Any reflection or mapping failure in either walk is
        // rethrown as EntityNotMappedException naming the class, with the cause attached.
        try {
            processMethods(clazz, entityBundle, null, true);
                processFields(clazz, entityBundle);

        } catch (Exception e) {
            throw new EntityNotMappedException("***Error - mapping:  " + clazz.getName(), e);
        }
        // Embeddable bundles skip post-processing entirely: no parent link, id check, unique
        // indexes or discriminator.
        if (!entityBundle.isEmbeddable())postProcessBundle(clazz, entityBundle);
        // When AParentBundle is present, a single AParentAttribute on the same class is ignored;
        // only the list inside AParentBundle is processed, in its declared order.
        AParentBundle aparents = clazz.getAnnotation(AParentBundle.class);
        if (aparents!=null) {
            for (AParentAttribute ap : aparents.parents()) {
                processParent(entityBundle, ap);
            }
        } else {
            AParentAttribute ap = clazz.getAnnotation(AParentAttribute.class);
            if (ap != null) {
                processParent(entityBundle, ap);
            }
        }
        return entityBundle;
    }

    /**
     * Picks the class whose getters are added. With an empty parentClass it climbs parentLevel
     * superclasses from the bundle's class, so 0 means the class itself and 2 its grandparent.
     * Otherwise it loads the named class. Failures are printed rather than thrown, so getBundle
     * still returns the bundle without those attributes.
     */
    private void processParent(EntityBundle entityBundle, AParentAttribute ap) {
        try {
            Class<? extends Object> parentClass = null;
            if (ap.parentClass().length()<=0) {
                parentClass = entityBundle.getClazz();
                for (int i = 0; i < ap.parentLevel(); ++i) {
                    parentClass = parentClass.getSuperclass();
                }
            } else {
                parentClass = LangUtils.getClazz(ap.parentClass());
            }
            // The methods list and the include flag become processMethods' filter, and the walk
            // again continues from that class up to Object.
            processMethods(parentClass, entityBundle, Arrays.asList(ap.methods()), ap.include());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Stores the parent before mapping, so preprocessBundle marks the result as embedded in that
     * parent entity.
     */
    public EntityBundle getBundle(Object entity, String parent) throws EntityNotMappedException {
        parentEntity = parent;
        return getBundle(entity);
    }

    private EntityBundle preprocessBundle(Class<? extends Object> clazz) {
        String bname = null;
        String tschema = null;
        String tname = null;
        Entity entity = clazz.getAnnotation(Entity.class);
        if (entity == null) {
            bname = clazz.getName();
        } else {
            bname = entity.name();
        }
        Table table = clazz.getAnnotation(Table.class);
        if (table == null) {
            tname = LangUtils.underlineName(clazz.getSimpleName()).toUpperCase();
        } else {
            tname = LangUtils.defaultIfEmpty(table.name(), LangUtils.underlineName(clazz.getSimpleName()).toUpperCase());
            tschema = table.schema();
        }
        EntityBundle bundle = new EntityBundle(bname, tschema, tname, clazz.getName(), false, true);
        // Without a stored parent, only an @Embeddable class becomes embeddable, and its
        // superclass name is recorded as the parent entity. With a stored parent, the class is
        // embeddable whatever its annotations.
        if (parentEntity==null) {
            Embeddable embeddable = clazz.getAnnotation(Embeddable.class);
            if (embeddable != null) {
                bundle.setParentEntity(clazz.getSuperclass().getName());
                bundle.setEmbeddable(true);
            }
        } else{
            bundle.setParentEntity(parentEntity);
            bundle.setEmbeddable(true);
        }
        // A @MappedSuperclass bundle is flagged uncheckable; its mapping is otherwise built the
        // same way.
        MappedSuperclass superclass = clazz.getAnnotation(MappedSuperclass.class);
        if (superclass!=null) {
            bundle.setUncheckable(true);
        }
        return bundle;
    }

    /**
     * Walks the class and then each superclass until Object. Object-level names and the names
     * toString, flush, restore, hashCode, equals, clone and getClass are skipped. A null or empty
     * propNames maps every method. Otherwise include=true keeps only the listed names and
     * include=false keeps all but them; for example {"getCode"} with include=false maps every
     * getter except getCode.
     */
    private void processMethods(Class<? extends Object> clazz, EntityBundle entityBundle, List<String> propNames, boolean include) throws EntityNotMappedException, SecurityException, NoSuchMethodException {
        if (clazz.equals(Object.class)) {
            return;
        }
        if (clazz.getDeclaredMethods() != null) {
            for (Method method : clazz.getDeclaredMethods()) {
                if (!method.getName().equals("toString")&&!method.getName().equals("flush")&&
                        !method.getName().equals("restore")&&
                        !method.getName().equals("hashCode")&&!method.getName().equals("equals")&&
                        !method.getName().equals("clone")&&!method.getName().equals("getClass")) {
                    if (propNames == null || propNames.size() <= 0 || (propNames.contains(method.getName()) ? include : !include)) {
                    Transient trans = method.getAnnotation(Transient.class);
                    if (trans == null) {
                        Class<?> type = method.getReturnType();
                        Class<?> clz = LangUtils.resolveClass(method, type);
                        // Any public or private no-arg, non-void method counts as a getter,
                        // whatever its name, because only the parameter count and the return type
                        // are checked.
                        if (method.getParameterTypes().length == 0 && !type.equals(void.class)) {// getter only
                            String attrName = LangUtils.prepareName(method.getName());
                            // An unannotated getter becomes a simple column only when its resolved
                            // class equals its return type and that type is primitive-like. In
                            // every other case it becomes a plain container pointing at the
                            // resolved class, with no cascade or key.
                            if (method.getAnnotations().length == 0) {
                                {
                                    if (type.equals(clz) && TypeUtils.isPrimitive(type)) {
                                        processSimple(entityBundle, type, attrName);
                                    } else {
                                        entityBundle.createContainer(attrName, clz.getName(), null, null, false, false);
                                    }
                                }
                            } else {
                                // AContainerAttribute takes precedence: when it is present, JPA
                                // annotations on the same getter are not read.
                                AContainerAttribute containerAnnotation = method.getAnnotation(AContainerAttribute.class);
                                if (containerAnnotation!=null) {
                                    processContainer(entityBundle, clz, attrName, containerAnnotation);
                                } else {
                                    readAnnotations(entityBundle, method, attrName, clz);
                                }
                            }
                        }
                    } // end of trans
                }
                }
            }
            // The recursion runs after the declared methods, so a subclass's attributes are
            // created before the inherited ones with the same name.
            processMethods(clazz.getSuperclass(), entityBundle, propNames, include);
        }
    }

    /**
     * A getter cannot declare nullability or sizes, so the column gets the Java type's default
     * scale and precision, and is insertable, updatable and nullable.
     */
    private void processSimple(EntityBundle entityBundle, Class<?> type, String attrName) {
        int scale = TypeUtils.getDefaultScale(type);
        entityBundle.createPersist(attrName, LangUtils.underlineName(attrName).toUpperCase(),
                TypeUtils.getTypeByValue(type),
                scale,
                TypeUtils.getDefaultPrecision(type), true, true, true );
        //we couldn't determine nullability from 'getter' method;
    }

    /**
     * An embedded target is built with this entity as its parent and registered with addBundleInt.
     * Any other target is mapped when it is first used, so containers that point at each other
     * do not map each other again.
     */
    private void processContainer(EntityBundle entityBundle, Class<?> clz, String attrName, AContainerAttribute containerAnnotation) throws EntityNotMappedException {
        // Key attribute, policy, embedded flag and lazy fetch come straight from the annotation.
        entityBundle.createContainer(attrName, clz.getName(), containerAnnotation.mapKeyAttribute(), containerAnnotation.policy(), containerAnnotation.embedded(), containerAnnotation.fetchLazy());
        if (containerAnnotation.embedded()) {
            // A separate provider is used so this instance's parentEntity stays unchanged while
            // the new bundle gets this entity as its parent.
            EntityBundle embedded = new DefaultMappingProvider().getBundle(clz, entityBundle.getEntity());
            entityBundle.addEmbeded(embedded);
            EntityMapper.addBundleInt(embedded);
        }
    }


    private void processFields(Class<?> clazz, EntityBundle entityBundle) throws EntityNotMappedException, SecurityException, NoSuchMethodException {
            if (clazz.equals(Object.class)) return;
            if (clazz.getDeclaredFields() != null) {
                for (Field field : clazz.getDeclaredFields()) {
                    if (!field.getName().equals("serialVersionUID")) {
                    Transient trans = field.getAnnotation(Transient.class);
                    if (trans == null && (field.getAnnotations().length>0)) {
                        Class<?> clz = LangUtils.resolveClass(field, field.getType());
                        String attrName = field.getName();
                        readAnnotations(entityBundle, field, attrName, clz);
                    }
                    }
                }
                processFields(clazz.getSuperclass(), entityBundle);
            }
    }

    /**
     * Long and Integer ids, boxed or primitive, get increment generators, starting at the
     * SequenceGenerator initial value when one is found, with a step of 1. Every other id type
     * gets UUIDs.
     */
    private void provideGenerator(EntityBundle entityBundle, Class<?> clazz, GeneratedValue generatedValue, SequenceGenerator generator) {
        // Example: a Long id with @SequenceGenerator(initialValue = 100) gets
        // LongIncrementIdGenerator(100, 1); the same on an int id gets
        // IntIncrementIdGenerator(100, 1). This runs for every @Id, whether or not @GeneratedValue
        // is present.
        Long startSequence = null;
        Long step = 1L;
        if (generator!=null) {
            startSequence = (long)generator.initialValue();
        }
        if (clazz.equals(Long.class) || clazz.equals(long.class)) {
            if (startSequence==null) {
                entityBundle.setIdGenerator(new LongIncrementIdGenerator());
            } else {

                entityBundle.setIdGenerator(new LongIncrementIdGenerator(startSequence, step));
            }
        }else if (clazz.equals (Integer.class) || clazz.equals(int.class)) {
            if (startSequence==null) {
                entityBundle.setIdGenerator(new IntIncrementIdGenerator());
            } else {
                entityBundle.setIdGenerator(new IntIncrementIdGenerator(startSequence.intValue(), step.intValue()));
            }
        } else {
            entityBundle.setIdGenerator(new UUIDGenerator());
        }
    }

    private void readAnnotations(EntityBundle entityBundle, AccessibleObject ao, String attrName, Class<?> clz) throws EntityNotMappedException, SecurityException, NoSuchMethodException {
            String refClass = clz.getName();
            processColumn(entityBundle, ao, attrName, clz);
            Basic basic = ao.getAnnotation(Basic.class);
            if (basic != null) {
                entityBundle.createPersist(attrName, attrName, TypeUtils.getTypeByValue(clz),
                        TypeUtils.getDefaultScale(clz),
                        TypeUtils.getDefaultPrecision(clz), true, true, true );
            }
            Id id = ao.getAnnotation(Id.class);
            // An @Id gets a non-nullable column named after the attribute, and a string id gets
            // scale 36, enough for a UUID text.
            if (id != null) {
                DBType type = TypeUtils.getTypeByValue(clz);
                int scale = TypeUtils.getDefaultScale(type);
                if (type.equals(DBType.STRING)) {
                    scale = 36;
                }
                entityBundle.createId(attrName, attrName, type,
                        scale, 0, true, true, false );
                provideGenerator(entityBundle, clz, ao.getAnnotation(GeneratedValue.class), ao.getAnnotation(SequenceGenerator.class));
            }
            // refClass may be replaced by a relation's targetEntity, and that value is what an
            // @Embedded container points to, while the embedded bundle itself is still built from
            // clz.
            refClass = processRelations(entityBundle, ao, attrName, refClass);
            Embedded embedded = ao.getAnnotation(Embedded.class);
            if (embedded != null) {
                entityBundle.createContainer(attrName, refClass, null, null, true, false);
                EntityBundle e = new DefaultMappingProvider().getBundle(clz, entityBundle.getEntity());
                entityBundle.addEmbeded(e);
                EntityMapper.addBundleInt(e);
            }
    }

    /**
     * Each relation annotation present creates its own container. targetEntity overrides the
     * referenced class for ManyToOne, OneToMany and ManyToMany when it is not the JPA default
     * void.class. The override carries into the checks that follow, so a later annotation without
     * targetEntity inherits it. OneToOne uses the class as found, and ManyToOne has no mappedBy
     * but records optional.
     */
    private String processRelations(EntityBundle entityBundle, AccessibleObject ao, String attrName, String refClass) throws EntityNotMappedException {
        MapKey mapkey = ao.getAnnotation(MapKey.class);
        OrderBy orderBy = ao.getAnnotation(OrderBy.class);
        ManyToOne mto = ao.getAnnotation(ManyToOne.class);
        JoinTable joinTable = ao.getAnnotation(JoinTable.class);
        if (mto != null) {
            if (!mto.targetEntity().equals(void.class)) {
                refClass = mto.targetEntity().getName();
            }
            setContainer(entityBundle, attrName, refClass, mapkey, orderBy, mto.cascade(), mto.fetch(), null, joinTable).setOptional(mto.optional());
        }
        OneToOne oto = ao.getAnnotation(OneToOne.class);
        if (oto != null) {
            setContainer(entityBundle, attrName, refClass, mapkey, orderBy, oto.cascade(), oto.fetch(), oto.mappedBy(), joinTable);
        }
        OneToMany otm = ao.getAnnotation(OneToMany.class);
        if (otm != null) {
            if (!otm.targetEntity().equals(void.class)) {
                refClass = otm.targetEntity().getName();
            }
            setContainer(entityBundle, attrName, refClass, mapkey, orderBy, otm.cascade(), otm.fetch(), otm.mappedBy(), joinTable);
        }
        ManyToMany mtm = ao.getAnnotation(ManyToMany.class);
        if (mtm != null) {
            if (!mtm.targetEntity().equals(void.class)) {
                refClass = mtm.targetEntity().getName();
            }
            setContainer(entityBundle, attrName, refClass, mapkey, orderBy, mtm.cascade(), mtm.fetch(), mtm.mappedBy(), joinTable);
        }
        return refClass;
    }

    /**
     * Empty map key, order and mappedBy strings are treated as unset. Only ALL, PERSIST and REMOVE
     * cascades are mapped, to ALL, INSERT and DELETE; the other cascade types are dropped. Every
     * relation first gets a DELETE that is not cascaded, so its elements are deleted with the owner
     * only by REMOVE or ALL (see ContainerAttribute.isCascadeDelete).
     */
    private ContainerAttribute setContainer(EntityBundle entityBundle, String attrName, String refClass, MapKey mapkey,
            OrderBy orderby, CascadeType []cascadeTypes, FetchType fetch, String mappedBy, JoinTable joinTable) {
        // The container starts with no key or policy, and the annotation values are layered on
        // afterwards.
        ContainerAttribute container = entityBundle.createContainer(attrName, refClass, null, null, false, false);
        if (mapkey!=null && mapkey.name().length()>0) {
            container.setMapKeyAttribute(mapkey.name());
        }
        if (orderby!=null && orderby.value().length()>0) {
            container.setOrderBy(orderby.value());
        }
        if (mappedBy!=null && mappedBy.length()>0) {
            container.setMappedBy(mappedBy);
        }
        // Only LAZY marks the container lazy; EAGER and anything else leave it eager.
        container.setFetchLazy(fetch.equals(FetchType.LAZY));
        if (joinTable!=null) {
            // Only the join table's name is taken; its join columns are not read.
            container.setLinkTable(joinTable.name());
        }
        container.addCascade(new CascadePolicy(PersistencePolicy.DELETE, false));
        // Example: cascade = {PERSIST, MERGE} leaves DELETE(false) and INSERT(true), with MERGE
        // dropped.
        for (CascadeType ct : cascadeTypes) {
            switch (ct) {
                case ALL: container.addCascade(new CascadePolicy(PersistencePolicy.ALL,true)); break;
                case PERSIST: container.addCascade(new CascadePolicy(PersistencePolicy.INSERT,true));break;
                case REMOVE: container.addCascade(new CascadePolicy(PersistencePolicy.DELETE,true));break;
                default: break;
            }
        }
        return container;
    }

    private void processColumn(EntityBundle entityBundle, AccessibleObject ao, String attrName, Class<?> clz) {
        Column column = ao.getAnnotation(Column.class);
        if (column != null) {
            // an undeclared size (scale 0) gets the default of the type, as an unannotated attribute
            entityBundle.createPersist(attrName, column.name(), TypeUtils.getTypeByValue(clz),
                    column.scale() == 0 ? TypeUtils.getDefaultScale(clz) : column.scale(),
                    column.precision(), column.insertable(),
                    column.updatable(), column.nullable());
        }
    }

    private void postProcessBundle(Class<? extends Object> clazz, EntityBundle entityBundle) {
            // The parent is looked up by name in the EntityMapper map, so it must be registered
            // before the child for the child to be linked. Otherwise this bundle is treated as a
            // root and gets the strategy and id handling below. Without a parent entity the
            // parent is the bundle of the superclass.
            EntityBundle parent = EntityMapper.getBundleMap().get(entityBundle.getParentEntity() != null
                    ? entityBundle.getParentEntity() : LangUtils.entityName(clazz.getSuperclass()));
            if (parent != null) {
                PrimaryKeyJoinColumn p = clazz.getAnnotation(PrimaryKeyJoinColumn.class);
                PrimaryKeyJoinColumns ps = clazz.getAnnotation(PrimaryKeyJoinColumns.class);
                // A part is read with its parent's rows, so it is no child listed on its own.
                if (p == null && ps == null) {
                    // A child is registered with the parent bundle that was found, so it is
                    // visited through that parent.
                    parent.addChild(entityBundle);
                }
                if (p != null) {
                    // Each part records the attribute whose column matches the join column name.
                    // For the single annotation a failed lookup is printed and skipped, while in
                    // the plural form below it is not caught and leaves getBundle.
                    try {
                        parent.addPart(new EntityPart(entityBundle.getEntity(), entityBundle.getAttributeByColumn2(p.name()).getName(), true));
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                if (ps != null) {
                    for (PrimaryKeyJoinColumn p1 : ps.value()) {
                        parent.addPart(new EntityPart(entityBundle.getEntity(), entityBundle.getAttributeByColumn2(p1.name()).getName(), true));
                    }
                }
            } else {

                        // Only a root bundle records an inheritance strategy; a strategy declared
                        // on a child is not read.
                        Inheritance inheritance = clazz.getAnnotation(Inheritance.class);
                        if (inheritance != null) {
                            entityBundle.setStrategy(inheritance.strategy());
                        }
                    // Without an @Id, an attribute named exactly "id" becomes the id and is made
                    // non-nullable. LONG and INT ids get increment generators, and STRING or CHAR
                    // ids get UUIDs only when their scale is at least 36. Other types get no
                    // generator, and when no "id" attribute exists either, mapping fails with
                    // CyveVioException.
                    if (entityBundle.getId()==null) {
                        PersistAttribute persist = entityBundle.getAttributeList().stream().filter(a -> a.getName().equals("id")).findFirst().orElse(null);
                        if (persist != null) {
                        entityBundle.setId(persist);
                        persist.setNullable(false);

                        switch (persist.getType()) {
                            case STRING: {
                                if (persist.getScale()>=36) {
                                    entityBundle.setIdGenerator(GeneratorFactory.uUIDGenerator());
                                }
                                break;
                            }
                            case LONG:{
                                entityBundle.setIdGenerator(GeneratorFactory.longIncrementIdGenerator());
                                break;
                            }
                            case INT: {
                                entityBundle.setIdGenerator(GeneratorFactory.intIncrementIdGenerator());
                                break;
                            }
                            case CHAR:  {
                                if (persist.getScale()>=36) {
                                entityBundle.setIdGenerator(GeneratorFactory.uUIDGenerator());
                                }
                                break;
                            }
                            default:
                                break;
                        }
                        }
                        if (entityBundle.getId()==null) throw new CyveVioException("***Entity without Id ! ");
                    }
                    // Oversized ids are cut to UUID length, so a 4000-wide string id becomes 36;
                    // this applies to @Id ids too.
                    if (entityBundle.getId().getScale()>255) {
                        entityBundle.getId().setScale(36);
                    }
            }
            // Each unique constraint becomes one UNIQUE index, for roots and children alike. The
            // counter is increased before use, so names start at 2, as in "2_" followed by 4
            // random characters, then "3_". Column names that match no attribute are skipped, so
            // an index can end up with no attributes.
            Table table = clazz.getAnnotation(Table.class);
            if (table != null && table.uniqueConstraints() != null && table.uniqueConstraints().length > 0) {
                int i = 1;
                for (UniqueConstraint constraint : table.uniqueConstraints()) {
                    ++i;
                    DBIndex index = new DBIndex(i+"_"+LangUtils.getRandomIndexString(4), SnipUtils.UNIQUE);
                    entityBundle.addIndex(index);
                    for (String name : constraint.columnNames()) {
                        PersistAttribute cp = entityBundle.getAttributeByColumn(name);
                        if (cp != null) {
                            index.addAttribute(cp);
                        }
                    }
                }
            }
            Entity entity = clazz.getAnnotation(Entity.class);
            DiscriminatorValue value = clazz.getAnnotation(DiscriminatorValue.class);
            DiscriminatorColumn discriminatorColumn = clazz.getAnnotation(DiscriminatorColumn.class);

            // The discriminator needs both @Entity and @DiscriminatorColumn. Its value is the
            // @DiscriminatorValue when present, else the bundle's entity name; a column TYPE on
            // entity Order without a value gives the condition TYPE with Order.
            if (entity!=null && discriminatorColumn!=null) {
                entityBundle.setDiscriminator(new Condition(discriminatorColumn.name(), value==null?entityBundle.getEntity():value.value()));
            }
        }

    /**
     * Each call returns a new empty list, so callers can add to it without affecting later calls.
     */
    @Override
    public List<EntityBundle> provideNonVolatile() {
        return new ArrayList<>();
    }

    @Override
    public void explore() throws Exception {

    }

    @Override
    public EntityBundle getItem(String entityName) {
        return null;
    }

    @Override
    public List<EntityBundle> getSchemaList() {
        return null;
    }
}
