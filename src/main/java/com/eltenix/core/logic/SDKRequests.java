/*
 * Fetches the worker-node configuration from a balancer and uploads queued metrics to the chosen
 * node. getActiveNode waits for the advertiser-ID lookup, posts a signed config request, turns the
 * reply into a NetworkStorage and hands it to the callback on the main thread. sendMetrics
 * resolves device IDs, and startSend then uploads one MetricsStorage per request, starting the
 * next send from each success. The first failure stores the unsent remainder as failed, and an
 * emptied queue is saved through SDKClient.
 */
package com.eltenix.core.logic;

import android.content.Context;
import android.os.Handler;

import com.eltenix.core.data.WorkerServerPost;
import com.eltenix.core.network.CoreAsyncTask;
import com.eltenix.core.network.OnActiveNodeRequest;
import com.eltenix.core.network.OnRequestSend;
import com.eltenix.core.network.Request;
import com.eltenix.core.network.Response;
import com.eltenix.core.utils.DeviceUtils;
import com.eltenix.core.utils.IOUtils;
import com.eltenix.core.utils.OnGetAdUdid;
import com.eltenix.core.utils.OnGetIDs;
import com.eltenix.core.utils.log.CoreLog;
import com.eltenix.core.utils.network.RequestAssistance;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class SDKRequests {

    public static final String TAG = SDKRequests.class.getSimpleName();

    public static void getActiveNode(final Context context, final OnActiveNodeRequest callback) {
        // The advertiser ID and tracking flag are ignored here; the lookup only has to finish
        // before the config request is made.
        DeviceUtils.getAdvertiserID(context, new OnGetAdUdid() {
            @Override
            public void onGet(String udid, boolean limitTracking) {
                makeConfigRequest(context, callback);
            }
        });

    }

    private static void makeConfigRequest(final Context context, final OnActiveNodeRequest callback) {
        final NetworkStorage localStorage = IOUtils.loadStorage(context, NetworkStorage.class, NetworkStorage.NAME, true);
        // The balancer URL can be overridden with the eltenix.balancer system property. The saved
        // config version, or null when nothing is stored, goes into the signed POST body.
        Request request = new Request(System.getProperty("eltenix.balancer", "https://balancer.eltenix.com/web"));
        request.addParameter("f", "get_worker_server_url_v3");
        request.addParameter("id", SDKClient.getInstance().getApplicationKey());
        request.setNeedSigned(true);
        request.setPostData(new WorkerServerPost(context, localStorage != null ? localStorage.getConfigVersion() : null)
                .toJSON().toString().getBytes());

        new CoreAsyncTask(new OnRequestSend() {
            @Override
            public void OnSend(Response response) {
                NetworkStorage networkStorage = null;

                try {
                    String responseMessage = response.getResponseMessage();
                    if (responseMessage != null && !responseMessage.equals("")) {
                        JSONObject jsonResult = new JSONObject(responseMessage);
                        // A missing result becomes -1 and takes the else branch, which builds a
                        // NetworkStorage from the whole reply. The optInt fields below become 0
                        // when absent.
                        int result = jsonResult.optInt("result", -1);

                        String worker = jsonResult.optString("worker");
                        int timeForRequest = jsonResult.optInt("timeForRequest");
                        int countForRequest = jsonResult.optInt("countForRequest");
                        int eventParamsCount = jsonResult.optInt("eventParamsCount");

                        // Non-negative codes pick a base storage, then overlay the worker URL,
                        // send time, send count, event parameter count and CUID flag. For example,
                        // {"result":2,"worker":"w"} keeps the local storage, clears its exclude
                        // metrics and config version, and sets the active node to w.
                        if (result >= 0) {
                            switch (result) {
                                case 0: //keep local configs
                                    networkStorage = localStorage;
                                    break;
                                case 1: //overwrite configs
                                    networkStorage = new NetworkStorage(jsonResult);
                                    break;
                                case 2: //clear exclude metrics and config version
                                    networkStorage = localStorage;
                                    if (networkStorage != null) {
                                        networkStorage.clearExcludeMetrics();
                                        networkStorage.clearConfigVersion();
                                    }
                                    break;
                            }

                            // Reached for code 0 or 2 with nothing stored locally, and for codes
                            // above 2 that match no case.
                            if (networkStorage == null) {
                                networkStorage = new NetworkStorage();
                            }

                            networkStorage.setActiveNode(worker);
                            networkStorage.setSendTime(timeForRequest);
                            networkStorage.setSendCount(countForRequest);
                            networkStorage.setCustomEventParamsCount(eventParamsCount);
                            networkStorage.setIsUseCUID(jsonResult.optBoolean("useCustomUDID", false));
                        } else {
                            networkStorage = new NetworkStorage(jsonResult);
                        }
                    }
                } catch (JSONException e) {
                    CoreLog.e("ElteNix", "", e);
                }

                // An empty reply or unparsable JSON still yields a non-null, empty NetworkStorage,
                // so a callback always receives an object.
                if (networkStorage == null) {
                    networkStorage = new NetworkStorage();
                }

                // With a null callback the response is parsed but nothing is delivered.
                if (callback != null) {
                    executeConfigResult(context, callback, networkStorage);
                }
            }
        }).execute(request);
    }

    private static void executeConfigResult(Context context, final OnActiveNodeRequest callback, final NetworkStorage networkStorage) {
        // Posting to the context's main looper means OnRequest always runs on the main thread,
        // whichever thread delivered the response.
        Handler mainHandler = new Handler(context.getMainLooper());

        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                callback.OnRequest(networkStorage);
            }
        });
    }

    static void sendMetrics(Context context, final NetworkStorage networkStorage, final ArrayList<MetricsStorage> storagesList) {
        // Without a worker URL nothing is sent; the whole batch is kept as failed storages and
        // saved for a later attempt.
        if (networkStorage == null || networkStorage.getActiveNodeUrl().length() == 0) {
            CoreLog.i(TAG, "Not active node server. Save ...");
            saveFailedMetricsStorages(storagesList);
            return;
        }

        DeviceUtils.getDeviceIDs(context, new OnGetIDs() {
            @Override
            public void onGetIDs(String uid, String prevuid) {
                final RequestAssistance requestAssistance = new RequestAssistance();
                requestAssistance.setDeviceId(uid);
                requestAssistance.setDevicePrevId(prevuid);
                requestAssistance.setNetworkStorage(networkStorage);
                requestAssistance.setMetricsStoragesList(storagesList);
                // Merging happens once, before the send chain starts consuming the list.
                requestAssistance.mergePlayerData();
                requestAssistance.mergeIdentifiers();
                startSend(requestAssistance);
            }
        });
    }

    private static void startSend(final RequestAssistance requestAssistance) {
        // Each call removes one storage from the list, so the list only ever holds items not yet
        // sent.
        final MetricsStorage metricsStorage = requestAssistance.popMetricsStorage();
        final NetworkStorage networkStorage = requestAssistance.getNetworkStorage();

        if (metricsStorage != null) {
            boolean isUseCUID = networkStorage.isUseCUID();

            final String postData = metricsStorage.toJSON().toString();
            Request request = new Request(networkStorage.getActiveNodeUrl() + "/core");
            request.addParameter("id", SDKClient.getInstance().getApplicationKey());
            request.addParameter("uid", requestAssistance.getDeviceId());
            request.addParameter("prev", requestAssistance.getDevicePrevId());
            // User IDs go into the query only when the config enabled useCustomUDID.
            if (isUseCUID) {
                request.addParameter("cuid", metricsStorage.getUserId());
                request.addParameter("pcuid", metricsStorage.getPrevUserId());
            }
            request.setNeedSigned(true);
            request.setPostData(postData.getBytes());

            new CoreAsyncTask(new OnRequestSend() {
                @Override
                public void OnSend(Response response) {
                    if (response.getResponseCode() == 200) {
                        CoreLog.i("ElteNix", "Metric storage has been send successfully");
                        // Recursing from the callback sends storages strictly one after another;
                        // the next request starts only after a 200.
                        startSend(requestAssistance);
                    } else {
                        ArrayList<MetricsStorage> metricsArrayList = requestAssistance.getMetricsStoragesList();
                        // Any non-200 code counts as failure, and the failed storage goes back to
                        // the head of the remaining list. With three queued and the second
                        // failing, [second, third] is stored as failed and no further request is
                        // made.
                        metricsArrayList.add(0, metricsStorage);
                        saveFailedMetricsStorages(metricsArrayList);
                    }
                }
            }).execute(request);
        } else {
            // Every storage was accepted: saved, so that a restart does not send them again.
            SDKClient.getInstance().saveStorages();
        }
    }

    private static void saveFailedMetricsStorages(ArrayList<MetricsStorage> metricsList) {
        // Failed storages are handed to the users storage and then persisted at once.
        SDKClient.getInstance().getUsersStorages().storeFailedStorages(metricsList);
        SDKClient.getInstance().saveStorages();
    }
}
