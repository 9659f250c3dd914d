package com.jaltenex.fs1r.model;

import java.util.HashMap;
import java.util.Map;

/**
 * A Value Mapper with reverse mapping option.
 * 
 */
public class ValueMapper {

    /** The map. */
    private final Map<Integer, Integer> valueMap = new HashMap<>();
    
    /** The reverse map. */
    private final Map<Integer, Integer> reverseValueMap = new HashMap<>();

    /**
     * Constructor.
     */
    public ValueMapper() {
    }

    /**
     * Adds the mapping.
     *
     * @param aKey
     *            The key
     * @param aValue
     *            The mapping value
     */
    public void addMapping(int aKey, int aValue) {
        // A repeated key or value overwrites the earlier entry. If two keys share a value, reverse
        // mapping returns the key added last.
        valueMap.put(aKey, aValue);
        reverseValueMap.put(aValue, aKey);
    }

    /**
     * Maps the value.
     *
     * @param aKey
     *            the key
     * @return The mapped value
     */
    public int mapValue(int aKey) {
        Integer oValue = valueMap.get(aKey);
        // Keys without a mapping pass through unchanged.
        return oValue == null ? aKey : oValue.intValue();
    }

    /**
     * Reverse maps the value
     *
     * @param aValue
     *            the initial value
     * @return the key value
     */
    public int reverseMapValue(int aValue) {
        Integer oKey = reverseValueMap.get(aValue);
        // Values without a mapping pass through unchanged.
        return oKey == null ? aValue : oKey.intValue();
    }

}
