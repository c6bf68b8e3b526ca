/*
 * Holds the keys, the context and the two persisted storages that drive the SDK. Builder fills in
 * the keys. loadStorages reads NetworkStorage and UsersStorages from disk and folds older
 * DataStorage and MetricsStorage files into the users storage, and saveStorages writes both back.
 * configureActiveUser and the tracking accessors use usersStorage directly, so they expect
 * loadStorages to have run; isLoaded reports that both storages are present.
 */
package com.eltenix.core.logic.lifetime;

import android.content.Context;

import com.eltenix.core.logic.DataStorage;
import com.eltenix.core.logic.MetricsStorage;
import com.eltenix.core.logic.NetworkStorage;
import com.eltenix.core.logic.UsersStorages;
import com.eltenix.core.utils.IOUtils;
import com.eltenix.core.utils.Installation;
import com.eltenix.core.utils.log.CoreLog;

public class SDKConfig {
    private String applicationKey;
    private String secretKey;
    private final Context context;
    private UsersStorages usersStorage;
    private NetworkStorage networkStorage;

    public static class Builder {
        /**
         * The builder writes straight into one SDKConfig instance, and build returns that same
         * object, so setters called after build still change it.
         */
        private SDKConfig config;

        public Builder(Context context) {
            config = new SDKConfig(context);
        }

        public Builder setApplicationKey(String applicationKey) {
            config.applicationKey = applicationKey;
            return this;
        }

        public Builder setSecretKey(String secretKey) {
            config.secretKey = secretKey;
            return this;
        }

        public SDKConfig build() {
            return config;
        }
    }

    private SDKConfig(Context context) {
        this.context = context;
    }

    public void setNetworkStorage(NetworkStorage networkStorage) {
        this.networkStorage = networkStorage;
    }

    public boolean isLoaded() {
        return usersStorage != null && networkStorage != null;
    }

    public String getApplicationKey() {
        return applicationKey;
    }

    public String getSecretKey() {
        return secretKey;
    }

    public Context getContext() {
        return context;
    }

    public UsersStorages getUsersStorage() {
        return usersStorage;
    }

    public NetworkStorage getNetworkStorage() {
        return networkStorage;
    }

    public void initiateSending() {
        // Sending is silently skipped until both storages are loaded.
        if(isLoaded()) {
            usersStorage.sendMetrics(context, networkStorage);
        }
    }

    public int getEventsInPackageCount() {
        // The batch size falls back to 10 events when no network config is loaded.
        return networkStorage != null ? networkStorage.getSendCount() : 10;
    }

    public String getActiveUserId() {
        return usersStorage != null ? usersStorage.getActiveUserId() : null;
    }

    public void configureActiveUser() {
        // With no users yet, the active user ID becomes the empty string; otherwise
        // getInfoIfNotExist runs on the existing users. In both cases, unclosed progressions are
        // cleared, ID changes are checked and a new install is flagged.
        if (usersStorage.getUsersCount() == 0) {
            usersStorage.setActiveUserId("");
        } else {
            usersStorage.getInfoIfNotExist();
        }
        usersStorage.clearNotClosedProgression();
        usersStorage.checkForChangeIds();
        if (Installation.isNewInstall(context)) {
            usersStorage.setNewInstall(true);
        }
    }

    public void setTrackingAvailability(boolean trackingAvailability) {
        usersStorage.setTrackingAvailable(trackingAvailability);
    }

    public boolean isTrackingAvailable() {
       return usersStorage.isTrackingAvailable();
    }

    public void loadStorages(){
        networkStorage = IOUtils.loadStorage(context, NetworkStorage.class, NetworkStorage.NAME, true);
        usersStorage = IOUtils.loadStorage(context, UsersStorages.class, "UsersStorages", true);

        mergeOldStorages();
    }

    public void saveStorages(){
        // Any exception from either write is logged at debug level and dropped, so a failed
        // network-storage write also skips the users-storage write.
        try {
            IOUtils.saveStorage(context, networkStorage, NetworkStorage.NAME, true);
            IOUtils.saveStorage(context, usersStorage, "UsersStorages", true);
        } catch (Exception e) {
            CoreLog.d("ElteNix", e.getMessage());
        }
    }

    private void mergeOldStorages() {
        // Migration runs only while the old DataStorage file exists. Its data and the old
        // MetricsStorage are filed under the old user ID, and the saved advertising ID and udids
        // are carried over. Both old files are then deleted, so the migration happens once.
        if (IOUtils.isStorageExist(context, DataStorage.NAME)) {
            DataStorage dataStorage = IOUtils.loadDataStorage(context);
            MetricsStorage metricsStorage = IOUtils.loadStorage(context, MetricsStorage.class, "MetricsStorage", true);
            String userId = dataStorage.getUserId();

            metricsStorage.setUserId(userId);
            metricsStorage.setLevel(dataStorage.getLevel(), null, false);

            usersStorage.putDataStorage(userId, dataStorage);
            usersStorage.putMetricsStorage(userId, metricsStorage);

            usersStorage.setSavedAdvertisingId(dataStorage.getSavedAdvertisingId());
            usersStorage.setSavedUdids(dataStorage.getSavedUdids());

            IOUtils.deleteStorage(context, DataStorage.NAME);
            IOUtils.deleteStorage(context, "MetricsStorage");
        }
    }
}
