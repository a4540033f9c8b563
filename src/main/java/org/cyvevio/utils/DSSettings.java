/*
 * Holds process-wide configuration in static fields with built-in defaults, which init and load
 * override from a Java properties file. init records the path and calls load; load reads the file
 * into props, copies the known keys into their fields, replaces non-positive sizes and rebuilds
 * the shared date format. Getters and setters work on the fields directly, while the getX helpers
 * and save read props, so they need a load that found the file. formatDate and parseDate share one
 * SimpleDateFormat under the class lock.
 */
package org.cyvevio.utils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Properties;
import java.util.logging.Logger;

import org.cyvevio.utils.policy.SequencePolicy;
import org.cyvevio.utils.policy.SnipPolicy;
import org.cyvevio.utils.policy.TableValidationPolicy;

public class DSSettings {

	/**
	 * Null until load finds the file; the getX helpers and save dereference it, so they throw
	 * NullPointerException before that.
	 */
	private static Properties props;

	private static String filePath;

	/**
	 * Every setting is static, so this instance only gives save, the one instance method, a
	 * receiver.
	 */
	private static final DSSettings instance = new DSSettings();

	private static int dataSnipCasheSize = 300;

	private static int defaultDataCacheSize = 2000;
	private static int statementCasheSize = 50;
	private static boolean useDataCache = false;
	private static Integer connectionPoolSize = 5;

	private static Integer waitConnectionTimeout = 60;

	private static int batchSize = 10000;

	private static SnipPolicy snipPolicy = SnipPolicy.EXECUTE;

	private static Integer defaultStringLength = 1024;

	private static boolean useDefaultProvider = true;

	private static int defaultBlobLength = 10000;

	private static int defaultClobLength = 10000;

	private static TableValidationPolicy tableValidationPolicy = TableValidationPolicy.BY_BUNDLE_CHANGE;

	private static boolean allowFlush = true;

	private static boolean verifyTables = false;

	private static boolean logDDL = false;

	private static SequencePolicy sequencePolicy = SequencePolicy.GLOBAL;

    private static String tablePrefix = "";

    private static String columnPrefix = "";

    private static String dateTimeFormat = "yyyy-MM-dd HH:mm:ss";

    /**
     * Built from the pattern again by load() and setDateTimeFormat, or replaced by setFormat().
     * SimpleDateFormat is not thread-safe, so formatDate and parseDate use it one call at a time.
     */
    private static SimpleDateFormat format = new SimpleDateFormat(dateTimeFormat);

	private DSSettings() {
	}

	public static SequencePolicy getSequencePolicy() {
		return sequencePolicy;
	}

	public static void setFilePath(String filePath) {
		DSSettings.filePath = filePath;
	}

	/**
	 * A null path leaves filePath and every setting untouched. Only IOException is caught, so a
	 * non-numeric integer value or an exception from the snipPolicy or sequencePolicy lookup in
	 * load reaches the caller.
	 */
	public static void init(String filePathIn) {
		if(filePathIn != null){
			filePath = filePathIn;
			try {
				load();
			} catch (IOException e) {
				Logger.getLogger(DSSettings.class.getName()).info("*** Not found file cyvevio.properties - let's use a default values  "+filePath);
			}
		}
	}

	private static void logConfig(String message){
		Logger.getLogger(DSSettings.class.getName()).config(message);
	}

	/**
	 * A null or missing filePath is only logged, and all fields keep their values. If an exception
	 * is thrown part way through, the fields read before it stay assigned.
	 */
	public static void load() throws IOException {
		if(filePath != null && new File(filePath).exists()){
			props = new Properties();
			FileInputStream inStream = new FileInputStream(filePath);
			try {
				props.load(inStream);
				// The field's current value is the fallback, so an absent key keeps the initial or
				// setter value; a present key such as batchSize=abc throws NumberFormatException.
				dataSnipCasheSize = getInteger("dataSnipCasheSize",dataSnipCasheSize);
				defaultDataCacheSize = getInteger("defaultDataCacheSize",defaultDataCacheSize);
				statementCasheSize = getInteger("statementCasheSize",statementCasheSize);
				connectionPoolSize = getInteger("connectionPoolSize", connectionPoolSize);
				waitConnectionTimeout = getInteger("waitConnectionTimeout", waitConnectionTimeout);
				batchSize = getInteger("batchSize",batchSize);
				defaultStringLength = getInteger("defaultStringLength",defaultStringLength);
				defaultBlobLength = getInteger("defaultBlobLength",defaultBlobLength);
				defaultClobLength = getInteger("defaultClobLength",defaultClobLength);

				// These ignore the current field: an absent useDefaultProvider or allowFlush
				// becomes true, and an absent verifyTables, logDDL or useDataCache becomes false,
				// even after a setter changed them.
				useDefaultProvider = getBoolean("useDefaultProvider");
				allowFlush = getBoolean("allowFlush");
				verifyTables = getBoolean2("verifyTables");
				logDDL = getBoolean2("logDDL");
				useDataCache = getBoolean2("useDataCache");
                tablePrefix = getString("tablePrefix",tablePrefix);
                columnPrefix = getString("columnPrefix",columnPrefix);
                dateTimeFormat = getString("dateTimeFormat", dateTimeFormat);

				try {
					// A missing key reaches valueOf as an empty name; any exception from the
					// lookup prints its trace and falls back to BY_BUNDLE_CHANGE.
					tableValidationPolicy = TableValidationPolicy.valueOf(getString("tableValidationPolicy"));
				}catch (Exception e){
					e.printStackTrace();
					tableValidationPolicy = TableValidationPolicy.BY_BUNDLE_CHANGE;
				}

				// An explicit empty dateTimeFormat= is replaced before the formatter is rebuilt,
				// so formatDate and parseDate always get a non-empty pattern.
				if(dateTimeFormat.length() == 0){
                    dateTimeFormat = "yyyy-MM-dd HH:mm:ss";
                    logConfig("***Default dateTimeFormat  "+dateTimeFormat);
                }
				format = new SimpleDateFormat(dateTimeFormat);

				if(defaultBlobLength <= 0 ){
					defaultBlobLength = 10000;
					logConfig("***Default String Length  "+defaultBlobLength);
				}
				if(defaultClobLength <= 0 ){
					defaultClobLength = 10000;
					logConfig("***Default String Length  "+defaultClobLength);
				}
				if(defaultStringLength <= 0 ){
					// The fallback is 512, not the initial 1024: defaultStringLength=0 in the file
					// gives 512.
					defaultStringLength = 512;
					logConfig("***Default String Length  "+defaultStringLength);
				}
				// A policy changes only when its key has text, and there is no catch here, so a
				// failing lookup leaves load.
				if(getString("snipPolicy").length() > 0 ){
					snipPolicy = SnipPolicy.valueOf(getString("snipPolicy"));
				}
				if(getString("sequencePolicy").length() > 0 ){
					sequencePolicy = SequencePolicy.valueOf(getString("sequencePolicy"));
				}
				if(connectionPoolSize <= 0) {
					connectionPoolSize = 5;
					logConfig("***Default connectionPoolSize  "+connectionPoolSize);
				}
				if(waitConnectionTimeout <= 0 ) {
					waitConnectionTimeout = 60;
					logConfig("***Default waitConnectionTimeout  "+waitConnectionTimeout);
				}
				if(batchSize <= 0 ){
					// batchSize=-5 gives 1000 here, not the initial 10000.
					batchSize = 1000;
					logConfig("***Default batchSize  "+batchSize);
				}
			} finally {
				// Runs on every exit from the try, including a NumberFormatException or a failed
				// policy lookup.
				inStream.close();
			}

		}else{

			logConfig("***File "+filePath+"  not found");
		}
		// Logged whether or not the file was found, showing the values after replacement.
		logConfig("***ConnectionPoolSize  "+connectionPoolSize+"   waitConnectionTimeout  "+waitConnectionTimeout+"   batchSize  "+batchSize);

	}

	/**
	 * Writes props, the values as last read from the file, back to filePath; setters change only
	 * the static fields, not props, so their changes are not written.
	 */
	public void save() throws FileNotFoundException, IOException {
		FileOutputStream out = new FileOutputStream(filePath);
		try {
			props.store(out, "Edited by user at " + new Date());
		} finally {
			out.close();
		}
	}

	/**
	 * An absent key counts as true here and as false in getBoolean2; both read anything but a
	 * case-insensitive true as false.
	 */
	public static boolean getBoolean(String propName) {
		return Boolean.valueOf(props.getProperty(propName, "true"));
	}
	public static boolean getBoolean2(String propName) {
		return Boolean.valueOf(props.getProperty(propName, "false"));
	}

	public static Integer getInteger(String propName) {
		// An absent key gives -1; a non-numeric value throws NumberFormatException.
		return Integer.valueOf(props.getProperty(propName, "-1"));
	}

	public static Integer getInteger(String propName, int defaultValue) {
		// The default is turned into text so one Integer.valueOf handles both present and absent
		// keys.
		return Integer.valueOf(props.getProperty(propName, ""+defaultValue));
	}
	public static String getString(String propName) {
		return props.getProperty(propName, "");
	}
	public static String getString(String propName, String defaultValue) {
		return props.getProperty(propName, defaultValue);
	}


	public static int getConnectionPoolSize() {
		return connectionPoolSize;
	}

	public static int getWaitConnectionTimeout() {
		return waitConnectionTimeout;
	}

	public static DSSettings getInstance() {
		return instance;
	}

	public static int getBatchSize() {
		return batchSize;
	}

	public static SnipPolicy getSnipPolicy() {
		return snipPolicy;
	}

	public static int getDefaultStringLength() {
		return defaultStringLength;
	}

	public static int getDefaultBlobLength() {
		return defaultBlobLength;
	}

	public static int getDefaultClobLength() {
		return defaultClobLength;
	}

	public static boolean isUseDefaultProvider() {
		return useDefaultProvider;
	}

	public static TableValidationPolicy getTableValidationPolicy() {
		return tableValidationPolicy;
	}

	public static boolean getAllowFlush() {
		return allowFlush;
	}

	public static void setConnectionPoolSize(Integer connectionPoolSize) {
		DSSettings.connectionPoolSize = connectionPoolSize;
	}

	public static void setWaitConnectionTimeout(Integer waitConnectionTimeout) {
		DSSettings.waitConnectionTimeout = waitConnectionTimeout;
	}

	public static void setBatchSize(int batchSize) {
		DSSettings.batchSize = batchSize;
	}

	public static void setSnipPolicy(SnipPolicy snipPolicy) {
		DSSettings.snipPolicy = snipPolicy;
	}

	public static void setDefaultStringLength(Integer defaultStringLength) {
		DSSettings.defaultStringLength = defaultStringLength;
	}

	public static void setUseDefaultProvider(boolean useDefaultProvider) {
		DSSettings.useDefaultProvider = useDefaultProvider;
	}

	public static void setDefaultBlobLength(int defaultBlobLength) {
		DSSettings.defaultBlobLength = defaultBlobLength;
	}

	public static void setDefaultClobLength(int defaultClobLength) {
		DSSettings.defaultClobLength = defaultClobLength;
	}

	public static void setTableValidationPolicy(
			TableValidationPolicy tableValidationPolicy) {
		DSSettings.tableValidationPolicy = tableValidationPolicy;
	}

	public static void setAllowFlush(boolean allowFlush) {
		DSSettings.allowFlush = allowFlush;
	}

	public static boolean isVerifyTables() {
		return verifyTables;
	}

	public static void setVerifyTables(boolean verifyTables) {
		DSSettings.verifyTables = verifyTables;
	}

	public static boolean isLogDDL() {
		return logDDL;
	}

	public static void setLogDDL(boolean logDDL) {
		DSSettings.logDDL = logDDL;
	}

	public static boolean useSequence() {
		// True for every policy except NO_SEQUENCES.
		return !sequencePolicy.equals(SequencePolicy.NO_SEQUENCES);
	}

	public static void setSequencePolicy(SequencePolicy sequencePolicy) {
		DSSettings.sequencePolicy = sequencePolicy;
	}

    public static String getTablePrefix() {
        return tablePrefix;
    }

    public static void setTablePrefix(String tablePrefix) {
        DSSettings.tablePrefix = tablePrefix;
    }

    public static String getColumnPrefix() {
        return columnPrefix;
    }

    public static void setFieldPrefix(String fieldPrefix) {
        // Writes columnPrefix, the same field setColumnPrefix writes.
        DSSettings.columnPrefix = fieldPrefix;
    }

    public static String getDateTimeFormat() {
        return dateTimeFormat;
    }

    /**
     * Later formatDate and parseDate calls use the new pattern; dates already turned into text
     * keep the old one.
     */
    public static void setDateTimeFormat(String dateTimeFormat) {
        DSSettings.dateTimeFormat = dateTimeFormat;
        format = new SimpleDateFormat(dateTimeFormat);
    }

    /**
     * The lock is the class object; code using the formatter from getFormat does so outside this
     * lock.
     */
    public static synchronized String formatDate(Date date){
        return format.format(date);
    }

    public static synchronized Date parseDate(String date) throws ParseException {
        return format.parse(date);
    }

	public static String getFilePath() {
		return filePath;
	}

	public static int getDataSnipCasheSize() {
		return dataSnipCasheSize;
	}

	public static void setDataSnipCasheSize(int dataSnipCasheSize) {
		DSSettings.dataSnipCasheSize = dataSnipCasheSize;
	}

	public static int getStatementCasheSize() {
		return statementCasheSize;
	}

	public static void setStatementCasheSize(int statementCasheSize) {
		DSSettings.statementCasheSize = statementCasheSize;
	}

	public static SimpleDateFormat getFormat() {
		return format;
	}

	public static void setFormat(SimpleDateFormat format) {
		DSSettings.format = format;
	}

	public static void setColumnPrefix(String columnPrefix) {
		DSSettings.columnPrefix = columnPrefix;
	}

	public static int getDefaultDataCacheSize() {
		return defaultDataCacheSize;
	}

	public static void setDefaultDataCacheSize(int size) {
		DSSettings.defaultDataCacheSize = size;
	}

	public static boolean isUseDataCache() {
		return useDataCache;
	}

	public static void setUseDataCache(boolean useDataCache) {
		DSSettings.useDataCache = useDataCache;
	}
}
