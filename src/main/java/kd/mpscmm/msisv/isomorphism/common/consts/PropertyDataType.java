/*
 * Enumerates the kinds of field data type, with each constant carrying a lowercase code string.
 */
package kd.mpscmm.msisv.isomorphism.common.consts;

/**
 * 属性数据类型, 取值与 MetaHelper.getProDataType 的返回值一致
 */
public enum PropertyDataType {
    BOOLEAN("boolean"),
    SIMPLE_TEXT("simpleText"),
    TEXT("text"),
    AMOUNT("amount"),
    LONG("long"),
    INT("int"),
    QTY("qty"),
    OTHER_NUMBER("othernumber"),
    DATE("date"),
    MATERIAL("material"),
    ORG("org"),
    USER("user"),
    MULTI_BASEDATA("multibasedata"),
    ENUM("enum"),
    FLEX("flex"),
    OTHER_BASEDATA("otherbasedata"),
    UNKNOWN("unknown");

    /**
     * This is a case-sensitive code that differs from the constant name, e.g. OTHER_NUMBER carries
     * "othernumber", so compare with getDataType rather than name().
     */
    private final String dataType;

    PropertyDataType(String dataType) {
        this.dataType = dataType;
    }

    public String getDataType() {
        return dataType;
    }
}
