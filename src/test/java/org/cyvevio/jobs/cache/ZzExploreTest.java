package org.cyvevio.jobs.cache;

import org.cyvevio.bundle.EntityMapper;
import org.cyvevio.bundle.attribute.ContainerAttribute;
import org.cyvevio.impl.DataSnip;
import org.cyvevio.utils.Condition;
import org.cyvevio.utils.LogicValue;
import org.junit.jupiter.api.Test;

class ZzExploreTest {
    @Test
    void explore() throws Exception {
        for (Class<?> c : new Class<?>[] { DataSnip.class, Condition.class, LogicValue.class }) {
            for (ContainerAttribute a : EntityMapper.getBundle(c).getContainerAttributeList()) {
                System.out.println("CONT " + c.getSimpleName() + " " + a.getName() + " " + a.getEntity() + " " + a.getPolicy());
            }
            System.out.println("ATTR " + java.util.Arrays.toString(EntityMapper.getBundle(c).getAttrNameArray()));
        }
    }
}
