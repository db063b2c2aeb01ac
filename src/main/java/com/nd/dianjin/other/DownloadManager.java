/*
 * Queues download tasks and limits how many start at once. A task counts as running when it is in
 * activeTasks and not marked waiting, and a new one starts only while fewer than three are
 * running; the rest stay in activeTasks as waiting, while pausedTasks holds stopped tasks. Each
 * add, pause, resume, delete and completion updates the lists, writes the task state through
 * DownloadStorage, and sends a DownloadReceiver.ACTION_DOWNLOAD broadcast with a numeric type and
 * the file URL. Whenever a running slot frees up (completion, pause or active delete),
 * startNextTask promotes the first waiting task. The constructor creates the download directory
 * and rebuilds both lists from stored records.
 */
package com.nd.dianjin.other;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.nd.dianjin.appdownload.DownloadReceiver;

import java.io.File;
import java.net.MalformedURLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

public class DownloadManager {
    /**
     * Running and queued tasks share this list and are told apart by each task's waiting flag;
     * addTask checks containsTask first, so it never adds a second task for a URL already in
     * either list.
     */
    private List<DownloadTask> activeTasks;// 下载任务
    private List<DownloadTask> pausedTasks;// 暂停的任务
    Context context;

    /**
     * restoreTasks must run last, after context and both lists are set, because it fills the lists
     * and sends broadcasts.
     */
    public DownloadManager(Context c) {
        File downloadDir = new File(DownloadStorage.downloadPath);
        if (!downloadDir.isDirectory()) {
        	downloadDir.mkdirs();
        }
        context = c;
        this.activeTasks = Collections.synchronizedList(new LinkedList<DownloadTask>());
        this.pausedTasks = Collections.synchronizedList(new LinkedList<DownloadTask>());
        restoreTasks();
    }

    private void notifyState(int state, DownloadTask task) {
        broadcastState(state, task, 0);
    }
    /**
     * Types 0 and 3 send size and progress as strings, but type 1 sends the size as a long, so
     * receivers must read each with the matching getter. Type 99 carries error extras only when
     * errorCode is non-zero, and notifyState always passes 0.
     */
    final void broadcastState(int state,DownloadTask task, int errorCode) {
        final Intent intent = new Intent(DownloadReceiver.ACTION_DOWNLOAD);
        intent.putExtra("type", state);
        intent.putExtra("file_url", task.getUrl());
        switch(state){
        case 0 :
        case 3:
        	intent.putExtra("file_size", task.getTotalSize()+"");
        	intent.putExtra("progress_progress", task.getProgress()+"");
        	break;
    	case 1:
    		intent.putExtra("file_size", task.getTotalSize());
    		break;
    	case 5:
    	case 6:
    		intent.putExtra("is_waiting", task.isWaiting());
    		break;
    	case 99:
    		if(errorCode != 0){
    			intent.putExtra("error_code", errorCode);
    			String msg = DownloadTask.getErrorMessage(context, errorCode);
    			intent.putExtra("error_info", msg);
    		}
			break;
    	default :
    		break;
        }
        context.sendBroadcast(intent);
    }
    
    /**
     * Drops the stored record and the active entry without cancelling the task or touching its
     * file, for a download that has finished.
     */
    private void forgetTask(DownloadTask task) {
        DownloadStorage.removeTask(context, task.getUrl());
        activeTasks.remove(task);
    }

   /**
    * 删除任务操作
    */
    private synchronized void deleteTask(DownloadTask task ,boolean isActive) {
        // isActive true means the task is in activeTasks, false means pausedTasks. The task is
        // cancelled so a running transfer stops without a finished callback. An active delete
        // frees a slot for the next queued task.
        DownloadLog.debug("Downloader", "DeleteTask: " + task.getTitle() + "; isWating:" + !isActive);
        String url = task.getUrl();
        String path = task.getFilePath();
        this.notifyState(4, task);
        DownloadStorage.removeTask(context, url);
        task.cancel();
        if (isActive) {
            activeTasks.remove(task);
            startNextTask();
        } else {
            pausedTasks.remove(task);
        }
        File downloadedFile = new File(path);
        if (downloadedFile.exists()) {
            downloadedFile.delete();
        }
    }

    /**
     * Each task gets a new ManagerListener built on this manager and a file under
     * DownloadStorage.getDownloadPath(context).
     */
    private DownloadTask createTask(String url, String title) throws MalformedURLException {
        DownloadListener listener = new ManagerListener(this);
        return new DownloadTask(context,url, DownloadStorage.getDownloadPath(context), title, listener);
    }

    /**
     * Tasks no longer in activeTasks are ignored, so a completion for a task that was paused or
     * deleted neither broadcasts type 1 nor starts another task.
     */
    synchronized void onTaskCompleted(DownloadTask task) {
        if (activeTasks.contains(task)) {
            DownloadLog.debug("Downloader", "TaskCompleted: " + task.getTitle());
            notifyState(1, task);
            forgetTask(task);
            startNextTask();
        }
    }

    private void checkFile(DownloadTask task, boolean isActive) {
        File file = new File(task.getFilePath());
        file.isFile();
    }

    /**
     * Waiting entries don't use a slot. Example: five entries with two waiting gives 3, which
     * blocks any new start.
     */
    private synchronized int countActiveTasks() {
        int count = 0;
        Iterator<DownloadTask> i = activeTasks.iterator();
        while (i.hasNext()) {
            DownloadTask task = i.next();
            if (!task.isWaiting())
                count++;
        }

        return count;
    }

    /**
     * 新添加一个任务到下载队列
     * @param task 新添加一个任务
     */
    private synchronized void addTask(DownloadTask task) {
        // A URL that is already active, waiting or paused is ignored, so a second startTask for it
        // does nothing.
        if (containsTask(task.getUrl()))
            return;
        // With fewer than three running the download begins at once and is stored as running;
        // otherwise it is stored as waiting until startNextTask picks it up.
        if (countActiveTasks() < 3) {
            task.execute(task.getUrl(),false);
            task.setWaiting(false);
            DownloadStorage.saveRunningTask(context,task.getUrl(),task.getTitle());
        } else {
        	// 任务加入到等候执行列表
            DownloadStorage.saveWaitingTask(context,task.getUrl(),task.getTitle());
            task.setWaiting(true);
        }
        // Added in both branches, so queued tasks also live in activeTasks.
        activeTasks.add(task);
        broadcastState(6, task, 0);
        DownloadLog.debug("Downloader", "AddTask: " + task.getTitle() 
        					+ "; isWaiting:" + task.isWaiting());
    }

    /**
     * 从记录文件中恢复任务
     */
    private void restoreTasks() {
        // Records stored as pause go back to pausedTasks without starting. Any other state goes
        // into activeTasks, and those not stored as waiting are executed right away without the
        // three-task check.
        List<DownloadStorage.TaskRecord> tasks = DownloadStorage.getTaskRecords(context);
        for (DownloadStorage.TaskRecord record : tasks) {
            DownloadTask task = null;
            try {
                task = createTask(record.url, record.title);
            } catch (MalformedURLException e) {
                e.printStackTrace();
            }
            String state = DownloadStorage.getTaskState(context, record.url);
            String progress = DownloadStorage.getTaskProgress(context, record.url);
            // Progress is stored as a float string; an empty value leaves the task's progress at
            // its default.
            if (!TextUtils.isEmpty(progress)) {
            		task.setProgress(Float.parseFloat(progress));
            }
            if ("pause".equals(state)) {
                pausedTasks.add(task);
            } else {
                boolean isWaiting = "waiting".equals(state);
                activeTasks.add(task);
                task.setWaiting(isWaiting);
                broadcastState(6, task, 0);
                if (!isWaiting)
                    task.execute(task.getUrl(),false);
            }
        }

    }

    /**
     * The running task object is cancelled and a fresh task with the same URL, title and progress
     * is stored in pausedTasks; resuming later executes that fresh object. Progress is read before
     * cancel so the copy keeps it.
     */
    private synchronized void pauseActiveTask(DownloadTask task) {
        DownloadLog.debug("Downloader", "PauseTask: " + task.getTitle());
        String url = task.getUrl();
        String title = task.getTitle();
        float progress = task.getProgress();
        notifyState(3, task);
        task.cancel();
        try {
            activeTasks.remove(task);
            // The freed slot goes to the next waiting task before the paused copy is stored.
            startNextTask();
            DownloadTask pausedTask = createTask(url, title);
            pausedTask.setProgress(progress);
            addPausedTask(pausedTask);
        } catch (MalformedURLException e) {
            e.printStackTrace();
        }

    }

    /**
     * 将队首一个任务状态改为可执行
     */
    private synchronized void startNextTask() {
        // Starts only the first waiting task in list order, and only if a slot is free; with no
        // slot free it walks every waiting task and starts nothing.
        Iterator<DownloadTask> i = activeTasks.iterator();
        while (i.hasNext()) {
            DownloadTask task = i.next();
            if (!task.isWaiting())
                continue;
            if (countActiveTasks() < 3) {
                DownloadLog.debug("Downloader", "NextTask: " + task.getTitle());
                task.setWaiting(false);
                task.execute(task.getUrl(),false);
                DownloadStorage.saveRunningTask(context,task.getUrl(),task.getTitle());
                notifyState(5, task);
                break;
            }
        }

    }

    /**
     * 恢复一个暂停的任务
     * @param task
     */
    private synchronized void resumePausedTask(DownloadTask task) {
        DownloadLog.debug("Downloader", "ContinueTask: " + task.getTitle());
        pausedTasks.remove(task);
        // Resumes at once when fewer than three are running, otherwise requeues as waiting. Either
        // way type 5 carries the task's isWaiting value, so receivers can tell which happened.
        if (countActiveTasks() < 3) {
            task.setWaiting(false);
            task.execute(task.getUrl(),false);
            addActiveTask(task);
        } else {
            task.setWaiting(true);
            addWaitingTask(task);
        }
        notifyState(5, task);
    }

    /**
     * 添加一个活动中的任务
     * @param task
     */
    private void addActiveTask(DownloadTask task) {
        activeTasks.add(task);
        DownloadStorage.saveRunningTask(context, task.getUrl(),task.getTitle());
    }

    /**
     * 添加一个等待中的任务
     * @param task
     */
    private void addWaitingTask(DownloadTask task) {
        activeTasks.add(task);
        DownloadStorage.saveWaitingTask(context,task.getUrl(),task.getTitle());
    }

    /**
     * 添加一个暂停的任务
     * @param task
     */
    private void addPausedTask(DownloadTask task) {
        pausedTasks.add(task);
        // The paused record is saved with the progress string in the place where running and
        // waiting records get the title.
        DownloadStorage.savePausedTask(context,task.getUrl(),String.valueOf(task.getProgress()));
    }

    public void checkTasks() {
        if (activeTasks != null) {
            activeTasks.size();
        }
    }
    
    /**
     * 暂停一个任务
     */
    public synchronized void pauseTask(String urlpath) {
    	
        // Pauses only the first entry, running or waiting, whose URL matches; an empty URL matches
        // nothing, and paused tasks are left alone.
        Iterator<DownloadTask> i = activeTasks.iterator();
        while(i.hasNext()){
        	DownloadTask t = i.next();
        	if(TextUtils.isEmpty(urlpath) 
        			|| t == null 
        			|| !t.getUrl().equals(urlpath)){
        		continue;
        	}
        	pauseActiveTask(t);
            // The break is required: pauseActiveTask removes from activeTasks, and advancing this
            // iterator afterwards would fail.
            break;
        }
         
    }

    /**
     * 添加一个任务
     */
    public synchronized void startTask(String urlpath, String title) {
        try {
            // A malformed URL is only logged; no task is added and nothing is broadcast.
            addTask(createTask(urlpath, title));
        } catch (MalformedURLException e) {
            e.printStackTrace();
        }
    }

    public synchronized void pauseAll() {
        // 暂停时会从列表中移除任务，因此遍历副本
        Iterator<DownloadTask> i = new ArrayList<DownloadTask>(activeTasks).iterator();
        while (i.hasNext()) {
            // Waiting tasks are paused too. Each pause calls startNextTask, which may start a
            // waiting task that a later step of this loop then pauses.
            pauseActiveTask(i.next());
        }

    }

    public synchronized void resumeTask(String urlpath) {
        // Only paused tasks are searched, so a running or waiting URL is left as is; the break
        // matters because resumePausedTask removes from pausedTasks.
        Iterator<DownloadTask> i = pausedTasks.iterator();
        while (i.hasNext()) {
            DownloadTask task = i.next();
            if (task.getUrl().equals(urlpath)) {
                resumePausedTask(task);
                break;
            }
        }
    }

    /**
     * 删除一个任务
     */
    public synchronized void deleteTask(String urlpath) {
    	
        // Both lists are searched in turn. In each loop the break right after deleteTask matters,
        // because that call removes the task from the list being iterated.
        Iterator<DownloadTask> i = activeTasks.iterator();
        while (i.hasNext()) {
            DownloadTask task = i.next();
            if (task.getUrl().equals(urlpath)) {
                deleteTask(task, true);
                break;
            }
        }
        i = pausedTasks.iterator();
        while (i.hasNext()) {
            DownloadTask task = i.next();
            if (task.getUrl().equals(urlpath)) {
                deleteTask(task, false);
                break;
            }
        }
    }

    /**
     * Matches by exact URL string across both lists.
     */
    public synchronized boolean containsTask(String url) {

        Iterator<DownloadTask> i = activeTasks.iterator();
        while (i.hasNext()) {
            if (i.next().getUrl().equals(url))
                return true;
        }

        i = pausedTasks.iterator();
        while (i.hasNext()) {
            if (i.next().getUrl().equals(url))
                return true;
        }

        return false;
    }
}
