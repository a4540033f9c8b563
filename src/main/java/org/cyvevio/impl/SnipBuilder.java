/*
 * Turns entity-level DataSnip descriptions into Snip objects that hold SQL text, parameter rows
 * and nested fetch snips. Subclasses supply dialect parts such as copying and paging. build() is
 * the entry point: init() resolves each snip's EntityBundle and resets the per-build buffers, the
 * snip type and child policy choose a builder, and the clause helpers append into the shared
 * StringBuilders, aliasMap and params until clear() drops them. Fetch children are built through
 * nested build() calls on the same instance, and those calls reset the buffers, so a snip's SQL
 * and parameters must be taken before its fetch children are built. putParams recomputes the
 * parameters of a DataSnip in the order the SQL builders emit placeholders. The save, update and
 * delete helpers build one statement from the first data row and reuse it for every row.
 */
package org.cyvevio.impl;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.cyvevio.CyveVio;
import org.cyvevio.bundle.EntityBundle;
import org.cyvevio.bundle.EntityMapper;
import org.cyvevio.bundle.EntityPart;
import org.cyvevio.bundle.attribute.DBIndex;
import org.cyvevio.bundle.attribute.PersistAttribute;
import org.cyvevio.bundle.attribute.PersistReferenceAttribute;
import org.cyvevio.exception.BuildClauseException;
import org.cyvevio.exception.EntityNotMappedException;
import org.cyvevio.exception.WrongMethodException;
import org.cyvevio.inface.ISnipBuilder;
import org.cyvevio.meta.Column;
import org.cyvevio.meta.MetaColumn;
import org.cyvevio.utils.Condition;
import org.cyvevio.utils.DBType;
import org.cyvevio.utils.DSSettings;
import org.cyvevio.utils.LangUtils;
import org.cyvevio.utils.LogicValue;
import org.cyvevio.utils.SnipUtils;
import org.cyvevio.utils.TypeUtils;
import org.cyvevio.utils.policy.Composer;
import org.cyvevio.utils.policy.Constraint;
import org.cyvevio.utils.policy.Function;
import org.cyvevio.utils.policy.SnipType;

public abstract class SnipBuilder implements ISnipBuilder {

	/**
	 * Set once in the constructor and only returned by getContextId.
	 */
	private final String contextId;

	/**
	 * MessageFormat template filled by buildKeysClause: {0} the upper-cased table, {1} the
	 * abbreviated table, {2} the getRandomIndexString text, {3} the id column.
	 */
	protected String ALTER_TABLE = "ALTER TABLE {0} ADD CONSTRAINT PK_{1}_{2} PRIMARY KEY ({3})";

	/**
	 * Used by buildUpdateColumnSnip with the table name as mapped and a full column clause from
	 * buildColumnClause.
	 */
	protected String ALTER_TABLE_CHANGE = "ALTER TABLE {0} ALTER COLUMN {1}";

	/**
	 * {0} is the table, {1} its alias when a where clause exists, and {2} the where clause with
	 * its prefix.
	 */
	protected String DELETE_FROM = "DELETE  FROM {0} {1} {2}";
	/**
	 * Per-build buffers, created by initBuilders and set to null by clear(), so they hold text
	 * only during build(). columns holds the select list or the create-table column list; tables
	 * holds the FROM list.
	 */
	protected StringBuilder columns;
	protected StringBuilder tables;
	/**
	 * commaColumns and commaTokens hold the insert column list and its placeholders. During table
	 * creation they hold the index statements and the primary-key statement.
	 */
	protected StringBuilder commaColumns;
	protected StringBuilder commaTokens;
	/**
	 * where collects conditions, join conditions and any ORDER BY; values collects the SET list of
	 * an update.
	 */
	protected StringBuilder where;
	protected StringBuilder values;
	/**
	 * Maps a table name to its alias within one build, so every use of a table shares one alias.
	 */
	protected Map<String, String> aliasMap = new HashMap<>();
	/**
	 * Parameter values in placeholder order, appended by addParam as the clauses are written.
	 */
	protected List<Object> params = new ArrayList<>();
	protected List<Integer> paramsTypes = new ArrayList<>();
	/**
	 * Counter behind the t1, t2 aliases; it is reset together with the buffers.
	 */
	protected int aliasIndex = 0;
	/**
	 * Read once from DSSettings and used for zero-sized VARCHAR and CHAR columns in
	 * buildMetaColumnClause.
	 */
	protected int defaultStringLength;

	@Override
	public abstract ISnipBuilder copy();

	public SnipBuilder(String aContextId) {
		contextId = aContextId;
		defaultStringLength = DSSettings.getDefaultStringLength();
	}

	@Override
	public void init(final DataSnip snip) throws EntityNotMappedException, BuildClauseException {
		// Bundles first: mapping a new entity may verify its table through a nested build() on this
		// builder, whose clear() would drop buffers made before it.
		initInt(snip);
		initBuilders();
	}

	/**
	 * Gives each buffer a fresh StringBuilder and empties the alias and parameter state, so a
	 * build never sees text or values from an earlier build.
	 */
	protected void initBuilders() {

		columns = new StringBuilder();
		tables = new StringBuilder();
		commaColumns = new StringBuilder();
		commaTokens = new StringBuilder();
		where = new StringBuilder();
		values = new StringBuilder();
		aliasMap.clear();
		params.clear();
		paramsTypes.clear();
		aliasIndex = 0;
	}

	/**
	 * Drops the buffers after a build. A clause method run after this without init() would hit a
	 * null buffer.
	 */
	protected void clear() {
		columns = null;
		tables = null;
		commaColumns = null;
		commaTokens = null;
		where = null;
		values = null;
		aliasMap.clear();
		params.clear();
		paramsTypes.clear();
		aliasIndex = 0;
	}

	/**
	 * Resolves the EntityBundle of this snip and, recursively, of every join and fetch child. A
	 * snip that already has a bundle, or has no entity name, is left as it is. The buffers are not
	 * touched here.
	 */
	public void initInt(final DataSnip snip) throws EntityNotMappedException, BuildClauseException {
		if (snip.getEntityName() != null && snip.getBundle() == null) {
			snip.setBundle(EntityMapper.getBundle(snip.getEntityName()));
		}
		for (DataSnip child : snip.getJoinList()) {
			initInt(child);
		}
		for (DataSnip fetch : snip.getFetchList()) {
			initInt(fetch);
		}
	}

	@Override
	public DataSnip createEmptyEntitySnip(final String entityName) throws EntityNotMappedException {
		// The what condition names every attribute of the entity with a null value, in
		// getAttrArray order. Save and update use this as a template for a full-row statement.
		final DataSnip result = DataSnip.none(entityName);
		for (PersistAttribute attribute : EntityMapper.getBundle(entityName).getAttrArray()) {
			result.what(attribute.getName(), null);
		}
		return result;
	}

	@Override
	public String createSequence() {
		return "";
	}

	/**
	 * Fills the data of a built snip with the parameters of dSnip, then pairs each fetch child
	 * with every built fetch snip of the same entity name and recurses. When dSnip reports empty
	 * params, the snip's data is left unchanged. When the collected list is empty, data is set to
	 * null rather than to an empty row.
	 */
	@Override
	public void putParams(final Snip snip, final DataSnip dSnip) throws BuildClauseException, EntityNotMappedException {
		if (!dSnip.isEmptyParams()) {
			final List<Object> list = new ArrayList<>();
			putParamsInt(dSnip, list);
			if (list.size() > 0) {
				snip.setData(customParamTypes(list));
			} else {
				snip.setData(null);
			}
		}
		for (final DataSnip childSnip : dSnip.getFetchList()) {
			for (final Snip childSqlSnip : snip.getFetch()) {
				if (childSqlSnip.entity.equals(childSnip.getEntityName())) {
					putParams(childSqlSnip, childSnip);
				}
			}
		}
	}

	/**
	 * Appends to the given list instead of returning one, so the recursion over joins fills a
	 * single list depth-first.
	 */
	@Override
	public void putParamsInt(final DataSnip snip, final List<Object> list)
			throws BuildClauseException, EntityNotMappedException {
		Condition condition = snip.getWhat();
		if (condition != null) {
			addParams(list, condition, true);
		}
		// The order here (what, where with the discriminator, joins, then page parameters) must
		// match the order in which the SQL builders emit placeholders. The discriminator goes
		// under the where condition once, as in buildWhereClause, so a built snip gets it once.
		if (!snip.getSnipType().equals(SnipType.INSERT)) {
			condition = EntityMapper.getBundle(snip.getEntityName()).getDiscriminator();// if insert don`t use it
			if (condition != null) {
				snip.where(condition);
			}
		}
		condition = snip.getWhere();
		if (condition != null) {
			addParams(list, condition, false);
		}
		for (final DataSnip childDSnip : snip.getJoinList()) {
			putParamsInt(childDSnip, list);
		}
		if (snip.getFetchSize() > 0) {
			managePageParams(snip, list);
		}
	}

	/**
	 * Walks the condition tree depth-first, adding a condition's own values before its children's.
	 * Null where values are skipped because checkParamValue writes them without a placeholder.
	 * What values keep their nulls because insert and update emit a placeholder for each one.
	 */
	private void addParams(final List<Object> list, final Condition condition, boolean isWhat)
			throws BuildClauseException {
		for (LogicValue lValue : condition.getValueList()) {
			if (lValue.getValue() == null && !isWhat) {
				continue;
			} // add null if is what`
			list.add(lValue.getValue());
		}
		for (Condition child : condition.getChildList()) {
			addParams(list, child, isWhat);
		}
	}

	/**
	 * Builds one UPDATE from the first data row and reuses its SQL for every row; fetch snips
	 * become updates the same way, recursively.
	 */
	@Override
	public Snip updateSnipInt(final Snip snip, String transactionId)
			throws EntityNotMappedException, BuildClauseException {
		final EntityBundle bundle = EntityMapper.getBundle(snip.entity);
		final DataSnip dSnip = createEmptyEntitySnip(snip.entity);
		dSnip.setSnipType(SnipType.UPDATE);
		// Each row of the data must hold the id in column 0 and the remaining attributes in
		// getAttrNameArray order from index 1. The statement is built from row 0 and runs once per
		// row.
		dSnip.whereId(snip.getData()[0][0]);
		String[] names = bundle.getAttrNameArray();
		// clearWhat empties the what condition so the loop can re-add every attribute except index
		// 0. Index 0 is the id and goes only to the where clause.
		dSnip.clearWhat();
		for (int a = 1; a < names.length; a++) {
			dSnip.what(names[a], snip.getData()[0][a]);
		}
		final Snip result = build(dSnip, transactionId);
		// The built parameters are the attributes from index 1, then the id, then any
		// discriminator value, which every row keeps.
		final Object[][] rows = new Object[snip.getData().length][];
		// Example: names [id, name, age] and row [7, a, 30] build SET name, age WHERE id, so the
		// built row is [a, 30, 7] plus any discriminator. The loop writes row[1..2] to positions
		// 0..1 and row[0] to position 2. Each row starts as a clone so trailing values carry over
		// without rows sharing one array.
		for (int r = 0; r < rows.length; r++) {
			rows[r] = result.getData()[0].clone();
			for (int a = 1; a < names.length; a++) {
				rows[r][a - 1] = snip.getData()[r][a];
			}
			rows[r][names.length - 1] = snip.getData()[r][0];
		}
		result.setData(rows);
		final Snip[] fetch = snip.getFetch();
		if (fetch != null && fetch.length > 0) {
			final Snip[] f = new Snip[fetch.length];
			for (int a = 0; a < fetch.length; a++) {
				f[a] = updateSnipInt(fetch[a], transactionId);
			}
			result.setFetch(f);
		}
		return result;
	}

	/**
	 * Builds one INSERT from the empty entity template and gives it the caller's rows unchanged.
	 * Each data row must therefore list its values in the order of the template's what values.
	 * Fetch snips become inserts the same way.
	 */
	@Override
	public Snip saveSnipInt(final Snip snip, String transactionId)
			throws EntityNotMappedException, BuildClauseException {
		final DataSnip dSnip = createEmptyEntitySnip(snip.entity);
		dSnip.setSnipType(SnipType.INSERT);
		final Snip result = build(dSnip, transactionId);
		result.setData(snip.getData());
		final Snip[] fetch = snip.getFetch();
		if (fetch != null && fetch.length > 0) {
			final Snip[] f = new Snip[fetch.length];
			for (int a = 0; a < fetch.length; a++) {
				f[a] = saveSnipInt(fetch[a], transactionId);
			}
			result.setFetch(f);
		}
		return result;
	}

	/**
	 * Converts each fetch snip into its own delete, recursively, after building this one.
	 */
	@Override
	public Snip deleteSnipInt(final Snip snip, String transactionId)
			throws EntityNotMappedException, BuildClauseException {
		final DataSnip dSnip = DataSnip.delete(snip.entity);
		EntityBundle bundle = EntityMapper.getBundle(snip.entity);
		// The statement deletes by one id and runs once per data row, with the id from column 0
		// of that row.
		dSnip.where(bundle.getId().getName(), snip.getData()[0][0]);
		final Snip result = build(dSnip, transactionId);
		// Each data row becomes a single-value row, matching the one placeholder of the id
		// condition.
		final Object[][] ids = new Object[snip.getData().length][];
		for (int a = 0; a < ids.length; a++) {
			ids[a] = new Object[] { snip.getData()[a][0] };
		}
		result.setData(ids);
		final Snip[] fetch = snip.getFetch();
		if (fetch != null && fetch.length > 0) {
			final Snip[] f = new Snip[fetch.length];
			for (int a = 0; a < fetch.length; a++) {
				f[a] = deleteSnipInt(fetch[a], transactionId);
			}
			result.setFetch(f);
		}
		return result;
	}

	public Object getIdValue(final Object entity) throws EntityNotMappedException, WrongMethodException {
		EntityBundle bundle = EntityMapper.getBundle(entity.getClass().getName());
		return bundle.getId(entity);
	}

	/**
	 * Builds a statement for the first element's class and one data row per element. The
	 * collection must be non-empty, because iterator().next() throws NoSuchElementException
	 * otherwise, and every element is read through the first element's bundle. Only DELETE and
	 * INSERT are handled; any other type returns null.
	 */
	@Override
	public <T> Snip getCollectionSnip(final Collection<?> collection, final SnipType snipType, String transactionId,
			DataManager dataManager) throws EntityNotMappedException, BuildClauseException, WrongMethodException {
		Snip result = null;
		Object firstInstance = collection.iterator().next();
		final EntityBundle bundle = EntityMapper.getBundle(firstInstance.getClass().getName());
		Object[] values = collection.toArray();
		final Object[][] data = new Object[values.length][];
		if (snipType.equals(SnipType.DELETE)) {
			// The id passed to whereId only shapes the statement; the data set below replaces its
			// parameters with each instance's id.
			result = build(DataSnip.delete(firstInstance.getClass().getName()).whereId(0), transactionId);
			PersistAttribute id = bundle.getId();
			for (int a = 0; a < values.length; a++) {
				data[a] = new Object[] { id.getValue(values[a]) };
			}
			result.setData(data);
			return result;
		}
		if (snipType.equals(SnipType.INSERT)) {
			// The SQL comes from the first instance's flushed snip. Each element's row comes from
			// bundle.flush, so both must produce values in the same column order.
			result = build(CyveVio.getDefault().getInstanceManager().flush(firstInstance), transactionId);
			for (int a = 0; a < values.length; a++) {
				data[a] = bundle.flush(values[a], dataManager);
			}
			result.setData(data);
			return result;
		}
		return result;
	}

	// ************************************************************ common methods
	// ************************************************************

	protected String getTableName(final String fullName) {
		// Aliases are numbered in order of first use within a build. The first table seen gets t1
		// and the next new table t2, and asking again for the first table returns t1.
		String calias = aliasMap.get(fullName);
		if (calias == null) {
			aliasIndex++;
			calias = new StringBuilder("t").append(aliasIndex).toString();
			aliasMap.put(fullName, calias);
		}
		return calias;
	}

	/**
	 * Selects the function of one column over the snip's tables and where clause.
	 * buildTablesClause runs first, so the main table takes the first alias. Without an extra
	 * attribute, the function gets SnipUtils.NN as its column name.
	 */
	protected String buildFunction(final DataSnip snip) throws EntityNotMappedException, BuildClauseException {
		buildTablesClause(snip);
		buildWhereClause(snip);
		String columnName = LangUtils.isEmptyString(snip.getExtraAttribute()) ? SnipUtils.NN
				: snip.getBundle().getAttribute(snip.getExtraAttribute()).getColumnName();
		return MessageFormat.format(SnipUtils.SELECT_FROM,
				Function.toString(snip.getFunction(), columnName), SnipUtils.NN, tables.toString(),
				where.toString());
	}

	/**
	 * The alias follows the table name only when a where clause was written. getTableNameWhere
	 * leaves delete conditions unqualified.
	 */
	protected String buildDelete(final DataSnip snip) throws EntityNotMappedException, BuildClauseException {
		buildWhereClause(snip);
		return MessageFormat.format(DELETE_FROM, getCaseSensitiveTableName(snip.getBundle()),
				where.length() > 0 ? getTableName(snip.getBundle().getTableName()) : SnipUtils.NN,
				where.toString());
	}

	/**
	 * Columns and placeholders come from the what condition; an insert builds no where clause.
	 */
	protected String buildInsert(final DataSnip snip) throws EntityNotMappedException {
		buildCommaColumnsAndTokensClause(snip);
		return MessageFormat.format(SnipUtils.INSERT_INTO, getCaseSensitiveTableName(snip.getBundle()),
				commaColumns.toString(), commaTokens.toString());
	}

	/**
	 * Aliases are assigned on first use, so building the column list first gives the main table
	 * t1. buildOrderBy runs after buildWhereClause, so ORDER BY lands after the WHERE prefix has
	 * been inserted.
	 */
	@Override
	public String buildSelect(final DataSnip snip) throws EntityNotMappedException, BuildClauseException {
		buildColumnsClause(snip); // need first of all
		buildTablesClause(snip);
		buildWhereClause(snip);
		buildOrderBy(snip);
		return MessageFormat.format(SnipUtils.SELECT_FROM, snip.getDistinct() ? SnipUtils.DISTINCT : SnipUtils.NN,
				columns.toString(), tables.toString(), where.toString());
	}

	/**
	 * SET values are built before the where clause, so their parameters come before the where
	 * parameters, an order updateSnipInt depends on. buildTablesClause only registers aliases
	 * here, because the table list is not a template argument.
	 */
	protected String buildUpdate(final DataSnip snip) throws EntityNotMappedException, BuildClauseException {
		buildTablesClause(snip);
		buildUpdateValuesClause(snip);
		buildWhereClause(snip);
		return MessageFormat.format(SnipUtils.UPDATE_WHERE, getCaseSensitiveTableName(snip.getBundle()),
				values.toString(), where.toString());
	}

	protected String buildDrop(final DataSnip snip) {
		return MessageFormat.format(SnipUtils.DROP_TABLE, getCaseSensitiveTableName(snip.getBundle()));
	}

	/**
	 * The discriminator is added to the where condition, so it is written like any other condition
	 * and its value joins params. For a snip fetched by result, the join-fetch condition is
	 * appended after the other conditions. WHERE is prefixed only when text was written, so an
	 * empty where stays empty.
	 */
	protected void buildWhereClause(final DataSnip snip) throws EntityNotMappedException, BuildClauseException {
		if (snip.getBundle().getDiscriminator() != null) {
			snip.where(snip.getBundle().getDiscriminator());
		}
		buildWhereInt(snip);
		if (snip.isByResult()) {
			if (where.length() > 0) {
				where.append(SnipUtils.AND);
			}
			where.append(getJoinFetch(snip));
		}
		if (where.length() > 0) {
			where.insert(0, SnipUtils.WHERE);
		}
	}

	/**
	 * Appends to the where buffer after WHERE was prefixed. It uses the main table alias and the
	 * column of the extra attribute, followed by the order constraint's name or nothing.
	 */
	private void buildOrderBy(DataSnip snip) throws EntityNotMappedException {
		if (snip.getOrderBy()) {
			EntityBundle bundle = EntityMapper.getBundle(snip.getEntityName());
			where.append(SnipUtils.ORDER_BY).append(SnipUtils.SP).append(getTableName(bundle.getTableName()))
					.append(SnipUtils.DOT).append(bundle.getAttribute(snip.getExtraAttribute()).getColumnName())
					.append(SnipUtils.SP).append(snip.getOrderConstr() == null ? "" : snip.getOrderConstr().name());
		}
	}

	/**
	 * Recurses through the joins: for each child, its join condition is appended and then the
	 * child's own conditions, so the text follows the join tree depth-first.
	 */
	protected void buildWhereInt(final DataSnip snip) throws EntityNotMappedException, BuildClauseException {// main snip here
		Condition mainCondition = snip.getWhere();
		if (mainCondition != null) {
			// An OR condition goes in brackets after an AND, like a child group, so the joins and
			// the conditions of the other snips hold for each of its values.
			if (Composer.OR.equals(mainCondition.getOperation())) {
				if (where.length() > 0) {
					where.append(SnipUtils.AND);
				}
				where.append(SnipUtils.LB);
				buildConditionClause(snip, mainCondition, 1);
				where.append(SnipUtils.RB);
			} else {
				// A condition whose operator is not OR is written flat with parensCount 0, so its
				// first value gets a leading operator when where already holds text.
				buildConditionClause(snip, mainCondition, 0);
			}
		}
		for (final DataSnip childSnip : snip.getJoinList()) {
			final String join = getJoin(snip, childSnip);
			if (join.length() > 0) {
				if (where.length() > 0) {
					where.append(SnipUtils.AND);
				}
				where.append(join);
			}
			buildWhereInt(childSnip);
		}
	}

	/**
	 * Example: where already holds x and the main condition is b OR c. The caller writes
	 * SnipUtils.AND and SnipUtils.LB. Here count 0 with parensCount 1 skips the operator before b,
	 * c is preceded by OR, and the caller closes the bracket.
	 */
	private void buildConditionClause(final DataSnip parentSnip, final Condition condition, final int parensCount)
			throws BuildClauseException {
		int count = 0;
		for (LogicValue lvalue : condition.getValueList()) {
			if (where.length() > 0 && (parensCount == 0 || count > 0)) {
				where.append(SnipUtils.SP).append(condition.getOperation().name()).append(SnipUtils.SP);
			} // no open bracket after where
			where.append(getTableNameWhere(parentSnip))
					.append(parentSnip.getBundle().getAttribute(lvalue.getAttribute()).getColumnName())
					.append(SnipUtils.SP).append(checkParamValue(parentSnip.getBundle(), lvalue));
			count += 1;
		}
		for (Condition child : condition.getChildList()) {
			// Each child group is bracketed and joined by this condition's operator, like a value.
			// The child's parensCount is positive, so its first value gets no leading operator.
			if (where.length() > 0 && (parensCount == 0 || count > 0)) {
				where.append(SnipUtils.SP).append(condition.getOperation().name());
			}
			where.append(SnipUtils.LB);
			buildConditionClause(parentSnip, child, parensCount + 1);
			where.append(SnipUtils.RB);
			count += 1;
		}
	}

	/**
	 * Returns the constraint text and placeholder and records the value in params, so placeholders
	 * and params stay in step. A null value gives IS_NULL for EQUAL, IS_NOT_NULL for NOT_EQUAL and
	 * an empty string for any other constraint, and it adds no parameter. An unknown attribute
	 * throws BuildClauseException naming the entity and its columns.
	 */
	protected String checkParamValue(final EntityBundle bundle, final LogicValue value) throws BuildClauseException {
		String result = "";
		final PersistAttribute attr = bundle.getAttribute(value.getAttribute());
		if (attr == null) {
			throw new BuildClauseException("The columnByAttribute not found for condition : " + value.getAttribute()
					+ "  " + bundle.getEntity() + "   " + Arrays.toString(bundle.getColumnArray()));
		}
		if (value.getValue() == null) {
			if (value.getConstraint().equals(Constraint.EQUAL)) {
				result = SnipUtils.IS_NULL;
			} else if (value.getConstraint().equals(Constraint.NOT_EQUAL)) {
				result = SnipUtils.IS_NOT_NULL;
			}
		} else {
			if (value.getConstraint().equals(Constraint.LIKE)
					|| value.getConstraint().equals(Constraint.NOT_LIKE)) {
				result = Constraint.toString(value.getConstraint()) + SnipUtils.LBQURB;// add like %xxx%
			} else {
				result = Constraint.toString(value.getConstraint()) + SnipUtils.QU;
			}
			addParam(attr.getType(), value.getValue());
		}
		return result;
	}

	/**
	 * Builds the condition that ties a fetch child to its parent's row: one child column compared
	 * with one placeholder. setParentIndex records which column of the parent row feeds that
	 * placeholder. With an extra attribute, joinFromChild decides whether it names a child column
	 * or a parent column. Without one, references between the two entities are looked up in both
	 * directions.
	 */
	protected String getJoinFetch(final DataSnip child) throws EntityNotMappedException, BuildClauseException {
		String referencedLeftSideColumn = null;
		String referencedRightSideColumn = null;
		String condition = "";
		EntityBundle childBundle = EntityMapper.getBundle(child.getEntityName());
		EntityBundle parentBundle = EntityMapper.getBundle(child.getParent().getEntityName());
		if (child.getExtraAttribute() != null && child.getExtraAttribute().length() > 0) {
			if (child.getJoinFromChild()) {// join from child
				PersistAttribute persistAttribute = childBundle.getAttribute(child.getExtraAttribute());
				referencedLeftSideColumn = persistAttribute == null ? null : persistAttribute.getColumnName();
			} else {// join from parent
				PersistAttribute persistAttribute = parentBundle.getAttribute(child.getExtraAttribute());
				referencedRightSideColumn = persistAttribute == null ? null : persistAttribute.getColumnName();
			}
		} else {
			// if my parent here look column on my side
			PersistReferenceAttribute refAttribute = childBundle.getEntityReference(parentBundle.getEntity());
			referencedLeftSideColumn = refAttribute == null ? null : refAttribute.getColumnName();
			// if my child here look column on our side
			refAttribute = parentBundle.getEntityReference(childBundle.getEntity());
			referencedRightSideColumn = refAttribute == null ? null : refAttribute.getColumnName();
		}
		// Only the child references the parent, so that child column is compared and fed from
		// index 0 of the parent row.
		if (referencedLeftSideColumn != null && referencedRightSideColumn == null) {
			child.setParentIndex(0);
			condition += new StringBuilder(getTableName(childBundle.getTableName())).append(SnipUtils.DOT)
					.append(referencedLeftSideColumn).append(SnipUtils.EQQU).toString();
		} else if (referencedRightSideColumn != null && referencedLeftSideColumn == null) {
			// Only the parent references the child, so the child id is compared and fed from the
			// position of the parent's referencing column.
			child.setParentIndex(parentBundle.getColumnIndex(referencedRightSideColumn)); // parent index
			condition += new StringBuilder(getTableName(childBundle.getTableName())).append(SnipUtils.DOT)
					.append(childBundle.getId().getColumnName()).append(SnipUtils.EQQU).toString();
		} else {// just by id
			// Both sides or neither side gave a column, so the child id is compared and fed from
			// index 0 of the parent row.
			child.setParentIndex(0);
			condition += new StringBuilder(getTableName(childBundle.getTableName())).append(SnipUtils.DOT)
					.append(childBundle.getId().getColumnName()).append(SnipUtils.EQQU).toString();
		}
		return condition;
	}

	/**
	 * Returns SnipUtils.NN for insert, update and delete, leaving their conditions unqualified.
	 * Otherwise it returns a space, the alias and SnipUtils.DOT.
	 */
	protected String getTableNameWhere(final DataSnip snip) {
		if (snip.getSnipType().equals(SnipType.INSERT) || snip.getSnipType().equals(SnipType.UPDATE)
				|| snip.getSnipType().equals(SnipType.DELETE)) {
			return SnipUtils.NN;
		}
		return new StringBuilder(SnipUtils.SP).append(getTableName(snip.getBundle().getTableName())).append(SnipUtils.DOT)
				.toString();
	}

	/**
	 * When only the child holds the reference, the join pairs the parent id with that child
	 * column; when only the parent holds it, the join pairs the child id with the parent column.
	 * Otherwise a null extra attribute gives no join text, which buildWhereInt then skips. With an
	 * extra attribute, the parent id is paired with the child column named by it.
	 */
	protected String getJoin(final DataSnip parent, final DataSnip child) {
		PersistAttribute childReference = resolveChildReference(parent.getBundle(), child.getBundle(), child);
		PersistAttribute parentReference = resolveParentReference(parent.getBundle(), child.getBundle(), child);
		if (childReference != null && parentReference == null) {
			return fillJoin(parent.getBundle(), child.getBundle(), childReference);
		} else if (parentReference != null && childReference == null) {
			return fillJoin(child.getBundle(), parent.getBundle(), parentReference);
		} else if ((child.getExtraAttribute() == null)) {
			return SnipUtils.NN;
		}
		return MessageFormat.format(SnipUtils.JOIN, getTableName(parent.getBundle().getTableName()),
				parent.getBundle().getId().getColumnName(), getTableName(child.getBundle().getTableName()),
				child.getBundle().getAttribute(child.getExtraAttribute()).getColumnName());
	}

	/**
	 * Fills SnipUtils.JOIN with the alias and id column of the first bundle and the alias and
	 * referencing column of the second.
	 */
	private String fillJoin(EntityBundle parent, EntityBundle child, PersistAttribute column) {
		return MessageFormat.format(SnipUtils.JOIN, getTableName(parent.getTableName()), parent.getId().getColumnName(),
				getTableName(child.getTableName()), column.getColumnName());
	}

	/**
	 * With a non-empty extra attribute, returns the child attribute of that name only when joining
	 * from the child. With an empty one, returns the child's reference to the parent entity.
	 */
	protected PersistAttribute resolveChildReference(final EntityBundle parent, final EntityBundle child,
			final DataSnip extra) {
		if (extra.getExtraAttribute().length() > 0) {
			if (extra.getJoinFromChild()) {
				return child.getAttribute(extra.getExtraAttribute());
			} else {
				return null;
			}
		} else {
			return child.getEntityReference(parent.getEntity());
		}
	}

	/**
	 * Mirrors resolveChildReference for the parent side: the extra attribute is read on the parent
	 * only when not joining from the child.
	 */
	protected PersistAttribute resolveParentReference(final EntityBundle parent, final EntityBundle child,
			final DataSnip extra) {
		if (extra.getExtraAttribute().length() > 0) {
			if (!extra.getJoinFromChild()) {
				return parent.getAttribute(extra.getExtraAttribute());
			} else {
				return null;
			}
		} else {
			return parent.getEntityReference(child.getEntity());
		}
	}

	/**
	 * With an extra list, each name from getColumnNames is qualified with the table alias and
	 * separated by commas. Without one, all columns are selected through SnipUtils.DOT_ASTERICS.
	 */
	protected void buildColumnsClause(final DataSnip parent) {
		if (parent.getExtraList().size() != 0) {
			for (final String column : parent.getColumnNames()) {
				if (columns.length() > 0) {
					columns.append(SnipUtils.COMMA);
				}
				columns.append(getTableName(parent.getBundle().getTableName())).append(SnipUtils.DOT).append(column);
			}
		} else {
			columns.append(getTableName(parent.getBundle().getTableName())).append(SnipUtils.DOT_ASTERICS);
		}
	}

	/**
	 * Writes one column-and-placeholder pair per what value and adds each value to params in the
	 * same order, nulls included.
	 */
	protected void buildUpdateValuesClause(final DataSnip snip) {
		Condition condition = snip.getWhat();
		if (condition != null) {
			for (int a = 0; a < condition.getValueList().size(); a++) {
				final LogicValue column = condition.getValueList().get(a);
				if (values.length() > 0) {
					values.append(SnipUtils.COMMA);
				}
				PersistAttribute persistAttribute = snip.getBundle().getAttribute(column.getAttribute());
				values.append(persistAttribute.getColumnName()).append(SnipUtils.EQQU);
				addParam(persistAttribute.getType(), column.getValue());
			}
			return;
		}
	}

	/**
	 * Each table appears once, as its upper-cased name followed by its alias, even if it is joined
	 * twice; lastIndexOf finds an entry already written. Joined tables are added recursively after
	 * their parent.
	 */
	protected void buildTablesClause(final DataSnip parent) throws EntityNotMappedException {
		EntityBundle bundle = EntityMapper.getBundle(parent.getEntityName());
		String title = new StringBuilder(getCaseSensitiveTableName(bundle)).append(SnipUtils.SP)
				.append(getTableName(bundle.getTableName())).toString();
		if (tables.lastIndexOf(title) == -1) {
			if (tables.length() > 0) {
				tables.append(SnipUtils.COMMA);
			}
			tables.append(title);
		}
		for (final DataSnip child : parent.getJoinList()) {
			buildTablesClause(child);
		}

	}

	/**
	 * Keeps commaColumns and commaTokens in step: one column name and one SnipUtils.QU per what
	 * value. Each value is added to params, nulls included.
	 */
	protected void buildCommaColumnsAndTokensClause(final DataSnip snip) throws EntityNotMappedException {
		Condition condition = snip.getWhat();
		if (condition != null) {
			for (int a = 0; a < condition.getValueList().size(); a++) {
				final LogicValue column = condition.getValueList().get(a);
				if (commaColumns.length() > 0) {
					commaColumns.append(SnipUtils.COMMA);
					commaTokens.append(SnipUtils.COMMA);
				}
				PersistAttribute persistAttribute = snip.getBundle().getAttribute(column.getAttribute());
				commaColumns.append(persistAttribute.getColumnName());
				commaTokens.append(SnipUtils.QU);
				addParam(persistAttribute.getType(), column.getValue());
			}
			return;
		}
	}

	/**
	 * Column definitions of the entity come first, then those of its embedded entities. A column
	 * name seen before is skipped, so the first attribute mapped to a name defines the column.
	 */
	protected void buildCreateColumnsClause(final DataSnip snip) throws EntityNotMappedException {
		final Set<String> cNames = new HashSet<>();
		for (PersistAttribute attr : snip.getBundle().getAttrArray()) {
			if (cNames.add(attr.getColumnName())) {
				if (columns.length() > 0) {
					columns.append(SnipUtils.COMMA);
					columns.append(SnipUtils.NL);
				}
				columns.append(buildColumnClause(snip, attr));
			}
		}
		if (snip.getBundle().hasEmbeddedEntities()) {
			for (final EntityBundle bundle : snip.getBundle().getEmbededList()) {
				for (final PersistAttribute attr : bundle.getAttrArray()) {
					if (cNames.add(attr.getColumnName())) {
						if (columns.length() > 0) {
							columns.append(SnipUtils.COMMA);
							columns.append(SnipUtils.NL);
						}
						columns.append(buildColumnClause(snip, attr));
					}
				}
			}
		}
	}

	/**
	 * Writes the primary-key statement into commaTokens, which buildCreateSnip later splits into
	 * separate snips. An entity without an id gets no key statement.
	 */
	protected void buildKeysClause(final DataSnip snip) {
		if (snip.getBundle().getId() != null) {
			commaTokens.append(MessageFormat.format(ALTER_TABLE, getCaseSensitiveTableName(snip.getBundle()),
					LangUtils.abbreviate(snip.getBundle().getTable(), 6, SnipUtils.UNDERLINE, 2),
					LangUtils.getRandomIndexString(4), snip.getBundle().getId().getColumnName()));
		}
	}

	/**
	 * Index statements go into commaColumns, separated by SnipUtils.SEMICOLON and a newline. The
	 * id index comes first, then each declared index over its comma-joined columns. Last comes a
	 * single-column index for each flagged, non-primary attribute whose column is not already in a
	 * declared index.
	 */
	protected void buildIndexClause(final DataSnip snip) {
		buildPrimaryIndex(snip);
		final HashSet<String> indexColumns = new HashSet<>();
		for (final DBIndex index : snip.getBundle().getIndexList()) {
			StringBuilder cBuilder = new StringBuilder("");
			for (final PersistAttribute attr : index.getAttributeList()) {
				if (cBuilder.length() > 0) {
					cBuilder.append(SnipUtils.COMMA);
					cBuilder.append(SnipUtils.SP);
				}
				cBuilder.append(attr.getColumnName());
				indexColumns.add(attr.getColumnName());
			}
			buildColumnIndex(commaColumns, index.name, index.type, cBuilder.toString(), snip);
		}
		for (final PersistAttribute attr : snip.getBundle().getAttrArray()) {
			if (!indexColumns.contains(attr.getColumnName())) {
				if (attr.getIndex() && !attr.getPrimary()) {
					buildColumnIndex(commaColumns, attr.getColumnName(), null, attr.getColumnName(), snip);
				}
			}
		}
	}

	protected void buildPrimaryIndex(final DataSnip snip) {
		if (snip.getBundle().getId() != null) {
			buildColumnIndex(commaColumns, snip.getBundle().getId().getColumnName(), null,
					snip.getBundle().getId().getColumnName(), snip);
		}
	}

	/**
	 * Names the index from the abbreviated title, or from the column list when the title is empty,
	 * together with getRandomIndexString(8). A null type goes through defaultIfEmpty.
	 */
	protected void buildColumnIndex(final StringBuilder builder, final String title, final String type,
			final String columns, final DataSnip snip) {

		if (builder.length() > 0) {
			builder.append(SnipUtils.SEMICOLON + SnipUtils.NL);
		}
		builder.append(MessageFormat.format(SnipUtils.CREATE_INDEX,
				LangUtils.abbreviate(LangUtils.defaultIfEmpty(title, columns), 2, SnipUtils.UNDERLINE, 2),
				LangUtils.getRandomIndexString(8), LangUtils.defaultIfEmpty(type),
				getCaseSensitiveTableName(snip.getBundle()), columns));
	}

	/**
	 * Sets the counter, so the next new table gets t followed by index plus one.
	 */
	public void setAliasIndex(final int index) {
		aliasIndex = index;
	}

	/**
	 * Matches the attribute's DBType against the column's type name, ignoring case; types not
	 * listed never match. For LONG, INT and TIMESTAMP, keep is false, so only the type name
	 * counts. Example: a BIGDECIMAL attribute with scale 10 and precision 2 matches a DECIMAL
	 * column of scale 10 and precision 2, but not one with precision 3.
	 */
	@Override
	public boolean equalType(final PersistAttribute attr, final Column column) {
		boolean result = false;
		boolean keep = true;
		switch (attr.getType()) {
			case STRING:
				result = "VARCHAR".equalsIgnoreCase(column.dataTypeName);
				break;
			case LONG:
				result = "DECIMAL".equalsIgnoreCase(column.dataTypeName);
				keep = false;
				break;
			case BIGDECIMAL:
				result = "DECIMAL".equalsIgnoreCase(column.dataTypeName);
				break;
			case TIMESTAMP:
				result = "DATE".equalsIgnoreCase(column.dataTypeName)
						|| "TIMESTAMP".equalsIgnoreCase(column.dataTypeName);
				keep = false;
				break;
			case BOOLEAN:
				result = "DECIMAL".equalsIgnoreCase(column.dataTypeName);
				break;
			case BLOB:
				result = "BLOB".equalsIgnoreCase(column.dataTypeName);
				break;
			case CLOB:
				result = "CLOB".equalsIgnoreCase(column.dataTypeName);
				break;
			case INT:
				result = "DECIMAL".equalsIgnoreCase(column.dataTypeName);
				keep = false;
				break;
			case CHAR:
				result = "CHAR".equalsIgnoreCase(column.dataTypeName);
				break;
			default:
				break;
		}
		result = checkScale(attr, column, result, keep);
		return result;
	}

	/**
	 * Can only turn a match into a mismatch. A positive attribute scale or precision must equal
	 * the column's; zero or less leaves the result unchanged.
	 */
	protected boolean checkScale(final PersistAttribute attr, final Column column, boolean result, boolean keep) {
		if (keep) {
			if (result && attr.getScale() > 0) {
				result = column.scale == attr.getScale();
			}
			if (result && attr.getPrecision() > 0) {
				result = attr.getPrecision() == column.precision;
			}
		}
		return result;
	}

	@Override
	public String getContextId() {
		return contextId;
	}

	/**
	 * Returns the SQL unchanged, so fetchSize adds no paging here, and managePageParams
	 * correspondingly adds no parameters.
	 */
	@Override
	public String managePage(final DataSnip dataSnip, final String sql) {
		return sql;
	}

	@Override
	public void managePageParams(final DataSnip dataSnip, final List<Object> list) {
	}

	// ------------------------------------------------ column modify------------------------------------------
	@Override
	public Snip buildUpdateColumnSnip(final String entity, final PersistAttribute attr)
			throws EntityNotMappedException {
		// The DataSnip exists only to carry the bundle into buildColumnClause. The result is an
		// EXECUTE snip with no transaction id that uses the table name as mapped.
		final EntityBundle bundle = EntityMapper.getBundle(entity);
		final DataSnip dSnip = DataSnip.create(entity);
		dSnip.setBundle(bundle);
		return new Snip(SnipType.EXECUTE,
				MessageFormat.format(ALTER_TABLE_CHANGE, bundle.getTableName(), buildColumnClause(dSnip, attr)), null);
	}

	@Override
	public Snip buildCreateColumnSnip(final String entity, final PersistAttribute attr)
			throws EntityNotMappedException {
		// Same as buildUpdateColumnSnip, but fills SnipUtils.ALTER_TABLE_ADD to add the column.
		final EntityBundle bundle = EntityMapper.getBundle(entity);
		final DataSnip dSnip = DataSnip.create(entity);
		dSnip.setBundle(bundle);
		return new Snip(SnipType.EXECUTE,
				MessageFormat.format(SnipUtils.ALTER_TABLE_ADD, bundle.getTableName(), buildColumnClause(dSnip, attr)),
				null);
	}

	/**
	 * Synchronized because every clause method shares the instance buffers. Java monitors are
	 * reentrant, so the nested build() calls that buildFetch makes on the same thread go ahead. If
	 * a builder throws, clear() is skipped, but the next init() resets all buffers.
	 */
	@Override
	public final synchronized Snip build(final DataSnip snip, String transactionId)
			throws EntityNotMappedException, BuildClauseException {
		init(snip);
		Snip result = null;
		switch (snip.getSnipType()) {
			case CREATE:
				result = buildCreateSnip(snip);
				break;
			case GROUP:
				// A GROUP snip has no SQL of its own, only its built fetch children.
				result = new Snip(SnipType.GROUP, buildFetch(snip, transactionId), transactionId);
				break;
			default:
				switch (snip.getChildPolicy()) {
					case ONLY_THIS:
						result = buildCommonSnip(snip, transactionId);
						break;
					case THIS_AND_CHILDREN:
						// buildChildGroup adds a fetch child for each child entity before this
						// snip is built.
						buildChildGroup(snip);
						result = buildCommonSnip(snip, transactionId);
						break;
					case ONLY_CHILDREN:
						buildChildGroup(snip);
						result = new Snip(SnipType.GROUP, buildFetch(snip, transactionId), transactionId);
						break;
				}
		}
		// The result holds strings and arrays made from the buffers, so the buffers can be dropped
		// here.
		clear();
		return result;
	}

	/**
	 * The CREATE TABLE snip carries the key and index statements as its fetch snips. commaTokens
	 * holds the key statement and commaColumns the index statements; each is split on
	 * SnipUtils.SEMICOLON, and pieces of one character or fewer are dropped.
	 */
	@Override
	public Snip buildCreateSnip(final DataSnip snip) throws EntityNotMappedException, BuildClauseException {
		buildCreateColumnsClause(snip);
		buildKeysClause(snip);
		buildIndexClause(snip);
		final Snip result = new Snip(SnipType.CREATE,
				MessageFormat.format(SnipUtils.CREATE_TABLE, getCaseSensitiveTableName(snip.getBundle()), columns),
				null);
		final List<Snip> fetchList = new ArrayList<>();
		for (String idx : commaTokens.toString().split(SnipUtils.SEMICOLON)) {
			if (idx.length() > 1) {
				fetchList.add(new Snip(SnipType.CREATE, idx, null));
			}
		}
		for (String idx : commaColumns.toString().split(SnipUtils.SEMICOLON)) {
			if (idx.length() > 1) {
				fetchList.add(new Snip(SnipType.CREATE, idx, null));
			}
		}
		result.setFetch(fetchList.toArray(new Snip[fetchList.size()]));
		return result;
	}

	/**
	 * Java evaluates arguments left to right, so the query and params are read before buildFetch
	 * starts nested builds that reset the shared buffers. Moving buildFetch earlier would build
	 * this snip from buffers that have been reset or set to null.
	 */
	protected Snip buildCommonSnip(final DataSnip snip, String transactionId)
			throws EntityNotMappedException, BuildClauseException {
		return new Snip(snip.getEntityName(), snip.getSnipType(), buildQuery(snip), customParamTypes(params),
				snip.getColumnNames(), snip.getFromRow(), snip.getFetchSize(), buildFetch(snip, transactionId),
				snip.getParentIndex(), new int[0], transactionId);
	}

	/**
	 * Adds a fetch copy of the snip for each child entity and recurses into it, so every child
	 * entity below this one, at any depth, is fetched.
	 */
	private void buildChildGroup(DataSnip snip) throws EntityNotMappedException {
		EntityBundle bundle = EntityMapper.getBundle(snip.getEntityName());
		for (EntityBundle child : bundle.getChildList()) {
			buildChildGroup(snip.fetch(snip.copyForChild(child.getEntity())));
		}
	}

	@Override
	public int[] getParamTypeArray() {
		return new int[paramsTypes.size()];
	}

	/**
	 * Wraps the list as a single data row; toArray copies the values, so the row outlives clear().
	 */
	@Override
	public Object[][] customParamTypes(final List<?> params) {
		return new Object[][] { params.toArray() };
	}

	/**
	 * For a SELECT, each entity part adds a fetch child that joins on the part's attribute; other
	 * types add no parts. Every fetch child is then built with a full nested build(). With no
	 * fetch children the result is null, not an empty array.
	 */
	@Override
	public Snip[] buildFetch(final DataSnip snip, String transactionId)
			throws EntityNotMappedException, BuildClauseException {
		Snip[] result = null;
		DataSnip tempChild = null;
		if (snip.getBundle() != null) {
			for (final EntityPart part : snip.getBundle().getPartList()) { // add many to one
				SnipType cSnipType = snip.getSnipType();
				if (cSnipType.equals(SnipType.DELETE)) {
				} else if (cSnipType.equals(SnipType.SELECT)) {
					tempChild = new DataSnip(part.getJoinAttribute(), part.getEntity(), part.isJoinFromChild(),
							cSnipType, true);
				}
				if (tempChild != null) {
					snip.fetch(tempChild);
				}
			}
		}
		if (snip.getFetchList().size() > 0) {
			int a = 0;
			result = new Snip[snip.getFetchList().size()];
			for (final DataSnip childSnip : snip.getFetchList()) {
				result[a++] = build(childSnip, transactionId);
			}
		}
		return result;
	}

	// ************************************************************ build query
	// ************************************************************
	private String buildQuery(final DataSnip snip) throws EntityNotMappedException, BuildClauseException {
		// SELECT with a positive fetch size goes through managePage, and EXECUTE passes the snip's
		// SQL text through. A type not listed, such as CREATE or GROUP, yields null.
		String result = null;
		switch (snip.getSnipType()) {
			case SELECT:
				if (snip.getFetchSize() > 0) {
					result = managePage(snip, buildSelect(snip));
				} else {
					result = buildSelect(snip);
				}
				break;
			case INSERT:
				result = buildInsert(snip);
				break;
			case UPDATE:
				result = buildUpdate(snip);
				break;
			case DELETE:
				result = buildDelete(snip);
				break;
			case DROP:
				result = buildDrop(snip);
				break;
			case EXECUTE: // raw SQL clause as given
				result = snip.getSqlClause();
				break;
			case FUNCTION:
				result = buildFunction(snip);
				break;
		}
		return result;
	}

	/**
	 * Records the value with DBType.STRING.
	 */
	protected void addParam(final Object param) {
		addParam(DBType.STRING, param);
	}

	// ************************************************************ tools
	// ************************************************************
	protected void addParam(final DBType type, final Object param) {
		// The type is not stored; only the value is added to params, in the order the placeholders
		// are written.
		params.add(param);
	}

	@Override
	public String getCaseSensitiveTableName(EntityBundle bundle) {
		// Upper-cases the table name for the SQL text, while aliasMap keys keep the name as
		// mapped.
		return bundle.getTableName().toUpperCase();
	}

	@Override
	public Integer getDefaultScale(DBType type) {
		return TypeUtils.getDefaultScale(type);
	}

	@Override
	public Integer getDefaultPrecision(DBType type) {
		return TypeUtils.getDefaultPrecision(type);
	}

	@Override
	public String getDbTypeString(DBType type) {
		return TypeUtils.getDbTypeString(type);
	}

	/**
	 * With no scale there is no size text. Otherwise the scale is written between SnipUtils.LB and
	 * SnipUtils.RB, followed by SnipUtils.COMMA and the precision only when precision is set and
	 * its text is not SnipUtils.ZERO. Scale 10 with precision 2 gives LB, 10, COMMA, 2, RB; scale
	 * 10 with precision 0 gives LB, 10, RB.
	 */
	protected String buildDataLength(final Integer scale, final Integer precision) {
		String result = SnipUtils.NN;
		if (scale != null) {
			String precisionText = precision == null ? SnipUtils.NN : precision.toString();
			result = SnipUtils.LB + scale.toString()
					+ (precisionText.length() == 0 || precisionText.equalsIgnoreCase(SnipUtils.ZERO) ? SnipUtils.NN
							: SnipUtils.COMMA + precisionText)
					+ SnipUtils.RB;
		}
		return result;
	}

	/**
	 * A reference attribute takes the type and size of the target entity's id, so the referencing
	 * column matches the key it points to. A nullable attribute gets no NOT_NULL suffix.
	 */
	protected String buildColumnClause(final DataSnip snip, final PersistAttribute attribute)
			throws EntityNotMappedException {
		String type = "";
		String length = "";
		if (attribute instanceof PersistReferenceAttribute) {// use type of target
			PersistReferenceAttribute refAttr = (PersistReferenceAttribute) attribute;
			PersistAttribute targetAttr = EntityMapper.getBundle(refAttr.getEntity()).getId();
			type = getDbTypeString(targetAttr.getType());
			length = buildDataLength(targetAttr.getScale(), targetAttr.getPrecision());
		} else {
			type = getDbTypeString(attribute.getType());
			length = buildDataLength(attribute.getScale(), attribute.getPrecision());
		}
		return new StringBuilder(SnipUtils.SP).append(attribute.getColumnName()).append(SnipUtils.SP).append(type)
				.append(SnipUtils.SP).append(length)
				.append(attribute.getNullable() ? SnipUtils.NN : SnipUtils.NOT_NULL).toString();
	}

	/**
	 * Builds a column definition from database metadata. Sized VARCHAR and CHAR columns pass
	 * DECIMAL_DIGITS as the second part, so size 50 with 0 digits gives a single-number length. A
	 * nullable column gets no NOT_NULL suffix.
	 */
	@Override
	public String buildMetaColumnClause(final MetaColumn mColumn) {
		String type = mColumn.TYPE_NAME;
		String length = "";
		// DECIMAL and DOUBLE always get (22,2). A zero-sized VARCHAR or CHAR uses the configured
		// default string length. A BLOB size is appended in brackets. A CLOB gets (6000) only
		// when its size is zero and no length otherwise.
		if ("DECIMAL".equalsIgnoreCase(mColumn.TYPE_NAME)) {
			length = "(" + 22 + "," + 2 + ")";
		} else if ("DOUBLE".equalsIgnoreCase(mColumn.TYPE_NAME)) {
			length = "(" + 22 + "," + 2 + ")";
		} else if ("VARCHAR".equalsIgnoreCase(mColumn.TYPE_NAME) || "CHARACTER VARYING".equalsIgnoreCase(mColumn.TYPE_NAME)) {
			if (mColumn.COLUMN_SIZE == 0) {
				length = new StringBuilder("(").append(defaultStringLength).append(")").toString();
			} else {
				length = buildDataLength(mColumn.COLUMN_SIZE, mColumn.DECIMAL_DIGITS);
			}
		} else if ("CHAR".equalsIgnoreCase(mColumn.TYPE_NAME) || "CHARACTER".equalsIgnoreCase(mColumn.TYPE_NAME)) {
			if (mColumn.COLUMN_SIZE == 0) {
				length = new StringBuilder("(").append(defaultStringLength).append(")").toString();
			} else {
				length = buildDataLength(mColumn.COLUMN_SIZE, mColumn.DECIMAL_DIGITS);
			}
		} else if ("BLOB".equalsIgnoreCase(mColumn.TYPE_NAME)) {
			if (mColumn.COLUMN_SIZE != 0) {
				length = new StringBuilder("(").append(mColumn.COLUMN_SIZE).append(")").toString();
			}
		} else if ("CLOB".equalsIgnoreCase(mColumn.TYPE_NAME)) {
			if (mColumn.COLUMN_SIZE == 0) {
				length = "(" + 6000 + ")";
			}
		}
		return new StringBuilder(SnipUtils.SP).append(mColumn.COLUMN_NAME).append(SnipUtils.SP).append(type)
				.append(SnipUtils.SP).append(length)
				.append(mColumn.IS_NULLABLE ? SnipUtils.NN : SnipUtils.NOT_NULL).toString();
	}
}
