package com.eltenix.core.logic;

import android.app.Application;
import android.content.Context;

import com.eltenix.core.data.metrics.Metric;
import com.eltenix.core.logic.lifetime.ElteNixActivityLifecycleCallback;
import com.eltenix.core.logic.lifetime.EventsQueue;
import com.eltenix.core.logic.lifetime.SDKChecker;
import com.eltenix.core.logic.lifetime.SDKConfig;
import com.eltenix.core.network.OnActiveNodeRequest;
import com.eltenix.push.utils.MetricsSender;

/**
 * The started SDK: its config and storages, the session of the active user, and the metrics that
 * are stored and sent. Metrics added before the balancer has answered wait in the events queue.
 */
public class SDKClient {

    private static SDKClient instance;

    private final EventsQueue eventsQueue = new EventsQueue();
    private SDKConfig config;
    private boolean initialized;

    public static synchronized SDKClient getInstance() {
        if (instance == null) {
            instance = new SDKClient();
        }
        return instance;
    }

    public void initialize(Context context, String applicationKey, String secretKey) {
        if (!new SDKChecker().isMayStart(context, applicationKey, secretKey, config)) {
            return;
        }
        config = new SDKConfig.Builder(context.getApplicationContext())
                .setApplicationKey(applicationKey)
                .setSecretKey(secretKey)
                .build();
        config.loadStorages();
        config.configureActiveUser();
        ((Application) context.getApplicationContext())
                .registerActivityLifecycleCallbacks(new ElteNixActivityLifecycleCallback());

        SDKRequests.getActiveNode(config.getContext(), new OnActiveNodeRequest() {
            @Override
            public void OnRequest(NetworkStorage networkStorage) {
                config.setNetworkStorage(networkStorage);
                initialized = true;
                eventsQueue.runQueue();
                send();
            }
        });
    }

    public UsersStorages getUsersStorages() {
        return config == null ? null : config.getUsersStorage();
    }

    public Context getContext() {
        return config == null ? null : config.getContext();
    }

    public String getApplicationKey() {
        return config == null ? null : config.getApplicationKey();
    }

    public String getSecretKey() {
        return config == null ? null : config.getSecretKey();
    }

    public NetworkStorage getNetworkStorage() {
        return config == null ? null : config.getNetworkStorage();
    }

    public boolean isInitialized() {
        return initialized;
    }

    public void saveStorages() {
        if (config != null) {
            config.saveStorages();
        }
    }

    public void startSession() {
        DataStorage dataStorage = getUsersStorages().getDataStorage();
        dataStorage.getSessionInfo().startNewSession(dataStorage.getLevel());
    }

    /**
     * The app went to the background: the session is closed, and everything is saved and sent.
     */
    public void endSession() {
        DataStorage dataStorage = getUsersStorages().getDataStorage();
        dataStorage.getSessionInfo().endCurrentSession(dataStorage.getLevel());
        sendBufferedEvents();
    }

    /**
     * Stores the metric for the active user; a full package is sent.
     */
    public void addMetric(final Metric metric) {
        eventsQueue.addTask(new Runnable() {
            @Override
            public void run() {
                MetricsStorage metricsStorage = getUsersStorages().getMetricsStorage();
                metricsStorage.addMetric(metric);
                if (metricsStorage.size() >= config.getEventsInPackageCount()) {
                    send();
                }
            }
        });
    }

    /**
     * Takes the push metrics saved meanwhile, then saves and sends all that is stored.
     */
    public void sendBufferedEvents() {
        obtainPushMetrics();
        eventsQueue.addTask(new Runnable() {
            @Override
            public void run() {
                send();
            }
        });
    }

    /**
     * Asks the SDK to collect the push metrics that MetricsSender queued.
     */
    public void obtainPushMetrics() {
        if (getContext() != null) {
            MetricsSender.trySendSavedMetrics(getContext());
        }
    }

    private void send() {
        saveStorages();
        config.initiateSending();
    }
}
