package com.eltenix.core.logic.people;

import com.eltenix.core.data.consts.Gender;
import com.eltenix.core.data.metrics.aggregated.people.PeopleMetric;
import com.eltenix.core.logic.NetworkStorage;
import com.eltenix.core.logic.SDKClient;
import com.eltenix.core.utils.log.CoreLog;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * An object that stores user data <br>
 */
public class PlayerPreferences implements Serializable {

    private static final long serialVersionUID = 0L;

    private static final String TAG = "ElteNix";

    /**
     * Parallel to reservedTypes and to the case numbers in checkValueForType; index i of each must
     * describe the same key, so reorder all three together.
     */
    private final static String[] reservedKeys = {"name", "email", "phone", "photo", "age", "gender", "cheater"};
    /**
     * Only used to name the expected type in the log message when a reserved key gets a value of
     * the wrong type.
     */
    private final static Object[] reservedTypes = {"", "", "", "", 0, Gender.Unknown, false};

    private ConcurrentHashMap<String, Object> preferences = new ConcurrentHashMap<>();
    /**
     * Keys changed since the last generatePeopleMetric. It may hold duplicates, which collapse
     * when the metric is built.
     */
    private CopyOnWriteArrayList<String> changedKeys = new CopyOnWriteArrayList<>();
    public boolean wasChanged() {
        return changedKeys.size() > 0;
    }

    /**
     * Set key/values into profile
     *
     *@param values keys and values to set
     **/
    public void setUserData(Map<String, Object> values)
    {
        boolean wasChanged = false;

        for (Map.Entry<String, Object> entry: values.entrySet())
        {
            String key = entry.getKey();
            Object value = entry.getValue();

            // This runs first because the later checks all assume a usable key. Only an empty key
            // is rejected here.
            if (!isKeyCorrect(key)) continue;

            // Reserved names match case-insensitively, so "Age" must also be an Integer.
            if (!isReservedCheckCompleted(key, value)) continue;

            if (isKeyIgnored(key)) continue;

            // A Gender is stored as its reason code, not as the enum itself; a collection as a
            // copy that unions can add to; a null value unsets the key.
            if (value instanceof Gender)
                preferences.put(key, ((Gender) value).getReasonCode());
            else if (value instanceof Collection)
                preferences.put(key, new ArrayList<Object>((Collection) value));
            else if (value == null)
                preferences.remove(key);
            else
                preferences.put(key, value);
            changedKeys.add(key);
            wasChanged = true;
            CoreLog.d(TAG,"\tSet '"+ key + "' with value '" + value + "'");
        }

        if (wasChanged)
        {
            CoreLog.i(TAG, "User data was set successfully");
        }
    }

    Object getObject(String key) {
        return preferences.get(key);
    }

    /**
     * Unset values
     *
     *@param keys keys of values to unset
     **/
    public void unsetUserData(List<String> keys)
    {
        boolean wasChanged = false;

        for (String key : keys) {

            if (!isKeyCorrect(key)) continue;

            preferences.remove(key);
            changedKeys.add(key);
            wasChanged = true;
        }

        if (wasChanged)
        {
            CoreLog.i(TAG, "User data was successfully removed from user profile");
        }
    }

    /**
     * Delete all user data from profile
     *
     **/
    public void clearUserData() {
        // The cheater flag outlives a clear. It is read before clearing and put back afterwards.
        Object cheater = preferences.get("cheater");

        if (preferences.size() > 0) {
            // A metric with null data is sent only if the profile held something, so clearing an
            // empty profile sends nothing.
            SDKClient.getInstance().addMetric(new PeopleMetric(null));
        }

        preferences.clear();
        changedKeys.clear();

        if (cheater != null) {
            preferences.put("cheater", cheater);
            changedKeys.add("cheater");
            // changedKeys was just cleared, so this metric carries only the cheater key.
            // generatePeopleMetric then empties changedKeys again.
            SDKClient.getInstance().addMetric(generatePeopleMetric());
        }

        CoreLog.i(TAG, "All user data was successfully cleared");
    }

    /**
     * Adds the given object to the end of a list associated with the given property key.
     * The value associated with this key is always treated as a collection, even when a new list is created.
     *
     *@param values keys and values to append into the values associated with the given key in the user object
     **/
    public void append(Map<String, Object> values) {

        boolean wasAppend = false;

        for (Map.Entry<String, Object> entry: values.entrySet())
        {
            String key = entry.getKey();
            Object value = entry.getValue();

            if (!isKeyCorrect(key)) continue;

            if (isKeyIgnored(key)) continue;

            Object valuesItem = preferences.get(key);

            // A missing key gets a fresh list before the type check, so the first append always
            // succeeds.
            if (valuesItem == null)
            {
                valuesItem = new ArrayList<Object>();
                preferences.put(key, valuesItem);
            }

            if (!(valuesItem instanceof Collection)) {
                CoreLog.i(TAG, "Type mismatch. The value of property to append with must be Collection.");
                continue;
            }
            // If the stored collection rejects the value, the error is logged, and the key is
            // still marked as changed below.
            try {

                if (value instanceof Collection) {
                    ((Collection) valuesItem).addAll((Collection) value);
                } else {
                    ((Collection) valuesItem).add(value);
                }
            } catch (Exception e) {
                CoreLog.e(TAG, "", e);
            }

            wasAppend = true;
            changedKeys.add(key);
        }

        if (wasAppend)
        {
            CoreLog.i(TAG, "User data was appended successfully");
        }
    }

    /**
     * Adds the given object to a list associated with the given property key, only if the given
     * object is not already present in the existing list.
     *
     *@param values keys and values to append into the values associated with the given key in the user object
     **/
    public void union(Map<String, Object> values) {

        if (values == null) return;

        boolean wasChanged = false;

        for (Map.Entry<String, Object> entry: values.entrySet())
        {
            String key = entry.getKey();
            Object value = entry.getValue();

            // Empty keys are skipped silently here; unlike the other operations, no log is
            // written.
            if (key.isEmpty()) continue;

            if (isKeyIgnored(key)) continue;

            Object valuesItem = preferences.get(key);

            if (valuesItem == null) {
                if (value instanceof Collection) {
                    // A copy of the caller's collection is stored, so later unions can add to
                    // it. Its duplicates are kept.
                    preferences.put(key, new ArrayList<Object>((Collection) value));
                }
                else
                {
                    // The value is wrapped in a mutable ArrayList because singletonList cannot
                    // grow and later unions add to it.
                    preferences.put(key, new ArrayList(Collections.singletonList(value)));
                }
                wasChanged = true;
                changedKeys.add(key);
                continue;
            }

            if (valuesItem instanceof Collection)
            {
                if (value instanceof Collection) {
                    for (Object obj : (Collection) value) {
                        if (!((Collection) valuesItem).contains(obj)) {
                            ((Collection) valuesItem).add(obj);
                            changedKeys.add(key);
                            wasChanged = true;
                        }
                    }
                }
                else {
                    if (!((Collection) valuesItem).contains(value)) {
                        ((Collection) valuesItem).add(value);
                        changedKeys.add(key);
                        wasChanged = true;
                    }
                }
            }
            else {
                CoreLog.i(TAG, "Type mismatch. The value of property to union with must be Collection.");
            }
        }

        if (wasChanged)
        {
            CoreLog.i(TAG, "User data was union successfully");
        }
    }

    /**
     * Increments the value associated with the given property key. Incrementing is cumulative,
     * so calling increment multiple times with the same {@code key} value increases the total
     * increment amount.
     *
     * @param keysValues keys and values to add
     **/
    public void increment(Map<String, Number> keysValues) {

        int changedCount = 0;

        for (Map.Entry<String, Number> entry : keysValues.entrySet()) {

            String key = entry.getKey();
            if (!isKeyCorrect(key)) continue;

            Number value = entry.getValue();
            if (value == null) {
                CoreLog.i(TAG, "Increment value can't be null");
                continue;
            }

            Object currentValue;
            Object storedValue = preferences.get(key);
            // A missing key counts from Integer 0, so the first increment stores the added value,
            // typed as add() returns it.
            if (storedValue == null)
                currentValue = 0;
            else {
                if (!(storedValue instanceof Number)) {
                    CoreLog.i(TAG, "The property value you want to increment is not a Number.");
                    continue;
                }
                currentValue = storedValue;
            }

            currentValue = add(currentValue, value);
            preferences.put(key, currentValue);
            changedKeys.add(key);
            changedCount++;

            CoreLog.d(TAG,"\tnew value '"+ key + "' is " + currentValue);
        }

        if (changedCount > 0)
        {
            CoreLog.i(TAG, "User data was successfully incremented");
        }
    }

    /**
     * Widens to the widest operand type: Double, then Float, then Long, else int. For example,
     * Integer 5 + Double 2.5 gives Double 7.5. Other Number types fall to int: Integer 1 +
     * BigDecimal 2.7 gives 3.
     */
    public Object add(Object value1, Object value2)
    {
        if (value1 instanceof Number && value2 instanceof Number)
        {
            if (value1 instanceof Double || value2 instanceof Double)
                return ((Number) value1).doubleValue() + ((Number) value2).doubleValue();
            if (value1 instanceof Float || value2 instanceof Float)
                return ((Number) value1).floatValue() + ((Number) value2).floatValue();
            if (value1 instanceof Long || value2 instanceof Long)
                return ((Number) value1).longValue() + ((Number) value2).longValue();

            // int addition wraps on overflow: Integer.MAX_VALUE + 1 gives Integer.MIN_VALUE.
            return ((Number) value1).intValue() + ((Number) value2).intValue();
        }

        CoreLog.e(TAG, "invalid operands for mathematical operator [+]");
        // On non-numeric operands the first operand is returned unchanged.
        return value1;
    }

    public PeopleMetric generatePeopleMetric()
    {
        // Returns null when nothing changed since the last call. Otherwise changedKeys is emptied,
        // so each change is reported once.
        if (changedKeys.size() > 0) {
            HashMap<String, Object> toSend = new HashMap<>();
            for (String key : changedKeys) {
                // A key that was unset is sent with this marker string instead of null.
                toSend.put(key, preferences.get(key) == null ? PeopleMetric.NULL_VALUE :
                        preferences.get(key));
            }

            PeopleMetric peopleMetric = new PeopleMetric(toSend);
            changedKeys.clear();
            return peopleMetric;
        }

        return null;
    }

    /**
     * Checking of the key received from the server is present in the list of ignored keys
     *
     * (Called before setting, appending or union of properties)
     *
     *@param key - key to check
     **/
    private boolean isKeyIgnored(String key)
    {
        // The exclusion list comes from the network storage. It is consulted for set, append and
        // union, but not for unset or increment.
        NetworkStorage networkStorage = SDKClient.getInstance().getNetworkStorage();
        if (networkStorage.isProfileKeyExcluded(key))
        {
            CoreLog.i(TAG, "Key '" + key + "' was ignored");
            return true;
        }
        return false;
    }

    private boolean isKeyCorrect(String key)
    {
        if (key.length() == 0)
        {
            CoreLog.i(TAG, "Key can't be empty");
            return false;
        }
        return true;
    }

    /**
     * Checking of the reserved keys values
     *
     *@param key - reserved key name
     *@param value - value for check by key
     **/
    private boolean isReservedCheckCompleted(String key, Object value)
    {
        // Keys that are not reserved always pass.
        for (int i = 0; i < reservedKeys.length; i++)
        {
            if (reservedKeys[i].equalsIgnoreCase(key))
                if (!checkValueForType(value, i)) {
                    CoreLog.i(TAG, "Key '" + key + "' must be a '" + reservedTypes[i].getClass().getSimpleName() + "' type");
                    return false;
                }
        }

        return true;
    }

    private boolean checkValueForType(Object value, int typeIndex)
    {
        switch (typeIndex)
        {
            case 0: ///name
                return value instanceof String;
            case 1: ///email
                return value instanceof String;
            case 2: ///phone
                return value instanceof String;
            case 3: ///photo
                return value instanceof String;
            case 4: ///age
                // Only Integer is accepted; a Long or Short age is rejected.
                return value instanceof Integer;
            case 5: ///gender
                return value instanceof Gender;
            case 6: ///cheater
                return value instanceof Boolean;
            default://invalidReservedKey
                return true;
        }
    }
}
