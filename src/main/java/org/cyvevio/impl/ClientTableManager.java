package org.cyvevio.impl;

import java.io.File;
import java.io.IOException;
import java.net.JarURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.logging.Logger;

import javax.persistence.Entity;

import org.cyvevio.bundle.EntityBundle;
import org.cyvevio.bundle.EntityMapper;
import org.cyvevio.bundle.attribute.PersistAttribute;
import org.cyvevio.exception.BuildClauseException;
import org.cyvevio.exception.EntityNotMappedException;
import org.cyvevio.exception.SnipManagerException;
import org.cyvevio.inface.ISnipBuilder;
import org.cyvevio.inface.ISnipManager;
import org.cyvevio.meta.Column;
import org.cyvevio.utils.DSSettings;
import org.cyvevio.utils.SnipUtils;

/**
 * Проверка и обслуживание таблиц сущностей со стороны клиента: создание
 * недостающих таблиц и колонок, изменение колонок другого типа, удаление и
 * очистка таблиц классов пакета.
 */
public class ClientTableManager {

	private final DataManager manager;
	private final ISnipManager snipManager;
	private final ISnipBuilder builder;
	private final Logger logger = Logger.getLogger("org.cyvevio.impl.ClientTableManager");

	public ClientTableManager(DataManager manager) {
		this.manager = manager;
		this.snipManager = manager.getSnipManager();
		this.builder = manager.getBuilder();
	}

	/**
	 * Проверка таблиц всех зарегистрированных сущностей
	 */
	public void verifyTables() throws EntityNotMappedException, BuildClauseException, SnipManagerException {
		// a bundle may be registered under several names; each one is verified once
		Map<String, EntityBundle> bundleMap = EntityMapper.getBundleMap();
		Set<EntityBundle> bundles;
		synchronized (bundleMap) {
			bundles = new LinkedHashSet<EntityBundle>(bundleMap.values());
		}
		for (EntityBundle bundle : bundles) {
			verifyTable(bundle);
		}
	}

	/**
	 * Создает отсутствующую таблицу, добавляет отсутствующие колонки и изменяет
	 * колонки, тип которых отличается от описанного в сущности.
	 */
	public void verifyTable(EntityBundle bundle) throws EntityNotMappedException, BuildClauseException,
			SnipManagerException {
		// embedded entities live in the table of their owner; schema-only bundles have no table
		if (bundle.isEmbeddable() || bundle.getTable() == null || bundle.getAttrArray() == null) {
			return;
		}
		String[] name = splitTableName(bundle);
		if (!snipManager.isTableExists(name[0], name[1])) {
			execute(builder.build(DataSnip.create(bundle.getEntity()), null));
			return;
		}
		// stored column names may differ in case from the mapped ones
		Map<String, Column> current = new HashMap<String, Column>();
		for (Map.Entry<String, Column> entry : snipManager.getCurrentColumns(name[0], name[1]).entrySet()) {
			current.put(entry.getKey().toUpperCase(), entry.getValue());
		}
		// the same columns as the CREATE statement: own attributes, then embedded ones
		List<PersistAttribute> attributes = new ArrayList<PersistAttribute>(Arrays.asList(bundle.getAttrArray()));
		if (bundle.hasEmbeddedEntities()) {
			for (EntityBundle embedded : bundle.getEmbededList()) {
				attributes.addAll(Arrays.asList(embedded.getAttrArray()));
			}
		}
		Set<String> done = new HashSet<String>();
		for (PersistAttribute attr : attributes) {
			String columnName = attr.getColumnName().toUpperCase();
			if (!done.add(columnName)) {
				continue;
			}
			Column column = current.get(columnName);
			if (column == null) {
				execute(builder.buildCreateColumnSnip(bundle.getEntity(), attr));
			} else if (!builder.equalType(attr, column)) {
				execute(builder.buildUpdateColumnSnip(bundle.getEntity(), attr));
			}
		}
	}

	/**
	 * Существует ли таблица сущности
	 * 
	 * @param objectOrClass
	 *            объект, класс или имя сущности
	 */
	public boolean tableExists(Object objectOrClass) throws EntityNotMappedException, SnipManagerException {
		EntityBundle bundle = EntityMapper.getBundle(objectOrClass);
		if (bundle == null) {
			throw new EntityNotMappedException("***Entity not mapped: " + objectOrClass);
		}
		String[] name = splitTableName(bundle);
		return snipManager.isTableExists(name[0], name[1]);
	}

	/**
	 * Удаляет таблицы всех сущностей пакета
	 * 
	 * @param packageName
	 *            пакет классов сущностей
	 * @param recursive
	 *            включая вложенные пакеты
	 * @param skipClassNames
	 *            классы (полное или простое имя), которые не трогаются
	 */
	public void dropAll(String packageName, boolean recursive, String... skipClassNames)
			throws EntityNotMappedException, SnipManagerException, IOException {
		// several entities can share one table; it is dropped once
		Set<String> dropped = new HashSet<String>();
		for (EntityBundle bundle : findBundles(packageName, recursive, skipClassNames)) {
			String[] name = splitTableName(bundle);
			String key = bundle.getTableName().toUpperCase();
			if (!dropped.contains(key) && snipManager.isTableExists(name[0], name[1])) {
				manager.drop(bundle.getEntity());
				dropped.add(key);
			}
		}
	}

	/**
	 * Удаляет все строки таблиц сущностей пакета
	 * 
	 * @param packageName
	 *            пакет классов сущностей
	 * @param recursive
	 *            включая вложенные пакеты
	 * @param skipClassNames
	 *            классы (полное или простое имя), которые не трогаются
	 */
	public void clearAll(String packageName, boolean recursive, String... skipClassNames)
			throws EntityNotMappedException, SnipManagerException, IOException {
		for (EntityBundle bundle : findBundles(packageName, recursive, skipClassNames)) {
			String[] name = splitTableName(bundle);
			if (snipManager.isTableExists(name[0], name[1])) {
				manager.delete(bundle.getEntity());
			}
		}
	}

	private void execute(Snip snip) throws SnipManagerException {
		if (DSSettings.isLogDDL()) {
			logger.info(SnipUtils.snipToSQLString(snip));
		}
		snipManager.execute(snip);
	}

	/**
	 * Схема и имя таблицы. Схема есть, только если она входит в имя таблицы
	 * ("schema.table"), иначе таблица лежит в схеме соединения.
	 */
	private String[] splitTableName(EntityBundle bundle) {
		String table = bundle.getTableName();
		int dot = table.lastIndexOf('.');
		if (dot < 0) {
			return new String[] { null, table };
		}
		return new String[] { table.substring(0, dot), table.substring(dot + 1) };
	}

	/**
	 * Сущности классов пакета: классы с аннотацией {@link Entity} или уже
	 * зарегистрированные в {@link EntityMapper}.
	 */
	private List<EntityBundle> findBundles(String packageName, boolean recursive, String... skipClassNames)
			throws EntityNotMappedException, IOException {
		Set<String> skip = new HashSet<String>();
		if (skipClassNames != null) {
			skip.addAll(Arrays.asList(skipClassNames));
		}
		Set<Class<?>> mapped = new HashSet<Class<?>>();
		Map<String, EntityBundle> bundleMap = EntityMapper.getBundleMap();
		synchronized (bundleMap) {
			for (EntityBundle bundle : bundleMap.values()) {
				if (bundle.getClazz() != null) {
					mapped.add(bundle.getClazz());
				}
			}
		}
		List<EntityBundle> result = new ArrayList<EntityBundle>();
		for (Class<?> clazz : findClasses(packageName, recursive)) {
			if (skip.contains(clazz.getName()) || skip.contains(clazz.getSimpleName())) {
				continue;
			}
			if (clazz.isInterface() || clazz.isEnum() || clazz.isAnnotation()
					|| (!clazz.isAnnotationPresent(Entity.class) && !mapped.contains(clazz))) {
				continue;
			}
			EntityBundle bundle = EntityMapper.getBundle(clazz);
			if (bundle != null && !bundle.isEmbeddable() && bundle.getTable() != null) {
				result.add(bundle);
			}
		}
		return result;
	}

	/**
	 * Классы пакета из каталогов и jar-файлов classpath
	 */
	private List<Class<?>> findClasses(String packageName, boolean recursive) throws IOException {
		ClassLoader loader = Thread.currentThread().getContextClassLoader();
		if (loader == null) {
			loader = ClientTableManager.class.getClassLoader();
		}
		String path = packageName.replace('.', '/');
		Set<String> names = new LinkedHashSet<String>();
		Enumeration<URL> resources = loader.getResources(path);
		while (resources.hasMoreElements()) {
			URL url = resources.nextElement();
			if ("file".equals(url.getProtocol())) {
				collectFromDirectory(new File(URLDecoder.decode(url.getFile(), "UTF-8")), packageName, recursive,
						names);
			} else {
				URLConnection connection = url.openConnection();
				if (connection instanceof JarURLConnection) {
					collectFromJar(((JarURLConnection) connection).getJarFile(), path, recursive, names);
				}
			}
		}
		List<Class<?>> result = new ArrayList<Class<?>>();
		for (String name : names) {
			try {
				result.add(Class.forName(name, false, loader));
			} catch (ClassNotFoundException e) {
				logger.warning("***Class not loaded: " + name);
			} catch (LinkageError e) {
				logger.warning("***Class not loaded: " + name);
			}
		}
		return result;
	}

	private void collectFromDirectory(File dir, String packageName, boolean recursive, Set<String> names) {
		File[] files = dir.listFiles();
		if (files == null) {
			return;
		}
		for (File file : files) {
			String fileName = file.getName();
			if (file.isDirectory()) {
				if (recursive) {
					collectFromDirectory(file, packageName + "." + fileName, recursive, names);
				}
			} else if (fileName.endsWith(".class") && !fileName.contains("$")) {
				names.add(packageName + "." + fileName.substring(0, fileName.length() - 6));
			}
		}
	}

	private void collectFromJar(JarFile jar, String path, boolean recursive, Set<String> names) {
		String prefix = path + "/";
		Enumeration<JarEntry> entries = jar.entries();
		while (entries.hasMoreElements()) {
			String entry = entries.nextElement().getName();
			if (!entry.startsWith(prefix) || !entry.endsWith(".class") || entry.contains("$")) {
				continue;
			}
			if (!recursive && entry.indexOf('/', prefix.length()) >= 0) {
				continue;
			}
			names.add(entry.substring(0, entry.length() - 6).replace('/', '.'));
		}
	}

}
