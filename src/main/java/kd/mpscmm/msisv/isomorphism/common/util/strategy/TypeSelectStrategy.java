/*
 * Decides which source properties are type-compatible with one target property and its field path,
 * for choosing mappable fields. filterEntryPro drops only the entry named "snentity". filterPro
 * compares each candidate against the stored target by class family, basedata entity id and a few
 * special pairings.
 */
package kd.mpscmm.msisv.isomorphism.common.util.strategy;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.EntryType;
import kd.bos.entity.property.AmountProp;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.BigIntProp;
import kd.bos.entity.property.CurrencyProp;
import kd.bos.entity.property.DateTimeProp;
import kd.bos.entity.property.FlexProp;
import kd.bos.entity.property.IntegerProp;
import kd.bos.entity.property.ItemClassProp;
import kd.bos.entity.property.LongProp;
import kd.bos.entity.property.MainOrgProp;
import kd.bos.entity.property.MaterielProp;
import kd.bos.entity.property.QtyProp;
import kd.bos.entity.property.TextProp;

public class TypeSelectStrategy  extends DefaultSelectStrategy {

    /**
     * Target property and field path, fixed at construction; field is consulted only when a
     * TextProp target meets a LongProp candidate.
     */
    private  IDataEntityProperty property;
    private  String field;

    public TypeSelectStrategy(IDataEntityProperty property,String field) {
        this.property =  property;
        this.field = field;
    }

    @Override
    public boolean filterEntryPro(EntryType pro) {
        String entryName = pro.getName();
        if ("snentity".equals(entryName))
            return  false;
        return true;
    }

    /**
     * Families of compatible types: a target and a candidate match when both are instances of the
     * same listed class.
     */
    private static final  Class<?>[] SUPER_CLASS = {
         AmountProp.class,IntegerProp.class,QtyProp.class,TextProp.class,DateTimeProp.class};

    @Override
    public boolean filterPro(IDataEntityProperty pro) {
        // Item-class and flex targets are decided here, before any other rule is tried.
        if (property instanceof ItemClassProp){
            return  pro instanceof BasedataProp;
        }
        if (property instanceof  FlexProp){
            return pro instanceof  FlexProp;
        }
        boolean isfilter ;
        // Checks run in order: basedata rules, shared family, BigIntProp target with LongProp
        // candidate, then TextProp target with LongProp candidate; anything else must be exactly
        // the same class.
        if (property instanceof BasedataProp){
            BasedataProp targetPro   = (BasedataProp) property;
            isfilter = checkBaseDataProp(targetPro,pro);
        }else if (isSameSuperClass(property,pro,SUPER_CLASS)){
            isfilter = true;
        }else if (property instanceof  BigIntProp && pro instanceof LongProp){
            return  true;
        }else if(property instanceof  TextProp && pro instanceof LongProp ){
            //文本属性只匹配字段路径含id的长整型属性
            isfilter = field.contains("id");
        } else{
            isfilter = pro.getClass().equals(property.getClass());
        }
        return isfilter;
    }

    /**
     * A material candidate matches only a material target. Other basedata candidates match when
     * both point at the same base entity id, while main-org and currency candidates never match
     * and non-basedata candidates are rejected.
     */
    private boolean checkBaseDataProp(BasedataProp targetPro ,IDataEntityProperty pro) {
        //不匹配ItemClassProp
        if (pro instanceof ItemClassProp) {
            return false;
        }
        if(pro instanceof MaterielProp){
            return targetPro instanceof MaterielProp;
        }
        if(pro instanceof BasedataProp){
            String baseEntityId = targetPro.getBaseEntityId();
            BasedataProp sourceProp = (BasedataProp)pro;
            if(sourceProp instanceof MainOrgProp || sourceProp instanceof CurrencyProp){
                //主组织、币别不参与匹配
                return false;
            }
            String sourceEntityId = sourceProp.getBaseEntityId();
            return baseEntityId.equals(sourceEntityId);
        }
        return false;
    }

    /**
     * Both classes must be assignable to the same listed class; matching different listed classes
     * does not count.
     */
    private  boolean isSameSuperClass(Object targetProp, Object sourceProp, Class<?>... classes) {
        Class<?> targetClass = targetProp.getClass();
        Class<?> sourceClass =  sourceProp.getClass();
        for (Class<?> clazz :classes){
            if (clazz.isAssignableFrom(targetClass) && clazz.isAssignableFrom(sourceClass)){
                return  true;
            }
        }
        return  false;
    }
}
