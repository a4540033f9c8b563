package org.cyvevio.db.mssql;

import java.sql.SQLException;

import javax.sql.ConnectionPoolDataSource;

import net.sourceforge.jtds.jdbcx.JtdsDataSource;

import org.cyvevio.impl.ContextConnector;
import org.cyvevio.inface.IContextConnector;
import org.cyvevio.inface.IDataSource;

/**
 * Connector для mssql с пуллингом соединений через {@link JtdsDataSource}.
 * 
 *
 */
public class MssqlConnector extends ContextConnector {

	/**
	 * Источник данных с пуллингом соединений, создаётся при первом обращении.
	 */
	private JtdsDataSource jtdsDataSource;
	
	public MssqlConnector() {
		super();
	}

	public MssqlConnector(IDataSource dataSource) throws SQLException {
		super(dataSource);
	}

	@Override
	public ConnectionPoolDataSource createPooledDataSource() throws SQLException {
			// The pooled source is built once and reused, so later calls ignore changes to the URL
			// or credentials.
			if(jtdsDataSource == null){		
				jtdsDataSource = new JtdsDataSource();
				String addr_port_base = dataSource.getURL().substring(dataSource.getURL().indexOf("//")+2);
				// The port and the database may be left out; the driver's defaults then hold.
				String[] addr_port_db = addr_port_base.split("/", 2);
				String[] addr_port = addr_port_db[0].split(":", 2);
				jtdsDataSource.setServerName(addr_port[0]);
				if (addr_port.length > 1) {
					jtdsDataSource.setPortNumber(Integer.valueOf(addr_port[1]));
				}
				if (addr_port_db.length > 1) {
					jtdsDataSource.setDatabaseName(addr_port_db[1]);
				}
				jtdsDataSource.setUser(dataSource.getUser());
				jtdsDataSource.setPassword(dataSource.getPassword());
				
			}
			return jtdsDataSource;
	
	}
	
	@Override
	public IContextConnector copy(IDataSource source) throws SQLException {
		return new MssqlConnector(source);
	}

	@Override
	public String getContextId() {
		return "mssql";
	}

}
