package org.cyvevio.bundle.attribute;

import org.cyvevio.exception.WrongMethodException;
import org.cyvevio.impl.DataSnip;

/**
 * Именованная ссылка, значения которой выбирает запрос (DataSnip) по объекту-владельцу.
 * Колонки нет; геттера и сеттера в классе может не быть.
 */
public class Reference extends AbstractAttribute {

    /** вид результата запроса */
    public enum ReferenceType {
        LIST, SET, MAP
    }

    private ReferenceType type;
    private DataSnip dataSnip;
    /** атрибут элемента - ключ карты (MAP) */
    private String keyAttribute;

    public Reference(String name) {
        super(name, new Accessor.MethodAccess());
    }

    /**
     * Resolves a getter and setter when the class has them; without them the reference is used
     * only through its query.
     */
    @Override
    public void explore(Class<?> clazz) throws WrongMethodException {
        accessor.resolve(clazz, name);
    }

    public void setList(DataSnip snip) {
        type = ReferenceType.LIST;
        dataSnip = snip;
        keyAttribute = null;
    }

    public void setSet(DataSnip snip) {
        type = ReferenceType.SET;
        dataSnip = snip;
        keyAttribute = null;
    }

    public void setMap(DataSnip snip, String keyAttribute) {
        type = ReferenceType.MAP;
        dataSnip = snip;
        this.keyAttribute = keyAttribute;
    }

    public ReferenceType getType() {
        return type;
    }

    public DataSnip getDataSnip() {
        return dataSnip;
    }

    public String getKeyAttribute() {
        return keyAttribute;
    }

    /**
     * Puts the owner's values into the hooked conditions of the query.
     */
    public void hookValue(Object owner) {
        dataSnip.hookValue(owner);
    }
}
