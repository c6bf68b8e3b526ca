package com.eltenix.core.utils.network;

import com.eltenix.core.logic.MetricsStorage;
import com.eltenix.core.logic.NetworkStorage;

import java.util.ArrayList;

/**
 * Holds device ids, the network storage and the list of metric storages to send.
 */
public class RequestAssistance {
    private String deviceId;
    private String devicePrevId;
    private NetworkStorage networkStorage;

    ////////// METRICS
    private ArrayList<MetricsStorage> metricsStoragesList;

    public String getDeviceId() {
        return deviceId;
    }
    public void setDeviceId(String deviceId) {
        this.deviceId = deviceId;
    }
    public String getDevicePrevId() {
        return devicePrevId;
    }
    public void setDevicePrevId(String devicePrevId) {
        this.devicePrevId = devicePrevId;
    }
    public NetworkStorage getNetworkStorage() {
        return networkStorage;
    }
    public void setNetworkStorage(NetworkStorage networkStorage) {
        this.networkStorage = networkStorage;
    }
    public ArrayList<MetricsStorage> getMetricsStoragesList() {
        return metricsStoragesList;
    }
    public void setMetricsStoragesList(ArrayList<MetricsStorage> metricsStoragesList) {
        this.metricsStoragesList = metricsStoragesList;
    }

    /**
     * Removes and returns the first storage, or null when the list is empty; the list must be set
     * first.
     */
    public MetricsStorage popMetricsStorage() {
        if (metricsStoragesList.size()>0) {
            MetricsStorage metricsStorage = metricsStoragesList.get(0);
            metricsStoragesList.remove(metricsStorage);
            return metricsStorage;
        }
        return null;
    }

    // merges player data of all storages into the first one
    public void mergePlayerData() {
        // A list with zero or one storage has nothing to merge.
        if (metricsStoragesList.size() > 1) {
            MetricsStorage mainStorage = metricsStoragesList.get(0);
            ArrayList<MetricsStorage> deletedMetrics = new ArrayList<>();
            for (int i = 1; i < metricsStoragesList.size(); i++) {      // start loop from 1 because element [0] is mainStorage
                MetricsStorage secondStorage = metricsStoragesList.get(i);
                mainStorage.absorbPeopleData(secondStorage);            //people data information is moved into mainStorage
                // The first storage is kept even with no events; [A,B,C] with B left empty becomes
                // [A,C].
                if (secondStorage.size() == 0)
                    deletedMetrics.add(secondStorage);
            }
            metricsStoragesList.removeAll(deletedMetrics);              //delete all storages whose events are empty
        }
    }

    // copies user identifiers of the last storage to all other storages
    public void mergeIdentifiers() {
            // With three storages, indices 0 and 1 take their ids from index 2; a single storage
            // is unchanged.
            if (metricsStoragesList.size() > 1) {
                MetricsStorage mainStorage = metricsStoragesList.get(metricsStoragesList.size()-1);    // main storage contains correct userId and prevUserId
                for (int i = 0; i < metricsStoragesList.size()-1; i++) {      // the last element is mainStorage, so it is skipped
                    MetricsStorage secondStorage = metricsStoragesList.get(i);
                    // Id`s were added to all the storages which store metrics
                    secondStorage.setUserId(mainStorage.getUserId());
                    secondStorage.setPrevUserId(mainStorage.getPrevUserId());
                }
            }
    }
}
