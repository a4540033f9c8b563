package org.cyvevio.cache;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.logging.Logger;

import org.cyvevio.bundle.EntityBundle;
import org.cyvevio.bundle.EntityMapper;
import org.cyvevio.bundle.attribute.PersistAttribute;
import org.cyvevio.exception.BuildClauseException;
import org.cyvevio.exception.EntityNotMappedException;
import org.cyvevio.impl.DataManager;
import org.cyvevio.impl.DataSnip;
import org.cyvevio.impl.Snip;
import org.cyvevio.inface.ISnipBuilder;
import org.cyvevio.utils.Condition;
import org.cyvevio.utils.DSSettings;
import org.cyvevio.utils.LogicValue;
import org.cyvevio.utils.policy.Composer;
import org.cyvevio.utils.policy.Constraint;
import org.cyvevio.utils.policy.SnipType;

/**
 * Клиентский кэш: построенные SQL - Snip объекты по DataSnip и объекты
 * сущностей, загруженные из базы целиком.
 */
public class ClientCacheManager {

	private final ISnipBuilder builder;

	/**
	 * Построенные Snip по id DataSnip; первым идет давно не использованный.
	 */
	private final LinkedHashMap<String, SnipEntry> snipMap;

	/**
	 * Объекты сущностей по имени сущности
	 */
	private final Map<String, EntityData> dataMap = new HashMap<String, EntityData>();

	private final Logger logger = Logger.getLogger("org.cyvevio.cache.ClientCacheManager");

	public ClientCacheManager(ISnipBuilder builder) {
		this.builder = builder;
		final int cacheSize = DSSettings.getDataSnipCasheSize();
		snipMap = new LinkedHashMap<String, SnipEntry>(16, 0.75f, true) {
			private static final long serialVersionUID = 1L;

			@Override
			protected boolean removeEldestEntry(Map.Entry<String, SnipEntry> eldest) {
				return size() > cacheSize;
			}
		};
	}

	/**
	 * SQL - Snip для DataSnip. Построенный ранее для того же DataSnip Snip
	 * копируется и заполняется текущими параметрами; каждый вызов получает свою
	 * копию, так что её данные можно менять. Запрос, меняющий данные,
	 * сбрасывает кэшированные объекты своих сущностей.
	 * 
	 * @param dataSnip
	 *            запрос
	 * @param tranId
	 *            транзакция
	 * @return Snip для исполнения
	 */
	public Snip getValue(DataSnip dataSnip, String tranId) throws EntityNotMappedException, BuildClauseException {
		if (isWrite(dataSnip.getSnipType())) {
			dropData(dataSnip);
		}
		if (!dataSnip.isCasheSnip() || DSSettings.getDataSnipCasheSize() <= 0) {
			return builder.build(dataSnip, tranId);
		}
		SnipEntry cached;
		synchronized (snipMap) {
			cached = snipMap.get(dataSnip.getId());
		}
		// a snip changed since it was built (type, conditions, children) is built again
		if (cached != null && cached.signature == signature(dataSnip)) {
			Snip result = copy(cached.snip, tranId);
			builder.putParams(result, dataSnip);
			return result;
		}
		Snip built = builder.build(dataSnip, tranId);
		// taken after the build, which may add the discriminator and part fetches to the snip
		SnipEntry entry = new SnipEntry(built, signature(dataSnip));
		synchronized (snipMap) {
			snipMap.put(dataSnip.getId(), entry);
		}
		// the kept one stays untouched, the caller and the executor change the copy
		return copy(built, tranId);
	}

	/**
	 * Ответ из кэша объектов.
	 * 
	 * @param dataSnip
	 *            запрос
	 * @return список объектов, подходящих под условие, или null, если сущность
	 *         не закэширована или запрос нельзя выполнить по кэшу (тогда
	 *         спрашивают базу)
	 */
	public Object getData(DataSnip dataSnip) {
		if (!DSSettings.isUseDataCache() || !SnipType.SELECT.equals(dataSnip.getSnipType())) {
			return null;
		}
		// joins, fetches, paging and ordering are left to the database
		if (!dataSnip.getJoinList().isEmpty() || !dataSnip.getFetchList().isEmpty() || dataSnip.getFetchSize() > 0
				|| dataSnip.getFromRow() > 0 || dataSnip.getOrderBy() || dataSnip.isByResult()) {
			return null;
		}
		EntityData data;
		synchronized (dataMap) {
			data = dataMap.get(dataSnip.getEntityName());
		}
		if (data == null) {
			return null;
		}
		Condition where = dataSnip.getWhere();
		if (where != null && !isSupported(where, data)) {
			return null;
		}
		List<Object> result = new ArrayList<Object>();
		for (int i = 0; i < data.rows.size(); i++) {
			if (where == null || matches(where, data.names, data.rows.get(i))) {
				result.add(data.objects.get(i));
			}
		}
		return result;
	}

	/**
	 * Загружает все строки каждой сущности через менеджер. Сущность, которую
	 * загрузить не удалось, остается незакэшированной.
	 * 
	 * @param manager
	 *            менеджер данных
	 */
	public void loadData(DataManager manager) {
		Map<String, EntityBundle> bundleMap = EntityMapper.getBundleMap();
		Set<EntityBundle> bundles;
		synchronized (bundleMap) {
			bundles = new LinkedHashSet<EntityBundle>(bundleMap.values());
		}
		for (EntityBundle bundle : bundles) {
			if (bundle.getClazz() == null || bundle.isEmbeddable() || bundle.getTable() == null
					|| bundle.getAttrArray() == null) {
				continue;
			}
			try {
				List<Object> objects = manager.list(bundle.getEntity());
				EntityData data = new EntityData(bundle, objects);
				synchronized (dataMap) {
					dataMap.put(bundle.getEntity(), data);
				}
			} catch (Exception e) {
				logger.warning("***Data of " + bundle.getEntity() + " not cached: " + e.getMessage());
			}
		}
	}

	private void clearData() {
		synchronized (dataMap) {
			dataMap.clear();
		}
	}

	private boolean isWrite(SnipType type) {
		return !(SnipType.SELECT.equals(type) || SnipType.FUNCTION.equals(type) || SnipType.NONE.equals(type));
	}

	/**
	 * Сбрасывает объекты сущностей запроса и всех сущностей той же таблицы;
	 * запрос без сущности (например, произвольный SQL) сбрасывает всё.
	 */
	public void dropData(DataSnip dataSnip) {
		if (dataSnip.getEntityName() == null) {
			if (dataSnip.getFetchList().isEmpty()) {
				clearData();
			}
		} else {
			String table = null;
			try {
				EntityBundle bundle = dataSnip.getBundle() != null ? dataSnip.getBundle() : EntityMapper
						.getBundle(dataSnip.getEntityName());
				if (bundle != null) {
					table = bundle.getTableName();
				}
			} catch (EntityNotMappedException e) {
			}
			synchronized (dataMap) {
				dataMap.remove(dataSnip.getEntityName());
				if (table != null) {
					for (Iterator<EntityData> it = dataMap.values().iterator(); it.hasNext();) {
						if (table.equalsIgnoreCase(it.next().table)) {
							it.remove();
						}
					}
				}
			}
		}
		for (DataSnip child : dataSnip.getFetchList()) {
			dropData(child);
		}
	}

	/**
	 * По кэшу выполнимы только условия AND на равенство непустому значению
	 * атрибута сущности того же типа.
	 */
	private boolean isSupported(Condition condition, EntityData data) {
		if (Composer.NOT.equals(condition.getOperation())
				|| (Composer.OR.equals(condition.getOperation()) && condition.getValueList().size()
						+ condition.getChildList().size() > 1)) {
			return false;
		}
		for (LogicValue value : condition.getValueList()) {
			int index = data.names.indexOf(value.getAttribute());
			if (!Constraint.EQUAL.equals(value.getConstraint()) || value.getValue() == null || index < 0) {
				return false;
			}
			// 1 and 1L are not equal, the database would compare them as numbers
			Class<?> type = data.typeOf(index);
			if (type != null && !type.equals(value.getValue().getClass())) {
				return false;
			}
		}
		for (Condition child : condition.getChildList()) {
			if (!isSupported(child, data)) {
				return false;
			}
		}
		return true;
	}

	private boolean matches(Condition condition, List<String> names, Object[] row) {
		// a NULL column equals nothing, as in SQL
		for (LogicValue value : condition.getValueList()) {
			if (row[names.indexOf(value.getAttribute())] == null) {
				return false;
			}
		}
		if (!condition.match(names, row)) {
			return false;
		}
		for (Condition child : condition.getChildList()) {
			if (!matches(child, names, row)) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Копия Snip с заданной транзакцией (вместе с дочерними)
	 */
	private Snip copy(Snip snip, String tranId) {
		Snip[] fetch = null;
		if (snip.getFetch() != null) {
			fetch = new Snip[snip.getFetch().length];
			for (int i = 0; i < fetch.length; i++) {
				if (snip.getFetch()[i] != null) {
					fetch[i] = copy(snip.getFetch()[i], tranId);
				}
			}
		}
		return new Snip(snip.entity, snip.type, snip.query, snip.getData(), snip.fields, snip.fromRow,
				snip.fetchSize, fetch, snip.parentIndex, snip.paramTypeArray, tranId);
	}

	/**
	 * Всё, от чего зависит текст построенного запроса: тип, колонки, условия
	 * (атрибуты, ограничения и пустые значения, которые пишутся как IS NULL),
	 * страницы, дочерние запросы.
	 */
	private int signature(DataSnip snip) {
		int result = Objects.hash(snip.getSnipType(), snip.getEntityName(), snip.getChildPolicy(),
				snip.getExtraAttribute(), snip.getExtraList(), snip.isExcludeExtraList(), snip.getDistinct(),
				snip.getOrderBy(), snip.getOrderConstr(), snip.getFromRow(), snip.getFetchSize(),
				snip.getFunction(), snip.getSqlClause(), snip.isByResult(), snip.getJoinFromChild(),
				snip.getParentIndex());
		result = 31 * result + signature(snip.getWhere());
		result = 31 * result + signature(snip.getWhat());
		for (DataSnip child : snip.getJoinList()) {
			result = 31 * result + signature(child);
		}
		for (DataSnip child : snip.getFetchList()) {
			result = 31 * result + signature(child);
		}
		return result;
	}

	private int signature(Condition condition) {
		if (condition == null) {
			return 0;
		}
		int result = Objects.hashCode(condition.getOperation());
		for (LogicValue value : condition.getValueList()) {
			result = 31 * result + Objects.hash(value.getAttribute(), value.getConstraint(), value.getValue() == null);
		}
		for (Condition child : condition.getChildList()) {
			result = 31 * result + signature(child);
		}
		return result;
	}

	/**
	 * Построенный Snip и признак DataSnip, для которого он построен
	 */
	private static class SnipEntry {

		private final Snip snip;
		private final int signature;

		SnipEntry(Snip snip, int signature) {
			this.snip = snip;
			this.signature = signature;
		}
	}

	/**
	 * Закэшированные объекты одной сущности и значения их атрибутов
	 */
	private static class EntityData {

		private final String table;
		private final List<String> names;
		private final List<Object> objects;
		private final List<Object[]> rows = new ArrayList<Object[]>();

		EntityData(EntityBundle bundle, List<Object> objects) throws Exception {
			this.table = bundle.getTableName();
			this.names = Arrays.asList(bundle.getAttrNameArray());
			this.objects = objects;
			PersistAttribute[] attributes = bundle.getAttrArray();
			for (Object object : objects) {
				Object[] row = new Object[attributes.length];
				for (int i = 0; i < attributes.length; i++) {
					row[i] = attributes[i].getValue(object);
				}
				rows.add(row);
			}
		}

		/**
		 * Класс значений атрибута или null, если все значения пустые
		 */
		Class<?> typeOf(int index) {
			for (Object[] row : rows) {
				if (row[index] != null) {
					return row[index].getClass();
				}
			}
			return null;
		}
	}

}
