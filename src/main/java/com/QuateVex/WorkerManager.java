package com.QuateVex;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;

// The web workers of the main process: each runs in one of the worker service classes of the pool
public class WorkerManager {

    private final ArrayList<Class> freeServices = new ArrayList<Class>(Arrays.asList(WorkerService.class));
    private final HashMap<Integer, IDWebWorker> workers = new HashMap<Integer, IDWebWorker>();
    private int nextID = 1;

    public IDWebWorker StartWorker(String url) {
        if (freeServices.isEmpty()) return null;
        try {
            IDWebWorker w = new IDWebWorker((AppActivity) Glb.theApp, nextID++, freeServices.get(0), url);
            freeServices.remove(0);
            workers.put(w.workerID, w);
            return w;
        } catch (Exception e) {
            Glb.DLog("[WorkerManager::StartWorker] " + e);
            return null;
        }
    }

    public boolean StopWorker(int workerID) {
        IDWebWorker w = workers.remove(workerID);
        if (w == null) return false;
        freeServices.add(w.StopService(false));
        return true;
    }

    public void SendMessageToWorker(int workerID, String msg) {
        IDWebWorker w = workers.get(workerID);
        if (w != null) w.SendMessageToService(msg);
    }

    public void Terminate() {
        for (Integer id : new ArrayList<Integer>(workers.keySet())) StopWorker(id);
    }
}
