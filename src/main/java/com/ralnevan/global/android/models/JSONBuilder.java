package com.ralnevan.global.android.models;

import com.ralnevan.annotations.proguard.PublicAPI;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Iterator;
import java.util.StringTokenizer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 *
 * Class to assist with converting Java Objects to JSON format easier
 *
 */
@PublicAPI
public class JSONBuilder {
	
    public class JSONConversionException extends Exception {
        private static final long serialVersionUID = 1L;
        
        public JSONConversionException(String sReason) {
            super(sReason);
        }
        
        public JSONConversionException(String sReason, Exception cause) {
            super(sReason, cause);
        }
    }

    public class AnnotationExpectedException extends Exception {
        private static final long serialVersionUID = 1L;
        
        private Class<?> expectedAnnotation;
        private Object obj;
        
        public AnnotationExpectedException(Class<?> expectedAnnotation, Object obj) {
            super(new StringBuilder()
                    .append("Expected object (").append(obj.toString())
                    .append(") to have ").append(expectedAnnotation.toString()).append(" annotation.")
                    .toString());
            
            this.expectedAnnotation = expectedAnnotation;
            this.obj = obj;
        }
        
        Class<?> getExpectedAnnotation() {
            return expectedAnnotation;
        }
        
        Object getObject() {
            return obj;
        }
    }
    
    /**
     * Converts any Type to a JSONObject, JSONArray, or would return the Object
     * 
     * @param value The object to convert
     * @return Returns the an object that can be included in a JSONObject, the original object, or throws an error
     * @throws JSONConversionException 
     */
    public Object getJSONValue(Object value) throws JSONConversionException {
        // A null value throws NullPointerException here, before any branch is tried.
        Class type = value.getClass();
        
        // Order matters: an annotated or anonymous class that also implements Iterable becomes an
        // object, not an array.
        if (value instanceof JSONObject) {
            // Already a JSONObject
            return value;
        } else if (type.isAnnotationPresent(ExposeAsObject.class) || type.isAnonymousClass()) {
            // A custom object, that is exposed as JSONObject
            return toJSONObject(value);
        } else if (value instanceof Iterable<?>) {
            Iterable<?> iterable = (Iterable<?>) value;
            return toJSONArray(iterable);
        } else if (type.isArray()) {
            // int, boolean and long arrays have their own converters; other primitive arrays are
            // copied element by element.
            if (type.getComponentType() == int.class) {
                return toJSONArray((int[])value);
            } else if (type.getComponentType() == boolean.class) {
                return toJSONArray((boolean[])value);
            } else if (type.getComponentType() == long.class) {
                return toJSONArray((long[])value);
            } else if (type.getComponentType().isPrimitive()) {
                JSONArray array = new JSONArray();
                for (int i = 0; i < java.lang.reflect.Array.getLength(value); i++) {
                    array.put(java.lang.reflect.Array.get(value, i));
                }
                return array;
            } else {
                return toJSONArray((Object[])value);
            }
        } else if (value instanceof Number) {
            return value;
        } else if (value instanceof Boolean) {
            return value;
        } else if (value instanceof String) {
            return value;
        }
        
        // Reached for any other type, including Character and enums without the annotation.
        throw new JSONConversionException("Type cannot be converted to JSON object");
    }
    
    /**
     * Adds a value at the given path for the JSONObject
     * 
     * @param obj JSONObject target
     * @param sPath the key for value, using a "." operator indicates a subobject is required
     * @param value object to be added
     * @throws JSONConversionException
     */
    private void addValueAtPath(JSONObject obj, String sPath, Object value) throws JSONConversionException {
        // Splits a dotted key so "a.b.c" becomes obj.a.b.c, creating the missing intermediate
        // objects.
        JSONObject parent = obj;
        StringTokenizer tokenizer = new StringTokenizer(sPath, ".");
        // An empty path or one made only of dots has no token and throws NoSuchElementException.
        String child = tokenizer.nextToken();
        
        try {
            while (tokenizer.hasMoreTokens()) {
                // If an existing value at this key is not a JSONObject, it is replaced by a new
                // empty object.
                JSONObject temp = parent.optJSONObject(child);
                if (temp == null) {
                    temp = new JSONObject();
                    parent.put(child, temp);
                }
                
                parent = temp;
                child = tokenizer.nextToken();
            }
            
            // Now add the value at the last level
            parent.put(child, getJSONValue(value));
        } catch (JSONException e) {
            throw new JSONConversionException("error during addJsonValue", e);
        }
    }
    
    /**
     * Adds annotated values from the java object to the JSONObject
     */
    private void addAnnotatedValues(JSONObject obj, Class type, Object value) throws JSONConversionException, IllegalArgumentException, InvocationTargetException {
        // The walk stops at the first type in the hierarchy without ExposeAsObject, so its fields
        // and those of its ancestors are skipped.
        if (!type.isAnnotationPresent(ExposeAsObject.class)) {
            // Only get annotations from ExposeAsObject classes
            return;
        }
        
        // Recursively call via inheritance
        Class superClass = type.getSuperclass();
        if (superClass != null) {
            addAnnotatedValues(obj, superClass, value);
        }
        
        // Recursively call on all interfaces
        for (Class interfaceClass : type.getInterfaces()) {
            addAnnotatedValues(obj, interfaceClass, value);
        }
        
        // Walk through all fields
        for (Field field : type.getDeclaredFields()) {
            ExposeAsProperty property = field.getAnnotation(ExposeAsProperty.class);
            Object fieldValue = null;
            
            // Annotated fields are read even when not public.
            if (property != null) {
                field.setAccessible(true);
            }
            try {
                fieldValue = field.get(value);
            } catch (IllegalAccessException e) {}
            
            // Null values are omitted rather than written as JSON null.
            if (property != null && fieldValue != null) {
                addValueAtPath(obj, property.key(), fieldValue);
            }
        }
        
        // Walk through all methods
        for (Method method : type.getDeclaredMethods()) {
            ExposeAsProperty property = method.getAnnotation(ExposeAsProperty.class);
            if (property == null) {
                // Only annotated methods are invoked
                continue;
            }
            Object methodValue = null;
            // Annotated methods are called even when not public.
            method.setAccessible(true);
            
            try {
                // Annotated methods must take no arguments, otherwise invoke throws
                // IllegalArgumentException.
                methodValue = method.invoke(value);
            } catch (IllegalAccessException e) {}
            
            if (property != null && methodValue != null) {
                addValueAtPath(obj, property.key(), methodValue);
            }
        }
    }
    
    /**
     * Converts a given Object (must have ExposeAsObject annotation) to JSONObject.
     * Will check for annotations, such as ExposeAsProperty, and only will export those associated fields
     * 
     * @param obj Java Object to convert
     * @return The JSONObject to use
     * @throws JSONConversionException
     */
    public JSONObject toJSONObject(Object obj) throws JSONConversionException {
        try {
            Class type = obj.getClass();
            // Anonymous classes pass this check, but addAnnotatedValues returns at once unless the
            // class itself carries the annotation, which usually yields an empty object.
            if (!type.isAnnotationPresent(ExposeAsObject.class) && !type.isAnonymousClass()) {
                throw new AnnotationExpectedException(ExposeAsObject.class, obj);
            }
        
            JSONObject jsonobj = new JSONObject();
            addAnnotatedValues(jsonobj, type, obj);
            
            return jsonobj;
        } catch (Exception e) {
            // Every failure, including an exception thrown by a property getter, is wrapped in a
            // single conversion exception.
            throw new JSONConversionException("Error while toJsonObject", e);
        }
    }
    
    /**
     * Converts an object with an iterator method to a JSONArray.
     * 
     * @return Returns the finalized JSONArray
     * @throws JSONConversionException
     */
    public JSONArray toJSONArray(Iterable<?> iterable) throws JSONConversionException {
        JSONArray array = new JSONArray();
        Iterator<?> iterator = iterable.iterator();
        
        while (iterator.hasNext()) {
            // Null elements make getJSONValue throw, so an iterable holding nulls cannot be
            // converted.
            array.put(getJSONValue(iterator.next()));
        }
        
        return array;
    }
    
    /**
     * Converts an int[] to a JSONArray.
     */
    public JSONArray toJSONArray(int[] intArray) throws JSONConversionException {
        JSONArray array = new JSONArray();
        for (int i : intArray) {
            array.put(i);
        }
        
        return array;
    }
    
    /**
     * Converts an boolean[] to a JSONArray.
     */
    public JSONArray toJSONArray(boolean[] boolArray) throws JSONConversionException {
        JSONArray array = new JSONArray();
        for (boolean item : boolArray) {
            array.put(item);
        }
        
        return array;
    }
    
    /**
     * Converts an long[] to a JSONArray.
     */
    public JSONArray toJSONArray(long[] longArray) throws JSONConversionException {
        JSONArray array = new JSONArray();
        for (long item : longArray) {
            array.put(item);
        }
        
        return array;
    }
    
    /**
     * Converts an Object[] to a JSONArray.
     */
    public <T> JSONArray toJSONArray(T[] objectArray) throws JSONConversionException {
        JSONArray array = new JSONArray();
        for (T item : objectArray) {
            // Each element is converted recursively, so nested arrays and exposed objects are
            // supported.
            array.put(getJSONValue(item));
        }
        
        return array;
    }
}
