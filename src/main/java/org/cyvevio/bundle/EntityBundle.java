/*
 * Holds the mapping metadata for one persistent entity and converts entity objects to and from
 * column-ordered value arrays. Attributes, the id, references, containers, inherited children and
 * embedded bundles are registered through the create/add methods. Each registration fills several
 * lookup maps keyed by column name, raw column and attribute name. complete() must then run to
 * freeze the id and attributes into parallel arrays (id first). flush, buildColumnsInt and
 * getColumnIndex read those arrays, and restore maps values back by column name. A static flag
 * shared by every bundle decides whether new attributes are field-based or method-based.
 */
package org.cyvevio.bundle;

import java.math.BigDecimal;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.persistence.InheritanceType;

import org.cyvevio.bundle.attribute.AbstractAttribute;
import org.cyvevio.bundle.attribute.ContainerAttribute;
import org.cyvevio.bundle.attribute.DBIndex;
import org.cyvevio.bundle.attribute.FieldReference;
import org.cyvevio.bundle.attribute.MethodReference;
import org.cyvevio.bundle.attribute.PersistAttribute;
import org.cyvevio.bundle.attribute.PersistFieldAttribute;
import org.cyvevio.bundle.attribute.PersistMethodAttribute;
import org.cyvevio.bundle.attribute.PersistReferenceAttribute;
import org.cyvevio.bundle.attribute.PersistencePolicy;
import org.cyvevio.bundle.attribute.Reference;
import org.cyvevio.exception.DataManagerException;
import org.cyvevio.exception.CyveVioException;
import org.cyvevio.exception.EntityNotMappedException;
import org.cyvevio.exception.WrongMethodException;
import org.cyvevio.generator.ContextIdGenerator;
import org.cyvevio.generator.UUIDGenerator;
import org.cyvevio.impl.DataManager;
import org.cyvevio.impl.DataSnip;
import org.cyvevio.impl.Snip;
import org.cyvevio.inface.IFlushable;
import org.cyvevio.inface.IIdGenerator;
import org.cyvevio.utils.Condition;
import org.cyvevio.utils.DBType;
import org.cyvevio.utils.DSSettings;
import org.cyvevio.utils.LangUtils;
import org.cyvevio.utils.LogicValue;

public class EntityBundle
{
    /** имя сущности */
    private String                           entity;
    /** имя схемы в базе данных */
    private String                           schema;
    /** имя таблицы в базе данных */
    private String                           table;

    /** карта ссылок по имени метода ссылки */
    private Map<String, AbstractAttribute>   refMethodNameMap         = new HashMap<String, AbstractAttribute>();
    /** карта полей сущности по имени колонки */
    private Map<String, PersistAttribute>    columnAttribute          = new HashMap<String, PersistAttribute>();
    /**
     * Keyed by getColumn() rather than getColumnName(), unlike columnAttribute; read by
     * getAttributeByColumn2.
     */
    private Map<String, PersistAttribute>    columnAttributeMap       = new HashMap<String, PersistAttribute>();
    /**
     * Attribute lookup by attribute name, including the id; getAttribute searches it before the
     * embedded bundles.
     */
    private Map<String, PersistAttribute>    attributeNameMap         = new HashMap<String, PersistAttribute>();
    /** ссылочные атрибуты по имени сущности, на которую они ссылаются */
    private Map<String, PersistReferenceAttribute>    refEntityMap             = new HashMap<String, PersistReferenceAttribute>();

    /** список коллекций */
    private List<ContainerAttribute>         containerAttributeList   = new ArrayList<ContainerAttribute>();
    /**
     * Only non-embedded containers, keyed by container name; embedded containers never land here.
     */
    private Map<String, ContainerAttribute>   containerMap             = new HashMap<String, ContainerAttribute>();

    /** список параметров для построения индексов */
    private List<DBIndex>                    indexList                = new ArrayList<DBIndex>();

    /** список дочерних сущностей (наследование) */
    private List<EntityBundle>               childList                = new ArrayList<EntityBundle>();
    /** список дочерних сущностей {@link PersistableChildBundle} */
    private List<PersistableChildBundle>     persistableChildList     = new ArrayList<PersistableChildBundle>();
    /** список встраиваемых коллекций */
    private List<ContainerAttribute>         embeddedList             = new ArrayList<ContainerAttribute>();
    /**
     * Bundles registered through addEmbeded; buildColumnsInt appends their columns and
     * getAttribute falls back to them.
     */
    private List<EntityBundle>               embeddedEntityList       = new ArrayList<EntityBundle>();
    /** список {@link EntityPart} */
    private List<EntityPart>                 partList             = new ArrayList<EntityPart>()       ;
	
    /** атрибут id */
    private PersistAttribute                 id;
    /** условие для дочерних сегментов */
    private Condition                        discriminator;
    /** маркер "летучих сущностей " данные не должны сохраняться или обновляться */
    private boolean                          isVolatile               = false;
    /**
     * маркер для загрузки "без проверок" объект разом со всеми дочерними , использовать в основном для fetch запросов
     */
    private boolean                          isUncheckable            = false;
    /** класс сущности */
    private final Class<?>                   clazz;
    /** признак что есть дочерние сущности {@link PersistableChildBundle} */
    private boolean                          hasPersistableChild      = false;
    /**
     * Set by addChild and never cleared.
     */
    private boolean                          hasChild;
    /** префикс для имени таблицыы */
    private String                           tablePrefix              = DSSettings.getTablePrefix();
    /** постфикс для имени таблицыы */
    private String                           suffix                   = "";
    /** префикс для атрибутов */
    private String                           columnPrefix             = DSSettings.getColumnPrefix();

    /**
     * When true, the table is stored as "schema.table" whenever a schema name is given.
     */
    private final boolean dbSchema;
    /** генератор поля id */
    private IIdGenerator<?>                  idGenerator;

    /** признак что есть коллекции */
    private boolean                          hasContainers            = false;
    /** признак что есть встраиваемые коллекции */
    private boolean                          hasEmbedded              = false;
    /**
     * Set by addEmbeded.
     */
    private boolean                          hasEmbeddedEntities      = false;
    
    /**
     * Set by addPart.
     */
    private boolean                          hasParts                 = false;
   

    /** маркер встраиваемого объекта */
    private boolean                          embeddable               = false;
    
    /**
     * Entity name of the bundle that registered this one as child or embedded bundle.
     */
    private String                           parentEntity;

    /**
     * Non-id attributes in registration order; complete() prepends the id to build attrArray.
     */
    private List<PersistAttribute>           attributeList            = new ArrayList<PersistAttribute>();
    /**
     * Raw column names already registered; addPersistAttribute uses it to drop a second attribute
     * on the same column.
     */
    private HashSet<String> attributeSet= new HashSet<String>();
    private InheritanceType strategy;
    /**
     * Filled by complete(); null until then, so flush, restore-by-array users and buildColumnsInt
     * need complete() first.
     */
    private PersistAttribute[] attrArray;
    /**
     * Column name at each index of attrArray; index 0 is the id column when an id exists.
     */
    private String[] columnArray;
    /**
     * Attribute name at each index of attrArray.
     */
    private String[] attrNameArray;
    /**
     * Column name to array index, filled by complete() and read by getColumnIndex.
     */
    private Map<String,Integer> columnIndexMap = new HashMap<>();
    /**
     * Overwritten from DSSettings in the entity constructors; the schema-only constructor leaves
     * it true.
     */
    private boolean allowFlush = true;
    private String klass;
    /**
     * Starts from DSSettings; setIdGenerator can only turn it off, never back on.
     */
    private boolean useSequence = DSSettings.useSequence();
    /**
     * Static, so it affects every bundle that creates attributes after it is set, not just this
     * one.
     */
    private static boolean isFieldAttribute=false;
    
    /**
     * Must be called before the create* methods to take effect, because they read the flag at
     * creation time.
     */
    public static void setFieldAttributeType(boolean type) {
    	isFieldAttribute=type;
    }

    public PersistAttribute createId(String attrb, String colm, DBType type, int length, int prec,
            boolean insert, boolean update, boolean nullOk){
    	PersistAttribute attr;
    	// Field-based or method-based access is picked from the shared static flag; both receive
    	// the same arguments.
    	if (isFieldAttribute) {
    		attr= new  PersistFieldAttribute(attrb, colm, type, length, prec, insert, update, nullOk);
    	} else {
    		attr= new  PersistMethodAttribute(attrb, colm, type, length, prec, insert, update, nullOk);
    	}
    	
    // setId registers the id in the lookup maps but not in attributeList; complete() later places
    // it at index 0.
    setId(attr);
    return attr;
    }
    
	/**
	 * If an attribute on the same column is already registered, addPersistAttribute ignores the
	 * new one, but it is still returned to the caller.
	 */
	public PersistAttribute createPersist(String attrb, String colm, DBType type, int length, int prec,
			boolean insert, boolean update, boolean nullOk) {
		PersistAttribute attr;
		if (isFieldAttribute) {
			attr = new PersistFieldAttribute(attrb, colm, type, length, prec, insert, update, nullOk);
		} else {
			attr = new PersistMethodAttribute(attrb, colm, type, length, prec, insert, update, nullOk);
		}

		addPersistAttribute(attr);
		return attr;
	}

	/**
	 * Reference attributes are also persisted as columns, because the one-argument
	 * addReferenceAttribute passes persist = true.
	 */
	public void createReference(String attrIn, String entityName, String colmName, DBType type, int length, int prec,
			boolean insert, boolean update, boolean nullOk) {

		if (isFieldAttribute) {
			addReferenceAttribute(new FieldReference(attrIn, entityName, colmName, type, length, prec, insert, update, nullOk));
		} else {
			addReferenceAttribute(new MethodReference(attrIn, entityName, colmName, type, length, prec, insert, update, nullOk));
		}
	}
	
    public ContainerAttribute createContainer(String containerAttributeName, String itemClass, String keyAttribute,
            PersistencePolicy policy, boolean embed, boolean fetchLazy ) 
	{
        ContainerAttribute containerAttribute = new ContainerAttribute(containerAttributeName, itemClass, keyAttribute,
                policy, embed, fetchLazy );
        // Embedded containers go to embeddedList; others go to containerAttributeList and
        // containerMap.
        addContainerAttribute(containerAttribute);
        return containerAttribute;
    }

    public void createPersistableChild(EntityBundle parentBundle, String childAttribute, String method, String className,
            String entityName, String policy, String crossField, boolean crossOrder) throws EntityNotMappedException,
            SecurityException, NoSuchMethodException
    {
        // The child bundle is built here and only stored; hasPersistableChild becomes true.
        addPersistableChild(new PersistableChildBundle(parentBundle, childAttribute, method, className, entityName,
                policy, crossField, crossOrder));
    }
    
    /**
     * Freezes the current id and attributes into the arrays used by flush and column building.
     * Example: id "id" on column ID, attributeList [name on NAME, age on AGE]. This gives
     * attrArray [id, name, age], columnArray [ID, NAME, AGE] and columnIndexMap {ID:0, NAME:1,
     * AGE:2}. Run it again after adding attributes, since later additions are not reflected
     * otherwise.
     */
    public void complete() {
       
    	// Works on a copy so that inserting the id does not alter attributeList.
    	List<PersistAttribute> list = new ArrayList<>(attributeList);
    	if (id!=null){
    		// Removing any existing occurrence first keeps the id exactly once, at index 0, which
    		// flush relies on when it writes idValue into flushed[0].
    		if (list.contains(id)){
    			list.remove(id);
    		}
    		list.add(0, id);
    	}
    	attrArray= new PersistAttribute[list.size()];
    	columnArray=new String[list.size()];
    	attrNameArray=new String[list.size()];
    	int i=0;
    	for (PersistAttribute m:list){
    		attrArray[i]=m;
    		columnArray[i]=m.getColumnName();
    		attrNameArray[i]=m.getName();
    		// The map is filled without being cleared, so a repeated call overwrites entries for
    		// the same column names.
    		columnIndexMap.put(m.getColumnName(), i);
    		i++;
    	}
    	
}
  
    /**
     * The copy gets the same entity, schema, table and class name. Only the id, persistent
     * attributes and reference map entries are carried over, through changeAttributes. Containers,
     * children, indexes and the discriminator are not carried over. complete() must be called on
     * the copy before its arrays are used.
     */
    public EntityBundle copy(DBType dbType){
    	EntityBundle bundle = new EntityBundle(getEntity(), 
    			getSchema(), 
    			getTable(),
    			clazz==null?null:clazz.getName(),
    			isUncheckable,
    			dbSchema);
    	 changeAttributes(dbType,bundle);
    	 return bundle;
    }
    
    public EntityBundle copy(){
    	EntityBundle bundle = new EntityBundle(getEntity(), 
    			getSchema(), 
    			getTable(),
    			clazz==null?null:clazz.getName(),
    			isUncheckable,
    			dbSchema);
    	 changeAttributes(bundle);
    	 return bundle;
    }
   
    
    /**
     * Nothing is copied when this bundle has no id. The id and reference attributes are rebuilt
     * with copyMod(dbType), while plain attributes use copy(). Non-PersistReferenceAttribute
     * entries are shared, not copied.
     */
    public void changeAttributes(DBType dbType,EntityBundle bundle) {
    	 if (getId() != null) {
	            bundle.setId(getId().copyMod(dbType));
	            for (PersistAttribute i : getAttributeList()) {
	                // Goes through addPersistAttribute, so the target bundle's column prefix and
	                // duplicate-column check apply.
	                bundle.addPersistAttribute(i.copy());
	            }
	            for (AbstractAttribute i : refMethodNameMap.values()) {
	            	if (i instanceof PersistReferenceAttribute){
	            		bundle.getRefMethodNameMap().put(i.getActorName(),((PersistReferenceAttribute)i).copyMod(dbType));
	            	} else
	            		bundle.getRefMethodNameMap().put(i.getActorName(),i);
	            }
        }
    }
    /**
     * Same as the DBType variant, but every copied attribute uses copy() instead of copyMod.
     */
    public void changeAttributes(EntityBundle bundle) {
   	 if (getId() != null) {
	            bundle.setId(getId().copy());
	            for (PersistAttribute i : getAttributeList()) {
	                bundle.addPersistAttribute(i.copy());
	            }
	            for (AbstractAttribute i : refMethodNameMap.values()) {
	            	if (i instanceof PersistReferenceAttribute){
	            		bundle.getRefMethodNameMap().put(i.getActorName(),((PersistReferenceAttribute)i).copy());
	            	} else
	            		bundle.getRefMethodNameMap().put(i.getActorName(),i);
	            }
       }
   }
    /**
     * The column must be one registered by complete(); an unknown name gives a null Integer, and
     * unboxing it throws NullPointerException.
     */
    public int getColumnIndex(String colName){
    	return columnIndexMap.get(colName);
    }
    

    /**
     * создаем сущность для работы в контексте наследования
     * 
     * @param entityName
     *            имя дочерней сущности
     * @param table
     *            имя таблицы если нет берем из родительской сущности
     * @param className
     *            имя класа
     * @param isUncheckable
     *            признак загрузки без дополнительных проверок
     * @return дочерняя сущность
     */
    public EntityBundle createChild(String entityName, String table, String className, boolean isUncheckable)
    {        
        // An empty or null table name makes the child share the parent's table. The child inherits
        // prefixes, suffix and a copy of the parent's attributes through addChild.
        String tableName = LangUtils.isEmptyString(table) ? getTable() : table;
        EntityBundle bundle = new EntityBundle(entityName, getSchema(), tableName, className, isUncheckable, dbSchema);
        return addChild(bundle);
    }
    
    /**
     * Unlike createChild, the new bundle is not added to childList or partList and receives no
     * attributes. It shares this bundle's Class object and copies only the prefixes and suffix.
     */
    public EntityBundle createPart(String entityName, String table) {
        String tableName = LangUtils.isEmptyString(table) ? getTable() : table;
        EntityBundle bundle = new EntityBundle(entityName, getSchema(), tableName, isUncheckable(), dbSchema, clazz);
        bundle.setTablePrefix(tablePrefix);
        bundle.setColumnPrefix(columnPrefix);
        bundle.setSuffix(suffix);
		return bundle;
	}

	/**
	 * Подготовка данных для записи в БД
	 */
    public Object[] flush(Object entityObject, DataManager dataManager) throws WrongMethodException {
    	// An IFlushable entity produces its own array, and the attribute arrays are bypassed;
    	// allowFlush can switch this path off.
    	if (allowFlush 
    			&& IFlushable.class.isAssignableFrom(clazz)) {
			return ((IFlushable)entityObject).flush();
		}
    	// Sized from attrArray, so complete() must have run or this throws NullPointerException.
    	Object[] flushed =new Object[attrArray.length];
    	
    	// Without an id, every attribute is read in attrArray order and no id generation takes
    	// place.
    	if (id==null){
    		for (int i=0;i<attrArray.length;i++){
    			flushed[i]=attrArray[i].getValue(entityObject);
    		}
    		return flushed;
    	}
    	Object idValue=id.getValue(entityObject);
    	    	
    // A missing id is generated before saving. The sequence path asks the DataManager's id manager
    // for a value keyed by the entity name; otherwise idGenerator derives one from the object.
    if (idValue==null) {
    if (useSequence){ 
           idValue=dataManager.getIdManager().getId(entity);
    }else{
    	idValue=idGenerator.getId(entityObject);
    }
         // The generated id is written back into the object so it holds the same id that is
         // persisted.
         id.setValue(entityObject,idValue);
    }
    // Index 0 is the id because complete() moved it to the front; the loop therefore starts at 1.
    flushed[0]=idValue;
         for (int i=1;i<attrArray.length;i++){
            flushed[i]=attrArray[i].getValue(entityObject);
         }
        return flushed;
    }
    
    public <T> T restore(Snip snip,Object[] flushed) 
    		throws InstantiationException, IllegalAccessException, WrongMethodException {
    	// Requires clazz to be set and to have an accessible no-argument constructor.
    	T entityObject=( T)clazz.newInstance(); 
		if (allowFlush 
    			&& IFlushable.class.isAssignableFrom(clazz)) {
			((IFlushable)entityObject).restore(flushed);
			return entityObject;
		}else{
	    	// snip.fields gives the column name for each position of flushed. Each value is
	    	// applied through the attribute registered under that column name. Null values and
	    	// columns with no attribute are skipped, so those fields keep their constructor
	    	// defaults.
	    	for (int i=0;i<snip.fields.length;i++){
	    		if (flushed[i]!=null) {
	    			AbstractAttribute attr=columnAttribute.get(snip.fields[i]);
	    			if (attr!=null) attr.setValue(entityObject, flushed[i]);
	    		}
	    	}  
	    	return entityObject;
		}
    }



    /**
     * такой атрибут ищем сперва в себе потом во встроенных сущностях
     * 
     * @param attribute
     */
    public PersistAttribute getAttribute(String attribute)
    {
        // Own attributes (including the id) win. Otherwise each embedded bundle is asked in order,
        // recursively through its own embedded bundles. The first hit is returned, and a miss
        // everywhere throws DataManagerException.
        PersistAttribute attr = attributeNameMap.get(attribute);
        if (attr == null)
        {
            for (EntityBundle t : embeddedEntityList)
            {
                // An embedded bundle without the attribute throws; the next one is tried.
                try {
               	 return t.getAttribute(attribute);
                } catch (DataManagerException e) {
                }
            }
            throw new DataManagerException("***Not found attribute for " 
            		                        + LangUtils.defaultIfEmpty(attribute, "--Emty attribute-")
            		                        + "  in bundle  "+getEntity());
        } else {
        	return attr;
        }
    }

    public PersistAttribute getAttributeByColumn(String name)
    {
        // Keyed by getColumnName(); returns null for an unknown column.
        return columnAttribute.get(name);
    }
    
    public PersistAttribute getAttributeByColumn2(String name)
    {
        // Keyed by getColumn(); returns null for an unknown column.
        return columnAttributeMap.get(name);
    }

    /**
     * Возвращаем список для формирования sql
     * 
     * @param snip
     */
    public String[] buildColumnsInt(DataSnip snip)
    {
        // checkCol keeps each column only once while cols keeps the first-seen order.
        Set<String> checkCol= new HashSet<>();
        List<String> cols = new ArrayList<String>();        
        // A non-empty extra list filters this bundle's attributes by attribute name. Example:
        // attrArray [id, name, age] with extra list [name] gives [ID, AGE] when excluding and
        // [NAME] when including.
        if (snip.getExtraList().size() > 0)
        {           
            if (snip.isExcludeExtraList())
            {
                for (PersistAttribute s : attrArray)
                {
                    if (!snip.getExtraList().contains(s.getName())&& checkCol.add(s.getColumnName())) cols.add(s.getColumnName());
                }

            } else
            {
                for (PersistAttribute s : attrArray)
                {
                   if (snip.getExtraList().contains(s.getName())&& checkCol.add(s.getColumnName())) cols.add(s.getColumnName());
                }

            }
            // Embedded bundles always contribute all their columns, whatever the extra list says;
            // they must have run complete() too.
            for (EntityBundle eb : embeddedEntityList)
            {
                for (String col :eb.getColumnArray())
                {
                   if (checkCol.add(col)) cols.add(col);
                }
            }
        } else
        {
            // With no extra list, every column from complete() is used, id first.
            for (String s : columnArray)
            {
             if (checkCol.add(s)) cols.add(s);
            }
            for (EntityBundle bundle : embeddedEntityList)
            {
                for (String col :bundle.getColumnArray())
                {
                    if (checkCol.add(col)) cols.add(col);
                }
            }
        }
        return cols.toArray(new String[cols.size()]);
    }

    /**
     * Binds the attribute to the entity class so it can read and write values. Bundles without a
     * class skip this. Failures are rethrown with the entity and attribute name.
     */
    private void provideMethods(AbstractAttribute attr)
    {
        if (clazz != null)
        {
            try
            {
                attr.explore(clazz);
            } catch (Exception e)
            {
                throw new CyveVioException("Entity:  " + entity + "  Attribute: " + attr.getName(),e);
            }
        }
    }

    /**
     * Добавляем атрибут, если его колонка ещё не добавлена
     */
    public void addPersistAttribute(PersistAttribute attribute)
    {      
        	 // Deduplicates on the raw column; the column is marked even when the attribute is
        	 // then rejected as equal to the id.
        	 if (attributeSet.add(attribute.getColumn())) {
        		    // Keeps the id out of attributeList, since complete() inserts it separately at
        		    // the front.
        		    if (id!=null && id.equals(attribute)) return;
        	        provideMethods(attribute);
        	        // The prefix is set before the maps are filled, so columnAttribute is keyed by
        	        // the name taken after the prefix is applied.
        	        attribute.setColumnPrefix(columnPrefix);
        	        attributeList.add(attribute);
                    columnAttribute.put(attribute.getColumnName(), attribute);
                    columnAttributeMap.put(attribute.getColumn(), attribute);
                    attributeNameMap.put(attribute.getName(), attribute);
             }
    }

    public void addReferenceAttribute(PersistReferenceAttribute referenceAttribute)
    {  
    	// Defaults to treating the reference as a persisted column.
    	addReferenceAttribute(referenceAttribute,true);

    }
    
    
    public void addReferenceAttribute(PersistReferenceAttribute referenceAttribute,boolean persist)
    { 
       // With persist false the reference is only recorded for lookups and gets no column.
       if (persist) addPersistAttribute(referenceAttribute);
       // Keyed by target entity; a second reference to the same entity replaces the first in this
       // map.
       refEntityMap.put(referenceAttribute.getEntity(), referenceAttribute);
       addReferenceInfo(referenceAttribute);
    }
    
    public void addBackReference(String attrName,String foreignEntity, String fkAttr){
       // The reference's list query selects foreignEntity rows filtered by fkAttr. The first
       // where-value gets a hook naming this entity.
       Reference reference = new Reference(attrName);
       DataSnip snip = DataSnip.select(foreignEntity).where(fkAttr,"");
       snip.getWhere().getValueList().get(0).setHook(getEntity(),null,null);
       reference.setList(snip);
       addReferenceInfo(reference);
    }
    /**
     * Requires the id to be set, because the condition is built on id.getName(). crossOrder is
     * read as a boolean string, false by default.
     */
    public void addCrossReference(String attrName,String foreignEntity,String crossEntity,String joinAttribute,String crossOrder) throws EntityNotMappedException{
       
    	Reference reference = new Reference(attrName);
   	   // With a join attribute, the join to crossEntity goes through that attribute; otherwise a
   	   // plain join to crossEntity is used. Both then join this entity and filter on its id.
   	   if (joinAttribute != null){   		    
   		DataSnip snip = DataSnip.select(foreignEntity);
   		snip.join(joinAttribute,crossEntity,
						LangUtils.isBooleanString(crossOrder, false)).join(getEntity()).where(id.getName(), "")
						.getWhere().getValueList().get(0).setHook(foreignEntity,null,null);
   		reference.setList(snip);
   	   }else{
   		DataSnip snip = DataSnip.select(foreignEntity);
   		snip.join(crossEntity).join(getEntity()).where(id.getName(), "")
   				.getWhere().getValueList().get(0).setHook(foreignEntity,null,null);
   		reference.setList(snip);
   	   }
       addReferenceInfo(reference);
    }
    
    public void addReference(Reference reference){
    	addReferenceInfo(reference);
    }
    
    private void addReferenceInfo(AbstractAttribute refAttr){
    	
    	 // Without an entity class the reference is neither explored nor recorded, so
    	 // getAttributeReference will not find it.
    	 if (clazz != null) {
             try {
            	 refAttr.explore(clazz);
             } catch (Exception e) {
                 throw new CyveVioException(e);
             }
             // Keyed by actor name; a later reference with the same actor name replaces the
             // earlier one.
             refMethodNameMap.put(refAttr.getActorName(), refAttr);
         }
    }

    public PersistReferenceAttribute getEntityReference(String entity){
    	return refEntityMap.get(entity);
    }
    
    public AbstractAttribute getAttributeReference(String method){
    	return refMethodNameMap.get(method);
    }
    
    /**
     * The id must not be null. It is marked primary, bound to the class and prefixed, then
     * registered in the three lookup maps but not in attributeList or attributeSet.
     */
    public void setId(PersistAttribute id)
    {
        this.id = id;
        this.id.setPrimary(true);
        provideMethods(this.id);
        this.id.setColumnPrefix(columnPrefix);
        columnAttribute.put(this.id.getColumnName(), this.id);
        columnAttributeMap.put(this.id.getColumn(), this.id);
        attributeNameMap.put(this.id.getName(), this.id);
    }

    public PersistAttribute getId()
    {
        return id;
    }

    /**
     * Requires an id attribute; a bundle without one throws NullPointerException here.
     */
    public Object getId(Object bean) throws WrongMethodException
    {
        return id.getValue(bean);
    }

    public Map<String, AbstractAttribute> getRefMethodNameMap()
    {
        return refMethodNameMap;
    }

    /**
     * Built from entity, schema and full table name (prefix + table + suffix), matching equals.
     * Changing those values alters the hash of a bundle already stored in a hash-based collection.
     */
    public int hashCode()
    {
        final int prime = 31;
        int result = 1;
        result = prime * result + ((getEntity() == null) ? 0 : getEntity().hashCode());
        result = prime * result + ((getSchema() == null) ? 0 : getSchema().hashCode());
        result = prime * result + ((getTableName() == null) ? 0 : getTableName().hashCode());
        return result;
    }

    /**
     * Bundles are equal when entity, schema and prefixed table name match; attributes and children
     * are not compared.
     */
    public boolean equals(Object obj)
    {
        if (this == obj) return true;
        if (obj == null) return false;
        if (getClass() != obj.getClass())
            return false;
        EntityBundle other = (EntityBundle) obj;
        if (getEntity() == null)
        {
            if (other.getEntity() != null)
                return false;
        } else if (!getEntity().equals(other.getEntity()))
            return false;
        if (getSchema() == null)
        {
            if (other.getSchema() != null)
                return false;
        } else if (!getSchema().equals(other.getSchema()))
            return false;
        if (getTableName() == null)
        {
            if (other.getTableName() != null)
                return false;
        } else if (!getTableName().equals(other.getTableName()))
            return false;
        return true;
    }

    public boolean isVolatile()
    {
        return isVolatile;
    }

    public void setVolatile(boolean isVolatile)
    {
        this.isVolatile = isVolatile;
    }

    public Condition getDiscriminator()
    {
        return discriminator;
    }

    /**
     * Every attribute named in the condition must already be registered, because the conversion
     * looks it up with getAttribute, which throws otherwise.
     */
    public void setDiscriminator(Condition discr)
    {
        this.discriminator = discr;
        processDiscriminatorTypes(this.discriminator);
    }

    /**
     * Преобразовавание значений в дискриминаторе
     * 
     * @param discr
     */
    private void processDiscriminatorTypes(Condition discr)
    {
        // Each value is converted from its string form to the Java type of its attribute. Example:
        // a LONG attribute with value "5" becomes Long 5. Types not listed keep their value
        // unchanged.
        for (LogicValue value : discr.getValueList())
        {
        	
           PersistAttribute attr = getAttribute(value.getAttribute());
            switch (attr.getType())
            {
                case LONG:
                    value.setValue(Long.valueOf(value.getValue() + ""));
                    break;
                case BIGDECIMAL:
                    value.setValue(new BigDecimal(value.getValue() + ""));
                    break;
                case TIMESTAMP:
                    try
                    {
                        // On a parse failure the stack trace is printed and the value stays as it
                        // was.
                        value.setValue(DSSettings.parseDate(value.getValue() + ""));
                    } catch (ParseException e)
                    {
                        e.printStackTrace();
                    }
                    break;
                case BOOLEAN:
                    value.setValue(Boolean.valueOf(value.getValue() + ""));
                    break;
                case INT:
                    value.setValue(Integer.valueOf(value.getValue() + ""));
                    break;
                default:
            }
        }
        // Nested conditions are converted the same way, recursively.
        for (Condition childDiscr : discr.getChildList())
        {
            processDiscriminatorTypes(childDiscr);
        }

    }

    public boolean isUncheckable()
    {
        return isUncheckable;
    }

    public void setUncheckable(boolean isUncheckable)
    {
        this.isUncheckable = isUncheckable;
    }

    /**
     * Добавить информацию для создания индекса
     * 
     * @param idx
     */
    public void addIndex(DBIndex idx)
    {
        // Indexes are only collected here; getIndexList exposes them.
        indexList.add(idx);
    }

    public List<DBIndex> getIndexList()
    {
        return indexList;
    }

    public List<PersistableChildBundle> getPersistableChildList()
    {
        return persistableChildList;
    }

    public Class<?> getClazz()
    {
        return clazz;
    }

    public void addPersistableChild(PersistableChildBundle persist)
    {
        persistableChildList.add(persist);
        hasPersistableChild = true;
    }

    public boolean hasPersistableChild()
    {
        return hasPersistableChild;
    }

    public EntityBundle addChild(EntityBundle bundle)
    {
        // Prefixes and suffix are passed on before addParentAttributes runs, so the copied id and
        // attributes take the child's column prefix.
        childList.add(bundle);
        bundle.setTablePrefix(tablePrefix);
        bundle.setColumnPrefix(columnPrefix);
        bundle.setSuffix(suffix);
        addParentAttributes(bundle);
        bundle.setParentEntity(getEntity());
        hasChild = true;
        return bundle;
    }
    
    public EntityBundle addEmbeded(EntityBundle bundle)
    {
        // Embedded bundles get the same prefixes but no parent attributes. Marking them embeddable
        // also makes them uncheckable.
        embeddedEntityList.add(bundle);
        bundle.setColumnPrefix(columnPrefix);
        bundle.setTablePrefix(tablePrefix);
        bundle.setSuffix(suffix);      
        bundle.setParentEntity(getEntity());
        bundle.setEmbeddable(true);
        hasEmbeddedEntities = true;
        return bundle;
    }

    /**
     * добавляем поля родителя к дочерней , для создания селекта из дочерней сущности
     * 
     * @param bundle
     */
    private void addParentAttributes(EntityBundle bundle)
    {
        // Nothing is inherited when the parent has no id. The child also shares the parent's id
        // generator, which can switch off its sequence use.
        if (getId() != null)
        {
            bundle.setId(getId().copy());
            bundle.setIdGenerator(getIdGenerator());
            for (PersistAttribute i : attributeList)
            {
                bundle.addPersistAttribute(i.copy());
            }
            for (AbstractAttribute i : refMethodNameMap.values())
            {
                // Reference attributes are shared with the parent, not copied.
                bundle.getRefMethodNameMap().put(i.getActorName(), i);
            }
        }
    }

    public boolean hasChild()
    {
        return hasChild;
    }

    public String getTablePrefix()
    {
        return tablePrefix;
    }

    public void setTablePrefix(String pref)
    {
        // An empty prefix keeps the current one.
        this.tablePrefix = LangUtils.defaultIfEmpty(pref,this.tablePrefix);
    }

    public String getSuffix()
    {
        return suffix;
    }

    public void setSuffix(String suf)
    {
        this.suffix = LangUtils.defaultIfEmpty(suf);
    }

    public String getColumnPrefix()
    {
        return columnPrefix;
    }

	public void setColumnPrefix(String columnPrefix) {
        // An empty prefix keeps the current one.
        this.columnPrefix = LangUtils.defaultIfEmpty(columnPrefix, this.columnPrefix);
	}
    
    public List<EntityBundle> getChildList()
    {
        return childList;
    }

    public void setIdGenerator(IIdGenerator<?> idGenerator)
    {
        this.idGenerator = idGenerator;       
		// Sequence use stays on only while the setting allows it and the generator is neither
		// UUIDGenerator nor ContextIdGenerator. Once switched off it stays off, even if another
		// generator is set later.
		this.useSequence=useSequence && !((idGenerator instanceof UUIDGenerator) || (idGenerator instanceof ContextIdGenerator));
    }
   
    public IIdGenerator<?> getIdGenerator()
    {
        return idGenerator;
    }

    /**
     * Bundle with no class and no table. The entity name is the schema plus "_" plus the flag,
     * e.g. "acc_true".
     */
    public EntityBundle(String schema,boolean dbschema)
    {
        setSchema(schema);
        setTable(null);
        entity = schema + "_"+dbschema;
        dbSchema=dbschema;
        clazz=null;
    }

    /**
     * The class is loaded by name; an unknown name throws CyveVioException. An empty entity name
     * falls back to the class name, and a null result throws.
     */
    public EntityBundle(String entityName, String schemaName, String tableName, String className,
            boolean isUncheck, boolean dbschema )
    {
    	this.klass=className;
        dbSchema=dbschema;
    	if (className != null) {
		try {
			clazz = Class.forName(className);
		} catch (ClassNotFoundException e) {
			throw new CyveVioException("***Class not found  "+ className);
		}
    	} else {
    		clazz=null;
    	}
        entity = LangUtils.isEmptyString(entityName) ? className : entityName;
        setSchema( schemaName);
        // Example with dbschema true: schema "acc" and table "users" give "acc.users"; an empty
        // schema leaves "users".
        if (dbschema) setTable(LangUtils.isEmptyString(schemaName) ? tableName : schemaName + "." + tableName); 
              else  setTable(tableName);
        this.isUncheckable = isUncheck;
        allowFlush=DSSettings.getAllowFlush();
        if (entity == null)
        {
            throw new CyveVioException("***Null entity");
        }
    }
    
    /**
     * Takes an already loaded class and uses the entity name as given, with no fallback.
     */
    public EntityBundle(String entityName, String schemaName, String tableName,
            boolean isUncheck, boolean dbschema,Class<?> clazz )
    {
    	
        this.dbSchema=dbschema;
        this.clazz=clazz;
        entity=entityName;
        setSchema( schemaName);
        if (dbschema) setTable(LangUtils.isEmptyString(schemaName) ? tableName : schemaName + "." + tableName); 
              else  setTable(tableName);
        this.isUncheckable = isUncheck;
        allowFlush=DSSettings.getAllowFlush();
        if (entity == null)
        {
            throw new CyveVioException("***Null entity");
        }
    }
    

    public boolean hasContainers()
    {
        return hasContainers;
    }
 
    public void addContainerAttribute(ContainerAttribute containerAttribute)
    {
    	// The container is bound to the entity class when one exists; failures are rethrown as
    	// CyveVioException.
    	if (clazz != null) {
		     try {
		    	 containerAttribute.explore(clazz);
		     } catch (Exception e) {
		         throw new CyveVioException(e);
		     }
    	}
        
        // Embedded containers are kept only in embeddedList, so getContainerAttribute cannot find
        // them.
        if (containerAttribute.isEmbedded()){
        	embeddedList.add(containerAttribute);
        	hasEmbedded=true;
        } else { 
        containerAttributeList.add(containerAttribute);
        containerMap.put(containerAttribute.getName(), containerAttribute);
        hasContainers = true;
        }
    }

    public ContainerAttribute getContainerAttribute(String attr){
    	return containerMap.get(attr);
    }
    
    
    public List<ContainerAttribute> getContainerAttributeList()
    {
        return containerAttributeList;
    }

    public String getEntity()
    {
        return entity;
    }

    public void setEntity(String entity)
    {
        this.entity = entity;
    }

    public void setTable(String table)
    {
        this.table = table;
    }

    public String getTable()
    {
        return table;
    }
      
    public String getTableName()
    {
        // Example: prefix "t_", table "user" and empty suffix give "t_user".
        return tablePrefix + table + suffix;
    }

    public void setSchema(String schema)
    {
        this.schema = schema;
    }
    public String getSchema()
    {
        return schema;
    }

	public boolean hasEmbedded() {
		return hasEmbedded;
	}

	public List<ContainerAttribute> getEmbeddedList() {
		return embeddedList;
	}

	public List<EntityBundle> getEmbededList() {
		return embeddedEntityList;
	}
	public boolean hasEmbeddedEntities() {
		return hasEmbeddedEntities;
	}

	/**
	 * Returns the live list; adding to it directly bypasses the lookup maps and the
	 * duplicate-column check.
	 */
	public List<PersistAttribute> getAttributeList() {
		return attributeList;
	}
	
	public String getKlass() {
		return klass;
	}
	public HashSet<String> getAttributeSet() {
		return attributeSet;
	}
	 public boolean hasParts()
	    {
		 	return hasParts;
	    }
	public List<EntityPart> getPartList() {
		return partList;
	}

	public void addPart(EntityPart part) {
		partList.add(part);
		hasParts = true;
	}

	/**
	 * Embeddable bundles are also treated as uncheckable, and clearing the flag clears both.
	 */
	public void setEmbeddable(boolean embeddable) {
		this.embeddable = embeddable;
		isUncheckable=embeddable;
	}

	public boolean isEmbeddable() {
		return embeddable;
	}

	public void setParentEntity(String parentEntity) {
		this.parentEntity = parentEntity;
	}

	public String getParentEntity() {
		return parentEntity;
	}

	public InheritanceType getStrategy() {
		return strategy;
	}

	public void setStrategy(InheritanceType strategy) {
		this.strategy = strategy;
	}

	/**
	 * Null until complete() runs; this is the bundle's own array, so changes to it affect the
	 * bundle.
	 */
	public PersistAttribute[] getAttrArray() {
		return attrArray;
	}

	/**
	 * Null until complete() runs; embedded bundles are read through this in buildColumnsInt.
	 */
	public String[] getColumnArray() {
		return columnArray;
	}

	/**
	 * Null until complete() runs; same order as getAttrArray.
	 */
	public String[] getAttrNameArray() {
		return attrNameArray;
	}
    
}
