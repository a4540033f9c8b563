/*
 * Maps entity objects and names to EntityBundle metadata, filled directly by name or through
 * bundle providers and explore. Bundle and id lookups may throw EntityNotMappedException, and
 * getIdValue may also throw WrongMethodException. getSnipFromDataSet turns an entity name and
 * values into a DataSnip, and clear empties the mapping.
 */
package org.cyvevio.inface;

import java.util.List;

import org.cyvevio.bundle.EntityBundle;
import org.cyvevio.exception.EntityNotMappedException;
import org.cyvevio.exception.WrongMethodException;
import org.cyvevio.impl.DataSnip;

public interface IEntityMapper {

    EntityBundle getBundle(Object entity) throws EntityNotMappedException;

    void addBundle(String entityName, EntityBundle bundle);

    void addBundleProvider(IBundleProvider provider);

    String getId(String schema) throws EntityNotMappedException;

    Object getIdValue(Object entity) throws EntityNotMappedException, WrongMethodException;

    List<EntityBundle> getBundleList();

    void clear();

    void explore() throws Exception;

    void setBundleProviders(IBundleProvider[] entityBundleProviders);

    DataSnip getSnipFromDataSet(String entityName, Object... values) throws EntityNotMappedException;

}
