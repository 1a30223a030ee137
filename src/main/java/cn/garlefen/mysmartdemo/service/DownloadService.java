/*
 * Bound service that polls AnyChat file-transfer progress on its own HandlerThread. getProgress
 * stores one polling Runnable per task id in mTasks and posts it. Each run queries the SDK,
 * reports the value, and reposts itself every PROGRESS_INTERVAL ms until progress leaves 0..99.
 * cancelDownload removes both the pending post and the map entry, and onDestroy clears the queue
 * and stops the thread.
 */
package cn.garlefen.mysmartdemo.service;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.util.SparseArray;

import cn.garlefen.mysmartdemo.bean.AnyChatTask;

import com.bairuitech.anychat.AnyChatCoreSDK;
import com.bairuitech.anychat.AnyChatDefine;
import com.bairuitech.anychat.AnyChatOutParam;

import timber.log.Timber;

/**
 * 跟踪门铃录像的AnyChat文件传输进度(0~100，-1表示任务已不存在)，在后台线程回调
 */
public class DownloadService extends Service {
    /**
     * Milliseconds between progress queries.
     */
    private static final long PROGRESS_INTERVAL = 500;
    private HandlerThread mThread;
    private Handler mHandler;
    /**
     * 正在跟踪的任务，按taskId
     */
    private SparseArray<Runnable> mTasks = new SparseArray<>();
    private MyBinder mBinder = new MyBinder();

    @Override
    public void onCreate() {
        super.onCreate();
        mThread = new HandlerThread("DownloadService");
        mThread.start();
        mHandler = new Handler(mThread.getLooper());
    }

    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }

    @Override
    public void onDestroy() {
        // Drops every pending query before the thread is quit.
        mHandler.removeCallbacksAndMessages(null);
        mThread.quit();
        super.onDestroy();
    }

    public class MyBinder extends Binder {

        /**
         * 每隔0.5秒查询一次任务进度并回调，到100或任务不存在(-1)为止
         */
        public void getProgress(final int userId, final AnyChatTask task, final OnProgressUpdateListener listener) {
            final int taskId = task.getTastId();
            Runnable query = new Runnable() {
                @Override
                public void run() {
                    AnyChatOutParam outParam = new AnyChatOutParam();
                    int ret = AnyChatCoreSDK.getInstance(DownloadService.this).QueryTransTaskInfo(userId, taskId, AnyChatDefine.BRAC_TRANSTASK_PROGRESS, outParam);
                    // A nonzero SDK return is reported as -1, which also ends polling.
                    int progress = ret == 0 ? outParam.GetIntValue() : -1;
                    Timber.i("----task " + taskId + " progress:" + progress);
                    if (listener != null) {
                        listener.updateProgress(task, progress);
                    }
                    synchronized (mTasks) {
                        // Identity check: if cancelDownload removed this Runnable, or a newer
                        // getProgress for the same task id replaced it while this run was
                        // executing, the run stops instead of rescheduling.
                        if (mTasks.get(taskId) != this) {
                            return;
                        }
                        // For example, 42 reposts after 500 ms, while 100 or -1 removes the entry;
                        // any value above 100 also stops.
                        if (progress >= 0 && progress < 100) {
                            mHandler.postDelayed(this, PROGRESS_INTERVAL);
                        } else {
                            mTasks.remove(taskId);
                        }
                    }
                }
            };
            // Cancels any earlier tracker for the same task id, so only one poll loop exists per
            // task.
            cancelDownload(taskId);
            synchronized (mTasks) {
                mTasks.put(taskId, query);
            }
            mHandler.post(query);
        }

        /**
         * 停止跟踪该任务的进度
         */
        public void cancelDownload(int taskId) {
            synchronized (mTasks) {
                Runnable query = mTasks.get(taskId);
                if (query != null) {
                    mHandler.removeCallbacks(query);
                    mTasks.remove(taskId);
                }
            }
        }
    }

    public interface OnProgressUpdateListener {
        void updateProgress(AnyChatTask task, int progress);
    }
}
