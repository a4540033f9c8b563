package org.cyvevio.impl;

import java.util.logging.Level;
import java.util.logging.Logger;

import org.cyvevio.inface.ISnipListener;
import org.cyvevio.utils.SnipUtils;

/**
 * Слушатель по умолчанию: пишет в лог каждый выполненный DataSnip (его SQL и
 * параметры). В базу ничего не пишет.
 */
public class DefaultSnipListener implements ISnipListener {

	private final DataManager manager;
	private Logger logger = Logger.getLogger("org.cyvevio.impl.DefaultSnipListener");

	public DefaultSnipListener(DataManager manager) {
		this.manager = manager;
	}

	@Override
	public void snipExecuted(DataSnip snip) {
		// The SQL is built only when the message would be written.
		if (logger.isLoggable(Level.INFO)) {
			logger.info(manager.getName() + " " + SnipUtils.snipToString(manager.getSnip(snip)));
		}
	}

}
