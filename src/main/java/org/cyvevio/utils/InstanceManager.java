package org.cyvevio.utils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.cyvevio.bundle.ContainerProvider;
import org.cyvevio.bundle.CrossTable;
import org.cyvevio.bundle.EntityBundle;
import org.cyvevio.bundle.EntityMapper;
import org.cyvevio.bundle.EntityPart;
import org.cyvevio.bundle.PersistableChildBundle;
import org.cyvevio.bundle.attribute.ContainerAttribute;
import org.cyvevio.bundle.attribute.PersistAttribute;
import org.cyvevio.bundle.attribute.PersistencePolicy;
import org.cyvevio.exception.BuildClauseException;
import org.cyvevio.exception.DataManagerException;
import org.cyvevio.exception.CyveVioException;
import org.cyvevio.exception.EntityNotMappedException;
import org.cyvevio.exception.WrongMethodException;
import org.cyvevio.impl.DataManager;
import org.cyvevio.impl.DataSnip;
import org.cyvevio.impl.Snip;
import org.cyvevio.utils.policy.SnipType;

public class InstanceManager {
	
	private DataManager manager;
	private ContainerProvider containerProvider;
	public InstanceManager(DataManager manager, ContainerProvider provider) {
		this.manager=manager;
		containerProvider = provider;
	}
	
	/**
	 * Builds the full write plan for one object. The parent INSERT comes first, then persistable
	 * children, containers, embedded values and parts, each added to the same snip. Any failure is
	 * printed and rethrown as DataManagerException.
	 */
	public <T> DataSnip flush(T t){
		try {
			// a DataSnip is flushed as a row of its own class, not as the entity it queries
			EntityBundle entity = EntityMapper.getBundle(t instanceof DataSnip ? t.getClass() : t);
            DataSnip result = createInsertSnip(t, entity);
            result.setBundle(entity);
            
            if (entity.hasPersistableChild()) {
            	flushPersistableChildren(entity, t, result);
            }

            if (entity.hasContainers()) {
            	flushContainers(entity, t, result);
            }

            if (entity.hasEmbedded()) {
            	flushEmbedded(entity, t, result);
            }

            if (entity.hasParts()) {
            	flushParts(entity, t, result);
			}
        return result;
        } catch (Exception e) {
        	e.printStackTrace();
            throw new DataManagerException(e);
        }
	}
	
	/**
	 * Adds the cascade snips for an UPDATE or DELETE node, based on the policies of the node's
	 * entity. Plain strings, classes and snips are not entity instances, so they get no cascade.
	 * The bundle comes from the node's entity name, not from the class of t.
	 */
	public void provideChildrenLikeParent(DataSnip node,  Object t) throws EntityNotMappedException, WrongMethodException {
		EntityBundle entity=null;
		if(t instanceof String || t instanceof Class || t instanceof DataSnip){
			return;
		}
		
		entity = EntityMapper.getBundle(node.getEntityName());
        node.setBundle(entity);
        if (entity.hasPersistableChild()) {
            providePersistableChildren(entity, node, t);
        }
        if (entity.hasEmbedded()) {
            provideEmbedded(entity, node, t);
        }
        
        if (entity.hasContainers()) {
            provideContainers(entity, node, t);
        }
        
        if (entity.hasParts()) {
        	provideParts(entity, node, t);
		}
        
	}
	
	private void provideEmbedded(EntityBundle entity, DataSnip node, Object t) throws EntityNotMappedException, WrongMethodException {
    	for (ContainerAttribute att : entity.getEmbeddedList()) {
    		// Embedded values are only cascaded when the node is an UPDATE and the attribute
    		// policy is UPDATE or ALL.
    		if ((att.getPolicy().equals(PersistencePolicy.UPDATE) || att.getPolicy().equals(PersistencePolicy.ALL)) && node.getSnipType().equals(SnipType.UPDATE)) {
    			updateContentInt(node, att, t);
    		}
    	}
	}

	private void providePersistableChildren(EntityBundle entity, DataSnip node, Object t) throws EntityNotMappedException, WrongMethodException {
    	for (PersistableChildBundle child : entity.getPersistableChildList()) {
    		// Children are only cascaded when the node is a DELETE and the child policy is DELETE
    		// or ALL. References are resolved on first use.
    		if ((child.policy.equals(PersistencePolicy.DELETE) || child.policy.equals(PersistencePolicy.ALL)) && node.getSnipType().equals(SnipType.DELETE)) {
				if(!child.isResolved())
		   			 child.resolveReferences();
	       		 	 DataSnip fetch = DataSnip.none(child.getEntity());
	       		 	 fetch.setSnipType(node.getSnipType());//propagate delete
	       		 	 PersistAttribute reference = child.getReference();
					// When the reference lives on the parent, the child row is matched by the id
					// stored in that reference. Otherwise the child's join column is matched
					// against the parent's id.
					if (child.isParent()) { 
						 Object referencedId = reference.getValue(t);//obj from Parent									 
						 fetch.whereId(referencedId);
					} else {
						fetch.where(child.getJoinAttribute(), EntityMapper.getBundle(t).getId(t));
					}
					node.fetch(fetch);
    		}
    	}
		
	}

	private void provideContainers(EntityBundle entity, DataSnip node, Object t) throws EntityNotMappedException, WrongMethodException {
    	for (ContainerAttribute att : entity.getContainerAttributeList()) {
    		// Container content is only cascaded for DELETE nodes whose attribute policy is DELETE
    		// or ALL.
    		if ((att.getPolicy().equals(PersistencePolicy.DELETE) || att.getPolicy().equals(PersistencePolicy.ALL)) && node.getSnipType().equals(SnipType.DELETE)) {    				
   			 removeContentInt(node, att, t);
    		}    		    		
    	}
	}
	
	/**
	 * Queues removal of the cross-table links for this container attribute, then, where the
	 * container cascades deletes, removal of each contained element. It returns without doing
	 * anything if there is no cross map for the entity, no cross table for the attribute, or if t
	 * is not mapped.
	 */
	public void removeContentInt(DataSnip node, ContainerAttribute att, Object t) throws EntityNotMappedException, WrongMethodException {
		Map<String, CrossTable> crossMap = containerProvider.getCrossMap().get(LangUtils.entityName(node.getEntityName()));
        if(crossMap==null)return;
        CrossTable crossTable = crossMap.get(att.getName());
        if(crossTable==null)return;
        DataSnip fetch = DataSnip.none(crossTable.getTableName());
        EntityBundle bundle = EntityMapper.getBundle(t);
        if(bundle==null)return;
        try {
			// A failure to build this condition fails the cascade, so no link snip without a
			// condition is added.
			fetch.where("containerId", bundle.getId(t));
		} catch (Exception e) {throw new WrongMethodException(e);}
        fetch.setSnipType(node.getSnipType());
        node.fetch(fetch);
        Object content = att.getValue(t);
        if(content==null || !att.isCascadeDelete())return;
        // A collection, a map (by its values), an array, or a single object all count as content.
        // Each element gets its own snip.
        if(Collection.class.isAssignableFrom(content.getClass())){
        	Collection collection = (Collection) content;
        	if(collection.size()>0)
			for (Object collPart : collection) {
				addSnip(node,att,collPart);
			}
        } else if(Map.class.isAssignableFrom(content.getClass())){
        	Map map = (Map) content;
        	if(map.size()>0)
			for (Object mapPart: map.values()) {
	        	 addSnip(node,att,mapPart);
			}
        } else if(content.getClass().isArray()){
        	Object[] arr = (Object[]) content;
        	if(arr.length>0)
        	for (int a = 0;a<arr.length;a++) {
        		Object arrayPart = arr[a];
        		 addSnip(node,att,arrayPart);
			}
        } else{
        	addSnip(node,att,content);
        }
	}
	
	/**
	 * Removes one contained element by its id. It then recurses through provideChildrenLikeParent,
	 * so the element's own children and containers are cascaded the same way.
	 */
	private void addSnip(DataSnip node, ContainerAttribute att, Object t) throws EntityNotMappedException, WrongMethodException {
		DataSnip dSnip = DataSnip.none(att.getEntity());
	 Object objectId = EntityMapper.getBundle(t).getId(t);//id of container
	 dSnip.whereId(objectId);
	 dSnip.setSnipType(node.getSnipType());//propagate delete
	 node.fetch(dSnip);
	 provideChildrenLikeParent(dSnip,t);
	}
	
	/**
	 * Builds an UPDATE of t's row for an embedded value, whose columns are t's columns. Every
	 * attribute of the embedded bundle is read from the embedded value of t, and the row is
	 * matched by t's id. It returns without doing anything when the embedded entity is not mapped.
	 */
	public void updateContentInt(DataSnip node, ContainerAttribute att, Object t) throws EntityNotMappedException, WrongMethodException {
		EntityBundle childBundle = EntityMapper.getBundle(att.getEntity());
   	 if(childBundle==null)return;
		String entityName = node.getEntityName();
		// A '$' in the name marks a nested class name, and these are refused as containers.
		if(entityName.contains("$")) throw new CyveVioException("***Inner class try to save as container: "+entityName);
		DataSnip update = DataSnip.update(entityName);
		for(PersistAttribute a:childBundle.getAttrArray()){
			Object value = a.getValue(att.getValue(t));
			update.what(a.getName(), value);
		}
		Object objectId = EntityMapper.getBundle(t).getId(t);
		update.whereId(objectId);
		node.fetch(update);
	}

	/**
	 * Adds a snip of the node's type for each part row, matched by the join. An UPDATE node takes
	 * the part insert flushed with it instead, so the part row is updated in place.
	 */
	public void provideParts(EntityBundle entity, DataSnip node, Object t) throws EntityNotMappedException, WrongMethodException {
        for (EntityPart part : entity.getPartList()) {
            DataSnip partsSnip = DataSnip.none(part.getEntity());
            if (node.getSnipType().equals(SnipType.UPDATE)) {
                for (DataSnip fetch : node.getFetchList()) {
                    if (part.getEntity().equals(fetch.getEntityName())) {
                        partsSnip = fetch;
                    }
                }
            }
            partsSnip.setSnipType(node.getSnipType());
            EntityBundle partEntity = EntityMapper.getBundle(part.getEntity());
            EntityBundle parent = EntityMapper.getBundle(t);
            PersistAttribute childKey = null;
            PersistAttribute parentKey = null;
            // The key side is chosen like this. An explicit join attribute sits on the child or on
            // the parent, depending on isJoinFromChild. Without one, each side is searched for a
            // reference to the other.
            if (part.getJoinAttribute() != null) {
                if(part.isJoinFromChild()){
                    childKey = partEntity.getAttribute(part.getJoinAttribute());
                }else {
                    parentKey = parent.getAttribute(part.getJoinAttribute());
                }
            } else {
                childKey = partEntity.getEntityReference(parent.getEntity());
                parentKey = parent.getEntityReference(partEntity.getEntity());
            }
             
            // Only the child holds the key, so the part's join column is matched to the parent id.
            // Only the parent holds the key, so the part is matched by the id stored in the
            // parent. Both or neither means the part shares the parent's id.
            if (childKey != null && parentKey == null) {
            	partsSnip.where(childKey.getName(), EntityMapper.getBundle(t).getId(t));
            } else if (parentKey != null && childKey == null) {
			Object referencedId = parentKey.getValue(t);//obj from Parent					
                partsSnip.whereId(referencedId);
            } else {
            	partsSnip.whereId( EntityMapper.getBundle(t).getId(t));
            }
            if (partsSnip.getParent() != node) {
                node.fetch(partsSnip);
            }
        }
	}
	
	/**
	 * The result depends on the row count. No data or empty data gives null, exactly one row gives
	 * a single object, and more rows give a List.
	 */
	public Object instantiate(Snip snip) {
		if(snip.getData()!=null && snip.getData().length > 0){
		    try {
                    if(snip.getData().length==1){
						return instantiateSnip(snip);
                    }else if (snip.getData().length>1){
                        return instantiateSnipList(snip);
					}
            }catch (Exception e){
			throw new DataManagerException(e);
		}
		}
		return null;
	}

	/**
	 * Conversion of parsed Snip into Object by detecting one of method suitable for Snip structure
	 *
	 * @param <T> type of Object
	 * @param node Snip to be parsed
	 * @return T Object restored from the first data row
	 * @throws WrongMethodException if it going wrong way while parsing
	 * @throws EntityNotMappedException if need to get a child of undefined bundle
	 */
	public <T>T instantiateSnip(Snip node) throws EntityNotMappedException, WrongMethodException {
		// Only the first data row is restored. Any further rows are ignored.
		if(node==null) return null;
		if(node.getData()!=null && node.getData().length > 0){
			try {
				EntityBundle bundle = EntityMapper.getBundle(node.entity);
				return restore(node, node.getData()[0], bundle);
			} catch (Exception e) {
				e.printStackTrace();
				throw new WrongMethodException(e);
			}
		}else return null;
	}
	
	/**
	 * Conversion of parsed Snip into List of Objects by detecting one of method suitable for Snip structure
	 *
	 * @param <T> type of Object
	 * @param node Snip to be parsed
	 * @return List<T> list of Objects with type T
	 * @throws WrongMethodException if it going wrong way while parsing
	 */
	public <T>List<T> instantiateSnipList(Snip node) throws WrongMethodException{
		List<T>  result = new ArrayList<>();
        try {
            if(node.getData()!=null && node.getData().length > 0){
            	EntityBundle entity = EntityMapper.getBundle(node.entity);
                 for(int a=0;a<node.getData().length;a++){
                	 T t = restore(node, node.getData()[a],entity);
                    result.add(t);
                 }

                 // Results from fetched child snips are added to the same flat list after the rows
                 // of this snip. A snip with no data still collects from its fetches.
                 if(entity.hasChild() && node.getFetch()!=null && node.getFetch().length > 0){
                			   for(Snip child:node.getFetch()){
								   result.addAll(instantiateSnipList(child));
							   }
                }
            }else if(node.getFetch()!=null){
            	    for(Snip child:node.getFetch()){
					   result.addAll(instantiateSnipList(child));
            	    }
			}
        }catch (Exception e){
            e.printStackTrace();
            throw new CyveVioException("Error by snip: "+node,e);
        }
		return result;
	}
	
	/**
	 * The first value returned by flush is taken as the object id, so flush must return at least
	 * one value. Values beyond the attribute name array are dropped.
	 */
	private <T>DataSnip createInsertSnip( T object, EntityBundle bundle)throws WrongMethodException, EntityNotMappedException {
        DataSnip result = new DataSnip(bundle.getEntity(), SnipType.INSERT);
        result.setBundle(bundle);
        Object[] objects = bundle.flush(object, manager);
        result.setObjectId(objects[0]);
        String[] attrArray = bundle.getAttrNameArray();
        for(int a=0;a<objects.length;a++){
        	if(attrArray.length>a){
        		result.what(attrArray[a],objects[a]);
        	}
        }
        return result;
	}

	private <T>  void flushParts(EntityBundle entity, T object,  DataSnip result) throws EntityNotMappedException, WrongMethodException {
        for (EntityPart part : entity.getPartList()) {
            EntityBundle partEntity = EntityMapper.getBundle(part.getEntity());
            // Each part insert is built from the same parent object, using the part's bundle to
            // pick the columns.
            DataSnip child = createInsertSnip(object,partEntity);
            result.fetch(child);
        }
	}

	private <T> void flushEmbedded(EntityBundle entity, T object, DataSnip result) throws EntityNotMappedException, WrongMethodException {
        for (ContainerAttribute att : entity.getEmbeddedList()) {
        	if (att.getPolicy().equals(PersistencePolicy.INSERT) || att.getPolicy().equals(PersistencePolicy.ALL)) {
        	Object returnObject = att.getValue(object);
     		if(returnObject==null) continue;
            EntityBundle childBundle = EntityMapper.getBundle(att.getEntity());
        	// Embedded values become extra columns of the parent's INSERT rather than a separate
        	// row. A null embedded value adds no columns.
        	Object[] objects = childBundle.flush(returnObject,manager);
        	PersistAttribute[] attrArray = childBundle.getAttrArray();
        	for(int a=0;a<objects.length;a++){
        		result.what(attrArray[a].getName(),objects[a]);
        		}
            }
        }
	}

    private <T> void flushContainers(EntityBundle entity, T t, DataSnip parentSnip) throws EntityNotMappedException, WrongMethodException {
    	Object objectId = entity.getId(t);    	
        String parentClassName=t.getClass().getName();
        for (ContainerAttribute att : entity.getContainerAttributeList()) {
    		if (att.getPolicy().equals(PersistencePolicy.INSERT) || att.getPolicy().equals(PersistencePolicy.ALL)) {
            Object returnObject = att.getValue(t);
            if(returnObject==null) continue;
            // The owner's old links of this container go first, so after an update the cross table
            // holds exactly the current elements, once each.
            DataSnip unlink = containerProvider.getRemoveDataSnip(parentClassName, objectId, att.getName());
            if(unlink!=null) parentSnip.fetch(unlink);
            // When the attribute declares no entity, the bundle is detected from the class of the
            // first element. provideChildEntity then stores it on the attribute, so later calls
            // skip the detection. Empty collections, maps and arrays add nothing.
            EntityBundle childBundle = att.getEntity()==null?null:EntityMapper.getBundle(att.getEntity());            
			try {
				if (Collection.class.isAssignableFrom(returnObject.getClass())) {
					Collection<?> result = (Collection) returnObject;
					if(result.size()>0){
						if(childBundle==null){
							childBundle=provideChildEntity(att, result.iterator().next());
						}
						for (Object obj : result) {
							fetchChild(parentClassName, parentSnip, objectId, att, childBundle, obj);
						}
					}
				} else if (Map.class.isAssignableFrom(returnObject.getClass())) {
					Map<?,?> result = (Map)returnObject;
					if(result.size()>0){
						if(childBundle==null){
							childBundle=provideChildEntity(att, result.values().iterator().next());
						}
						for (Object obj:result.values()) {							
							fetchChild(parentClassName, parentSnip, objectId, att, childBundle, obj);
						}
					}						
				} else if (returnObject.getClass().isArray()) {
					Object[] result = (Object[]) returnObject;
					if(result.length>0){
						if(childBundle==null){
							childBundle=provideChildEntity(att, result[0]);
						}
						for (int a = 0;a<result.length;a++) {
							fetchChild(parentClassName, parentSnip, objectId, att, childBundle, result[a]);
						}
					}
				} else {
					fetchChild(parentClassName, parentSnip, objectId, att, childBundle, returnObject);
				}
			} catch (SecurityException e) {
				throw new CyveVioException(e);
			}
    		}
        }
	}
    
    private <T> void fetchChild(String parentClassName, DataSnip parentSnip,	Object parentId, ContainerAttribute att, EntityBundle cBundle,	Object obj) throws EntityNotMappedException, WrongMethodException {
    	// The element is always flushed, but it is added only if its id is not yet used in this
    	// snip. So an element that appears twice gets one insert and one cross-table link.
    	DataSnip snip = flush(obj);	
    	if(!parentSnip.isObjectUsed(snip.getObjectId())){
    		// An element already stored is updated and linked, not inserted again.
    		if(manager.count(obj)>0){
    			snip.whereId(snip.getObjectId());
    			snip.setSnipType(SnipType.UPDATE);
    		}
    		parentSnip.fetch(snip);	
    		parentSnip.fetch(containerProvider.getContentDataSnip(parentClassName, parentId, cBundle, obj, att.getName()));
    	}
	}

	private EntityBundle provideChildEntity(ContainerAttribute att, Object obj)
			throws EntityNotMappedException {
		EntityBundle childBundle;
		// An unmapped element class fails the whole flush, and the attribute is left unchanged.
		childBundle = EntityMapper.getBundle(obj.getClass().getName());
		if(childBundle==null){
		    throw new EntityNotMappedException("***Not found mapping for a linked child entity "+ att.getEntity());
		}else{
			att.setEntity(obj.getClass().getName());
		}
		return childBundle;
	}

	private <T>  void flushPersistableChildren(EntityBundle entity, T object, DataSnip result) throws EntityNotMappedException, WrongMethodException, SecurityException, NoSuchMethodException {
        // The parent id is read once, before any child is flushed.
        Object parentId = entity.getId(object);
        for(PersistableChildBundle child: entity.getPersistableChildList()){
    		if (child.policy.equals(PersistencePolicy.INSERT) || child.policy.equals(PersistencePolicy.ALL)) {
            EntityBundle childEntityBundle = EntityMapper.getBundle(child.getEntity());
            if(!child.isResolved()) child.resolveReferences();            
            flushChild(childEntityBundle, child, object, result,parentId);
    		}
        }
	}

    /**
     * Here childBundle is the bundle of the child entity, and persistableChild describes the relation.
     * The shape of the getter's return type decides between a collection, an array or a single
     * value. Null or empty results add nothing.
     */
    private <T> void flushChild(EntityBundle childBundle, PersistableChildBundle persistableChild, Object object, DataSnip result, Object parentId) throws EntityNotMappedException, SecurityException, NoSuchMethodException, WrongMethodException {        
    	Object returnObject; 
        if (Collection.class.isAssignableFrom(persistableChild.getGetter().getReturnType())) {
            returnObject = persistableChild.executeGetter(object);
       	 	if(returnObject==null)return;
        	Collection<?> collection = (Collection<?>)returnObject;
        	if(collection==null || collection.size()<=0)return;
        	for(Object subObject: collection){
				putPart(childBundle, result, subObject, object, parentId, persistableChild);
            }
        }else if (persistableChild.getGetter().getReturnType().isArray()){
            Object[] subobjects = (Object[])persistableChild.executeGetter(object);
        	if(subobjects==null || subobjects.length<=0)return;
            for(int a = 0; a<subobjects.length;a++){
                Object subObject = subobjects[a];
                putPart(childBundle, result, subObject, object, parentId, persistableChild);
            }
        }else {
            returnObject=persistableChild.executeGetter(object);
            if(returnObject==null)return;
			putPart(childBundle, result, returnObject, object, parentId,persistableChild);
        }
	}

	private void putPart(EntityBundle childBundle, DataSnip result, Object cObject,
						 Object object, Object parentId,
						PersistableChildBundle persistableChild) throws WrongMethodException, EntityNotMappedException {
		Object referencedId;
		PersistAttribute reference =	persistableChild.getReference();
		// A missing reference on the child is filled in before the child is flushed, so the
		// child's INSERT carries the link. A missing reference on the parent is filled in after,
		// when the child has its id, on the parent and in the parent's snip. A reference that is
		// already set is kept as it is.
		if(!persistableChild.isParent()){
			referencedId = reference.getValue(cObject);//obj from Child
			if(referencedId==null) reference.setValue(cObject,parentId);
		}
		result.fetch(flush(cObject));
		if(persistableChild.isParent()){
			referencedId = reference.getValue(object);//obj from Parent
			if(referencedId==null){
				reference.setValue(object,childBundle.getId(cObject));
				result.what(reference.getName(),childBundle.getId(cObject));
			}
		}
	}
    
    private <T> T restore(Snip snip, Object[] objects, EntityBundle bundle)
	throws InstantiationException,
			IllegalAccessException, WrongMethodException,
			EntityNotMappedException, BuildClauseException {
		// The object is restored from the row first, and its relations are filled onto it
		// afterwards.
		T result = (T) bundle.restore(snip,objects);
		if(bundle.hasPersistableChild())instantiatePersistedChildren(result, objects, bundle);
		if(bundle.hasContainers())instantiateContainers(result, objects, bundle);
		if(bundle.hasEmbedded())processEmbedded(result,objects,bundle,snip);
		if(bundle.hasParts())processParts(result,objects,bundle,snip);
		return result;
	}

	private <T> void processParts(T obj, Object[] objects, EntityBundle bundle, Snip snip) throws EntityNotMappedException, InstantiationException, IllegalAccessException, WrongMethodException {
		if(snip.getFetch()==null) return;
		for(EntityPart part :bundle.getPartList()){
			EntityBundle child = EntityMapper.getBundle(part.getEntity());
			for(Snip fetch:snip.getFetch()){
				// Only the row of this object is used: the part query ran once per parent row and
				// the rows are merged. Every column but the part's id is copied: a part without an id
				// may hold data in column 0. Null values and columns with no matching attribute leave
				// the object's fields untouched.
				Object[] row;
				if(part.getEntity().equals(fetch.entity) && (row = partRow(part, bundle, child, fetch, objects[fetch.parentIndex]))!=null){
					
					for(int a = 0;a<row.length;a++){
						Object sqlObject = row[a];
						if(sqlObject!=null){
							String colName = fetch.fields[a];
							PersistAttribute attr = child.getAttributeByColumn(colName);
							if(attr!=null && attr!=child.getId())
								try {
									// Part columns are written onto the parent object itself,
									// using the part's attribute metadata.
									attr.setValue(obj,sqlObject);
								} catch (Exception e) {
								throw new WrongMethodException("  "+ part.getEntity()+ e.getMessage());
								}
						}
					}

				}
			}
		}
	}

	/**
	 * The part row whose join column, or id when the part joins by id, holds the value the part
	 * query took from the parent row; null when there is none.
	 */
	private Object[] partRow(EntityPart part, EntityBundle parent, EntityBundle child, Snip fetch, Object value) {
		PersistAttribute key = part.getJoinAttribute()!=null && part.isJoinFromChild() ? child.getAttribute(part.getJoinAttribute()) : child.getId();
		// Without a join attribute the part query joins on the part's reference to the parent
		// when only the part holds one, so that reference is the key.
		PersistAttribute reference = part.getJoinAttribute()==null ? child.getEntityReference(parent.getEntity()) : null;
		if(reference!=null && parent.getEntityReference(child.getEntity())==null){
			key = reference;
		}
		for(int a = 0;a<fetch.fields.length;a++){
			if(key==child.getAttributeByColumn(fetch.fields[a])){
				for(Object[] row:fetch.getData()){
					if(value.equals(row[a])) return row;
				}
			}
		}
		return null;
	}


	private <T> void processEmbedded(T obj, Object[] objects, EntityBundle bundle,Snip snip) throws EntityNotMappedException, InstantiationException, IllegalAccessException, WrongMethodException {
		for(ContainerAttribute att :bundle.getEmbeddedList()){
    		if (att.getPolicy().equals(PersistencePolicy.SELECT) || att.getPolicy().equals(PersistencePolicy.ALL)) {    			     			    				
			EntityBundle child = EntityMapper.getBundle(att.getEntity());

			// The embedded value is restored from the same row as its parent.
			Object chObj=child.restore(snip,objects);

				att.setValue(obj,chObj);
    		}
    	}
	}


	private <T> void instantiateContainers(T result, Object[] objects, EntityBundle bundle) throws EntityNotMappedException, BuildClauseException, WrongMethodException {
        for(ContainerAttribute att :bundle.getContainerAttributeList()){
    		// Lazy containers are skipped here. Empty content never calls the setter, so the field
    		// keeps whatever the constructor gave it.
    		if ((att.getPolicy().equals(PersistencePolicy.SELECT) || att.getPolicy().equals(PersistencePolicy.ALL)) && !att.isFetchLazy()) {

    		List<T> content = containerProvider.getContent(result,att.getName());
    		if(content.size()>0){
	            fillUpResultContainer(result,att,content);            
    		}
    		}
    	}
	}


	private <T> void fillUpResultContainer(T result, ContainerAttribute childAttr, List<T> content) throws WrongMethodException, EntityNotMappedException, BuildClauseException {
		// The setter's parameter type picks the form. A List gets the list itself. A Set gets a
		// HashSet, which drops elements that are equal. A Map is keyed by the map key attribute,
		// or by the id when none is given, and a later duplicate key replaces an earlier one. An
		// array parameter gets an Object[]. Anything else gets the first element.
		Class<?> parameterType = childAttr.getSetter().getParameterTypes()[0];
		if(List.class.isAssignableFrom(parameterType)){
			childAttr.setValue(result, content) ;
		}else if(Set.class.isAssignableFrom(parameterType)){
			Set newSet = new HashSet();
			newSet.addAll(content);
			childAttr.setValue(result, newSet) ;
		}else if(Map.class.isAssignableFrom(parameterType)){
			PersistAttribute att = null;
			String mapAttribute = childAttr.getMapKeyAttribute();
			if(mapAttribute==null){
				 att = EntityMapper.getBundle(childAttr.getEntity()).getId();
			}else{
				att = EntityMapper.getBundle(childAttr.getEntity()).getAttribute(mapAttribute);
			}
			Map map = new HashMap();
			for(T tPart:content){
				Object keyValue = att.getValue(tPart);
				map.put(keyValue,tPart);
			}
			childAttr.setValue(result, map) ;
		}else if(parameterType.isArray()){
			childAttr.setValue(result, content.toArray((Object[]) java.lang.reflect.Array.newInstance(parameterType.getComponentType(), content.size()))) ;
		}else{
			childAttr.setValue(result, content.size()>0?content.get(0):null) ;
		}
	
	}
	
	private <T> void instantiatePersistedChildren(T result, Object[] objects, EntityBundle bundle) throws EntityNotMappedException, WrongMethodException, BuildClauseException {
		for(PersistableChildBundle child:bundle.getPersistableChildList()){
			if (child.policy.equals(PersistencePolicy.SELECT) || child.policy.equals(PersistencePolicy.ALL)) {		   
	            // The value at the child's array index in the parent row is the only query
	            // parameter. A child is skipped when that index is past the end of the row or the
	            // value there is null.
	            if(child.getArrayIndex()<objects.length && objects[child.getArrayIndex()]!=null){
	            	 // The query snip comes from the cache, keyed by the resolved query and the
	            	 // current transaction.
	            	 Snip snip = manager.getCasheManager().getValue(child.resolveQuery(),manager.getTransactionId());              
					 List<Object> customParams = new ArrayList<Object>();
					 customParams.add(objects[child.getArrayIndex()]);
					 snip.setData(manager.getBuilder().customParamTypes(customParams));
					 List<T> children = instantiateSnipList(manager.retrieve(snip));                   
		            fillUpResultChild(result, child, children);
	            }       
			}
		}
	}

	private <T> void fillUpResultChild(T result, PersistableChildBundle childAttr, List<T> children) throws WrongMethodException, EntityNotMappedException, BuildClauseException {
		Class<?> parameterType = childAttr.getSetter().getParameterTypes()[0];
		if(List.class.isAssignableFrom(parameterType)){
			childAttr.executeSetter(result,children) ;
		}else if(Set.class.isAssignableFrom(parameterType)){
			Set newSet = new HashSet();
			newSet.addAll(children);
			childAttr.executeSetter(result,newSet) ;
		}else if(Map.class.isAssignableFrom(parameterType)){
			
               // Keyed by the map key attribute, or by the id when none is given.
               PersistAttribute keyAttribute = childAttr.getMapKeyAttribute()==null ? EntityMapper.getBundle(childAttr.getEntity()).getId() : EntityMapper.getBundle(childAttr.getEntity()).getAttribute(childAttr.getMapKeyAttribute());
				Map map = new HashMap();
			for(T tPart:children){
				Object keyValue = keyAttribute.getValue(tPart);
				map.put(keyValue,tPart);
			}
			childAttr.executeSetter(result,map) ;
		}else if(parameterType.isArray()){
			childAttr.executeSetter(result, children.toArray()) ;
		}else{
			// A single-valued child gets the first restored row, or null when the query returned
			// nothing.
			childAttr.executeSetter(result,children.size()>=1?children.get(0):null) ;
		}
	}
	
	public <T> List<T> getContent(Object container, String containerAttribute) {
		return containerProvider.getContent(container, containerAttribute);
	}

	public void saveContent(Object container, String containerAttribute, Object ...content) throws EntityNotMappedException {
		containerProvider.saveContent( container,  containerAttribute,  content) ;
	}

	public void removeContent(Object container, String containerAttribute, Object ...content) {
		containerProvider.removeContent( container,  containerAttribute,  content) ;
	}

	public DataSnip getContentDataSnip(String parentClassName, Object parentId, EntityBundle contentBundle, Object content, String containerAttribute) {
	return containerProvider.getContentDataSnip(parentClassName, parentId, contentBundle, content, containerAttribute);
}

	public ContainerProvider getCrossProvider() {
		return containerProvider;
	}

}
