/*
 * Reads an entity's schema by reflection from public static fields of its class. ATTR_-prefixed
 * fields give column names, and ENTITY_COLLECTION and ENTITY_TYPE give its path and type.
 * getColumnValues pairs those columns with string values taken from the entity's attribute
 * container.
 */
package com.priraro.mobile.android;

import com.priraro.attributes.api.AttributeContainer;
import com.priraro.common.PlatformRuntimeException;
import com.priraro.model.api.Resource;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.List;

public class ModelHelper{
    public static<T, V extends Resource> List<String> getColumnNames(T service, V entity){
        final ArrayList<String> columnNames = new ArrayList<String>();
        for(Field fld:entity.getClass().getFields()){
            if(Modifier.isStatic(fld.getModifiers())){
                // For example, a static field ATTR_TITLE holding "title" adds "title"; the column
                // order follows getFields, whose order Java does not define.
                if(fld.getName().startsWith("ATTR_")){
                    try{
                        columnNames.add((String) fld.get(null));
                    }catch(Exception e){
                        // A non-String field value fails the cast and is rethrown wrapped in
                        // PlatformRuntimeException.
                        throw new PlatformRuntimeException(e);
                    }
                }
            }
        }
        return columnNames;
    }
    public static<T, V extends Resource> String getEntityPath(T service, V entity){
        String path;
        try{
            Field fld=entity.getClass().getField("ENTITY_COLLECTION");
            path=(String) fld.get(null);
        }catch(Exception e){
            // A missing field or a non-String value yields null here rather than an exception,
            // unlike getColumnNames.
            path=null;
        }
        return path;
    }
    public static<T, V extends Resource> String getEntityType(T service, V entity){
        String type;
        try{
            Field fld=entity.getClass().getField("ENTITY_TYPE");
            type=(String) fld.get(null);
        }catch(Exception e){
            type=null;
        }
        return type;
    }

    public static<T, V extends Resource> List<String> getColumnValues(T service, V entity, List<String> standardColumns){
        List<String> values = new ArrayList<String>();
        // Null columns fall back to every ATTR_ column; the result holds one string per column, in
        // column order.
        standardColumns = (null == standardColumns ? getColumnNames( service, entity ) : standardColumns);
        AttributeContainer ac = entity.getAttributeContainer();
        for(String attr :standardColumns){
            String val = ac.getValueAsString( attr );
            values.add( val );
        }
        return values;
    }
}
