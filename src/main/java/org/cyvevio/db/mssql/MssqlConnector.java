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
				String addr = addr_port_base.substring(0, addr_port_base.indexOf(":"));
				String port = addr_port_base.substring(addr_port_base.indexOf(":")+1, addr_port_base.indexOf("/") );
				String dbName = addr_port_base.substring(addr_port_base.indexOf("/")+1, addr_port_base.length());
				jtdsDataSource.setServerName(addr);
				jtdsDataSource.setPortNumber(Integer.valueOf(port));
				jtdsDataSource.setDatabaseName(dbName);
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
