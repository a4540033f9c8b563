package org.cyvevio.impl;

import java.util.ArrayList;
import java.util.List;

import javax.persistence.Column;
import javax.persistence.Transient;

import org.cyvevio.bundle.EntityBundle;
import org.cyvevio.bundle.EntityMapper;
import org.cyvevio.bundle.attribute.PersistAttribute;
import org.cyvevio.exception.CyveVioException;
import org.cyvevio.exception.EntityNotMappedException;
import org.cyvevio.utils.Condition;
import org.cyvevio.utils.LangUtils;
import org.cyvevio.utils.LogicValue;
import org.cyvevio.utils.ValueHook;
import org.cyvevio.utils.policy.ChildPolicy;
import org.cyvevio.utils.policy.Composer;
import org.cyvevio.utils.policy.Constraint;
import org.cyvevio.utils.policy.Function;
import org.cyvevio.utils.policy.SnipType;

/**
 * Описание запроса: сущность, тип, условия (where), значения (what), присоединённые (join) и
 * дочерние (fetch) запросы. SnipBuilder строит по нему SQL.
 * <p>
 * Placeholders are written and parameters bound in this order: the what values (SET / VALUES),
 * the where values then its child conditions (the discriminator is added there as the last child
 * when the SQL is built), the where of each join child, then paging.
 * <p>
 * Stored as an entity by the log database: only the scalar settings and the Data columns are
 * columns, everything else is @Transient.
 */
public class DataSnip extends Data {

	private static final long serialVersionUID = 2461987440192614876L;

	private String entityName;
	private SnipType snipType = SnipType.NONE;
	private ChildPolicy childPolicy = ChildPolicy.ONLY_THIS;
	/**
	 * Join attribute of a join or by-result child, column of a function, column of the order.
	 */
	private String extraAttribute;
	private List<String> extraList = new ArrayList<>();
	private boolean excludeExtraList;
	private boolean joinFromChild;
	private boolean byResult;
	private boolean distinct;
	private boolean orderBy;
	private Constraint orderConstr;
	private int fromRow;
	private int fetchSize;
	private Function function;
	/**
	 * Column of the parent row bound to a by-result child; -1 when the child is not bound to the
	 * parent rows.
	 */
	private int parentIndex = -1;
	private String sqlClause;
	private String parentId;
	private boolean casheSnip = true;
	private Object objectId;
	private Condition where;
	private Condition what;
	private List<DataSnip> joinList = new ArrayList<>();
	private List<DataSnip> fetchList = new ArrayList<>();
	private DataSnip parent;
	private transient EntityBundle bundle;
	/**
	 * The copy of the bundle discriminator put under the where condition, so a rebuilt snip does
	 * not get it twice.
	 */
	private transient Condition discriminatorCopy;

	public DataSnip() {
	}

	public DataSnip(String entityName, SnipType snipType) {
		this.entityName = entityName;
		this.snipType = snipType;
	}

	/**
	 * A join, part or by-result child: extraAttribute is the join attribute, on the child side
	 * when joinFromChild, otherwise on the parent side.
	 */
	public DataSnip(String extraAttribute, String entityName, boolean joinFromChild, SnipType snipType,
			boolean byResult) {
		this(entityName, snipType);
		this.extraAttribute = extraAttribute;
		this.joinFromChild = joinFromChild;
		this.byResult = byResult;
	}

	// ------------------------------------------------ factories

	/**
	 * SELECT of the entity named by an entity name, a Class, a DataSnip or an instance (no id
	 * filter for an instance).
	 */
	public static DataSnip select(Object entity) {
		return new DataSnip(LangUtils.entityName(entity), SnipType.SELECT);
	}

	public static DataSnip insert(String entityName) {
		return new DataSnip(entityName, SnipType.INSERT);
	}

	/**
	 * For an entity name, a Class or a DataSnip: an UPDATE without values or conditions. For an
	 * entity instance: an UPDATE of its row by id, with every attribute of the bundle (the id
	 * first) as a value; a later what() on an attribute replaces its value.
	 */
	public static DataSnip update(Object entity) {
		if (entity == null || entity instanceof String || entity instanceof Class || entity instanceof DataSnip) {
			return new DataSnip(LangUtils.entityName(entity), SnipType.UPDATE);
		}
		try {
			EntityBundle entityBundle = bundleOf(entity);
			DataSnip result = new DataSnip(entityBundle.getEntity(), SnipType.UPDATE);
			result.setBundle(entityBundle);
			for (PersistAttribute attr : entityBundle.getAttrArray()) {
				result.what(attr.getName(), attr.getValue(entity));
			}
			PersistAttribute id = entityBundle.getId();
			result.where(id.getName(), id.getValue(entity));
			return result;
		} catch (CyveVioException e) {
			throw e;
		} catch (Exception e) {
			throw new CyveVioException(e);
		}
	}

	public static DataSnip delete(String entityName) {
		return new DataSnip(entityName, SnipType.DELETE);
	}

	public static DataSnip create(String entityName) {
		return new DataSnip(entityName, SnipType.CREATE);
	}

	/**
	 * A snip of type NONE, typed later by setSnipType.
	 */
	public static DataSnip none(String entityName) {
		return new DataSnip(entityName, SnipType.NONE);
	}

	/**
	 * COUNT( * ) of the entity rows.
	 */
	public static DataSnip count(String entityName) {
		DataSnip result = new DataSnip(entityName, SnipType.FUNCTION);
		result.setFunction(Function.COUNT);
		result.setExtraAttribute("");
		return result;
	}

	/**
	 * A GROUP snip without entity: its fetch snips run one after another.
	 */
	@Transient
	public static DataSnip group() {
		return new DataSnip(null, SnipType.GROUP);
	}

	// ------------------------------------------------ conditions

	public DataSnip where(String attribute, Object value) {
		return where(attribute, value, Constraint.EQUAL);
	}

	/**
	 * Adds the value to the snip's own where condition (AND). A value with the same attribute,
	 * constraint and value as one already there is not added.
	 */
	public DataSnip where(String attribute, Object value, Constraint constraint) {
		if (where == null) {
			where = createCondition(true);
		}
		where.addValue(new LogicValue(attribute, constraint, value));
		return this;
	}

	/**
	 * Adds the condition as a child of the snip's own where condition. The bundle discriminator is
	 * added as a copy, and only once.
	 */
	public DataSnip where(Condition condition) {
		if (condition == null) {
			return this;
		}
		if (where == null) {
			where = createCondition(true);
		}
		if (bundle != null && condition == bundle.getDiscriminator()) {
			if (discriminatorCopy == null) {
				discriminatorCopy = copyCondition(condition, null);
				where.addChild(discriminatorCopy);
			}
		} else {
			where.addChild(condition);
		}
		return this;
	}

	/**
	 * A where on the id attribute of the bundle.
	 */
	public DataSnip whereId(Object id) throws EntityNotMappedException {
		EntityBundle entityBundle = bundleOf(this);
		if (entityBundle.getId() == null) {
			throw new EntityNotMappedException("***Entity without id: " + entityName);
		}
		return where(entityBundle.getId().getName(), id);
	}

	/**
	 * Sets the value of the attribute in the SET / INSERT list; a new attribute goes to the end,
	 * a known one keeps its place and gets the new value.
	 */
	public DataSnip what(String attribute, Object value) {
		if (what == null) {
			what = createCondition(false);
		}
		LogicValue logicValue = new LogicValue(attribute, Constraint.EQUAL, value);
		logicValue.setConditionId(what.getId());
		List<LogicValue> values = what.getValueList();
		for (int a = 0; a < values.size(); a++) {
			String name = values.get(a).getAttribute();
			if (name == null ? attribute == null : name.equals(attribute)) {
				values.set(a, logicValue);
				return this;
			}
		}
		values.add(logicValue);
		return this;
	}

	public void clearWhat() {
		if (what != null) {
			what.getValueList().clear();
		}
	}

	// ------------------------------------------------ joins and fetches

	/**
	 * Joins the entity through the reference between the two bundles; returns the join child,
	 * whose conditions are written with its own table alias.
	 */
	public DataSnip join(String entity) {
		return join("", entity, false);
	}

	/**
	 * Joins the entity through the attribute: of the child when joinFromChild, otherwise of this
	 * snip's entity; returns the join child.
	 */
	public DataSnip join(String attribute, String entity, boolean joinFromChild) {
		DataSnip child = new DataSnip(attribute == null ? "" : attribute, entity, joinFromChild, SnipType.SELECT,
				false);
		child.setParent(this);
		joinList.add(child);
		return child;
	}

	/**
	 * Adds the snip to the fetch list and returns it.
	 */
	public DataSnip fetch(DataSnip snip) {
		snip.setParent(this);
		fetchList.add(snip);
		return snip;
	}

	/**
	 * A fetch child of the same type for the entity.
	 */
	public DataSnip fetch(String entity) {
		return fetch(new DataSnip(entity, snipType));
	}

	/**
	 * A fetch child run once per row of this snip's result, joined to that row through the
	 * attribute (see SnipBuilder.getJoinFetch, which sets its parent index).
	 */
	public DataSnip fetchByResult(String attribute, String entity, boolean joinFromChild) {
		return fetch(new DataSnip(attribute, entity, joinFromChild, snipType, true));
	}

	/**
	 * The same query for a child entity of the bundle (inheritance): type, settings, conditions
	 * and joins are copied, the bundle discriminator is not. The copy does not add children of its
	 * own (ONLY_THIS).
	 */
	public DataSnip copyForChild(String childEntity) {
		DataSnip result = new DataSnip(childEntity, snipType);
		result.extraAttribute = extraAttribute;
		result.extraList = new ArrayList<>(extraList);
		result.excludeExtraList = excludeExtraList;
		result.joinFromChild = joinFromChild;
		result.distinct = distinct;
		result.orderBy = orderBy;
		result.orderConstr = orderConstr;
		result.fromRow = fromRow;
		result.fetchSize = fetchSize;
		result.function = function;
		result.sqlClause = sqlClause;
		result.casheSnip = casheSnip;
		if (where != null) {
			result.where = copyCondition(where, discriminatorCopy);
			result.where.setSnipId(result.getId());
		}
		if (what != null) {
			result.what = copyCondition(what, null);
			result.what.setSnipId(result.getId());
		}
		for (DataSnip join : joinList) {
			DataSnip copy = join.copyForChild(join.getEntityName());
			copy.setParent(result);
			result.joinList.add(copy);
		}
		return result;
	}

	/**
	 * True when a snip of the fetch tree already holds the object with this id.
	 */
	public boolean isObjectUsed(Object id) {
		if (id == null) {
			return false;
		}
		for (DataSnip child : fetchList) {
			if (id.equals(child.getObjectId()) || child.isObjectUsed(id)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Fills the hooked where values of this snip, its joins and fetches from the owner object: the
	 * value of the hook attribute, or the owner's id when the hook names no attribute.
	 */
	public void hookValue(Object owner) {
		try {
			hookInt(owner);
		} catch (CyveVioException e) {
			throw e;
		} catch (Exception e) {
			throw new CyveVioException(e);
		}
	}

	private void hookInt(Object owner) throws Exception {
		hookCondition(where, owner);
		for (DataSnip child : joinList) {
			child.hookInt(owner);
		}
		for (DataSnip child : fetchList) {
			child.hookInt(owner);
		}
	}

	private static void hookCondition(Condition condition, Object owner) throws Exception {
		if (condition == null) {
			return;
		}
		for (LogicValue value : condition.getValueList()) {
			ValueHook hook = value.getHook();
			if (hook != null) {
				EntityBundle ownerBundle = bundleOf(owner);
				Object hooked = LangUtils.isEmptyString(hook.getAttribute()) ? ownerBundle.getId(owner)
						: ownerBundle.getAttribute(hook.getAttribute()).getValue(owner);
				value.setValue(hooked);
				if (hooked == null) {
					// setValue(null) keeps the string form of the old value
					value.setValueString(null);
					value.setValueClass(null);
				}
			}
		}
		for (Condition child : condition.getChildList()) {
			hookCondition(child, owner);
		}
	}

	/**
	 * Whether the built Snip may be kept and reused by the cache.
	 */
	public DataSnip casheSnip(boolean cache) {
		casheSnip = cache;
		return this;
	}

	/**
	 * A fresh id for the snip, its conditions and its join and fetch children, links kept.
	 */
	@Override
	public void rebuildId() {
		super.rebuildId();
		if (where != null) {
			where.rebuildId();
			where.setSnipId(getId());
		}
		if (what != null) {
			what.rebuildId();
			what.setSnipId(getId());
		}
		for (DataSnip child : joinList) {
			child.rebuildId();
			child.setParentId(getId());
		}
		for (DataSnip child : fetchList) {
			child.rebuildId();
			child.setParentId(getId());
		}
	}

	/**
	 * True when the snip yields no parameter: no what or where values (join children included),
	 * no paging and no discriminator.
	 */
	@Transient
	public boolean isEmptyParams() {
		if (hasValues(what) || hasValues(where) || fetchSize > 0) {
			return false;
		}
		if (!SnipType.INSERT.equals(snipType) && entityName != null) {
			try {
				EntityBundle entityBundle = bundleOf(this);
				if (entityBundle.getDiscriminator() != null) {
					return false;
				}
			} catch (Exception e) {
				return false;
			}
		}
		for (DataSnip child : joinList) {
			if (!child.isEmptyParams()) {
				return false;
			}
		}
		return true;
	}

	/**
	 * The selected columns: getBundle().buildColumnsInt(this); null without a bundle.
	 */
	@Transient
	public String[] getColumnNames() {
		return bundle == null ? null : bundle.buildColumnsInt(this);
	}

	// ------------------------------------------------ tools

	private Condition createCondition(boolean isWhere) {
		Condition condition = new Condition();
		condition.setOperation(Composer.AND);
		condition.setSnipId(getId());
		condition.setIsWhere(isWhere);
		return condition;
	}

	/**
	 * A copy that keeps values (also those rebuilt from their string form) and hooks; the child
	 * condition skip is left out.
	 */
	private static Condition copyCondition(Condition source, Condition skip) {
		Condition result = new Condition();
		result.setOperation(source.getOperation());
		result.setIsWhere(source.getIsWhere());
		for (LogicValue value : source.getValueList()) {
			LogicValue copy = new LogicValue(value.getAttribute(), value.getConstraint(), value.getValue());
			copy.setHook(value.getHook());
			copy.setConditionId(result.getId());
			result.getValueList().add(copy);
		}
		for (Condition child : source.getChildList()) {
			if (child != skip) {
				result.addChild(copyCondition(child, skip));
			}
		}
		return result;
	}

	private static boolean hasValues(Condition condition) {
		if (condition == null) {
			return false;
		}
		if (!condition.getValueList().isEmpty()) {
			return true;
		}
		for (Condition child : condition.getChildList()) {
			if (hasValues(child)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * The bundle of an entity name, a Class, an instance or a DataSnip (its own bundle when set);
	 * never null.
	 */
	private static EntityBundle bundleOf(Object entity) throws EntityNotMappedException {
		EntityBundle result = entity instanceof DataSnip && ((DataSnip) entity).bundle != null
				? ((DataSnip) entity).bundle : EntityMapper.getBundle(entity);
		if (result == null) {
			throw new EntityNotMappedException("***Entity not mapped: " + LangUtils.entityName(entity));
		}
		return result;
	}

	// ------------------------------------------------ getters and setters

	public String getEntityName() {
		return entityName;
	}

	public void setEntityName(String entityName) {
		this.entityName = entityName;
	}

	public SnipType getSnipType() {
		return snipType;
	}

	public void setSnipType(SnipType snipType) {
		this.snipType = snipType;
	}

	public ChildPolicy getChildPolicy() {
		return childPolicy;
	}

	public void setChildPolicy(ChildPolicy childPolicy) {
		this.childPolicy = childPolicy;
	}

	public String getExtraAttribute() {
		return extraAttribute;
	}

	public void setExtraAttribute(String extraAttribute) {
		this.extraAttribute = extraAttribute;
	}

	/**
	 * Attribute names that choose the selected columns (see EntityBundle.buildColumnsInt).
	 */
	@Transient
	public List<String> getExtraList() {
		return extraList;
	}

	public void setExtraList(List<String> extraList) {
		this.extraList = extraList == null ? new ArrayList<String>() : extraList;
	}

	/**
	 * True: the extra list names the attributes left out; false: the only ones selected.
	 */
	public boolean isExcludeExtraList() {
		return excludeExtraList;
	}

	public void setExcludeExtraList(boolean excludeExtraList) {
		this.excludeExtraList = excludeExtraList;
	}

	public boolean getJoinFromChild() {
		return joinFromChild;
	}

	public void setJoinFromChild(boolean joinFromChild) {
		this.joinFromChild = joinFromChild;
	}

	public boolean isByResult() {
		return byResult;
	}

	public void setByResult(boolean byResult) {
		this.byResult = byResult;
	}

	/**
	 * DISTINCT is an SQL keyword, so the column has another name.
	 */
	@Column(name = "DISTINCT_ROWS", scale = 1)
	public boolean getDistinct() {
		return distinct;
	}

	public void setDistinct(boolean distinct) {
		this.distinct = distinct;
	}

	/**
	 * True: ORDER BY the extra attribute, in the order of getOrderConstr() (ASC / DESC).
	 */
	public boolean getOrderBy() {
		return orderBy;
	}

	public void setOrderBy(boolean orderBy) {
		this.orderBy = orderBy;
	}

	public Constraint getOrderConstr() {
		return orderConstr;
	}

	public void setOrderConstr(Constraint orderConstr) {
		this.orderConstr = orderConstr;
	}

	public int getFromRow() {
		return fromRow;
	}

	public void setFromRow(int fromRow) {
		this.fromRow = fromRow;
	}

	/**
	 * Rows per page; 0 means no paging.
	 */
	public int getFetchSize() {
		return fetchSize;
	}

	public void setFetchSize(int fetchSize) {
		this.fetchSize = fetchSize;
	}

	/**
	 * FUNCTION is an SQL keyword (Derby), so the column has another name.
	 */
	@Column(name = "FUNCTION_NAME", scale = 32)
	public Function getFunction() {
		return function;
	}

	public void setFunction(Function function) {
		this.function = function;
	}

	public int getParentIndex() {
		return parentIndex;
	}

	public void setParentIndex(int parentIndex) {
		this.parentIndex = parentIndex;
	}

	/**
	 * The SQL of an EXECUTE snip, run as given.
	 */
	public String getSqlClause() {
		return sqlClause;
	}

	public void setSqlClause(String sqlClause) {
		this.sqlClause = sqlClause;
	}

	public String getParentId() {
		return parentId;
	}

	public void setParentId(String parentId) {
		this.parentId = parentId;
	}

	public boolean isCasheSnip() {
		return casheSnip;
	}

	public void setCasheSnip(boolean casheSnip) {
		this.casheSnip = casheSnip;
	}

	/**
	 * Id of the object an INSERT snip was flushed from.
	 */
	@Transient
	public Object getObjectId() {
		return objectId;
	}

	public void setObjectId(Object objectId) {
		this.objectId = objectId;
	}

	/**
	 * The snip's own where condition; null until a where is added.
	 */
	@Transient
	public Condition getWhere() {
		return where;
	}

	/**
	 * The SET / INSERT values in order; null until a what is added.
	 */
	@Transient
	public Condition getWhat() {
		return what;
	}

	@Transient
	public List<DataSnip> getJoinList() {
		return joinList;
	}

	@Transient
	public List<DataSnip> getFetchList() {
		return fetchList;
	}

	/**
	 * The snip this one is a join or fetch child of.
	 */
	@Transient
	public DataSnip getParent() {
		return parent;
	}

	public void setParent(DataSnip parent) {
		this.parent = parent;
		parentId = parent == null ? null : parent.getId();
	}

	/**
	 * Set by SnipBuilder.initInt (or by the caller); not looked up here.
	 */
	@Transient
	public EntityBundle getBundle() {
		return bundle;
	}

	public void setBundle(EntityBundle bundle) {
		this.bundle = bundle;
	}
}
