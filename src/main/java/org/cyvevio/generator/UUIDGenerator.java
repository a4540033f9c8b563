package org.cyvevio.generator;

import java.util.UUID;

import org.cyvevio.inface.IIdGenerator;

/**
 * Random UUID ids in text form, 36 characters long.
 */
public class UUIDGenerator implements IIdGenerator<String> {

    @Override
    public String getId(Object el) {
        return UUID.randomUUID().toString();
    }

}
