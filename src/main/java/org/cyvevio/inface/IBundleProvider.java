/*
 * Keyed provider of EntityBundle items that adds lookup by entity object, which may throw
 * EntityNotMappedException, and two list queries.
 */
package org.cyvevio.inface;

import java.util.List;

import org.cyvevio.bundle.EntityBundle;
import org.cyvevio.exception.EntityNotMappedException;

public interface IBundleProvider extends IProvider<EntityBundle> {

    EntityBundle getBundle(Object entity) throws EntityNotMappedException;

    List<EntityBundle> provideNonVolatile();

    List<EntityBundle> getSchemaList();

}
