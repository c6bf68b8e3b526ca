/*
 * Combines an incoming progression map into the current one and returns the current map, modified
 * in place. Any Opened record in the incoming data first clears every Opened record already held,
 * across all ids. Then, per id, incoming Opened records replace a current opened record, Closing
 * records close it, and other records are appended. Ids not yet held are adopted unless their
 * first record is Closing.
 */
package com.eltenix.core.data.metrics.aggregated.progression;

import com.eltenix.core.utils.log.CoreLog;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public class ProgressionEventMerger {

    /**
     * The map that merge mutates and returns; it is the caller's own map, stored without copying.
     */
    private ConcurrentHashMap<String, CopyOnWriteArrayList<ProgressionEventRecord>> currentRecords;
    private ConcurrentHashMap<String, CopyOnWriteArrayList<ProgressionEventRecord>> newRecords;

    public ProgressionEventMerger(ConcurrentHashMap<String, CopyOnWriteArrayList<ProgressionEventRecord>> currentRecords, ConcurrentHashMap<String, CopyOnWriteArrayList<ProgressionEventRecord>> newRecords) {
        this.currentRecords = currentRecords;
        this.newRecords = newRecords;
    }

    /**
     * An id whose incoming list is empty is skipped when no current list exists. Example: current
     * {} and incoming {lvl:[Closing]} only logs and leaves the map unchanged.
     */
    public ConcurrentHashMap<String, CopyOnWriteArrayList<ProgressionEventRecord>> merge() {
        clearOpened();
        for (Map.Entry<String, CopyOnWriteArrayList<ProgressionEventRecord>> record : newRecords.entrySet()) {
            String key = record.getKey();
            CopyOnWriteArrayList<ProgressionEventRecord> value = record.getValue();

            CopyOnWriteArrayList<ProgressionEventRecord> currentValue = currentRecords.get(key);
            if (currentValue != null) {
                CopyOnWriteArrayList<ProgressionEventRecord> newValue = mergeValues(key, currentValue, value);

                currentRecords.put(key, newValue);
            } else {
                if (value.size() > 0) {
                    if (value.get(0).getState() != ProgressionEventState.Closing) {
                        currentRecords.put(key, value);
                        continue;
                    }
                    CoreLog.d("ElteNix", "Progression event '" + key + "' could not be finished. There is no active progression event '" + key + "'");
                }
            }

        }

        return currentRecords;
    }

    /**
     * One incoming Opened record under any id clears Opened records under all ids. Example:
     * current {a:[Opened], b:[Closed]} with incoming {c:[Opened]} leaves {b:[Closed]}.
     */
    private void clearOpened() {
        for (Map.Entry<String, CopyOnWriteArrayList<ProgressionEventRecord>> newRecordEntry : newRecords.entrySet()) {
            for (ProgressionEventRecord record : newRecordEntry.getValue()) {
                if (record.getState() == ProgressionEventState.Opened) {
                    Iterator<Map.Entry<String, CopyOnWriteArrayList<ProgressionEventRecord>>> iterator = currentRecords.entrySet().iterator();

                    while (iterator.hasNext()) {
                        Map.Entry<String, CopyOnWriteArrayList<ProgressionEventRecord>> oldRecordEntry = iterator.next();

                        ArrayList<ProgressionEventRecord> toDelete = new ArrayList<ProgressionEventRecord>();

                        for (ProgressionEventRecord oldRecord : oldRecordEntry.getValue()) {
                            if (oldRecord.getState() == ProgressionEventState.Opened) {
                                toDelete.add(oldRecord);
                            }
                        }

                        oldRecordEntry.getValue().removeAll(toDelete);

                        if (oldRecordEntry.getValue().size() == 0) {
                            iterator.remove();
                        }
                    }
                }
            }
        }
    }

    /**
     * Builds a fresh list: current Closed records are kept, current Opened records absorb incoming
     * Opened and Closing records, and current records in the Closing state are not carried over.
     * The incoming list loses the records that were absorbed.
     */
    private CopyOnWriteArrayList<ProgressionEventRecord> mergeValues(String key, CopyOnWriteArrayList<ProgressionEventRecord> currentValue, CopyOnWriteArrayList<ProgressionEventRecord> value) {
        CopyOnWriteArrayList<ProgressionEventRecord> newValue = new CopyOnWriteArrayList<ProgressionEventRecord>();

        for (ProgressionEventRecord oldValue : currentValue) {
            if (oldValue.getState() == ProgressionEventState.Closed) {
                newValue.add(oldValue);
            } else if (oldValue.getState() == ProgressionEventState.Opened) {
                ArrayList<ProgressionEventRecord> toDelete = new ArrayList<ProgressionEventRecord>();
                // Incoming Opened and Closing records are applied to this opened record and
                // consumed: Opened replaces it, and Closing closes it. Closed ones stay incoming.
                for (ProgressionEventRecord newValueRecord : value) {
                    if (newValueRecord.getState() == ProgressionEventState.Opened) {
                        oldValue.replace(newValueRecord);
                    } else if (newValueRecord.getState() == ProgressionEventState.Closing) {
                        oldValue.merge(newValueRecord);
                        CoreLog.i("ElteNix", "Progression event '" + key + "' is Finished");
                    } else {
                        continue;
                    }
                    toDelete.add(newValueRecord);
                }
                // Several incoming records are applied in list order to the same record, so an
                // Opened after a Closing sets it back to Opened.
                newValue.add(oldValue);
                value.removeAll(toDelete);
            }
        }

        // Remaining incoming records are appended unless Closing. Example: current [Closed X] with
        // incoming [Closing Y] gives [X] and logs that Y had no active event; incoming [Closed Z]
        // gives [X, Z].
        for (ProgressionEventRecord newValueRecord : value) {
            if (newValueRecord.getState() != ProgressionEventState.Closing) {
                newValue.add(newValueRecord);
            } else
                CoreLog.i("ElteNix", "Progression event '" + key + "' could not be finished. There is no active progression event '" + key + "'");
        }

        return newValue;
    }
}
